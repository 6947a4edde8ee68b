/*
 * Map key of exactly two ints. The hash is their sum and equality compares both ints in order.
 * Unlike HashKey_Integers, it has no key count.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

public class HashKey_TwoInt {
    protected int m_key1, m_key2;

    public HashKey_TwoInt(int key1, int key2) { setKey(key1, key2); }

    public int key1() { return m_key1; }
    public int key2() { return m_key2; }

    public void setKey(int key1, int key2) {
        m_key1 = key1;
        m_key2 = key2;
    } // setKey

    @Override
    public int hashCode() {
        // (3,4) and (4,3) both hash to 7, so they share a bucket and equals decides between them.
        return m_key1 + m_key2;
    } // hashCode

    @Override
    public boolean equals(Object o) {
        try {
            if (o == null) return false;
            if (!(o instanceof HashKey_TwoInt)) return false;
            HashKey_TwoInt k = (HashKey_TwoInt) o;
            return m_key1 == k.m_key1 && m_key2 == k.m_key2;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // equals

} // HashKey_TwoInt
