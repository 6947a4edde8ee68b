/*
 * Mutable export tallies of rows and key matches and misses, all zero initially.
 */
package com.BrasaLin.Echos;

public class TableExportResult {
    public int NumEchosRows = 0;
    public int NumXtGeoRows = 0;

    public int NumKeyMatches = 0;
    public int NumKeyMisses = 0;
}
