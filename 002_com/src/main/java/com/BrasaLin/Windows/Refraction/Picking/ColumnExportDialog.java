/*
 * Builds a modal dialog in which the user picks one column of the session's trace table and
 * exports it. showDialog refills the column combo from the current trace table, resets the
 * exported flag and blocks in setVisible until the dialog goes away. Pressing export calls the
 * trace model's exportColumn for the selected header, sets exported and disposes the dialog, which
 * lets showDialog return. All visible text comes from a static table that the decode routine fills
 * when the class loads.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Trace table column export dialog which appears as an application-modal dialog.
 */
public class ColumnExportDialog extends JDialog implements ActionListener
{
	protected JButton exportButton;
	protected JButton cancelButton;

	protected ComboStringListWrapper columnCombo;
	
	/**
	 * Set only when exportColumn returns without throwing, so a caller can read it after
	 * showDialog returns; cancel, closing the window and any exception all leave it false.
	 */
	public boolean exported;

	public ColumnExportDialog()
	{
		exportButton = new JButton(strings[0]);
		cancelButton  = new JButton(strings[3]);
        columnCombo = new ComboStringListWrapper();
		
		exported = false;
		
		// Create and arrange the window components.
		try
		{
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget gridLayoutWidget = layoutWidget.createGridLayoutWidget(3, 0);

			gridLayoutWidget.addSimple(0, new JLabel(strings[1]), columnCombo);
			columnCombo.setPreferredSelected(strings[2]);
			layoutWidget.addStretch(10);		
			
			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonLayout.addComponent(exportButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
			exportButton.addActionListener(this);
			cancelButton.addActionListener(this);
			
			buttonLayout.addStretch(10);		
		
			getContentPane().add(layoutWidget, strings[4]);
			getContentPane().add(buttonLayout, strings[6]);
						
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// Keeps the packed height but widens the packed width by 100 pixels.
			setSize(this.getSize().width + 100, this.getSize().height);

			setTitle(strings[5]);
			setLocationRelativeTo(null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Fills the column list from the current trace table and shows the dialog.
	 */
	public void showDialog()
	{
		try
		{
			// Reset on every showing because the dialog is only hidden on close and can be shown
			// again with a stale value.
			exported = false;
			
            ITraceTable traceTable = RefractionSession.getInstance().getTraceModel().traceTable();
            
            // The combo is refilled each time the dialog is shown, so it lists the trace table's
            // columns as they are now and not as they were on an earlier showing.
            ArrayList<String> itemArray = traceTable.columns();
			columnCombo.setStringArray(itemArray);
			
			// Show the dialog and wait for the user's selection.
			setVisible(true);
			this.requestFocus();			
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
    protected boolean isCloseAllowed()
    {
        boolean allow = true;
        
        return allow;
    }
    
	@Override
	public void actionPerformed(ActionEvent ae) 
	{	
		try
		{
			if (ae.getSource() == exportButton)
			{			
				RefractionSession.getInstance().getTraceModel().traceTable();
				
				String selectedHeader = columnCombo.getSelectedString();
				
				// The wait cursor is put back both after the export and in the catch block, so a
				// failed export does not leave the busy cursor on the still-open dialog.
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				boolean binary = false;
				RefractionSession.getInstance().getTraceModel().exportColumn(selectedHeader, binary);
				
				this.setCursor(Cursor.getDefaultCursor());
				
				exported = true;
				
				// Disposing ends the modal loop, so the blocked setVisible call in showDialog
				// returns and the caller can read exported.
				dispose();
			}
			
			if (ae.getSource() == cancelButton)
			{
			  dispose();
			}
		}
		catch (Exception e)
		{
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(e);
		}
	}

	/* ==================================================================================================== */
	/* Decodes the dialog's strings when the class is loaded. */
	private static final String[] strings;
	static {
		String[] table = new String[7];
		// The second call starts at the index the first one returned, so both runs of chunks fill
		// the one seven-slot table in order.
		int tableIndex = decode("", (char) 13, 23, table, 0);
		decode("", (char) 25, 71, table, tableIndex);
		strings = table;
	}

	/**
	 * Decodes length-prefixed chunks of the given data into the table,
	 * starting at the given index, and returns the next free index.
	 */
	private static int decode(String data, char firstLength, int key, String[] table, int tableIndex)
	{
		// Reads chunks one after another: the first chunk is firstLength chars long, and each
		// later length is the single char that follows the previous chunk.
		int pos = 0;
		int chunkLength = firstLength;
		while (true)
		{
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 68;
						break;
					case 1:
						mask = 2;
						break;
					case 2:
						mask = 9;
						break;
					case 3:
						mask = 123;
						break;
					case 4:
						mask = 73;
						break;
					case 5:
						mask = 44;
						break;
					default:
						mask = 50;
						break;
				}
				// Each char is XORed with key ^ mask, and the mask cycles through seven values by
				// position; for key 23 at k = 0 this is 23 ^ 68 = 83.
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			table[tableIndex++] = new String(chars).intern();
			pos += chunkLength;
			// Stops when the end of the data is reached right after a chunk, and returns the next
			// free slot to the caller.
			if (pos >= data.length())
			{
				return tableIndex;
			}
			chunkLength = data.charAt(pos);
			pos++;
		}
	}
}
