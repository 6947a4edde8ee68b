package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.PickSettingsAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickingSettingsDialog extends JDialog implements ActionListener
{
	//Window items
	protected JButton okButton;
	protected JButton cancelButton;
	
	protected JTextField firstValueField;
	protected JTextField secondValueField;
	protected JCheckBox enableSecondValueCheckBox;
	protected JCheckBox enableTextCheckBox;
	protected JTextField textField;
	
	//Status
	public boolean accepted;
	
	private static final String[] STRINGS;
	
	//Decodes the dialog's string table
	static
	{
		String[] decoded = new String[22];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0006';
		int position = -1;
		
		outer:
		while(true)
		{
			int key = 7;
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
							mask = 127;
							break;
						case 1:
							mask = 72;
							break;
						case 2:
							mask = 25;
							break;
						case 3:
							mask = 115;
							break;
						case 4:
							mask = 47;
							break;
						case 5:
							mask = 122;
							break;
						default:
							mask = 56;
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
					chunkLength = '\u0006';
					position = -1;
				}
				
				key = 93;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
	}
	
	public PickingSettingsDialog()
	{
		super();
		
		okButton = new JButton(STRINGS[3]);
		cancelButton = new JButton(STRINGS[17]);
		firstValueField = new JTextField(STRINGS[9]);
		secondValueField = new JTextField("");
		enableSecondValueCheckBox = new JCheckBox(STRINGS[12]);
		enableTextCheckBox = new JCheckBox(STRINGS[4]);
		textField = new JTextField(STRINGS[1]);
		
		accepted = false;
		
		try
		{
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget vWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			vWidget.createLabel(STRINGS[18], 0, 0);
			GridLayoutWidget grid = vWidget.createGridLayoutWidget(3, STRINGS[15], 0);
			grid.addSimple(0, new JLabel(STRINGS[10]), firstValueField);
			
			grid.addSimple(1, new JLabel(""), enableSecondValueCheckBox);
			grid.addSimple(2, new JLabel(STRINGS[21]), secondValueField);
			enableSecondValueCheckBox.setSelected(false);
			enableSecondValueCheckBox.addActionListener(this);
			secondValueField.setEnabled(enableSecondValueCheckBox.isSelected());
			
			grid = vWidget.createGridLayoutWidget(3, STRINGS[2], 0);
			grid.addSimple(0, new JLabel(""), enableTextCheckBox);
			grid.addSimple(1, new JLabel(STRINGS[7]), textField);
			enableTextCheckBox.addActionListener(this);
			textField.setEnabled(enableTextCheckBox.isSelected());
			
			vWidget.addStretch(10);
			
			LinearLayoutWidget hWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			cancelButton = hWidget.createButton(STRINGS[20], this, 0);
			okButton = hWidget.createButton(STRINGS[16], this, 0);
			hWidget.addStretch(10);
			
			getContentPane().add(vWidget, STRINGS[6]);
			getContentPane().add(hWidget, STRINGS[8]);
			
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle(STRINGS[13]);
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
	
	protected boolean canConfirm()
	{
		return true;
	}
	
	public void submit()
	{
		try
		{
			final double UPPERTIME, LOWERTIME;
			UPPERTIME = Tools_Widget.extractDouble(firstValueField, 100.0, 20.0, 1000.0);
			LOWERTIME = Tools_Widget.extractDouble(secondValueField, 5.0, 1.0, 50.0);
			
			PickSettingsAction action = new PickSettingsAction();
			action.textEnabled = enableTextCheckBox.isSelected();
			action.limitValue = Tools_Widget.extractDouble(secondValueField, 150.0, 50.0, 2000.0);
			
			action.parameters.double_put(STRINGS[0], UPPERTIME);
			action.parameters.double_put(STRINGS[5], LOWERTIME);
			action.parameters.bool_put(STRINGS[11], enableSecondValueCheckBox.isSelected());
			
			RefractionContext.getInstance().execute(action);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		String[] flags = PickStrings.getFlags();
		
		try
		{
			secondValueField.setEnabled(enableSecondValueCheckBox.isSelected());
			textField.setEnabled(enableTextCheckBox.isSelected());
			
			if(event.getSource() == enableSecondValueCheckBox)
			{
				//The OK button label is reset unless the flags are present
				if(enableSecondValueCheckBox.isSelected())
				{
					okButton.setText(STRINGS[19]);
					
					if(flags != null)
						return;
				}
				
				okButton.setText(STRINGS[14]);
			}
			
			if(event.getSource() == okButton)
			{
				accepted = true;
				dispose();
			}
			
			if(event.getSource() == cancelButton)
				dispose();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
