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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import flags.DebugFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RefractionStaticsDialog extends JDialog implements GenericObjectListener.Listener, ActionListener,
        DocumentListener {

    protected RefractionContext model;

    // Widget values
    protected JButton cancelButton = new JButton(strings[6]);
    protected JButton applyButton = new JButton(strings[35]);

    protected JTextField nameField = new JTextField(strings[19]);

    protected JLabel statusLabel = new JLabel(" ");

    protected JTextField velocityField = new JTextField(strings[30]);

    protected JTextField depthField = new JTextField(strings[8]);

    // Option to enable second pass de-mean modification algorithm
    protected JCheckBox secondPassCheckBox = new JCheckBox(strings[21]);

    public RefractionStaticsDialog() {


        try {

            model = RefractionContext.getInstance();

            settingsPath = model.getDirectory() + "" + strings[22];
            settings.read(settingsPath);
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget layout;
            LinearLayoutWidget buttonPanel;

            {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3,null);

                GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
                int row = 0;
                grid.addSimple(row++, new JLabel(strings[13]), nameField);
                grid.addSimple(row++, new JLabel(strings[17]), statusLabel);
                grid.addSimple(row++, new JLabel(strings[14]), velocityField);
                grid.addSimple(row++, new JLabel(strings[38]), depthField);

                grid.addSimple(row++, new JLabel(" "), secondPassCheckBox);

                // Initial values
                nameField.setText(settings.string_get(strings[20], strings[31]));
                velocityField.setText(Double.toString(settings.double_get(strings[16], 1000.0)));
                depthField.setText(Double.toString(settings.double_get(strings[37], 1000.0)));
                secondPassCheckBox.setSelected(false);
                nameField.getDocument().addDocumentListener(this);
            }

            // Mode
            modeSelector = new RadioButtonGroupWidget(LinearLayoutWidget.Direction.Horizontal, strings[11], strings[23],
                    strings[33], strings[4]);
            modeSelector.setSelectedIndex(1);
            layout.addComponent(modeSelector, 0);

            // Buttons
            {
                buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3,null);
                buttonPanel.addStretch(10);
                buttonPanel.addComponent(applyButton, 0);
                buttonPanel.addComponent(cancelButton, 0);
                buttonPanel.addStretch(10);
                applyButton.addActionListener(this);
                cancelButton.addActionListener(this);
            }
            // Build
            getContentPane().add(layout, strings[15]);
            getContentPane().add(buttonPanel, strings[40]);

            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            pack();
            setSize(getSize().width + 200, getSize().height);

            setTitle(strings[10]);
            setLocationRelativeTo(null);

            validateName();
            setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    protected void validateName() {

        try {

            applyButton.setEnabled(false);
            String name = nameField.getText();

            statusLabel.setText("");

            if (name.length() < 3) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[26]);
                return;
            }

            if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[36]);
                return;
            }

            if (Tools_Strings.startsWithNumber(name)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[34]);
                return;
            }

            String message = strings[29] + name;
            applyButton.setEnabled(true);

            statusLabel.setForeground(Color.blue);
            statusLabel.setText(message);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void insertUpdate(DocumentEvent arg0) {
        try {
            validateName();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void removeUpdate(DocumentEvent arg0) {
        try {
            validateName();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    @Override
    public void changedUpdate(DocumentEvent arg0) {
        try {
            validateName();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    // File controls
    protected String settingsPath;

    protected ParameterTree settings = new ParameterTree();

    protected Database getConnection () {

        try {
            return RefractionContext.getInstance().getDatabase();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }

    @Override
    public void handleGenericObjectListener(Object source, Object parameter) {
    }

    // Main algorithm
    protected RadioButtonGroupWidget modeSelector;

    protected double totalCorrection = 0.0;

    protected double totalWeight = 1e-40;

    protected double averageCorrection = 0.0;

    protected boolean applyCorrection(String name, double velocity, double datumDepth, Table_Abstract table) {

        String breakpoint = DebugFlags.token();
        try {
            try {
                boolean useMean = ((modeSelector.getSelectedIndex() == 0) && (table.column_exists(strings[18])));
                boolean useStatics = ((modeSelector.getSelectedIndex() == 1) && (table
                        .column_exists(strings[27])));

                int column_TraveltimePick = table.column_indexOfColumn(strings[28]);

                int column_C = table.column_append(name, DataType.Double);

                int column_Statics = -9999;
                if (table.column_exists(strings[5]))
                    column_Statics = table.column_indexOfColumn(strings[5]);

                int column_Mean = -9999;
                if (table.column_exists(strings[3]))
                    column_Mean = table.column_indexOfColumn(strings[3]);

                for (int i = 0; i < table.row_count(); i++) {

                    double computedTime = table.getDouble(i, column_TraveltimePick);
                    if (breakpoint == null)
                        return useStatics;
                    if (useStatics) {
                        double timeStatic = table.getDouble(i, column_Statics);
                        if (timeStatic > 0.0) {
                            computedTime -= timeStatic;
                        }
                    }
                    double computedCorrection = 1000.0 * (velocity - computedTime) / datumDepth;
                    if (useMean) {
                        computedCorrection += table.getDouble(i, column_Mean);
                    }

                    table.putDouble(i, column_C, computedCorrection);

                    totalWeight++;
                    totalCorrection += computedCorrection;
                    if (breakpoint == null)
                        break;
                }
                return true;
            } catch (Exception e) {
                throw wrapException(e);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * Subtracts the average correction from every row of the named column.
     */
    protected boolean applyMeanCorrection(String name, Table_Abstract table) {
        String breakpoint = DebugFlags.token();
        try {
            int column_C = table.column_append(name, DataType.Double);

            for (int i = 0; i < table.row_count(); i++) {
                double value = table.getDouble(i, column_C);
                table.putDouble(i, column_C, value - averageCorrection);
                if (breakpoint == null)
                    break;
            }

            return true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    /**
     * Save and apply method
     */
    protected boolean saveAndApply() {

        try {
            String name = strings[12] + nameField.getText();

            // Extract variables
            double velocity = Tools_Widget
                    .extractDouble(velocityField, 5000, -20000, 20000);

            double datumDepth = Tools_Widget.extractDouble(depthField, 3000,
                    10, 20000);

            // Store settings and apply corrections
            try {
                settings.string_put(strings[9], nameField.getText());
                settings.double_put(strings[7], velocity);
                settings.double_put(strings[0], datumDepth);
                settings.bool_put(strings[39], secondPassCheckBox.isSelected());
                settings.save(settingsPath);

                totalCorrection = 0.0;
                totalWeight = 1e-40;

                applyCorrection(name, velocity, datumDepth, model.receiverTable());
                applyCorrection(name, velocity, datumDepth, model.shotTable());
                averageCorrection = totalCorrection / totalWeight;

                if (secondPassCheckBox.isSelected()) {
                    applyMeanCorrection(name, model.receiverTable());
                    applyMeanCorrection(name, model.shotTable());
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            getConnection().storeColumn(model.receiverTable(), name);
            getConnection().storeColumn(model.shotTable(), name);

            // Add log entry
            History history = RefractionContext.getSession().getHistory();
            try {
                history.addWithTime(strings[24]);

                history.add(strings[2] + name.toUpperCase());

                history.add(String.format(strings[32], (float) velocity));
                history.add(String.format(strings[1], (float) datumDepth));

                if (secondPassCheckBox.isSelected()) {
                    history.add(strings[25]);
                }
            } catch (Exception e) {
                throw wrapException(e);
            }

            history.save();
            return true;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return false;
    }



    // Key and Action listeners
    @Override
    public void actionPerformed(ActionEvent e) {

        try {
            if (e.getSource() == applyButton) {
                if (!saveAndApply())
                    return;
                this.dispose();
                return;
            }

            if (e.getSource() != cancelButton) {
                return;
            }

            this.dispose();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    private static final String[] strings;

    private static Exception wrapException (Exception e) {
        return e;
    }

    static {
        String[] decoded = new String[41];
        int count = 0;
        String data = "";
        int length = ""
                .length();
        char chunkLength = '\u0006';
        int position = -1;
        decode: while (true) {
            int key = 46;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < length) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < length) {
                                    chunkLength = data.charAt(position);
                                    continue decode;
                                }
                                data = "";
                                length = "".length();
                                chunkLength = '\u0004';
                                position = -1;
                                break;
                        }
                        key = 126;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 53;
                            break;
                        case 1:
                            mask = 100;
                            break;
                        case 2:
                            mask = 53;
                            break;
                        case 3:
                            mask = 50;
                            break;
                        case 4:
                            mask = 87;
                            break;
                        case 5:
                            mask = 101;
                            break;
                        default:
                            mask = 50;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
