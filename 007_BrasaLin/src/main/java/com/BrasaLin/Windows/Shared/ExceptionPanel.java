/*
 * Shows the entries held by the ExceptionMonitor singleton: the upper table uses the monitor
 * itself as its model, and selecting a row puts that entry, which is itself a table model, into
 * the lower detail table. The panel subscribes to the monitor, and each ExceptionAdded message
 * clears the details, refreshes the table and shows a red status. The save button asks the monitor
 * to save its state and shows the returned text in blue. Errors inside the panel are printed with
 * printStackTrace rather than passed to ExceptionMonitor.add.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.ExceptionMonitorEntry;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class ExceptionPanel
	extends LinearLayoutWidget
	implements ActionListener, ListSelectionListener, GenericObjectListener.Listener
	{
	protected	JButton							saveButton;
	protected	TableWidget					exceptionTable = new TableWidget();
	protected	TableWidget					detailTable = new TableWidget();
	protected	JLabel							statusLabel;
	
	private static final String[] labels = new String[3];
	
	static
		{
		decodeLabels(labels,0,"",32,92);
		}

// Unpacks length-prefixed, XOR-masked strings into target starting at index; returns the next free index
private static int decodeLabels
	(
	String[]	target,
	int				index,
	String		data,
	int				firstLength,
	int				key
	)
	{
	int length = firstLength;
	int position = -1;
	while (true)
		{
		position++;
		char[] chars = data.substring(position,position + length).toCharArray();
		// The XOR uses key ^ mask(n), where n restarts at zero for each string and the mask
		// repeats every seven characters, so character 8 of a string uses mask(1).
		for (int n=0; n<chars.length; n++) { chars[n] = (char) (chars[n] ^ (key ^ mask(n))); }
		target[index++] = new String(chars).intern();
		position += length;
		if (position >= data.length()) { return index; }
		length = data.charAt(position);
		}
	}

private static int mask
	(
	int	position
	)
	{
	switch (position % 7)
		{
		case 0:		return 76;
		case 1:		return 94;
		case 2:		return 20;
		case 3:		return 96;
		case 4:		return 22;
		case 5:		return 127;
		default:	return 61;
		}
	}
		
public ExceptionPanel()
	{
	super(Direction.Vertical,0,null);

	try
		{
		LinearLayoutWidget panel = createLinearLayoutWidget(Direction.Horizontal,3,null,0);
		
		saveButton = panel.createButton(labels[1],this,0);
		statusLabel = panel.createLabel("",0,10);
		addComponent(exceptionTable,10);
		addComponent(new JLabel(labels[2]),0);
		addComponent(detailTable,10);
		exceptionTable.getTable().setModel(ExceptionMonitor.instance());
		exceptionTable.getTable().getSelectionModel().addListSelectionListener(this);
		exceptionTable.setColumnWidth(0,410);
		exceptionTable.setColumnWidth(1,310);
		ExceptionMonitor.instance().getListenerController().addListener(this);
	
		resetDisplay();
		// resetDisplay sets the red notice text, so it is blanked here; the notice appears only
		// once an exception is added.
		statusLabel.setText("");
		}
	catch (Exception e) { e.printStackTrace(); }
	}

protected void resetDisplay()
	{
	try
		{
		detailTable.getTable().setModel(new DefaultTableModel());
		ExceptionMonitor.instance().fireTableDataChanged();
		statusLabel.setText(labels[0]);
		statusLabel.setForeground(Color.red);
		}
	catch (Exception e) { e.printStackTrace(); }
	}
	
@Override
public void handleGenericObjectListener
	(
	Object	sender,
	Object	data
	)
	{
	try
		{
		// Only ExceptionAdded messages from the monitor singleton matter; other senders, null data
		// and other message values are ignored.
		if (sender != ExceptionMonitor.instance()) { return; }
		if (data == null) { return; }
		if (!(data instanceof ExceptionMonitor.Message)) { return; }
		ExceptionMonitor.Message message = (ExceptionMonitor.Message) data;
		if (message == ExceptionMonitor.Message.ExceptionAdded) { resetDisplay(); }
		}
	catch (Exception e) { e.printStackTrace(); }
	}

public void valueChanged
	(
	ListSelectionEvent event
	)
	{
	try
		{
		// Clearing before the checks means that an empty selection or a missing entry leaves the
		// detail table empty rather than still showing the previously selected entry.
		detailTable.getTable().setModel(new DefaultTableModel());  // Clear first
		int[] selectedRows = exceptionTable.getTable().getSelectedRows();
		if (selectedRows == null) { return; }
		if (selectedRows.length < 1) { return; }
		// With several rows selected, only the first is shown.
		ExceptionMonitorEntry entry = ExceptionMonitor.instance().getEntry(selectedRows[0]);
		if (entry == null) { return; }
		detailTable.getTable().setModel(entry);
		detailTable.setColumnWidth(0,410);
		detailTable.setColumnWidth(1,310);
		detailTable.setColumnWidth(3,310);
		}
	catch (Exception e) { e.printStackTrace(); }
	}

@Override
public void actionPerformed
	(
	ActionEvent e
	)
	{
	try
		{
		if (e.getSource() == saveButton)
			{
			// Blue sets the save result apart from the red new-exception notice that resetDisplay
			// shows.
			String statusText = ExceptionMonitor.instance().saveCurrentState();
			statusLabel.setText(statusText);
			statusLabel.setForeground(Color.blue);
			}
		}
	catch (Exception ex) { ex.printStackTrace(); }
	}
}
