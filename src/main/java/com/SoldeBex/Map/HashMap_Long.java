/*
 * long-to-long map over a HashMap keyed by HashKey_Long, built like HashMap_Integer. Lookups
 * overwrite the public Key field of the shared probe m_key, and put stores a newly built
 * HashKey_Long.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.HashMap;

public class HashMap_Long {
    /**
     * Lookup probe only, never inserted, so reusing it leaves stored keys intact.
     */
    protected HashKey_Long m_key = new HashKey_Long(0L);
    protected HashMap<HashKey_Long, Long> m_map = new HashMap<HashKey_Long, Long>();

    public int size() {
        return m_map.size();
    } // size

    public void clear() {
        m_map.clear();
    } // clear

    public boolean containsKey(long key) {
        try {
            m_key.Key = key;
            return m_map.containsKey(m_key);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // containsKey

    public void remove(long key) {
        try {
            m_key.Key = key;
            if (m_map.containsKey(m_key)) {
                m_map.remove(m_key);
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // remove

    /**
     * A missing key raises an exception naming the key. It is logged and rethrown, so the caller
     * must handle it.
     */
    public long get(long key) throws Exception {
        try {

            m_key.Key = key;
            if (m_map.containsKey(m_key) == false) throw new Exception("Key not present: " + key);
            return m_map.get(m_key).longValue();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    } // get

    public void put(long key, long val) {
        try {
            // Removing first and then storing a new HashKey_Long means the map holds its own key
            // object, never the reused probe.
            this.remove(key);
            m_map.put(new HashKey_Long(key), new Long(val));
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    } // put

} // HashMap_Long
