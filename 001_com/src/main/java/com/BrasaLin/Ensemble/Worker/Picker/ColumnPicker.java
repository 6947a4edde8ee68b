/*
 * A pipeline worker that passes its input ensemble through unchanged while giving the user an
 * editor to pick trace-table columns and enter a numeric value. The static block fills the shared
 * strings table once at class load, and every label, parameter key, identifier and output name is
 * then read from it by index. editorWidget builds the panel lazily and calls reloadColumns to fill
 * the header combo and column list from the active RefractionModel2 data. The apply button, Enter
 * in the value field and parameter-widget changes all go to storeSettings, which writes the value
 * and the combo choice into parameters and broadcasts a change.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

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

public class ColumnPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
    static
    {
        // decode the length-prefixed, xor-masked string table, read in two chunks
        final String[] D = new String[16];
        // index counts decoded entries; D has 16 slots, so a table yielding more entries would
        // throw during class initialisation and the class would fail to load.
        int index = 0;
        String encoded = "";
        int length = encoded.length();
        int partLength = 19;
        int key = 26;
        boolean lastChunk = false;
        int pos = -1;

        // Each pass decodes one entry; when the current chunk is used up, the loop either ends or
        // swaps in the second chunk with its own first length and key.
        while (true)
        {
            // Steps over the length character before each entry; starting pos at -1 makes the
            // first entry begin at index 0.
            pos++;
            D[index++] = decrypt(encoded.substring(pos, pos + partLength), key);
            pos += partLength;
            if (pos < length)
            {
                // The character after an entry is read as a number and becomes the length of the
                // next entry.
                partLength = encoded.charAt(pos);
                continue;
            }
            if (lastChunk) break;

            // Second chunk: lastChunk makes the next exhaustion end the loop instead of reloading.
            encoded = "";
            length = encoded.length();
            partLength = 3;
            key = 94;
            lastChunk = true;
            pos = -1;
        }

        // strings is assigned only after the loop, so a failure above leaves the class
        // uninitialised rather than half-filled.
        strings = D;
    }

    private static final String[] strings;
    //region Fields
    protected Ensemble ensemble = null;

    protected LinearLayoutWidget editorPanel;

    protected JList columnList;
    protected JComboBox headerCombo;
    protected JTextField valueField;
    protected JButton reloadButton;
    protected JButton applyButton;

    protected ArrayList<String> columnNames;
    //endregion

    public ColumnPicker()
    {
        // Fills the base-class metadata from the table; failures are logged, not thrown, so
        // construction still completes.
        try
        {
            String[] D = strings;
            displayName = D[6];
            category = D[1];
            description = D[0];
            enabled = true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Each char is XORed with key combined with a mask chosen by position modulo 7, so positions
     * 0, 7 and 14 share one mask. XOR undoes itself, so the same routine maps text both ways.
     * Interning lets the result match other interned copies by reference.
     */
    private static String decrypt(String part, int key)
    {
        final char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 7)
            {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 122;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 80;
                    break;
                case 4:
                    mask = 28;
                    break;
                case 5:
                    mask = 4;
                    break;
                default:
                    mask = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    @Override
    public String uniqueID()
    {
        return strings[3];
    }

    /**
     * Any parameter widget change is saved and broadcast at once, the same as pressing the apply
     * button.
     */
    public void handleParameterWidgetChanged(Object obj)
    {
        try
        {
            storeSettings(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Events are told apart by source identity; each branch returns, so one event triggers
            // at most one action.
            if (e.getSource() == applyButton)
            {
                storeSettings(true);
                return;
            }
            if (e.getSource() == reloadButton)
            {
                reloadColumns();
                return;
            }
            // The value field fires when the user presses Enter in it, since editorWidget
            // registers this object as its action listener.
            if (e.getSource() == valueField)
            {
                storeSettings(true);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reads the editor controls into parameters; doBroadcast is false when called from
     * getParametersFromWidget, so pulling values does not announce a change.
     */
    protected void storeSettings(boolean doBroadcast)
    {
        try
        {
            // Before editorWidget has run the controls are null, so there is nothing to read.
            if (editorPanel == null) return;

            // The parsed value is stored before the combo is read, so it is saved even if the next
            // step fails.
            final double maxDistance = Tools_Widget.extractDouble(valueField, 12, 6, 1000);
            parameters.double_put(strings[4], maxDistance);

            // With no selected item, getSelectedItem returns null and toString throws; the catch
            // logs it, the combo key is not updated and no broadcast is sent.
            final String offsetName = headerCombo.getSelectedItem().toString();
            parameters.string_put(strings[10], offsetName);

            columnList.getSelectedIndices();

            if (doBroadcast)
            {
                broadcast(this, strings[13]);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (editorPanel == null) return;

            storeSettings(false);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            // The panel is built once and cached; later calls return the same component with its
            // current control state.
            if (editorPanel == null)
            {
                // r is the next grid row: reload button on row 0, value field on row 1, header
                // combo on row 2.
                int r = 0;

                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                GridLayoutWidget gw = editorPanel.createGridLayoutWidget(3, 0);

                String[] D = strings;
                reloadButton = gw.createButton(D[2], this, r++, 1);
                // The field's first text comes from the stored parameter, falling back to 10 when
                // none is stored.
                final double maxDistance = parameters.double_get(D[7], 10);
                valueField = new JTextField(Double.toString(maxDistance));
                valueField.addActionListener(this);
                gw.addSimple(r++, new JLabel(D[5]), valueField);
                headerCombo = new JComboBox();
                gw.addSimple(r++, new JLabel(D[15]), headerCombo);

                editorPanel.createGapLabel(20);
                editorPanel.createLabel(D[12], 2, 0);

                columnList = new JList();
                // Lets several separate ranges of columns be selected at once.
                columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                JScrollPane jsp = new JScrollPane(columnList);
                editorPanel.addComponent(jsp, 10);

                applyButton = editorPanel.createButton(D[9], this, 0);

                editorPanel.addStretch(10);

                // Fills the combo and list now so the editor shows columns on first display.
                reloadColumns();
            }
            return editorPanel;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Replaces the contents of the combo and the column list with the column names the active
     * model's trace table returns for a table entry. Errors are logged and leave the controls as
     * far as they had been updated, so the combo may be emptied while the list keeps old names.
     */
    protected void reloadColumns()
    {
        int[] D = PeakPickerWorker.getDecodeBuffer();
        try
        {
            RefractionModel2 model = RefractionModel2.getInstance();
            columnNames = model.activeData().traceTable().columns(strings[14]);

            headerCombo.removeAllItems();

            columnList.removeAll();
            // setListData installs a new model built from the names, replacing whatever the list
            // showed before.
            columnList.setListData(columnNames.toArray());

            for (String colName : columnNames)
            {
                headerCombo.addItem(colName);

                if (D == null)
                {
                    if (D == null) return;
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // reloadColumns


    /**
     * Keeps a reference to the input so output can hand it on unchanged; nothing in the ensemble
     * is modified.
     */
    protected void work(Ensemble input) throws Exception
    {
        try
        {
            ensemble = input;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    } // work


    //region Output Contract

    public int outputCount()
    {
        return 1;
    }

    /**
     * Only index 0 exists; it is valid once work has stored a non-null ensemble, and every other
     * index is invalid.
     */
    public boolean outputValid(int i) throws Exception
    {
        boolean returned = false;
        switch (i)
        {
            case 0:
                returned = ensemble != null;
                break;
        }

        return returned;
    }

    /**
     * Index 0 gets its own name; any other index falls back to a default name from the table.
     */
    public String outputName(int i) throws Exception
    {
        String returned = strings[8];
        switch (i)
        {
            case 0:
                returned = strings[11];
                break;
        }

        return returned;
    }

    /**
     * Returns the stored ensemble for index 0 and null for any other index.
     */
    @Override
    public Ensemble output(int i) throws Exception
    {
        Ensemble returned = null;

        switch (i)
        {
            case 0:
                returned = ensemble;
                break;
        }

        return returned;
    }

    //endregion

    public void reloadEditorWidgetFromParams()
    {
    }
}
