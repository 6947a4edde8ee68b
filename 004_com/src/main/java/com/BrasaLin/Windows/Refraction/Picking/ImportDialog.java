package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Import.ImportState;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class ImportDialog extends JDialog implements ActionListener
{
	protected JButton okButton = new JButton(labels[3]);
	protected JButton cancelButton = new JButton(labels[9]);
	protected JTextField sourceField = new JTextField("");
	protected JTextField targetField = new JTextField(labels[1]);
	protected JTextField countField = new JTextField(labels[8]);
	public boolean accepted = false;

	public ImportDialog()
	{
		try
		{
			// setup the layout
			getContentPane().setLayout(new BorderLayout());
			// get the central area
			LinearLayoutWidget layout_Vertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget grid = layout_Vertical.createGridLayoutWidget(3, 0);
			{
				grid.addSimple(0, new JLabel(labels[5]), sourceField);
				grid.addSimple(1, new JLabel(labels[7]), targetField);
				grid.addSimple(1, new JLabel(labels[0]), countField);
			}
			layout_Vertical.addStretch(10);
			// get the button area
			LinearLayoutWidget layout_Horizontal = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			{
				layout_Horizontal.addComponent(okButton, 0);
				layout_Horizontal.addComponent(cancelButton, 0);
				okButton.addActionListener(this);
				cancelButton.addActionListener(this);
			}
			layout_Horizontal.addStretch(10);
			// add things to the dialog
			getContentPane().add(layout_Vertical, labels[4]);
			getContentPane().add(layout_Horizontal, labels[6]);
			// format
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle(labels[2]);
			setLocationRelativeTo(null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	protected void disableOkButton()
	{
		try
		{
			okButton.setEnabled(true);
			countField.getText();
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
			disableOkButton();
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
	public void queueImportWorker()
	{
		try
		{
			EnsembleWorker_Sequence sequence = new EnsembleWorker_Sequence(EnsembleWorker_Sequence.SequenceType.Processing);
			ImportState importState = new ImportState();
			importState.setMode(ImportState.Mode.Sequential);
			sequence.add(importState);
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
	private static final int LABELS_SIZE = 10;
	// decodes the packed label texts: two runs of length-prefixed segments, each xor-ed with a run key and a 7-entry table
	static
	{
		String[] l = new String[LABELS_SIZE];
		int labelIndex = 0;
		String labelText = "";
		int textLength = "".length();
		char delimeter = '\u0011';
		int c = -1;
		nextSegment: while(true)
		{
			int cipher = 71;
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
							mask = 78;
							break;
						case 1:
							mask = 60;
							break;
						case 2:
							mask = 2;
							break;
						case 3:
							mask = 83;
							break;
						case 4:
							mask = 23;
							break;
						case 5:
							mask = 77;
							break;
						default:
							mask = 37;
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
						delimeter = '\u0007';
						c = -1;
						break;
				}
				cipher = 32;
				c++;
				text = labelText.substring(c, c + delimeter);
				part = 0;
			}
		}
	}
}
