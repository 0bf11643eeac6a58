/*
 * Mutable int holder whose equality and hash depend only on the value; equals(Object) requires the
 * exact same class, so a subclass instance never equals a plain QLInt.
 */
package com.galvodor.quicklink;

public class QLInt {
	private int m_value = 0;
	
	public QLInt() {
		this(0);
	}
	
	public QLInt(QLInt toConstruct) {
		this(toConstruct.m_value);
	}
	
	public QLInt(int value) {
		super();
		m_value = value;
	}
	
	@Override
	public String toString() {
		return Integer.toString(m_value);
	}
	
	public int get() {
		return m_value;
	}
	
	public void set(int value) {
		m_value = value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is 31 plus the value, for example 36 for 5; the sum wraps on overflow.
		result = prime * result + m_value;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		QLInt other = (QLInt) obj;
		if (m_value != other.m_value) return false;
		return true;
	}
	
	public boolean equals(int obj) {
		if (m_value != obj) return false;
		return true;
	}
}
