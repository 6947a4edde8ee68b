package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;
import com.BrasaLin.Windows.Shared.RadioButtonGroupWidget;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SelectionDialog extends JDialog  implements ActionListener, GenericObjectListener.Listener
{
	protected JButton okButton = new JButton(STRINGS[0]);
	
	protected JButton cancelButton = new JButton(STRINGS[9]);
	
	protected Checkbox optionCheckbox = new Checkbox(STRINGS[2], false);
	
	protected ProjectListPanel selectionPanel;
	
	protected boolean readOnly = false;
	
	public RadioButtonGroupWidget inputWidget;
	
	public boolean confirmed = false;
	
	public boolean optionChecked = false;
	
	public String result = "";
	
	public ArrayList<String> values = new ArrayList<String>();
	
	public SelectionDialog(boolean showInputSelection, boolean readOnly) 
	{
		try
		{
 
			this.getContentPane().setLayout(new BorderLayout());
	 
			selectionPanel = new ProjectListPanel();

			this.readOnly = readOnly;
			
	 
			LinearLayoutWidget selectionLayout = new LinearLayoutWidget(Direction.Horizontal, 3, null);
			selectionLayout.addComponent(okButton, 0);
			selectionLayout.addComponent(cancelButton, 0);
			if( this.readOnly == false)
			{	
				selectionLayout.addComponent(optionCheckbox, 0);
			}

 	 
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
	 
			selectionLayout.addStretch(10);

			inputWidget = new RadioButtonGroupWidget(Direction.Horizontal, null, STRINGS[5], STRINGS[1]);
			if( showInputSelection)
			{	
				selectionLayout.addComponent(inputWidget, 0);
			}
			inputWidget.setSelectedIndex(0);

			 
			if( this.readOnly == true)
			{
				JLabel label = new JLabel(STRINGS[14]);
				label.setForeground(Color.red);
				Font f = label.getFont();
				label.setFont(new Font(STRINGS[4], Font.BOLD, f.getSize() + 3));
				this.getContentPane().add(label, STRINGS[7]);
				
				okButton.setText(STRINGS[3]);
			}
			
			this.getContentPane().add(selectionPanel, STRINGS[8]);
			this.getContentPane().add(selectionLayout, STRINGS[13]);
		 
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	 
			this.pack();
			this.setSize(1200, 500);
	 
			if( this.readOnly == true)
			{
				setTitle(STRINGS[10]);
			}
			else
			{	
				setTitle(STRINGS[6]);
			}
			
			setLocationRelativeTo(null);
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}

	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if(e.getSource() == okButton)
			{
				if( selectionPanel.hasSelection())
				{
					if( this.readOnly == true)
					{
						values = selectionPanel.getSelectedNames();
					}
					else
					{
						SharedApplicationData sharedData = SharedApplicationData.singleton();
						String value = selectionPanel.getFirstSelectedName();
						sharedData.w.put(STRINGS[12], value);
						result = value;
					}
	
					
					confirmed = true;
					optionChecked = this.optionCheckbox.getState();
					this.dispose();
				}
				else
				{
					JOptionPane.showMessageDialog(null, STRINGS[11], "", JOptionPane.ERROR_MESSAGE);
				}
			}
			if(e.getSource() == cancelButton)
			{
				this.dispose();
			}
		}catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	@Override
	public void handleGenericObjectListener(Object obj, Object param) 
	{
	}
	
	// Decodes the string table.
	static
	{
		String[] decoded = new String[15];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0015';
		int offset = -1;
		outer: while (true)
		{
			int key = 93;
			offset++;
			String chunk = data.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int pos = 0;
				while (true)
				{
					if (chars.length <= pos)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(offset);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(offset);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0005';
								offset = -1;
								break;
						}
						key = 78;
						offset++;
						chunk = data.substring(offset, offset + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (pos % 7)
					{
						case 0: mask = 16; break;
						case 1: mask = 75; break;
						case 2: mask = 81; break;
						case 3: mask = 85; break;
						case 4: mask = 19; break;
						case 5: mask = 27; break;
						default: mask = 103; break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
					pos++;
				}
			}
		}
	}
	private static final String[] STRINGS;
}
