/*
 * Supplies the frame's title, description and help topic from a label table decoded once at class
 * load, and copies per-trace delay values into the shot or receiver table of the shared refraction
 * context. Each apply method reads a state flag from ResultsView, returns early when there are no
 * traces or no tomography dataset, then resolves a header entry index and a table column once. It
 * walks every trace, maps its A value to a table row, writes in-range delays, records them with
 * the delay recorder, and finally asks the dataset to refresh its delays. Exceptions are handed to
 * ExceptionMonitor rather than thrown.
 */
package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.TomographyDataset;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.Refraction.DelayTime.StringArrayProvider;

/**
 * Acts as a hooked application frame whose two apply methods follow one pattern, differing only in
 * the index map, table, header entry and refresh call they use.
 */
public class ApplyDelayTimes extends StringArrayProvider implements ApplicationFrameHooks
{
    /**
     * Filled once by the static block; every label the class uses comes from a fixed position in
     * this array, so reordering the decoded chunks changes titles, lookups and recorder keys
     * together.
     */
    private static final String[] strings;

    // Decodes the label table from two encoded segments
    static
    {
        String[] decoded = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // The chunk length is held in a char and used as a number; after each chunk, the next
        // length is read from the character that follows it.
        char chunkLength = '\b';
        int pos = -1;
        outer:
        while(true)
        {
            int key = 27;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int mode = -1;
            while(true)
            {
                char[] chars = chunk.toCharArray();
                for(int j = 0; j < chars.length; j++)
                {
                    int mask;
                    switch(j % 7)
                    {
                    case 0:
                        mask = 88;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 61;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 42;
                        break;
                    }
                    // Each character is XORed with the key combined with a mask picked by position
                    // modulo 7, so the mask pattern repeats every seven characters; the key is 27
                    // for the first segment and 121 for the second.
                    chars[j] = (char)(chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                if(mode == 0)
                {
                    if((pos += chunkLength) >= encodedLength)
                    {
                        strings = decoded;
                        break outer;
                    }
                    chunkLength = encoded.charAt(pos);
                }
                else
                {
                    if((pos += chunkLength) < encodedLength)
                    {
                        chunkLength = encoded.charAt(pos);
                        continue outer;
                    }
                    encoded = "";
                    encodedLength = "".length();
                    chunkLength = '\u0014';
                    pos = -1;
                }
                key = 121;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                mode = 0;
            }
        }
    }
        
    @Override
    public String getTitle()
    {
        return strings[4];
    }

    @Override
    public String getDescription()
    {
        return strings[9];
    }

    @Override
    public String getHelpTopic()
    {
        return strings[3];
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    public ApplyDelayTimes()
    {
        super(2000);
    }

    @Override
    public void applyShotDelays()
    {
        // The flag is read once, before any trace is visited; if it is 0 the loop returns at the
        // first trace, so no row is written and refreshShotDelays is not called.
        int flag = ResultsView.stateFlag();
        try
        {
            if(TraceSet.traceCount() < 1)
                return;

            RefractionContext context = RefractionContext.instance();

            TomographyDataset dataset = context.tomography();
            if(dataset == null)
                return;

            HashMap_Integers<TomographyDataset.TraceDelay> delays = dataset.shotDelays;

            int dindex = TraceSet.dictionary().getEntryIndex(strings[7],
                                                             strings[2]);

            HashMap_Integer shotmap = context.shotIndexMap();

            Table_Abstract table = context.shotTable();
            int delayindex = table.column_indexOfColumn(strings[1]);

            
            for(int i = 0; i < TraceSet.traceCount(); i++)
            {
                EnsembleTrace trace = TraceSet.trace(i);

                // Traces sharing the same A value map to the same row and are written in trace
                // order.
                int index = shotmap.get(trace.A);
                double delay = trace.header().getDouble(dindex);

                if(flag == 0)
                    return;

                // Only plausible delay values are written to the table
                if(delay > -3000 && delay < 3000)
                {
                    // Bounds are strict, so a delay of 2999.5 is written while exactly 3000 or
                    // -3000 is skipped and the row is left untouched for that trace.
                    table.putDouble(index, delayindex, delay);
                    delayRecorder().record(strings[5], strings[6], trace.A,
                                delay);
                }
            }

            // Reached only when the loop finishes; an early return or a caught exception skips the
            // refresh.
            dataset.refreshShotDelays();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void applyReceiverDelays()
    {
        // Mirrors applyShotDelays step for step, using the receiver index map, receiver table and
        // refreshReceiverDelays instead.
        int flag = ResultsView.stateFlag();
        try
        {
            if(TraceSet.traceCount() < 1)
                return;

            RefractionContext context = RefractionContext.instance();

            TomographyDataset dataset = context.tomography();
            if(dataset == null)
                return;

            HashMap_Integers<TomographyDataset.TraceDelay> delays = dataset.receiverDelays;

            int dindex = TraceSet.dictionary().getEntryIndex(strings[10],
                                                             strings[0]);

            HashMap_Integer recmap = context.receiverIndexMap();

            Table_Abstract table = context.receiverTable();
            int delayindex = table.column_indexOfColumn(strings[6]);

            for(int i = 0; i < TraceSet.traceCount(); i++)
            {
                EnsembleTrace trace = TraceSet.trace(i);

                int index = recmap.get(trace.A);
                double delay = trace.header().getDouble(dindex);

                if(flag == 0)
                    return;

                // Only plausible delay values are written to the table
                if(delay > -3000 && delay < 3000)
                {
                    table.putDouble(index, delayindex, delay);
                    delayRecorder().record(strings[8], strings[6], trace.A,
                                delay);
                }
            }

            dataset.refreshReceiverDelays();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
}
