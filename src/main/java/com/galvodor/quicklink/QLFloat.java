/*
 * Mutable holder for a float that compares by bit pattern. equals and hashCode use
 * Float.floatToIntBits, so NaN equals NaN while 0.0f and -0.0f differ, and equals(Object) needs
 * the exact same class.
 */
package com.galvodor.quicklink;

public class QLFloat {
	private float m_value = 0;
	
	public QLFloat() {
		this(0);
	}
	
	public QLFloat(QLFloat toConstruct) {
		this(toConstruct.m_value);
	}
	
	public QLFloat(float value) {
		super();
		m_value = value;
	}
	
	@Override
	public String toString() {
		return Float.toString(m_value);
	}
	
	public float get() {
		return m_value;
	}
	
	public void set(float value) {
		m_value = value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is 31 plus the raw float bits, which keeps it consistent with equals.
		result = prime * result + Float.floatToIntBits(m_value);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		QLFloat other = (QLFloat) obj;
		if (Float.floatToIntBits(m_value) != Float.floatToIntBits(other.m_value)) return false;
		return true;
	}
	
	public boolean equals(float obj) {
		if (Float.floatToIntBits(m_value) != Float.floatToIntBits(obj)) return false;
		return true;
	}
}
