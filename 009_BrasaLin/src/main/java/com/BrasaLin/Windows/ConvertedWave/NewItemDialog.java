package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewItemDialog
        extends JDialog
        implements GenericObjectListener.Listener, ActionListener, DocumentListener {

    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[22];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\b';
        int position = -1;
        outer:
        while (true) {
            int key = 3;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 41;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 20;
                            break;
                        case 1:
                            mask = 21;
                            break;
                        case 2:
                            mask = 72;
                            break;
                        case 3:
                            mask = 45;
                            break;
                        case 4:
                            mask = 18;
                            break;
                        case 5:
                            mask = 85;
                            break;
                        default:
                            mask = 6;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
        strings = decoded;
    }

    protected RefractionProject context;
    protected JButton cancelButton = new JButton(strings[5]);
    protected JButton okButton = new JButton(strings[6]);
    protected JTextField nameField = new JTextField(strings[3]);
    protected JLabel statusLabel = new JLabel(" ");
    protected JTextField firstField = new JTextField(strings[21]);
    protected JTextField secondField = new JTextField(strings[15]);

    protected String parameterFilePath;
    protected ParameterTree parameters = new ParameterTree();

    public boolean confirmed = false;

    public double getFirstValue() {
        return Tools_Widget.extractDouble(firstField, -20000, -20000, 100000);
    }

    public double getSecondValue() {
        return Tools_Widget.extractDouble(secondField, 1000, 100, 20000);
    }

    public String getEnteredName() {
        String result = "";
        try {
            result = strings[0] + nameField.getText();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return result;
    }

    public NewItemDialog() {
        try {
            context = RefractionProject.getInstance();
            parameterFilePath = context.getProjectPath() + strings[4];
            parameters.read(parameterFilePath);

            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget mainWidget =
                    new LinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget grid = mainWidget.createGridLayoutWidget(3, 0);
            int row = 0;
            grid.addSimple(row++, new JLabel(strings[19]), nameField);
            grid.addSimple(row++, new JLabel(strings[17]), statusLabel);
            grid.addSimple(row++, new JLabel(strings[1]), firstField);
            grid.addSimple(row++, new JLabel(strings[11]), secondField);
            nameField.setText(parameters.string_get(strings[7], strings[18]));
            firstField.setText(Double.toString(parameters.double_get(strings[12], 1000)));
            secondField.setText(Double.toString(parameters.double_get(strings[2], 1000)));
            nameField.getDocument().addDocumentListener(this);
            LinearLayoutWidget buttonBox =
                    new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttonBox.addStretch(10);
            buttonBox.addComponent(okButton, 0);
            buttonBox.addComponent(cancelButton, 0);
            buttonBox.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            getContentPane().add(mainWidget, strings[20]);
            getContentPane().add(buttonBox, strings[9]);

            setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            pack();
            setSize(getSize().width + 200, getSize().height);
            setTitle(strings[8]);

            setLocationRelativeTo(null);

            validateName();

            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void validateName() {
        try {
            okButton.setEnabled(false);
            String s = nameField.getText();
            statusLabel.setText("");
            if (s.length() < 3) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[13]);
                return;
            }
            if (!Tools_Strings.isAlphaNumeric(s, true, false)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(
                        strings[16]);
                return;
            }
            if (Tools_Strings.startsWithNumber(s)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[10]);
                return;
            }
            String message = strings[14] + s;
            okButton.setEnabled(true);
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(message);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        try {
            validateName();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        try {
            validateName();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        try {
            validateName();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected DatabaseConnection getDatabase() {
        DatabaseConnection result = null;
        try {
            result = RefractionProject.getInstance().getDatabaseConnection();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return result;
    }

    public void handleGenericObjectListener(Object origin, Object payload) {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            if (actionEvent.getSource() == okButton) {
                confirmed = true;
                dispose();
                return;
            }
            if (actionEvent.getSource() == cancelButton) {
                dispose();
                return;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
