/*
 * Keeps a list of pick-count histograms, each tagged by pick name, branch and anisotropy flag, and
 * saves or restores the whole list as one binary file. save writes a magic number, version 1000
 * and the entry count, then each entry through Entry.save. read clears the list and rebuilds it
 * through the Entry file constructor, so the field order in Entry.save and that constructor must
 * match. getEntry and pickNames compare names without regard to case.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.util.ArrayList;

/** store pick names and counts in histogram form */
public class PickHistogram
{
    /**
     * Only Branch, the Count length, UseAnisotropy, PickName and the counts are written, so
     * TraceTableIndex and KillBadPicks come back at their defaults after a read.
     */
    public static class Entry
    {
        public int TraceTableIndex;
        public boolean KillBadPicks = false;
        /**
         * Stays -9999 until a branch is set; getEntry matches it exactly.
         */
        public int Branch = -9999;

        /** name of pick being examined */
        public String PickName;

        /** use anisotropy flag */
        public boolean UseAnisotropy;

        /** pick count array */
        public int[] Count = new int[100];

        /** read okay? */
        public boolean ReadOkay = true;

        /** save to file */
        public void save(RandomAccessFile file)
        {
            try
            {
                int version = 1000;
                file.writeInt(version);
                // Write order must match the file constructor: branch, array length, anisotropy
                // flag, name, then each count. writeUTF throws on a null PickName.
                if (version == 1000)
                {
                    file.writeInt(Branch);
                    file.writeInt(Count.length);
                    file.writeBoolean(UseAnisotropy);
                    file.writeUTF(PickName);

                    for (int n = 0; n < Count.length; n++)
                        file.writeInt(Count[n]);
                }
            }
            catch (Exception ex)
            {
                // Write failures are rethrown unchecked, so PickHistogram.save's catch records
                // them.
                throw new RuntimeException(ex);
            }
        }

        /** max pick count */
        public int maxCount()
        {
            // Starting at 1 keeps the result at least 1, e.g. all-zero counts give 1, so it can
            // serve as a divisor when scaling.
            int max = 1;
            for (int n = 0; n < Count.length; n++)
                max = Math.max(max, Count[n]);

            return max;
        }

        /** constructor */
        public Entry()
        {
        }

        /** read from file */
        public Entry(RandomAccessFile file)
        {
            try
            {
                // ReadOkay is set again only after every field is read, so an unknown version or a
                // read error leaves it false.
                ReadOkay = false;

                int version = file.readInt();
                if (version == 1000)
                {
                    Branch = file.readInt();
                    int len = file.readInt();
                    // The array is resized to the stored length, so histograms of any size
                    // round-trip.
                    if (len != Count.length) Count = new int[len];
                    UseAnisotropy = file.readBoolean();
                    PickName = file.readUTF();

                    for (int n = 0; n < Count.length; n++)
                        Count[n] = file.readInt();

                    ReadOkay = true;
                }
            }
            catch (Exception ex)
            {
                ReadOkay = false;
            }
        }
    }

    /** list of entries */
    public ArrayList<Entry> List = new ArrayList<Entry>();

    /** add a trace/pick entry */
    public Entry addEntry(String name, int index, int branch, boolean useAnis)
    {
        // Appends without looking for an existing entry with the same name, branch and flag;
        // getEntry would then return the earlier one.
        try
        {
            Entry e = new Entry();
            e.PickName = name;
            e.Branch = branch;
            e.TraceTableIndex = index;
            e.UseAnisotropy = useAnis;
            List.add(e);
            return e;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /** get an entry by trace/pick name */
    public Entry getEntry(String name, int branch, boolean useAnis)
    {
        try
        {
            if (name == null) return null;
            for (Entry e : List)
            {
                // All three must match, with the name compared ignoring case, and the first match
                // in list order wins.
                if (e.PickName.equalsIgnoreCase(name) && branch == e.Branch && useAnis == e.UseAnisotropy)
                    return e;
            }

            return null;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /** return the list of pick names */
    public ArrayList<String> pickNames()
    {
        try
        {
            ArrayList<String> list = new ArrayList<String>();

            for (Entry e : List)
            {
                boolean found = false;
                // Keeps the first spelling of each name in order of first appearance and drops
                // later ones that differ only in case.
                for (String name : list)
                    found = found || name.equalsIgnoreCase(e.PickName);

                if (!found) list.add(e.PickName);
            }

            return list;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /** save the histogram table to the specified file */
    public void save(String fileName)
    {
        try
        {
            RandomAccessFile file = new RandomAccessFile(fileName, "rw");
            int version = 1000;
            int magic = 466378;
            file.writeInt(magic);
            file.writeInt(version);

            if (version == 1000)
            {
                int count = List.size();
                file.writeInt(count);

                for (Entry e : List)
                    e.save(file);
            }

            file.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /** read the histogram table from the specified file */
    public void read(String fileName)
    {
        try
        {
            List.clear();
            // A missing file leaves the list empty rather than failing.
            if (!Tools_FileSystem.exists_file(fileName)) return;

            RandomAccessFile file = new RandomAccessFile(fileName, "rw");
            // A file without the expected magic number is closed and ignored, leaving the list
            // empty.
            int magic = file.readInt();
            if (magic != 466378)
            {
                file.close();
                return;
            }
            // Other versions read nothing past the header.
            int version = file.readInt();
            if (version == 1000)
            {
                int count = file.readInt();
                for (int n = 0; n < count; n++)
                {
                    Entry e = new Entry(file);
                    // Only entries read in full are added to the list.
                    if (e.ReadOkay) List.add(e);
                    else count = 100000;
                }
            }

            file.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }
}
