/*
 * Wraps a long so that it can serve as a map key by value.
 */
package com.SoldeBex.Map;

import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Hash and equality both come from Key alone. Changing Key while the object is stored in a map
 * hides that entry.
 */
public class HashKey_Long {
    /**
     * The only constructor overwrites this default, so it is never seen after construction.
     */
    public long Key = -999999L;

    public HashKey_Long(long k) {
        Key = k;
    } // Constructor

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits together.
        return Long.hashCode(Key);
    } // hashCode

    @Override
    public boolean equals(Object o) {
        try {
            if (o == null) return false;
            // instanceof lets a subclass compare equal when its Key matches.
            if (!(o instanceof HashKey_Long)) return false;
            HashKey_Long k = (HashKey_Long) o;
            return k.Key == this.Key;

        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    } // equals

} // HashKey_Long
