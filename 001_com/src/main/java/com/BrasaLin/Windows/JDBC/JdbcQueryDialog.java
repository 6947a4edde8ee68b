/*
 * A modal dialog in which the user picks a name from a fixed table list or a saved query list,
 * edits it in a name field, and runs SQL built from that name through a database connection.
 * Selecting an entry in either list copies it into the name field and clears the other list. Each
 * edit of the field rebuilds the SQL text: the paired preview and update fields in refraction
 * mode, or the single statement field otherwise. Buttons run that text through the executor,
 * append the name to the shared saved list, or close the dialog. All labels, mode names and SQL
 * prefixes are read from the static string table by index, and every handler passes its exceptions
 * to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class JdbcQueryDialog extends JDialog implements ActionListener, ListSelectionListener, ItemListener, DocumentListener, ValueChooser.Listener {

	protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	/**
	 * Created in the constructor by createButton, so it is null before then; actionPerformed
	 * identifies it by comparing the event source.
	 */
	protected JButton appendButton;
	protected JButton cancelButton = new JButton(obfuscationStrings[29]);
	/**
	 * Backed by tableNames, which the constructor fills with four fixed entries, so a selected
	 * index maps directly into that list.
	 */
	protected JList tableList = new JList();
	protected ArrayList<String> tableNames = new ArrayList<String>();
	protected JList queryList = new JList();
	/**
	 * Replaced as a whole by refreshQueryList together with the list data, so queryList indices
	 * stay aligned with this list.
	 */
	protected ArrayList<String> queryNames = new ArrayList<String>();
	protected JTextField nameField = new JTextField("");
	/**
	 * Read-only; validateInput fills it and runQuery executes its text verbatim.
	 */
	protected JTextField sqlPreviewField = new JTextField("");
	/**
	 * Read-only; validateInput fills it and runUpdate executes its text verbatim.
	 */
	protected JTextField updateSqlField = new JTextField("");
	/**
	 * Read-only; updatePreview fills it and runStatement executes its text.
	 */
	protected JTextField statementField = new JTextField("");
	protected JButton updateButton = new JButton(obfuscationStrings[16]);
	protected JButton deleteButton = new JButton(obfuscationStrings[1]);
	/**
	 * Selected by default only in the refraction layout; while it is selected, runQuery and
	 * runUpdate ask for OK/Cancel before executing.
	 */
	protected JCheckBox confirmCheckBox = new JCheckBox(obfuscationStrings[37]);
	protected JButton runStatementButton = new JButton(obfuscationStrings[5]);
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	protected GridLayoutWidget gridPanel = new GridLayoutWidget(3, null);
	
	protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	
	protected com.BrasaLin.JDBC.DatabaseConnection executor;
	/**
	 * Compared against a table entry in actionPerformed, and embedded in the statement text by
	 * updatePreview.
	 */
	protected String mode;
	
	/**
	 * True only when the app-type check passes and the mode matches one of two table entries; it
	 * selects the layout and the document-handler path.
	 */
	protected boolean refractionMode = false;
	
	protected boolean matchesFirst = false;
	protected boolean matchesSecond = false;

	/**
	 * Reentrancy guard, because clearing the other list's selection fires valueChanged again; the
	 * nested call returns at once.
	 */
	protected boolean updating = false;
	
	/**
	 * Public outputs read by the caller after the modal dialog closes; result stays empty unless
	 * accept ran.
	 */
	public boolean confirmed = false;
	public String result = "";

	/**
	 * Filled once by the static block and indexed everywhere for display text, mode names and SQL
	 * prefixes.
	 */
	private static final String[] obfuscationStrings;

	// Decodes the string table.
	static {
		String[] decoded = new String[39];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = 'N';
		int position = -1;
		outer: while (true) {
			int key = 99;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int phase = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (phase) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								obfuscationStrings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\f';
								position = -1;
								break;
						}
						key = 126;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						phase = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 17;
							break;
						case 1:
							mask = 126;
							break;
						case 2:
							mask = 78;
							break;
						case 3:
							mask = 5;
							break;
						case 4:
							mask = 126;
							break;
						case 5:
							mask = 76;
							break;
						default:
							mask = 122;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	public JdbcQueryDialog(String inputMode, java.awt.Frame owner, String title, com.BrasaLin.JDBC.DatabaseConnection inputExecutor) {
		// Passing true makes the dialog modal, so setVisible(true) at the end blocks until dispose
		// and the caller can read confirmed and result as soon as construction returns.
		super(owner, title, true);
		// When debug mode is on, the statement controls are added even in refraction mode.
		boolean inDebugger = FeatureFlags.isDebugMode();
		String[] strings = obfuscationStrings;
		try {
			// Under the refraction app type, refraction mode needs the model's own connection
			// (compared by identity). The velocity check needs only the mode name, and because it
			// runs second it overrides the first result when both types report true.
			if (AppType.isRefraction()) {
				if (inputExecutor == com.BrasaLin.Refraction.RefractionModel2.getInstance().getDatabaseConnection()) {
					matchesFirst = inputMode.equalsIgnoreCase(strings[34]);
					matchesSecond = inputMode.equalsIgnoreCase(strings[33]);
					refractionMode = matchesFirst || matchesSecond;
                }
            }
			if (AppType.isVelocity()) {
				matchesFirst = inputMode.equalsIgnoreCase(strings[10]);
				matchesSecond = inputMode.equalsIgnoreCase(strings[11]);
				refractionMode = matchesFirst || matchesSecond;
            }
			
			executor = inputExecutor;
			mode = inputMode;
			
			getContentPane().setLayout(new java.awt.BorderLayout());
			getContentPane().add(mainPanel, strings[17]);
			
			tableNames.add(strings[6]);
			tableNames.add(strings[0]);
			tableNames.add(strings[18]);
			tableNames.add(strings[12]);
					
			mainPanel.createLabel(strings[14], 2, 0);
			mainPanel.addComponent(new JScrollPane(tableList), 10);
			tableList.setListData(tableNames.toArray());
			tableList.addListSelectionListener(this);
			tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			mainPanel.createLabel(strings[24], 2, 0);
			mainPanel.addComponent(new JScrollPane(queryList), 20);
			queryList.setListData(queryNames.toArray());
			queryList.addListSelectionListener(this);
			queryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			mainPanel.createLabel(strings[15], 2, 0);
			mainPanel.addComponent(nameField, 0);

			nameField.getDocument().addDocumentListener(this);
			
			mainPanel.addComponent(gridPanel, 0);
			// The refraction layout holds the read-only preview and update SQL with their buttons,
			// the confirmation box and the status label.
			if (refractionMode) {
				gridPanel.addComponent(sqlPreviewField, 0, 0, 1.0f, 10.0f);
				gridPanel.addComponent(updateButton, 0, 1, 1.0f, 0.0f);
				gridPanel.addComponent(updateSqlField, 1, 0, 1.0f, 10.0f);
				gridPanel.addComponent(deleteButton, 1, 1, 1.0f, 0.0f);
				gridPanel.addComponent(confirmCheckBox, 2, 1, 1.0f, 0.0f);
				confirmCheckBox.setSelected(true);
				gridPanel.addComponent(statusLabel, 2, 0, 1.0f, 10.0f);
				updateButton.addActionListener(this);
				deleteButton.addActionListener(this);
				sqlPreviewField.setEditable(false);
				updateSqlField.setEditable(false);
			}
			// The plain layout holds the read-only statement with its run button and the status
			// label.
			if (!refractionMode || inDebugger) {
				gridPanel.addComponent(statementField, 0, 0, 1.0f, 10.0f);
				gridPanel.addComponent(runStatementButton, 0, 1, 1.0f, 0.0f);
				gridPanel.addComponent(statusLabel, 1, 0, 1.0f, 10.0f);
				runStatementButton.addActionListener(this);
				statementField.setEditable(false);
			}

			buttonPanel.addComponent(cancelButton, 0);
			buttonPanel.addStretch(10 + 2);
			appendButton = buttonPanel.createButton(strings[4], this, 0);						
			cancelButton.addActionListener(this);
			// Loaded before the dialog is shown, so saved entries are visible at once.
			refreshQueryList();
			getContentPane().add(buttonPanel, strings[26]);
			
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(950, 780);
			setLocationRelativeTo(null);
			setVisible(true);
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Fetches the saved list under a fixed table key and replaces both the backing list and the
	 * displayed data, so valueChanged indices stay consistent.
	 */
	public void refreshQueryList() {
		String[] strings = obfuscationStrings;
		try {
			queryNames = SharedApplicationData.singleton().getListSQL(strings[22]);
			queryList.setListData(queryNames.toArray());
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent inputEvent) {
	}
	
	/**
	 * Example: clicking table entry 2 puts tableNames.get(2) in the name field, which fires the
	 * document listener and rebuilds the SQL; clearing queryList then re-enters this method and
	 * returns at once through the flag.
	 */
	@Override
	public void valueChanged(ListSelectionEvent arg0) {
		try {
			if (updating) {
				return;
			}
			updating = true;
			if (arg0.getSource() == tableList) {
				int index = tableList.getSelectedIndex();
				if (index >= 0) {
					nameField.setText(tableNames.get(index));
				}
				queryList.clearSelection();
			}
			if (arg0.getSource() == queryList) {
				int index = queryList.getSelectedIndex();
				if (index >= 0) {
					nameField.setText(queryNames.get(index));
				}
				tableList.clearSelection();
			}
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
		}
		// Reset outside the try so an exception cannot leave selection handling disabled.
		updating = false;
	}
	
	/**
	 * Runs the preview field's SQL. Cancelling the confirmation executes nothing, and the
	 * refraction model is refreshed only after a successful execute under the refraction app type.
	 */
	protected void runQuery() {
		String[] strings = obfuscationStrings;
		String exceptionString = "";
		try {
			if (confirmCheckBox.isSelected()) {
				int confirm = JOptionPane.showConfirmDialog(this, strings[13], strings[7], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (confirm != JOptionPane.OK_OPTION) {
					return;
				}
			}
			String sql = sqlPreviewField.getText();
			executor.execute(sql);
			if (AppType.isRefraction()) {
				com.BrasaLin.Refraction.RefractionModel2.getInstance().refreshAfterQuery();
			}
		} catch (Exception ex) {
			// handle exception
			exceptionString = ex.getMessage();
    		ExceptionMonitor.add(ex);
    		try {
				// The error dialog has no parent and shows fixed table text rather than the
				// exception message.
				JOptionPane.showMessageDialog(null, strings[25], strings[27], JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex2) {
				// handle exception
	    		ExceptionMonitor.add(ex2);
			}
		}
	}
	
	/**
	 * Same flow as runQuery, but it executes the update field's SQL and calls the model's update
	 * refresh instead.
	 */
	protected void runUpdate() {
		String[] strings = obfuscationStrings;
		String exceptionString = "";
		try {
			if (confirmCheckBox.isSelected()) {
				int confirm = JOptionPane.showConfirmDialog(this, strings[20], strings[9], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (confirm != JOptionPane.OK_OPTION) {
					return;
				}
			}
			String sql = updateSqlField.getText();
			executor.execute(sql);
			if (AppType.isRefraction()) {
				com.BrasaLin.Refraction.RefractionModel2.getInstance().refreshAfterUpdate();
			}
		} catch (Exception ex) {
			// handle exception
			exceptionString = ex.getMessage();
    		ExceptionMonitor.add(ex);
    		try {
				JOptionPane.showMessageDialog(null, strings[25], strings[3], JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex2) {
				// handle exception
	    		ExceptionMonitor.add(ex2);
			}
		}
	}
	
	/**
	 * Executes the statement field's text with no confirmation prompt and no model refresh.
	 */
	protected void runStatement() {
		String[] strings = obfuscationStrings;
		String exceptionString = "";
		try {
			String sql = statementField.getText();
			executor.execute(sql);
		} catch (Exception ex) {
			// handle exception
			exceptionString = ex.getMessage();
    		ExceptionMonitor.add(ex);
    		try {
				JOptionPane.showMessageDialog(null, strings[35], strings[31], JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex2) {
				// handle exception
	    		ExceptionMonitor.add(ex2);
			}
		}
	}
	
	@Override
	public void onValueChosen(ValueChooser source, String value) {
		try {
			nameField.setText(value);
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Records the name as the result and closes the dialog, which releases the constructor's modal
	 * setVisible call.
	 */
	public void accept() {
		try {
			confirmed = true;
			result = nameField.getText();
			dispose();
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		boolean inDebugger = FeatureFlags.isDebugMode();
		String[] strings = obfuscationStrings;
		try {
			// The update button runs the preview SQL and the delete button runs the update SQL.
			if (arg0.getSource() == updateButton) {
				runQuery();			
			} else if (arg0.getSource() == deleteButton) {
				runUpdate();
			} else if (arg0.getSource() == runStatementButton) {
				// In one specific mode the run button accepts and closes instead of executing;
				// only in debug mode does it go on to run the statement as well.
				if (mode.equalsIgnoreCase(strings[21])) {
					accept();
					if (!inDebugger) return;
				}
				runStatement();
				// Returns so the cancel check below is skipped for this source.
				return;
			} else if (arg0.getSource() == appendButton) {
				String name = nameField.getText();
				if (name == null) {
					return;
				}
				// An empty name is ignored, so blank entries never reach the saved list.
				if (name.length() < 1) {
					return;
				}
				SharedApplicationData.singleton().appendSQL(strings[38], name);
				// Reloads the list so the appended name appears straight away.
				refreshQueryList();
			}
			// Kept as a separate if, so it is also evaluated for the update, delete and append
			// sources, which never match it.
			if (arg0.getSource() == cancelButton) {
				dispose();
			}
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
    	}
	}

	/**
	 * In refraction mode the name is validated and the method returns, unless debug mode is on, in
	 * which case the statement preview is rebuilt too.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
		boolean inDebugger = FeatureFlags.isDebugMode();
		try {
			if (refractionMode) {
				validateInput();
				if (!inDebugger) return;
			}
			updatePreview();
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
    	}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		boolean inDebugger = FeatureFlags.isDebugMode();
		try {
			if (refractionMode) {
				validateInput();
				if (!inDebugger) return;
			}
			updatePreview();
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
    	}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		boolean inDebugger = FeatureFlags.isDebugMode();
		try {
			if (refractionMode) {
				validateInput();
				if (!inDebugger) return;
			}
			updatePreview();
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
    	}
	}
	
	/**
	 * Builds the two SQL strings by prefixing the name; for example, a name "abc" becomes the
	 * prefix in strings[2] followed by "abc".
	 */
	protected void validateInput() {
		boolean nativeMode = FeatureFlags.isNativeMode();
		String[] strings = obfuscationStrings;
		try {
			String queryName = nameField.getText();
			sqlPreviewField.setText(strings[2] + queryName);
			updateSqlField.setText(strings[28] + queryName);
			// A name starting with either table prefix, ignoring case, disables both run buttons.
			boolean doppleganger = (Tools_Strings.startsWithIgnoreCase(queryName, strings[32]) 
					|| Tools_Strings.startsWithIgnoreCase(queryName, strings[19]));
			deleteButton.setEnabled(!doppleganger);
			updateButton.setEnabled(!doppleganger);
			if (doppleganger) {
				statusLabel.setText(strings[30]);
				statusLabel.setForeground(Color.red);
				// In native mode the red status stays; otherwise the blue status text below
				// replaces it at once, while both buttons stay disabled.
				if (nativeMode) { return; }
			}
			statusLabel.setText(strings[8]);
			statusLabel.setForeground(Color.blue);
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
    	}
	}
	
	/**
	 * The statement is prefix, then mode, then separator, then name, and the run button is
	 * re-enabled on every edit, even when the name is empty.
	 */
	protected void updatePreview() {
		String[] strings = obfuscationStrings;
		try {
			String queryName = nameField.getText();
			statementField.setText(strings[36] + mode + strings[23] + queryName);
			runStatementButton.setEnabled(true);
		} catch (Exception ex) {
			// handle exception
    		ExceptionMonitor.add(ex);
    	}
	}
}
