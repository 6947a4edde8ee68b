package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class TraceValueImport extends AbstractAction {
    public String columnName = strings7[2];
    public String filePath = "";
    public double offset = 0.0d;

    protected Ensemble ensemble;
    protected int keyEntryIndex;
    protected int offsetEntryIndex;
    protected Table_Abstract shotTable;
    protected int firstKeyColumn;
    protected int secondKeyColumn;
    protected int ensembleColumn;
    protected ITraceTable traceTable;
    protected int importedColumn;

    public TraceValueImport() {
        reportEnabled = true;
        name = strings7[4];
        dirty = false;
        limit = 512;
    }

    @Override
    protected void onReadComplete() {
    }

    protected void loadEnsemble(int shot, int firstKey) throws Exception {
        try {
            ensemble = null;
            RefractionContext rc = RefractionContext.getInstance();

            for (int i = 0; i < shotTable.row_count(); i++) {
                int firstId = shotTable.getInt(i, firstKeyColumn);
                int secondId = shotTable.getInt(i, secondKeyColumn);

                if (firstId != firstKey) continue;

                if (secondId != shot) continue;

                int ensembleId = shotTable.getInt(i, ensembleColumn);
                ensemble = new Ensemble();
                rc.ensemble_Shot(ensemble, ensembleId, false);
                keyEntryIndex = ensemble.dictionary().getEntryIndex(strings7[6], strings7[7]);
                offsetEntryIndex = ensemble.dictionary().getEntryIndex(strings7[9], strings7[0]);
                break;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void storeValue(int traceShot, float value) throws Exception {
        try {
            if (ensemble == null) return;

            value += (float) offset;

            for (int i = 0; i < ensemble.traceCount(); i++) {
                int shotId = ensemble.trace(i).header().getInt(keyEntryIndex);

                if (shotId != traceShot) continue;

                long offset = ensemble.trace(i).header().getInt(offsetEntryIndex);
                traceTable.putFloat(offset, importedColumn, value);
                break;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public boolean runAction(IProgressMonitor progressMonitor) {
        try {
            if (!Tools_FileSystem.exists_file(filePath))
                return false;

            RefractionContext rc = RefractionContext.getInstance();
            shotTable = rc.shotTable();
            firstKeyColumn = shotTable.column_indexOfColumn(strings7[1]);
            secondKeyColumn = shotTable.column_indexOfColumn(strings7[10]);
            ensembleColumn = shotTable.column_indexOfColumn(strings7[5]);
            traceTable = rc.getTraceContext().traceTable();
            importedColumn = traceTable.column_append(columnName, DataType.Float);
            progressMonitor.setMessage_Level1(strings7[8]);

            for (long i = 0; i < traceTable.rowCount(); i++) {
                traceTable.putFloat(i, importedColumn, -9999);

                if (i % 10000 == 0)
                    progressMonitor.setPercentDone(100.0 * i / traceTable.rowCount());
            }

            progressMonitor.setPercentDone(0);
            progressMonitor.setMessage_Level1(strings7[3]);

            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line = reader.readLine();
            int traceIndex = 1;
            int shotIndex = -9999;
            int firstKey = -9999;

            while (line != null) {
                if (paused) break;
                if (!line.startsWith("")) {
                    ArrayList<String> tokens = Tools_Strings.tokenizer(line);
                    if (tokens.size() >= 1) {
                        if (tokens.get(0).equalsIgnoreCase("")) {
                            if (tokens.size() == 2) {
                                float value = Float.parseFloat(tokens.get(1));
                                storeValue(traceIndex, value);
                            }
                            traceIndex++;
                        }

                        if (tokens.size() == 3) {
                            if (tokens.get(0).equalsIgnoreCase("")) {
                                traceIndex = 1;
                                shotIndex = Integer.parseInt(tokens.get(1));
                                firstKey = Integer.parseInt(tokens.get(2));
                                loadEnsemble(shotIndex, firstKey);
                            }
                        }
                    }
                }

                line = reader.readLine();
            }

            reader.close();
            traceTable.saveCurrentSection();
            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            failureReason = ex.getMessage();
            failed = true;
            return false;
        }
    }

    private static final String[] strings7;

    static {
        // Decodes the string table, stored as two runs of length-prefixed chunks
        String[] decoded = new String[11];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        int key = 58;
        boolean lastRun = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 12;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 92;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastRun) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0005';
            position = -1;
            key = 39;
            lastRun = true;
        }
        strings7 = decoded;
    }
}
