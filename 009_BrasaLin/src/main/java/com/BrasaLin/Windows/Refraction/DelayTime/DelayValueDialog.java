package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayScaleOptions;
import com.BrasaLin.Refraction.DelayTime.DelayScaleOptions.DelayScale;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DelayValueDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	// Encoded texts of the dialog.
	private static final String[] texts;
	
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u0006';
		int key = 99;
		boolean lastChunk = false;
		int position = 0;
		while (true)
		{
			// Decode the next part.
			char[] chars = data.substring(position, position + partLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 46;
						break;
					case 1:
						mask = 124;
						break;
					case 2:
						mask = 28;
						break;
					case 3:
						mask = 95;
						break;
					case 4:
						mask = 25;
						break;
					case 5:
						mask = 92;
						break;
					default:
						mask = 59;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			// Move to the next part, or to the next chunk.
			position += partLength;
			if (position < dataLength)
			{
				partLength = data.charAt(position);
				position++;
				continue;
			}
			if (lastChunk)
				break;
			data = "";
			dataLength = data.length();
			partLength = '\u001e';
			key = 107;
			position = 0;
			lastChunk = true;
		}
		texts = decoded;
	}
	
	// Project.
	protected RefractionProject session;
	
	// Components for selectors.
	protected ModeSelectorWidget modeGroup;
	protected JTextField valueField = new JTextField(texts[3]);
	
	// Controls.
	protected JButton okButton = new JButton(texts[4]);
	protected JButton cancelButton = new JButton(texts[0]);
	
	public boolean confirmed = false;
	
	//-----------------------------------------------------------------------------
	
	/**
	* Presents the delay value dialog.
	*/
	public DelayValueDialog()
	{
		try
		{
			// Create the project reference.
			session = RefractionProject.getInstance();
			
			// Create the layout.
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget mainWidget = new LinearLayoutWidget(Direction.Vertical, 3, null);
			
			// Create the delay group and value fields.
			modeGroup = new ModeSelectorWidget(Direction.Vertical,
				texts[6],
				DelayScaleOptions.DelayScale.values()[0].Description,
				DelayScaleOptions.DelayScale.values()[1].Description,
				DelayScaleOptions.DelayScale.values()[2].Description);
			mainWidget.addComponent(this.modeGroup, 0);
			mainWidget.addHorzPair(new JLabel(texts[5]), 0, this.valueField, 11);
			
			// Create the control panel.
			LinearLayoutWidget controlWidget = new LinearLayoutWidget(Direction.Horizontal, 3, null);
			controlWidget.addComponent(this.okButton, 0);
			controlWidget.addComponent(this.cancelButton, 0);
			controlWidget.addStretch(10);
			this.okButton.addActionListener(this);
			this.cancelButton.addActionListener(this);
			
			// Add the widgets.
			getContentPane().add(mainWidget, texts[7]);
			getContentPane().add(controlWidget, texts[1]);
			
			// Set the actual settings.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(HIDE_ON_CLOSE);
			this.pack();
			this.setTitle(texts[2]);
			this.setLocationRelativeTo(null); // center on screen
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	* Show the UI.
	*/
	public void presentDialog()
	{
		try
		{
			this.confirmed = false;
			
			// Try to load the delay value.
			try
			{
				double delayValue = this.session.getDelayValue();
				
				// Write the delay value.
				this.valueField.setText(Double.toString(delayValue));
			}
			catch(Exception ex)
			{}
			
			// Get the delay scale.
			try
			{
				DelayScale scale = this.session.getDelayScale();
				int selectIndex  = DelayScaleOptions.indexOf(scale);
				
				// Set the selected index.
				this.modeGroup.setSelectedIndex(selectIndex);
			}
			catch(Exception ex)
			{}
			
			// Present.
			this.setVisible(true);
			this.requestFocus();
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	* Method to handle generic object listener event.
	*/
	@Override
	public void handleGenericObjectListener(Object caller, Object property)
	{
	}
	
	/**
	* Method to process the actions.
	* @param e is the action event.
	*/
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Process user input based on the source.
			if (e.getSource() == this.okButton)
			{
				// Update the scale.
				int scaleIndex = this.modeGroup.getSelectedIndex();
				DelayScale scale = DelayScaleOptions.fromIndex(scaleIndex);
				this.session.setDelayScale(scale);
				
				// Update the delay value.
				double delayValue = Tools_Widget.extractDouble(this.valueField, 5000.0, 100.0, 12000.0);
				this.session.setDelayValue(delayValue);
				
				// We are confirmed.
				this.confirmed = true;
				this.dispose();
			}
			if (e.getSource() == this.cancelButton)
			{
				// Dispose.
				this.dispose();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	} // actionPerformed
} // class DelayValueDialog
