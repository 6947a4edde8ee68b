/*
 * Modal Swing dialog that lets the user pick a preset or saved SQL string, edit it in one text
 * field, and then either run it through the given DatabaseConnection or hand it back to the
 * caller. The constructor picks one of two button layouts from the application type and the db
 * name, and every edit to sqlText fires document events that refresh the preview fields of that
 * layout. Picking a row in either list copies it into sqlText and clears the other list. Because
 * setVisible(true) on a modal dialog blocks, callers read confirmed and selectedSql only after the
 * constructor returns.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;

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

/**
 * Modal dialog for picking, saving and running SQL queries against a database connection.
 * <p>
 * In Refraction or Velocity mode, shows refraction/velocity buttons and a query status line.
 */
public class JdbcQueryDialog extends JDialog implements ActionListener, ListSelectionListener,
        ItemListener, DocumentListener, PickingMenu.addSecondPickItem
{
	protected LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected JButton closeButton = new JButton(STRINGS[29]);

	/**
	 * Row order in presetList matches presetItems, since valueChanged uses the selected row number
	 * as an index into the ArrayList.
	 */
	protected JList presetList = new JList();
	protected ArrayList<String> presetItems = new ArrayList<String>();
	/**
	 * Replaced as a whole by reloadSavedList, and indexed by savedList selections the same way as
	 * presetItems.
	 */
	protected JList savedList = new JList();
	protected ArrayList<String> savedItems = new ArrayList<String>();
	/**
	 * Holds the only editable SQL; every preview field and the returned selectedSql are built from
	 * its text.
	 */
	protected JTextField sqlText = new JTextField("");
	protected JTextField refractionText = new JTextField("");
	protected JTextField velocityText = new JTextField("");
	protected JTextField fallbackText = new JTextField("");

	protected JButton refractionButton = new JButton(STRINGS[6]);
	protected JButton velocityButton = new JButton(STRINGS[12]);
	protected JCheckBox confirmCheck = new JCheckBox(STRINGS[35]);

	protected JButton actionButton = new JButton(STRINGS[11]);
	protected JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);

	protected GridLayoutWidget buttonGrid = new GridLayoutWidget(3, null);
	protected LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

	protected DatabaseConnection jdbcHandler;
	protected String dbType;
	/**
	 * Fixed in the constructor; it selects the layout and which refresh method the document events
	 * call.
	 */
	protected boolean refractionEnabled = false;
	protected JButton appendButton;

	/**
	 * Set from the db name in the constructor; either flag being true turns on refractionEnabled.
	 */
	protected boolean refractionSource = false;
	protected boolean velocitySource = false;
	/**
	 * Guards valueChanged: clearing the other list's selection fires valueChanged again, and this
	 * flag makes that nested call return at once.
	 */
	protected boolean updatingSelection = false;

	/**
	 * Set true when the dialog is closed through confirmAndClose.
	 */
	public boolean confirmed = false;

	/**
	 * SQL text captured when confirmAndClose runs.
	 */
	public String selectedSql = "";

	/**
	 * Filled once by the static initializer; labels, titles, messages and the names compared
	 * against dbType are looked up here by index.
	 */
	private static final String[] STRINGS;

	// Decodes the dialog's string table.
	static
	{
		// Builds 39 entries by reading length-prefixed chunks from two encoded strings in turn,
		// each with its own key and first chunk length.
		String[] decoded = new String[39];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = '\u0013';
		int position = -1;
		int key = 73;
		boolean secondPart = false;
		while (true)
		{
			position++;
			// The position++ at the top of the loop steps past the length character, so the chunk
			// starts just after it.
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0: mask = 75; break;
					case 1: mask = 9; break;
					case 2: mask = 107; break;
					case 3: mask = 90; break;
					case 4: mask = 122; break;
					case 5: mask = 41; break;
					default: mask = 75; break;
				}
				// Each character is XORed with the key XORed with a mask chosen by its index
				// modulo 7; index 8, for example, takes the case-1 mask.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength)
			{
				// The character right after a chunk gives the next chunk's length.
				chunkLength = encoded.charAt(position);
				continue;
			}
			// When the first string runs out, the loop switches once to the second string with key
			// 34; when that runs out too it stops.
			if (secondPart) break;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '#';
			position = -1;
			key = 34;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	/**
	 * Builds and shows the dialog; any exception is sent to ExceptionMonitor, so a failure here
	 * leaves the dialog unshown and confirmed false.
	 */
	public JdbcQueryDialog(String db, Frame parent, String title, DatabaseConnection jdbc)
	{
		super(parent, title, true);

		try
		{
			if (AppType.isRefraction())
			{
				RefractionContext context = RefractionContext.getInstance();
				// Compares object references, so refraction controls appear only for the very
				// connection RefractionContext holds.
				if (jdbc == context.getConnection())
				{
					refractionSource = db.equalsIgnoreCase(STRINGS[36]);
					velocitySource = db.equalsIgnoreCase(STRINGS[8]);
					refractionEnabled = refractionSource || velocitySource;
				}
			}

			if (AppType.isVelocity())
			{
				// Checks only the db name; when both application types report true, these results
				// overwrite the ones set above.
				refractionSource = db.equalsIgnoreCase(STRINGS[20]);
				velocitySource = db.equalsIgnoreCase(STRINGS[26]);
				refractionEnabled = refractionSource || velocitySource;
			}

			jdbcHandler = jdbc;
			dbType = db;

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(mainLayout, STRINGS[17]);

			// These four presets keep this order, which the selection index depends on.
			presetItems.add(STRINGS[32]);
			presetItems.add(STRINGS[34]);
			presetItems.add(STRINGS[37]);
			presetItems.add(STRINGS[15]);

			mainLayout.createLabel(STRINGS[14], 2, 0);
			mainLayout.addComponent(new JScrollPane(presetList),10);
			presetList.setListData(presetItems.toArray());
			presetList.addListSelectionListener(this);
			presetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			mainLayout.createLabel(STRINGS[4], 2, 0);
			mainLayout.addComponent(new JScrollPane(savedList),20);
			savedList.setListData(savedItems.toArray());
			savedList.addListSelectionListener(this);
			savedList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			mainLayout.createLabel(STRINGS[7], 2, 0);
			mainLayout.addComponent(sqlText,0);

			// From here on, any setText on sqlText, including from list selection or applyText,
			// runs the refresh for the active layout.
			sqlText.getDocument().addDocumentListener(this);
			mainLayout.addComponent(buttonGrid,0);

			if (refractionEnabled)
			{
				buttonGrid.addComponent(refractionText, 0, 0, 1.0, 10.0);
				buttonGrid.addComponent(refractionButton, 0, 1, 1.0, 0.0);
				buttonGrid.addComponent(velocityText, 1, 0, 1.0, 10.0);
				buttonGrid.addComponent(velocityButton, 1, 1, 1.0, 0.0);
				buttonGrid.addComponent(confirmCheck, 2, 1, 1.0, 0.0);
				// Confirmation prompts are on by default, so a run asks before executing unless
				// the user unticks the box.
				confirmCheck.setSelected(true);
				buttonGrid.addComponent(statusLabel, 2, 0, 1.0, 10.0);

				refractionButton.addActionListener(this);
				velocityButton.addActionListener(this);
				refractionText.setEditable(false);
				velocityText.setEditable(false);
			}
			else
			{
				buttonGrid.addComponent(fallbackText, 0, 0, 1.0, 10.0);
				buttonGrid.addComponent(actionButton, 0, 1, 1.0, 0.0);
				buttonGrid.addComponent(statusLabel, 1, 0, 1.0, 10.0);
				actionButton.addActionListener(this);
				fallbackText.setEditable(false);
			}

			buttonRow.addComponent(closeButton, 0);
			buttonRow.addStretch(12);
			// The returned button is kept so actionPerformed can tell it apart by reference.
			appendButton = buttonRow.createButton(STRINGS[25], this, 0);
			closeButton.addActionListener(this);

			// Fills the saved list before the dialog appears.
			reloadSavedList();
			getContentPane().add(buttonRow,STRINGS[38]);

			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			setSize(950, 780);
			setLocationRelativeTo(null);
			// Modal, so this call does not return until the dialog is disposed.
			setVisible(true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	// ======================================================================
	// Saved list
	// ======================================================================

	public void reloadSavedList()
	{
		try
		{
			savedItems = SharedApplicationData.singleton().getListSQL(STRINGS[13]);
			savedList.setListData(savedItems.toArray());
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void itemStateChanged(ItemEvent e) { }

	@Override
	public void valueChanged(ListSelectionEvent evt)
	{
		try
		{
			if (updatingSelection) return;
			updatingSelection = true;

			if (evt.getSource() == presetList)
			{
				// The index is -1 when the selection was just cleared; then sqlText keeps its text
				// and only the other list is cleared.
				int current = presetList.getSelectedIndex();
				if (current >= 0)
					sqlText.setText(presetItems.get(current));
				savedList.clearSelection();
			}
			if (evt.getSource() == savedList)
			{
				int current = savedList.getSelectedIndex();
				if (current >= 0)
					sqlText.setText(savedItems.get(current));
				presetList.clearSelection();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		// Reset outside the try, so an exception cannot leave the guard stuck and block later
		// selections.
		updatingSelection = false;
	}

	// ======================================================================
	// Refraction button actions
	// ======================================================================

	protected void runRefraction()
	{
		String msg = "";
		try
		{
			// Any answer but OK, including closing the prompt, returns without executing.
			if (confirmCheck.isSelected())
			{
				String confirmMsg = STRINGS[27];
				int choice = JOptionPane.showConfirmDialog(this, confirmMsg, STRINGS[1],
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (choice != JOptionPane.OK_OPTION) return;
			}
			// Executes the preview text, which updateButtons builds as a prefix plus sqlText, not
			// sqlText alone.
			String query = refractionText.getText();
			jdbcHandler.execute(query);
			// Only in Refraction mode does the context apply the change; in Velocity mode only the
			// query runs.
			if (AppType.isRefraction()) RefractionContext.getInstance().applyRefraction();
		}
		catch (Exception ex)
		{
			msg = ex.getMessage();
			ExceptionMonitor.add(ex);
			try { JOptionPane.showMessageDialog(null, STRINGS[9], STRINGS[21], JOptionPane.ERROR_MESSAGE); }
			catch(Exception rex) { ExceptionMonitor.add(rex); }
		}
	}

	protected void runVelocity()
	{
		String msg = "";
		try
		{
			if (confirmCheck.isSelected())
			{
				String confirmMsg = STRINGS[19];
				int choice = JOptionPane.showConfirmDialog(this, confirmMsg, STRINGS[10],
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (choice != JOptionPane.OK_OPTION) return;
			}
			String query = velocityText.getText();
			jdbcHandler.execute(query);
			// Same as runRefraction: applyVelocity is called only when the Refraction type is
			// active.
			if (AppType.isRefraction()) RefractionContext.getInstance().applyVelocity();
		}
		catch (Exception ex)
		{
			msg = ex.getMessage();
			ExceptionMonitor.add(ex);
			try { JOptionPane.showMessageDialog(null, STRINGS[28], STRINGS[33], JOptionPane.ERROR_MESSAGE); }
			catch(Exception rex) { ExceptionMonitor.add(rex); }
		}
	}

	protected void runPlain()
	{
		String msg = "";
		try
		{
			// Executes the composed preview from updatePreview, not the raw SQL.
			String query = fallbackText.getText();
			jdbcHandler.execute(query);
		}
		catch(Exception ex)
		{
			msg = ex.getMessage();
			ExceptionMonitor.add(ex);
			try { JOptionPane.showMessageDialog(null, STRINGS[28], STRINGS[0], JOptionPane.ERROR_MESSAGE); }
			catch(Exception rex) { ExceptionMonitor.add(rex); }
		}
	}

	// ======================================================================
	// SQL builder + preview update
	// ======================================================================

	@Override
	public void applyText(PickingMenu pickBox, String text)
	{
		// Setting the text fires the document listener, which refreshes the previews as though the
		// user had typed.
		try { sqlText.setText(text); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Capture the SQL text as the selected query, set confirmed=true, and close.
	 */
	public void confirmAndClose()
	{
		try
		{
			// Set before the text is captured and the dialog disposed, so the waiting caller sees
			// both values once the modal call returns.
			confirmed = true;
			selectedSql = sqlText.getText();
			dispose();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == refractionButton)
			{
				runRefraction();
			}
			else if (e.getSource() == velocityButton)
			{
				runVelocity();
			}
			else if (e.getSource() == actionButton)
			{
				// For one particular db name, the action button returns the SQL to the caller
				// instead of executing it.
				if (dbType.equalsIgnoreCase(STRINGS[16]))
					confirmAndClose();
				else
					runPlain();
			}
			else if (e.getSource() == appendButton)
			{
				String sql = sqlText.getText();
				// Empty SQL is not stored and the saved list is not reloaded.
				if (sql == null) return;
				if (sql.length() < 1) return;
				SharedApplicationData.singleton().appendSQL(STRINGS[5], sql);
				// Reloads from storage so the list shows the newly appended entry.
				reloadSavedList();
			}
			else if (e.getSource() == closeButton)
			{
				dispose();
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected void updateButtons()
	{
		try
		{
			String sql = sqlText.getText();
			refractionText.setText(STRINGS[2] + sql);
			velocityText.setText(STRINGS[24] + sql);

			// When the SQL starts with either of two prefixes (case-insensitive), both run buttons
			// are disabled and the status turns red; otherwise they are enabled and it turns blue.
			boolean indexing = (Tools_Strings.startsWithIgnoreCase(sql, STRINGS[3])
					|| Tools_Strings.startsWithIgnoreCase(sql, STRINGS[23]));

			velocityButton.setEnabled(!indexing);
			refractionButton.setEnabled(!indexing);

			if (indexing)
			{
				statusLabel.setText(STRINGS[18]);
				statusLabel.setForeground(Color.red);
			}
			else
			{
				statusLabel.setText(STRINGS[31]);
				statusLabel.setForeground(Color.blue);
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected void updatePreview()
	{
		try
		{
			String sql = sqlText.getText();
			// The preview is a prefix, dbType, a separator and the SQL joined in that order.
			fallbackText.setText(STRINGS[22] + dbType + STRINGS[30] + sql);
			// Always re-enabled, whatever the SQL text is.
			actionButton.setEnabled(true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void insertUpdate(DocumentEvent arg0)
	{
		try
		{
			// JTextField.setText replaces text as a remove followed by an insert, so the refresh
			// can run twice per change; the second run reflects the final text.
			if (refractionEnabled) { updateButtons(); return; }
			updatePreview();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void removeUpdate(DocumentEvent arg0)
	{
		try
		{
			if (refractionEnabled) { updateButtons(); return; }
			updatePreview();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void changedUpdate(DocumentEvent arg0)
	{
		try
		{
			if (refractionEnabled) { updateButtons(); return; }
			updatePreview();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
}
