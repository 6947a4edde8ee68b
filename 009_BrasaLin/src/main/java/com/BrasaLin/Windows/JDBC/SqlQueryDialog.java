/*
 * A modal Swing dialog for choosing a table name or saved SQL text, editing it in one field, and
 * then either running statements built from it through a DatabaseConnection or handing it back to
 * the caller. Picking an entry in either list copies it into sqlTextField, and every edit there
 * rebuilds the generated statement fields through the document listener. In one mode those fields
 * hold create and drop statements with their own buttons; otherwise they hold a select statement.
 * Because the dialog is modal and the constructor calls setVisible itself, the constructor returns
 * only after the dialog is disposed, so callers read accepted and resultSql afterwards.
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SqlQueryDialog extends JDialog implements ActionListener, ListSelectionListener, ItemListener, DocumentListener, EchoSettings.TextReceiver {
	// XOR table applied, by character position modulo 7, to the encoded strings
	private static final int[] MASK = {74, 38, 74, 107, 110, 113, 84};

	/**
	 * Lookup table of decoded text, addressed by fixed index, used for labels, messages, storage
	 * keys, type names and SQL fragments.
	 */
	private static final String[] STRINGS;

	static {
		// Two blocks fill the 39 slots in turn; the count returned by the first block tells the
		// second where to start writing.
		String[] decoded = new String[39];
		int count = decodeBlock(decoded, 0, "", 8, 9); //$NON-NLS-1$
		decodeBlock(decoded, count, "", 20, 41); //$NON-NLS-1$
		STRINGS = decoded;
	}

	// A block is a run of segments; every segment after the first is preceded by a character holding its length
	private static int decodeBlock(String[] target, int count, String blob, int firstLength, int key) {
		int segmentLength = firstLength;
		int position = 0;
		while(true) {
			// The mask index restarts at zero for each segment, because index counts positions
			// within the current segment only.
			char[] chars = blob.substring(position, position + segmentLength).toCharArray();
			for(int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (key ^ MASK[index % 7]));
			}
			target[count++] = new String(chars).intern();
			position += segmentLength;
			// The block ends once a segment finishes exactly at the end of the blob; otherwise the
			// next character is read as a length.
			if(position >= blob.length()) {
				return count;
			}
			// The length character itself is skipped, so the next segment starts just after it.
			segmentLength = blob.charAt(position);
			position++;
		}
	}

	protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected JButton closeButton = new JButton(STRINGS[21]);

	/**
	 * tableNames is a fixed list of four entries, while queryNames is replaced on every
	 * loadQueries call; valueChanged indexes these lists with the list selection, so each must
	 * stay in step with its JList data.
	 */
	protected JList tableList = new JList();
	protected ArrayList<String> tableNames = new ArrayList<>();
	protected JList queryList = new JList();
	protected ArrayList<String> queryNames = new ArrayList<>();

	protected JTextField sqlTextField = new JTextField(""); //$NON-NLS-1$

	protected JTextField createSqlField = new JTextField(""); //$NON-NLS-1$
	protected JTextField dropSqlField = new JTextField(""); //$NON-NLS-1$
	protected JTextField selectSqlField = new JTextField(""); //$NON-NLS-1$
	protected JButton createButton = new JButton(STRINGS[26]);
	protected JButton dropButton = new JButton(STRINGS[19]);
	protected JCheckBox confirmCheckBox = new JCheckBox(STRINGS[15]);
	protected JButton selectButton = new JButton(STRINGS[8]);
	protected JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER); //$NON-NLS-1$

	protected GridLayoutWidget gridPanel = new GridLayoutWidget(3, null);
	protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

	protected DatabaseConnection queryRunner;
	protected String databaseType;
	/**
	 * Chooses the layout: create and drop controls when true, the select control when false; only
	 * the constructor sets it.
	 */
	protected boolean refractionMode = false;

	protected JButton runButton;
	protected boolean isSelectMode = false;
	protected boolean isUpdateMode = false;
	/**
	 * Re-entrancy guard for valueChanged, since clearing the other list's selection fires that
	 * method again.
	 */
	protected boolean selectionUpdating = false;

	/**
	 * Set only by accept; stays false if the dialog is closed any other way.
	 */
	public boolean accepted = false;
	public String resultSql = ""; //$NON-NLS-1$

	public SqlQueryDialog(String databaseType, Frame parentFrame, String title, DatabaseConnection queryRunner) {
		super(parentFrame, title, true);
		try {
			// Under this app type the mode flags are set only when the given connection is the
			// project's own connection.
			if(AppType.isRefraction()) {
				RefractionProject project = RefractionProject.getInstance();
				if(queryRunner == project.getConnection()) {
					isSelectMode = databaseType.equalsIgnoreCase(STRINGS[12]);
					isUpdateMode = databaseType.equalsIgnoreCase(STRINGS[0]);
					this.refractionMode = isSelectMode || isUpdateMode;
				}
			}
			// This check runs second, so under this app type its result replaces whatever the
			// previous block set.
			if(AppType.isVelocity()) {	
				isSelectMode = databaseType.equalsIgnoreCase(STRINGS[31]);
				isUpdateMode = databaseType.equalsIgnoreCase(STRINGS[3]);
				this.refractionMode = isSelectMode || isUpdateMode;
			}
			this.queryRunner = queryRunner;
			this.databaseType = databaseType;

			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(mainPanel, STRINGS[25]);

			tableNames.add(STRINGS[6]);
			tableNames.add(STRINGS[18]);
			tableNames.add(STRINGS[33]);
			tableNames.add(STRINGS[1]);

			mainPanel.createLabel(STRINGS[36], SwingConstants.LEFT, 0);

			    JScrollPane tablesScroller = new JScrollPane(tableList);
			    mainPanel.addComponent(tablesScroller, 10);
			    tableList.setListData(tableNames.toArray());
			    tableList.addListSelectionListener(this);
			    tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			mainPanel.createLabel(STRINGS[5], SwingConstants.LEFT, 0);
			mainPanel.addComponent(new JScrollPane(queryList), 20);
			queryList.setListData(queryNames.toArray());
			queryList.addListSelectionListener(this);
			queryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			mainPanel.createLabel(STRINGS[30], SwingConstants.LEFT, 0);
			mainPanel.addComponent(sqlTextField, 0);
			sqlTextField.getDocument().addDocumentListener(this);

			mainPanel.addComponent(gridPanel, 0);
			if(refractionMode) {
				gridPanel.addComponent(createSqlField, 0, 0, 1.0, 10.0);
				gridPanel.addComponent(createButton, 0, 1, 1.0, 0.0);
				gridPanel.addComponent(dropSqlField, 1, 0, 1.0, 10.0);
				gridPanel.addComponent(dropButton, 1, 1, 1.0, 0.0);
				gridPanel.addComponent(confirmCheckBox, 2, 1, 1.0, 0.0);
				// Confirmation starts switched on, so create and drop prompt first unless the user
				// clears it.
				confirmCheckBox.setSelected(true);
				gridPanel.addComponent(statusLabel, 2, 0, 1.0, 10.0);
				createButton.addActionListener(this);
				dropButton.addActionListener(this);
				createSqlField.setEditable(false);
				dropSqlField.setEditable(false);
			} else {
				gridPanel.addComponent(selectSqlField, 0, 0, 1.0, 10.0);
				gridPanel.addComponent(selectButton, 0, 1, 1.0, 0.0);
				gridPanel.addComponent(statusLabel, 1, 0, 1.0, 10.0);
				selectButton.addActionListener(this);
				selectSqlField.setEditable(false);
			}

			buttonPanel.addComponent(closeButton, 0);
			buttonPanel.addStretch(12);

			// The button is built by the panel with this dialog as its listener; actionPerformed
			// tells it apart by comparing the event source with this reference.
			this.runButton = buttonPanel.createButton(STRINGS[16], this, 0);
			closeButton.addActionListener(this);

			// Fills the query list before the dialog is shown.
			loadQueries();

			this.getContentPane().add(buttonPanel, STRINGS[17]);
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			this.setSize(950, 780);
			this.setLocationRelativeTo(null);
			// For a modal dialog this call blocks until the dialog is disposed.
			this.setVisible(true);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Replaces queryNames with the shared store's list and pushes it to the JList; on failure the
	 * old list stays.
	 */
	public void loadQueries() {
		try {
			queryNames = SharedApplicationData.singleton().getListSQL(STRINGS[4]);
			queryList.setListData(queryNames.toArray());
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void itemStateChanged(java.awt.event.ItemEvent e) {
	}

	public void valueChanged(ListSelectionEvent e) {
		try {
			// A nested call returns here without clearing the flag, so only the outermost call
			// resets it.
			if(selectionUpdating) {
				return;
			}
			selectionUpdating = true;
			if(e.getSource() == tableList) {
				int selected = tableList.getSelectedIndex();
				if(selected >= 0) {
					// Setting the text fires the document listener, which rebuilds the generated
					// statement fields.
					sqlTextField.setText(tableNames.get(selected));
				}
				queryList.clearSelection();
			}
			if(e.getSource() == queryList) {
				int selected = queryList.getSelectedIndex();
				if(selected >= 0) {
					sqlTextField.setText(queryNames.get(selected));
				}
				tableList.clearSelection();
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		// Reached even after a caught exception, so the guard cannot stay stuck on.
		selectionUpdating = false;
	}

	protected void executeCreate() {
		String message = ""; //$NON-NLS-1$
		try {
			// Any answer other than OK, including closing the prompt, cancels the statement.
			if(confirmCheckBox.isSelected()) {
				int action = JOptionPane.showConfirmDialog(this, STRINGS[34],
						STRINGS[35], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if(action != JOptionPane.OK_OPTION) {
					return;
				}
			}
			String sql = createSqlField.getText();
			// Runs whatever the read-only create field holds, which updateButtonStates built from
			// the main text.
			this.queryRunner.execute(sql);

			// Refresh the Refraction project after the create statement
			if(AppType.isRefraction()) {
				RefractionProject project = RefractionProject.getInstance();
				project.refreshAfterCreate();
			}
		} catch(Exception ex) {
			message = ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				// Failures are logged and shown in a fixed error dialog; the exception text is not
				// shown to the user.
				JOptionPane.showMessageDialog(null, STRINGS[9], STRINGS[10], JOptionPane.ERROR_MESSAGE);
			} catch(Exception ex2) {
				ExceptionMonitor.add(ex2);
			}
		}
	}

	/**
	 * Mirrors executeCreate with the drop field, its own prompt titles and the project's drop
	 * refresh.
	 */
	protected void executeDrop() {
		String message = ""; //$NON-NLS-1$
		try {
			if(confirmCheckBox.isSelected()) {
				int action = JOptionPane.showConfirmDialog(this, STRINGS[13],
						STRINGS[20], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if(action != JOptionPane.OK_OPTION) {
					return;
				}
			}
			String sql = dropSqlField.getText();
			this.queryRunner.execute(sql);

			// Refresh the Refraction project after the drop statement
			if(AppType.isRefraction()) {
				RefractionProject project = RefractionProject.getInstance();
				project.refreshAfterDrop();
			}
		} catch(Exception ex) {
			message = ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null, STRINGS[9], STRINGS[27], JOptionPane.ERROR_MESSAGE);
			} catch(Exception ex2) {
				ExceptionMonitor.add(ex2);
			}
		}
	}

	/**
	 * Runs the generated select statement without a confirmation prompt.
	 */
	protected void executeSelect() {
		String message = ""; //$NON-NLS-1$
		try {
			String sql = selectSqlField.getText();
			this.queryRunner.execute(sql);
		} catch(Exception ex) {
			message = ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null, STRINGS[7], STRINGS[22], JOptionPane.ERROR_MESSAGE);
			} catch(Exception ex2) {
				ExceptionMonitor.add(ex2);
			}
		}
	}

	/**
	 * Callback from an EchoSettings sender; the new text triggers the same regeneration as typing.
	 */
	@Override
	public void onTableSelected(EchoSettings sender, String tableName) {
		try {
			sqlTextField.setText(tableName);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Records the current text as the result and closes the dialog, which lets the blocked
	 * constructor return.
	 */
	public void accept() {
		try {
			this.accepted = true;
			this.resultSql = sqlTextField.getText();
			dispose();
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() == createButton) {
				executeCreate();
			} else if(e.getSource() == dropButton) {
				executeDrop();
			} else if(e.getSource() == selectButton) {
				// For one database type the select button returns the text to the caller instead
				// of running the statement.
				if(databaseType.equalsIgnoreCase(STRINGS[14])) {
					this.accept();
				} else {
					executeSelect();
				}


			} else if(e.getSource() == runButton) {
				// Null or empty text is ignored, so nothing blank is stored.
				String sql = this.sqlTextField.getText();
				if(sql == null) {
					return;
				}
				if(sql.length() < 1) {
					return;
				}
				// Stores the text in the shared SQL list, then reloads so the new entry appears in
				// the query list.
				SharedApplicationData.singleton().appendSQL(STRINGS[23], sql);
				loadQueries();
			} else if(e.getSource() == closeButton) {
				this.dispose();
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	/**
	 * Rebuilds both generated statements by prefixing the current text, then sets the buttons and
	 * status label.
	 */
	protected void updateButtonStates() {
		try {
			String sql = sqlTextField.getText();
			createSqlField.setText(STRINGS[38] + sql);
			dropSqlField.setText(STRINGS[37] + sql);
			// When the text starts with either prefix, both buttons are disabled and the status
			// turns red; otherwise both are enabled and it is blue.
			boolean enableCreate = Tools_Strings.startsWithIgnoreCase(sql, STRINGS[32]) || 
			Tools_Strings.startsWithIgnoreCase(sql, STRINGS[2]);
			dropButton.setEnabled(!enableCreate);
			createButton.setEnabled(!enableCreate);
			if(enableCreate) {
				statusLabel.setText(STRINGS[29]);
				statusLabel.setForeground(Color.red);
			} else {
				statusLabel.setText(STRINGS[11]);
				statusLabel.setForeground(Color.blue);
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Builds the select statement from a fixed prefix, the database type, a separator and the
	 * current text, and enables the select button each time.
	 */
	protected void updateSelectSql() {
		try {
			String table = sqlTextField.getText();
			selectSqlField.setText(STRINGS[24] + this.databaseType + STRINGS[28] + table);
			selectButton.setEnabled(true);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * All three document callbacks route to the same rebuild for the current mode; a setText call
	 * fires a removal and then an insertion, so the rebuild can run twice per change.
	 */
	public void insertUpdate(DocumentEvent e) {
		try {
			if(refractionMode) {
				updateButtonStates();
			} else {
				updateSelectSql();
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void removeUpdate(DocumentEvent e) {
		try {
			if(refractionMode) {
				updateButtonStates();
			} else {
				updateSelectSql();
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void changedUpdate(DocumentEvent e) {
		try {
			if(refractionMode) {
				updateButtonStates();
			} else {
				updateSelectSql();
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
