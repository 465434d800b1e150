/*
 * Every method holds the queue's monitor, so puts and gets made from different threads never
 * interleave inside the list.
 */
package com.galvarex;

import java.util.LinkedList;

/**
 * A thread-safe first-in, first-out queue. Get returns null when the queue is empty.
 */
public class LockedQueue<T>
{
    private final LinkedList<T> m_items = new LinkedList<T>();

    public synchronized void Put(T item)
    {
        m_items.addLast(item);
    }

    public synchronized T Get()
    {
        return m_items.pollFirst();
    }
}
