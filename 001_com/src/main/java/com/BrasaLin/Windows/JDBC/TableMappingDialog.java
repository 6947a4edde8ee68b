/*
 * Copies numeric values from a table in the import database into one column of a target table,
 * matching rows by integer key. The constructor loads the target table and fills the source and
 * target column pickers. It then shows the dialog application-modal. Picking another source table
 * fires handleGenericObjectListener, which reloads the source column lists. OK runs applyMapping,
 * which checks the choices and updates the target column in memory. It then writes that column
 * back through the geometry or import connection and closes the dialog only on success.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.DataSourceType;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class TableMappingDialog extends JDialog implements GenericObjectListener.Listener,ActionListener
{
	/**
	 * Chooses both where the target table is loaded from in the constructor and which connection
	 * the mapped column is written to.
	 */
	protected DataSourceType mode;
	protected String tableName;
	protected RefractionModel2 dataManager;
	/**
	 * Stays null in Geometry mode when tableName matches neither known name. The call at the key
	 * column combo then throws, and the dialog is never shown.
	 */
	protected Table_Abstract table;
	protected JButton cancelButton=new JButton(strings[6]);
	protected JButton okButton=new JButton(strings[18]);
	protected ComboStringListWrapper tableCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper valueColumnCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper lookupColumnCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper targetColumnCombo=new ComboStringListWrapper();
	protected ComboStringListWrapper keyColumnCombo=new ComboStringListWrapper();
	protected JCheckBox useDefaultCheckBox=new JCheckBox(strings[15]);
	protected JTextField defaultValueField=new JTextField(strings[7]);




	public TableMappingDialog(DataSourceType mode,String tableName)
	{
		super();
		try
		{
			this.mode=mode;
			this.tableName=tableName;
			this.dataManager=RefractionModel2.singleton();
			LinearLayoutWidget layout1,layout2;
			this.getContentPane().setLayout(new BorderLayout());
			layout1=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			// First group: the source side, meaning which import table to read and which of its
			// columns give the lookup key and the value.
			GridLayoutWidget g=layout1.createGridLayoutWidget(3,strings[13],0);
			int cIndex=0;
			g.addSimple(cIndex++,new JLabel(strings[11]),this.tableCombo);
			g.addSimple(cIndex++,new JLabel(strings[16]),this.lookupColumnCombo);
			g.addSimple(cIndex++,new JLabel(strings[3]),this.valueColumnCombo);
			this.tableCombo.listener().addListener(this);
			// Both names are compared case-insensitively and checked independently, and a later
			// match would replace an earlier one.
			if(this.mode==DataSourceType.Geometry)
			{if(this.tableName.equalsIgnoreCase(strings[9]))
			{
				
				
				this.table=this.dataManager.shotTable();
			}
			if(this.tableName.equalsIgnoreCase(strings[14]))
			{
				
				
				this.table=this.dataManager.receiverTable();
			}
			}
			else
			{if(this.mode==DataSourceType.Import)
			{
				
				
				this.table=this.dataManager.importConnection().query(this.tableName,strings[4]+this.tableName,Pecos.C);
			}
			}
			// Second group: the target side. Both key and target combos list the loaded target
			// table's columns.
			g=layout1.createGridLayoutWidget(3,strings[17],0);
			cIndex=0;
			g.addSimple(cIndex++,new JLabel(strings[5]),this.keyColumnCombo);
			g.addSimple(cIndex++,new JLabel(strings[2]),this.targetColumnCombo);
			g.addSimple(cIndex++,new JLabel(" "),this.useDefaultCheckBox);
			g.addSimple(cIndex++,new JLabel(strings[19]),this.defaultValueField);
			this.useDefaultCheckBox.setSelected(false);
			this.useDefaultCheckBox.addActionListener(this);
			this.keyColumnCombo.setStringArray(this.table.column_listOfNames());
			this.targetColumnCombo.setStringArray(this.table.column_listOfNames());
			// Source tables always come from the import connection, whatever the mode.
			this.tableCombo.setStringArray(this.dataManager.importConnection().tableNames());
			String s=this.tableCombo.getSelectedString();
			// The result is discarded. refreshColumnLists, called after pack, queries the columns
			// again and fills the combos.
			this.dataManager.importConnection().columnNames(s);
			layout2=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			layout2.addStretch(10);
			layout2.addComponent(this.okButton,0);
			layout2.addComponent(this.cancelButton,0);
			layout2.addStretch(10);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			this.getContentPane().add(layout1,strings[21]);
			this.getContentPane().add(layout2,strings[8]);
			// Set before setVisible so that showing the dialog blocks the constructor until
			// dispose.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			this.pack();
			this.refreshColumnLists();
			// Widens the packed size by 200 pixels and keeps its height.
			this.setSize(this.getSize().width+200,this.getSize().height);
			this.setTitle(strings[20]);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	
	
	/**
	 * Value and lookup combos get the same column list, taken from the table currently selected in
	 * tableCombo.
	 */
	protected void refreshColumnLists()
	{
		try
		{
			String tableName;
			ArrayList<String> columns;
			tableName=this.tableCombo.getSelectedString();
			columns=this.dataManager.importConnection().columnNames(tableName);
			this.valueColumnCombo.setStringArray(columns);
			this.lookupColumnCombo.setStringArray(columns);
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	
	
	/**
	 * Returns the geometry connection, or null if fetching it throws.
	 */
	protected DatabaseConnection getDatabase()
	{
		try
		{
			return RefractionModel2.singleton().geometryConnection();
		}catch(Exception ex){ExceptionMonitor.add(ex);}
		
		
		return null;
	}
	
	
	
	public void handleGenericObjectListener(Object sender,Object value)
	{
		try
		{
			if(sender==this.tableCombo){this.refreshColumnLists();}
		}catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	
	
	
	/**
	 * Returns true only after the column has been written. The OK handler closes the dialog only
	 * on true, so false keeps it open for another try.
	 */
	protected boolean applyMapping()
	{
		try
		{
			String targetColumn=this.targetColumnCombo.getSelectedString();
			String sourceColumn=this.keyColumnCombo.getSelectedString();
			boolean badColumn=false;
			// The target column is refused when it equals either of two reserved names, ignoring
			// case, before anything is changed.
			if(targetColumn.equalsIgnoreCase(strings[0])||(targetColumn.equalsIgnoreCase(strings[22]))){badColumn=true;}
			if(badColumn)
			{
				JOptionPane.showMessageDialog(null,strings[1]," ",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			int keyColumnIndex=this.table.column_indexOfColumn(sourceColumn);
			int targetColumnIndex=this.table.column_indexOfColumn(targetColumn);
			HashMap_Integer keyMap=new HashMap_Integer();
			int row=0;
			boolean hasDuplicates=false;
			double defaultValue;
			// Maps each key to its row. One duplicate aborts before any write: keys 5, 7, 5 set
			// hasDuplicates on the second 5, return false, and leave the table untouched.
			while(!(row>=this.table.row_count()))
			{
				int key=this.table.getInt(row,keyColumnIndex);
				if(keyMap.containsKey(key)){hasDuplicates=true;}
				keyMap.put(key,row);
				row++;
			}
			if(hasDuplicates)
			{
				JOptionPane.showMessageDialog(null,strings[10]," ",JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// Filling every row with the default first means rows without a matching source key
			// end with the default. With the box unchecked, they keep their previous values.
			if(this.useDefaultCheckBox.isSelected())
			{
				defaultValue=Tools_Widget.extractDouble(this.defaultValueField,-9999,-1e20,1e20);
				for(row=0;row<this.table.row_count();row++){this.table.putDouble(row,targetColumnIndex,defaultValue);}
			}
			String tableName,lookupColumn,valueColumn,sql;
			Table_Abstract tempTable;
			int sourceLookupColumnIndex;
			int sourceLookupValue;
			int sourceValueIndex;
			int targetRow;
			double value;
			tableName=this.tableCombo.getSelectedString();
			lookupColumn=this.lookupColumnCombo.getSelectedString();
			valueColumn=this.valueColumnCombo.getSelectedString();
			// The query is built from the lookup column, value column and table name, in that
			// order.
			sql=String.format(strings[12],lookupColumn,valueColumn,tableName);
			tempTable=this.dataManager.importConnection().query(tableName,sql,Pecos.C);
			sourceLookupColumnIndex=tempTable.column_indexOfColumn(lookupColumn);
			sourceValueIndex=tempTable.column_indexOfColumn(valueColumn);
			// Source rows whose lookup value has no target key are skipped. If several source rows
			// share a lookup value, the last one read wins: rows (7, 1.5) then (7, 2.0) leave 2.0
			// in the row keyed 7.
			for(row=0;row<tempTable.row_count();row++)
			{
				sourceLookupValue=tempTable.getInt(row,sourceLookupColumnIndex);
				value=tempTable.getDouble(row,sourceValueIndex);
				if(keyMap.containsKey(sourceLookupValue))
				{
					targetRow=keyMap.get(sourceLookupValue);
					this.table.putDouble(targetRow,targetColumnIndex,value);
				}
			}
			// Only the target column is written back, through the connection that matches the
			// mode.
			if(this.mode==DataSourceType.Geometry){this.dataManager.geometryConnection().writeColumn(this.table,targetColumn);}
			if(this.mode==DataSourceType.Import){this.dataManager.importConnection().writeColumn(this.table,targetColumn);}
			return true;
		}catch(Exception ex){ExceptionMonitor.add(ex);}
		
		
		return false;
	}
	
	
	
	/**
	 * The default check box also reports here but matches neither branch, so its state matters
	 * only when applyMapping reads it.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			if(ae.getSource()==this.okButton)
			{
				if(!this.applyMapping()){return;}
				this.dispose();
			}
			else if(ae.getSource()==this.cancelButton)
			{
				this.dispose();
			}
			return;
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}



	private static final String[] strings;

	// String table, decoded once at class load
	static
	{
		String[] decoded=new String[23];
		int count=0;
		String[] chunks={"",""};
		int[] chunkKeys={34,119};
		int[] mask={16,31,19,124,89,93,92};
		// Each chunk XORs its chars with its own key combined with the shared mask. Results are
		// appended in order, so indices continue from one chunk to the next.
		for(int chunk=0;chunk<chunks.length;chunk++)
		{
			String data=chunks[chunk];
			// Each chunk's first segment is 6 chars long, and every later length comes from a
			// prefix char.
			int segmentLength=6;
			int pos=0;
			while(true)
			{
				char[] chars=data.substring(pos,pos+segmentLength).toCharArray();
				for(int i=0;i<chars.length;i++){chars[i]=(char)(chars[i]^(chunkKeys[chunk]^mask[i%7]));}
				decoded[count++]=new String(chars).intern();
				pos+=segmentLength;
				if(pos>=data.length()){break;}
				segmentLength=data.charAt(pos);
				pos++;
			}
		}
		strings=decoded;
	}
}
