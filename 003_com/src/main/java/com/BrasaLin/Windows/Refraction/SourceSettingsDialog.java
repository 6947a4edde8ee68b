package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SourceSettingsDialog extends JDialog
	implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
	protected RefractionContext session;
	protected JButton cancelButton;
	protected JButton okButton;
	protected JTextField nameField;
	protected JLabel messageLabel;
	protected JTextField velocityField;
	protected JTextField depthField;
	protected JCheckBox reverseCheckBox;
	protected String settingsPath;
	protected ParameterTree settings;
	protected ChoiceWidget2 modeSelector;
	
	protected double totalTime;
	protected double pickCount;
	protected double averageTime;
	
	private static final String[] TEXTS;
	
	//Unpacks the encoded UI texts: two blobs of length-prefixed chunks, each chunk xor-decoded
	static
	{
		String[] decoded=new String[41];
		int count=0;
		String[] blobs={"",""};
		char[] firstLengths={'\u0010','\u0006'};
		int[] keys={77,51};
		for(int part=0;part<2;part++)
		{
			String blob=blobs[part];
			int length=blob.length();
			char chunkLength=firstLengths[part];
			int pos=-1;
			while(true)
			{
				pos++;
				decoded[count++]=decode(blob.substring(pos,pos+chunkLength),keys[part]);
				pos+=chunkLength;
				if(pos>=length) break;
				chunkLength=blob.charAt(pos);
			}
		}
		TEXTS=decoded;
	}
	
	private static String decode(String chunk,int key)
	{
		char[] chars=chunk.toCharArray();
		for(int i=0;i<chars.length;i++)
		{
			int mask;
			switch(i%7)
			{
				case 0: mask=112; break;
				case 1: mask=14; break;
				case 2: mask=36; break;
				case 3: mask=25; break;
				case 4: mask=73; break;
				case 5: mask=17; break;
				default: mask=44; break;
			}
			chars[i]=(char)(chars[i]^(key^mask));
		}
		return new String(chars).intern();
	}
	
	public SourceSettingsDialog()
	{
		super();
		cancelButton=new JButton(TEXTS[18]);
		okButton=new JButton(TEXTS[6]);
		nameField=new JTextField(TEXTS[8]);
		messageLabel=new JLabel(" ");
		velocityField=new JTextField(TEXTS[2]);
		depthField=new JTextField(TEXTS[14]);
		reverseCheckBox=new JCheckBox(TEXTS[12]);
		settings=new ParameterTree();
		
		totalTime=0.0;
		//tiny start value keeps the average division from dividing by zero
		pickCount=1e-40;
		averageTime=0.0;
		
		try
		{
			session=RefractionContext.getInstance();
			settingsPath=session.getBasePath()+TEXTS[0];
			settings.read(settingsPath);
			
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget pane1=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			
			GridLayoutWidget grid=pane1.createGridLayoutWidget(3,0);
			int i=0;
			grid.addSimple(i++,new JLabel(TEXTS[9]),nameField);
			grid.addSimple(i++,new JLabel(TEXTS[15]),messageLabel);
			grid.addSimple(i++,new JLabel(TEXTS[33]),velocityField);
			grid.addSimple(i++,new JLabel(TEXTS[26]),depthField);
			grid.addSimple(i++,new JLabel(" "),reverseCheckBox);
			
			nameField.setText(settings.string_get(TEXTS[25],TEXTS[7]));
			velocityField.setText(Double.toString(settings.double_get(TEXTS[3],1000.0)));
			depthField.setText(Double.toString(settings.double_get(TEXTS[4],1000.0)));
			reverseCheckBox.setSelected(false);
			nameField.getDocument().addDocumentListener(this);
			
			modeSelector=new ChoiceWidget2(LinearLayoutWidget.Direction.Horizontal,TEXTS[27],TEXTS[16],TEXTS[23],TEXTS[40]);
			modeSelector.setSelectedIndex(1);
			pane1.addComponent(modeSelector,0);
			
			LinearLayoutWidget pane2=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			pane2.addStretch(10);
			pane2.addComponent(okButton,0);
			pane2.addComponent(cancelButton,0);
			pane2.addStretch(10);
			
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			getContentPane().add(pane1,TEXTS[5]);
			getContentPane().add(pane2,TEXTS[17]);
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			pack();
			setSize(getSize().width+200,getSize().height);
			setTitle(TEXTS[32]);
			setLocationRelativeTo(null);
			refreshState();
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected void refreshState()
	{
		try
		{
			okButton.setEnabled(false);
			String name=nameField.getText();
			
			messageLabel.setText("");
			if(name.length()<3)
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(TEXTS[10]);
				return;
			}
			if(!Tools_Strings.isAlphaNumeric(name,true,false))
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(TEXTS[31]);
				return;
			}
			if(Tools_Strings.startsWithNumber(name))
			{
				messageLabel.setForeground(Color.red);
				messageLabel.setText(TEXTS[1]);
				return;
			}
			
			String message=TEXTS[22]+name;
			okButton.setEnabled(true);
			messageLabel.setForeground(Color.blue);
			messageLabel.setText(message);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void insertUpdate(DocumentEvent ev)
	{
		try
		{
			refreshState();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void removeUpdate(DocumentEvent ev)
	{
		try
		{
			refreshState();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void changedUpdate(DocumentEvent ev)
	{
		try
		{
			refreshState();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected DatabaseConnection getDatabase()
	{
		try
		{
			return RefractionContext.getInstance().getDatabase();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	@Override
	public void handleGenericObjectListener(Object parent,Object message)
	{
		
	}
	protected boolean computeTimeColumn(String column,double vel,double depth,Table_Abstract table)
	{
		try
		{
			boolean reverseUpHole=false;
			if(modeSelector.getSelectedIndex()==0)
			{
				if(table.column_exists(TEXTS[29])) reverseUpHole=true;
			}
			
			boolean shotUpHole=false;
			if(modeSelector.getSelectedIndex()==1)
			{
				if(table.column_exists(TEXTS[28])) shotUpHole=true;
			}
			
			int staticCol=table.column_indexOfColumn(TEXTS[20]);
			int col=table.column_append(column,DataType.Double);
			
			int elevCol=-9999;
			if(table.column_exists(TEXTS[36]))
			{
				elevCol=table.column_indexOfColumn(TEXTS[36]);
			}
			
			int holdCol=-9999;
			if(table.column_exists(TEXTS[21]))
			{
				holdCol=table.column_indexOfColumn(TEXTS[21]);
			}
			
			for(int i=0;i<table.row_count();i++)
			{
				double elev=table.getDouble(i,staticCol);
				if(shotUpHole)
				{
					double holdDown=table.getDouble(i,holdCol);
					if(holdDown>0.0) elev=elev-holdDown;
				}
				double time=1000.0*(vel-elev)/depth;
				if(reverseUpHole)
				{
					double t=table.getDouble(i,elevCol);
					time=time+t;
				}
				table.putDouble(i,col,time);
				pickCount=pickCount+1.0;
				totalTime=totalTime+time;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return false;
		}
		return true;
	}
	protected boolean applyStaticCorrection(String column,Table_Abstract table)
	{
		try
		{
			int col=table.column_append(column,DataType.Double);
			for(int i=0;i<table.row_count();i++)
			{
				double orig=table.getDouble(i,col);
				table.putDouble(i,col,orig-averageTime);
			}
			return true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	protected boolean applyAndSave()
	{
		try
		{
			String name=nameField.getText();
			String column=TEXTS[24]+name;
			
			double dGridElevation=Tools_Widget.extractDouble(velocityField,5000.0,-20000.0,20000.0);
			double dNorth=Tools_Widget.extractDouble(depthField,3000.0,10.0,20000.0);
			
			try
			{
				settings.string_put(TEXTS[35],nameField.getText());
				
				settings.double_put(TEXTS[34],dGridElevation);
				settings.double_put(TEXTS[39],dNorth);
				settings.bool_put(TEXTS[38],reverseCheckBox.isSelected());
				settings.save(settingsPath);
				
				totalTime=0.0;
				pickCount=1e-40;
				computeTimeColumn(column,dGridElevation,dNorth,session.receiverTable());
				computeTimeColumn(column,dGridElevation,dNorth,session.shotTable());
				averageTime=totalTime/pickCount;
				if(reverseCheckBox.isSelected())
				{
					applyStaticCorrection(column,session.receiverTable());
					applyStaticCorrection(column,session.shotTable());
				}
				
			}
			catch(Exception ex)
			{
				throw ex;
			}
		    
			getDatabase().updateColumn(session.receiverTable(),column);
			getDatabase().updateColumn(session.shotTable(),column);
			
			History history=RefractionContext.getAppContext().getHistory();
			try
			{
				history.addWithTime(TEXTS[30]);
				column=column.toUpperCase();
				history.add(TEXTS[11]+column);
				history.add(String.format(TEXTS[37],(float)dGridElevation));
				history.add(String.format(TEXTS[19],(float)dNorth));
				if(reverseCheckBox.isSelected()) history.add(TEXTS[13]);
			}
			catch(Exception ex)
			{
				throw ex;
			}
			history.save();
			return true;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			if(ev.getSource()==okButton)
			{
				if(!applyAndSave()) return;
				dispose();
				return;
			}
			if(ev.getSource()==cancelButton)
			{
				dispose();
				return;
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
