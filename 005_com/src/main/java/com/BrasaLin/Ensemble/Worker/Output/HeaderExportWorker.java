package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;

public class HeaderExportWorker extends EnsembleWorker_Base {
    protected Ensemble ensemble = null;
    protected String basePath = "";
    protected String filePath = "";
    protected PrintWriter writer;

    public HeaderExportWorker() {
        try {
            uniqueID_value = lookupStrings[0];
            displayName    = lookupStrings[9];
            description    = lookupStrings[4];
            enabled        = true;
            modified       = false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return lookupStrings[10];
    }

    public void setExportKey(String exportKeyNumberStr) {
        try {
            parameters.string_put(lookupStrings[5], exportKeyNumberStr);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void getParametersFromWidget() {
    }

    public boolean hasEditorWidget() {
        return false;
    }

    public JComponent editorWidget() throws Exception {
        return null;
    }

    protected void work(Ensemble ensemble) throws Exception {
        String[] shared = HeaderExportWorker.getSharedStrings();
        try {
            this.ensemble = ensemble;
            String exportKeyNumberStr = parameters.string_get(lookupStrings[7], "");
            if (!this.ensemble.dictionary().containsEntry(lookupStrings[6], exportKeyNumberStr)) {
                return;
            }
            else {
                if (!context.values.containsKey(lookupStrings[1])) {
                    return;
                } else {
                    String newBasePath = (String) context.values.get(lookupStrings[2]);
                    if (newBasePath.equalsIgnoreCase(this.basePath)) {
                        ;
                    } else {
                        try {
                            try {
                                if (this.writer != null) {
                                    this.writer.close();
                                }

                            } catch (Exception e) {
                                throw pt(e);
                            }

                                try {
                                    this.basePath = newBasePath;
                                    this.filePath = newBasePath + "" + exportKeyNumberStr;
                                    if (Tools_FileSystem.exists_file(this.filePath)) {
                                        Tools_FileSystem.deleteFile(this.filePath);
                                    }

                                } catch (Exception e) {
                                    throw pt(e);
                                }
                            FileWriter fs = new FileWriter(this.filePath);
                            this.writer = new PrintWriter(new BufferedWriter(fs));

                        } catch (Exception e) {
                            throw pt(e);
                        }


                    }

                    int key = this.ensemble.dictionary().getEntryIndex(lookupStrings[8], exportKeyNumberStr);
                    DataType headerType = this.ensemble.dictionary().getPreferredType(lookupStrings[8], exportKeyNumberStr);

                    for(int i = 0; i< this.ensemble.traceCount(); ++i) {

                        EnsembleTrace trace = this.ensemble.trace(i);
                        try {
                            if (shared!=null) return;
                            try {
                                if (headerType != DataType.Int && headerType != DataType.Short) {
                                    double headerValue = trace.header().getDouble(key);
                                    this.writer.println(headerValue);
                                } else {
                                    int headerValue = trace.header().getInt(key);
                                    this.writer.println(headerValue);
                                    if (shared!=null) RefractionContext.postMessage("");
                                }
                            } catch (Exception e) {
                                throw pt(e);
                            }
                        }catch (Exception ex) {
                            throw pt(ex);
                        }
                    }
                }

            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int outputIndex) throws Exception {
        try {
            if (outputIndex != 0) {
                return false;
            } else {
                return this.ensemble != null;
            }
        }
        catch (Exception e) {
            throw pt(e);
        }
    }

    public String outputName(int outputIndex) throws Exception {
        try {
            if (outputIndex == 0) {
                return lookupStrings[11];
            }
        }
        catch (Exception e) {
            throw pt(e);
        }

        return lookupStrings[3];
    }

    public Ensemble output(int outputIndex) throws Exception {
        if (outputIndex == 0 ? outputIndex == 0 : false) {
            return this.ensemble;
        } else {
            return null;
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    public static String[] getSharedStrings() {
        return sharedStrings;
    }

    public static void setSharedStrings(String[] strings) {
        sharedStrings = strings;
    }

    // Returns the given exception unchanged.
    private static Exception pt(Exception e) {
        return e;
    }


    private static String[] sharedStrings;
    private static final String[] lookupStrings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[12];
        int count = 0;
        String lookupString = "";
        int length = "".length();
        char blockSize = '\u0003';
        HeaderExportWorker.setSharedStrings(null);
        int x = -1;

        outer:
        while (true) {
            int key = 7;
            ++x;
            String block = lookupString.substring(x, x + blockSize);
            int blockIndex = -1;

            while (true) {
                char[] chars = block.toCharArray();

                for (int pos = 0; pos < chars.length; ++pos) {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 1;
                            break;
                        case 1:
                            mask = 124;
                            break;
                        case 2:
                            mask = 24;
                            break;
                        case 3:
                            mask = 25;
                            break;
                        case 4:
                            mask = 114;
                            break;
                        case 5:
                            mask = 14;
                            break;
                        default:
                            mask = 37;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                }

                String value = new String(chars).intern();
                switch (blockIndex) {
                    case 0:
                        decoded[count++] = value;
                        if ((x += blockSize) < length) {
                            blockSize = lookupString.charAt(x);
                            break;
                        }
                        lookupStrings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((x += blockSize) < length) {
                            blockSize = lookupString.charAt(x);
                            continue outer;
                        }
                        lookupString = "";
                        length = "".length();
                        blockSize = '\u001d';
                        x = -1;
                        break;
                }

                key = 44;
                ++x;
                block = lookupString.substring(x, x + blockSize);
                blockIndex = 0;
            }
        }
    }
}
