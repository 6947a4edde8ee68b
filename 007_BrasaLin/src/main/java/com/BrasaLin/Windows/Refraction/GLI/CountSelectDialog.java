package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

public class CountSelectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener
{
	protected boolean confirmed = false;
	protected JButton okButton;
	protected JButton cancelButton;
	protected JComboBox countCombo;
	
	public CountSelectDialog()
	{
		super();
		
		okButton = new JButton(labels[5]);
		cancelButton = new JButton(labels[3]);
		countCombo = new JComboBox();

		try
		{
			getContentPane().setLayout(new BorderLayout());

			for (int i = 1; i <= 10; i++)
			{
				countCombo.addItem(Integer.toString(i));
			}

			int count = RefractionProject.getInstance().getCount();
			countCombo.setSelectedIndex(count - 1);

			LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			LinearLayoutWidget counts = mainPanel.createVertical(3, labels[1], 0);
			counts.add(countCombo);

			LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttons.addComponent(okButton, 0);
			buttons.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttons.addStretch(10);

			getContentPane().add(mainPanel, labels[0]);
			getContentPane().add(buttons, labels[4]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			setSize(350, 150);
			setTitle(labels[2]);

			// Have this dialog appear in the center of the screen.
			setLocationRelativeTo(null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void showDialog()
	{
		try
		{
			confirmed = false;
			setVisible(true);
			requestFocus();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == okButton)
			{
				int currentCount = countCombo.getSelectedIndex() + 1;

				int oldCount = RefractionProject.getInstance().getCount();

				if (oldCount != currentCount)
				{
					RefractionProject.getInstance().getDataSet().clear();
				}

				RefractionProject.getInstance().setCount(currentCount);

				confirmed = true;
				dispose();
			}

			if (event.getSource() == cancelButton)
			{
				dispose();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void handleGenericObjectListener(Object source, Object object)
	{
		try
		{
			if (source == countCombo)
			{
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void handleParameterWidgetChanged(Object object)
	{
	}
	public void itemStateChanged(ItemEvent e)
	{
	}



	private static final String[] labels;

	static
	{
		String[] decoded = new String[6];
		int count = decodeBlock("", '\u0006', 85, decoded, 0);
		decodeBlock("", '\u0005', 23, decoded, count);
		labels = decoded;
	}

	// Each block holds length-prefixed chunks; the first chunk's length is given separately.
	private static int decodeBlock(String data, int firstLength, int key, String[] out, int count)
	{
		int chunkLength = firstLength;
		int pos = 0;
		while (true)
		{
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				chars[k] = (char)(chars[k] ^ (key ^ maskFor(k)));
			}
			out[count++] = new String(chars).intern();

			pos += chunkLength;
			if (pos >= data.length())
			{
				return count;
			}
			chunkLength = data.charAt(pos);
			pos++;
		}
	}

	private static int maskFor(int index)
	{
		switch (index % 7)
		{
			case 0: return 119;
			case 1: return 80;
			case 2: return 84;
			case 3: return 83;
			case 4: return 45;
			case 5: return 115;
			default: return 100;
		}
	}
}
