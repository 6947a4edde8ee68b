package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.Tomography.TomographyModel;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeTask;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;

public class TomographyTraceUpdater extends DelayTimeTask implements FrameContent
{
    public TomographyTraceUpdater()
    {
        super(2000);
    }

    @Override
    public void updateShotDelays()
    {
        RefractionSession[] sessions = RefractionSessionRegistry.getSessions();
        try
        {
            if(ensemble.traceCount() < 1)
                return;

            RefractionSession session = RefractionSession.getActive();
            TomographyModel model = session.getModel();

            if(model == null)
                return;

            HashMap_Integers<TomographyModel.DelayEntry> shotDelays = model.shotDelays;
            EnsembleHeaderDictionary headerDictionary = ensemble.dictionary();
            int shotDelayOffset = headerDictionary.getEntryIndex(tableStrings[10], tableStrings[6]);
            HashMap_Integer shotIdMap = session.getShotIndex();
            Table_Abstract shotTable = session.shotTable();
            int shotDelayColumn = shotTable.column_indexOfColumn(tableStrings[1]);
            double delay;
            int recordId, recordIndex;

            for(int i = 0; i < ensemble.traceCount(); i++)
            {
                EnsembleTrace trace = ensemble.trace(i);

                recordId = trace.key;
                recordIndex = shotIdMap.get(recordId);
                delay = trace.header().getDouble(shotDelayOffset);

                if(sessions == null)
                    return;

                if(delay > -3000.0 && delay < 3000.0)
                {
                    shotTable.putDouble(recordIndex, shotDelayColumn, delay);
                    getDelayLog().record(tableStrings[5], tableStrings[1], trace.key, delay);
                }
            }

            model.refreshShots();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void updateReceiverDelays()
    {
        RefractionSession[] sessions = RefractionSessionRegistry.getSessions();
        try
        {
            if(ensemble.traceCount() < 1)
                return;

            RefractionSession session = RefractionSession.getActive();
            TomographyModel model = session.getModel();

            if(model == null)
                return;

            HashMap_Integers<TomographyModel.DelayEntry> receiverDelays = model.receiverDelays;
            EnsembleHeaderDictionary headerDictionary = ensemble.dictionary();
            int receiverDelayOffset = headerDictionary.getEntryIndex(tableStrings[0], tableStrings[7]);
            HashMap_Integer receiverIdMap = session.getReceiverIndex();
            Table_Abstract receiverTable = session.receiverTable();
            int receiverDelayColumn = receiverTable.column_indexOfColumn(tableStrings[4]);
            double delay;
            int recordId, recordIndex;

            for(int i = 0; i < ensemble.traceCount(); i++)
            {
                EnsembleTrace trace = ensemble.trace(i);

                recordId = trace.key;
                recordIndex = receiverIdMap.get(recordId);
                delay = trace.header().getDouble(receiverDelayOffset);

                if(sessions == null)
                    return;

                if(delay > -3000.0 && delay < 3000.0)
                {
                    receiverTable.putDouble(recordIndex, receiverDelayColumn, delay);
                    getDelayLog().record(tableStrings[2], tableStrings[1], trace.key, delay);
                }
            }

            model.refreshReceivers();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String getTitle()
    {
        return tableStrings[3];
    }

    @Override
    public String getDescription()
    {
        return tableStrings[9];
    }

    @Override
    public String getCategory()
    {
        return tableStrings[8];
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }


    private static final String[] tableStrings;


    // Decodes the string table: two blocks of length-prefixed, XOR-masked strings.
    static
    {
        int[] mask = {61, 24, 62, 53, 17, 57, 28};
        String[] strings = new String[11];
        int count = 0;
        String data = "";
        int chunkLength = '\u0005';
        int key = 106;
        int position = 0;
        boolean lastBlock = false;

        while(true)
        {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();

            for(int j = 0; j < chars.length; j++)
                chars[j] = (char)(chars[j] ^ (key ^ mask[j % 7]));

            strings[count++] = new String(chars).intern();
            position += chunkLength;

            if(position < data.length())
            {
                chunkLength = data.charAt(position);
                position++;
            }
            else if(!lastBlock)
            {
                data = "";
                chunkLength = '\u0014';
                key = 14;
                position = 0;
                lastBlock = true;
            }
            else
                break;
        }

        tableStrings = strings;
    }
}
