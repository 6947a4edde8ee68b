package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary.Entry;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary.Modification;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class SegyDictionaryPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener, ActionListener
{
	protected ArrayList<String> requiredHeaders=new ArrayList<String>();	
	protected class EntryRow implements ActionListener
	{
		public Entry entry;
		public JButton button;
		public JTextField nameField;
		public JTextField numberField;
		public JComboBox<String> dataTypeBox;
		public JComboBox<String> modificationBox;
		public JTextField valueField;
		public JCheckBox useDoubleCheck;
		public JTextField doubleField;
		private static final String[] LABELS;

		// Decodes the label table: length-prefixed chunks, each XOR-masked with a fixed key and a 7-step pattern
		static
		{
			int[] pattern={89, 47, 59, 106, 85, 79, 49};
			String[] decoded=new String[2];
			int count=0;
			String source="";
			int sourceLength="".length();
			int chunkLength='\u0006';
			int position=0;
			while (true)
			{
				char[] chars=source.substring(position, position+chunkLength).toCharArray();
				for(int k=0;k<chars.length;k++)
				{
					chars[k]=(char)(chars[k]^(90^pattern[k%7]));
				}
				decoded[count++]=new String(chars).intern();
				position+=chunkLength;
				if (position>=sourceLength) break;
				chunkLength=source.charAt(position);
				position++;
			}
			LABELS=decoded;
		}
		
		public EntryRow()
		{
			button=new JButton(LABELS[0]);
			nameField=new JTextField("");
			numberField=new JTextField(""); 
			dataTypeBox=new JComboBox<String>();
			modificationBox=new JComboBox<String>();
			valueField=new JTextField("");
			useDoubleCheck=new JCheckBox(LABELS[1]);			
			doubleField=new JTextField("");	
			try
			{
				nameField.setEditable(false);
				
				dataTypeBox.addItem(DataType.Short.Description);
				dataTypeBox.addItem(DataType.Int.Description);
				dataTypeBox.addItem(DataType.Float.Description);
				
				for(Modification modification:Modification.values())
				{
					modificationBox.addItem(modification.Description);
				}
				useDoubleCheck.addActionListener(this);
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
		
		public void setRowVisible(boolean visible)
		{
			button.setVisible(visible);
			nameField.setVisible(visible);
			numberField.setVisible(visible);
			dataTypeBox.setVisible(visible);
			modificationBox.setVisible(visible);
			valueField.setVisible(visible);
			useDoubleCheck.setVisible(visible);
			doubleField.setVisible(visible);
		}
		
		public void loadEntry(Entry entry)
		{
			this.entry=entry;
			nameField.setText(entry.name);
			numberField.setText(Integer.toString(1+entry.offset));
			valueField.setText(Integer.toString(entry.value));
			dataTypeBox.setSelectedIndex(entry.dataType.ordinal());
			modificationBox.setSelectedIndex(entry.modification.ordinal());
			useDoubleCheck.setSelected(entry.useDouble);
			doubleField.setVisible(!useDoubleCheck.isSelected());
			doubleField.setText(Double.toString(entry.doubleValue));
		}
		
		public void saveEntry()
		{
			if (entry==null) return;
			entry.name=nameField.getText();
			entry.offset=Tools_Widget.extractInteger(numberField , 1, 1, 237)-1;
			entry.value=Tools_Widget.extractInteger(valueField , 0, -1000000, 1000000);
			entry.dataType=DataType.values()[dataTypeBox.getSelectedIndex()];
			entry.modification=Modification.values()[modificationBox.getSelectedIndex()];
			entry.dataType=DataType.values()[dataTypeBox.getSelectedIndex()];
			entry.useDouble=useDoubleCheck.isSelected();
			entry.doubleValue=Tools_Widget.extractDouble(doubleField , 0d, -1E20, +1E20);			
		}

		@Override
		public void actionPerformed(ActionEvent arg0)
		{
			try
			{
				if (arg0.getSource()==useDoubleCheck)
				{
					doubleField.setVisible(!useDoubleCheck.isSelected());
				}
			}
			catch (Exception e)
			{
				ExceptionMonitor.add(e);
			}
		}
	}
	
	protected SegyImportSettings wizard;
	protected String dictionaryKey;
	protected JButton addButton;
	protected ArrayList<EntryRow> rows=new ArrayList<EntryRow>();
	protected ArrayList<String> entryNames=new ArrayList<String>();
	private static final String[] TEXTS;

	// Decodes the text table: two parts of length-prefixed chunks, each XOR-masked with a part key and a 7-step pattern
	static
	{
		int[] pattern={103, 114, 26, 126, 14, 64, 118};
		String[] decoded=new String[21];
		int count=0;
		String source="";
		int sourceLength="".length();
		int chunkLength='\u000b';
		int partKey=12;
		boolean lastPart=false;
		int position=0;
		while (true)
		{
			char[] chars=source.substring(position, position+chunkLength).toCharArray();
			for(int k=0;k<chars.length;k++)
			{
				chars[k]=(char)(chars[k]^(partKey^pattern[k%7]));
			}
			decoded[count++]=new String(chars).intern();
			position+=chunkLength;
			if (position<sourceLength)
			{
				chunkLength=source.charAt(position);
				position++;
			}
			else if (!lastPart)
			{
				source="";
				sourceLength="".length();
				chunkLength='\u0005';
				partKey=34;
				lastPart=true;
				position=0;
			}
			else
			{
				break;
			}
		}
		TEXTS=decoded;
	}

	public SegyDictionaryPage(String key,SegyImportSettings wizard)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		
		try
		{
			this.wizard=wizard;
			dictionaryKey=key;
			
			LinearLayoutWidget sectionBar=createHorizontal(0, null, 0);
			addButton=sectionBar.createButton(TEXTS[18],this, 0);
			sectionBar.addStretch(10);
			
			createGapLabel(20);
	
			requiredHeaders.add(TEXTS[1]);
			requiredHeaders.add(TEXTS[5]);
			requiredHeaders.add(TEXTS[3]);
			requiredHeaders.add(TEXTS[13]);
			requiredHeaders.add(TEXTS[8]);
			requiredHeaders.add(TEXTS[16]);
			
			GridLayoutWidget rowAreaWidget=createGridLayoutWidget(0, 0);
			
			int row=0;
			
			rowAreaWidget.addComponent(new JLabel(" " ), row, 0, 1, 8);
			rowAreaWidget.addComponent(new JLabel(TEXTS[0] ), row, 1, 1, 8);
			rowAreaWidget.addComponent(new JLabel(TEXTS[17] ), row, 2, 1, 8);
			rowAreaWidget.addComponent(new JLabel(TEXTS[12] ), row, 3, 1, 8);
			rowAreaWidget.addComponent(new JLabel(TEXTS[9] ), row, 4, 1, 8);
			rowAreaWidget.addComponent(new JLabel(TEXTS[11] ), row, 5, 1, 8);
			rowAreaWidget.addComponent(new JLabel(TEXTS[6] ), row, 6, 1, 8);
			rowAreaWidget.addComponent(new JLabel(TEXTS[4] ), row, 7, 1, 8);
			
			
			for(int i=0;i<15;i++)
			{
				EntryRow entryRow=new EntryRow();
				rows.add(entryRow);
				row++;
				
				entryRow.button.addActionListener(this);
				rowAreaWidget.addComponent(entryRow.button, row, 0, 1, 8);
				rowAreaWidget.addComponent(entryRow.nameField, row, 1, 1, 8);
				rowAreaWidget.addComponent(entryRow.numberField, row, 2, 1, 8);
				rowAreaWidget.addComponent(entryRow.dataTypeBox, row, 3, 1, 8);
				rowAreaWidget.addComponent(entryRow.modificationBox, row, 4, 1, 8);
				rowAreaWidget.addComponent(entryRow.valueField, row, 5, 1, 8);
				rowAreaWidget.addComponent(entryRow.useDoubleCheck, row, 6, 1, 8);
				rowAreaWidget.addComponent(entryRow.doubleField, row, 7, 1, 8);
							
			}
			
			addStretch(10);
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);			
			
			if (this.dictionaryKey.equalsIgnoreCase(TEXTS[2]))
			{
				addFixedEntry(TEXTS[14]);
				addFixedEntry(TEXTS[10]);
			}

			if (this.dictionaryKey.equalsIgnoreCase(TEXTS[19]))
			{
				addFixedEntry(TEXTS[15]);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void addFixedEntry(String name)
	{
		try
		{
			int index=entryNames.size();
			EntryRow row=rows.get(index);
			row.button.setEnabled(false);			
			row.nameField.setText(name);			
			entryNames.add(name);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void onNext() 
	{
		
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try
		{
			Segy_Dictionary dictionary=wizard.dictionary;
		
			if (arg0.getSource()==addButton)
			{
				for(EntryRow row:rows)
				{
					row.saveEntry();
				}
				
				String entryName=JOptionPane.showInputDialog(null, TEXTS[7], TEXTS[20], JOptionPane.PLAIN_MESSAGE);
				if (entryName==null) return;
				if (entryName.length()<1) return;
				if (dictionary.hasEntry(dictionaryKey, entryName)) return;
				
				boolean found=false;
				for(String requiredHeader:requiredHeaders)
				{
					found=found || requiredHeader.equalsIgnoreCase(entryName);
				}
				for(String existingCode:entryNames)
				{
					found=found || existingCode.equalsIgnoreCase(entryName);
				}
				if (found) return;
				
				dictionary.addEntry(dictionaryKey, entryName, DataType.Short ,DataType.Double,  0,  Modification.None, 1);
				refreshRows();
				return;
			}
			else
			{					
				JButton button=null;
				boolean found=false;
				for(EntryRow entryRow:rows)
				{
					button=entryRow.button;
					if (button==arg0.getSource())
					{
						found=true;
						dictionary.removeEntry(dictionaryKey, entryRow.entry.name);
					}
				}
				if (!found) return;
				
				for(EntryRow entryRow:rows)
				{
					entryRow.saveEntry();
				}
				
				refreshRows();
				return;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void handleGenericObjectListener(Object sourceObject,Object data)
	{
		try
		{				
			isComplete();
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public GenericObjectListener getListener()
	{		
		return null;
	}

	@Override
	public boolean isComplete()
	{
		return true;
	}

	@Override
	public void saveAllRows()
	{
		try
		{
			for(EntryRow row:rows)
			{
				row.saveEntry();
			}
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void refreshRows()
	{
		try
		{
			Segy_Dictionary dictionary=wizard.dictionary;
			
			for(EntryRow row:rows)
			{
				row.entry=null;
			}
			
			ArrayList<String> columns=dictionary.columns(dictionaryKey);
			for(EntryRow row:rows)
			{
				row.setRowVisible(false); 
			}
			
			int row=0;
			for(int i=0;i<entryNames.size();i++)
			{
				String entryName=entryNames.get(i);
				EntryRow thisRow=rows.get(i);				
				thisRow.setRowVisible(true);
				thisRow.button.setEnabled(false);
				Entry entry=dictionary.getEntry_Create(dictionaryKey, entryName);
				thisRow.loadEntry(entry);
				row++;
			}
			row=entryNames.size();
			
			for(String column:columns)
			{
				boolean found=false;
				for(String requiredHeader:requiredHeaders)
				{
					found=found || requiredHeader.equalsIgnoreCase(column);
				}
				for(String existingCode:entryNames)
				{
					found=found || existingCode.equalsIgnoreCase(column);
				}	
				if (!found)
				{
					if (row<rows.size())
					{
						Entry entry=dictionary.getEntry(dictionaryKey, column);
						EntryRow thisRow=rows.get(row);
						thisRow.setRowVisible(true);
						thisRow.loadEntry(entry);
						row++;
					}
				}				
			}
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}
}
