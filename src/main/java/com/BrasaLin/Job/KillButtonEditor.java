/*
 * A table cell editor that turns a job cell into a button; clicking it asks whether to kill a
 * working job and, once confirmed, has the job manager's file monitor create a kill-job file for
 * that job id. For any other status it shows an information message that includes the status.
 * getTableCellEditorComponent records the cell value and sets the editing flag. The button's click
 * stops editing, and JTable then reads getCellEditorValue, which acts only while that flag is
 * still set. The returned value is always the button text, so the cell's displayed text is written
 * back unchanged.
 */
package com.BrasaLin.Job;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class KillButtonEditor extends DefaultCellEditor
{
	/**
	 * This button is the component shown while editing; the checkbox given to the constructor only
	 * satisfies DefaultCellEditor.
	 */
	protected JButton button;
	/**
	 * Cell text captured when editing starts and returned by every path of getCellEditorValue.
	 */
	private String displayText;
	/**
	 * True from getTableCellEditorComponent until the value is read or stopCellEditing runs; only
	 * while true can a dialog appear.
	 */
	private boolean editing;
	/**
	 * The edited cell's object, tested for JobState when the value is read.
	 */
	private Object cellValue;
	
	public KillButtonEditor(JCheckBox checkBox)
	{
		super(checkBox);
		this.button = new JButton();
		this.button.setOpaque(true);
		
		this.button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Calling fireEditingStopped directly, not stopCellEditing, keeps editing true, so
				// the table's following getCellEditorValue call opens the dialog.
				fireEditingStopped();
			}
		});
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		if(isSelected)
		{
			this.button.setForeground(table.getSelectionForeground());
			this.button.setBackground(table.getSelectionBackground());
		}
		else
		{
			this.button.setForeground(table.getForeground());
			this.button.setBackground(table.getBackground());
		}
		
		// A null cell shows an empty button.
		displayText = (value == null) ? "" : value.toString();
		this.button.setText(displayText);
		editing = true;
		cellValue = value;
		return this.button;
	}
	
	private static final String[] messages;
	
	// Decodes the packed message texts chunk by chunk
	static
	{
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '6';
		int pos = -1;
		
		while(packedLength > 0)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++)
			{
				int mask;
				switch(k % 7)
				{
					case 0:
						mask = 92;
						break;
					case 1:
						mask = 22;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 7;
						break;
					case 4:
						mask = 86;
						break;
					case 5:
						mask = 75;
						break;
					default:
						mask = 106;
						break;
				}
				chars[k] = (char) (chars[k] ^ (97 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			// The character just after each chunk gives the length of the next chunk; passing the
			// end of packed ends the loop.
			if((pos += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(pos);
				continue;
			}
			break;
		}
		
		messages = decoded;
	}
	
	public Object getCellEditorValue()
	{
		// Values that are not JobState, or reads after editing was cleared, fall through to
		// returning the text with no dialog.
		if(editing && (cellValue instanceof JobState))
		{
			JobState job = (JobState) cellValue;
			
			if(job.getStatus() == JobStatus.Working)
			{
				KillJobDialog dialog = new KillJobDialog(job.getWorkerDescription(), job.getCreationTime(), job.getJobID());
				dialog.showDialog();
				
				// Only a confirmed dialog writes the kill file; a failure there is passed to
				// ExceptionMonitor and the editor still returns normally.
				if(dialog.getDialogResult())
				{
					try
					{
						JobManager.singleton().getFileMonitor().createKillJobFile(job.getJobID());
					}
					catch(Exception ex)
					{
						ExceptionMonitor.add(ex);
					}
				}
				
				// Cleared before returning so a repeated read in the same stop does not reopen the
				// dialog.
				editing = false;
				return new String(displayText);
			}
			
			// The message wraps the status name between two of the stored texts, and a third is
			// appended before it is shown.
			String message = KillButtonEditor.messages[2] + job.getStatus().toString() + KillButtonEditor.messages[1];
			JOptionPane.showMessageDialog(null, message + KillButtonEditor.messages[0], "", JOptionPane.INFORMATION_MESSAGE);
		}
		
		editing = false;
		return new String(displayText);
	}
	
	/**
	 * Clearing the flag before super means stops not caused by the button, such as the table
	 * ending the edit, read the value without any dialog.
	 */
	public boolean stopCellEditing()
	{
		editing = false;
		return super.stopCellEditing();
	}
	
	protected void fireEditingStopped()
	{
		super.fireEditingStopped();
	}
}
