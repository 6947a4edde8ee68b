/*
 * Holds every option for a SEG-Y import in one mutable object that the wizard pages read and write
 * directly. The constructor fills in the starting defaults. load reads each field from a
 * ParameterTree, passing a fallback value with each key, and save writes the fields back. Several
 * of load's fallbacks differ from the constructor's defaults. A static layer array, set through
 * setLayers, is shared by all instances and by the file-select page's validation.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;

public class SegyImportSettings
{
    public String title;
    public String xUnits;
    public String yUnits;

    public ArrayList<String> fileList;
    public Segy_Dictionary dictionary;
    public boolean reversed;
    public boolean valid;
    public int interval;
    public boolean autoScale;

    /**
     * Starts empty and is not read or written by load or save.
     */
    public ArrayList<HeaderEntry> entries = new ArrayList<HeaderEntry>();


    public boolean skipHeader;
    public float maxOffset;
    public float tolerance;

    public boolean preStack;
    public float maxVelocity;
    public float minVelocity;

    public boolean useHeaders;
    public float gapSize;
    public float stepSize;

    public boolean active;
    public int firstTrace;
    public int traceLimit;
    public boolean normalize;
    public float startTime;
    public float maxTime;
    public boolean reverseOrder;

    public float spacing;

    public SegyImportSettings()
    {
        xUnits = getString(40);
        yUnits = getString(31);

        // While fileList stays null, save leaves the list key out.
        fileList = null;
        dictionary = new Segy_Dictionary(); 
        reversed = false;

        RefractionProject[] projects = getLayers();

        valid = false;

        interval = 2;

        autoScale = false;
        skipHeader = false;
        maxOffset = 2000;
        tolerance = 4;

        preStack = false;
        maxVelocity = 5000;
        minVelocity = 200;

        useHeaders = false;
        gapSize = 100;
        stepSize = 10;

        
        active = false;

        firstTrace = 0;
        traceLimit = 50000;
        normalize = false;
        startTime = 0;
        maxTime = 50000;
        reverseOrder = false;

        spacing = 25;


        // Only when a layer array has been cached does the constructor pass a fresh three-element
        // int array to RefractionProject.update.
        if (projects != null)
        {
            int[] values = new int[3];
            RefractionProject.update(values);
        }


    }


    /**
     * Fallbacks do not always match the constructor's values: when a key is missing, maxOffset
     * becomes 1000 rather than 2000, minVelocity 300 rather than 200, gapSize 10 rather than 100,
     * and maxTime 10000 rather than 50000.
     */
    public void load(ParameterTree tree)
    {
        try
        {
            title = tree.string_get(getString(41), getString(42));
            xUnits = tree.string_get(getString(27), getString(10));
            yUnits = tree.string_get(getString(29), getString(10));
            fileList = tree.stringList_get(getString(24));
            String fileName = tree.string_get(getString(12), getString(10));
            dictionary.setOpenFileName(fileName);

            spacing = (float) tree.double_get(getString(0), 25.0);
            maxOffset = (float) tree.double_get(getString(14), 1000.0);
            tolerance = (float) tree.double_get(getString(19), 4.0);

            maxVelocity = (float) tree.double_get(getString(32), 5000.0);
            minVelocity = (float) tree.double_get(getString(21), 300.0);

            gapSize = (float) tree.double_get(getString(25), 10.0);
            stepSize = (float) tree.double_get(getString(35), 10.0);

            startTime = (float) tree.double_get(getString(36), 0.0);
            maxTime = (float) tree.double_get(getString(30), 10000.0);

            reverseOrder = tree.bool_get(getString(8), false);
            // The autoScale fallback is true, while the constructor starts it at false.
            autoScale = tree.bool_get(getString(33), true);
            skipHeader = tree.bool_get(getString(22), false);
            preStack = tree.bool_get(getString(11), false);
            useHeaders = tree.bool_get(getString(9), false);
            normalize = tree.bool_get(getString(13), false);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Writing happens in two try blocks; if the first fails, the method returns before the
     * dictionary name and any numeric or boolean values are written.
     */
    public void save(ParameterTree tree)
    {
        try
        {
            tree.string_put(getString(38), title);

            tree.string_put(getString(28), xUnits);
            tree.string_put(getString(7), yUnits);
            if (fileList != null)
                tree.stringList_put(getString(15), fileList);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
            return;
        }

        try
        {
            
            
            // The dictionary's current file name is stored, not a separate field.
            tree.string_put(getString(3), dictionary.getFileName());
            tree.double_put(getString(6), spacing);
            tree.double_put(getString(1), maxOffset);
            tree.double_put(getString(16), tolerance);

            tree.double_put(getString(4), maxVelocity);
            tree.double_put(getString(34), minVelocity);
            tree.double_put(getString(17), gapSize);
            tree.double_put(getString(20), stepSize);
            tree.double_put(getString(5), startTime);
            tree.double_put(getString(18), maxTime);

            tree.bool_put(getString(37), reverseOrder);
            tree.bool_put(getString(39), autoScale);
            tree.bool_put(getString(23), skipHeader);
            tree.bool_put(getString(2), preStack);
            tree.bool_put(getString(43), useHeaders);
            tree.bool_put(getString(26), normalize);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }



    /**
     * Describes one header field: its index, byte position and length, decimals, and text
     * attributes. Every number starts at 1 and every string starts empty, not null.
     */
    public static class HeaderEntry
    {
        public int headerIndex;
        public int bytePosition;
        public int byteLength;
        public int decimals;
        public String label;
        public String format;
        public String units;

        public HeaderEntry()
        {
            headerIndex = 1;
            bytePosition = 1;
            byteLength = 1;
            decimals = 1;
            label = "";
            format = "";
            units = "";
        }
    }

    /**
     * These two fields are not set by the constructor, load or save, so they stay 0 unless a
     * caller assigns them.
     */
    public int offsetIndex;
    public int shotIndex;

    /**
     * Stays null until setLayers is called; validatePage and this class's constructor both act
     * differently when it is null.
     */
    private static RefractionProject[] cachedLayers = null;

    public static void setLayers(RefractionProject[] value)
    {
        cachedLayers = value;
    }

    public static RefractionProject[] getLayers()
    {
        return cachedLayers;
    }

    // decodes the string table in two parts
    static {
        String[] strings = new String[44];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 10;
        int position = -1;
        int seed = 105;
        boolean lastPart = false;

        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask = index % 7 == 0 ? 59 : index % 7 == 1 ? 111 : index % 7 == 2 ? 74 : index % 7 == 3 ? 86 : index % 7 == 4 ? 63 : index % 7 == 5 ? 25 : 125;
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart)
                break;
            data = "";
            dataLength = "".length();
            chunkLength = 5;
            position = -1;
            seed = 69;
            lastPart = true;
        }

        lookup = strings;
        
    }


    private static final String[] lookup;

    /**
     * The index must be between 0 and 43, or the array access throws.
     */
    private String getString(int index)
    {
        return lookup[index];
    }
}
