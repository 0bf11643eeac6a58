/*
 * Wraps one boolean that callers can read and change in place.
 */
package com.galvodor.quicklink;

/**
 * Mutable holder for a boolean.
 */
public class QLBoolean {
	private boolean m_value = false;
	
	public QLBoolean(boolean value) {
		m_value = value;
	}
	
	@Override
	public String toString() {
		return Boolean.toString(m_value);
	}
	
	public boolean get() {
		return m_value;
	}
	
	public void set(boolean value) {
		m_value = value;
	}
	
	/**
	 * An overload taking a plain boolean, not an override of Object.equals, so collections never
	 * call it.
	 */
	public boolean equals(boolean obj) {
		return m_value == obj;
	}
}
