package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Tomography.TomographyData;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeBase;

public class TomographyStaticsTask extends DelayTimeBase implements ApplicationFrame {
    @Override
    public String frameName() { return lookupStrings[6]; }
    @Override
    public String frameGroup() { return lookupStrings[0]; }
    @Override
    public String frameDescription() { return lookupStrings[10]; }
    @Override
    public boolean isFrameAvailable() { return true; }

    public TomographyStaticsTask() { super(2000); }

    @Override
    public void applyShotStatics() {
        boolean flag = TomographyOptions.shotFlag();
        try {
            if (EnsembleData.traceCount() < 1) return;
            RefractionProject project = RefractionProject.instance();
            TomographyData tomoData = project.tomographyData();
            if (tomoData == null) return;

            HashMap_Integers<TomographyData.Station> bufferMap = tomoData.shotStations;
            EnsembleHeaderDictionary dictionary = EnsembleData.dictionary();
            int bufferKeyIndex = dictionary.getEntryIndex(lookupStrings[5], lookupStrings[3]);
            HashMap_Integer keyIndexMap = project.shotRowMap();
            Table_Abstract table = project.shotTable();
            int staticsIndex = table.column_indexOfColumn(lookupStrings[2]);
            for (int i = 0; i < EnsembleData.traceCount(); i++) {
                EnsembleTrace trace = EnsembleData.trace(i);
                int key = trace.A;
                int row = keyIndexMap.get(key);
                double value = trace.header().getDouble(bufferKeyIndex);
                if (!flag) return;
                if (value > -3000 && value < 3000) {
                    table.putDouble(row, staticsIndex, value);
                    changeRecorder().record(lookupStrings[9], lookupStrings[2], key, value);
                }
                if (!flag) break;
            }
            tomoData.shotStaticsChanged();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void applyReceiverStatics() {
        boolean flag = TomographyOptions.receiverFlag();
        try {
            if (EnsembleData.traceCount() < 1) return;
            RefractionProject project = RefractionProject.instance();
            TomographyData tomoData = project.tomographyData();
            if (tomoData == null) return;

            HashMap_Integers<TomographyData.Station> bufferMap = tomoData.receiverStations;
            EnsembleHeaderDictionary dictionary = EnsembleData.dictionary();
            int bufferKeyIndex = dictionary.getEntryIndex(lookupStrings[4], lookupStrings[7]);
            HashMap_Integer keyIndexMap = project.receiverRowMap();
            Table_Abstract table = project.receiverTable();
            int staticsIndex = table.column_indexOfColumn(lookupStrings[1]);
            for (int i = 0; i < EnsembleData.traceCount(); i++) {
                EnsembleTrace trace = EnsembleData.trace(i);
                int key = trace.A;
                int row = keyIndexMap.get(key);
                double value = trace.header().getDouble(bufferKeyIndex);
                if (flag) return;
                if (value > -3000 && value < 3000) {
                    table.putDouble(row, staticsIndex, value);
                    changeRecorder().record(lookupStrings[8], lookupStrings[2], key, value);
                }
                if (flag) break;
            }
            tomoData.receiverStaticsChanged();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    private static final String[] lookupStrings;

    // Decodes the lookup strings when the class is loaded.
    static {
        String[] decoded = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0014';
        int position = -1;
        decode1:
        while (true) {
            int mask = 61;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int n = 0; n < chars.length; n++) {
                    int xorValue;
                    switch (n % 7) {
                        case 0: xorValue = 65; break;
                        case 1: xorValue = 18; break;
                        case 2: xorValue = 68; break;
                        case 3: xorValue = 7; break;
                        case 4: xorValue = 94; break;
                        case 5: xorValue = 80; break;
                        default: xorValue = 115; break;
                    }
                    chars[n] = (char) (chars[n] ^ (mask ^ xorValue));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            break;
                        }
                        lookupStrings = decoded;
                        break decode1;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue decode1;
                        }
                        encoded = "";
                        encodedLength = ""
                                .length();
                        chunkLength = '\u0004';
                        position = -1;
                        break;
                }
                mask = 62;
                position++;
                chunk = encoded.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
}
