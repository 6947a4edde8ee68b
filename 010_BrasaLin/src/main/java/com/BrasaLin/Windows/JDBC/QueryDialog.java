/*
 * A modal Swing dialog for choosing and running SQL against a JdbcSession. The user picks one of
 * four fixed table entries or a saved query, and the choice is copied into the editable SQL field.
 * A document listener on that field rebuilds read-only statements by prefixing its text, and the
 * run buttons execute those statements. Whether the dialog shows the two-statement layout or the
 * single-statement one is decided once in the constructor from AppType, the mode name and, for the
 * refraction app, whether the session is the model's own. In one mode the single button instead
 * stores the text in public fields and closes, so the caller can read them.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;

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

public class QueryDialog extends JDialog implements ActionListener, ListSelectionListener, ItemListener, DocumentListener,
QueryTextSource.QueryTextCallback {

	//Encoded UI strings, decoded once when the class loads
	private static final String s(int i) {return strings[i];}
	private static final String[] strings;

	static
	{
		String[] decoded = new String[39];
		// The second batch is written starting at the count returned by the first, so its entries
		// follow the first batch's entries in one array of 39.
		int count = decodeStrings("", 18, 117, decoded, 0);
		decodeStrings("", 'N', 124, decoded, count);
		strings = decoded;
	}

	//Each chunk is preceded by its length; the first chunk's length is given
	private static int decodeStrings(String packed, int firstLength, int key, String[] target, int index)
	{
		int[] mask = {63, 96, 13, 91, 48, 2, 41};
		int length = packed.length();
		int chunkLength = firstLength;
		int pos = 0;
		while (true)
		{
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				chars[i] = (char) (chars[i] ^ (key ^ mask[i % 7]));
			}
			target[index++] = new String(chars).intern();
			pos += chunkLength;
			if (pos >= length) return index;
			chunkLength = packed.charAt(pos);
			pos++;
		}
	}

	protected LinearLayoutWidget buttonBar=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	protected JButton closeButton=new JButton(s(16));
	protected JList tableList=new JList();
	/**
	 * Holds exactly these four entries, and its index matches tableList's, so a selected index
	 * maps straight back to its text.
	 */
	protected ArrayList<String> tableNames=new ArrayList();
	protected JList queryList=new JList();
	/**
	 * Replaced on every refreshQueryList, so it stays index-aligned with queryList.
	 */
	protected ArrayList<String> queryNames=new ArrayList();
	protected JTextField sqlText=new JTextField("");
	protected JTextField refractionPreview=new JTextField("");
	protected JTextField altQueryField=new JTextField("");
	protected JTextField velocityQuery=new JTextField("");
	protected JButton runPrimaryButton = new JButton(s(21));
	protected JButton runAltButton = new JButton(s(28));
	protected JCheckBox confirmCheck = new JCheckBox(s(24));
	protected JButton runVelocityButton=new JButton(s(18));
	protected JLabel statusLabel=new JLabel(" ",SwingConstants.CENTER);
	protected GridLayoutWidget queryGrid=new GridLayoutWidget(3, null);
	protected LinearLayoutWidget mainPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	protected JdbcSession dataSource;
	protected String modeName;
	protected boolean refractionMode=false;
	protected JButton addButton;
	protected boolean isRefractionSource=false;
	protected boolean isVelocitySource=false;
	/**
	 * Guards valueChanged against re-entry: clearing the other list's selection fires valueChanged
	 * again, and this flag makes that nested call return at once.
	 */
	protected boolean selectionBusy=false;
	/**
	 * Set only by confirmAndClose; it stays false if the dialog is closed any other way.
	 */
	public boolean confirmed=false;
	public String enteredSql="";

	/**
	 * Because the dialog is modal, setVisible(true) at the end blocks until it is disposed, so the
	 * constructor returns only after the user closes it. Callers then read confirmed and
	 * enteredSql.
	 */
	public QueryDialog(String mode, Frame parent, String title, JdbcSession dataSource)
	{
		super(parent, title, true);
		try
		{
			if(AppType.isRefraction())
			{
				RefractionModel rm = RefractionModel.instance();
				// Reference comparison: refraction mode is enabled only when this is the very
				// session object the RefractionModel holds.
				if(dataSource == rm.getJdbcSession())
				{
					isRefractionSource = mode.equalsIgnoreCase(s(5));
					isVelocitySource = mode.equalsIgnoreCase(s(17));
					refractionMode = (isRefractionSource || isVelocitySource);
				}
			}
			if(AppType.isVelocity())
			{
				isRefractionSource = mode.equalsIgnoreCase(s(31));
				isVelocitySource = mode.equalsIgnoreCase(s(19));
				refractionMode = (isRefractionSource || isVelocitySource);
			}
			this.dataSource=dataSource;
			this.modeName=mode;
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(mainPanel,s(12));
			tableNames.add(s(32));
			tableNames.add(s(37));
			tableNames.add(s(10));
			tableNames.add(s(35));
			mainPanel.createLabel(s(1), 2, 0);
			mainPanel.addComponent(new JScrollPane(tableList),10);
			tableList.setListData(tableNames.toArray());
			tableList.addListSelectionListener(this);
			tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mainPanel.createLabel(s(3), 2, 0);
			mainPanel.addComponent(new JScrollPane(queryList),20);
			queryList.setListData(queryNames.toArray());
			queryList.addListSelectionListener(this);
			queryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mainPanel.createLabel(s(29), 2, 0);
			mainPanel.addComponent(sqlText,0);
			sqlText.getDocument().addDocumentListener(this);			
			mainPanel.addComponent(queryGrid,0);
			// Refraction mode gets two derived statements, each with its own run button, plus the
			// confirm checkbox. Otherwise one derived statement and its button are shown.
			if(refractionMode) {
				queryGrid.addComponent(refractionPreview, 0, 0, 1.0, 10.0);
				queryGrid.addComponent(runPrimaryButton, 0, 1, 1.0, 0.0);
				queryGrid.addComponent(altQueryField, 1, 0, 1.0, 10.0);
				queryGrid.addComponent(runAltButton, 1, 1, 1.0, 0.0);
				queryGrid.addComponent(confirmCheck, 2, 1, 1.0, 0.0);
				// Confirmation starts switched on, so both run methods ask before executing unless
				// the user unticks it.
				confirmCheck.setSelected(true);
				queryGrid.addComponent(statusLabel, 2, 0, 1.0, 10.0);
				runPrimaryButton.addActionListener(this);
				runAltButton.addActionListener(this);
				refractionPreview.setEditable(false);
				altQueryField.setEditable(false);
			} else {
				queryGrid.addComponent(velocityQuery, 0, 0, 1.0, 10.0);
				queryGrid.addComponent(runVelocityButton, 0, 1, 1.0, 0.0);
				queryGrid.addComponent(statusLabel, 1, 0, 1.0, 10.0);
				runVelocityButton.addActionListener(this);
				velocityQuery.setEditable(false);
			}
			
			//Add Close Button and Add Query Button
			buttonBar.addComponent(closeButton, 0);
			buttonBar.addStretch(12);
			// The created button is kept in addButton so actionPerformed can recognise its events.
			addButton=buttonBar.createButton(s(30), this, 0);
			closeButton.addActionListener(this);

			// Loaded before the dialog becomes visible, because setVisible blocks.
			refreshQueryList();

			getContentPane().add(buttonBar, s(38));
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setSize(950, 780);
			setLocationRelativeTo(null); // Center on screen
			setVisible(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	//Reload saved queries and show them in the listbox
	public void refreshQueryList()
	{
		try
		{
			// Replaces the whole list with what the shared store returns for this key; any failure
			// is logged and the previous list is kept.
			queryNames = SharedApplicationData.singleton().getListSQL(s(15));
			queryList.setListData(queryNames.toArray());
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void itemStateChanged(ItemEvent ie)
	{
	}

	//Fill SQL Query
	public void valueChanged(ListSelectionEvent e)
	{
		try
		{
			// Returns early on the nested call caused by clearSelection below.
			if(selectionBusy) return;
			selectionBusy = true;
			if(e.getSource() == tableList)
			{
				int sel = tableList.getSelectedIndex();
				try
				{
					// Setting the text fires this dialog's document listener, which rebuilds the
					// derived statements.
					if(sel >= 0) sqlText.setText(tableNames.get(sel));
				}
				catch (Exception ex)
				{
					throw ex;
				}
				queryList.clearSelection();
			}
			if(e.getSource() == queryList)
			{
				int sel = queryList.getSelectedIndex();
				try
				{
					if(sel >= 0) sqlText.setText(queryNames.get(sel));
				}
				catch (Exception ex)
				{
					throw ex;
				}
				tableList.clearSelection();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		// Reached on both success and caught failure, so the flag is always reset.
		selectionBusy = false;
	}

	/**
	 * Runs the read-only primary preview, not the raw SQL field.
	 */
	protected void runRefractionQuery()
	{
		String err="";
		try
		{
			if(confirmCheck.isSelected())
			{
				int result = JOptionPane.showConfirmDialog(this, s(9), s(11),JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				// OK_OPTION and YES_OPTION share the same value, so OK proceeds and Cancel or
				// closing the prompt returns without running.
				if (result!=JOptionPane.YES_OPTION) return;
			}
			String sql=refractionPreview.getText();
			try
			{
				dataSource.executeSql(sql);
				if(AppType.isRefraction())
				{
					// The model refresh happens only after executeSql returns without throwing.
					RefractionModel.instance().refreshAfterPrimaryQuery();
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		catch (Exception ex)
		{
			err=ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null, s(6), s(0), JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex2)
			{
				ExceptionMonitor.add(ex2);
			}
		}
	}

	/**
	 * Mirrors runRefractionQuery but executes the alternate statement and asks the model to
	 * refresh after it.
	 */
	protected void runAltQuery()
	{
		String err="";
		try
		{
			if(confirmCheck.isSelected())
			{
				int result = JOptionPane.showConfirmDialog(this, s(22), s(34),JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if (result!=JOptionPane.YES_OPTION) return;
			}
			String sql=altQueryField.getText();
			try
			{
				dataSource.executeSql(sql);
				if(AppType.isRefraction())
				{
					RefractionModel.instance().refreshAfterAltQuery();
				}
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		catch (Exception ex)
		{
			err=ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null, s(20), s(2), JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex2)
			{
				ExceptionMonitor.add(ex2);
			}
		}
	}

	/**
	 * Runs the single derived statement with no confirmation prompt.
	 */
	protected void runVelocityQuery() 
	{
		String err="";
		try
		{
			String sql=velocityQuery.getText();
			try
			{
				dataSource.executeSql(sql);
			}
			catch (Exception ex)
			{
				throw ex;
			}
		}
		catch (Exception ex)
		{
			err=ex.getMessage();
			ExceptionMonitor.add(ex);
			try {
				JOptionPane.showMessageDialog(null, s(20), s(33), JOptionPane.ERROR_MESSAGE);
			}
			catch (Exception ex2)
			{
				ExceptionMonitor.add(ex2);
			}
		}
	}

	/**
	 * Lets a QueryTextSource push text into the SQL field; the document listener then rebuilds the
	 * derived statements as for any edit.
	 */
	@Override public void setSqlText(QueryTextSource source, String newText)
	{
		try
		{
			sqlText.setText(newText);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * The result fields are filled before dispose, which releases the blocking setVisible in the
	 * constructor.
	 */
	public void confirmAndClose()
	{
		try 
		{
			confirmed=true;
			enteredSql = sqlText.getText();
			dispose();
			
		}
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
	}

	//Handle button clicks
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			//Handle Refraction Buttons
			if(e.getSource() == runPrimaryButton)
			{
				runRefractionQuery();
				return;
			} 
			else if(e.getSource() == runAltButton)
			{
				runAltQuery();
				return;
			}
			else if(e.getSource() == runVelocityButton)
			{
				try
				{
					// In this mode the button returns the raw SQL field text to the caller instead
					// of executing anything.
					if(modeName.equalsIgnoreCase(s(27)))
					{
						//Hand the query back to the caller and close
						confirmAndClose();
					}
					else
					{
						runVelocityQuery();
					}
				} 
				catch (Exception ex) 
				{
					throw ex;
				}
				return;
			}
			// The add and close checks are not chained with else, but each only matches its own
			// button.
			if(e.getSource()==addButton)
			{
				String text = sqlText.getText();
				if(text == null) return;
				// Null or empty text is never saved.
				if(text.length() < 1) return;
				// The append key is s(36), while refreshQueryList reads key s(15).
				SharedApplicationData.singleton().appendSQL(s(36), text);
				refreshQueryList();
			}
			if(e.getSource() == closeButton)
			{
				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Refraction-mode view update. Both derived statements are rebuilt from the current SQL text,
	 * and both run buttons are disabled when that text starts with s(4) or s(13), ignoring case.
	 * The status label turns red in that case and blue otherwise.
	 */
	protected void updateButtonStates()
	{
		try
		{
			String text = sqlText.getText();
			refractionPreview.setText(s(23)+ text);
			altQueryField.setText(s(14) + text);
			boolean refMode = Tools_Strings.startsWithIgnoreCase(text, s(4)) ||
					Tools_Strings.startsWithIgnoreCase(text, s(13));
			runAltButton.setEnabled(!refMode);
			runPrimaryButton.setEnabled(!refMode);
			if(refMode)
			{
				statusLabel.setText(s(7));
				statusLabel.setForeground(Color.red);	
			}
			else
			{
				statusLabel.setText(s(8));
				statusLabel.setForeground(Color.blue);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	
	/**
	 * Non-refraction view update: builds s(25) + modeName + s(26) + text. The run button is
	 * enabled whatever the text is, even when empty.
	 */
	protected void updateVelocityText()
	{
		try
		{
			String text = sqlText.getText();
			velocityQuery.setText(s(25) + modeName + s(26) + text);
			runVelocityButton.setEnabled(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * All three document callbacks route the same way: refraction mode refreshes both statements
	 * and the button states, and the other mode refreshes the single statement.
	 */
	@Override
	public void insertUpdate(DocumentEvent de)
	{
		try
		{
			if (refractionMode) {updateButtonStates(); return;}
			updateVelocityText();
		} catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void removeUpdate(DocumentEvent de)
	{
		try
		{
			if (refractionMode) {updateButtonStates(); return;}
			updateVelocityText();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void changedUpdate(DocumentEvent de)
	{
		try
		{
			if (refractionMode) {updateButtonStates(); 	return;}
			updateVelocityText();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
