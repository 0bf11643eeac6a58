package com.galvodor.etclientapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Flattens a map into two parallel arrays and unboxes values, returning a default instead of
 * throwing on a type mismatch.
 */
public class HashMapHelper {

    /**
     * Empty until iterate runs. After that, keys[i] and values[i] always come from the same map
     * entry.
     */
    private String  [] keys = {};
    private Object  [] values = {};

    /**
     * Constructor
     */
    public HashMapHelper()
    {
    }

    /**
     * Copies the keys and values of a map into parallel arrays
     * @param map Map with data
     */
    public void iterate(HashMap<String, Object> map) {
        int idx = 0;

        //initialize object arrays
        keys = new String[map.size()];
        values = new Object[map.size()];

        // Order follows the HashMap's iteration order, which is unspecified. Only the pairing by
        // index is guaranteed.
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            keys[idx] = entry.getKey();
            values[idx] = entry.getValue();
            idx++;
        }
    }

    /**
     * Returns the internal array, not a copy. A later iterate assigns new arrays and leaves this
     * one unchanged.
     */
    public String[] getKeys() {
        return keys;
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * Returns the value in boolean format
     * @param value Value to handle
     * @return boolean: the value, or false if it is not a Boolean
     */
    public boolean getBoolean(Object value)
    {
        // Null or any other type, including a String such as "true", yields false.
        if (!(value instanceof Boolean))
        {
            return false;
        }
        else
        {
            return  (boolean)value;
        }
    }

    /**
     * Returns the value in float format
     * @param value: Value to handle
     * @return float: the value, or 0 if it is not a Float
     */
    public float getFloat(Object value)
    {
        // The boxed class must match exactly, so an Integer or Double returns 0 here rather than
        // being converted. The same rule holds for every getter below.
        if (!(value instanceof Float))
        {
            return  0;
        }
        else
        {
            return  (float) value;
        }
    }

    /**
     * Returns the value in double format
     * @param value Value to handle
     * @return double: the value, or 0 if it is not a Double
     */
    public double getDouble(Object value)
    {
        if (!(value instanceof Double))
        {
            return  0;
        }
        else
        {
            return  (double) value;
        }
    }

    /**
     * Returns the value in byte format
     * @param value Value to handle
     * @return byte: the value, or 0 if it is not a Byte
     */
    public byte getByte(Object value)
    {
        if (!(value instanceof Byte))
        {
            return  0;
        }
        else
        {
            return  (byte) value;
        }
    }

    /**
     * Returns the value in short format
     * @param value Value to handle
     * @return short: the value, or 0 if it is not a Short
     */
    public short getShort(Object value)
    {
        if (!(value instanceof Short))
        {
            return  0;
        }
        else
        {
            return  (short) value;
        }
    }

    /**
     * Returns the value in integer format
     * @param value Value to handle
     * @return integer: the value, or 0 if it is not an Integer
     */
    public int getInteger(Object value)
    {
        if (!(value instanceof Integer))
        {
            return  0;
        }
        else
        {
            return  (int) value;
        }
    }

    /**
     * Returns the value in long format
     * @param value Value to handle
     * @return long: the value, or 0 if it is not a Long
     */
    public long getLong(Object value)
    {
        if (!(value instanceof Long))
        {
            return  0;
        }
        else
        {
            return  (long) value;
        }
    }
}
