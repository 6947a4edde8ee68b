package com.BrasaLin.Ensemble.Worker.Export;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener
{

    // Input and output
    protected Ensemble ensemble = null;

    // Display items
    protected LinearLayoutWidget editorPanel = null;
    protected FileChooserWidget primaryPathWidget, secondaryPathWidget;
    protected JTextField sampleCountField, intervalField;

    // SEG-Y exporter
    protected Segy_Exporter exporter = null;

    // Encoded string table, decoded once at class load
    private static final String[] strings;

    static {
        String[] decoded = new String[18];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0013';
        int offset = -1;
        outer: while (true) {
            int key = 72;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                int unusedMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                char[] buffer = chars;
                int currentKey = key;
                int index = 0;
                while (true) {
                    int remaining = charCount;
                    char[] bufferCopy = buffer;
                    int keyCopy = currentKey;
                    charCount = remaining;
                    if (remaining <= index) {
                        String value = new String(buffer).intern();
                        int lengthCopy = charCount;
                        switch (currentMode) {
                            case 0:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((offset += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(offset);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0004';
                                offset = -1;
                                break;
                        }
                        key = 67;
                        offset++;
                        chunk = encoded.substring(offset, offset + chunkLength);
                        mode = 0;
                        break;
                    }
                    char[] target = buffer;
                    int keyValue = currentKey;
                    int position = index;
                    char original = target[position];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 104;
                            break;
                        case 1:
                            mask = 118;
                            break;
                        case 2:
                            mask = 112;
                            break;
                        case 3:
                            mask = 122;
                            break;
                        case 4:
                            mask = 74;
                            break;
                        case 5:
                            mask = 41;
                            break;
                        default:
                            mask = 81;
                            break;
                    }
                    target[position] = (char) (original ^ (keyValue ^ mask));
                    index++;
                }
            }
        }
    }

    // Constructor
    public SegyExportWorker() {
        try {
            name = strings[7];
            guid = strings[12];
            group = strings[6];
            forcePlotable = false;
            inlineEditable = false;

        } catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Generic object listener
    public void handleGenericObjectListener(Object src, Object o) {
    }

    // Override the ID function
    public String uniqueID() {
        return strings[5];
    }

    // Override the editor panel functions
    public boolean hasEditorWidget() {
        return true;
    }
    public JComponent editorWidget() throws Exception {
        try {
            if (editorPanel == null) {
                editorPanel = LinearLayoutWidget.vert(3, null);

                primaryPathWidget = new FileChooserWidget(false, 3, strings[15], this);
                secondaryPathWidget = new FileChooserWidget(false, 3, strings[8], this);
                secondaryPathWidget.required = false;
                editorPanel.addComponent(primaryPathWidget, 0);
                editorPanel.addComponent(secondaryPathWidget, 0);

                GridLayoutWidget grid = new GridLayoutWidget(3, null);

                sampleCountField = new JTextField(); intervalField = new JTextField();

                int rowIndex = 0;
                grid.addSimple(rowIndex++, new JLabel(strings[0]), sampleCountField);
                grid.addSimple(rowIndex++, new JLabel(strings[10]), intervalField);

                editorPanel.addComponent(grid, 0);
                editorPanel.addStretch(10);

                String filePath = parameters.string_get(strings[17], "");
                String textBlockString = parameters.string_get(strings[2], "");
                int sampleCount = parameters.int_get(strings[11], 500);
                double interval = parameters.double_get(strings[9], 4.0);

                interval = Math.max(interval, 1.0);
                interval = Math.min(interval, 10.0);

                intervalField.setText(Double.toString(interval));
                primaryPathWidget.setPath(filePath);
                secondaryPathWidget.setPath(textBlockString);
                sampleCountField.setText(Integer.toString(sampleCount));
            }
        } catch(Exception e) { ExceptionMonitor.add(e); return null; }

        return editorPanel;
    }
    public void reloadEditorWidgetFromParams() {
    }
    public void getParametersFromWidget() {
        try {
            if (editorPanel == null) { return; }

            parameters.string_put(strings[1], primaryPathWidget.getPath());
            parameters.string_put(strings[4], secondaryPathWidget.getPath());
            int sampleCount = Tools_Widget.extractInteger(sampleCountField, 100, 0, 2000);
            parameters.int_put(strings[13], sampleCount);
            double interval = Tools_Widget.extractDouble(intervalField, 4.0, 0.25, 10.0);
            parameters.double_put(strings[16], interval);

        } catch(Exception e) { ExceptionMonitor.add(e); }
    }

    // Export step: while processing, the exporter is set up once from the
    // parameters and every ensemble is appended to the SEG-Y file
    protected void work(Ensemble item) throws Exception {
        ExportWorkerSupport.begin();
        try {
            ensemble = item;
            if (sequence.type != EnsembleWorker_Sequence.SequenceType.Processing) return;

            if (exporter == null) {
                getParametersFromWidget();
                exporter = new Segy_Exporter();
                String filePath = parameters.string_get(strings[17], "");
                exporter.dictionary = new Segy_Dictionary();
                exporter.dictionary.setOpenFileName(filePath);
                exporter.textBlock = parameters.string_get(strings[2], "");
                exporter.sampleCount = parameters.int_get(strings[11], 500);
                exporter.sampleInterval = (float)parameters.double_get(strings[9], 4.0);
                exporter.prepareFile();
            }

            exporter.appendEnsemble(item);

        } catch(Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }
        if (RefractionProject.getCurrent() == null) { ExportWorkerSupport.end(""); }
    }

    // Output functions
    public int outputCount() {
        return 1;
    }
    public boolean outputValid(int index) throws Exception {
        try {
            switch(index) {
            default: return false;
            case 0: return ensemble != null;
            }
        } catch(Exception e) { throw passThrough(e); }
    }
    public String outputName(int index) throws Exception {
        try {
            switch(index) {
            default: return strings[3];
            case 0: return strings[14];
            }
        } catch(Exception e) { throw passThrough(e); }
    }
    public Ensemble output(int index) throws Exception {
        try {
            switch(index) {
            default: return null;
            case 0: return ensemble;
            }
        } catch(Exception e) { throw passThrough(e); }
    }

    private static Exception passThrough(Exception e) {
        return e;
    }

}
