/*
 * Copies statics values from the loaded ensemble's trace headers into one column of the project's
 * shot or receiver table, then commits the statics model. Both apply methods follow the same path:
 * check that traces exist and a model is loaded, resolve the header entry and table column, write
 * each in-range value to the row found through the project's index map, record it in the statics
 * log, and commit. Frame labels and the header and column names all come from a string table built
 * once when the class loads. Failures go to the exception monitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.VNS.StaticsModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

public class StaticsUpdater extends DelayTimeBase implements ApplicationFrame
{
    /**
     * Filled in order by the static block; every label and lookup name in the class is read from
     * it by fixed index, so changing the order changes those lookups.
     */
    private static final String[] strings;

    static
    {
        // Decodes the packed string table segment by segment
        String[] decoded = new String[11];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = 'K';
        int position = -1;
        outer:
        while (true)
        {
            // The first data string is processed with this key; once it runs out, the loop moves
            // to the second data string and uses 122.
            int key = 115;
            position++;
            String segment = data.substring(position, position + segmentLength);
            int stage = -1;
            while (true)
            {
                char[] chars = segment.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    // The mask cycles through seven values by character position, so the character
                    // at index 8 uses the same mask as the one at index 1.
                    switch (index % 7)
                    {
                        case 0:
                            mask = 37;
                            break;
                        case 1:
                            mask = 6;
                            break;
                        case 2:
                            mask = 126;
                            break;
                        case 3:
                            mask = 124;
                            break;
                        case 4:
                            mask = 72;
                            break;
                        case 5:
                            mask = 102;
                            break;
                        default:
                            mask = 65;
                            break;
                    }
                    // Each character is XORed with key ^ mask, which means the same operation with
                    // the same key restores the input.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                decoded[count++] = value;
                position += segmentLength;
                // Stage -1 marks segments from the first data string and stage 0 those from the
                // second; only the second string's end stops the outer loop.
                if (stage == 0)
                {
                    if (position >= dataLength)
                    {
                        break outer;
                    }
                    // The character just after a segment holds the length of the next segment.
                    segmentLength = data.charAt(position);
                }
                else
                {
                    if (position < dataLength)
                    {
                        segmentLength = data.charAt(position);
                        continue outer;
                    }
                    data = "";
                    dataLength = data.length();
                    segmentLength = '\u0015';
                    position = -1;
                }
                key = 122;
                position++;
                segment = data.substring(position, position + segmentLength);
                stage = 0;
            }
        }
        strings = decoded;
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    /**
     * The value 4000 is handed to the DelayTimeBase constructor unchanged.
     */
    public StaticsUpdater()
    {
        super(4000);
    }

    @Override
    public String getFrameTitle()
    {
        return strings[0];
    }

    @Override
    public String getFrameSubtitle()
    {
        return strings[5];
    }

    @Override
    public String getHelpTopic()
    {
        return strings[10];
    }

    @Override
    public void applyShotStatics()
    {
        String se = StaticsEditor.getEditorKey();
        try
        {
            // An empty ensemble ends the method before any project lookup, so nothing is
            // committed.
            if ( EnsembleStore.traceCount() < 1)
            {
                return;
            }
            RefractionProject project = RefractionProject.getInstance();
            com.BrasaLin.Refraction.Tomography.VNS.StaticsModel model = project.getStaticsModel();
            if ( model == null )
            {
                return;
            }
            HashMap_Integers<StaticsModel.StaticsValue> shotValues = model.shotValues;
            EnsembleHeaderDictionary dictionary = EnsembleStore.dictionary();
            // The header entry index is resolved once and reused for every trace in the loop.
            int statics = dictionary.getEntryIndex(strings[4], strings[2]);
            HashMap_Integer shotIndices = project.getShotIndexMap();
            Table_Abstract table = project.shotTable();
            int column = table.column_indexOfColumn(strings[7]);
            for ( int tracex = 0; tracex < EnsembleStore.traceCount(); tracex++ )
            {
                EnsembleTrace trace = EnsembleStore.trace(tracex);
                // The table row comes from the project's shot index map, looked up with the
                // trace's A field.
                int row = shotIndices.get(trace.A);
                double staticsValue = trace.header().getDouble(statics);
                if ( se == null )
                {
                    return;
                }
                // The negated comparisons also skip NaN. For example, 2999.5 is written, while
                // 3000.0, -3000.0 and NaN are skipped.
                if (!(staticsValue > -3000.0) || !(staticsValue < 3000.0))
                {
                    continue;
                }
                table.putDouble(row, column, staticsValue);
                // Only values that are actually written are logged, one entry per trace.
                getStaticsLog().record(strings[8], strings[7], trace.A, staticsValue);
            }
            // Runs once after the loop, so all accepted rows are written before the model is
            // committed.
            model.commitShots();
        }
        catch (Exception ex)
        {
            // An exception partway through leaves rows already written in the table, and the
            // commit is not reached.
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void applyReceiverStatics()
    {
        String se = StaticsEditor.getEditorKey();
        try
        {
            if ( EnsembleStore.traceCount() < 1 )
            {
                return;
            }
            RefractionProject project = RefractionProject.getInstance();
            StaticsModel model = project.getStaticsModel();
            if ( model == null )
            {
                return;
            }
            HashMap_Integers<StaticsModel.StaticsValue> receiverValues = model.receiverValues;
            EnsembleHeaderDictionary dictionary = EnsembleStore.dictionary();
            // Receiver statics read a different header entry and table column from the shot path.
            // The rest of the logic matches applyShotStatics.
            int statics = dictionary.getEntryIndex(strings[1], strings[3]);
            HashMap_Integer receiverIndices = project.getReceiverIndexMap();
            Table_Abstract table = project.receiverTable();
            int column = table.column_indexOfColumn(strings[9]);
            for ( int tracex = 0; tracex < EnsembleStore.traceCount(); tracex++ )
            {
                EnsembleTrace trace = EnsembleStore.trace(tracex);
                // The row comes from the receiver index map rather than the shot map, again looked
                // up with the trace's A field.
                int row = receiverIndices.get(trace.A);
                double staticsValue = trace.header().getDouble(statics);
                if ( se == null )
                {
                    return;
                }
                // This uses the same open interval (-3000, 3000) as the shot path, and NaN is
                // skipped here too.
                if (!(staticsValue > -3000.0) || !(staticsValue < 3000.0))
                {
                    continue;
                }
                table.putDouble(row, column, staticsValue);
                getStaticsLog().record(strings[6], strings[7], trace.A, staticsValue);
            }
            // Commits receiver values only; shot values are committed separately by
            // applyShotStatics.
            model.commitReceivers();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
