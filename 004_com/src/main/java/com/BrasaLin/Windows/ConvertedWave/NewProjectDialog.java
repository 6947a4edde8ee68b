/*
 * Shows a modal dialog that collects a name plus offset and length values, seeding them from a
 * ParameterTree read from a file under the RefractionContext working directory. Edits to the name
 * field feed validateName, which sets a coloured message and enables cancelButton only when the
 * name passes every check. Button clicks reach actionPerformed, which disposes the dialog. Because
 * the dialog is application-modal, the constructor does not return until that happens, and callers
 * then read the entered values through the getters.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewProjectDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener {
    /**
     * Taken from RefractionContext.getInstance() in the constructor and used only to find the
     * working directory.
     */
    protected RefractionContext refraction;

    protected JButton okButton = new JButton(STRINGS[14]);
    protected JButton cancelButton = new JButton(STRINGS[7]);
    protected JTextField nameField = new JTextField(STRINGS[1]);
    protected JLabel messageLabel = new JLabel(" ");
    protected JTextField offsetField = new JTextField(STRINGS[0]);
    protected JTextField lengthField = new JTextField(STRINGS[11]);
    /**
     * Built once in the constructor from the working directory followed by a fixed suffix, and the
     * parameters are read from it.
     */
    protected String configPath;
    protected ParameterTree parameters = new ParameterTree();

    public boolean accepted = false;

    /**
     * Filled once by the static block below, and indexes into it supply the labels, title, layout
     * positions and messages used in this class.
     */
    private static final String[] STRINGS;

    // decodes the packed string table: length-prefixed chunks, each XOR-masked
    static {
        String[] decoded = new String[22];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 4;
        int position = -1;
        int key = 69;
        boolean lastPart = false;
        int[] mask = {16, 85, 36, 94, 22, 126, 35};
        // Each pass XORs the chars of one chunk with the key combined with mask[ix % 7]. The char
        // right after a chunk gives the next chunk's length. When the data runs out, the loop
        // switches to a second data string with a new key and starting length, and it stops after
        // that second part.
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int ix = 0; ix < chars.length; ix++) {
                chars[ix] = (char) (chars[ix] ^ (key ^ mask[ix % 7]));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = 11;
            position = -1;
            key = 27;
            lastPart = true;
        }
        STRINGS = decoded;
    }

    public double getOffset() {
        return Tools_Widget.extractDouble(offsetField, -20000., -20000, 100000);
    }

    public double getLength() {
        return Tools_Widget.extractDouble(lengthField, 1000., 100, 20000);
    }

    public String getEnteredName() {
        try {
            // Prepends a fixed prefix from STRINGS to the field text without calling validateName.
            // If anything throws, the exception is logged and an empty string is returned.
            return STRINGS[17] + nameField.getText();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return "";
    }

    //ctor
    public NewProjectDialog() {
        try {
            refraction = RefractionContext.getInstance();
            this.configPath = refraction.getWorkingDirectory() + "" + STRINGS[10];
            // Must run before the fields are filled, because the values set into them below come
            // from this tree.
            parameters.read(this.configPath);

            getContentPane().setLayout(new BorderLayout());
            // Row counter for the grid: each addSimple call takes the next row, so the rows come
            // out as name, message, offset and length.
            int ixLine = 0;
            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget gridOptions = mainLayout.createGridLayoutWidget(3, 0);

            gridOptions.addSimple(ixLine++, new JLabel(STRINGS[13]), nameField);
            gridOptions.addSimple(ixLine++, new JLabel(STRINGS[5]), messageLabel);
            gridOptions.addSimple(ixLine++, new JLabel(STRINGS[20]), offsetField);
            gridOptions.addSimple(ixLine++, new JLabel(STRINGS[2]), lengthField);

            nameField.setText(parameters.string_get(STRINGS[8], STRINGS[12]));
            offsetField.setText(Double.toString(parameters.double_get(STRINGS[3], 1000.)));
            lengthField.setText(Double.toString(parameters.double_get(STRINGS[18], 1000.)));
            // The listener is attached only after the setText calls above, so loading the stored
            // name does not trigger validation. validateName is instead called once directly, just
            // before the dialog is shown.
            nameField.getDocument().addDocumentListener(this);
            LinearLayoutWidget panelButtons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            panelButtons.addStretch(10);
            panelButtons.addComponent(cancelButton, 0);
            panelButtons.addComponent(okButton, 0);
            panelButtons.addStretch(10);
            cancelButton.addActionListener(this);
            okButton.addActionListener(this);
            getContentPane().add(mainLayout, STRINGS[9]);
            getContentPane().add(panelButtons, STRINGS[6]);
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            // Widens the packed size by 200 pixels and keeps the packed height.
            setSize(getSize().width + 200, getSize().height);
            setTitle(STRINGS[15]);
            setLocationRelativeTo(null);
            validateName();
            // With APPLICATION_MODAL set, this call blocks until the dialog is disposed by
            // actionPerformed or by closing the window, so requestFocus runs only afterwards.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, which leaves cancelButton
     * disabled and shows a red message. For example, "ab" fails the length test, while "1abc"
     * passes the length test and, if isAlphaNumeric accepts it, fails the leading-digit test. Only
     * a name that passes all three checks enables cancelButton and gets a blue message containing
     * the name.
     */
    protected void validateName() {
        try {
            // Disabled first so that every early return below leaves it off.
            this.cancelButton.setEnabled(false);

            String enteredName = nameField.getText();
            String errorMessage = "";
            messageLabel.setText("");
            String infoMessage = "";

            if (enteredName.length() < 3) {
                errorMessage = STRINGS[16];
                messageLabel.setForeground(Color.red);
                messageLabel.setText(errorMessage);
                return;
            }

            if (!Tools_Strings.isAlphaNumeric(enteredName, true, false)) {
                errorMessage = STRINGS[4];
                messageLabel.setForeground(Color.red);
                messageLabel.setText(errorMessage);
                return;
            }

            if (Tools_Strings.startsWithNumber(enteredName)) {
                errorMessage = STRINGS[21];
                messageLabel.setForeground(Color.red);
                messageLabel.setText(errorMessage);
                return;
            }

            infoMessage = STRINGS[19] + enteredName;

            this.cancelButton.setEnabled(true);
            messageLabel.setForeground(Color.blue);
            messageLabel.setText(infoMessage);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Every insertion re-runs validateName, so the message and cancelButton follow each keystroke.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            validateName();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Deletions re-validate too, so shortening a name below three characters shows the error again
     * at once.
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        try {
            validateName();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Attribute changes also re-validate, so all three document notifications behave the same way.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        try {
            validateName();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Looks up the shared database connection. If the lookup throws, the exception is logged and
     * null is returned, so callers must handle null.
     */
    protected DatabaseConnection getConnection() {
        try {
            return RefractionContext.getInstance().getDatabaseConnection();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;

    }

    /**
     * Notifications from GenericObjectListener are accepted but ignored.
     */
    @Override
    public void handleGenericObjectListener(Object code, Object param) {
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == this.cancelButton) {
                this.accepted = true;
                dispose();
                return;
            }
            // Only the two buttons are registered with this listener, and any other source returns
            // without disposing.
            if (event.getSource() != okButton) {
                return;
            }
            // The OK path only closes the dialog. The text fields still hold their values, so the
            // getters can be read afterwards.
            this.dispose();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
