package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class PickingChoiceDialog extends JDialog implements ActionListener
{
	//Window items
	protected JButton okButton;
	
	//Checkboxes
	public JCheckBox firstCheckBox;
	public JCheckBox secondCheckBox;
	public JCheckBox thirdCheckBox;
	
	//Radio buttons
	public JRadioButton firstRadioButton;
	public JRadioButton secondRadioButton;
	protected ButtonGroup radioGroup;
	
	//Status
	public boolean accepted;
	
	private static final String[] STRINGS;
	
	//Decodes the dialog's string table
	static
	{
		String[] decoded = new String[14];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0018';
		int position = -1;
		
		outer:
		while(true)
		{
			int key = 29;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			
			while(true)
			{
				char[] chars = chunk.toCharArray();
				for(int index = 0; index < chars.length; index++)
				{
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 59;
							break;
						case 1:
							mask = 10;
							break;
						case 2:
							mask = 86;
							break;
						case 3:
							mask = 7;
							break;
						case 4:
							mask = 108;
							break;
						case 5:
							mask = 105;
							break;
						default:
							mask = 11;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				
				if(stage == 0)
				{
					if(position < encodedLength)
					{
						chunkLength = encoded.charAt(position);
					}
					else
					{
						STRINGS = decoded;
						break outer;
					}
				}
				else
				{
					if(position < encodedLength)
					{
						chunkLength = encoded.charAt(position);
						continue outer;
					}
					
					encoded = "";
					encodedLength = encoded.length();
					chunkLength = '\u0005';
					position = -1;
				}
				
				key = 116;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
	
	public PickingChoiceDialog(boolean addRadioButtons)
	{
		super();
		
		okButton = new JButton(STRINGS[11]);
		firstCheckBox = new JCheckBox(STRINGS[10]);
		secondCheckBox = new JCheckBox(STRINGS[3]);
		thirdCheckBox = new JCheckBox(STRINGS[4]);
		firstRadioButton = new JRadioButton(STRINGS[1]);
		secondRadioButton = new JRadioButton(STRINGS[5]);
		radioGroup = new ButtonGroup();
		
		accepted = false;
		
		try
		{
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget widget;
			
			if(addRadioButtons)
			{
				widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
				widget.addComponent(firstRadioButton, 0);
				widget.addComponent(secondRadioButton, 0);
				widget.addComponent(new JLabel(" "), 0); //Spacer below the radio buttons
				radioGroup.add(firstRadioButton);
				radioGroup.add(secondRadioButton);
				firstRadioButton.setSelected(true);
				
				firstCheckBox = new JCheckBox(STRINGS[0]);
				secondCheckBox = new JCheckBox(STRINGS[6]);
				thirdCheckBox = new JCheckBox(STRINGS[8]);
				
				getContentPane().add(widget, STRINGS[12]);
			}
			
			widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			widget.addComponent(firstCheckBox, 0);
			widget.addComponent(secondCheckBox, 0);
			widget.addComponent(thirdCheckBox, 0);
			
			LinearLayoutWidget hWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			okButton = hWidget.createButton(STRINGS[13], this, 0);
			hWidget.addStretch(10);
			
			getContentPane().add(widget, STRINGS[7]);
			getContentPane().add(hWidget, STRINGS[2]);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setTitle(STRINGS[9]);
			setLocationRelativeTo(null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void open()
	{
		try
		{
			accepted = false;
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource() == okButton)
			{
				accepted = true;
				dispose();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
