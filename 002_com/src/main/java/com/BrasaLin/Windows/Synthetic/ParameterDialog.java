/*
 * A modal dialog that collects a directory and a set of numeric limits, delays and ages, and
 * writes them into a ParameterTree. The constructor builds three regions: a directory label with a
 * browse button at the top, a grid of label and text-field rows, and an OK/cancel row. The dialog
 * is then sized and centred. A caller invokes display(), which blocks while the dialog is open,
 * then reads accepted, getDirectory() and getParameters(). applyFields() turns the text fields
 * into clamped numbers and stores them under their keys, both when OK is pressed and whenever a
 * generic object notification arrives.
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

public class ParameterDialog
extends JDialog
implements ActionListener,GenericObjectListener.Listener
{
	//fields
	protected JButton okButton;
	protected JButton cancelButton;
	protected JButton browseButton;
	protected JLabel entryLimitLabel;
	protected JLabel pageLimitLabel;
	protected JLabel byteLimitLabel;
	protected JLabel minWidthLabel;
	protected JLabel maxWidthLabel;
	protected JLabel minHeightLabel;
	protected JLabel maxHeightLabel;
	protected JLabel memoryLimitLabel;
	protected JLabel diskLimitLabel;
	protected JLabel readDelayLabel;
	protected JLabel writeDelayLabel;
	protected JLabel flushDelayLabel;
	protected JLabel pageTtlLabel;
	protected JLabel evictAgeLabel;
	protected JLabel evictAgeMaxLabel;
	protected JLabel idleLimitLabel;
	protected JLabel spacerLabel;
	protected JTextField entryLimit;
	protected JTextField pageLimit;
	protected JTextField byteLimit;
	protected JTextField minWidth;
	protected JTextField maxWidth;
	protected JTextField minHeight;
	protected JTextField maxHeight;
	protected JTextField memoryLimit;
	protected JTextField diskLimit;
	protected JTextField readDelay;
	protected JTextField writeDelay;
	protected JTextField flushDelay;
	protected JTextField pageTtl;
	protected JTextField evictAge;
	protected JTextField evictAgeMax;
	protected JTextField diskTtl;
	protected JTextField idleLimit;
	protected JLabel directoryLabel;
	/**
	 * Holds the last value returned by the directory chooser, which may differ from the label's
	 * text when that path did not exist.
	 */
	protected String directory;
	protected ParameterTree parameters;
	/**
	 * Becomes true only when OK is pressed while directory is non-empty; display() clears it, so
	 * its value after display() returns tells OK apart from cancel or closing the window.
	 */
	public boolean accepted;
	//Constructors
	public ParameterDialog()
	{
		super();
		int row;
		okButton=new JButton(strings[34]);
		cancelButton=new JButton(strings[23]);
		browseButton=new JButton(strings[8]);
		entryLimitLabel=new JLabel(strings[35]);
		pageLimitLabel=new JLabel(strings[30]);
		byteLimitLabel=new JLabel(strings[40]);
		minWidthLabel=new JLabel(strings[5]);
		maxWidthLabel=new JLabel(strings[42]);
		minHeightLabel=new JLabel(strings[47]);
		maxHeightLabel=new JLabel(strings[21]);		
		memoryLimitLabel=new JLabel(strings[15]);
		diskLimitLabel=new JLabel(strings[48]);
		readDelayLabel=new JLabel(strings[31]);
		writeDelayLabel=new JLabel(strings[51]);
		flushDelayLabel=new JLabel(strings[2]);
		pageTtlLabel=new JLabel(strings[0]);
		evictAgeLabel=new JLabel(strings[10]);
		evictAgeMaxLabel=new JLabel(strings[32]);
		idleLimitLabel=new JLabel(strings[11]);
		spacerLabel=new JLabel(" ");
		// Each field starts with the same number that is later passed to the ParameterTree getter
		// and to the extract helpers in applyFields(), so the three places have to change
		// together.
		entryLimit=new JTextField(Integer.toString(1000));
		pageLimit=new JTextField(Integer.toString(2000));
		byteLimit=new JTextField(Integer.toString(500));
		minWidth=new JTextField(Double.toString(100.0));
		maxWidth=new JTextField(Double.toString(800.0));
		minHeight=new JTextField(Double.toString(100.0));
		maxHeight=new JTextField(Double.toString(800.0));
		memoryLimit=new JTextField(Double.toString(100000.0));
		diskLimit=new JTextField(Double.toString(100000.0));
		readDelay=new JTextField(Double.toString(300.0));
		writeDelay=new JTextField(Double.toString(300.0));
		flushDelay=new JTextField(Double.toString(300.0));
		pageTtl=new JTextField(Double.toString(3000.0));
		evictAge=new JTextField(Double.toString(5000.0));
		evictAgeMax=new JTextField(Double.toString(7000.0));
		diskTtl=new JTextField(Double.toString(9000.0));
		idleLimit=new JTextField(Double.toString(2000.0));
		directoryLabel=new JLabel("");
		directory="";
		parameters=new ParameterTree();
		accepted=false;
		try
		{
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			layout.addComponent(directoryLabel,30);
			directoryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			directoryLabel.setText(directory);
			// The field is reassigned to the button that the layout creates here, replacing the
			// one built above, so the source comparison in actionPerformed matches the button that
			// is actually on screen.
			browseButton=layout.createButton(strings[26],this,0);
			// Each field is paired with a lookup key and a fallback equal to its initial text.
			parameters.int_get(entryLimit,strings[20],1000);
			parameters.int_get(pageLimit,strings[1],2000);
			parameters.int_get(byteLimit,strings[45],500);
			parameters.double_get(minWidth,strings[3],100.0);
			parameters.double_get(maxWidth,strings[12],800.0);
			parameters.double_get(minHeight,strings[16],100.0);
			parameters.double_get(maxHeight,strings[28],800.0);
			parameters.double_get(memoryLimit,strings[49],100000.0);
			parameters.double_get(diskLimit,strings[24],100000.0);
			parameters.double_get(readDelay,strings[18],300.0);
			parameters.double_get(writeDelay,strings[14],300.0);
			parameters.double_get(flushDelay,strings[52],300.0);
			parameters.double_get(pageTtl,strings[19],3000.0);
			parameters.double_get(evictAge,strings[7],5000.0);
			parameters.double_get(evictAgeMax,strings[36],7000.0);
			parameters.double_get(diskTtl,strings[13],9000.0);
			// Rows are numbered in the order they are added; the spacer label fills both columns
			// of three rows to split the grid into size, storage, delay and age groups.
			GridLayoutWidget grid=new GridLayoutWidget(3,null);
			row=0;
			grid.addSimple(row++,entryLimitLabel,entryLimit);
			grid.addSimple(row++,pageLimitLabel,pageLimit);
			grid.addSimple(row++,byteLimitLabel,byteLimit);
			grid.addSimple(row++,minWidthLabel,minWidth);
			grid.addSimple(row++,maxWidthLabel,maxWidth);
			grid.addSimple(row++,minHeightLabel,minHeight);
			grid.addSimple(row++,maxHeightLabel,maxHeight);
			grid.addSimple(row++,spacerLabel,spacerLabel);
			grid.addSimple(row++,memoryLimitLabel,memoryLimit);
			grid.addSimple(row++,diskLimitLabel,diskLimit);
			grid.addSimple(row++,spacerLabel,spacerLabel);
			grid.addSimple(row++,readDelayLabel,readDelay);
			grid.addSimple(row++,writeDelayLabel,writeDelay);
			grid.addSimple(row++,flushDelayLabel,flushDelay);
			grid.addSimple(row++,spacerLabel,spacerLabel);
			grid.addSimple(row++,pageTtlLabel,pageTtl);
			grid.addSimple(row++,evictAgeLabel,evictAge);
			grid.addSimple(row++,evictAgeMaxLabel,evictAgeMax);
			grid.addSimple(row++,idleLimitLabel,idleLimit);
			LinearLayoutWidget buttons=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			buttons.addComponent(okButton,0);
			buttons.addComponent(cancelButton,0);
			buttons.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			getContentPane().add(layout,strings[41]);
			getContentPane().add(grid,strings[57]);
			getContentPane().add(buttons,strings[6]);
			// Application-modal makes setVisible(true) in display() block until the dialog is
			// hidden or disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			// Runs after pack(), so the fixed 350 by 600 size replaces the packed size.
			setSize(new Dimension(350,600));
			setTitle(strings[50]);
			// A null reference component centres the dialog on the screen.
			setLocationRelativeTo(null);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	//Public Methods
	public void display()
	{
		try
		{
			// Reset before showing, so a previous OK cannot carry over into this session.
			accepted=false;
			setVisible(true);
			// Because the dialog is modal, this only runs after the user has closed it.
			requestFocus();
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	/**
	 * Reads every field, restricts it to a range and stores it in parameters under its own key.
	 * Any exception stops the remaining steps and goes to ExceptionMonitor, so keys stored before
	 * the failure keep their new values.
	 */
	public void applyFields()
	{
		try
		{
			int entryLimit_;
			int pageLimit_;
			int byteLimit_;
			double minWidth_;
			double maxWidth_;
			double minHeight_;
			double maxHeight_;
			double memoryLimit_;
			double diskLimit_;
			double readDelay_;
			double writeDelay_;
			double flushDelay_;
			double pageTtl_;
			double evictAge_;
			double evictAgeMax_;
			double diskTtl_;
			double idleLimit_;
			// The last two arguments give the allowed range, for example 1 to 1000000 entries; the
			// preceding number matches the constructor's default.
			entryLimit_=Tools_Widget.extractInteger(entryLimit,1000,1,1000000);
			pageLimit_=Tools_Widget.extractInteger(pageLimit,2000,1,3000000);
			byteLimit_=Tools_Widget.extractInteger(byteLimit,500,1,10000000);
			minWidth_=Tools_Widget.extractDouble(minWidth,100.0,1.0,1000.0);
			maxWidth_=Tools_Widget.extractDouble(maxWidth,800.0,1.0,10000.0);
			minHeight_=Tools_Widget.extractDouble(minHeight,100.0,1.0,1000.0);
			maxHeight_=Tools_Widget.extractDouble(maxHeight,800.0,1.0,10000.0);
			// Memory and disk limits may be zero and have no practical upper limit.
			memoryLimit_=Tools_Widget.extractDouble(memoryLimit,100000.0,0.0,Double.MAX_VALUE);
			diskLimit_=Tools_Widget.extractDouble(diskLimit,100000.0,0.0,Double.MAX_VALUE);
			readDelay_=Tools_Widget.extractDouble(readDelay,300.0,1.0,100000000.0);
			writeDelay_=Tools_Widget.extractDouble(writeDelay,300.0,1.0,100000000.0);
			flushDelay_=Tools_Widget.extractDouble(flushDelay,300.0,1.0,100000000.0);
			pageTtl_=Tools_Widget.extractDouble(pageTtl,3000.0,50.0,1000000.0);
			// The three age values form a chain in which each lower limit is one above the
			// previous result, so they must be extracted in this order. Worked with the defaults:
			// a pageTtl of 3000 gives evictAge a floor of 3001; an evictAge of 5000 gives
			// evictAgeMax a floor of 5001; an evictAgeMax of 7000 gives diskTtl a floor of 7001.
			evictAge_=Tools_Widget.extractDouble(evictAge,5000.0,pageTtl_+1.0,1000000.0);
			evictAgeMax_=Tools_Widget.extractDouble(evictAgeMax,7000.0,evictAge_+1.0,1000000.0);
			diskTtl_=Tools_Widget.extractDouble(diskTtl,9000.0,evictAgeMax_+1.0,1000000.0);
			parameters.int_put(strings[54],entryLimit_);
			parameters.int_put(strings[17],pageLimit_);
			parameters.int_put(strings[53],byteLimit_);
			parameters.double_put(strings[22],minWidth_);
			parameters.double_put(strings[9],maxWidth_);
			parameters.double_put(strings[39],minHeight_);
			parameters.double_put(strings[38],maxHeight_);
			parameters.double_put(strings[56],memoryLimit_);
			parameters.double_put(strings[43],diskLimit_);
			parameters.double_put(strings[25],readDelay_);
			parameters.double_put(strings[55],writeDelay_);
			parameters.double_put(strings[29],flushDelay_);
			parameters.double_put(strings[37],pageTtl_);
			parameters.double_put(strings[33],evictAge_);
			parameters.double_put(strings[4],evictAgeMax_);
			parameters.double_put(strings[46],diskTtl_);
			// The idle limit is extracted and stored last, with its own range of 0 to 20000 that
			// does not depend on the other values.
			idleLimit_=Tools_Widget.extractDouble(idleLimit,2000.0,0.0,20000.0);
			parameters.double_put(strings[44],idleLimit_);
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	//Implement ActionListener
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// OK always stores the fields first, but only closes the dialog when a directory has
			// been chosen; otherwise the dialog stays open with accepted false.
			if (event.getSource()==okButton)
			{
				applyFields();
				accepted=directory!=null&&!directory.isEmpty();
				if (accepted)
					dispose();
				else
					;
			}
			else if (event.getSource()==cancelButton)
				dispose();
			else if (event.getSource()==browseButton)
			{
				// The chooser's result is stored before the existence check, so OK accepts any
				// non-empty result even when the label was left unchanged.
				directory=Tools_Chooser.getDirectory(strings[27]);
				if (Tools_FileSystem.exists_path(directory))
					directoryLabel.setText(directory);
				else
					;
			}
			else
				;
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	//Implement GenericObjectListener
	public void handleGenericObjectListener(Object sender,Object item)
	{
		try
		{
			applyFields();
		}
		catch (Exception exception)
		{
			ExceptionMonitor.add(exception);
		}
	}
	//Properties
	public String getDirectory()
	{
		return directory;
	}
	/**
	 * Returns the dialog's own tree, so later applyFields() calls change what the caller holds.
	 */
	public ParameterTree getParameters()
	{
		return parameters;
	}
	//Private Static strings
	private static final String[] strings;
	static
	{
		// Fills 58 slots. Each entry is cut from an encoded block as a run of key characters;
		// every character is XORed with mask and with a seven-character table indexed by position
		// mod 7. The character after each run gives the length of the next run.
		String[] codes=new String[58];
		int count=0;
		String encoded="";
		int length="".length();
		int key=19;
		int mask=55;
		boolean secondPart=false;
		int subindex=-1;
		while (true)
		{
			subindex++;
			char[] c=encoded.substring(subindex,subindex+key).toCharArray();
			for (int index=0;index<c.length;index++)
				c[index]^=mask^new char[]{')','6','\u0010','w','8','\u0016','6'}[index%7];
			codes[count++]=new String(c).intern();
			subindex+=key;
			if (subindex<length)
				key=encoded.charAt(subindex);
			else if (secondPart)
				break;
			else
			{
				//switch over to the second encoded block
				encoded="";
				length="".length();
				key=9;
				mask=108;
				secondPart=true;
				subindex=-1;
			}
		}
		strings=codes;
	}
}
