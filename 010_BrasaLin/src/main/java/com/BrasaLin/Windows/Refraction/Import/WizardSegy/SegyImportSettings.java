package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.InstanceCounter;

import java.util.ArrayList;

//==============================================================================
// Used to store settings to be passed through the import wizard.
//==============================================================================
public class SegyImportSettings
{
    //---- Types ----

    //==============================================================================
    // A structure describing a Segy header entry.
    //==============================================================================
    static public class FieldSpec
    {
        // Starting offset of the field
        public int startByte = 1;

        // Size in bytes
        public int byteLength = 1;

        // Units scale
        public int scale = 1;

        // Value format
        public int format = 1;

        public String name = "";
        public String units = "";
        public String comment = "";
    }

    //---- Variables ----

    // Path to the input Segy file
    public String inputPath;

    // Output path
    public String outputPath;

    // Description string
    public String description;

    // List of extra header keywords
    public ArrayList<String> extraKeys;

    // The list of Segy header entries
    public ArrayList<FieldSpec> headerEntries;

    // Dictionary with file header and trace header definitions
    public Segy_Dictionary dictionary;

    // Will the first input trace be used to construct the dictionary.
    public boolean useFirstTrace;

    // Will header info in the existing dictionary be ignored.
    public boolean ignoreHeader;

    public int pageSize;

    // Automatically detect certain file parameters
    public boolean autoDetect;

    // Show messages to indicate import progress
    public boolean verbose;

    // Minimum trace length to include.
    public float minTraceLength;

    // Maximum trace length to include.
    public float maxTraceLength;

    // Smooth the trace data during input
    public boolean smoothing;

    // Minimum trace offset to include.
    public float minOffset;

    // Maximum trace offset to include.
    public float maxOffset;

    // Will dead traces be skipped.
    public boolean skipDeadTraces;

    // Sample interval
    public float sampleInterval;

    // Receiver spacing
    public float receiverSpacing;

    // Will traces be sorted in reverse order
    public boolean reverseOrder;

    // Index of the first trace to include in the import.
    public int firstTraceIndex;

    // Maximum number of input traces to include
    public int traceLimit;

    // Should copies of the Segy headers be saved in the project.
    public boolean includeHeaders;

    public float startOffset;
    public float endOffset;

    // Should gain be applied and stored in the project
    public boolean applyGain;

    // Default velocity
    public float velocity;

    public int sourceIndex;
    public int receiverIndex;

    public SegyImportSettings()
    {
        int[] table = getKeyTable();
        headerEntries = new ArrayList<>();
        outputPath = resourceStrings[6];
        description = resourceStrings[8];
        extraKeys = null;
        dictionary = new Segy_Dictionary();
        useFirstTrace = false;
        ignoreHeader = false;
        pageSize = 2;
        autoDetect = false;
        verbose = false;
        minTraceLength = 2000.0f;
        maxTraceLength = 4.0f;
        smoothing = false;
        minOffset = 5000.0f;
        maxOffset = 200.0f;
        skipDeadTraces = false;
        sampleInterval = 100.0f;
        receiverSpacing = 10.0f;
        reverseOrder = false;
        firstTraceIndex = 0;
        traceLimit = 50000;
        includeHeaders = false;
        startOffset = 0.0f;
        endOffset = 50000.0f;
        applyGain = false;
        velocity = 25.0f;
        sourceIndex = 0;
        receiverIndex = 0;

        // Count instances created while a key table is set
        if (table != null)
        {
            int count = InstanceCounter.getCount();
            count++;
            InstanceCounter.setCount(count);
        }
    }

    public void loadSettings(ParameterTree tree)
    {
        try
        {
            //---- Path to the input Segy file ----
            inputPath = tree.string_get(resourceStrings[2], resourceStrings[7]);

            //---- Output path ----
            outputPath = tree.string_get(resourceStrings[11], resourceStrings[22]);

            //---- Description string ----
            description = tree.string_get(resourceStrings[41], resourceStrings[22]);

            //---- List of extra header keywords ----
            extraKeys = tree.stringList_get(resourceStrings[34]);

            //---- Dictionary with file header and trace header definitions ----
            String fileName = tree.string_get(resourceStrings[9], resourceStrings[22]);
            dictionary.setOpenFileName(fileName);

            //---- Default velocity ----
            velocity = (float) tree.double_get(resourceStrings[12], 25.0f);

            //---- Minimum trace length to include. ----
            minTraceLength = (float) tree.double_get(resourceStrings[25], 1000.0f);

            //---- Maximum trace length to include. ----
            maxTraceLength = (float) tree.double_get(resourceStrings[27], 4.0f);

            //---- Minimum trace offset to include. ----
            minOffset = (float) tree.double_get(resourceStrings[4], 5000.0f);

            //---- Maximum trace offset to include. ----
            maxOffset = (float) tree.double_get(resourceStrings[30], 300.0f);

            //---- Sample interval ----
            sampleInterval = (float) tree.double_get(resourceStrings[43], 10.0f);

            //---- Receiver spacing ----
            receiverSpacing = (float) tree.double_get(resourceStrings[38], 10.0f);

            startOffset = (float) tree.double_get(resourceStrings[16], 0.0f);
            endOffset = (float) tree.double_get(  resourceStrings[14], 10000.0f);

            //---- Should gain be applied and stored in the project ----
            applyGain = tree.bool_get(resourceStrings[24], false);

            //---- Automatically detect certain file parameters ----
            autoDetect = tree.bool_get(resourceStrings[17], true);

            //---- Show messages to indicate import progress ----
            verbose = tree.bool_get(resourceStrings[10], false);

            //---- Smooth the trace data during input ----
            smoothing = tree.bool_get(resourceStrings[5], false);

            //---- Will dead traces be skipped. ----
            skipDeadTraces = tree.bool_get(resourceStrings[18], false);

            //---- Should copies of the Segy headers be saved in the project. ----
            includeHeaders = tree.bool_get(resourceStrings[1], false);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void saveSettings(ParameterTree tree)
    {
        try
        {
            try
            {
                tree.string_put(resourceStrings[23], inputPath);
                tree.string_put(resourceStrings[0], outputPath);
                tree.string_put(resourceStrings[39], description);
                if (extraKeys != null)
                {
                    tree.stringList_put(resourceStrings[26], extraKeys);
                }
            }
            catch (Exception nested)
            {
                throw nested;
            }

            //---- Dictionary with file header and trace header definitions ----
            tree.string_put(resourceStrings[19], dictionary.getFileName());

            //---- Default velocity ----
            tree.double_put(resourceStrings[36], velocity);

            //---- Minimum trace length to include. ----
            tree.double_put(resourceStrings[33], minTraceLength);

            //---- Maximum trace length to include. ----
            tree.double_put(resourceStrings[32], maxTraceLength);

            //---- Minimum trace offset to include. ----
            tree.double_put(resourceStrings[31], minOffset);

            //---- Maximum trace offset to include. ----
            tree.double_put(resourceStrings[3], maxOffset);

            //---- Sample interval ----
            tree.double_put(resourceStrings[20], sampleInterval);

            //---- Receiver spacing ----
            tree.double_put(resourceStrings[35], receiverSpacing);

            //---- Start offset ----
            tree.double_put(resourceStrings[40], startOffset);
            //---- End offset ----
            tree.double_put(resourceStrings[42],   endOffset);

            //---- Should gain be applied and stored in the project ----
            tree.bool_put(resourceStrings[28], applyGain);

            //---- Automatically detect certain file parameters ----
            tree.bool_put(resourceStrings[37], autoDetect);

            //---- Show messages to indicate import progress ----
            tree.bool_put(resourceStrings[21], verbose);

            //---- Smooth the trace data during input ----
            tree.bool_put(resourceStrings[29], smoothing);

            //---- Will dead traces be skipped. ----
            tree.bool_put(resourceStrings[13], skipDeadTraces);

            //---- Should copies of the Segy headers be saved in the project. ----
            tree.bool_put(resourceStrings[15], includeHeaders);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    private static int[] keyTable = null;

    public static void setKeyTable(int[] array)
    {
        keyTable = array;
    }

    public static int[] getKeyTable()
    {
        return keyTable;
    }

    // The decoded resource strings
    private static final String[] resourceStrings;

    // Decode the resource strings used as parameter keys and defaults
    static
    {
        String[] strings = new String[44];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        setKeyTable(null);
        int key = 9;
        boolean lastPart = false;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 86;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 118;
                        break;
                    case 3:
                        mask = 96;
                        break;
                    case 4:
                        mask = 120;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart)
            {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\t';
            key = 93;
            position = -1;
            lastPart = true;
        }
        resourceStrings = strings;
    }
}
