package com.galvodor.etclientapi;

/**
 * Class that contains a mutable integer value
 */
public class ETInt {

    /**
     * Mutable, and hashCode depends on this value, so an ETInt must not be set while it is a key
     * in a hash collection.
     */
    private int m_value;    // The integer value

    /**
     * Constructs an ETInt object
     */
    public ETInt()
    {
        this(0);
    }

    /**
     * Constructs an ETInt object from an another ETInt object
     * @param src The original object
     */
    public ETInt(ETInt src) { this(src.m_value); };

    /**
     * Constructs an ETInt object from an specific value
     * @param value The value for the new used object
     */
    public ETInt(int value) {
        m_value = value;
    }

    /**
     * Calculates the hash code for this object
     * @return the hash code for this object
     */
    @Override
    public int hashCode() { return 31 + m_value; }

    /**
     * Returns a string representation of this object, i.e. of the integer
     * @return A string representation of this object
     */
    @Override
    public String toString() { return Integer.toString(m_value); }

    /**
     * Gets the integer value
     * @return the integer value
     */
    public int get()
    {
        return m_value;
    }

    /**
     * Sets the integer value
     * @param value New value
     */
    public void set(int value)
    {
        m_value = value;
    }

    /**
     * Compares this object with the specified object for equality.
     * @param other Object to compare
     * @return true if this object is equal to other, false otherwise.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Exact class match: a subclass instance never equals an ETInt, even with the same value.
        if (getClass() != other.getClass()) {
            return false;
        }
        ETInt otherInt = (ETInt) other;
        return m_value == otherInt.m_value;
    }

    /**
     * Compares if another value is equal to the value of the internal value
     * @param other: value to compare
     * @return True if they are equal, false if not
     */
    public boolean equals(int other) {
        // Overload for a primitive. A boxed Integer argument resolves to equals(Object) and
        // returns false because the classes differ.
        return m_value == other;
    }
}
//[EOF]ETInt
