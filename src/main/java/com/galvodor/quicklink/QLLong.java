/*
 * Mutable long holder and the base of QLColor. equals(Object) requires the exact same class, so a
 * QLColor never equals a QLLong holding the same value, though two QLColor objects compare by
 * value.
 */
package com.galvodor.quicklink;

public class QLLong {
	private long m_value = 0;
	
	public QLLong() {
		this(0);
	}
	
	public QLLong(QLLong toConstruct) {
		this(toConstruct.m_value);
	}
	
	public QLLong(long value) {
		super();
		m_value = value;
	}
	
	@Override
	public String toString() {
		return Long.toString(m_value);
	}

	public long get() {
		return m_value;
	}
	
	public void set(long value) {
		m_value = value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits into the low ones with XOR before narrowing, so both halves
		// affect the hash.
		result = prime * result + (int) (m_value ^ (m_value >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		QLLong other = (QLLong) obj;
		if (m_value != other.m_value) return false;
		return true;
	}
	
	public boolean equals(long obj) {
		if (m_value != obj) return false;
		return true;
	}
}
