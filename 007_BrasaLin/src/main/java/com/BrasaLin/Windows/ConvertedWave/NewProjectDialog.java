/*
 * Modal dialog that collects a project name, offset and spacing, pre-filled from a parameter file
 * in the current project's directory. While the user types, the name is re-validated and OK is
 * enabled only for a valid name. Because the dialog is application-modal, the constructor blocks
 * at setVisible until OK or Cancel disposes it. The caller then reads accepted and the getters,
 * which parse the field text at call time.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;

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

/**
 * Queries the user for convertedwave project settings
 * and closes this dialog when confirmed or cancelled
 */
public class NewProjectDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, DocumentListener {
    protected RefractionProject   context;

    /**
     * Button captions, field defaults and labels all come from the static strings table, which is
     * filled before any instance is built.
     */
    protected JButton           cancelButton = new JButton(strings[1]);
    protected JButton           okButton     = new JButton(strings[21]);
    protected JTextField        nameField    = new JTextField(strings[4]);
    /**
     * A single space rather than empty text keeps the label's row height when pack() runs, which
     * happens before validateName first clears it.
     */
    protected JLabel            statusLabel  = new JLabel(" ");
    protected JTextField        offsetField  = new JTextField(strings[10]);
    protected JTextField        spacingField = new JTextField(strings[7]);
    protected String            configPath;
    protected ParameterTree parameterTree = new ParameterTree();
    /**
     * Becomes true only through the OK branch of actionPerformed; Cancel and the window's close
     * button both leave it false.
     */
    public boolean accepted = false;
    public double getOffsetField() {
        // The text is parsed through Tools_Widget.extractDouble with the three bounds shown; the
        // spacing getter uses the same helper with its own values.
        return Tools_Widget.extractDouble(offsetField, -20000, -20000, 100000);
    }
    public double getSpacingField() {
        return Tools_Widget.extractDouble(spacingField, 1000, 100, 20000);
    }
    public String getProjectName() {
        // Prefixes a fixed table string to the raw field text; if anything throws, the error is
        // logged and an empty string is returned instead.
        try { return strings[3] + nameField.getText(); } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
        return "";
    }

    public NewProjectDialog() {
        try {
            // get the current project and the config path
            context = RefractionProject.getInstance();
            // Settings are read from and addressed relative to the current project instance, so
            // they follow whichever project is active.
            configPath = context.getDirectory() + "" + strings[13];

            // load the last settings
            parameterTree.read(configPath);

            // create layout
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget linear = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget grid = linear.createGridLayoutWidget(3, 0);
            int gridRow = 0;
            // The post-increment gives each label/field pair its own row, 0 to 3, in the order
            // added.
            grid.addSimple(gridRow++, new JLabel(strings[5]), nameField);
            grid.addSimple(gridRow++, new JLabel(strings[8]), statusLabel);
            grid.addSimple(gridRow++, new JLabel(strings[15]), offsetField);
            grid.addSimple(gridRow++, new JLabel(strings[12]), spacingField);
            nameField.setText(parameterTree.string_get(strings[9], strings[17]));
            // Double.toString always writes a decimal point, so a stored value of 1000 appears in
            // the field as "1000.0".
            offsetField.setText(Double.toString(parameterTree.double_get(strings[0], 1000)));
            spacingField.setText(Double.toString(parameterTree.double_get(strings[20], 1000)));
            // Only the name field is watched; offset and spacing are not checked until the caller
            // parses them.
            nameField.getDocument().addDocumentListener(this);

            // layout buttons
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // Equal stretch weights on both sides keep the two buttons between them centred.
            buttonLayout.addStretch(10);
            buttonLayout.addComponent(okButton, 0);
            buttonLayout.addComponent(cancelButton, 0);
            buttonLayout.addStretch(10);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // display panels
            getContentPane().add(linear, strings[14]);
            getContentPane().add(buttonLayout, strings[18]);

            // show window
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window disposes it without touching accepted, so it counts the same as
            // Cancel.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            final int delta = 200;
            // Widens the packed size by 200 pixels and keeps the packed height, e.g. a
            // 300-pixel-wide pack becomes 500 wide.
            setSize(getSize().width + delta, getSize().height);
            setTitle(strings[6]);
            setLocationRelativeTo(null);
            // Runs once before showing, so a loaded name that is invalid (e.g. two letters) starts
            // with OK disabled.
            validateName();
            // For an application-modal dialog this call blocks until dispose(), so the constructor
            // only returns after the user closes it.
            setVisible(true);
            requestFocus();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }
    /**
     * Disables OK first, then stops at the first failed check with a red message, so OK is
     * re-enabled only when every check passes. The checks run in order: at least 3 characters, the
     * alphanumeric test, then not starting with a digit. For example, "ab" fails on length, while
     * "1abc" passes the length check and, if the alphanumeric test accepts it, fails on its
     * leading digit.
     */
    protected void validateName() {
        try {
            final int minLength     = 3;
            okButton.setEnabled(false);
            String status = "";
            String name = nameField.getText();
            statusLabel.setText("");
            if (name.length() < minLength) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[2]);
                return;
            }
            if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[11]);
                return;
            }
            if (Tools_Strings.startsWithNumber(name)) {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[19]);
                return;
            }
            // On success the status shows a fixed prefix plus the name in blue.
            status = strings[16] + name;
            okButton.setEnabled(true);
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(status);
        } catch (Exception exception) {ExceptionMonitor.add(exception);}
    }

    /**
     * Gives notification that there was an insert into the document. The range
     * given by the DocumentEvent bounds the freshly inserted region.
     *
     * @param e the document event
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            // Each insert, removal or attribute change triggers the same full revalidation, so OK
            // always reflects the current text.
            validateName();
        } catch (Exception exception){ExceptionMonitor.add(exception);}
    }

    /**
     * Gives notification that a portion of the document has been removed. The
     * range is given in terms of what the view last saw (that is, before
     * updating sticky positions).
     *
     * @param e the document event
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        try { validateName(); } catch (Exception exception){ExceptionMonitor.add(exception);}
    }

    /**
     * Gives notification that an attribute or set of attributes changed.
     *
     * @param e the document event
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        try { validateName(); } catch (Exception exception){ExceptionMonitor.add(exception);}
    }
    protected Database getConnection() {
        try {
            // Returns the active project's database, or null after logging if the lookup throws.
            return RefractionProject.getInstance().getDatabase();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
        return null;
    }
    @Override
    public void handleGenericObjectListener(Object sender, Object param) {

    }
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // The do/while(false) lets break skip the remaining source checks once one matches.
            do {
                if (e.getSource() == okButton) {
                    // Set before dispose() so it is already true when the blocked constructor
                    // returns to the caller.
                    this.accepted = true;
                    dispose();
                    break;
                }
                if (e.getSource() == cancelButton) {
                    dispose();
                    break;
                }
            } while (false);
        } catch (Exception exception) {ExceptionMonitor.add(exception);}
    }
    /**
     * Built once per class load by the static block below and shared by every instance.
     */
    private static final String[] strings;
    static {
        // decodes the string table, stored in two encoded parts
        String[] decoded = new String[22];
        int index = 0;
        String str = "";
        int length = str.length();
        int blockSize = 5;
        int offset = -1;
        int key = 33;
        boolean secondPart = false;
        while (true) {
            offset++;
            // Each block is taken from just after the current offset; the character that follows a
            // block gives the length of the next one.
            char[] chars = str.substring(offset, offset + blockSize).toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 102;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                // Each character is XORed with the key combined with a mask that cycles every 7
                // positions.
                chars[position] = (char) (chars[position] ^ (key ^ mask));
            }
            decoded[index++] = new String(chars).intern();
            offset += blockSize;
            if (offset < length) {
                blockSize = str.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            // After the first part is exhausted, the loop restarts once with a second part, its
            // own block size and key, then stops.
            str = "";
            length = str.length();
            blockSize = 6;
            offset = -1;
            key = 42;
            secondPart = true;
        }
        strings = decoded;
    }
}
