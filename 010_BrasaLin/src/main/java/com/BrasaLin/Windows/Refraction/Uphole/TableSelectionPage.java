package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.Uphole.UpholeSettings;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TableSelectionPage
	extends LinearLayoutWidget
	implements WizardPage, ActionListener, GenericObjectListener.Listener, DocumentListener, ItemListener
{

	/** The state object holding all uphole settings. */
	protected UpholeSettings state;
	protected boolean selectionValid = false;
	
	protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(Direction.Vertical, 3, null);
		protected LinearLayoutWidget nameRow = new LinearLayoutWidget(Direction.Horizontal, 3, null);
			protected LinearLayoutWidget namePanel = new LinearLayoutWidget(Direction.Vertical, 3, messages[2]);
				protected JTextField nameField = new JTextField("");
		protected LinearLayoutWidget tableListPanel = new LinearLayoutWidget(Direction.Vertical, 3, messages[3]);
			protected ComboStringListWrapper tableList = new ComboStringListWrapper();
	protected JComboBox<String> choiceCombo = new JComboBox<>();
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER);
	protected JLabel headerLabel = new JLabel(messages[9]);
	protected GridLayoutWidget columnGrid = new GridLayoutWidget(3, messages[8]);
	protected int rowCount;
	
	public TableSelectionPage(UpholeSettings state)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			// Store state and initialize our data
			this.state = state;
			
			// Add GUI components and listeners
			addComponent(mainPanel, 0);
				mainPanel.addComponent(headerLabel, 0);
				headerLabel.setForeground(Color.blue);
				mainPanel.addComponent(new JLabel(" ", JLabel.CENTER), 10);
				mainPanel.addComponent(namePanel, 0);
					namePanel.addComponent(nameField, 0);
					nameField.getDocument().addDocumentListener(this);
				mainPanel.addComponent(tableListPanel, 0);
					tableListPanel.addComponent(tableList, 0);
					tableList.setStringArray(RefractionModel.getInstance().getTableStore().listTableNames());
					tableList.addActionListener(this);
				mainPanel.addComponent(statusLabel, 0);
				statusLabel.setForeground(Color.red);
				mainPanel.addComponent(columnGrid, 0);
				for(int col = 0; col < 10; col++)
					columnGrid.addComponent(new JLabel(" "), col, 1);
			refreshColumns();	
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected void refreshColumns()
	{
		try
		{
			// Abort if no existing table is selected
			String tableTypeString = tableList.getSelectedString();
			if(tableTypeString.length() <= 0)
				return;
			if(RefractionModel.getInstance().getTableStore().hasTable(tableTypeString) == false)
				return;
			String tableName = messages[0] + tableTypeString;
			
			// Open the table and get its column names
			Table_Abstract tableData;
			ArrayList<String> colNames;
			tableData = RefractionModel.getInstance().getTableStore().openTable(tableList.getSelectedString(), tableName, 1);
			colNames = tableData.column_listOfNames();
			
			// Mark invalid if there aren't enough columns.
			columnGrid.removeAll();
			if(colNames.size() < 2)
			{
				statusLabel.setText(messages[4]);
				statusLabel.setForeground(Color.red);
				selectionValid = false;
			}
			else
				selectionValid = true;
			
			// Now add all column names to the grid
			int row = 0;
			for(String name : colNames)
			{
				JLabel l = new JLabel(name);
				columnGrid.addComponent(l, row, 1);
				if(selectionValid) l.setForeground(Color.blue);
				else l.setForeground(Color.red);
				row++;
			}	
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected void validateInput()
	{
		try
		{
			selectionValid = false;
			// Make sure name field has no white space or punctuation
			String tableName = nameField.getText();
			if(tableName.length() < 1)
			{
				statusLabel.setText(messages[7]);
				statusLabel.setForeground(Color.red);
				return;
			}
			if(Tools_Strings.isAlphaNumeric(tableName, true, false) == false)
			{
				statusLabel.setText(messages[5]);
				statusLabel.setForeground(Color.red);
				return;
			}
			if(Tools_Strings.startsWithNumber(tableName))
			{
				statusLabel.setText(messages[1]);
				statusLabel.setForeground(Color.red);
				return;				
			}
			
			// Make sure we have a table to load.
			String baseTableName = tableList.getSelectedString();
			if(baseTableName.length() < 1)
			{
				statusLabel.setText(messages[6]);
				statusLabel.setForeground(Color.red);
				return;				
			}
			
			// All is good
			statusLabel.setText(messages[10]);
			statusLabel.setForeground(Color.blue);
			selectionValid = true;
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public void saveState()
	{
		try
		{
			state.baseTable = tableList.getSelectedString();
			state.tableName = nameField.getText();
			state.useFirstChoice = (choiceCombo.getSelectedIndex() == 0);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Revalidate
		try
		{
			validateInput();
			
			// Switch data if we changed table selection
			if(e.getSource() == tableList)
				refreshColumns();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean isPageComplete()
	{
		return selectionValid;
	}

	@Override
	public void handleGenericObjectListener(Object source, Object value)
	{

		try { validateInput(); }
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		try { validateInput(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		try { validateInput(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		try { validateInput(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		
	}

	@Override
	public void onLeave() {}

	@Override
	public void onEnter() {}

	@Override
	public GenericObjectListener getChangeListener()
	{
		return null;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try { validateInput(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		
	}
	
	private static final String[] messages;

	// Decodes the packed message strings: each chunk is prefixed by its length
	// and XOR-masked with a per-part key combined with a 7-step pattern.
	static
	{
		String[] decoded = new String[11];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u000e';
		int key = 4;
		boolean lastPart = false;
		int pos = -1;
		while(true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int index = 0; index < chars.length; index++)
			{
				int mask;
				switch(index % 7)
				{
					case 0: mask = 33; break;
					case 1: mask = 70; break;
					case 2: mask = 4; break;
					case 3: mask = 114; break;
					case 4: mask = 71; break;
					case 5: mask = 125; break;
					default: mask = 71; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if(pos < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(lastPart)
				break;
			
			// Second packed part uses its own key
			packed = "";
			packedLength = packed.length();
			chunkLength = 'd';
			pos = -1;
			key = 16;
			lastPart = true;
		}
		messages = decoded;
	}
}
