package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayModeOptions;
import com.BrasaLin.Refraction.DelayTime.DelayModeOptions.DelayMode;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class DelayModeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	// Encoded texts of the dialog.
	private static final String[] texts;
	
	static
	{
		String[] decoded = new String[6];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u0005';
		int key = 77;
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
						mask = 95;
						break;
					case 1:
						mask = 114;
						break;
					case 2:
						mask = 85;
						break;
					case 3:
						mask = 90;
						break;
					case 4:
						mask = 110;
						break;
					case 5:
						mask = 126;
						break;
					default:
						mask = 73;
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
			partLength = '\u0018';
			key = 21;
			position = 0;
			lastChunk = true;
		}
		texts = decoded;
	}
	
	// Project.
	protected RefractionProject session;
	
	// Components for the mode group.
	protected ModeSelectorWidget modeGroup;
	
	// Controls.
	protected JButton okButton = new JButton(texts[2]);
	protected JButton cancelButton = new JButton(texts[3]);
	
	public boolean confirmed = false;
	
	//-----------------------------------------------------------------------------
	
	/**
	* Presents the delay mode dialog.
	*/
	public DelayModeDialog()
	{
		try
		{
			// Create the project reference.
			session = RefractionProject.getInstance();
			
			// Create the layout.
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget mainWidget = new LinearLayoutWidget(Direction.Vertical, 3, null);
			
			// Create the delay mode group.
			modeGroup = new ModeSelectorWidget(Direction.Vertical, 
				texts[4],
				DelayModeOptions.DelayMode.values()[0].Description,
				DelayModeOptions.DelayMode.values()[1].Description,
				DelayModeOptions.DelayMode.values()[2].Description);
			
			// Add the group.
			mainWidget.addComponent(modeGroup, 0);
			
			// Create the control panel.
			LinearLayoutWidget controlWidget = new LinearLayoutWidget(Direction.Horizontal, 3, null);
			controlWidget.addComponent(okButton, 0);
			controlWidget.addComponent(cancelButton, 0);
			controlWidget.addStretch(10);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			// Add the widgets.
			getContentPane().add(mainWidget, texts[1]);
			getContentPane().add(controlWidget, texts[0]);
			
			// Set the actual settings.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(HIDE_ON_CLOSE);
			this.pack();
			this.setTitle(texts[5]);
			this.setLocationRelativeTo(null); // center on screen
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	* Presents the dialog.
	*/
	public void presentDialog()
	{
		try
		{
			// Initially, not confirmed.
			this.confirmed = false;
			
			// Try to get the delay mode.
			try
			{
				// Get the index.
				DelayMode mode = this.session.getDelayMode();
				int modeIndex = DelayModeOptions.indexOf(mode);
				
				// Set the index.
				this.modeGroup.setSelectedIndex(modeIndex);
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
				// Get the mode index.
				int modeIndex = this.modeGroup.getSelectedIndex();
				DelayMode mode = DelayModeOptions.fromIndex(modeIndex);
				
				// Update the delay mode.
				this.session.setDelayMode(mode);
				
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
} // class DelayModeDialog
