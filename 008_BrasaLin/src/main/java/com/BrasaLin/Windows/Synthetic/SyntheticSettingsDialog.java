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
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticSettingsDialog extends JDialog implements ActionListener,GenericObjectListener.Listener
{
	protected JButton okButton;
	protected JButton cancelButton;
	protected JButton directoryButton;
	protected JLabel gridLabel1;
	protected JLabel gridLabel2;
	protected JLabel gridLabel3;
	protected JLabel gridLabel4;
	protected JLabel gridLabel5;
	protected JLabel gridLabel6;
	protected JLabel gridLabel7;
	protected JLabel gridLabel8;
	protected JLabel gridLabel9;
	protected JLabel gridLabel10;
	protected JLabel gridLabel11;
	protected JLabel gridLabel12;
	protected JLabel gridLabel13;
	protected JLabel gridLabel14;
	protected JLabel gridLabel15;
	protected JLabel gridLabel16;
	
	protected JLabel spacerLabel;
	
	protected JTextField capacityField;
	protected JTextField limitField;
	protected JTextField countField;
	protected JTextField rateField1;
	protected JTextField rateField2;
	protected JTextField rateField3;
	protected JTextField rateField4;
	protected JTextField sizeField1;
	protected JTextField sizeField2;
	protected JTextField thresholdField1;
	protected JTextField thresholdField2;
	protected JTextField thresholdField3;
	protected JTextField maxField1;
	protected JTextField maxField2;
	protected JTextField maxField3;
	protected JTextField maxField4;
	protected JTextField extraField;
	
	protected JLabel directoryLabel;
	
	protected String directory;
	
	protected ParameterTree parameters;
	public boolean confirmed;
	
	private static final String[] texts;
	
	// Decodes the interface texts and parameter keys, which are stored in encoded form
	static
	{
		String[] decoded=new String[58];
		int count=0;
		String data="";
		int dataLength=data.length();
		int segmentLength='\u000b';
		int position=-1;
		int key=6;
		boolean lastPart=false;
		
		while(true)
		{
			position++;
			char[] chars=data.substring(position,position+segmentLength).toCharArray();
			
			for(int index=0;index<chars.length;index++)
			{
				int mask;
				
				switch(index%7)
				{
					case 0:
						mask=8;
						break;
					case 1:
						mask=106;
						break;
					case 2:
						mask=106;
						break;
					case 3:
						mask=85;
						break;
					case 4:
						mask=41;
						break;
					case 5:
						mask=50;
						break;
					default:
						mask=57;
						break;
				}
				
				chars[index]=(char)(chars[index]^(key^mask));
			}
			
			decoded[count++]=new String(chars).intern();
			
			if((position+=segmentLength)<dataLength)
			{
				segmentLength=data.charAt(position);
				continue;
			}
			
			if(lastPart)
				break;
			
			data="";
			dataLength=data.length();
			segmentLength='\u0014';
			position=-1;
			key=107;
			lastPart=true;
		}
		
		texts=decoded;
	}

	public SyntheticSettingsDialog()
	{	
		okButton=new JButton(texts[50]);
		cancelButton=new JButton(texts[12]);
		directoryButton=new JButton(texts[31]);
		gridLabel1=new JLabel(texts[15]);
		gridLabel2=new JLabel(texts[30]);
		gridLabel3=new JLabel(texts[22]);
		gridLabel4=new JLabel(texts[18]);
		gridLabel5=new JLabel(texts[47]);
		gridLabel6=new JLabel(texts[11]);
		gridLabel7=new JLabel(texts[46]);
		gridLabel8=new JLabel(texts[13]);
		gridLabel9=new JLabel(texts[20]);
		gridLabel10=new JLabel(texts[56]);
		gridLabel11=new JLabel(texts[19]);
		gridLabel12=new JLabel(texts[36]);
		gridLabel13=new JLabel(texts[39]);
		gridLabel14=new JLabel(texts[2]);
		gridLabel15=new JLabel(texts[44]);
		gridLabel16=new JLabel(texts[53]);
		
		spacerLabel=new JLabel(" ");
		
		capacityField=new JTextField(Integer.toString(1000));
		limitField=new JTextField(Integer.toString(2000));
		countField=new JTextField(Integer.toString(500));
		rateField1=new JTextField(Double.toString(100d));
		rateField2=new JTextField(Double.toString(800d));
		rateField3=new JTextField(Double.toString(100d));
		rateField4=new JTextField(Double.toString(800d));
		sizeField1=new JTextField(Double.toString(100000d));
		sizeField2=new JTextField(Double.toString(100000d));
		thresholdField1=new JTextField(Double.toString(300d));
		thresholdField2=new JTextField(Double.toString(300d));
		thresholdField3=new JTextField(Double.toString(300d));
		maxField1=new JTextField(Double.toString(3000d));
		maxField2=new JTextField(Double.toString(5000d));
		maxField3=new JTextField(Double.toString(7000d));
		maxField4=new JTextField(Double.toString(9000d));
		extraField=new JTextField(Double.toString(2000d));
		
		directoryLabel=new JLabel("");
		
		directory="";
		
		parameters=new ParameterTree();
		confirmed=false;
		
		try
		{
			this.getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget wrapper1=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			wrapper1.addComponent(directoryLabel,30);
			directoryLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			directoryLabel.setText(directory);
			
			directoryButton=wrapper1.createButton(texts[43],this,0);

			
			parameters.int_get(capacityField,texts[51],1000);
			parameters.int_get(limitField,texts[24],2000);
			parameters.int_get(countField,texts[45],500);
			parameters.double_get(rateField1,texts[0],100d);
			parameters.double_get(rateField2,texts[52],800d);
			parameters.double_get(rateField3,texts[10],100d);
			parameters.double_get(rateField4,texts[38],800d);
			parameters.double_get(sizeField1,texts[9],100000d);
			parameters.double_get(sizeField2,texts[32],100000d);
			parameters.double_get(thresholdField1,texts[8],300d);
			parameters.double_get(thresholdField2,texts[42],300d);
			parameters.double_get(thresholdField3,texts[29],300d);
			parameters.double_get(maxField1,texts[1],3000d);
			parameters.double_get(maxField2,texts[57],5000d);
			parameters.double_get(maxField3,texts[3],7000d);
			parameters.double_get(maxField4,texts[6],9000d);
			
			GridLayoutWidget wrapper2=new GridLayoutWidget(3,null);
			
			int index=0;
			
			wrapper2.addSimple(index++,gridLabel1,capacityField);
			wrapper2.addSimple(index++,gridLabel2,limitField);
			wrapper2.addSimple(index++,gridLabel3,countField);
			wrapper2.addSimple(index++,gridLabel4,rateField1);
			wrapper2.addSimple(index++,gridLabel5,rateField2);
			wrapper2.addSimple(index++,gridLabel6,rateField3);
			wrapper2.addSimple(index++,gridLabel7,rateField4);
			wrapper2.addSimple(index++,spacerLabel,spacerLabel);
			wrapper2.addSimple(index++,gridLabel8,sizeField1);
			wrapper2.addSimple(index++,gridLabel9,sizeField2);
			wrapper2.addSimple(index++,spacerLabel,spacerLabel);
			wrapper2.addSimple(index++,gridLabel10,thresholdField1);
			wrapper2.addSimple(index++,gridLabel11,thresholdField2);
			wrapper2.addSimple(index++,gridLabel12,thresholdField3);
			wrapper2.addSimple(index++,spacerLabel,spacerLabel);
			wrapper2.addSimple(index++,gridLabel13,maxField1);
			wrapper2.addSimple(index++,gridLabel14,maxField2);
			wrapper2.addSimple(index++,gridLabel15,maxField3);
			wrapper2.addSimple(index++,gridLabel16,maxField4);
			
			LinearLayoutWidget wrapper3=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			wrapper3.addComponent(okButton,0);
			wrapper3.addComponent(cancelButton,0);
			wrapper3.addStretch(10);

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			this.getContentPane().add(wrapper1,texts[7]);
			this.getContentPane().add(wrapper2,texts[55]);
			this.getContentPane().add(wrapper3,texts[54]);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			
			pack();
			setSize(new Dimension(350,600));
			
			setTitle(texts[17]);
			setLocationRelativeTo(null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void showDialog()
	{
		try
		{
			confirmed=false;

			setVisible(true);
			requestFocus();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void applyValues()
	{
		try
		{
			int capacity,limit,count;
			double rate1,rate2,rate3,rate4,size1,size2,threshold1,threshold2,threshold3,max1,max2,max3,max4;
			double extra;
			
			capacity=Tools_Widget.extractInteger(capacityField,1000,1,1000000);
			limit=Tools_Widget.extractInteger(limitField,2000,1,3000000);
			count=Tools_Widget.extractInteger(countField,500,1,10000000);
			rate1=Tools_Widget.extractDouble(rateField1,100d,1d,1000d);
			rate2=Tools_Widget.extractDouble(rateField2,800d,1d,10000d);
			rate3=Tools_Widget.extractDouble(rateField3,100d,1d,1000d);
			rate4=Tools_Widget.extractDouble(rateField4,800d,1d,10000d);
			size1=Tools_Widget.extractDouble(sizeField1,100000d,0,java.lang.Double.MAX_VALUE);
			size2=Tools_Widget.extractDouble(sizeField2,100000d,0,java.lang.Double.MAX_VALUE);
			threshold1=Tools_Widget.extractDouble(thresholdField1,300d,1d,1.00e8d);
			threshold2=Tools_Widget.extractDouble(thresholdField2,300d,1d,1.00e8d);
			threshold3=Tools_Widget.extractDouble(thresholdField3,300d,1d,1.00e8d);
			max1=Tools_Widget.extractDouble(maxField1,3000d,50d,1.00e6);
			max2=Tools_Widget.extractDouble(maxField2,5000d,max1+1,1.00e6);
			max3=Tools_Widget.extractDouble(maxField3,7000d,max2+1,1.00e6);
			max4=Tools_Widget.extractDouble(maxField4,9000d,max3+1,1.00e6);

			parameters.int_put(texts[41],capacity);
			parameters.int_put(texts[33],limit);
			parameters.int_put(texts[26],count);
			parameters.double_put(texts[16],rate1);
			parameters.double_put(texts[14],rate2);
			parameters.double_put(texts[40],rate3);
			parameters.double_put(texts[35],rate4);
			parameters.double_put(texts[5],size1);
			parameters.double_put(texts[34],size2);
			parameters.double_put(texts[4],threshold1);
			parameters.double_put(texts[48],threshold2);
			parameters.double_put(texts[25],threshold3);
			parameters.double_put(texts[49],max1);
			parameters.double_put(texts[23],max2);
			parameters.double_put(texts[28],max3);
			parameters.double_put(texts[27],max4);
			extra=Tools_Widget.extractDouble(extraField,2000d,0d,20000d);
			parameters.double_put(texts[21],extra);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==okButton)
			{
				applyValues();

				if(directory!=null&&!directory.isEmpty())
				{
					confirmed=true;
				
					dispose();
				}
				else
					confirmed=false;
			}
			else if(event.getSource()==cancelButton)
				dispose();
			else if(event.getSource()==directoryButton)
			{
				directory=Tools_Chooser.getDirectory(texts[37]);
					
				if(Tools_FileSystem.exists_path(directory)==true)
				{
					directoryLabel.setText(directory);
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void handleGenericObjectListener(Object source,Object argument)
	{
		try
		{
			applyValues();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public String getDirectory()
	{
		return(directory);
	}
	
	public ParameterTree getParameters()
	{
		return(parameters);
	}
}
