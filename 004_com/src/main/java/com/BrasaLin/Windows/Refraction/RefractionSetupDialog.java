package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RefractionSetupDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
    // Stored data.
    protected RefractionContext session;

    // Widgets.
    protected JButton cancelButton = new JButton(strings[7]);
    protected JButton okButton = new JButton(strings[28]);
    protected JTextField nameField = new JTextField(strings[36]);
    protected JLabel statusLabel = new JLabel(" "); //$NON-NLS-1$
    protected JTextField velocityField = new JTextField(strings[24]);
    protected JTextField depthField = new JTextField(strings[6]);
    protected JCheckBox applyToAllCheckBox = new JCheckBox(strings[3]);

    // Parameters.
    protected String parameterFilePath;
    protected ParameterTree parameters = new ParameterTree();

    // Widgets.
    protected ModeSelectorWidget modeSelector;

    // Running mean of the computed values.
    protected double sum = 0.0, count = 1e-40, meanShift = 0.0;

    public RefractionSetupDialog()
    {
        try
        {
            // Get global data.
            session = RefractionContext.getInstance();
            parameterFilePath = session.getWorkingDirectory() + "" + strings[4]; //$NON-NLS-1$

            // Read parameters.
            parameters.read(parameterFilePath);

            // Main container.
            getContentPane().setLayout(new BorderLayout());

            // Grid layout.
            LinearLayoutWidget verticalLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget gridLayout = verticalLayout.createGridLayoutWidget(3, 0);
            gridLayout.addSimple(0, new JLabel(strings[23]), nameField);
            gridLayout.addSimple(1, new JLabel(strings[8]), statusLabel);
            gridLayout.addSimple(2, new JLabel(strings[31]), velocityField);
            gridLayout.addSimple(3, new JLabel(strings[33]), depthField);
            gridLayout.addSimple(4, new JLabel(" "), applyToAllCheckBox); //$NON-NLS-1$

            // Initialize widgets.
            nameField.setText(parameters.string_get(strings[32], strings[0]));
            velocityField.setText(Double.toString(parameters.double_get(strings[18], 1000.0)));
            depthField.setText(Double.toString(parameters.double_get(strings[11], 1000.0)));
            applyToAllCheckBox.setSelected(false);
            nameField.getDocument().addDocumentListener(this);

            modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Horizontal, strings[26], strings[12], strings[22], strings[10]);
            modeSelector.setSelectedIndex(1);
            verticalLayout.addComponent(modeSelector, 0);

            // Horizontal dialog button layout.
            LinearLayoutWidget dialogButtonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            dialogButtonLayout.addStretch(10);
            dialogButtonLayout.addComponent(okButton, 0);
            dialogButtonLayout.addComponent(cancelButton, 0);
            dialogButtonLayout.addStretch(10);

            // Register interest in buttons.
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // Put pieces together.
            getContentPane().add(verticalLayout, strings[15]);
            getContentPane().add(dialogButtonLayout, strings[16]);

            // Dialog properties.
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setSize(getSize().width + 200, getSize().height);
            setTitle(strings[21]);
            setLocationRelativeTo(null);

            // Validate.
            validateName();

            // Show.
            setVisible(true);
            requestFocus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    private static final String[] strings;

    protected void validateName()
    {
        try
        {
            okButton.setEnabled(false);
            String name = nameField.getText();
            statusLabel.setText(""); //$NON-NLS-1$
            if (name.length() < 3)
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[1]);
                return;
            }
            if (!Tools_Strings.isAlphaNumeric(name, true, false))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[25]);
                return;
            }
            if (Tools_Strings.startsWithNumber(name))
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[13]);
                return;
            }
            name = strings[39] + name;
            okButton.setEnabled(true);
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(name);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void insertUpdate(DocumentEvent e)
    {
        try { validateName(); } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void removeUpdate(DocumentEvent e)
    {
        try { validateName(); } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void changedUpdate(DocumentEvent e)
    {
        try { validateName(); } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected DatabaseConnection getDatabase()
    {
        DatabaseConnection result = null;
        try
        {
            result = RefractionContext.getInstance().getDatabaseConnection();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return result;
    }

    public void handleGenericObjectListener(Object sender, Object message) {}

    protected boolean appendCorrectedTimes(String columnName, double velocity, double depth, Table_Abstract table)
    {
        final boolean loopsEnabled = GlobalRefs.flags.isEnabled();
        try
        {
            // Add offsets in the first mode?
            boolean includeOffsets = false;
            if (modeSelector.getSelectedIndex() == 0 && table.column_exists(strings[20])) includeOffsets = true;

            // Subtract shot offsets in the second mode?
            boolean includeShotOffsets = false;
            if (modeSelector.getSelectedIndex() == 1 && table.column_exists(strings[27])) includeShotOffsets = true;

            // Find fields.
            int sourceIndex = table.column_indexOfColumn(strings[34]);
            int destIndex = table.column_append(columnName, DataType.Double);
            int offsetIndex = -9999;
            if (table.column_exists(strings[9])) offsetIndex = table.column_indexOfColumn(strings[9]);
            int shotOffsetIndex = -9999;
            if (table.column_exists(strings[35])) shotOffsetIndex = table.column_indexOfColumn(strings[35]);

            // Loop rows.
            for (int row = 0; row < table.row_count(); row++)
            {
                // Get value.
                double origZ = table.getDouble(row, sourceIndex);

                if (!loopsEnabled) return includeShotOffsets;

                // Include shot offset?
                if (includeShotOffsets)
                {
                    double shotOffset = table.getDouble(row, shotOffsetIndex);
                    if (shotOffset > 0.0) origZ -= shotOffset;
                }

                // Compute.
                double newZ = 1000.0 * (velocity - origZ) / depth;

                // Offsets?
                if (includeOffsets) newZ += table.getDouble(row, offsetIndex);

                // Store.
                table.putDouble(row, destIndex, newZ);

                // Update mean.
                count += 1.0;
                sum += newZ;

                if (!loopsEnabled) break;
            }

            // Return success.
            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    protected boolean appendShiftedColumn(String columnName, Table_Abstract table)
    {
        final boolean loopsEnabled = GlobalRefs.flags.isEnabled();
        try
        {
            // Find fields.
            int index = table.column_append(columnName, DataType.Double);

            // Loop rows.
            for (int row = 0; row < table.row_count(); row++)
            {
                // Get value.
                double value = table.getDouble(row, index);

                // Store value.
                table.putDouble(row, index, value - meanShift);

                if (!loopsEnabled) break;
            }

            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    protected boolean saveAndApply()
    {
        try
        {
            // Get name.
            String name = strings[2] + nameField.getText();

            // Get inputs.
            double velocity = Tools_Widget.extractDouble(velocityField, 5000.0, -20000.0, 20000.0);
            double depth = Tools_Widget.extractDouble(depthField, 3000.0, 10.0, 20000.0);

            // Write inputs.
            parameters.string_put(strings[17], nameField.getText());
            parameters.double_put(strings[40], velocity);
            parameters.double_put(strings[14], depth);
            parameters.bool_put(strings[38], applyToAllCheckBox.isSelected());
            parameters.save(parameterFilePath);

            // Reset the running mean.
            sum = 0.0;
            count = 1e-40;

            appendCorrectedTimes(name, velocity, depth, session.receiverTable());
            appendCorrectedTimes(name, velocity, depth, session.shotTable());

            // Compute mean shift value.
            meanShift = sum / count;

            // Remove the mean shift?
            if (applyToAllCheckBox.isSelected())
            {
                appendShiftedColumn(name, session.receiverTable());
                appendShiftedColumn(name, session.shotTable());
            }

            // Store to database.
            getDatabase().writeTable(session.receiverTable(), name);
            getDatabase().writeTable(session.shotTable(), name);

            // Log history.
            History history = RefractionContext.getActive().getHistory();
            history.addWithTime(strings[30]);
            history.add(strings[19] + name.toUpperCase());
            history.add(String.format(strings[37], (float) velocity));
            history.add(String.format(strings[29], (float) depth));
            if (applyToAllCheckBox.isSelected()) history.add(strings[5]);
            history.save();

            return true;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
        return false;
    }

    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            if (ev.getSource() == okButton)
            {
                if (!saveAndApply()) return;
                dispose();
                return;
            }
            else if (ev.getSource() == cancelButton)
            {
                dispose();
                return;
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    static
    {
        String[] decoded = new String[41];
        int decodedCount = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u000b';
        int position = -1;
        outer: while (true)
        {
            int key = 32;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int length = chars.length;
                int index = 0;
                while (true)
                {
                    if (length <= index)
                    {
                        String value = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                decoded[decodedCount++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[decodedCount++] = value;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\b';
                                position = -1;
                                break;
                        }
                        key = 76;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 99;
                            break;
                        case 1:
                            mask = 25;
                            break;
                        case 2:
                            mask = 91;
                            break;
                        case 3:
                            mask = 83;
                            break;
                        case 4:
                            mask = 44;
                            break;
                        case 5:
                            mask = 64;
                            break;
                        default:
                            mask = 79;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
