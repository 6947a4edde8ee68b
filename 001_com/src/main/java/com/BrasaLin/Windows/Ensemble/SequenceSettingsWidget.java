/*
 * Shows and stores the settings of a sequence: an enable check box, plus a grid with a type combo,
 * a worker combo, timeout and retry fields, and a run button. The constructor fills the controls
 * from a ParameterTree, and the selected type decides which column names the worker combo lists.
 * Every edit ends in saveAndBroadcast, which writes all controls back into that tree and then
 * notifies subscribers of getBroadcaster, with this widget as the source. Choosing a different
 * type first reloads the worker list from RefractionModel2. Failures are passed to
 * ExceptionMonitor.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SequenceSettingsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    public GenericObjectListener getBroadcaster() {
        return broadcaster;
    }

    /**
     * Created in the constructor; callers subscribe through getBroadcaster to learn that the
     * stored settings changed.
     */
    protected GenericObjectListener broadcaster;

    public SequenceSettingsWidget(final int margin, final String title, final ParameterTree settings) {
        super(Direction.Vertical, margin, title);
        String headerSelector = EnsembleHeaderSelector.getMarker();

        broadcaster = new GenericObjectListener();

        // These controls are created before the try block, so they exist even if loading the
        // settings fails.
        timeoutField = new JTextField("");
        retryField = new JTextField("");
        typeCombo = new ComboStringListWrapper(strings[14]);
        workerCombo = new ComboStringListWrapper(strings[9]);
        runButton = new JButton(strings[17]);

        try {
            RefractionModel2 model = RefractionModel2.getInstance();
            parameters = settings;

            enabledCheckBox = new JCheckBox(strings[6]);
            addComponent(enabledCheckBox, 0);

            // Rows are numbered from zero in the order they are added: type, worker, timeout,
            // retry, then the run button beside a blank label.
            GridLayoutWidget grid = createGridLayoutWidget(margin, 0);
            int gridRow = 0;
            grid.addSimple(gridRow++, new JLabel(strings[18]), typeCombo);
            grid.addSimple(gridRow++, new JLabel(strings[10]), workerCombo);
            grid.addSimple(gridRow++, new JLabel(strings[24]), timeoutField);
            grid.addSimple(gridRow++, new JLabel(strings[23]), retryField);
            grid.addSimple(gridRow++, new JLabel(" "), runButton);

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            typeCombo.listener().addListener(this);
            workerCombo.listener().addListener(this);

            // JTextField.setText and JCheckBox.setSelected fire no ActionEvent, so loading the
            // values below does not trigger a save through these listeners.
            timeoutField.addActionListener(this);
            retryField.addActionListener(this);
            enabledCheckBox.addActionListener(this);

            // These three entries are the only type choices.
            ArrayList<String> types = new ArrayList<>();
            types.add(strings[16]);
            types.add(strings[8]);
            types.add(strings[15]);

            typeCombo.setStringArray(types);
            // The stored type is preferred; when none is stored, a default from the table is used.
            typeCombo.setPreferredSelected(parameters.string_get(strings[2], strings[22]));

            // Reads back the actual selection so the worker list matches what the combo shows.
            String type = typeCombo.getSelectedString();

            ArrayList<String> workerNames;

            // For one specific type the names come from the trace table's columns. They are
            // replaced by the column provider's list when EnsembleHeaderSelector supplies a
            // marker. Every other type uses the column provider.
            if (type.equalsIgnoreCase(strings[12])) {
                workerNames = model.getTraceData().traceTable().columns();
                if (headerSelector != null)
                    workerNames = model.getColumnProvider().getColumns(type);
            }
            else
                workerNames = model.getColumnProvider().getColumns(type);

            workerCombo.setStringArray(workerNames);

            workerCombo.setPreferredSelected(parameters.string_get(strings[0], strings[19]));

            // The timeout field stays empty when no value is stored.
            timeoutField.setText(parameters.string_get(strings[7], ""));
            retryField.setText(parameters.string_get(strings[4], strings[21]));
            enabledCheckBox.setSelected(parameters.bool_get(strings[5], false));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected JTextField timeoutField;
    protected JTextField retryField;
    protected ComboStringListWrapper typeCombo;
    protected ComboStringListWrapper workerCombo;
    protected JButton runButton;
    protected JCheckBox enabledCheckBox;
    protected ParameterTree parameters;

    /**
     * Sets the check box and stores its state without broadcasting, unlike a user click, which
     * goes through actionPerformed and notifies listeners.
     */
    public void setEnabledFlag(boolean v) {
        try {
            enabledCheckBox.setSelected(v);
            parameters.bool_put(strings[3], enabledCheckBox.isSelected());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Writes all five settings to the tree; timeout and retry are read from their fields with
     * Tools_Widget.extractDouble and stored as doubles.
     */
    public void saveSettings() {
        try {
            parameters.string_put(strings[1], typeCombo.getSelectedString());
            parameters.string_put(strings[20], workerCombo.getSelectedString());
            parameters.double_put(strings[13], Tools_Widget.extractDouble(timeoutField, 0, -1E20, 1E20));
            parameters.double_put(strings[11], Tools_Widget.extractDouble(retryField, 0, -1E20, 1E20));
            parameters.bool_put(strings[3], enabledCheckBox.isSelected());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Saves before broadcasting, so listeners that read the tree see the new values.
     */
    protected void saveAndBroadcast() {
        try {
            saveSettings();
            broadcaster.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Shared by the two text fields, which fire on Enter, and by the check box.
     */
    public void actionPerformed(ActionEvent ev) {
        try {
            saveAndBroadcast();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Called by either combo. Only a change from typeCombo reloads the worker list, but a change
     * from either combo is saved and broadcast.
     */
    public void handleGenericObjectListener(Object who, Object what) {
        String headerSelector = EnsembleHeaderSelector.getMarker();
        try {
            RefractionModel2 model = RefractionModel2.getInstance();
            if (who == typeCombo) {
                String type = typeCombo.getSelectedString();
                ArrayList<String> workerNames;

                if (type.equalsIgnoreCase(strings[12])) {
                    workerNames = model.getTraceData().traceTable().columns();
                    if (headerSelector != null)
                        workerNames = model.getColumnProvider().getColumns(type);
                }
                else
                    workerNames = model.getColumnProvider().getColumns(type);

                workerCombo.setStringArray(workerNames);
            }
            saveAndBroadcast();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Holds 25 decoded strings filled from two packed blocks. partIndex carries over between
     * blocks, so the second block continues where the first stopped.
     */
    private static final String[] strings;
    static {
        String[] parts = new String[25];
        int partIndex = 0;

        // first packed block
        String joined = "";
        int len = joined.length();
        char partLen = 6;
        int splitIndex = -1;
        while (true) {
            splitIndex++;
            parts[partIndex++] = decode(joined.substring(splitIndex, splitIndex + partLen), 64);
            if ((splitIndex += partLen) < len)
                partLen = joined.charAt(splitIndex);
            else
                break;
        }

        // second packed block
        joined = "";
        len = joined.length();
        partLen = 8;
        splitIndex = -1;
        while (true) {
            splitIndex++;
            // The second block starts with a first length of 8 and base 33, instead of 6 and 64.
            parts[partIndex++] = decode(joined.substring(splitIndex, splitIndex + partLen), 33);
            if ((splitIndex += partLen) < len)
                partLen = joined.charAt(splitIndex);
            else
                break;
        }
        strings = parts;
    }

    // Reverses the per-character XOR applied to a packed string part
    private static String decode(String part, int base) {
        char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 7) {
                case 0: key = 122; break;
                case 1: key = 104; break;
                case 2: key = 29; break;
                case 3: key = 57; break;
                case 4: key = 100; break;
                case 5: key = 1; break;
                default: key = 109; break;
            }
            // Each character is XORed with base^key, where the key cycles every seven positions;
            // applying the same mask again restores the input.
            chars[i] = (char)(chars[i] ^ (base ^ key));
        }
        return new String(chars).intern();
    }
}
