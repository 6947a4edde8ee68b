/*
 * Generic map from tuples of one to four ints to values of T, backed by a HashMap keyed by
 * HashKey_Integers. Each put, get, remove and containsKey overload first loads the shared probe
 * m_key via setKey with the same number of ints, then queries the map. Only put allocates a key to
 * store. Tuples of different lengths are different keys even with matching ints, so (7) and (7,0)
 * are separate entries. Passing null to put deletes the entry, so the map never holds null values.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.HashMap;

public class HashMap_Integers<T> {
    /**
     * Shared probe reset by every overload. It is never stored, because a stored key that later
     * changed would no longer be found under its hash.
     */
    protected HashKey_Integers m_key = new HashKey_Integers(0);
    protected HashMap<HashKey_Integers, T> m_map = new HashMap<HashKey_Integers, T>();

    /**
     * Copies the values into a new list, so later map changes do not alter it. Order follows
     * HashMap iteration, and null is returned if an exception is caught.
     */
    public ArrayList<T> getValues() {
        try {
            ArrayList<T> ret = new ArrayList<T>();
            for (T val : m_map.values()) ret.add(val);
            return ret;

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    } // getValues

    public int size() {
        return m_map.size();
    } // size

    public void clear() {
        m_map.clear();
    } // clear

    /**
     * Any existing entry for the key is removed first. A null val then returns with the key
     * absent, so put(null, 3) after put(x, 3) makes containsKey(3) false.
     */
    public void put(T val, int key1) throws Exception {
        try {

            m_key.setKey(key1);
            if (m_map.containsKey(m_key))
                m_map.remove(m_key);
            if (val == null) return;
            // A new key object is stored, since m_key is reused by the next call.
            m_map.put(new HashKey_Integers(key1), val);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // put

    /**
     * Key order matters: (1,2) and (2,1) are separate entries even though their hashes are equal.
     */
    public void put(T val, int key1, int key2) throws Exception {
        try {

            m_key.setKey(key1, key2);
            if (m_map.containsKey(m_key))
                m_map.remove(m_key);
            if (val == null) return;
            m_map.put(new HashKey_Integers(key1, key2), val);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // put

    public void put(T val, int key1, int key2, int key3) throws Exception {
        try {

            m_key.setKey(key1, key2, key3);
            if (m_map.containsKey(m_key)) m_map.remove(m_key);
            if (val == null) return;
            m_map.put(new HashKey_Integers(key1, key2, key3), val);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // put

    public void put(T val, int key1, int key2, int key3, int key4) throws Exception {
        try {

            m_key.setKey(key1, key2, key3, key4);
            if (m_map.containsKey(m_key)) m_map.remove(m_key);
            if (val == null) return;
            m_map.put(new HashKey_Integers(key1, key2, key3, key4), val);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // put

    /**
     * Returns null for a missing key rather than throwing. Because put never stores null, a null
     * result always means the key is absent.
     */
    public T get(int key1) throws Exception {
        try {
            m_key.setKey(key1);
            return m_map.get(m_key);

        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // get

    public T get(int key1, int key2) throws Exception {
        try {
            m_key.setKey(key1, key2);
            return m_map.get(m_key);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // get

    public T get(int key1, int key2, int key3) throws Exception {
        try {
            m_key.setKey(key1, key2, key3);
            return m_map.get(m_key);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // get

    public T get(int key1, int key2, int key3, int key4) throws Exception {
        try {
            m_key.setKey(key1, key2, key3, key4);
            return m_map.get(m_key);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // get

    /**
     * Removing a missing key does nothing. Exceptions here are logged but not rethrown, unlike in
     * put and get.
     */
    public void remove(int key1) {
        try {
            m_key.setKey(key1);
            if (m_map.containsKey(m_key))
                m_map.remove(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // remove

    public void remove(int key1, int key2) {
        try {
            m_key.setKey(key1, key2);
            if (m_map.containsKey(m_key))
                m_map.remove(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // remove

    public void remove(int key1, int key2, int key3) {
        try {
            m_key.setKey(key1, key2, key3);
            if (m_map.containsKey(m_key))
                m_map.remove(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // remove

    public void remove(int key1, int key2, int key3, int key4) {
        try {
            m_key.setKey(key1, key2, key3, key4);
            if (m_map.containsKey(m_key))
                m_map.remove(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // remove

    /**
     * Any caught exception is logged and reported as false.
     */
    public boolean containsKey(int key1) {
        try {
            m_key.setKey(key1);
            return m_map.containsKey(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // containsKey

    public boolean containsKey(int key1, int key2) {
        try {
            m_key.setKey(key1, key2);
            return m_map.containsKey(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // containsKey

    public boolean containsKey(int key1, int key2, int key3) {
        try {
            m_key.setKey(key1, key2, key3);
            return m_map.containsKey(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // containsKey

    public boolean containsKey(int key1, int key2, int key3, int key4) {
        try {
            m_key.setKey(key1, key2, key3, key4);
            return m_map.containsKey(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // containsKey

    /**
     * Returns the backing map itself as a raw type, so changes made through it affect this object
     * directly and bypass put's null handling.
     */
    public HashMap map() {
        return m_map;
    } // map


} // HashMap_Integers
