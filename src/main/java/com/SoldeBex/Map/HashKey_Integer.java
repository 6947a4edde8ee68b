/*
 * Wraps one int as a map key whose hash is the int itself and whose equality compares only that
 * int, so separate instances holding the same Key match in HashMap lookups.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

public class HashKey_Integer {
    public int Key = -999999;

    public HashKey_Integer(int k) {
        Key = k;
    } // Constructor

    @Override
    public int hashCode() {
        return Key;
    } // hashCode

    @Override
    public boolean equals(Object o) {
        try {
            if (o == null) return false;
            if (!(o instanceof HashKey_Integer)) return false;
            HashKey_Integer k = (HashKey_Integer) o;
            return k.Key == this.Key;

        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // equals

} // HashKey_Integer
