/*
 * int-to-int map over a HashMap keyed by HashKey_Integer. Lookups reuse the single probe m_key by
 * overwriting its Key, so no key is allocated per query. Only put creates a new key object, and
 * that object is the one stored in the map.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.HashMap;

public class HashMap_Integer {
    /**
     * Lookup probe only. It is never put into the map, so rewriting its Key does not disturb
     * stored entries.
     */
    protected HashKey_Integer m_key = new HashKey_Integer(0);
    protected HashMap<HashKey_Integer, Integer> m_map = new HashMap<HashKey_Integer, Integer>();

    public int size() {
        return m_map.size();
    } // size

    public void clear() {
        m_map.clear();
    } // clear

    public boolean containsKey(int key) {
        try {
            m_key.Key = key;
            return m_map.containsKey(m_key);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // containsKey

    public void remove(int key) {
        try {
            m_key.Key = key;
            if (m_map.containsKey(m_key)) m_map.remove(m_key);

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // remove

    /**
     * A missing key does not yield a default value: it raises an exception naming the key, which
     * is logged and then rethrown to the caller.
     */
    public int get(int key) throws Exception {
        try {

            m_key.Key = key;
            if (m_map.containsKey(m_key) == false)
                throw new Exception("Key not present: " + key);
            return m_map.get(m_key).intValue();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // get

    public void put(int key, int val) {
        try {
            this.remove(key);
            // The stored key must be a fresh object rather than m_key, because m_key is rewritten
            // by every later lookup.
            m_map.put(new HashKey_Integer(key), new Integer(val));

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // put

} // HashMap_Integer
