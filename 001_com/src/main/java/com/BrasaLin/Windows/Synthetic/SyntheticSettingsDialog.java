/*
 * Modal dialog that gathers settings for a synthetic data run (counts, seed, x/y ranges, buffer,
 * time and value bounds) along with an output directory. The constructor builds three stacked
 * panels and passes each text field with a key and default to the shared ParameterTree. saveValues
 * parses each field through Tools_Widget with a default and a range, and writes the result into
 * that tree. A caller runs showDialog, which blocks until the dialog closes, and then reads
 * confirmed, getDirectory and getParameters. Labels, parameter keys and layout constraints come
 * from a string table filled by the static initializer.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticSettingsDialog
	extends JDialog
	implements
		ActionListener,
		GenericObjectListener.Listener
{
	protected JButton okButton=new JButton(strings[38]);
	protected JButton cancelButton=new JButton(strings[36]);
	/**
	 * The constructor replaces this instance with the button that directoryPanel.createButton
	 * returns, and actionPerformed compares against that replacement.
	 */
	protected JButton browseButton=new JButton(strings[22]);
	
	protected JLabel rowCountLabel=new JLabel(strings[33]);
	protected JLabel columnCountLabel=new JLabel(strings[18]);
	protected JLabel seedLabel=new JLabel(strings[41]);
	
	protected JLabel xMinLabel=new JLabel(strings[4]);
	protected JLabel xMaxLabel=new JLabel(strings[8]);
	protected JLabel yMinLabel=new JLabel(strings[43]);
	protected JLabel yMaxLabel=new JLabel(strings[28]);
	
	protected JLabel bufferMinLabel=new JLabel(strings[56]);
	protected JLabel bufferMaxLabel=new JLabel(strings[46]);
	
	protected JLabel timeMinLabel=new JLabel(strings[51]);
	protected JLabel timeStepLabel=new JLabel(strings[31]);
	protected JLabel timeMaxLabel=new JLabel(strings[34]);
	
	protected JLabel valueMinLabel=new JLabel(strings[42]);
	protected JLabel valueMaxLabel=new JLabel(strings[35]);
	protected JLabel valueStepLabel=new JLabel(strings[47]);
	protected JLabel valueCountLabel=new JLabel(strings[5]);
	
	protected JLabel spacerLabel=new JLabel(" ");
	
	/**
	 * These initial texts repeat the default values that saveValues passes to extractInteger and
	 * extractDouble for the same fields.
	 */
	protected JTextField rowCountField=new JTextField(Integer.toString(1000));
	protected JTextField columnCountField=new JTextField(Integer.toString(2000));
	protected JTextField seedField=new JTextField(Integer.toString(500));
	
	protected JTextField xMinField=new JTextField(Double.toString(100));
	protected JTextField xMaxField=new JTextField(Double.toString(800));
	protected JTextField yMinField=new JTextField(Double.toString(100));
	protected JTextField yMaxField=new JTextField(Double.toString(800));
	
	protected JTextField bufferMinField=new JTextField(Double.toString(100000));
	protected JTextField bufferMaxField=new JTextField(Double.toString(100000));
	
	protected JTextField timeMinField=new JTextField(Double.toString(300));
	protected JTextField timeStepField=new JTextField(Double.toString(300));
	protected JTextField timeMaxField=new JTextField(Double.toString(300));
	
	
	protected JTextField valueMinField=new JTextField(Double.toString(3000));
	protected JTextField valueMaxField=new JTextField(Double.toString(5000));
	protected JTextField valueStepField=new JTextField(Double.toString(7000));
	protected JTextField valueCountField=new JTextField(Double.toString(9000));
	/**
	 * Has no label and is not placed in the settings grid. saveValues still reads it and stores it
	 * under its own key with range 0 to 20000.
	 */
	protected JTextField intervalField=new JTextField(Double.toString(2000));
	
	protected JLabel directoryLabel=new JLabel("");
	
	/**
	 * Holds the last path the chooser returned, even when that path failed the existence check, so
	 * it can differ from the text of directoryLabel.
	 */
	protected String directory="";
	protected ParameterTree parameters=new ParameterTree();
	
	/**
	 * showDialog resets this. Only an OK press with a non-empty directory sets it to true.
	 */
	public boolean confirmed=false;
	
	public SyntheticSettingsDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			// Directory
			LinearLayoutWidget directoryPanel=
					new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			
			directoryPanel.addComponent(directoryLabel,30);
			directoryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			directoryLabel.setText(directory);
			
			// Passing this as the listener routes browse clicks to actionPerformed.
			browseButton=directoryPanel.createButton(strings[23],this,0);
			
			// Settings
			parameters.int_get(rowCountField,strings[0],1000);
			parameters.int_get(columnCountField,strings[10],2000);
			parameters.int_get(seedField,strings[17],500);
			
			parameters.double_get(xMinField,strings[57],100);
			parameters.double_get(xMaxField,strings[27],800);
			parameters.double_get(yMinField,strings[48],100);
			parameters.double_get(yMaxField,strings[16],800);
			
			parameters.double_get(bufferMinField,strings[55],100000);
			parameters.double_get(bufferMaxField,strings[12],100000);
					
			parameters.double_get(timeMinField,strings[11],300);
			parameters.double_get(timeStepField,strings[52],300);
			parameters.double_get(timeMaxField,strings[19],300);
			
			parameters.double_get(valueMinField,strings[44],3000);
			parameters.double_get(valueMaxField,strings[13],5000);
			parameters.double_get(valueStepField,strings[3],7000);
			parameters.double_get(valueCountField,strings[32],9000);
			
			// Rows are filled in the order of the running index. spacerLabel is reused as both
			// label and field to make three blank separator rows between groups.
			GridLayoutWidget settingsPanel=new GridLayoutWidget(3,null);
			int index=0;
			
			settingsPanel.addSimple(index++,rowCountLabel,rowCountField);
			settingsPanel.addSimple(index++,columnCountLabel,columnCountField);
			settingsPanel.addSimple(index++,seedLabel,seedField);
			
			settingsPanel.addSimple(index++,xMinLabel,xMinField);
			settingsPanel.addSimple(index++,xMaxLabel,xMaxField);
			settingsPanel.addSimple(index++,yMinLabel,yMinField);
			settingsPanel.addSimple(index++,yMaxLabel,yMaxField);
			
			settingsPanel.addSimple(index++,spacerLabel,spacerLabel);
			
			settingsPanel.addSimple(index++,bufferMinLabel,bufferMinField);
			settingsPanel.addSimple(index++,bufferMaxLabel,bufferMaxField);
			
			settingsPanel.addSimple(index++,spacerLabel,spacerLabel);
			
			settingsPanel.addSimple(index++,timeMinLabel,timeMinField);
			settingsPanel.addSimple(index++,timeStepLabel,timeStepField);
			settingsPanel.addSimple(index++,timeMaxLabel,timeMaxField);
			
			settingsPanel.addSimple(index++,spacerLabel,spacerLabel);
			
			settingsPanel.addSimple(index++,valueMinLabel,valueMinField);
			settingsPanel.addSimple(index++,valueMaxLabel,valueMaxField);
			settingsPanel.addSimple(index++,valueStepLabel,valueStepField);
			settingsPanel.addSimple(index++,valueCountLabel,valueCountField);
			
			// Buttons
			LinearLayoutWidget buttonPanel=
				new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			
			buttonPanel.addComponent(okButton,0);
			buttonPanel.addComponent(cancelButton,0);
			buttonPanel.addStretch(10);
			
			// Events
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			// Self
			getContentPane().add(directoryPanel,strings[20]);
			getContentPane().add(settingsPanel,strings[14]);
			getContentPane().add(buttonPanel,strings[24]);
			
			// Application modality makes setVisible(true) in showDialog block until the dialog is
			// hidden or disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			
			pack();
			
			// Overrides the packed size with a fixed size of 350 by 600.
			setSize(new Dimension(350,600));
			setTitle(strings[54]);
			
			setLocationRelativeTo(null);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	public void showDialog()
	{
		try
		{
			// Cleared before showing, so a result left over from an earlier session cannot carry
			// into this one.
			confirmed=false;
			setVisible(true);
			// Runs only after the modal dialog has closed, since setVisible blocks until then.
			requestFocus();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	public void saveValues()
	{
		try
		{
			// The arguments are the field, a default, and the minimum and maximum allowed values.
			int rowCount=Tools_Widget.extractInteger(rowCountField,1000,1,1000000);
			int columnCount=Tools_Widget.extractInteger(columnCountField,2000,1,3000000);
			int seed=Tools_Widget.extractInteger(seedField,500,1,10000000);
			
			// Unlike the value fields below, the x and y bounds do not depend on each other, so a
			// min above its max is not rejected here.
			double xMin=Tools_Widget.extractDouble(xMinField,100,1,1000);
			double xMax=Tools_Widget.extractDouble(xMaxField,800,1,10000);
			double yMin=Tools_Widget.extractDouble(yMinField,100,1,1000);
			double yMax=Tools_Widget.extractDouble(yMaxField,800,1,10000);
			
			// Buffer values may be zero and are capped only by Double.MAX_VALUE.
			double bufferMin=Tools_Widget.extractDouble(bufferMinField,100000,0,Double.MAX_VALUE);
			double bufferMax=Tools_Widget.extractDouble(bufferMaxField,100000,0,Double.MAX_VALUE);
					
			double timeMin=Tools_Widget.extractDouble(timeMinField,300,1,100000000);
			double timeStep=Tools_Widget.extractDouble(timeStepField,300,1,100000000);
			double timeMax=Tools_Widget.extractDouble(timeMaxField,300,1,100000000);
			
			double valueMin=Tools_Widget.extractDouble(valueMinField,3000,50,1000000);
			// Each lower bound is the previous value plus one, so the four values must strictly
			// increase. With the defaults: 3000, then 5000 (at least 3001), then 7000 (at least
			// 5001), then 9000 (at least 7001).
			double valueMax=Tools_Widget.extractDouble(valueMaxField,5000,valueMin+1,1000000);
			double valueStep=Tools_Widget.extractDouble(valueStepField,7000,valueMax+1,1000000);
			double valueCount=Tools_Widget.extractDouble(valueCountField,9000,valueStep+1,1000000);
			
			// Values are written under keys from the string table, and these keys are taken from
			// different table slots than the keys passed to int_get and double_get in the
			// constructor.
			parameters.int_put(strings[6],rowCount);
			parameters.int_put(strings[49],columnCount);
			parameters.int_put(strings[25],seed);
			
			parameters.double_put(strings[21],xMin);
			parameters.double_put(strings[26],xMax);
			parameters.double_put(strings[53],yMin);
			parameters.double_put(strings[15],yMax);
			
			parameters.double_put(strings[45],bufferMin);
			parameters.double_put(strings[37],bufferMax);
			
			parameters.double_put(strings[40],timeMin);
			parameters.double_put(strings[50],timeStep);
			parameters.double_put(strings[29],timeMax);
			
			parameters.double_put(strings[30],valueMin);
			parameters.double_put(strings[2],valueMax);
			parameters.double_put(strings[9],valueStep);
			parameters.double_put(strings[39],valueCount);
			
			double interval=Tools_Widget.extractDouble(intervalField,2000,0,20000);
			parameters.double_put(strings[7],interval);
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		try
		{
			if(actionEvent.getSource()==okButton)
			{
				// Values are saved on every OK press, even when the dialog then stays open for
				// lack of a directory.
				saveValues();
				
				// With no directory chosen, the dialog stays open and unconfirmed, so the user
				// must browse before OK can close it.
				if(directory==null||directory.isEmpty())
				{
					confirmed=false;
				}
				else
				{
					confirmed=true;
					dispose();
				}
				
				return;
			}
			else if(actionEvent.getSource()==cancelButton)
			{
				// Closes without calling saveValues, and confirmed keeps the false value set by
				// showDialog.
				dispose();
				return;
			}
			
			if(actionEvent.getSource()==browseButton)
			{
				// The result is stored before the existence check, so a path that does not exist
				// still replaces the earlier directory but leaves the label unchanged.
				directory=Tools_Chooser.getDirectory(strings[1]);
				
				if(Tools_FileSystem.exists_path(directory))
				{
					directoryLabel.setText(directory);
				}
				
				return;
			}
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public void handleGenericObjectListener(Object caller,Object identity)
	{
		try
		{
			saveValues();
		}
		catch(Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	
	/**
	 * Returns the raw chooser result, which may be empty or a path that failed the existence
	 * check.
	 */
	public String getDirectory()
	{
		return(directory);
	}
	
	/**
	 * Returns the dialog's own tree, so later saveValues calls change what the caller holds.
	 */
	public ParameterTree getParameters()
	{
		return(parameters);
	}
	
	private final static String strings[];
	
	// Decodes the string table used for labels and parameter keys
	static
	{
		String[] decoded=new String[58];
		int count=0;
		String data="";
		int dataLength=data.length();
		char chunkLength='\t';
		int position=-1;
		int key=14;
		boolean secondSection=false;
		
		while(true)
		{
			position++;
			char[] chars=data.substring(position,position+chunkLength).toCharArray();
			
			for(int index=0;index<chars.length;index++)
			{
				int mask;
				
				switch(index%7)
				{
					case 0:
						mask=92;
						break;
					case 1:
						mask=40;
						break;
					case 2:
						mask=26;
						break;
					case 3:
						mask=113;
						break;
					case 4:
						mask=23;
						break;
					case 5:
						mask=15;
						break;
					default:
						mask=103;
						break;
				}
				
				chars[index]=(char)(chars[index]^(key^mask));
			}
			
			decoded[count++]=new String(chars).intern();
			position+=chunkLength;
			
			if(position<dataLength)
			{
				chunkLength=data.charAt(position);
				continue;
			}
			
			if(secondSection)
			{
				break;
			}
			
			data="";
			dataLength=data.length();
			chunkLength='\u0011';
			position=-1;
			key=98;
			secondSection=true;
		}
		
		strings=decoded;
	}
}
