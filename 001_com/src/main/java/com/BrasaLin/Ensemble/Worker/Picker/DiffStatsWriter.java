/*
 * Computes the minimum, maximum and mean of the absolute difference between two float header
 * columns over an ensemble's traces and writes them as one formatted line to a file, passing the
 * ensemble through as its output. The editor holds a path field with a browse button, name and
 * value fields, and an extra button; storeSettings copies the three text fields into parameters
 * under pathKey, nameKey and valueKey. work reads its column names and file name from parameters,
 * resolves header indices through the ensemble dictionary, and counts only traces whose three
 * boolean flags are all false. Labels, keys and the output format come by index from the strings
 * table filled at class load.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DiffStatsWriter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {
    /**
     * Last input given to work; reported as output 0, and still set even when the statistics step
     * fails.
     */
    Ensemble ensemble;
    GridLayoutWidget editorPanel = null;
    JLabel pathLabel;
    JTextField pathField;
    JButton browseButton;
    JButton extraButton;
    JLabel statusLabel;
    JLabel noteLabel;
    JTextField nameField;
    JTextField valueField;

    static {
        // decode the length-prefixed, xor-masked string table, read in two chunks
        String[] D = new String[30];
        // D must hold every entry both chunks yield, here 30 slots, or class initialisation fails
        // and the class cannot load.
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        int partLength = 14;
        int key = 76;
        boolean lastChunk = false;
        int pos = -1;

        // Each pass decodes one length-prefixed entry; exhausting the first chunk loads the second
        // with its own first length and key, and exhausting the second ends the loop.
        while (true) {
            pos++;
            D[index++] = decrypt(encoded.substring(pos, pos + partLength), key);
            pos += partLength;
            if (pos < length) {
                // The character after an entry gives the length of the next one.
                partLength = encoded.charAt(pos);
                continue;
            }
            if (lastChunk) {
                break;
            }

            encoded = "";
            length = encoded.length();
            partLength = 39;
            key = 79;
            lastChunk = true;
            pos = -1;
        }
        strings = D;
        // The three parameter keys are copied out of the table so storeSettings can use them by
        // name.
        nameKey = D[27];
        pathKey = D[26];
        valueKey = D[15];
    }

    private static final String[] strings;
    static final String pathKey;
    static final String nameKey;
    static final String valueKey;

    /**
     * Each char is XORed with key combined with a mask picked by position modulo 7, so every
     * seventh position shares a mask; the result is interned.
     */
    private static String decrypt(String part, int key) {
        char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 7;
                    break;
                case 4:
                    mask = 13;
                    break;
                case 5:
                    mask = 21;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    @Override
    public String uniqueID() {
        return strings[28];
    }


    public DiffStatsWriter() {
        String[] D = strings;
        int[] E = PeakPickerWorker.getDecodeBuffer();
        editorPanel = null;
        inputVisible = false;
        outputVisible = false;
        displayName = D[7];
        category = D[25];
        description = D[13];
        enabled = true;

        if (E != null) return;
        RefractionModel2.setDecodeBuffer(new int[]{0, 0, 0});
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        // Built once; the default path is computed only on this first build, and
        // storeSettings(false) then records the defaults into parameters without announcing a
        // change.
        if (editorPanel == null) {
            editorPanel = new GridLayoutWidget(3);
            String[] D = strings;

            // Row 0 holds the path label, field and browse button; rows 1 and 2 hold the name and
            // value fields; the extra button sits on row 3.
            pathLabel = editorPanel.createLabel(D[1], 0, 0);
            pathField = editorPanel.createTextField("", 0, 1, 1, 1, 1, 1);
            browseButton = editorPanel.createButton(D[10], this, 0, 2);

            statusLabel = editorPanel.createLabel(D[0], 1, 0);
            nameField = editorPanel.createTextField(D[2], 1, 1, 1, 1, 1, 1);
            noteLabel = editorPanel.createLabel(D[16], 2, 0);
            valueField = editorPanel.createTextField(D[11], 2, 1, 1, 1, 1, 1);

            extraButton = editorPanel.createButton(D[3], this, 3, 0);

            // Default output path is a system property's value with a fixed suffix appended; if
            // the property is unset, wDir is null and string concatenation puts the text null
            // before the suffix.
            String wDir = System.getProperty(D[17]);
            String fileName = wDir + D[19];
            pathField.setText(fileName);

            storeSettings(false);
        }
        return editorPanel;
    }

    /**
     * Copies the three text fields verbatim into parameters with no parsing or checking. Needs the
     * editor fields to exist; otherwise getText throws and the catch only logs it.
     */
    protected void storeSettings(boolean doBroadcast) {
        try {
            parameters.string_put(pathKey, pathField.getText());
            parameters.string_put(nameKey, nameField.getText());
            parameters.string_put(valueKey, valueField.getText());

            if (doBroadcast) {
                broadcast(this, strings[18]);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorPanel == null) return;

            storeSettings(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * The input is stored before the try, so output 0 is valid even if the statistics fail. Header
     * indices come from the ensemble dictionary: three boolean flag entries and two float columns
     * whose names are read from parameters.
     */
    protected void work(Ensemble input) throws Exception {
        ensemble = input;
        int[] D = PeakPickerWorker.getDecodeBuffer();
        try {
            EnsembleHeaderDictionary dictionary = input.dictionary();
            int validKey = dictionary.getEntryIndex(strings[12], strings[8]);
            EnsembleHeaderDictionary dictionary1 = input.dictionary();
            int aKey = dictionary1.getEntryIndex(strings[4], strings[29]);

            EnsembleHeaderDictionary dictionary2 = input.dictionary();
            int bKey = dictionary2.getEntryIndex(strings[21], strings[29]);

            String aColumnName = parameters.string_get(strings[22]);
            String bColumnName = parameters.string_get(strings[5]);
            String fileName = parameters.string_get(strings[24]);

            EnsembleHeaderDictionary dictionary3 = input.dictionary();
            int aColKey = dictionary3.getEntryIndex(strings[9], aColumnName);
            EnsembleHeaderDictionary dictionary4 = input.dictionary();
            int bColKey = dictionary4.getEntryIndex(strings[9], bColumnName);

            // count is a double, so sum / count is floating division; min and max start at the
            // extreme float values so the first counted trace replaces both.
            double sum = 0;
            double count = 0;

            float min = Float.MAX_VALUE;
            float max = -Float.MAX_VALUE;

            boolean writeFile = false;
            boolean stopped = false;

            int traceCount = input.traceCount();
            for (int i = 0; i < traceCount; i++) {
                EnsembleTrace trace = input.trace(i);
                Column_Abstract header = trace.header();
                boolean b1 = header.getBool(validKey);
                boolean b2 = header.getBool(aKey);
                boolean b3 = header.getBool(bKey);

                if (D == null) {
                    writeFile = b1;
                    stopped = true;
                    break;
                }
                // A trace is counted only when all three flags are false. Example: unflagged
                // traces with a=5, b=3 and a=1, b=4 give absolute differences 2 and 3, so min 2,
                // max 3, sum 5, count 2, mean 2.5.
                b3 = b1 || b2 || b3;
                if (b3 == false) {
                    float aValue = header.getFloat(aColKey);
                    float bValue = header.getFloat(bColKey);
                    float diff = aValue - bValue;
                    float absDiff = Math.abs(diff);

                    min = absDiff < min ? absDiff : min;
                    max = absDiff > max ? absDiff : max;
                    sum += absDiff;
                    count++;
                }
            }
            // When the loop ran through all traces, a file is written only if at least one trace
            // was counted, so on this path the mean has a nonzero divisor.
            if (!stopped) {
                writeFile = count > 0;
            }
            if (writeFile) {
                double mean = sum / count;

                FileWriter fw;

                // Passing false opens the file for overwrite, so each run replaces any earlier
                // content at fileName.
                fw = new FileWriter(fileName, false);
                PrintWriter pw = new PrintWriter(fw);
                // One line built from the table's format string, given min, max and mean in that
                // order.
                pw.printf(strings[14], min, max, mean);
                pw.close();
                fw.close();
            }
        } catch (Exception ex) {
            // Failures, such as the file failing to open, are logged and recorded in workSucceeded
            // and errorMessage instead of being thrown to the caller.
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 exists and it is valid once work has run with a non-null input; any other index
     * is invalid.
     */
    public boolean outputValid(int i) throws Exception {
        boolean returned = false;
        switch (i) {
            case 0:
                returned = ensemble != null;
                break;
        }

        return returned;
    }

    /**
     * Index 0 gets its own name; any other index falls back to a default name from the table.
     */
    public String outputName(int i) throws Exception {
        String returned = strings[6];
        switch (i) {
            case 0:
                returned = strings[23];
                break;
        }

        return returned;
    }

    /**
     * Returns the passed-through ensemble for index 0 and null for any other index.
     */
    @Override
    public Ensemble output(int i) throws Exception {
        Ensemble returned = null;

        switch (i) {
            case 0:
                returned = ensemble;
                break;
        }

        return returned;
    }

    public void handleParameterWidgetChanged(Object obj) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Browse puts the chosen save path into the field, then stores and broadcasts so the
            // new path reaches parameters at once.
            if (e.getSource() == browseButton) {
                String title = strings[20];
                String fileName = Tools_Chooser.getSaveFileName(title);

                pathField.setText(fileName);
                storeSettings(true);
            }
            if (e.getSource() == extraButton) {

            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    public void handleGenericObjectListener(Object o, Object obj) {

    }

    public void reloadEditorWidgetFromParams() {
    }
}
