/*
 * Shows a modal dialog for building an SQL statement, executing it through the given
 * DatabaseConnection, and handing it back to the caller. Text reaches the sqlText field from the
 * fixed column list, the saved-query list or onQuerySelected. Each edit fires the document
 * listeners, which rebuild either the two run fields (refraction mode) or the preview field, and
 * the buttons then execute those built strings. The constructor blocks in setVisible until the
 * dialog is disposed, so callers read accepted and selectedSql after it returns. Several branches
 * also depend on whether SessionStrings.get() returns null.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SqlQueryDialog 
	extends JDialog 
	implements 
		ActionListener,
		ListSelectionListener,
		ItemListener,
		DocumentListener,
		QueryTarget.TextReceiver {
	static {
		// Holds all 39 decoded labels that the rest of the class indexes by position; the array is
		// published to the static final labels field only after both blobs are read.
		String[] strings = new String[39];
		int intCount = 0;
		// decodes the label table from two encoded blobs; every entry after the first
		// of a blob is preceded by one character holding its length
		String stringFile = "";
		int fileLength = stringFile.length();
		int iterCount = 40;
		int pos = -1;
		int code = 25;
		boolean secondFile = false;
		while (true) {
			pos++;
			String subString = stringFile.substring(pos, pos + iterCount);
			char[] letters = subString.toCharArray();
			int lim = letters.length;
			for (int z = 0; z < lim; z++) {
				int mask;
				// Each character is XORed with the blob's key combined with one of seven masks,
				// chosen by the character's position within the entry modulo 7.
				switch (z % 7) {
					case 0: mask = 120; break;
					case 1: mask = 48; break;
					case 2: mask = 21; break;
					case 3: mask = 9; break;
					case 4: mask = 70; break;
					case 5: mask = 109; break;
					default: mask = 4; break;
				}
				letters[z] = (char) (letters[z] ^ (code ^ mask));
			}
			strings[intCount++] = new String(letters).intern();
			pos = pos + iterCount;
			// While characters remain, the character just past the current entry gives the next
			// entry's length; otherwise the loop switches to the second blob once, then stops.
			if (pos < fileLength) {
				iterCount = stringFile.charAt(pos);
				continue;
			}
			if (secondFile) {
				break;
			}
			stringFile = "";
			fileLength = stringFile.length();
			iterCount = 8;
			pos = -1;
			code = 49;
			secondFile = true;
		}
		labels = strings;
	}
    protected JButton appendButton;
    protected boolean isDbTypeOne;
    protected boolean isDbTypeTwo;
    protected boolean updating;
    public boolean accepted;
    public String selectedSql;

    public SqlQueryDialog(String type, Frame frame, String key, DatabaseConnection connection) {
        // Passing true makes the dialog modal, so the setVisible(true) call at the end of this
        // constructor does not return until the dialog is disposed.
        super(frame, key, true);
        String[] sessionStrings = SessionStrings.get();
        this.closeButton = new JButton(labels[28]);
        this.columnList = new JList<>();
        this.columnNames = new ArrayList<>();
        this.savedQueryList = new JList<>();
        this.savedQueries = new ArrayList<>();
        this.sqlText = new JTextField("");
        this.refractionTextField = new JTextField("");
        this.velocityTextField = new JTextField("");
        this.previewField = new JTextField("");
        this.runRefractionButton = new JButton(labels[9]);
        this.runVelocityButton = new JButton(labels[7]);
        this.confirmCheckBox = new JCheckBox(labels[15]);
        this.saveButton = new JButton(labels[21]);
        this.statusLabel = new JLabel(" ", 0);
        this.gridPanel = new GridLayoutWidget(3, null);
        this.mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
        this.refractionMode = false;
        this.accepted = false;
        this.selectedSql = "";
        this.updating = false;
        this.isDbTypeOne = false;
        this.isDbTypeTwo = false;
        // If any step below throws, the exception is only recorded, and the dialog may then never
        // be shown.
        try {
            // Refraction mode needs a matching type; in a refraction application it also needs the
            // connection to be the project's own. If both application checks pass, the velocity
            // comparison runs last and its result wins.
            if (AppType.isRefraction()) {
                RefractionProject project = RefractionProject.getInstance();
                if (connection == project.getConnection()) {
                    this.isDbTypeOne = type.equalsIgnoreCase(labels[24]);
                    this.isDbTypeTwo = type.equalsIgnoreCase(labels[37]);
                    this.refractionMode = this.isDbTypeOne || this.isDbTypeTwo;
                }
            }
            if (AppType.isVelocity()) {
                this.isDbTypeOne = type.equalsIgnoreCase(labels[16]);
                this.isDbTypeTwo = type.equalsIgnoreCase(labels[3]);
                this.refractionMode = this.isDbTypeOne || this.isDbTypeTwo;
            }
            this.sqlExecutor = connection;
            this.applicationMode = type;
            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(this.mainPanel, labels[23]);
            // These four fixed entries fill the first list; picking one copies its text into
            // sqlText.
            this.columnNames.add(labels[17]);
            this.columnNames.add(labels[12]);
            this.columnNames.add(labels[10]);
            this.columnNames.add(labels[5]);
            this.mainPanel.createLabel(labels[8], 2, 0);
            this.mainPanel.addComponent(new JScrollPane(this.columnList), 10);
            this.columnList.setListData(this.columnNames.toArray());
            this.columnList.addListSelectionListener(this);
            // Mode 0 is single selection, so getSelectedIndex in valueChanged names the only
            // chosen row.
            this.columnList.setSelectionMode(0);
            this.mainPanel.createLabel(labels[14], 2, 0);
            this.mainPanel.addComponent(new JScrollPane(this.savedQueryList), 20);
            this.savedQueryList.setListData(this.savedQueries.toArray());
            this.savedQueryList.addListSelectionListener(this);
            this.savedQueryList.setSelectionMode(0);
            this.mainPanel.createLabel(labels[6], 2, 0);
            this.mainPanel.addComponent(this.sqlText, 0);
            this.sqlText.getDocument().addDocumentListener(this);
            this.mainPanel.addComponent(this.gridPanel, 0);
            // In refraction mode the grid holds three rows: refraction field and button, velocity
            // field and button, then the status label with the confirm checkbox, which starts
            // ticked.
            if (this.refractionMode) {
                this.gridPanel.addComponent(this.refractionTextField, 0, 0, 1.0, 10.0);
                this.gridPanel.addComponent(this.runRefractionButton, 0, 1, 1.0, 0.0);
                this.gridPanel.addComponent(this.velocityTextField, 1, 0, 1.0, 10.0);
                this.gridPanel.addComponent(this.runVelocityButton, 1, 1, 1.0, 0.0);
                this.gridPanel.addComponent(this.confirmCheckBox, 2, 1, 1.0, 0.0);
                this.confirmCheckBox.setSelected(true);
                this.gridPanel.addComponent(this.statusLabel, 2, 0, 1.0, 10.0);
                this.runRefractionButton.addActionListener(this);
                this.runVelocityButton.addActionListener(this);
                this.refractionTextField.setEditable(false);
                this.velocityTextField.setEditable(false);
            }
            // The preview row is added when refraction mode is off, and also in refraction mode
            // when SessionStrings.get() returns non-null.
            if (!this.refractionMode || sessionStrings != null) {
                this.gridPanel.addComponent(this.previewField, 0, 0, 1.0, 10.0);
                this.gridPanel.addComponent(this.saveButton, 0, 1, 1.0, 0.0);
                this.gridPanel.addComponent(this.statusLabel, 1, 0, 1.0, 10.0);
                this.saveButton.addActionListener(this);
                this.previewField.setEditable(false);
            }
            // buttonBar is a field initializer, so it already exists here; field initializers run
            // after super() and before this body.
            this.buttonBar.addComponent(this.closeButton, 0);
            this.buttonBar.addStretch(12);
            this.appendButton = this.buttonBar.createButton(labels[25], this, 0);
            this.closeButton.addActionListener(this);
            this.loadSavedQueries();
            this.getContentPane().add(this.buttonBar, labels[11]);
            // Constant 2 is DISPOSE_ON_CLOSE: closing the window disposes the dialog without
            // setting accepted.
            this.setDefaultCloseOperation(2);
            this.setSize(950, 780);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Replaces savedQueries with the list stored under labels[32] and refreshes the JList, so list
     * indexes stay aligned with savedQueries for valueChanged.
     */
    public void loadSavedQueries() {
        try {
            this.savedQueries = SharedApplicationData.singleton().getListSQL(labels[32]);
            this.savedQueryList.setListData(this.savedQueries.toArray());
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            // The updating flag stops re-entry: clearSelection on the other list fires this
            // listener again. For example, picking row 2 of columnList sets sqlText to
            // columnNames[2], clears savedQueryList, and that second event returns here at once.
            if (this.updating) {
                return;
            }
            this.updating = true;
            // An index of -1 means the selection was cleared, and sqlText is then left unchanged.
            int index = -1;
            if (e.getSource() == this.columnList) {
                index = this.columnList.getSelectedIndex();
                try {
                    if (index >= 0) {
                        this.sqlText.setText(this.columnNames.get(index));
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                this.savedQueryList.clearSelection();
            }
            if (e.getSource() == this.savedQueryList) {
                index = this.savedQueryList.getSelectedIndex();
                try {
                    if (index >= 0) {
                        this.sqlText.setText(this.savedQueries.get(index));
                    }
                }
                catch (Exception ex) {
                    throw ex;
                }
                this.columnList.clearSelection();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // Reset outside the try, so a failure during the update cannot leave both lists ignoring
        // selections.
        this.updating = false;
    }

    /**
     * Executes the built refraction text, first asking for confirmation when the checkbox is
     * ticked.
     */
    protected void runRefraction() {
        String message = "";
        try {
            if (this.confirmCheckBox.isSelected()) {
                // Option type 2 shows OK and Cancel; any result other than 0 (OK) aborts without
                // executing.
                int result = JOptionPane.showConfirmDialog(this, labels[18], labels[34], 2, 2, null);
                if (result != 0) {
                    return;
                }
            }
            String text = this.refractionTextField.getText();
            try {
                this.sqlExecutor.execute(text);
                // The project data is reloaded only after a successful execute and only in a
                // refraction application.
                if (AppType.isRefraction()) {
                    RefractionProject project = RefractionProject.getInstance();
                    project.reloadRefraction();
                }
            }
            catch (Exception ex) {
                throw ex;
            }
        }
        catch (Exception ex) {
            // Any failure in the confirm, execute or reload steps ends here, where it is recorded
            // and an error dialog is shown.
            message = ex.getMessage();
            ExceptionMonitor.add(ex);
            try {
                JOptionPane.showMessageDialog(null, labels[27], labels[26], 0);
            }
            catch (Exception ee) {
                ExceptionMonitor.add(ee);
            }
        }
    }

    /**
     * Same flow as runRefraction but for the velocity field; in a refraction application the
     * project reloads its velocity data after success.
     */
    protected void runVelocity() {
        String message = "";
        try {
            if (this.confirmCheckBox.isSelected()) {
                int result = JOptionPane.showConfirmDialog(this, labels[2], labels[22], 2, 2, null);
                if (result != 0) {
                    return;
                }
            }
            String text = this.velocityTextField.getText();
            try {
                this.sqlExecutor.execute(text);
                if (AppType.isRefraction()) {
                    RefractionProject project = RefractionProject.getInstance();
                    project.reloadVelocity();
                }
            }
            catch (Exception ex) {
                throw ex;
            }
        }
        catch (Exception ex) {
            message = ex.getMessage();
            ExceptionMonitor.add(ex);
            try {
                JOptionPane.showMessageDialog(null, labels[0], labels[13], 0);
            }
            catch (Exception ee) {
                ExceptionMonitor.add(ee);
            }
        }
    }

    /**
     * Runs the built preview text directly, with no confirmation step, reporting failures in an
     * error dialog.
     */
    protected void runPreview() {
        String message = "";
        try {
            String text = this.previewField.getText();
            this.sqlExecutor.execute(text);
        }
        catch (Exception ex) {
            message = ex.getMessage();
            ExceptionMonitor.add(ex);
            try {
                JOptionPane.showMessageDialog(null, labels[27], labels[38], 0);
            }
            catch (Exception ee) {
                ExceptionMonitor.add(ee);
            }
        }
    }

    //QueryTarget.TextReceiver
    @Override
    public void onQuerySelected(QueryTarget sender, String sql) {
        try {
            // Setting the text fires the document listeners, so run and preview fields are rebuilt
            // from the received SQL.
            this.sqlText.setText(sql);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Records the current SQL and disposes the dialog, which releases the modal constructor call
     * so the caller can read accepted and selectedSql.
     */
    public void acceptDialog() {
        try {
            this.accepted = true;
            this.selectedSql = this.sqlText.getText();
            this.dispose();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String[] sessionStrings = SessionStrings.get();
        try {
            if (e.getSource() == this.runRefractionButton) {
                this.runRefraction();
                return;
            }
            if (e.getSource() == this.runVelocityButton) {
                this.runVelocity();
                return;
            }
            // When applicationMode matches labels[20] the save button first accepts the dialog;
            // with a null SessionStrings.get() it stops there, otherwise it also executes the
            // preview text. In any other mode it only executes the preview.
            if (e.getSource() == this.saveButton) {
                try {
                    if (this.applicationMode.equalsIgnoreCase(labels[20])) {
                        this.acceptDialog();
                        if (sessionStrings == null) {
                            return;
                        }
                    }
                    this.runPreview();
                    return;
                }
                catch (Exception ex) {
                    throw ex;
                }
            }
            if (e.getSource() == this.appendButton) {
                // Empty or null text is not stored; otherwise the SQL is appended under labels[1]
                // and the saved list is reloaded from labels[32].
                String sqlTextContent = this.sqlText.getText();
                if (sqlTextContent == null) {
                    return;
                }
                if (sqlTextContent.length() < 1) {
                    return;
                }
                SharedApplicationData.singleton().appendSQL(labels[1], sqlTextContent);
                this.loadSavedQueries();
            }
            // Closing only disposes, so accepted stays false and selectedSql stays empty.
            if (e.getSource() == this.closeButton) {
                this.dispose();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Rebuilds both run fields as a fixed prefix followed by the current SQL, and disables both
     * run buttons while the SQL begins, case-insensitively, with either of two label prefixes.
     */
    protected void updateButtons() {
        String[] sessionStrings = SessionStrings.get();
        try {
            String sqlTextContent = this.sqlText.getText();
            this.refractionTextField.setText(labels[35] + sqlTextContent);
            this.velocityTextField.setText(labels[33] + sqlTextContent);
            boolean invalidate = Tools_Strings.startsWithIgnoreCase(sqlTextContent, labels[36]) || Tools_Strings.startsWithIgnoreCase(sqlTextContent, labels[4]);
            try {
                this.runVelocityButton.setEnabled(!invalidate);
                this.runRefractionButton.setEnabled(!invalidate);
                if (invalidate) {
                    this.statusLabel.setText(labels[31]);
                    this.statusLabel.setForeground(Color.red);
                    // With a null SessionStrings.get(), the red warning stays; otherwise execution
                    // falls through and the status is overwritten in blue.
                    if (sessionStrings == null) {
                        return;
                    }
                }
                this.statusLabel.setText(labels[29]);
                this.statusLabel.setForeground(Color.blue);
            }
            catch (Exception ex) {
                throw ex;
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * The preview text is labels[30], then applicationMode, then labels[19], then the SQL; the
     * save button is enabled on each edit.
     */
    protected void updatePreview() {
        try {
            String sqlTextContent = this.sqlText.getText();
            this.previewField.setText(labels[30] + this.applicationMode + labels[19] + sqlTextContent);
            this.saveButton.setEnabled(true);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        String[] sessionStrings = SessionStrings.get();
        try {
            if (this.refractionMode) {
                this.updateButtons();
                if (sessionStrings == null) {
                    return;
                }
            }
            this.updatePreview();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        String[] sessionStrings = SessionStrings.get();
        try {
            if (this.refractionMode) {
                this.updateButtons();
                if (sessionStrings == null) {
                    return;
                }
            }
            this.updatePreview();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        String[] sessionStrings = SessionStrings.get();
        try {
            if (this.refractionMode) {
                this.updateButtons();
                if (sessionStrings == null) {
                    return;
                }
            }
            this.updatePreview();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected JButton closeButton;
    protected JList columnList;
    /**
     * Fixed entries shown in columnList, in the same order, so a list index selects the matching
     * string.
     */
    protected ArrayList<String> columnNames;
    protected JList savedQueryList;
    /**
     * Mirrors savedQueryList; replaced on each loadSavedQueries call.
     */
    protected ArrayList<String> savedQueries;
    protected JTextField sqlText;
    protected JTextField refractionTextField;
    protected JTextField velocityTextField;
    protected JTextField previewField;
    protected JButton runRefractionButton;
    protected JButton runVelocityButton;
    protected JCheckBox confirmCheckBox;
    protected JButton saveButton;
    protected JLabel statusLabel;
    protected GridLayoutWidget gridPanel;
    protected LinearLayoutWidget mainPanel;
    protected LinearLayoutWidget buttonBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    /**
     * Set once in the constructor; it decides which grid rows exist and which fields the document
     * listeners refresh.
     */
    protected boolean refractionMode;
    protected DatabaseConnection sqlExecutor;
    /**
     * The type string passed to the constructor; it is compared in actionPerformed and written
     * into the preview text.
     */
    protected String applicationMode;

    private static final String[] labels;
}
