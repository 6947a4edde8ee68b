/*
 * Records, per named column, the distinct alternative values reported for one table cell, each
 * tagged with the file ID and position it came from. addConflict calls getConflictColumn to find
 * or create the column, then appends the new value only when no existing entry of that column lies
 * within 0.5 of it. Columns, and each column's Entries, keep insertion order.
 */
package com.SoldeBex.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;
import java.util.Iterator;

public class TableParserConflict {
    public static class ConflictEntry {
        public double Value;
        public int FileID;
        public long IndexInFile;
    }

    public static class ConflictColumn {
        public String Name;
        public double InitialValue;
        public ArrayList<ConflictEntry> Entries = new ArrayList<ConflictEntry>();
    }

    public ArrayList<ConflictColumn> Columns = new ArrayList<ConflictColumn>();

    public int ID;
    public int Row;
    public int Line;
    public int Point;
    public int Index;

    /**
     * Column names match case-insensitively by a linear scan. oldVal is only stored when the
     * column is first created, so later calls with a different oldVal leave InitialValue
     * unchanged.
     */
    public ConflictColumn getConflictColumn(String inName, double oldVal) {
        try {
            for (ConflictColumn cc : Columns) {
                if (inName.equalsIgnoreCase(cc.Name)) return cc;
            }

            ConflictColumn newcc = new ConflictColumn();
            newcc.Name = inName;
            newcc.InitialValue = oldVal;
            Columns.add(newcc);
            return newcc;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    public boolean addConflict(String inName, double oldVal, double newVal, int inFileID, long indexInFile) {
        try {
            // If getConflictColumn caught an exception and returned null, reading cc.Entries
            // throws, which the catch below logs before returning false.
            ConflictColumn cc = getConflictColumn(inName, oldVal);

            for (ConflictEntry e : cc.Entries) {
                // Values within 0.5 count as duplicates. With an entry of 10.0, newVal 10.4 gives
                // diff 0.4 and returns false, while 10.5 gives diff 0.5, which is not below 0.5,
                // so it is added.
                double diff = Math.abs(newVal - e.Value);
                if (diff < 0.5) return false;
            }

            ConflictEntry entry = new ConflictEntry();
            entry.Value = newVal;
            entry.FileID = inFileID;
            entry.IndexInFile = indexInFile;
            cc.Entries.add(entry);
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }

} // TableParserConflict
