package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QcAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class QcSettingsDialog extends JDialog implements ActionListener
{
	protected JButton okButton = new JButton(labels[20]);
	protected JButton cancelButton = new JButton(labels[3]);
	protected JTextField valueField = new JTextField(labels[5]);
	protected JTextField limitField = new JTextField("");
	protected JCheckBox limitCheck = new JCheckBox(labels[16]);
	protected JCheckBox altCheck = new JCheckBox(labels[21]);
	protected JTextField altField = new JTextField(labels[10]);
	public boolean accepted = false;

	public QcSettingsDialog()
	{
		try
		{
			// setup the layout
			getContentPane().setLayout(new BorderLayout());
			// get the central area
			LinearLayoutWidget layout_Vertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			layout_Vertical.createLabel(labels[12], 0,0);
			GridLayoutWidget grid = layout_Vertical.createGridLayoutWidget(3, labels[17], 0);
			{
				grid.addSimple(0, new JLabel(labels[9]), valueField);
				grid.addSimple(1, new JLabel(""), limitCheck);
				grid.addSimple(2, new JLabel(labels[19]), limitField);
				// initialize limit
				limitCheck.setSelected(false);
				limitCheck.addActionListener(this);
				limitField.setEnabled(limitCheck.isSelected());
				// add the alternate group
				grid = layout_Vertical.createGridLayoutWidget(3, labels[0], 0);
				grid.addSimple(0, new JLabel(""), altCheck);
				grid.addSimple(1, new JLabel(labels[6]), altField);
				altCheck.addActionListener(this);
				altField.setEnabled(altCheck.isSelected());
			}
			layout_Vertical.addStretch(10);
			// get the button area
			LinearLayoutWidget layout_Horizontal = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			{
				cancelButton = layout_Horizontal.createButton(labels[11], this, 0);
				okButton = layout_Horizontal.createButton(labels[1], this, 0);
			}
			layout_Horizontal.addStretch(10);
			// add things to the dialog
			getContentPane().add(layout_Vertical, labels[8]);
			getContentPane().add(layout_Horizontal, labels[18]);
			// format
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle(labels[13]);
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
			accepted = false;
			setVisible(true);
			requestFocus();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	protected boolean isConfirmable()
	{
		return true;
	}
	public void applySettings()
	{
		try
		{
			double value = Tools_Widget.extractDouble(valueField, 100, 20, 1000);
			double limit = Tools_Widget.extractDouble(limitField, 5, 1, 50);
			
			QcAction qc = new QcAction();
			qc.useAlternate = altCheck.isSelected();
			qc.alternateValue = Tools_Widget.extractDouble(altField, 150, 50, 2000);
			qc.parameters.double_put(labels[2], value);
			qc.parameters.double_put(labels[14], limit);
			qc.parameters.bool_put(labels[4], limitCheck.isSelected());

			RefractionContext.current().applyQc(qc);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public void actionPerformed(ActionEvent event)
	{
		String[] items = PickControl.getItems();
		try
		{
			limitField.setEnabled(limitCheck.isSelected());
			altField.setEnabled(altCheck.isSelected());
			if(event.getSource() == limitCheck)
			{
				if(limitCheck.isSelected())
				{
					okButton.setText(labels[15]);
					if(items != null) okButton.setText(labels[7]);
				}
				else
				{
					okButton.setText(labels[7]);
				}
			}
			if(event.getSource() == okButton)
			{
				accepted = true; // set the accept flag before disposing
				dispose();
			}
			if(event.getSource() == cancelButton)
			{
				dispose();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	private static final String[] labels;
	private static final int LABELS_SIZE = 22;
	// decodes the packed label texts: two runs of length-prefixed segments, each xor-ed with a run key and a 7-entry table
	static
	{
		String[] l = new String[LABELS_SIZE];
		int labelIndex = 0;
		String labelText = "";
		int textLength = "".length();
		char delimeter = '\u000f';
		int c = -1;
		nextSegment: while(true)
		{
			int cipher = 29;
			c++;
			String text = labelText.substring(c, c + delimeter);
			int part = -1;
			while(true)
			{
				char[] chars = text.toCharArray();
				for(int index = 0; index < chars.length; index++)
				{
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 9;
							break;
						case 1:
							mask = 105;
							break;
						case 2:
							mask = 66;
							break;
						case 3:
							mask = 6;
							break;
						case 4:
							mask = 32;
							break;
						case 5:
							mask = 65;
							break;
						default:
							mask = 13;
							break;
					}
					chars[index] = (char)(chars[index] ^ (cipher ^ mask));
				}
				String decoded = new String(chars).intern();
				switch(part)
				{
					case 0:
						l[labelIndex++] = decoded;
						if((c += delimeter) < textLength)
						{
							delimeter = labelText.charAt(c);
							break;
						}
						labels = l;
						break nextSegment;
					default:
						l[labelIndex++] = decoded;
						if((c += delimeter) < textLength)
						{
							delimeter = labelText.charAt(c);
							continue nextSegment;
						}
						labelText = "";
						textLength = "".length();
						delimeter = '\u0012';
						c = -1;
						break;
				}
				cipher = 59;
				c++;
				text = labelText.substring(c, c + delimeter);
				part = 0;
			}
		}
	}
}
