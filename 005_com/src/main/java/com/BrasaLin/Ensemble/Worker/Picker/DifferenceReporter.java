/*
 * Computes the absolute difference between two header columns across the traces of an input
 * ensemble and writes the minimum, maximum and mean of those differences to a text file.
 * editorWidget builds a grid with a file path, two text fields and two buttons. storeSettings
 * copies their text into the parameters, and the browse button picks a save path and stores it
 * with a broadcast. work looks up flag and column indices in the ensemble's header dictionary,
 * skips flagged traces, accumulates the statistics and overwrites the file.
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
import com.BrasaLin.Refraction.RefractionContext;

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

/**
 * Worker for reporting the difference between two header columns for the current ensemble.
 * Minimum, maximum and mean absolute difference are written to a file; flagged traces are skipped.
 */
public class DifferenceReporter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

    /**
     * Created lazily by editorWidget; getParametersFromWidget does nothing while it is null.
     */
    GridLayoutWidget layout = null;
    Ensemble         ensemble;

    JLabel           fileLabel;
    JTextField       fileField;
    JButton          browseButton;

    JButton          actionButton;

    JLabel           secondLabel;
    JLabel           thirdLabel;

    JTextField       secondField;
    JTextField       thirdField;

    /**
     * Parameter keys that work reads to find the two column names and the output path; they are
     * set from the string table in the static initializer.
     */
    static final String firstFieldKey;
    static final String secondFieldKey;
    static final String outputPathKey;

    private static final String[] strings;
    
    static {
        String[] table = new String[30];
        int slot = decodeBlock("", 8, 76, table, 0);
        // Continues at the slot returned by the first block, so the two blocks fill the table one
        // after the other.
        decodeBlock("", 6, 120, table, slot);
        strings = table;
        secondFieldKey = strings[11];
        firstFieldKey = strings[8];
        outputPathKey = strings[27];
    }

    /// Decodes a block of length-prefixed encoded entries into the table, returning the next free slot
    private static int decodeBlock(String data, int chunkLength, int key, String[] table, int slot) {
        // Each chunk is XORed character by character with the key combined with a position mask;
        // the character following a chunk holds the length of the next one, and decoding stops at
        // the end of the data.
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            table[slot++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length())
                return slot;
            chunkLength = data.charAt(position);
            position++;
        }
    }

    /**
     * Seven-step cycle: position 7 gives the same 91 as position 0.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0: return 91;
            case 1: return 11;
            case 2: return 84;
            case 3: return 102;
            case 4: return 126;
            case 5: return 67;
            default: return 48;
        }
    }

    /**
     * Default constructor
     */
    public DifferenceReporter() {
        // The result decides only whether RefractionContext.setPath is called during construction.
        RefractionContext[] sessions = RefractionPickerWorker.getSessions();

        requiresInput = false;
        requiresOutput = false;

        workerName = strings[17];
        workerCategory = strings[1];
        workerDescription = strings[14];

        editable = true;

        if (sessions != null)
            RefractionContext.setPath("");

    }
    
    @Override
    public String uniqueID() {
        return strings[13];
    }


    @Override
    public boolean hasEditorWidget() {
        return true;
    }


    @Override
    public JComponent editorWidget() throws Exception {

        // Built once; later calls return the same grid.
        if (layout == null) {

            layout = new GridLayoutWidget(3);

            fileLabel = layout.createLabel(strings[3], 0, 0);
            fileField = layout.createTextField("", 0, 1, 1.0, 1.0, 1, 1);
            browseButton = layout.createButton(strings[2], this, 0, 2);

            secondLabel = layout.createLabel(strings[25], 1, 0);
            secondField = layout.createTextField(strings[0], 1, 1, 1.0, 1.0, 1, 1);

            thirdLabel = layout.createLabel(strings[16], 2, 0);
            thirdField = layout.createTextField(strings[28], 2, 1, 1.0, 1.0, 1, 1);

            // The action button sits alone on row 3, below the three label and field rows.
            actionButton = layout.createButton(strings[6], this, 3, 0);

            // The default output path is a system property with a fixed suffix appended; if the
            // property is unset, string concatenation turns the null into the text null.
            String fileName = System.getProperty(strings[22]);
            fileName += strings[7];

            fileField.setText(fileName);

            // Stores the defaults just placed in the fields without broadcasting, so the
            // parameters match the widget from the start.
            storeSettings(false);

        }

        return layout;

    }

    /**
     * Retrieve the values from the GUI widget and store them in the parameter tree.
     *
     * @param shouldBroadcast: Whether to broadcast the change to observer Workers.
     */
    protected void storeSettings(boolean shouldBroadcast) {

        // Each field's text is stored exactly as typed, with no check for an empty path or empty
        // column name.
        try {
            parameters.string_put(strings[4], fileField.getText());
            parameters.string_put(strings[15], secondField.getText());
            parameters.string_put(strings[10], thirdField.getText());

            if (shouldBroadcast)
                broadcast(this, strings[23]);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }


    @Override
    public void getParametersFromWidget() {

        try {
            if (layout == null)
                return;

            storeSettings(false);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }
    @Override
    public void handleParameterWidgetChanged(Object object) {

    }


    @Override
    protected void work(Ensemble inputEnsemble) throws Exception {

        // Read before the try, so an exception from getSessions escapes work instead of marking
        // the worker failed.
        RefractionContext[] sessions = RefractionPickerWorker.getSessions();

        try {

            EnsembleHeaderDictionary dictionary = inputEnsemble.dictionary();
            String identifier = strings[26];
            String header = strings[12];

            // Three boolean header flags are looked up; a trace with any of them set is left out
            // of the statistics.
            int itIsDeadIndex = dictionary.getEntryIndex(identifier, strings[9]);
            int rejectIndex = inputEnsemble.dictionary().getEntryIndex(header, strings[29]);
            int selectedIndex = inputEnsemble.dictionary().getEntryIndex(strings[5], strings[29]);

            float it;
            float rt;
            float difference;

            double total = 0.0;
            double number = 0.0;
            // Starting at the extremes lets the first counted difference set both min and Max.
            float Max = -Float.MAX_VALUE;
            float min = Float.MAX_VALUE;

            String headerColumnName = parameters.string_get(firstFieldKey);
            String secondColumnName = parameters.string_get(secondFieldKey);
            String fileName = parameters.string_get(outputPathKey);

            // Column positions come from the names stored under firstFieldKey and secondFieldKey
            // in the parameters.
            int headerColumn = inputEnsemble.dictionary().getEntryIndex(strings[24], headerColumnName);
            int secondColumn = inputEnsemble.dictionary().getEntryIndex(strings[24], secondColumnName);

            boolean writeReport = false;
            boolean stoppedEarly = false;

            int numberTraces = inputEnsemble.traceCount();
            for(int iTrace = 0; iTrace < numberTraces; iTrace++) {

                EnsembleTrace currentTrace = inputEnsemble.trace(iTrace);
                Column_Abstract traceHeaders = currentTrace.header();

                boolean itIsDead = traceHeaders.getBool(itIsDeadIndex);
                boolean selectedForRemoval = traceHeaders.getBool(rejectIndex);
                boolean selected = traceHeaders.getBool(selectedIndex);

                // With sessions present only the first trace is looked at
                if (sessions != null) {
                    // In this branch writeReport follows the first trace's dead flag, and no
                    // difference has been added, so number stays 0.
                    writeReport = itIsDead;
                    stoppedEarly = true;
                    break;
                }

                boolean Remove = itIsDead || selectedForRemoval || selected;
                if (Remove)
                    continue;

                it = traceHeaders.getFloat(headerColumn);
                rt = traceHeaders.getFloat(secondColumn);

                // Example: header values 5.0 and 3.5 give 1.5; with a second counted trace giving
                // 0.5, min is 0.5, Max is 1.5 and the mean is 1.0.
                difference = it - rt;

                float absDifference = Math.abs(difference);

                if (absDifference < min) min = absDifference;
                if (absDifference > Max) Max = absDifference;

                total += absDifference;
                number++;

            }

            // Without the early stop, a report is written only when at least one trace was
            // counted, which keeps the mean from dividing by zero.
            if (!stoppedEarly)
                writeReport = number > 0.0;

            if (writeReport) {

                double mean = total / number;

                // The false argument makes the file be overwritten rather than appended to.
                FileWriter fileWriter = new FileWriter(fileName, false);
                PrintWriter printWriter = new PrintWriter(fileWriter);

                // min and Max are floats and mean is a double, so the format must take three
                // floating values in that order.
                printWriter.printf(strings[18], min, Max, mean);

                // Closing the PrintWriter flushes the text to the file before the FileWriter
                // itself is closed.
                printWriter.close();
                fileWriter.close();

            }

        }
        catch (Exception exception) {

            ExceptionMonitor.add(exception);
            // Failures are recorded on the worker rather than rethrown, so work returns normally.
            succeeded = false;
            errorMessage = exception.getMessage();
        }

    }

    //  -------------------------------------------------------------------------------------------------
    /// \brief  How many outputs are associated with this worker?
    ///
    public int outputCount() {
        return 1;
    }


    //  -------------------------------------------------------------------------------------------------
    /// \brief  Has the 'index'th output been defined?
    ///
    /// \param  index  [i] Which output to test
    ///
    public boolean outputValid(int index) throws Exception {

        // Only index 0 can be valid, and only when ensemble is non-null.
        if (index != 0)
            return false;

        return ensemble != null;
    }


    //  -------------------------------------------------------------------------------------------------
    /// \brief  Name of 'index' output
    ///
    /// \param  index  [i] Which output connection to return the name of
    ///
    public String outputName(int index) throws Exception {

        if (index == 0)
            return strings[19];

        // Every index other than 0 gets this second name.
        return strings[21];

    }


    //  -------------------------------------------------------------------------------------------------
    /// \brief Return the 'index'th output
    ///
    /// \param index [i] Which output to return.  Only 0 returns the ensemble, others return null.
    ///
    public Ensemble output(int index) throws Exception {

        if (index == 0)
            return ensemble;
        else
            return null;

    }


    @Override
    public void actionPerformed(ActionEvent event) {

        try {
            // The chosen path is shown in the field and then stored with a broadcast, so observers
            // see the new file at once.
            if (event.getSource() == browseButton) {
                String fileName = Tools_Chooser.getSaveFileName(strings[20]);

                fileField.setText(fileName);
                storeSettings(true);
            }

            if (event.getSource() == actionButton) {
            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }


    @Override
    public void itemStateChanged(ItemEvent event) {

    }


    @Override
    public void handleGenericObjectListener(Object object_0, Object object_1) {

    }


    @Override
    public void reloadEditorWidgetFromParams() {

    }

}
