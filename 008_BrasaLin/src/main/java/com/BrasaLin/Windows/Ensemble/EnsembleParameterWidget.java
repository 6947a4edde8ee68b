/*
 * Builds a vertical Swing panel with an enable check box and a grid holding a source combo, a
 * column combo, lower and upper text fields and a button, all backed by a parameter tree. The
 * constructor fills the source list, selects the stored preferred source and then loads the column
 * list that fits that source. After that, every edit goes through saveAndBroadcast, which writes
 * all values back to the tree and then notifies subscribers. Choosing a different source first
 * reloads the column list. Exceptions are caught and passed to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Widget for choosing a source and a column, together with lower and upper numerical values, backed by a parameter tree.
 *
 */
public class EnsembleParameterWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * Subscribers added through getChangeListener are told after each save, with this widget as
	 * the source object.
	 */
	protected GenericObjectListener changeListener=new GenericObjectListener();
	
	public GenericObjectListener getChangeListener() {return changeListener;}
	
	/**
	 * For numerical filtering, this is the lowest numerical value
	 */
	protected JTextField lowerField;
	/**
	 * For numerical filtering, this is the highest numerical value
	 */
	protected JTextField upperField;
	
	/**
	 * Specifies which source to query for columns
	 */
	protected ComboStringListWrapper sourceCombo;
	/**
	 * The header key or trace table column
	 */
	protected ComboStringListWrapper columnCombo;
	
	protected JButton browseButton;

	
	protected JCheckBox enabledCheckBox;
	
	protected ParameterTree parameters;
	
	/**
	 * Holds every label and parameter key the widget uses, filled once when the class loads.
	 */
	private static final String[] stringTable;
	static
	{
		// The two unpack calls fill consecutive ranges of these 25 slots.
		String[] table=new String[25];
		// The returned count is the next free slot, so the second call appends after the first
		// call's entries.
		int count=unpack("", '\n', 54, table, 0);
		unpack("", '0', 76, table, count);
		stringTable=table;
	}

	/**
	 * Decodes the length-prefixed entries of the given data into the table, starting at the given index, and returns the next free index
	 */
	private static int unpack(String data, int firstLength, int seed, String[] table, int index)
	{
		// Only the first entry's length comes from the argument; each later entry is preceded by
		// one char that gives its length.
		int entryLength=firstLength;
		int pos=0;
		while(true)
		{
			char[] block=data.substring(pos, pos+entryLength).toCharArray();
			for(int ii=0;ii<block.length;ii++)
			{
				int xor;
				switch(ii%7)
				{
					case 0:xor=97;break;
					case 1:xor=34;break;
					case 2:xor=26;break;
					case 3:xor=33;break;
					case 4:xor=82;break;
					case 5:xor=95;break;
					default:xor=65;
				}
				// Each char is XORed with the seed combined with one of seven keys picked by its
				// position in the entry, so the key cycles every seven chars.
				block[ii]=(char)(block[ii]^(seed^xor));
			}
			// Interned so that equal entries share one String instance.
			table[index++]=(new String(block)).intern();
			pos+=entryLength;
			// Decoding stops once the position reaches the end of the data; otherwise the char at
			// pos gives the next entry's length.
			if(pos>=data.length()) return index;
			entryLength=data.charAt(pos);
			pos++;
		}
	}



	public EnsembleParameterWidget(int margin, String widgetName, ParameterTree _parameters)
	{
		super(Direction.Vertical, margin, widgetName);
		RefractionProject queryTarget[]=QueryTarget.getProjects();
		
		lowerField=new JTextField("");
		upperField=new JTextField("");

		sourceCombo=new ComboStringListWrapper(stringTable[20]);
		columnCombo=new ComboStringListWrapper(stringTable[5]);
		browseButton=new JButton(stringTable[22]);
		
		try
		{
		    RefractionProject const_project=RefractionProject.getInstance();
			parameters=_parameters;
			
			enabledCheckBox=new JCheckBox(stringTable[23]);
			this.addComponent(enabledCheckBox, 0);
			
			GridLayoutWidget gridLayout=createGridLayoutWidget(margin, 0);
			int R=0;

			gridLayout.addSimple(R++, new JLabel(stringTable[21]), sourceCombo);
			gridLayout.addSimple(R++, new JLabel(stringTable[9]), columnCombo);
			gridLayout.addSimple(R++, new JLabel(stringTable[19]), lowerField);
			gridLayout.addSimple(R++, new JLabel(stringTable[16]), upperField);

			gridLayout.addSimple(R++, new JLabel(" "), browseButton);

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			sourceCombo.listener().addListener(this);
			columnCombo.listener().addListener(this);
			
			lowerField.addActionListener(this);
			upperField.addActionListener(this);
			
			enabledCheckBox.addActionListener(this);

			// now when the parameters have been read, retrieve and set them appropriately
			ArrayList<String> sourceList=new ArrayList<String>();
			
			sourceList.add(stringTable[10]);
			sourceList.add(stringTable[14]);
			sourceList.add(stringTable[8]);
			sourceCombo.setStringArray(sourceList);

			String preferred=parameters.string_get(stringTable[18], stringTable[7]);
			
			// The column list below is based on what the combo actually selects after this call,
			// not on the raw stored value.
			sourceCombo.setPreferredSelected(preferred);
			
			String source=sourceCombo.getSelectedString();
			ArrayList<String> columnList=null; 
			
			// For this source (compared case-insensitively), trace table columns are used only
			// while queryTarget is null; otherwise the catalog list replaces them, as for every
			// other source.
			if(source.equalsIgnoreCase(stringTable[2]))
			{
				columnList=const_project.getDataSource().traceTable().columns();
				if(queryTarget!=null)
					 columnList=const_project.getSourceCatalog().getColumnsFor(source);
			}
			else columnList=const_project.getSourceCatalog().getColumnsFor(source);
			
			
			
			columnCombo.setStringArray(columnList);
			columnCombo.setPreferredSelected(parameters.string_get(stringTable[4], stringTable[0]));
			
			lowerField.setText(parameters.string_get(stringTable[11], ""));
			// The lower field defaults to empty, while the upper field gets a non-empty default
			// from the table.
			upperField.setText(parameters.string_get(stringTable[13], stringTable[17]));
			enabledCheckBox.setSelected(parameters.bool_get(stringTable[12], false));
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Stores the new state in the tree right away but, unlike user clicks, does not notify
	 * subscribers.
	 */
	public void setEnabledOption(boolean enabled)
	{
		try {
		enabledCheckBox.setSelected(enabled);
		parameters.bool_put(stringTable[12], enabledCheckBox.isSelected());
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	/**
	 * Save settings to the parameter tree
	 */
	public void saveSettings()
	{
		try
		{
			parameters.string_put(stringTable[6], sourceCombo.getSelectedString());
			parameters.string_put(stringTable[24], columnCombo.getSelectedString());
						
			parameters.double_put(stringTable[1], Tools_Widget.extractDouble(lowerField, 0.0, -1E20, 1E20));
			parameters.double_put(stringTable[3], Tools_Widget.extractDouble(upperField, 0.0, -1E20, 1E20));

			parameters.bool_put(stringTable[15], enabledCheckBox.isSelected());
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	/**
	 * Saving comes first so that subscribers reading the tree during the broadcast see the new
	 * values.
	 */
	protected void saveAndBroadcast()
	{
		try
		{
			saveSettings();
			changeListener.broadcast(this, null);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	/**
	 * Text fields and the check box end up here; the event itself is ignored and the whole state
	 * is saved.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
		saveAndBroadcast();
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object args)
	{
		RefractionProject queryTarget[]=QueryTarget.getProjects();
		try
		{
		    RefractionProject const_project=RefractionProject.getInstance();			
			// Only a change of source rebuilds the column list; a change of column just saves.
			if(source==this.sourceCombo)
			{
				String comboSelected=sourceCombo.getSelectedString();			
				ArrayList<String> columnList=null;
				
				if(comboSelected.equalsIgnoreCase(stringTable[2]))
				{
					columnList=const_project.getDataSource().traceTable().columns();
					if(queryTarget!=null)
						 columnList=const_project.getSourceCatalog().getColumnsFor(comboSelected);
				}
				else columnList=const_project.getSourceCatalog().getColumnsFor(comboSelected);

				
				// The rebuilt list replaces the old one, and the save below stores whatever column
				// the combo now selects.
				columnCombo.setStringArray(columnList);
			}
			
			saveAndBroadcast();
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	

}
