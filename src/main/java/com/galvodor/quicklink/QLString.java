/*
 * Mutable string holder that lets QLSettings.getValue pass a string back through a parameter; get
 * and set read and replace the held value.
 */
package com.galvodor.quicklink;

public class QLString {

	private String m_value;

	public QLString() {
		this(new String(""));
	}

	public QLString(QLString toCopy) {
		this(toCopy.m_value);
	}

	public QLString(String value) {
		m_value = value;
	}

	@Override
	public String toString() {
		return m_value;
	}

	public String get() {
		return m_value;
	}

	public void set(String value) {
		m_value = value;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_value == null) ? 0 : m_value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QLString other = (QLString) obj;
		// Two holders with null values are unequal, even though hashCode gives both 31.
		if (m_value == null || other.m_value == null)
			return false;
		if (!m_value.equals(other.m_value))
			return false;
		return true;
	}

	public boolean equals(String str) {
		return m_value.equals(str);
	}
}
