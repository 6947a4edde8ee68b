/*
 * Appends every ensemble that reaches it during a processing run to one output file through
 * Segy_Exporter, and passes the ensemble on unchanged. editorWidget builds a Swing form once and
 * fills it from the stored parameters: an output file, an optional description file, a record
 * length and a scale factor. getParametersFromWidget copies the form back into parameters. On its
 * first call in Processing mode, work uses those parameters to create and prepare the exporter;
 * every later call appends to that same exporter.
 */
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
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.FileSelector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyExportWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener {
    /**
     * Holds the ensemble given to the most recent work call, so output(0) is null and
     * outputValid(0) is false until work has run.
     */
    protected Ensemble ensemble = null;

    protected LinearLayoutWidget editorLayout = null;
    protected FileSelector fileWidget;
    protected FileSelector descriptionWidget;
    protected JTextField recordLengthField;
    protected JTextField scaleFactorField;

    /**
     * Stays null until the first work call in Processing mode, then lives for the rest of the run
     * so that all ensembles go into the one prepared file.
     */
    protected Segy_Exporter segyExporter = null;

    /**
     * Table of label and parameter-key strings, filled once by the static initializer and read by
     * index everywhere else.
     */
    private static final String[] STRINGS;

    static {
        String[] table = new String[18];
        // The second segment starts at the slot count the first segment returned, so both segments
        // fill the table in order without gaps.
        int count = decodeSegment(table, 0, "", 66);
        decodeSegment(table, count, "", 28);
        STRINGS = table;
    }

    // Each segment starts with a 7-character chunk; every later chunk is preceded by its length as a char.
    private static int decodeSegment(String[] table, int count, String encoded, int key) {
        int chunkLength = 7;
        int position = 0;
        while (true) {
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                // The mask index is taken per chunk, so the mask pattern restarts at each chunk
                // and repeats every seven characters within it; each character is XORed with the
                // segment key combined with that mask.
                chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            // Returns the next free slot once the read position reaches or passes the end of the
            // encoded text.
            if (position >= encoded.length()) {
                return count;
            }
            // The length prefix is a char read as its numeric value, and the position then moves
            // past it to the chunk's first character.
            chunkLength = encoded.charAt(position);
            position++;
        }
    }

    /**
     * Callers pass index % 7, so positions 0 to 5 get their own case and position 6 falls through
     * to the default.
     */
    private static int mask(int index) {
        switch (index) {
            case 0:
                return 79;
            case 1:
                return 54;
            case 2:
                return 23;
            case 3:
                return 22;
            case 4:
                return 61;
            case 5:
                return 18;
            default:
                return 13;
        }
    }

    public SegyExportWorker() {
        try {
            workerName = STRINGS[0];
            workerGroup = STRINGS[5];
            workerSummary = STRINGS[10];
            previewEnabled = false;
            modifiesData = false;
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
    }

    /**
     * Empty callback, present only so this worker can be passed as the listener to both
     * FileSelectors.
     */
    public void handleGenericObjectListener(Object source, Object message) {}

    @Override
    public String uniqueID() { return STRINGS[14]; }

    @Override
    public boolean hasEditorWidget() { return true; }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // Built only on the first call; later calls return the same form without reloading it
            // from parameters.
            if (editorLayout == null) {
                editorLayout = LinearLayoutWidget.vert(3, null);

                fileWidget = new FileSelector(false, 3, STRINGS[4], this);
                descriptionWidget = new FileSelector(false, 3, STRINGS[13], this);
                // The description file may be left empty, unlike the output file.
                descriptionWidget.required = false;

                editorLayout.addComponent(fileWidget, 0);
                editorLayout.addComponent(descriptionWidget, 0);

                GridLayoutWidget sect1 = new GridLayoutWidget(3, null);

                recordLengthField = new JTextField();
                scaleFactorField = new JTextField();

                int i = 0;
                sect1.addSimple(i++, new JLabel(STRINGS[1]), recordLengthField);
                sect1.addSimple(i++, new JLabel(STRINGS[2]), scaleFactorField);

                editorLayout.addComponent(sect1, 0);

                editorLayout.addStretch(10);

                String file = parameters.string_get(STRINGS[17], "");
                String description = parameters.string_get(STRINGS[9], "");
                int recordLength = parameters.int_get(STRINGS[3], 500);
                double scaleFactor = parameters.double_get(STRINGS[7], 4.0);

                // Limits the shown scale factor to the range 1 to 10; a stored 0.5 appears as 1.0
                // and a stored 25 appears as 10.0.
                scaleFactor = Math.max(scaleFactor, 1.0);
                scaleFactor = Math.min(scaleFactor, 10.0);
                scaleFactorField.setText(Double.toString(scaleFactor));

                fileWidget.setValue(file);
                descriptionWidget.setValue(description);
                recordLengthField.setText(Integer.toString(recordLength));
            }
            return editorLayout;
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
        return null;
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Until the editor exists there are no fields to read, so the stored parameters are
            // left as they are.
            if (editorLayout == null) return;

            parameters.string_put(STRINGS[11], fileWidget.getValue());
            parameters.string_put(STRINGS[6], descriptionWidget.getValue());

            int recordLength = Tools_Widget.extractInteger(recordLengthField, 100, 0, 2000);
            parameters.int_put(STRINGS[8], recordLength);

            double scaleFactor = Tools_Widget.extractDouble(scaleFactorField, 4.0, 0.25, 10.0);
            parameters.double_put(STRINGS[15], scaleFactor);
        } catch (Exception __e) { ExceptionMonitor.add(__e); }
    }

    protected void work(Ensemble ensemble) throws Exception {
        progress.start();

        try {
            this.ensemble = ensemble;

            if (SettingsComponent.mode != EnsembleWorker_Sequence.SequenceType.Processing) return;

            // On first use the current form values are pushed into parameters, and the exporter is
            // then configured only from parameters; if no editor was ever built, the stored values
            // are used.
            if (segyExporter == null) {
                getParametersFromWidget();

                segyExporter = new Segy_Exporter();

                String file = parameters.string_get(STRINGS[17], "");

                segyExporter.dictionary = new Segy_Dictionary();
                segyExporter.dictionary.setOpenFileName(file);
                segyExporter.description = parameters.string_get(STRINGS[9], "");
                segyExporter.recordLength = parameters.int_get(STRINGS[3], 500);
                segyExporter.scaleFactor = (float)parameters.double_get(STRINGS[7], 4.0);

                // The file is prepared exactly once, before the first ensemble is appended.
                segyExporter.prepareFile();
            }

            // Runs on every call, including the one that created the exporter, so the first
            // ensemble is written too.
            segyExporter.appendEnsemble(ensemble);
        } catch (Exception __e) {
            // A failure is logged and recorded in succeeded and lastError instead of being thrown
            // to the caller.
            ExceptionMonitor.add(__e);
            succeeded = false;
            lastError = __e.getMessage();
        }

        if (RefractionSession.statusCode() != 0) {
            progress.report("");
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Output 0 is the only output, and it is valid once work has stored an ensemble.
     */
    public boolean outputValid(int index) throws Exception {
        if (index == 0)
            return ensemble != null;
        return false;
    }

    /**
     * Any index other than 0 gets the fallback name from the table.
     */
    public String outputName(int index) throws Exception {
        if (index == 0)
            return STRINGS[16];
        return STRINGS[12];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        if (index == 0)
            return ensemble;
        return null;
    }

    public void reloadEditorWidgetFromParams() {

    }
}
