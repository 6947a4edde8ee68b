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

public class SyntheticParameterDialog extends JDialog implements ActionListener,GenericObjectListener.Listener
{
	protected JButton 									okButton,cancelButton,browseButton;
	protected JLabel									countLabel,limitLabel,sizeLabel;
	protected JLabel									scaleLowLabel,scaleHighLabel;
	protected JLabel									ratioLowLabel,ratioHighLabel;
	protected JLabel									maxLoadLabel,maxStoreLabel;
	protected JLabel									timeoutLowLabel,timeoutMidLabel,timeoutHighLabel;
	protected JLabel									pressureLowLabel,pressureMidLabel,pressureHighLabel,pressureMaxLabel;
	protected JLabel									spacerLabel;
	protected JTextField								countField,limitField,sizeField;
	protected JTextField								scaleLowField,scaleHighField;
	protected JTextField								ratioLowField,ratioHighField;
	protected JTextField								maxLoadField,maxStoreField;
	protected JTextField								timeoutLowField,timeoutMidField,timeoutHighField;
	protected JTextField								pressureLowField,pressureMidField,pressureHighField,pressureMaxField;
	protected JTextField								maxFlowField;
	protected JLabel									pathLabel;
	protected String									directory;
	protected ParameterTree								parameters;
	public boolean										confirmed;
	private static final String[] strings;
	/* Decode the packed dialog strings */
	static
	{
		String[] decoded = new String[58];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\r';
		int position = -1;
		int key = 93;
		boolean lastPart = false;
		while(true)
		{
			position++;
			char[] chars = packed.substring(position,position+chunkLength).toCharArray();
			for(int k=0;k<chars.length;k++)
			{
				int mask;
				switch(k%7)
				{
					case 0:
						mask = 46;
						break;
					case 1:
						mask = 3;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 82;
						break;
					case 4:
						mask = 66;
						break;
					case 5:
						mask = 126;
						break;
					default:
						mask = 80;
						break;
				}
				chars[k] = (char)(chars[k]^(key^mask));
			}
			decoded[count++] = new String(chars).intern();
			if((position+=chunkLength)<packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if(lastPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0002';
			position = -1;
			key = 77;
			lastPart = true;
		}
		strings = decoded;
	}

	/** Construct the parameter dialog */
	public SyntheticParameterDialog()
	{
		String[] s = strings;
		okButton = new JButton(s[12]);
		cancelButton = new JButton(s[14]);
		browseButton = new JButton(s[5]);
		countLabel = new JLabel(s[4]);
		limitLabel = new JLabel(s[31]);
		sizeLabel = new JLabel(s[32]);
		scaleLowLabel = new JLabel(s[34]);
		scaleHighLabel = new JLabel(s[38]);
		ratioLowLabel = new JLabel(s[43]);
		ratioHighLabel = new JLabel(s[22]);
		maxLoadLabel = new JLabel(s[23]);
		maxStoreLabel = new JLabel(s[44]);
		timeoutLowLabel = new JLabel(s[1]);
		timeoutMidLabel = new JLabel(s[19]);
		timeoutHighLabel = new JLabel(s[13]);
		pressureLowLabel = new JLabel(s[10]);
		pressureMidLabel = new JLabel(s[25]);
		pressureHighLabel = new JLabel(s[39]);
		pressureMaxLabel = new JLabel(s[3]);
		spacerLabel = new JLabel(" ");
		countField = new JTextField(Integer.toString(1000));
		limitField = new JTextField(Integer.toString(2000));
		sizeField = new JTextField(Integer.toString(500));
		scaleLowField = new JTextField(Double.toString(100.0));
		scaleHighField = new JTextField(Double.toString(800.0));
		ratioLowField = new JTextField(Double.toString(100.0));
		ratioHighField = new JTextField(Double.toString(800.0));
		maxLoadField = new JTextField(Double.toString(100000.0));
		maxStoreField = new JTextField(Double.toString(100000.0));
		timeoutLowField = new JTextField(Double.toString(300.0));
		timeoutMidField = new JTextField(Double.toString(300.0));
		timeoutHighField = new JTextField(Double.toString(300.0));
		pressureLowField = new JTextField(Double.toString(3000.0));
		pressureMidField = new JTextField(Double.toString(5000.0));
		pressureHighField = new JTextField(Double.toString(7000.0));
		pressureMaxField = new JTextField(Double.toString(9000.0));
		maxFlowField = new JTextField(Double.toString(2000.0));
		pathLabel = new JLabel("");
		directory = "";
		parameters = new ParameterTree();
		confirmed = false;
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget layout1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			layout1.addComponent(pathLabel,30);
			pathLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			pathLabel.setText(directory);
			
			browseButton = layout1.createButton(s[55],this,0);

			parameters.int_get(countField,s[11],1000);
			parameters.int_get(limitField,s[57],2000);
			parameters.int_get(sizeField,s[18],500);
			parameters.double_get(scaleLowField,s[8],100.0);
			parameters.double_get(scaleHighField,s[41],800.0);
			parameters.double_get(ratioLowField,s[16],100.0);
			parameters.double_get(ratioHighField,s[37],800.0);
			parameters.double_get(maxLoadField,s[28],100000.0);
			parameters.double_get(maxStoreField,s[26],100000.0);
			parameters.double_get(timeoutLowField,s[42],300.0);
			parameters.double_get(timeoutMidField,s[7],300.0);
			parameters.double_get(timeoutHighField,s[47],300.0);
			parameters.double_get(pressureLowField,s[27],3000.0);
			parameters.double_get(pressureMidField,s[36],5000.0);
			parameters.double_get(pressureHighField,s[56],7000.0);
			parameters.double_get(pressureMaxField,s[9],9000.0);
			int row=0;
			GridLayoutWidget layout2 = new GridLayoutWidget(3,null);
			layout2.addSimple(row++,countLabel,countField);
			layout2.addSimple(row++,limitLabel,limitField);
			layout2.addSimple(row++,sizeLabel,sizeField);
			layout2.addSimple(row++,scaleLowLabel,scaleLowField);
			layout2.addSimple(row++,scaleHighLabel,scaleHighField);
			layout2.addSimple(row++,ratioLowLabel,ratioLowField);
			layout2.addSimple(row++,ratioHighLabel,ratioHighField);
			layout2.addSimple(row++,spacerLabel,spacerLabel);
			layout2.addSimple(row++,maxLoadLabel,maxLoadField);
			layout2.addSimple(row++,maxStoreLabel,maxStoreField);
			layout2.addSimple(row++,spacerLabel,spacerLabel);
			layout2.addSimple(row++,timeoutLowLabel,timeoutLowField);
			layout2.addSimple(row++,timeoutMidLabel,timeoutMidField);
			layout2.addSimple(row++,timeoutHighLabel,timeoutHighField);
			layout2.addSimple(row++,spacerLabel,spacerLabel);
			layout2.addSimple(row++,pressureLowLabel,pressureLowField);
			layout2.addSimple(row++,pressureMidLabel,pressureMidField);
			layout2.addSimple(row++,pressureHighLabel,pressureHighField);
			layout2.addSimple(row++,pressureMaxLabel,pressureMaxField);

			LinearLayoutWidget layout3 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			layout3.addComponent(okButton,0);
			layout3.addComponent(cancelButton,0);
			layout3.addStretch(10);
			
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			getContentPane().add(layout1,s[21]);
			getContentPane().add(layout2,s[49]);
			getContentPane().add(layout3,s[20]);
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(new Dimension(350,600));
			setTitle(s[2]);
			setLocationRelativeTo(null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** Show the dialog */
	public void showDialog()
	{
		try
		{
			confirmed = false;
			setVisible(true);
			requestFocus();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** Read the field values into the parameter tree */
	public void saveParameters()
	{
		try
		{
			int valueCount = Tools_Widget.extractInteger(countField,1000,1,1000000);
			int valueLimit = Tools_Widget.extractInteger(limitField,2000,1,3000000);
			int valueSize = Tools_Widget.extractInteger(sizeField,500,1,10000000);
			double valueScaleLow = Tools_Widget.extractDouble(scaleLowField,100.0,1.0,1000.0);
			double valueScaleHigh = Tools_Widget.extractDouble(scaleHighField,800.0,1.0,10000.0);
			double valueRatioLow = Tools_Widget.extractDouble(ratioLowField,100.0,1.0,1000.0);
			double valueRatioHigh = Tools_Widget.extractDouble(ratioHighField,800.0,1.0,10000.0);
			double valueMaxLoad = Tools_Widget.extractDouble(maxLoadField,100000.0,0.0,Double.MAX_VALUE);
			double valueMaxStore = Tools_Widget.extractDouble(maxStoreField,100000.0,0.0,Double.MAX_VALUE);
			double valueTimeoutLow = Tools_Widget.extractDouble(timeoutLowField,300.0,1.0,100000000.0);
			double valueTimeoutMid = Tools_Widget.extractDouble(timeoutMidField,300.0,1.0,100000000.0);
			double valueTimeoutHigh = Tools_Widget.extractDouble(timeoutHighField,300.0,1.0,100000000.0);
			double valuePressureLow = Tools_Widget.extractDouble(pressureLowField,3000.0,50.0,1000000.0);
			double valuePressureMid = Tools_Widget.extractDouble(pressureMidField,5000.0,valuePressureLow+1.0,1000000.0);
			double valuePressureHigh = Tools_Widget.extractDouble(pressureHighField,7000.0,valuePressureMid+1.0,1000000.0);
			double valuePressureMax = Tools_Widget.extractDouble(pressureMaxField,9000.0,valuePressureHigh+1.0,1000000.0);

			parameters.int_put(strings[54],valueCount);
			parameters.int_put(strings[0],valueLimit);
			parameters.int_put(strings[35],valueSize);
			parameters.double_put(strings[40],valueScaleLow);
			parameters.double_put(strings[30],valueScaleHigh);
			parameters.double_put(strings[24],valueRatioLow);
			parameters.double_put(strings[33],valueRatioHigh);
			parameters.double_put(strings[48],valueMaxLoad);
			parameters.double_put(strings[50],valueMaxStore);
			parameters.double_put(strings[51],valueTimeoutLow);
			parameters.double_put(strings[46],valueTimeoutMid);
			parameters.double_put(strings[29],valueTimeoutHigh);
			parameters.double_put(strings[52],valuePressureLow);
			parameters.double_put(strings[45],valuePressureMid);
			parameters.double_put(strings[6],valuePressureHigh);
			parameters.double_put(strings[17],valuePressureMax);

			double valueMaxFlow = Tools_Widget.extractDouble(maxFlowField,2000.0,0.0,20000.0);

			parameters.double_put(strings[53],valueMaxFlow);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/** Handle buttons */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == okButton)
			{
				saveParameters();
				if(directory == null || directory.isEmpty())
				{
					confirmed = false;
					return;
				}
				confirmed = true;
				dispose();
			}
			else if(e.getSource() == cancelButton)
			{
				dispose();
			}
			else if(e.getSource() == browseButton)
			{
				directory = Tools_Chooser.getDirectory(strings[15]);
				if(Tools_FileSystem.exists_path(directory))
					pathLabel.setText(directory);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/** Handle signals from external objects
	 * 
	 * @param source Signal source
	 * @param data Signal data */
	@Override
	public void handleGenericObjectListener(Object source,Object data)
	{
		try
		{
			saveParameters();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/** Accessors */
	public String getDirectory()
	{
		return(directory);
	}
	public ParameterTree getParameters()
	{
		return(parameters);
	}
}
