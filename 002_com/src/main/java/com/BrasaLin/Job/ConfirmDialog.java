package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ConfirmDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ItemListener
{
	public ConfirmDialog(String jobName, Date jobStart, String jobId)
	{
		try
		{
			this.jobId = jobId;
			
			getContentPane().setLayout(new BorderLayout());
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setSize(800, 300);
			setLocationRelativeTo(null);
			String dialogTitle = ConfirmDialog.labels[3] + jobName + ConfirmDialog.labels[1] + jobStart.toString();
			setTitle(dialogTitle);
			
			spacerBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			buttonBar = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			okButton = buttonBar.createButton(ConfirmDialog.labels[0], this, 0);
			cancelButton = buttonBar.createButton(ConfirmDialog.labels[2], this, 0);
			
			getContentPane().add(buttonBar, ConfirmDialog.labels[4]);
			getContentPane().add(spacerBar, ConfirmDialog.labels[5]);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public boolean isConfirmed()
	{
		return confirmed;
	}
	
	public void showDialog()
	{
		try
		{
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == okButton)
			{
				confirmed = true;
				dispose();
			}
			if(e.getSource() == cancelButton)
			{
				confirmed = false;
				dispose();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleGenericObjectListener(Object src, Object data)
	{
	}
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	
	LinearLayoutWidget spacerBar;
	LinearLayoutWidget buttonBar;
	private boolean confirmed = false;
	String jobId;
	JButton okButton;
	JButton cancelButton;
	private static final String[] labels;
	
	// Decodes the packed label texts, which are stored in two parts with different keys
	static
	{
		String[] decoded = new String[6];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int pos = -1;
		int key = 6;
		boolean secondPart = false;
		
		while(true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++)
			{
				int mask;
				switch(k % 7)
				{
					case 0:
						mask = 83;
						break;
					case 1:
						mask = 47;
						break;
					case 2:
						mask = 57;
						break;
					case 3:
						mask = 44;
						break;
					case 4:
						mask = 127;
						break;
					case 5:
						mask = 123;
						break;
					default:
						mask = 26;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			if((pos += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			if(secondPart)
			{
				break;
			}
			
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0005';
			pos = -1;
			key = 74;
			secondPart = true;
		}
		
		labels = decoded;
	}
}
