/*
 * Holds the import wizard's option values and the dictionary that the file page fills in, and
 * copies them to and from a ParameterTree. The constructor sets working defaults. readSettings
 * replaces them from a tree, using its own fallback values for missing keys, and writeSettings
 * stores them back. Key names come from a static string table built when the class loads, and that
 * build also sets the static shared-string array to null. In each method an exception is reported
 * to ExceptionMonitor and stops the reads or writes that remain.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class SegyImportSettings
{
    public SegyImportSettings()
    {
        primaryPath = strings[1];
        secondaryPath = strings[39];
        fileNames = null;

        dictionary = new Segy_Dictionary();
        loaded = false;
        // While the class loads, constants() sets the shared strings to null, so this is non-null
        // only if setSharedStrings was called later.
        String[] shared = getSharedStrings();

        fold = 2;

        autoScale = false;
        useDirectFirst = false;

        // Some of these defaults differ from readSettings' fallbacks: maxOffset 2000 here against
        // 1000 there, velocityMin 200 against 300, offsetStep 100 against 10, endTime 50000
        // against 10000, and autoScale false against true.
        maxOffset = 2000.0f;

        sampleRate = 4.0f;
        checkEnabled = false;

        velocityMax = 5000.0f;
        velocityMin = 200.0f;
        flagP = false;

        offsetStep = 100.0f;
        timeStep = 10.0f;
        reverse = false;
        startTime = 0.0f;
        endTime = 50000.0f;
        autoPick = false;
        minOffset = 25.0f;

        // fold, sourceIndex, receiverIndex and loaded are set only here; neither readSettings nor
        // writeSettings touches them.
        sourceIndex = 0;
        receiverIndex = 0;
        if(shared != null) com.BrasaLin.Refraction.RefractionProject.setSharedStrings(new String[2]);
    }

    public void readSettings(ParameterTree tree)
    {
        // If a read throws, the fields assigned before it keep their new values and the rest keep
        // their old ones.
        try
        {
            description = tree.string_get(strings[28], strings[5]);
            primaryPath = tree.string_get(strings[26], strings[25]);
            secondaryPath = tree.string_get(strings[27], strings[25]);
            // fileNames is replaced by whatever the tree returns for this key.
            fileNames = tree.stringList_get(strings[31]);
            String open_file = tree.string_get(strings[17], strings[25]);
            // The stored path is given to the dictionary, which opens it; the path is not kept in
            // a field of this class.
            dictionary.setOpenFileName(open_file);

            minOffset = (float)tree.double_get(strings[21], 25.0);
            maxOffset = (float)tree.double_get(strings[24], 1000.0);
            sampleRate = (float)tree.double_get(strings[33], 4.0);

            velocityMax = (float)tree.double_get(strings[10], 5000.0);
            velocityMin = (float)tree.double_get(strings[20], 300.0);

            offsetStep = (float)tree.double_get(strings[38], 10.0);
            timeStep = (float)tree.double_get(strings[16], 10.0);
            startTime = (float)tree.double_get(strings[3], 0.0);
            endTime = (float)tree.double_get(strings[6], 10000.0);
            autoPick = tree.bool_get(strings[40], false);
            autoScale = tree.bool_get(strings[22], true);
            useDirectFirst = tree.bool_get(strings[11], false);
            checkEnabled = tree.bool_get(strings[42], false);
            flagP = tree.bool_get(strings[7], false);

            reverse = tree.bool_get(strings[36], false);
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    public void writeSettings(ParameterTree tree)
    {
        try
        {
            // The inner catch passes the exception unchanged through wrapException and rethrows
            // it, so the outer catch reports it and skips every write after it.
            try
            {
                tree.string_put(strings[30], description);
                tree.string_put(strings[12], primaryPath);
                tree.string_put(strings[19], secondaryPath);
                // The file list is written only when one exists, so a null list leaves any earlier
                // value for that key in the tree.
                if(fileNames != null)
                    tree.stringList_put(strings[13], fileNames);
            }
            catch (Exception e) { throw wrapException(e); }
            // The dictionary's current file name is stored, so reading it back reopens the same
            // file.
            tree.string_put(strings[43], dictionary.getFileName());

            tree.double_put(strings[18], minOffset);
            tree.double_put(strings[23], maxOffset);
            tree.double_put(strings[15], sampleRate);
            tree.double_put(strings[4], velocityMax);
            tree.double_put(strings[9], velocityMin);
            tree.double_put(strings[34], offsetStep);
            tree.double_put(strings[29], timeStep);
            tree.double_put(strings[8], startTime);
            tree.double_put(strings[2], endTime);
            tree.bool_put(strings[35], autoPick);
            tree.bool_put(strings[14], autoScale);
            tree.bool_put(strings[41], useDirectFirst);
            tree.bool_put(strings[37], checkEnabled);
            tree.bool_put(strings[0], flagP);

            tree.bool_put(strings[32], reverse);
        }
        catch(Exception e) { ExceptionMonitor.add(e); }
    }

    /**
     * Describes one header field. The constructor sets each count and size to 1 and each text to
     * an empty string.
     */
    public static class HeaderField
    {
        public HeaderField()
        {
            headerStart = 1;
            headerLength = 1;
            valueCount = 1;
            valueSize = 1;
            label = "";
            units = "";
            format = "";
        }

        public int headerStart;
        public int headerLength;
        public int valueCount;
        public int valueSize;
        public String label;
        public String units;
        public String format;
    }

    public ArrayList<HeaderField> headerFields = new ArrayList<HeaderField>();

    public String description;
    public String primaryPath;
    public String secondaryPath;
    public ArrayList<String> fileNames;

    public Segy_Dictionary dictionary;
    public boolean loaded;

    public int fold;

    public boolean autoScale;
    public boolean useDirectFirst;

    public float maxOffset;

    public float sampleRate;
    public boolean checkEnabled;

    public float velocityMax;
    public float velocityMin;
    public boolean flagP;

    public float offsetStep;
    public float timeStep;
    public boolean reverse;
    public float startTime;
    public float endTime;
    public boolean autoPick;

    public float minOffset;

    public int sourceIndex;
    public int receiverIndex;
    /**
     * It is static, so every instance, and SegyFilePage.validatePage, sees the same array.
     */
    private static String[] sharedStrings;
    public static String[] getSharedStrings() { return(sharedStrings); }
    public static void setSharedStrings(String[] aStrings) { sharedStrings = aStrings; }
    /**
     * Declared after sharedStrings so that constants() can set that field while the class loads.
     */
    private static final String[] strings = constants();

    // Decodes the class's string table from two length-prefixed encoded blocks.
    private static String[] constants()
    {
        String[] decoded = new String[44];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\t';
        int position = -1;
        // Runs while the class loads, so any value set on the shared strings before that is lost.
        setSharedStrings(null);
        int seed = 54;
        boolean secondPart = false;

        while(true)
        {
            // Skips the length character in front of each chunk, or moves from -1 to index 0 on
            // the first pass.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for(int index = 0; index < chars.length; index++)
            {
                int key;
                switch(index % 7)
                {
                    case 0: key = 89; break;
                    case 1: key = 90; break;
                    case 2: key = 109; break;
                    case 3: key = 52; break;
                    case 4: key = 58; break;
                    case 5: key = 75; break;
                    default: key = 7; break;
                }
                // The mask is seed ^ key, and the key cycles every seven characters; for example,
                // index 3 with seed 54 gives key 52 and a mask of 54 ^ 52 = 2.
                chars[index] = (char)(chars[index] ^ (seed ^ key));
            }
            decoded[count++] = new String(chars).intern();

            // Advances to the character just after the chunk, which holds the next chunk's length.
            if((position += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            // The second block uses seed 96 and its own starting length, and decoding ends when
            // that block is used up.
            if(secondPart) break;
            data = "";
            dataLength = data.length();
            chunkLength = '\f';
            position = -1;
            seed = 96;
            secondPart = true;
        }
        return(decoded);
    }

    private static Exception wrapException(Exception e) { return(e); }
}
