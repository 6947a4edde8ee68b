package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class TraceValueImport extends ActionBase {


    public String outputColumn = strings[10];
    public String filePath = "";
    public double timeOffset = 0;


    public TraceValueImport() {
        enabled = true;
        name = strings[1];
        selected = false;
        flags = 512;
    }




    protected Ensemble currentEnsemble;
    protected int ensembleHeaderIndex;
    protected int ensembleValueIndex;
    protected Table_Abstract shotTable;
    protected int shotColumn;
    protected int traceColumn;
    protected int ensembleColumn;
    protected ITraceTable traceTable;
    protected int outputColumnIndex;


    protected void loadEnsemble(int traceNumber, int shotNumber) throws Exception {
        try {
            currentEnsemble = null;
            RefractionModel model = RefractionModel.getInstance();
            for (int row = 0; row < this.shotTable.row_count(); row++) {
                int shot = shotTable.getInt(row, shotColumn);
                int trace = shotTable.getInt(row, traceColumn);
                if (shot == shotNumber) {
                    if (trace == traceNumber) {
                        int ensembleNumber = shotTable.getInt(row, ensembleColumn);
                        currentEnsemble = new Ensemble();
                        model.ensemble_Shot(currentEnsemble, ensembleNumber, false);

                        EnsembleHeaderDictionary dictionary = currentEnsemble.dictionary();
                        ensembleHeaderIndex = dictionary.getEntryIndex(strings[6], strings[2]);
                        ensembleValueIndex = currentEnsemble.dictionary().getEntryIndex(strings[5], strings[7]);
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            throw exception;
        }
    }

    protected void setTraceValue(int headerValue, float value) throws Exception {
        try {
            if(currentEnsemble == null) {
                return;
            }

            value += (float) timeOffset;

            for (int traceIndex = 0; traceIndex < currentEnsemble.traceCount(); traceIndex++) {
                int headerEntry = currentEnsemble.trace(traceIndex).header().getInt(ensembleHeaderIndex);
                if (headerEntry == headerValue) {
                    long row = currentEnsemble.trace(traceIndex).header().getInt(ensembleValueIndex);
                    traceTable.putFloat(row, outputColumnIndex, value);
                    return;
                }
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            throw exception;
        }
    }


    @Override
    public boolean execute(IProgressMonitor progressMonitor) {
        try {
            if(!Tools_FileSystem.exists_file(filePath)) return false;



            RefractionModel model = RefractionModel.getInstance();
            this.shotTable = model.shotTable();
            shotColumn = shotTable.column_indexOfColumn(strings[0]);
            traceColumn = shotTable.column_indexOfColumn(strings[9]);
            ensembleColumn = shotTable.column_indexOfColumn(strings[4]);

            this.traceTable = model.traceSource().traceTable();
            this.outputColumnIndex = traceTable.column_append(outputColumn, DataType.Float);


            progressMonitor.setMessage_Level1(strings[8]);


            for(long row = 0; row < traceTable.rowCount(); row++) {
                traceTable.putFloat(row, this.outputColumnIndex, -9999.0F);
                if(row % 10000 == 0) progressMonitor.setPercentDone(100.0 * row / traceTable.rowCount());
            }
            progressMonitor.setPercentDone(0);
            progressMonitor.setMessage_Level1(strings[3]);


            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            String line = reader.readLine();

            int traceNumber = 1;
            int shotNumber = -9999;
            int ensembleNumber = -9999;

            while (line != null) {
                if(cancelled) break;

                if(!line.startsWith("")) {

                    ArrayList<String> tokens = Tools_Strings.tokenizer(line);

                    if(tokens.size() >= 1) {

                        if(tokens.get(0).equalsIgnoreCase("")) {
                            if(tokens.size() == 2) {
                                float traceValue = Float.parseFloat(tokens.get(1));
                                setTraceValue(traceNumber, traceValue);
                            }
                            traceNumber++;
                        }

                        if(tokens.size() == 3 && tokens.get(0).equalsIgnoreCase("")) {
                            traceNumber = 1;
                            int firstValue = Integer.parseInt(tokens.get(1));
                            int secondValue = Integer.parseInt(tokens.get(2));
                            loadEnsemble(firstValue, secondValue);
                        }
                    }

                }

                line = reader.readLine();
            }

            reader.close();

            traceTable.saveCurrentSection();
            return true;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            this.errorMessage = exception.getMessage();
            this.failed = true;
            return false;
        }
    }

    @Override
    protected void clearState() {
        
    }





    private final static String[] strings;

    static
    {
        // Decodes the XOR-encoded string table in two passes
        String[] decoded = new String[11];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0004';
        int position = -1;
        outer:
        while (true) {
            int key = 31;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 19;
                            break;
                        case 1:
                            mask = 39;
                            break;
                        case 2:
                            mask = 70;
                            break;
                        case 3:
                            mask = 105;
                            break;
                        case 4:
                            mask = 69;
                            break;
                        case 5:
                            mask = 109;
                            break;
                        default:
                            mask = 82;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\n';
                        position = -1;
                        break;
                }
                key = 12;
                position++;
                chunk = data.substring(position, position + chunkLength);
                pass = 0;
            }
        }
    }

}
