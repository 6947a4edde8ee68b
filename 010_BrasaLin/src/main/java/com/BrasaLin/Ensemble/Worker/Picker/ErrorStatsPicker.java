/*
 * Computes statistics on the absolute difference between two float header columns across an
 * ensemble's traces, and writes the minimum, maximum and average to a text file. The editor widget
 * collects an output path and two column names, and saveWidgetValues copies them into parameters.
 * work later reads that path and those names from parameters, resolves the columns to header
 * indices and scans every trace. Traces with any of three boolean header flags set are skipped.
 * All labels, keys and formats come from a string table that the static initializer fills when the
 * class loads.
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

public class ErrorStatsPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener {

    /**
     * Sets the base-class flags: an input is required, only one input is accepted, and the worker
     * has settings. When a tab key is present, it also raises the shared RefractionModel counter
     * by one.
     */
    public ErrorStatsPicker() {
        super();
        String key =PickerWorker4.getTabKey();
    		editorGrid = null;
            inputOptional =false;
            multipleInputs=false;
            workerName=strings[7];
            workerGroup=strings[13];
            workerTooltip=strings[5];
            hasSettings=true;
      if (key != null) {
          com.BrasaLin.Refraction.RefractionModel.setCounter(1+ com.BrasaLin.Refraction.RefractionModel.getCounter());
      }
    }


    /**
     * These are the parameter keys under which saveWidgetValues stores the widget text; the static
     * initializer assigns them from the string table.
     */
    static final String PATH_KEY;
    static final String FIRST_COLUMN_KEY;
    static final String SECOND_COLUMN_KEY;

    @Override
    public java.lang.String uniqueID() {
        return strings[24];
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

   
    GridLayoutWidget editorGrid;
    Ensemble ensemble; 
    JLabel pathLabel;
    JTextField pathField;
    JButton browseButton;
    JButton extraButton;

    JLabel firstColumnLabel;
    JLabel secondColumnLabel;
    JTextField firstColumnField;
    JTextField secondColumnField;

    @Override
    public JComponent editorWidget() throws Exception {

        // The grid is built only on the first call; later calls return the same widget, so the
        // field defaults below are applied only once.
        if (editorGrid == null) {
            editorGrid = new GridLayoutWidget(3);
            {
                pathLabel = editorGrid.createLabel(strings[23], 0, 0);
                pathField = editorGrid.createTextField("", 0, 1, 1.0, 1.0, 1, 1);
                browseButton = editorGrid.createButton(strings[21], this, 0, 2);
            }

            {
                firstColumnLabel = editorGrid.createLabel(strings[27], 1, 0);
                firstColumnField = editorGrid.createTextField(strings[17], 1, 1, 1.0, 1.0, 1, 1);

                secondColumnLabel = editorGrid.createLabel(strings[15], 2, 0);
                secondColumnField = editorGrid.createTextField(strings[25], 2, 1, 1.0, 1.0, 1, 1);
            }

            {
                extraButton = editorGrid.createButton(strings[10], this, 3, 0);
            }

            // The default path is a system property value followed by a fixed suffix; saving it
            // right away makes the parameters match the widget before the user edits anything.
            String text_picker = java.lang.System.getProperty(strings[11])+ strings[19];
            pathField.setText(text_picker);

            saveWidgetValues(false);
        }
        return editorGrid;
    }

    /**
     * With notify true, listeners get a broadcast after the three values are stored; any exception
     * is passed to ExceptionMonitor and does not propagate.
     */
    protected void saveWidgetValues(boolean notify) {
        try {

           parameters.string_put(PATH_KEY, pathField.getText());
           parameters.string_put(FIRST_COLUMN_KEY, firstColumnField.getText());
           parameters.string_put(SECOND_COLUMN_KEY, secondColumnField.getText());
            if (notify) {
                broadcast(this, strings[26]);
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // If the widget has never been built, there is no text to read, so the parameters keep
            // their previous values.
            if (editorGrid == null) {
                return;
            }

            saveWidgetValues(false);

        } catch (Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    protected void work(Ensemble inputEnsemble) throws Exception {
        String key = PickerWorker4.getTabKey();
        try {

            final EnsembleHeaderDictionary dictionary = inputEnsemble.dictionary();
            // Header indices are resolved once before the loop, so each trace costs only indexed
            // reads.
            final int L_CutIndex = dictionary.getEntryIndex(strings[12], strings[6]);
            int firstFlagIndex = inputEnsemble.dictionary().getEntryIndex(strings[4], strings[16]);
            int secondFlagIndex = inputEnsemble.dictionary().getEntryIndex(strings[9], strings[16]);
            // The column names stored by the widget are read back here and turned into header
            // entry indices.
            final String pxFirstColumn = parameters.string_get(strings[0]);
            final String pxSecondColumn = parameters.string_get(strings[29]);
            final String pxFileLocation = parameters.string_get(strings[3]);
            final int L_firstColumnIndex = inputEnsemble.dictionary().getEntryIndex(strings[28], pxFirstColumn);
            final int L_secondColumnIndex = inputEnsemble.dictionary().getEntryIndex(strings[28], pxSecondColumn);

            // counter is a double, so total / counter below is a floating-point division.
            double counter = 0;
            double total = 0;
            float min = Float.MAX_VALUE;
            float max = Float.MIN_VALUE;
            boolean stoppedEarly = false;
            boolean writeFile = false;

            for (int i = 0, size = inputEnsemble.traceCount(); i < size; ++i) {

                final EnsembleTrace trace = inputEnsemble.trace(i);
                final Column_Abstract header = trace.header();

                final boolean cutTrace = header.getBool(L_CutIndex);

                boolean boolean_row= header.getBool(firstFlagIndex);
                boolean inpurColumn= header.getBool(secondFlagIndex);

                // a set tab key ends the scan at the first trace
                if (key != null) {
                    stoppedEarly = true;
                    // On this path the file is written only if the first trace's cut flag is set.
                    writeFile = cutTrace;
                    break;
                }

                // A trace contributes only when the cut flag and both boolean flags are all false.
                boolean skip = cutTrace || boolean_row || inpurColumn;

                if (!skip) {

                    final float firstColumnValue = header.getFloat(L_firstColumnIndex);
                    final float secondColumnValue = header.getFloat(L_secondColumnIndex);
                    // For example, first=3.0 and second=1.5 give 1.5, and first=1.0 and second=4.0
                    // give 3.0; then min=1.5, max=3.0, total=4.5, counter=2, and the average is
                    // 2.25.
                    final float delta  = firstColumnValue - secondColumnValue;
                    float actualDelta = Math.abs(delta)            ;
                    min = actualDelta < min ?actualDelta:min;
                    max = actualDelta > max ?actualDelta:max;
                    counter++;
                    total+=actualDelta;
                    }

               }

            if (!stoppedEarly) {
                // After a full scan, the file is written only if at least one trace contributed,
                // which also keeps the average from dividing by zero.
                writeFile = counter > 0.0;
            }

            if(writeFile){
            	double average = total / counter;
            // Opening with append false overwrites any existing file; the format string receives
            // min, max and average in that order.
            FileWriter fwr = new FileWriter( pxFileLocation,false);
            PrintWriter pwr = new PrintWriter(fwr);
            pwr.printf(strings[22], min, max, average);
            pwr.close();
            fwr.close();
            }
           

        } catch (Exception e) {
            // Failures are not rethrown: the exception is recorded, the work is marked failed and
            // its message is kept for the caller.
            ExceptionMonitor.add(e);
            workSucceeded = false;
            workErrorMessage=e.getMessage();

        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 can be valid, and only once the ensemble field is non-null.
     */
    public boolean outputValid(int i) throws Exception {
        if (i != 0) {
            return false;
        }
        return ensemble != null;
    }

    public java.lang.String outputName(int i) throws Exception {
        // Index 0 gets one name and every other index gets a second name.
        return  i ==0? strings[20]:strings[8];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        // Output 0 is the ensemble field; any other index yields null.
        return i==0?ensemble:null;
    }

    public void handleParameterWidgetChanged(java.lang.Object object) {

    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {

            if (actionEvent.getSource() == browseButton) {

                // The chosen file name replaces the path text, and it is saved with notify so
                // listeners see the change at once.
                String s =  Tools_Chooser.getSaveFileName(strings[14]);
                pathField.setText(s);
                saveWidgetValues(true);

            }
            if (actionEvent.getSource() == extraButton) {
             }


        } catch (Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {

    }

    public void handleGenericObjectListener(Object objectA, Object objectB) {

    }

    public void reloadEditorWidgetFromParams() {

    }

    /**
     * The table is filled once in the static block below; UI text, parameter keys, dictionary
     * names and the file format all index into it.
     */
    private final static String[] strings;

    static {
        // The table has 30 slots, and i advances by one for each chunk decoded.
        String[] y = new String[30];
        int i = 0;
        String x = "";
        int j = x.length();
        char c = 12;
        int z = -1;
        outer:
        for (;;) {
            int key = 7;
            z++;
            // Each chunk is a substring of length c, starting at 12; after a chunk, the character
            // at the new position gives the next chunk's length.
            String w = x.substring(z, z + c);
            int k = -1;
            for (;;) {
                char[] o = w.toCharArray();
                for (int a = 0; a < o.length; ++a) {
                    int mask;
                    // Each character is XORed with the pass key and a mask that repeats every
                    // seven positions.
                    switch (a % 7) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 27;
                        break;
                    case 3:
                        mask = 77;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 123;
                        break;
                    default:
                        mask = 32;
                        break;
                    }
                    o[a] ^= key ^ mask;
                }
                String decoded = new String(o).intern();
                // k is -1 during the first pass and 0 during the second; when the first source
                // runs out, the loop switches to a second source with key 15 and an initial chunk
                // length of 5.
                if (k == 0) {
                    y[i++] = decoded;
                    if ((z += c) >= j) {
                        break outer;
                    }
                    c = x.charAt(z);
                } else {
                    y[i++] = decoded;
                    if ((z += c) < j) {
                        c = x.charAt(z);
                        continue outer;
                    }
                    x = "";
                    j = x.length();
                    c = 5;
                    z = -1;
                }
                key = 15;
                z++;
                w = x.substring(z, z + c);
                k = 0;
            }
        }
        strings = y;
        String[] strings1 = strings;

        // The three parameter keys are taken from the filled table, which is why they are assigned
        // only after the loop finishes.
        SECOND_COLUMN_KEY = strings1[1];
        FIRST_COLUMN_KEY = strings1[2];
        PATH_KEY = strings1[18];
    }
}
