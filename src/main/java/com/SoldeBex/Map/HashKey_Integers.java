/*
 * Map key made of one to four ints. Each setKey overload stores its ints, records how many were
 * given and precomputes the hash as their sum. equals requires the same count and equal values in
 * the used slots. Since setKey can reset an instance, one object can be reused as a lookup probe.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

public class HashKey_Integers {
    /**
     * m_hash's initial value is always overwritten, because every constructor calls setKey. Slots
     * beyond m_keyCount may keep values from an earlier, longer setKey, which is why equals
     * compares only the first m_keyCount slots.
     */
    protected int m_key1, m_key2, m_key3, m_key4, m_keyCount = 0, m_hash = -999999;

    public HashKey_Integers(int key1) {
        setKey(key1);
    } // Constructor

    public HashKey_Integers(int key1, int key2) {
        setKey(key1, key2);
    } // Constructor

    public HashKey_Integers(int key1, int key2, int key3) {
        setKey(key1, key2, key3);
    } // Constructor

    public HashKey_Integers(int key1, int key2, int key3, int key4) {
        setKey(key1, key2, key3, key4);
    } // Constructor

    public int keyCount() {
        return m_keyCount;
    }

    public int key1() {
        return m_key1;
    }

    public int key2() {
        return m_key2;
    }

    public int key3() {
        return m_key3;
    }

    public int key4() {
        return m_key4;
    }

    public void setKey(int key1) {
        m_key1 = key1;
        m_keyCount = 1;
        m_hash = key1;
    } // setKey

    public void setKey(int key1, int key2) {
        m_key1 = key1;
        m_key2 = key2;
        m_keyCount = 2;
        // A sum ignores order: (1,2) and (2,1) both hash to 3 but equals tells them apart. int
        // overflow wraps, so the hash stays consistent for equal keys.
        m_hash = key1 + key2;
    } // setKey

    public void setKey(int key1, int key2, int key3) {
        m_key1 = key1;
        m_key2 = key2;
        m_key3 = key3;
        m_keyCount = 3;
        m_hash = key1 + key2 + key3;
    } // setKey

    public void setKey(int key1, int key2, int key3, int key4) {
        m_key1 = key1;
        m_key2 = key2;
        m_key3 = key3;
        m_key4 = key4;
        m_keyCount = 4;
        m_hash = key1 + key2 + key3 + key4;
    } // setKey

    @Override
    public int hashCode() {
        return m_hash;
    } // hashCode

    @Override
    public boolean equals(Object o) {
        try {
            if (o == null) return false;
            if (!(o instanceof HashKey_Integers)) return false;
            HashKey_Integers k = (HashKey_Integers) o;
            // A one-int key 5 and a two-int key (5,0) share hash 5, but their counts differ, so
            // they are distinct keys.
            if (k.keyCount() != m_keyCount) return false;
            if (m_keyCount == 1) return m_key1 == k.m_key1;
            if (m_keyCount == 2) return m_key1 == k.m_key1 && m_key2 == k.m_key2;
            if (m_keyCount == 3) return m_key1 == k.m_key1 && m_key2 == k.m_key2 && m_key3 == k.m_key3;
            if (m_keyCount == 4) return m_key1 == k.m_key1 && m_key2 == k.m_key2 && m_key3 == k.m_key3 && m_key4 == k.m_key4;
            return false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // equals

} // HashKey_Integers
