/*
 * Gives a Swing editor for choosing a column from the current refraction data set's trace table
 * and entering a numeric value. It stores those choices in the worker's parameters and passes its
 * input ensemble on unchanged as its one output. editorWidget builds the controls once and then
 * calls loadColumns to fill the combo box and the list. The apply button, Enter in the value field
 * and parameter-widget changes all lead to storeSelection, which writes the parameters and, when
 * asked, broadcasts to downstream workers. The reload button only refills the column choices. work
 * keeps a reference to the input ensemble, which output(0) later hands on.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Worker for selecting columns of the current data set's trace table
 */

public class ColumnPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    /**
     * Set by work and returned by output(0); it stays null until work has run, which keeps
     * outputValid(0) false.
     */
    protected Ensemble  ensemble = null;

    /**
     * Root of the editor, created lazily by editorWidget; while it is null, storeSelection and
     * getParametersFromWidget return at once, because the other widgets do not exist yet.
     */
    protected LinearLayoutWidget editorLayout;
    protected JList             columnList;
    protected JComboBox         columnCombo;
    protected JTextField        valueField;

    protected JButton           reloadButton;
    protected JButton           applyButton;

    /**
     * Replaced on each loadColumns call with the trace table's column list, which feeds both the
     * combo and the list.
     */
    protected ArrayList<String> columnNames;

    /**
     * Filled once by the static initializer; labels, names and parameter keys are read from it by
     * fixed index throughout the class.
     */
    private static final String[] strings;

    static {
        String[] table = new String[16];
        int slot = decodeBlock("", 7, 79, table, 0);
        // The second block starts at the slot returned by the first, so its entries follow on
        // without overwriting any.
        decodeBlock("", 16, 62, table, slot);
        strings = table;
    }

    /// Decodes a block of length-prefixed encoded entries into the table, returning the next free slot
    private static int decodeBlock(String data, int chunkLength, int key, String[] table, int slot) {
        // Each chunk's characters are XORed with the key combined with a mask that depends on the
        // character's place in the chunk; the character after a chunk gives the next chunk's
        // length, and the loop ends once the read position reaches the end of the data.
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            // Interning makes equal entries share one String instance.
            table[slot++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length())
                return slot;
            // The next length is read as a character code, so one char can give a chunk length up
            // to 65535.
            chunkLength = data.charAt(position);
            position++;
        }
    }

    /**
     * The mask repeats every seven positions, so for example positions 2 and 9 both give 10.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0: return 40;
            case 1: return 32;
            case 2: return 10;
            case 3: return 57;
            case 4: return 56;
            case 5: return 89;
            default: return 63;
        }
    }
    
    public ColumnPicker() {
        // Sets the category, name and description shown for the worker; an exception here is
        // logged and does not stop construction.
        try {
            workerCategory = strings[9];
            workerName = strings[0];
            workerDescription = strings[2];
            editable = true;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


    @Override
    public String uniqueID() {
        return strings[6];
    }
    
    @Override
    public void handleParameterWidgetChanged(Object Sender) {
        try {
            // Stores and broadcasts, so a change made through the parameter widget reaches
            // downstream workers at once.
            storeSelection(true);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        try {
            // Apply and Enter in the value field both store and broadcast; reload only refreshes
            // the column choices and stores nothing.
            if (event.getSource() == applyButton) {
                storeSelection(true);
                return;
            }

            if (event.getSource() == reloadButton) {
                loadColumns();
                return;
            }

            if (event.getSource() == valueField) {
                storeSelection(true);
                return;
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }

    /**
     * The value is put before the column is read, so with an empty combo getSelectedItem returns
     * null and toString throws. The exception is logged, the value stays stored, and no broadcast
     * happens.
     */
    protected void storeSelection(boolean informDownstream){

        try {
            if (editorLayout == null)
                return;

            double defaultValue = 12.0;
            double value = Tools_Widget.extractDouble(valueField, defaultValue, 6.0, 1000.0);
            parameters.double_put(strings[8], value);

            // Store selected column, using combo text box
            String selectedColumn = columnCombo.getSelectedItem().toString();
            parameters.string_put(strings[13], selectedColumn);

            // Selected indices of the column list are read but not stored
            columnList.getSelectedIndices();

            if (informDownstream)
                broadcast(this, strings[1]);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }

    @Override
    public void getParametersFromWidget() {

        try {
            if (editorLayout == null)
                return;

            // Passes false so syncing parameters from the widget does not notify downstream
            // workers.
            storeSelection(false);
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }

    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {

        try {
            // Built only on the first call; later calls return the same layout, which keeps the
            // button and field references stable for actionPerformed's source checks.
            if (editorLayout == null) {

                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, 0);

                int gridRow = 0;
                // gridRow is post-incremented, so the reload button, value field and combo take
                // grid rows 0, 1 and 2 in that order.
                reloadButton = gridLayout.createButton(strings[14], this, gridRow++, 1);

                {
                    double defaultValue = 10.0;
                    defaultValue = parameters.double_get(strings[10], defaultValue);

                    valueField = new JTextField(Double.toString(defaultValue));
                    // Pressing Enter in the field fires actionPerformed, which stores and
                    // broadcasts.
                    valueField.addActionListener(this);
                    gridLayout.addSimple(gridRow++, new JLabel(strings[7]), valueField);
                }

                // Combo-box with a header column
                {
                    columnCombo = new JComboBox();
                    gridLayout.addSimple(gridRow++, new JLabel(strings[4]), columnCombo);
                }

                // List with all columns
                editorLayout.createGapLabel(20);
                editorLayout.createLabel(strings[12], 2, 0);
                columnList = new JList();
                columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                editorLayout.addComponent(new JScrollPane(columnList), 10);


                applyButton = editorLayout.createButton(strings[15], this, 0);

                editorLayout.addStretch(10);

                // Must come after the widgets above are created, because loadColumns fills
                // columnCombo and columnList.
                loadColumns();

            }

            return editorLayout;
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);
            // Rethrown after logging so the caller learns the editor could not be built.
            throw exception;
        }

    }

    /// Reload columns from the data set's trace table
    protected void loadColumns() {

        // Called outside the try block, so an exception from it reaches the caller instead of
        // being logged here.
        RefractionContext[] sessions = RefractionPickerWorker.getSessions();

        try {
            RefractionContext context = RefractionContext.getInstance();
            columnNames = context.getDataSet().traceTable().columns(strings[11]);

            // Cleared before refilling so that reloading does not add duplicate entries.
            columnCombo.removeAllItems();

            // Fill columnList with columns
            columnList.removeAll();
            // setListData replaces the list's data; removeAll on the line above only removes child
            // components.
            columnList.setListData(columnNames.toArray());

            for(String Entry : columnNames) {

                columnCombo.addItem(Entry);

                // When getSessions returned non-null, the loop leaves after the first name, so the
                // combo then holds one entry while the list shows all of them.
                if (sessions != null)
                    return;

            }
        }
        catch (Exception exception) {
            ExceptionMonitor.add(exception);

        }

    }


    @Override
    protected void work(Ensemble inputEnsemble) throws Exception {

        try {

            // Only the reference is stored; the ensemble is passed on unchanged.
            ensemble = inputEnsemble;

        } catch (Exception e) {
            ExceptionMonitor.add((e));
            throw e;
        }

    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception {
        // Only index 0 exists, matching outputCount.
        if (index != 0)
            return false;

        return ensemble != null;
    }

    @Override
    /// \brief  Name of 'index' output
    ///
    /// \param  index  [i] Which output connection to return the name of
    ///
    public String outputName(int index) throws Exception {

        if (index == 0)
            return strings[3];

        // Any index other than 0 gets this second name.
        return strings[5];

    }

    @Override
    public Ensemble output(int index) throws Exception {
        if (index == 0)
            return ensemble;
        else
            return null;

    }

}
