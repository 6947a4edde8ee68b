/*
 * Holds every option of the import wizard in public fields, along with the Segy_Dictionary that
 * the file page fills. loadSettings and saveSettings copy most of these fields to and from a
 * ParameterTree under keys taken from the static strings table. A static headless flag is shared
 * by every instance and by the wizard pages: the static initializer sets it to true, and
 * setHeadless can change it later. The constructor reads the flag and touches RefractionItem only
 * when it is false.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionItem;

import java.util.ArrayList;

public class WizardSegySettings
{
    /**
     * A plain record of column settings; its three indices and repeatCount all start at 1, and its
     * label, unit and format start empty.
     */
    public static class ColumnSpec
    {
        public int firstIndex;

        public int lastIndex;

        public int stepIndex;

        public int repeatCount;

        public String label;
        public String unit;
        public String format;

        public ColumnSpec()
        {
            firstIndex  =  1;
            lastIndex   =  1;
            stepIndex   =  1;
            repeatCount =  1;
            label       = "";
            unit        = "";
            format      = "";
        }
    }

    public String        traceHeaderName;

    public String        geometryName;
    public String        velocityName;
    public ArrayList<String>  extraNames;

    /**
     * Starts empty and is not written by saveSettings or read by loadSettings.
     */
    public ArrayList<ColumnSpec>   entries = new ArrayList<ColumnSpec>();

    public float         maxOffset;
    public float         stepSize;
    public int           gapCount;
    public float         maxDistance;

    /**
     * Created by the constructor and kept for the object's lifetime; load and the file page change
     * its file name in place.
     */
    public Segy_Dictionary dictionary;
    public boolean       useDefaults;
    public float         startTime;
    public float         sampleInterval;
    public float         tolerance;

    public float         maxTime;
    public float         minTime;
    public float         scale;
    public int           index;
    public int           count;

    public boolean       invertPolarity;
    public boolean       autoFit;
    public boolean       showTraces;
    public boolean       skipHeader;
    public boolean       stackFirst;
    public boolean       verbose;

    public WizardSegySettings()
    {
        // The flag is read once, before any field is set; only the last step below depends on it.
        boolean headless = isHeadless();

        geometryName     = strings[36];
        velocityName     = strings[7];
        extraNames       = null;

        dictionary       = new Segy_Dictionary();
        useDefaults      = false;
        gapCount         = 2;

        autoFit          = false;
        showTraces       = false;
        maxOffset        = 2000;

        stepSize         = 4;
        minTime          = 200;
        maxTime          = 5000;
        invertPolarity   = false;

        skipHeader       = false;
        sampleInterval   = 100;
        tolerance        = 10;
        startTime        = 0;

        maxDistance      = 50000;
        stackFirst       = false;

        verbose          = false;

        index            = 0;
        count            = 0;
        scale            = 25;

        // Item setup is skipped in headless mode, so constructing settings there has no effect on
        // RefractionItem.
        if(!headless)
        {
            RefractionItem.setItems(new RefractionItem[3]);
        }
    }

    public void loadSettings(ParameterTree tree)
    {
        try
        {
            // Each value falls back to its second argument when the tree lacks the key. Several
            // fallbacks differ from the constructor defaults, e.g. maxOffset 1000 against 2000,
            // minTime 300 against 200, sampleInterval 10 against 100, maxDistance 10000 against
            // 50000, and autoFit true against false.
            traceHeaderName = tree.string_get(strings[37], strings[10]);
            geometryName = tree.string_get(strings[14], strings[6]);
            velocityName = tree.string_get(strings[28], strings[6]);
            extraNames = tree.stringList_get(strings[29]);
            String fileName = tree.string_get(strings[12], strings[6]);
            // The loaded name goes straight to the dictionary, which opens it the same way the
            // file page's Open button does.
            dictionary.setOpenFileName(fileName);
            // Values are read as doubles and narrowed to float.
            scale = (float)tree.double_get(strings[8], 25.0);
            maxOffset = (float)tree.double_get(strings[20], 1000.0);
            stepSize = (float)tree.double_get(strings[24], 4.0);
            maxTime = (float)tree.double_get(strings[25], 5000.0);
            minTime = (float)tree.double_get(strings[9], 300.0);
            sampleInterval = (float)tree.double_get(strings[34], 10.0);
            tolerance = (float)tree.double_get(strings[41], 10.0);
            startTime = (float)tree.double_get(strings[17], 0.0);
            maxDistance = (float)tree.double_get(strings[31], 10000.0);
            stackFirst = tree.bool_get(strings[26], false);
            autoFit = tree.bool_get(strings[19], true);
            showTraces = tree.bool_get(strings[1], false);
            invertPolarity = tree.bool_get(strings[0], false);
            skipHeader = tree.bool_get(strings[15], false);
            verbose = tree.bool_get(strings[21], false);
        }
        catch(Exception ex)
        {
            // An exception stops the load at the failing key; fields read before it keep their new
            // values, and the rest keep their earlier ones.
            ExceptionMonitor.add(ex);
        }
    }

    public void saveSettings(ParameterTree tree)
    {
        try
        {
            try
            {
                tree.string_put(strings[30], traceHeaderName);
                tree.string_put(strings[4], geometryName);
                tree.string_put(strings[3], velocityName);
                // extraNames is null by default, so its list is written only once something has
                // set it.
                if(extraNames != null)
                {
                    tree.stringList_put(strings[35], extraNames);
                }
            }
            catch(Exception ex)
            {
                // Passes the original exception to the outer catch, which logs it, so none of the
                // later puts run.
                throw toException(ex);
            }
            // Saves the dictionary's current file name, which is the one the file page chose or
            // loadSettings opened.
            tree.string_put(strings[42], dictionary.getFileName());
            tree.double_put(strings[13], scale);
            tree.double_put(strings[22], maxOffset);
            tree.double_put(strings[23], stepSize);
            tree.double_put(strings[38], maxTime);
            tree.double_put(strings[40], minTime);
            tree.double_put(strings[18], sampleInterval);
            tree.double_put(strings[5], tolerance);
            tree.double_put(strings[16], startTime);
            tree.double_put(strings[39], maxDistance);
            tree.bool_put(strings[2], stackFirst);
            tree.bool_put(strings[27], autoFit);
            tree.bool_put(strings[11], showTraces);
            tree.bool_put(strings[32], invertPolarity);
            tree.bool_put(strings[33], skipHeader);
            // gapCount, useDefaults, index, count and entries are not saved, so after a load they
            // keep the values they had before.
            tree.bool_put(strings[43], verbose);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Static, so one value serves every instance and every wizard page that calls isHeadless().
     */
    private static boolean headless;



    private static final String[] strings;
    // decodes the string table
    static
    {
        // Decodes chunks from an encoded text into the 44 slots in order; each character is XORed
        // with key ^ mask, the mask cycling through seven values by index % 7. The length of each
        // following chunk is read as a char from the encoded text.
        String[] decodedStrings = new String[44];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // The flag becomes true when the class is first loaded, before the string table is built.
        setHeadless(true);
        char chunkSize = 12;
        int position = -1;

        decode:
        while(true)
        {
            int key = 52;
            position++;
            String chunk = encoded.substring(position, position + chunkSize);
            int phase = -1;
            while(true)
            {
                char[] chars = chunk.toCharArray();
                for(int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch(index % 7)
                    {
                        case 0:
                            mask = 25;
                            break;
                        case 1:
                            mask = 103;
                            break;
                        case 2:
                            mask = 106;
                            break;
                        case 3:
                            mask = 38;
                            break;
                        case 4:
                            mask = 52;
                            break;
                        case 5:
                            mask = 117;
                            break;
                        default:
                            mask = 122;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                }
                String decryptedString = new String(chars).intern();

                switch(phase)
                {
                    case 0:
                        decodedStrings[count++] = decryptedString;
                        if((position += chunkSize) < encodedLength)
                        {
                            chunkSize = encoded.charAt(position);
                            break;
                        }
                        break decode;

                    default:
                        decodedStrings[count++] = decryptedString;
                        if((position += chunkSize) < encodedLength)
                        {
                            chunkSize = encoded.charAt(position);
                            continue decode;
                        }
                        encoded = "";
                        encodedLength = "".length();
                        chunkSize = 10;
                        position = -1;
                        break;
                }
                // Chunks after the first pass are decoded with a different key.
                key = 80;
                position++;
                chunk = encoded.substring(position, position + chunkSize);
                phase = 0;
            }
        }
        strings = decodedStrings;
    }


    public static void setHeadless(boolean value)
    {
        headless = value;
    }
    public static boolean isHeadless()
    {
        return headless;
    }
    /**
     * Always the opposite of isHeadless(), since both read the same static flag.
     */
    public static boolean isInteractive()
    {
        return !isHeadless();
    }
    /**
     * Returns its argument unchanged, so throw toException(ex) rethrows the caught exception
     * itself.
     */
    private static Exception toException(Exception ex)
    {
        return ex;
    }
}
