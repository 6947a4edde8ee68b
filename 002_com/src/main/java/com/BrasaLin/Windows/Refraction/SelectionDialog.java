package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SelectionDialog
extends JDialog
implements ActionListener, GenericObjectListener.Listener
{
	protected JButton okButton = new JButton(strings[5]);
	protected JButton cancelButton = new JButton(strings[3]);
	protected Checkbox rememberCheckBox = new Checkbox(strings[0], false);

	protected ProjectTablePanel panel;

	protected boolean warningMode = false;

	public ChoiceWidget2 statusWidget;

	public boolean confirmed = false;
	public boolean rememberChoice = false;
	public String selectedValue = "";
	public ArrayList<String> selectedItems = new ArrayList<String>();


	public SelectionDialog(boolean useStatusWidget, boolean warningDialog)
	{
		try
		{
			JLabel warningLabel;
			LinearLayoutWidget linearButtonPanel;
			Font warningFont;
			
			getContentPane().setLayout(new BorderLayout());
			panel = new ProjectTablePanel();
			warningMode = warningDialog;

			linearButtonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			linearButtonPanel.addComponent(okButton, 0);
			linearButtonPanel.addComponent(cancelButton, 0);
			if (!warningMode)
			{
				linearButtonPanel.addComponent(rememberCheckBox, 0);
			}
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			linearButtonPanel.addStretch(10);

			statusWidget = new ChoiceWidget2(LinearLayoutWidget.Direction.Horizontal, null, strings[11], strings[7]);
			if (useStatusWidget)
			{
				linearButtonPanel.addComponent(statusWidget, 0);
			}
			statusWidget.setSelectedIndex(0);

			if (warningMode)
			{
				warningLabel = new JLabel(strings[8]);
				warningLabel.setForeground(Color.red);
				warningFont = warningLabel.getFont();
				warningLabel.setFont(new Font(strings[12], Font.BOLD, warningFont.getSize() + 3));
				getContentPane().add(warningLabel, strings[13]);
				okButton.setText(strings[4]);
			}

			getContentPane().add(panel, strings[6]);
			getContentPane().add(linearButtonPanel, strings[9]);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setSize(1200, 500);
			if (warningMode)
			{
				setTitle(strings[1]);
			}
			else
			{
				setTitle(strings[14]);
			}
			setLocationRelativeTo(null);
	    	setVisible(true);
	    	requestFocus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	public void handleGenericObjectListener(Object source, Object data)
	{
	} 


	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			if (ev.getSource() == okButton)
			{
				if (!panel.hasSelectedProject())
				{
					JOptionPane.showMessageDialog(null, strings[2], "", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if (warningMode)
				{
					selectedItems = panel.getSelectedProjects();
				}
				else
				{
					HashMap<String, String> map = SharedApplicationData.singleton().w;
					String p = panel.getSelectedProject();
					map.put(strings[10], p);
					selectedValue = p;
				}

				confirmed = true;
				rememberChoice = rememberCheckBox.getState();
				dispose();
			}

			if (ev.getSource() == cancelButton)
			{
				dispose();
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	private static final String[] strings;

	// decodes the string table used by this dialog
	static
	{
		String[] decoded = new String[15];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000f';
		int position = -1;
		int key = 13;
		boolean secondPart = false;

		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0: mask = 81; break;
					case 1: mask = 126; break;
					case 2: mask = 8; break;
					case 3: mask = 101; break;
					case 4: mask = 4; break;
					case 5: mask = 117; break;
					default: mask = 39; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			position += chunkLength;
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0005';
			position = -1;
			key = 88;
			secondPart = true;
		}
		strings = decoded;
	}
}
