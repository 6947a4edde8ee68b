package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnCopyDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	protected JButton runButton = null;
	protected JButton cancelButton = null;
	
	protected ComboStringListWrapper sourceColumnCombo = null;
	protected ComboStringListWrapper sourceTableCombo = null;
	protected JButton refreshButton = null;
	
	protected ComboStringListWrapper targetColumnCombo = null;
	protected ComboStringListWrapper targetTableCombo = null;
	protected JButton previewButton = null;
	
	protected JCheckBox structureCheckBox = null;
	protected JCheckBox dataCheckBox = null;
	
	private static final String[] labels;
	
	static
	{
		String[] decoded=new String[27];
		int count=0;
		String data="";
		int dataLength="".length();
		char partLength='\u001b';
		int position=-1;
		int key=126;
		boolean lastPart=false;
		while(true)
		{
			position++;
			char[] chars=data.substring(position,position+partLength).toCharArray();
			for(int index=0;index<chars.length;index++)
			{
				int mask;
				switch(index%7)
				{
					case 0:
						mask=77;
						break;
					case 1:
						mask=13;
						break;
					case 2:
						mask=97;
						break;
					case 3:
						mask=46;
						break;
					case 4:
						mask=74;
						break;
					case 5:
						mask=46;
						break;
					default:
						mask=5;
						break;
				}
				chars[index]=(char)(chars[index]^(key^mask));
			}
			decoded[count++]=new String(chars).intern();
			if((position+=partLength)<dataLength)
			{
				partLength=data.charAt(position);
				continue;
			}
			if(lastPart)
			{
				labels=decoded;
				break;
			}
			//switch to the second encoded block
			data="";
			dataLength="".length();
			partLength='\u0004';
			position=-1;
			key=103;
			lastPart=true;
		}
	}
	
	public ColumnCopyDialog(String sourceTitle)
	{
		runButton=new JButton(labels[23]);
		cancelButton=new JButton(labels[10]);
		
		sourceColumnCombo=new ComboStringListWrapper();
		sourceTableCombo=new ComboStringListWrapper();
		
		targetColumnCombo=new ComboStringListWrapper();
		targetTableCombo=new ComboStringListWrapper();
		
		structureCheckBox=new JCheckBox(labels[22]);
		dataCheckBox=new JCheckBox(labels[15]);
		
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			//***Middle
			LinearLayoutWidget widget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			GridLayoutWidget copyToLayout=widget.createGridLayoutWidget(3,labels[0],0);
			copyToLayout.addSimple(0,new JLabel(labels[4]),sourceTableCombo);
			copyToLayout.addSimple(1,new JLabel(labels[17]),sourceColumnCombo);
			
			GridLayoutWidget sourceLayout=widget.createGridLayoutWidget(3,labels[11],0);
			sourceLayout.addSimple(0,new JLabel(labels[13]),targetTableCombo);
			sourceLayout.addSimple(1,new JLabel(labels[26]),targetColumnCombo);
			
			sourceTableCombo.listener().addListener(this);
			targetTableCombo.listener().addListener(this);
			
			sourceTableCombo.setPreferredSelected(sourceTitle);
			targetTableCombo.setPreferredSelected(sourceTitle);
			ArrayList<String>tables=RefractionProject.getInstance().getTableNames();
			sourceTableCombo.setStringArray(tables);
			targetTableCombo.setStringArray(tables);
			
			LinearLayoutWidget checkboxLayout=widget.createHorizontal(3,labels[12],0);
			checkboxLayout.addComponent(structureCheckBox,0);
			checkboxLayout.addComponent(dataCheckBox,0);
			
			structureCheckBox.setSelected(true);
			dataCheckBox.setSelected(true);
			
			structureCheckBox.addActionListener(this);
			dataCheckBox.addActionListener(this);
			
			//***Bottom
			LinearLayoutWidget bottomLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			
			bottomLayout.addComponent(runButton,0);
			bottomLayout.addComponent(cancelButton,0);
			
			runButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			bottomLayout.addStretch(10);
			
			//***Show
			getContentPane().add(widget,labels[18]);
			getContentPane().add(bottomLayout,labels[5]);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width+100,getSize().height);
			setTitle(labels[24]);
			setLocationRelativeTo(null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void handleGenericObjectListener(Object sender,Object argument)
	{
		try
		{
			if(sender==targetTableCombo)
			{
				refreshTargetColumns();
			}
			else if(sender==sourceTableCombo)
			{
				refreshSourceColumns();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void reloadTables()
	{
		try
		{
			ArrayList<String>tables=RefractionProject.getInstance().getTableNames();
			sourceTableCombo.setStringArray(tables);
			targetTableCombo.setStringArray(tables);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void refreshSourceColumns()
	{
		try
		{
			sourceColumnCombo.removeAllItems();
			String o=sourceTableCombo.getSelectedString();
			ArrayList<String> columns=null;
			if(structureCheckBox.isSelected()&&dataCheckBox.isSelected())
			{
				columns=RefractionProject.getInstance().getColumnNames(o,true);
			}
			if(structureCheckBox.isSelected()&&!dataCheckBox.isSelected())
			{
				columns=RefractionProject.getInstance().getStructureColumnNames(o);
			}
			if(!structureCheckBox.isSelected()&&dataCheckBox.isSelected())
			{
				columns=RefractionProject.getInstance().getDataColumnNames(o);
			}
			if(columns!=null)
			{
				sourceColumnCombo.setStringArray(columns);
			}
			runButton.setEnabled(structureCheckBox.isSelected()||dataCheckBox.isSelected());
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void refreshTargetColumns()
	{
		try
		{
			targetColumnCombo.removeAllItems();
			String o=targetTableCombo.getSelectedString();
			ArrayList<String> columns=null;
			if(structureCheckBox.isSelected()&&dataCheckBox.isSelected())
			{
				columns=RefractionProject.getInstance().getColumnNames(o,true);
			}
			if(structureCheckBox.isSelected()&&!dataCheckBox.isSelected())
			{
				columns=RefractionProject.getInstance().getStructureColumnNames(o);
			}
			if(!structureCheckBox.isSelected()&&dataCheckBox.isSelected())
			{
				columns=RefractionProject.getInstance().getDataColumnNames(o);
			}
			if(columns!=null)
			{
				targetColumnCombo.setStringArray(columns);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void onBeforeShow()
	{
		//implement to configure settings before dialog is shown
	}
	public void showDialog()
	{
		try
		{
			onBeforeShow();
			refreshSourceColumns();
			refreshTargetColumns();
			setVisible(true);
			requestFocus();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void copyColumnData(String tableName)
	{
		RefractionProject[] projects=RefractionRegistry.getProjects();
		try
		{
			String targetColumn=targetColumnCombo.getSelectedString();
			String sourceColumn=sourceColumnCombo.getSelectedString();
			String targetTable=targetTableCombo.getSelectedString();
			String sourceTable=sourceTableCombo.getSelectedString();
			
			Database targetDatabase=RefractionProject.getInstance().getDatabase(targetTable);
			Database sourceDatabase=RefractionProject.getInstance().getDatabase(sourceTable);
			
			//get target table
			String sql=String.format(labels[14],tableName,targetColumn,tableName);
			Table_Abstract targetTab=targetDatabase.queryTable(tableName,sql,10000000);
			int targetKeyIndex=targetTab.column_indexOfColumn(tableName+labels[20]);
			int targetColumnIndex=targetTab.column_indexOfColumn(targetColumn);
			
			HashMap_Integer targetKeyMap=new HashMap_Integer();
			for(int i=0;i<targetTab.row_count();++i)
			{
				int key=targetTab.getInt(i,targetKeyIndex);
				targetKeyMap.put(key,i);
				//stops early whenever a project list is present
				if(projects!=null)
				{
					return;
				}
			}
			
			//get source table and match keys
			sql=String.format(labels[21],tableName,sourceColumn,tableName);
			Table_Abstract sourceTable1=sourceDatabase.queryTable(tableName,sql,10000000);
			targetKeyIndex=sourceTable1.column_indexOfColumn(tableName+labels[6]);
			int sourceColumnIndex=sourceTable1.column_indexOfColumn(sourceColumn);
			for(int i=0;i<sourceTable1.row_count();++i)
			{
				int key=sourceTable1.getInt(i,targetKeyIndex);
				int targetRow=targetKeyMap.get(key);
				
				double sourceValue=sourceTable1.getDouble(i,sourceColumnIndex);
				targetTab.putDouble(targetRow,targetColumnIndex,sourceValue);
				if(projects!=null)
				{
					return;
				}
			}
			targetDatabase.updateColumn(targetTab,targetColumn);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			if(ev.getSource()==structureCheckBox||ev.getSource()==dataCheckBox)
			{
				refreshSourceColumns();
				refreshTargetColumns();
			}
			else if(ev.getSource()==runButton)
			{
				String columnName=targetColumnCombo.getSelectedString();
				if(columnName.equalsIgnoreCase(labels[16])||columnName.equalsIgnoreCase(labels[9]))
				{
					JOptionPane.showMessageDialog(null,labels[1],labels[19],JOptionPane.ERROR_MESSAGE);
					return;
				}
				int result=JOptionPane.showConfirmDialog(null,labels[3]
					+columnName,"",JOptionPane.YES_NO_OPTION);
				if(result!=JOptionPane.YES_OPTION)
				{
					return;
				}
				if(structureCheckBox.isSelected())
				{
					copyColumnData(labels[25]);
				}
				
				if(dataCheckBox.isSelected())
				{
					copyColumnData(labels[2]);
				}
				
				JOptionPane.showMessageDialog(
					null,labels[7],labels[8],JOptionPane.INFORMATION_MESSAGE);
			}
			else if(ev.getSource()==cancelButton)
			{
				dispose();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
