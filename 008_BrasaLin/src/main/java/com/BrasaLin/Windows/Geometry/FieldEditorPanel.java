package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.DataTableModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
An editor for the field definitions of two ASCII files of the project,
with the format and byte order settings stored in the project parameters.
*/
public class FieldEditorPanel extends LinearLayoutWidget implements ItemListener, ActionListener
{	
	protected GeometryIndex project;
	
	protected Color selectedColor = new Color(200,255,200);
	protected Color unselectedColor = new Color(255,255,200);
		
	protected ArrayList<FieldRow> leftRows = new ArrayList<FieldRow>();
	protected ArrayList<FieldRow> rightRows = new ArrayList<FieldRow>();
	
	protected JComboBox formatCombo = new JComboBox();
	protected JComboBox byteOrderCombo = new JComboBox();
	
	protected JButton reloadButton;
	protected JButton dismissButton;
	
	protected JButton resetButton;
	protected JButton clearButton;
	
	protected boolean suppressEvents = false;

	protected boolean updating = false;
	
	private static RefractionProject[] handles;
	
/**
The texts used by the panel, stored in scrambled form.
*/
	private static final String[] strings;
	
	static
	{
		String[] decoded = new String[29];
		int count = 0;
		setHandles(null);
		
		count = unscrambleAll("",25,40,decoded,count);
		unscrambleAll("",14,27,decoded,count);
		
		strings = decoded;
	}
	
/**
Creates a new editor.
@param prj The current project.
*/
	public FieldEditorPanel(GeometryIndex prj)
	{
		super(LinearLayoutWidget.Direction.Vertical,0,null);
		
		try {
			project = prj;
			
			LinearLayoutWidget top = createHorizontal(2,null,0);
			
			LinearLayoutWidget tv = top.createVertical(5,null,0);
			
			reloadButton = tv.createButton(strings[9],this,0);
			dismissButton = tv.createButton(strings[1],this,0);
			
			
			top.createGapLabel(20);
			
			tv = top.createVertical(5,null,0);
			
			resetButton = tv.createButton(strings[0],this,0);
			clearButton = tv.createButton(strings[12],this,0);
			
			
			top.createGapLabel(20);
			
			byteOrderCombo.addItem(strings[5]);
			byteOrderCombo.addItem(strings[23]);
			byteOrderCombo.addItem(strings[7]);
			byteOrderCombo.addItem(strings[13]);
			
			formatCombo.addItem(strings[2]);
			formatCombo.addItem(strings[27]);
			formatCombo.addItem(strings[21]);
			formatCombo.addItem(strings[28]);
			
			GridLayoutWidget topRight = top.createGridLayoutWidget(2,2);
			
			topRight.addSimple(0,new JLabel(strings[16]),formatCombo);
			topRight.addSimple(1,new JLabel(strings[3]),byteOrderCombo);
			
			formatCombo.addItemListener(this);
			byteOrderCombo.addItemListener(this);
			
			suppressEvents = true;
			
			int byteorder = project.getParameters().int_get(strings[14],1);
			byteorder = Math.max(byteorder,0);
			byteorder = Math.min(byteorder,3);
			
			byteOrderCombo.setSelectedIndex(byteorder);
			
			int value = project.getParameters().int_get(strings[8],1);
			value = Math.max(value,0);
			value = Math.min(value,3);
			
			formatCombo.setSelectedIndex(value);
						
			top.addStretch(10);
			
			
			LinearLayoutWidget all = createHorizontal(0,null,10);
			
			
			LinearLayoutWidget left = LinearLayoutWidget.vert(0,null);
			LinearLayoutWidget right = LinearLayoutWidget.vert(0,null);
			
			GridLayoutWidget gl = left.createGridLayoutWidget(0,strings[11],0);
			GridLayoutWidget gr = right.createGridLayoutWidget(0,strings[20],0);
			
			left.addStretch(10);
			right.addStretch(10);
			
			all.addComponent(left, 10);
			all.addComponent(right, 10);
			
			
			buildRows(gl,leftRows);
			buildRows(gr,rightRows);

			refreshRows();
			saveSettings();
		}
		
		catch (Exception ex) {ExceptionMonitor.add(ex);}
		
		suppressEvents = false;
	}
	
/**
Save the settings when a selection changes.
@param ie The object.
*/
	public void itemStateChanged(ItemEvent ie) 
	{
		try {
			if (suppressEvents) return;
			
			saveSettings();
		}
		
		catch (Exception ex) {ExceptionMonitor.add(ex);}	
	}

/**
Store the settings and the row values, then flush the ASCII files and save the parameters.
*/
	protected void saveSettings() 
	{
		try {
			if (updating) return;
			
			project.getParameters().int_put(strings[15],formatCombo.getSelectedIndex());
			project.getParameters().int_put(strings[4],byteOrderCombo.getSelectedIndex());
			
			for (FieldRow r : leftRows)
				r.store();
			
			for (FieldRow r : rightRows)
				r.store();
			
			project.flushAsciiFiles();
			project.saveParameters();
		}

		catch (Exception ex) {ExceptionMonitor.add(ex);}	
	}
	
/**
Save the settings and handle the buttons.
@param ae The object.
*/
	public void actionPerformed(ActionEvent ae) 
	{
		try {
			saveSettings();
			
			if (ae.getSource() == clearButton)
			{		
				DataTableModel rec = project.getAsciiFile(strings[6]);
				rec.clear();
				refreshRows();
			
				saveSettings();
				return;
			}
			
			else if (ae.getSource() == resetButton)
			{
				DataTableModel rcv = project.getAsciiFile(strings[24]);
				rcv.reset();
				refreshRows();
				
				saveSettings();
				return;
			}
					
			else if (ae.getSource() == dismissButton)
				return;
			
			else if (ae.getSource() == reloadButton)
			{
				refreshRows();
				return;
			}
		}

		catch (Exception ex) {ExceptionMonitor.add(ex);}	
	}
	
/**
Fill the rows with the data.
*/
	protected void refreshRows()
	{
		try {
			updating = true;
			fillRows(leftRows,project.getAsciiFile(strings[26]),strings[26]);
			fillRows(rightRows,project.getAsciiFile(strings[22]),strings[22]);
			updating = false;
		}

		catch (Exception ex) {ExceptionMonitor.add(ex);}
		
		updating = false;
	}

/**
Fill the rows with the data.
@param rows The rows to be filled.
@param table The file with the data values.
@param assigned The name under which the file was looked up.
*/
	protected void fillRows(ArrayList<FieldRow> rows, DataTableModel table, String assigned)
	{
		try {
			int j = 0;
			ArrayList<DataTableModel.FieldDefinition> lst = table.getFieldDefinitions();
			
			for (; j < lst.size(); j++)			
				rows.get(j).bind(assigned,lst.get(j));
				
			for (j = lst.size(); j < rows.size(); j++)
			{
				rows.get(j).bind(assigned,null);
				rows.get(j).setRowVisible(false);
			}
		}
		
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
/**
Create components and add to the grid widget.
@param g The grid widget to which the components should be added.
@param rows The rows for which the components are created.
*/
	protected void buildRows(GridLayoutWidget g, ArrayList<FieldRow> rows)
	{
		try {
			int ypos = 0;
			g.addComponent(new JLabel(" "),ypos,0,0.0,1.0);
			g.addComponent(new JLabel(strings[10]),ypos,1,0.0,1.0);
			g.addComponent(new JLabel(strings[25]),ypos,2,0.0,1.0);
			g.addComponent(new JLabel(strings[18]),ypos,3,0.0,2.0);
			g.addComponent(new JLabel(strings[19]),ypos,4,0.0,1.0);
			g.addComponent(new JLabel(strings[17]),ypos,5,0.0,1.0);
			ypos++;
		
			for (int j = 0; j < 40; j++)
			{
				FieldRow row = new FieldRow();
				rows.add(row);
				

				g.addComponent(row.nameLabel, ypos,0,0.0,1.0);
				g.addComponent(row.enabledBox, ypos,1,0.0,1.0);
				g.addComponent(row.typeCombo, ypos,2,0.0,1.0);
				g.addComponent(row.valueField, ypos,3,0.0,2.0);
				g.addComponent(row.flagBox, ypos,4,0.0,1.0);
				g.addComponent(row.secondFlagBox, ypos,5,0.0,1.0);

				
				row.valueField.addActionListener(this);
				row.enabledBox.addActionListener(this);
				row.flagBox.addActionListener(this);
				row.secondFlagBox.addActionListener(this);
				row.typeCombo.addItemListener(this);
				
				ypos++;
			}
		}
		
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
/**
Store the handles.
@param newHandles The handles.
*/
	public static void setHandles(RefractionProject[] newHandles) 
	{
		handles = newHandles;
	}
	
/**
Get the handles.
@return The handles.
*/
	public static RefractionProject[] getHandles() {return handles;}
	
/**
Unscramble the chunks of the source into the target. The first chunk has the given
length; every later chunk is preceded by a character holding its length.
@param source The scrambled text.
@param firstLength The length of the first chunk.
@param key The key for this source.
@param target The array receiving the texts.
@param start The first index to fill in the target.
@return The next free index in the target.
*/
	private static int unscrambleAll(String source, int firstLength, int key, String[] target, int start)
	{
		int count = start;
		int pos = 0;
		int len = firstLength;
		
		while (true)
		{
			char[] chars = source.substring(pos,pos + len).toCharArray();
			
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ (key ^ labelMask(j)));
			
			target[count++] = new String(chars).intern();
			
			pos += len;
			if (pos >= source.length())
				return count;
			
			len = source.charAt(pos);
			pos++;
		}
	}
	
/**
The mask applied to one character of the panel texts.
@param index The position of the character in its chunk.
@return The mask.
*/
	private static int labelMask(int index)
	{
		switch (index % 7)
		{
			case 0: return 87;
			case 1: return 61;
			case 2: return 17;
			case 3: return 96;
			case 4: return 17;
			case 5: return 108;
			default: return 48;
		}
	}
	
/**
Store information about one row.
*/
	protected class FieldRow
	{
/**
The label for the field name.
*/
		public JLabel nameLabel = new JLabel("",JLabel.LEFT);
		
/**
The value in the field.
*/
		public JTextField valueField = new JTextField();
		
/**
Options for how the data are encoded in the file.
*/
		public JComboBox typeCombo = new JComboBox();	
	
/**
To show if the field is enabled for use.
*/
		public JCheckBox enabledBox = new JCheckBox(" ");
		
/**
A flag of the entry.
*/
		public JCheckBox flagBox = new JCheckBox(" ");
		
/**
A second flag of the entry.
*/
		public JCheckBox secondFlagBox = new JCheckBox(" ");
		
/**
The entry being used for this row.
*/
		public DataTableModel.FieldDefinition entry = null;
		
/**
The names of the data types, stored in scrambled form.
*/
		private static final String[] typeNames;
		
		static
		{
			String[] decoded = new String[3];
			int count = 0;
			String source = "";
			int pos = 0;
			int len = 10;
			
			while (true)
			{
				char[] chars = source.substring(pos,pos + len).toCharArray();
				
				for (int j = 0; j < chars.length; j++)
					chars[j] = (char) (chars[j] ^ (79 ^ typeMask(j)));
				
				decoded[count++] = new String(chars).intern();
				
				pos += len;
				if (pos >= source.length())
					break;
				
				len = source.charAt(pos);
				pos++;
			}
			
			typeNames = decoded;
		}
		
/**
Creates a new empty row.
*/
		public FieldRow()
		{
			try {
				nameLabel.setOpaque(true);
				
				enabledBox.setOpaque(true);
				
				typeCombo.addItem(typeNames[2]);
				typeCombo.addItem(typeNames[0]);
				typeCombo.addItem(typeNames[1]);
				
				setRowVisible(false);
			}
			
			catch (Exception ex) {ExceptionMonitor.add(ex);}
		}
		
/**
Store the values into the assigned entry.
*/
		public void store()
		{
			try {
				if (entry == null) return;
			
				entry.value = Tools_Widget.extractInteger(valueField,1,1,239);
				
				entry.enabled = enabledBox.isSelected();
				entry.flag = flagBox.isSelected();
				entry.secondFlag = secondFlagBox.isSelected();
				
				entry.type = DataType.Int;
				
				if (typeCombo.getSelectedIndex() == 0)
					entry.type = DataType.Int;
					
				if (typeCombo.getSelectedIndex() == 1)
					entry.type = DataType.Short;
					
				if (typeCombo.getSelectedIndex() == 2)
					entry.type = DataType.FloatIBM;
					
				if (enabledBox.isSelected())
					enabledBox.setBackground(selectedColor);
				else
					enabledBox.setBackground(unselectedColor);
			}
			
			catch (Exception ex) {ExceptionMonitor.add(ex);}
		}

/**
Bind the row to the entry.
@param assigned The assigned name of the row.
@param ent The entry for the row.
*/
		public void bind(String assigned, DataTableModel.FieldDefinition ent)
		{
			try {
				entry = ent;
				
				if (entry == null)
				{
					nameLabel.setText("");
					return;
				}
					
				setRowVisible(true);
				
				nameLabel.setText(entry.name);
				valueField.setText(Integer.toString(entry.value));
				
				enabledBox.setSelected(entry.enabled);
				flagBox.setSelected(entry.flag);
				secondFlagBox.setSelected(entry.secondFlag);
				
				typeCombo.setSelectedIndex(0);
				
				if (entry.type == DataType.Int) 
					typeCombo.setSelectedIndex(0);
					
				if (entry.type == DataType.Short)
					typeCombo.setSelectedIndex(1);
					
				if (entry.type == DataType.FloatIBM)
					typeCombo.setSelectedIndex(2);
			}
			
			catch (Exception ex) {ExceptionMonitor.add(ex);}
		}

/**
Set the visibility for the row.
@param vis The visibility.
*/
		public void setRowVisible(boolean vis)
		{
			try {
				nameLabel.setVisible(vis);
				valueField.setVisible(vis);
				typeCombo.setVisible(vis);
				flagBox.setVisible(vis);
				secondFlagBox.setVisible(vis);
				enabledBox.setVisible(vis);
				
				if (!vis) entry = null;
			}
			
			catch (Exception ex) {ExceptionMonitor.add(ex);}
		}
		
/**
The mask applied to one character of the type names.
@param index The position of the character in its chunk.
@return The mask.
*/
		private static int typeMask(int index)
		{
			switch (index % 7)
			{
				case 0: return 22;
				case 1: return 118;
				case 2: return 57;
				case 3: return 13;
				case 4: return 118;
				case 5: return 20;
				default: return 126;
			}
		}
	}
	
	
}
