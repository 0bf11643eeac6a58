/*
 * Mutable holder for a double that compares by bit pattern. equals and hashCode use
 * Double.doubleToLongBits, so NaN equals NaN while 0.0 and -0.0 differ, and equals(Object) needs
 * the exact same class.
 */
package com.galvodor.quicklink;

public class QLDouble {
	private double m_value = 0;
	
	public QLDouble() {
		this(0);
	}
	
	public QLDouble(QLDouble toConstruct) {
		this(toConstruct.m_value);
	}
	
	public QLDouble(double value) {
		super();
		m_value = value;
	}
	
	@Override
	public String toString() {
		return Double.toString(m_value);
	}
	
	public double get() {
		return m_value;
	}
	
	public void set(double value) {
		m_value = value;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(m_value);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		QLDouble other = (QLDouble) obj;
		if (Double.doubleToLongBits(m_value) != Double.doubleToLongBits(other.m_value)) return false;
		return true;
	}
	
	/**
	 * Compares with a plain double by the same bit rule.
	 */
	public boolean equals(double obj) {
		if (Double.doubleToLongBits(m_value) != Double.doubleToLongBits(obj)) return false;
		return true;
	}
}
