package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Java2D.Paintables.CurvePaintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ReceiverShotValueDialog extends JDialog implements GenericObjectListener.Listener, ActionListener  {

	private static final String[] STRINGS;
	
	//Decodes the packed UI strings, two blocks with different keys
	static {
		
		String[] strings=new String[31];
		int count=0;
		String packed="";
		int packedLength="".length();
		char partLength='\u0005';
		int pos=-1;
		boolean secondPart=false;
		
		while (true) {
			
			int key=secondPart ? 75 : 100;
			String part=packed.substring(++pos,pos+partLength);
			strings[count++]=ReceiverShotValueDialog.fc(part,key);
			
			pos+=partLength;
			if (pos<packedLength) {
				partLength=packed.charAt(pos);
				continue;
			}
			
			if (secondPart) {
				break;
			}
			
			packed="";
			packedLength="".length();
			partLength='\b';
			pos=-1;
			secondPart=true;
			
		}
		
		STRINGS=strings;
		
	}

	protected RefractionModel2 refraction;
	
	//Main Elements
	protected JButton cancelButton=new JButton(STRINGS[0]);
	protected JButton applyButton=new JButton(STRINGS[30]);
	
	//Table Elements
	protected JCheckBox shotCheckBox=new JCheckBox(STRINGS[10]);
	protected JCheckBox receiverCheckBox=new JCheckBox(STRINGS[8]);
	
	//Field Props
	protected ComboStringListWrapper fieldCombo=new ComboStringListWrapper();
	
	//Other Options
	protected JTextField valueField=new JTextField(STRINGS[14]);
	protected JLabel statusLabel=new JLabel(STRINGS[20]);
	
	public ReceiverShotValueDialog() {
	
		try {
			
			refraction=RefractionModel2.getInstance();
			
			this.getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget mainLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);	
			LinearLayoutWidget tempLayout;
	
			//Field and error
			tempLayout=mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,STRINGS[24],0);
			tempLayout.addComponent(fieldCombo,0);
			tempLayout.addComponent(statusLabel,0);
			
			fieldCombo.listener().addListener(this);
			fieldCombo.setPreferredSelected(STRINGS[15]);
			
			//Value Field
			tempLayout=mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,STRINGS[28],0);
			GridLayoutWidget valueLayout=tempLayout.createGridLayoutWidget(3,0);
			valueLayout.addSimple(0,new JLabel(STRINGS[17]),valueField);
			
			//Tables to apply to
			tempLayout=mainLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,STRINGS[4],0);
			tempLayout.addComponent(shotCheckBox,0);
			tempLayout.addComponent(receiverCheckBox,0);
			
			shotCheckBox.addActionListener(this);
			shotCheckBox.setSelected(true);
			
			receiverCheckBox.addActionListener(this);
			receiverCheckBox.setSelected(true);
			
			//Bottom Buttons
			LinearLayoutWidget bottomLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			bottomLayout.addStretch(10);
			bottomLayout.addComponent(applyButton,0);
			bottomLayout.addComponent(cancelButton,0);
			bottomLayout.addStretch(10);	
			
			applyButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			this.getContentPane().add(mainLayout,STRINGS[11]);
			this.getContentPane().add(bottomLayout,STRINGS[16]);
			
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			this.pack();
			this.loadFieldOptions();
			this.setTitle(STRINGS[13]);
			this.setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
			
		} catch (Exception e) {
			
			ExceptionMonitor.add(e);
			
		}	
	
	}
	
	protected void loadFieldOptions() {
		
		try {
			
			boolean includeReceiver=receiverCheckBox.isSelected();
			boolean includeShot=shotCheckBox.isSelected();
			
			ArrayList<String> fieldNames=null;
			
			if (includeShot && !includeReceiver) {
				
				fieldNames=this.getDatabase().getColumnNames(STRINGS[26]);
				
			}
			
			if (!includeShot && includeReceiver) {
				
				fieldNames=this.getDatabase().getColumnNames(STRINGS[5]);
				
			}
			
			if (includeShot && includeReceiver) {
				
				fieldNames=this.getDatabase().getCommonColumnNames(STRINGS[7],STRINGS[21]);
				
			}			
			
			fieldCombo.setEnabled((fieldNames!=null));
			if (fieldNames!=null) {
				fieldCombo.setStringArray(fieldNames);
			}
			
			this.validateInput();
			
		} catch (Exception e) {
			
			ExceptionMonitor.add(e);
			
		}
		
	}	
	
	protected void applyChanges() {
		
		try {
			
			//Check to see if we're ok to apply
			if (!this.validateInput()) {
				return;
			}
			
			String fieldName=fieldCombo.getSelectedString();
			
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			if (receiverCheckBox.isSelected()) {
				
				this.applyToTable(refraction.receiverTable());
				
				//Now we have to update the database
				this.getDatabase().updateColumn(refraction.receiverTable(),fieldName);
				
			}
			
			if (shotCheckBox.isSelected()) {
				
				this.applyToTable(refraction.shotTable());
				
				//Now we have to update the database
				this.getDatabase().updateColumn(refraction.shotTable(),fieldName);
				
			}
			
			this.refraction.refresh();
			
		} catch (Exception e) {
			

			ExceptionMonitor.add(e);
			
		}
		
		try {
			
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			
		} catch (Exception e) {
			

			ExceptionMonitor.add(e);
			
			
		}		
		
	}
	
	protected void applyToTable(Table_Abstract table) {

		try {
			
			CurvePaintable curve=refraction.getCurve();
			
			String fieldName=fieldCombo.getSelectedString();
			
			table.name();
		
			//Get the value they'd like to apply
			double value=Tools_Widget.extractDouble(valueField,0.0,-1.0E30,1.0E30);
			
			
			int offsetIndex=table.column_indexOfColumn(STRINGS[25]);
			int lineIndex=table.column_indexOfColumn(STRINGS[9]);
			int fieldIndex=table.column_indexOfColumn(fieldName);

			//Loop through table rows, setting the value where the curve matches
			for (int i=0;i<table.row_count();i++) {
			
				table.getDouble(i,fieldIndex);
				double offsetValue=table.getDouble(i,offsetIndex);
				double lineValue=table.getDouble(i,lineIndex);
	
				if (curve.contains(offsetValue,lineValue)) {
					
					table.putDouble(i,fieldIndex,value);
					
				}
			
			}
			
		} catch (Exception e) {
	
			ExceptionMonitor.add(e);
			
		}	
		
	}
	
	//Validate Input
	protected boolean validateInput() {
		
		try {
			
			boolean anySelected=(receiverCheckBox.isSelected() || shotCheckBox.isSelected());
			
			applyButton.setEnabled(false);
			
			//Make sure they've selected an option of some type
			if (!anySelected) {
				statusLabel.setText(STRINGS[6]);
				statusLabel.setForeground(Color.red);
				return false;	
			}
			
			if (!fieldCombo.isEnabled()) {
				statusLabel.setText(STRINGS[18]);
				statusLabel.setForeground(Color.red);
				return false;								
			}
			
			//Some fields may not be edited
			String fieldName=fieldCombo.getSelectedString();
			
			boolean unsupported=(
					
					fieldName.equalsIgnoreCase(STRINGS[22]) ||
					fieldName.equalsIgnoreCase(STRINGS[29]) || 
					fieldName.equalsIgnoreCase(STRINGS[23]) || 
					fieldName.equalsIgnoreCase(STRINGS[12]) || 
					fieldName.equalsIgnoreCase(STRINGS[19]) || 
					fieldName.equalsIgnoreCase(STRINGS[1]) ||
					fieldName.equalsIgnoreCase(STRINGS[3])
					);
			
			if (unsupported) {
				statusLabel.setText(STRINGS[27]);
				statusLabel.setForeground(Color.red);
				return false;
			}			
			
			//Input is valid, allow applying
			statusLabel.setText(STRINGS[2]);
			statusLabel.setForeground(Color.blue);
			applyButton.setEnabled(true);
			
			return true;
			
		} catch (Exception e) {
			
			ExceptionMonitor.add(e);
			return false;
			
		}
		
	}	
	
	protected DatabaseConnection getDatabase() {
		
		try {
			
			return RefractionModel2.getInstance().getDatabaseConnection();
			
		} catch (Exception e) {
			
			ExceptionMonitor.add(e);
			
		}
		
		return null;
		
	}	
	
	//Revalidate the input when the field selection changes
	@Override
	public void handleGenericObjectListener(Object sender, Object target) {
		
		try {
			
			this.validateInput();
			
		} catch (Exception e) {
			
			ExceptionMonitor.add(e);
			
		}
		
	}	
		
	//Our intercept for the action events fired by buttons
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			if (e.getSource()==receiverCheckBox || e.getSource()==shotCheckBox) {
				
				//Repopulate our field options
				this.loadFieldOptions();
				return;
			
			}
			
			if (e.getSource()==applyButton) {
				
				this.applyChanges();
				return;
				
			}
			
			if (e.getSource()==cancelButton) {
				
				this.dispose();
				return;
				
			}
		
		} catch (Exception ex) {
			
			ExceptionMonitor.add(ex);
			
		}		
		
	}
	
	private static String fc(String input, int key) {

		char[] chars=input.toCharArray();
		
		for (int i=0;i<chars.length;i++) {
			
			int mask;
			switch (i%7) {
				case 0:
					mask=0x40;
					break;
				case 1:
					mask=0x25;
					break;
				case 2:
					mask=0x44;
					break;
				case 3:
					mask=0x0D;
					break;
				case 4:
					mask=0x12;
					break;
				case 5:
					mask=0x4B;
					break;
				default:
					mask=0x5E;
					break;
			}
			
			chars[i]=(char)(chars[i]^(key^mask));
			
		}
			
		return new String(chars).intern();
	
	}	
	
}
