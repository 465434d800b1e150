/*
 * Wraps a String array in one object and hands back the very array reference it was given.
 */
package com.galvarex;

/**
 * Holds a String array that the store hands to Unity, which reads it back with GetArray.
 */
public class ArrayHolder
{
    private String[] m_array;

    public ArrayHolder(String[] array)
    {
        m_array = array;
    }

    public String[] GetArray()
    {
        return m_array;
    }
}
