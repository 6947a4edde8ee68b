/*
 * Shows a modal dialog that overwrites one column of the current trace table with a single value
 * in every row. showDialog fills the column selector from the trace table held by
 * RefractionContext, resets the progress bar and runs validateSelection, which enables OK only
 * when the selected column is none of six reserved names. Pressing OK runs applyValue. It checks
 * the selection again and asks for confirmation. It then writes an int or a float to each row,
 * depending on the column's data type, reports progress through setPercentDone, saves the section
 * and disposes the dialog. The public completed flag tells the caller whether the write finished.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction;

import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ColumnFillDialog extends JDialog  implements ActionListener, ItemListener, ITraceTableScannerMonitor, GenericObjectListener.Listener
{
	private static final String[] STRINGS;
	/**
	 * The button labels come from STRINGS, which the static block fills at class load, before
	 * these instance initializers run.
	 */
	protected JButton okButton = new JButton(STRINGS[10]);
	
	protected JButton cancelButton = new JButton(STRINGS[15]);
	
	protected ComboStringListWrapper columnSelector =  new ComboStringListWrapper();
	
	protected JTextField valueField = new JTextField("");

	
	protected JLabel statusLabel = new JLabel(" ");
	
	protected JProgressBar progressBar = new JProgressBar();
	
	/**
	 * showDialog resets this to false each time, and only applyValue sets it to true, after every
	 * row has been written and saved; callers read it once the modal dialog returns.
	 */
	public boolean completed = false;
	
	
	public ColumnFillDialog() 
	{
		try
		{
 
			this.getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget parameterLayout = new LinearLayoutWidget(Direction.Vertical, 3, null);
			GridLayoutWidget paramsGrid = parameterLayout.createGridLayoutWidget(3, null, 0);
			// --- Column selector.
			paramsGrid.addSimple(0, new JLabel( STRINGS[12]), columnSelector);

			// --- Value field.
			paramsGrid.addSimple(1, new JLabel( STRINGS[16]), valueField);

			columnSelector.setPreferredSelected(STRINGS[7]);
			// Each selection change reaches handleGenericObjectListener, which re-runs
			// validateSelection, so the OK button follows the chosen column.
			columnSelector.listener().addListener(this);
			// --- End Column Selector.

			// --- Status Dispay
			parameterLayout.addComponent(statusLabel, 0);

			// --- ProgressBar
			progressBar.setMaximum(1000);
			// The maximum of 1000 set above gives steps of a tenth of a percent; setPercentDone
			// multiplies the percent by 10 to match it.
			parameterLayout.addComponent(progressBar, 0);

			parameterLayout.addStretch(10);

			// --- End Status Dispay

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(Direction.Horizontal,3, null);
			// --- Build ok cancel buttons.
			buttonLayout.addComponent(okButton, 0);
			buttonLayout.addComponent(cancelButton, 0);
	 

	 
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
	 
			buttonLayout.addStretch(10);
	 

			this.getContentPane().add(parameterLayout, STRINGS[17]);
			this.getContentPane().add(buttonLayout, STRINGS[6]);
	 
			// Because the dialog is application-modal, setVisible in showDialog blocks until the
			// dialog is hidden or disposed. Closing the window only hides it and leaves completed
			// false.
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	 
			this.pack();

			// Adds 50 pixels to the packed width and keeps the packed height.
			this.setSize(this.getSize().width + 50, this.getSize().height);
			this.setTitle(STRINGS[0]);
			
			setLocationRelativeTo(null);
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}

	
	@Override
	public void setPercentDone(double percent) 
	{
		try
		{
			// The value is clamped to 0..99.99, so the bar never reaches its maximum: 50 gives
			// 500, -3 gives 0, and 120 gives 99.99 * 10 = 999.9, which truncates to 999.
			percent = Math.max(percent, 0);
			percent = Math.min(percent,  99.99);
			progressBar.setValue((int)(10 * percent));
			// applyValue calls this inside its row loop on the event thread, so a queued repaint
			// would not show until the loop ended; painting now keeps the bar moving.
			progressBar.paintImmediately(0, 0, 500, 30);
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void setMessage(String message) 
	{

	}
	
	protected Database getJdbcConnection()
	{
		Database jdbcConnection = null;
		
		try
		{
			jdbcConnection = RefractionContext.getInstance().getDatabase();
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
		
		return jdbcConnection;
	}

	@Override
	public void itemStateChanged(ItemEvent event) 
	{
	}
	
	protected void loadColumns()
	{
		try
		{
			// The column list is replaced on every showDialog, so it always reflects the table
			// currently in the context.
			ITraceTable traceTable = RefractionContext.getInstance().getTraceSource().traceTable();		
			// --- Get the column list.
			ArrayList<String> columnList = null;

			columnList = traceTable.columns();
			
			columnSelector.setStringArray(columnList);
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void showDialog()
	{
		try
		{
			completed = false;
 
			this.loadColumns();
				
			progressBar.setValue(0);

			
			// This runs before setVisible so the OK button and the status text match the initial
			// selection when the dialog appears.
			this.validateSelection(); 
			
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}

	/**
	 * Returns true when the selected column may be filled. The six reserved names are compared
	 * ignoring case; a match disables OK and shows red status text. Any exception is logged and
	 * the method returns false.
	 */
	protected boolean validateSelection()
	{
		boolean errorFound = false;
		
		try
		{
			String s = columnSelector.getSelectedString();
			
			if( s.equalsIgnoreCase(STRINGS[8]) ||
				s.equalsIgnoreCase(STRINGS[3]) ||
				s.equalsIgnoreCase(STRINGS[1]) ||
				s.equalsIgnoreCase(STRINGS[11]) ||
				s.equalsIgnoreCase(STRINGS[9]) ||
				s.equalsIgnoreCase(STRINGS[13]) )
			{
				errorFound = true;
			}
			
			if( errorFound == true)
			{
				okButton.setEnabled(false);
				this.statusLabel.setText(STRINGS[2]);
				statusLabel.setForeground(Color.red);
			}
			else
			{
				this.statusLabel.setText(STRINGS[5]);
				okButton.setEnabled(true);
			}
			
			return !errorFound;
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
		
		return false;
	}
	
	@Override
	public void handleGenericObjectListener(Object obj, Object param) 
	{
		try
		{
			this.validateSelection();
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}

	protected void applyValue()
	{
		try
		{
			if( this.validateSelection() == false)
			{
				return;
			}
			
			String name = columnSelector.getSelectedString();
			
			// The confirmation text ends with the column name. The dialog blocks until the user
			// answers.
			int response = JOptionPane.showConfirmDialog(this, STRINGS[14] + name + "" ,STRINGS[4], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			
			// A response of 0 is OK_OPTION; Cancel or closing the confirmation returns any other
			// value, and nothing is written.
			if( response != 0)
			{
				return;
			}
		 
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			ITraceTable traceTable = RefractionContext.getInstance().getTraceSource().traceTable();		
			// The column's index is looked up by name, and its DataType chooses the write path:
			// Int and Short use putInt, every other type uses putFloat.
			int column = traceTable.column_indexOfColumn(name);
			DataType dataType = traceTable.column_type(column);
			
			if( dataType == DataType.Int || dataType == DataType.Short)
			{
				int value = Tools_Widget.extractInteger(valueField, 0, -100000000, 100000000);
				for( long i = 0; i < traceTable.rowCount(); i++)
				{
					traceTable.putInt(i, column, value);
					
					// Progress is reported every 10000 rows, including row 0. For example, with
					// 250000 rows, i = 100000 reports 40.0.
					if( ( i % 10000) == 0)
					{
						this.setPercentDone(100.0 * i/traceTable.rowCount());
					}
				}
				
			}
			else
			{
				// The parsed double is narrowed to float before it is written to every row.
				float value = (float) Tools_Widget.extractDouble(valueField, 0, -100000000, 100000000);
				for( long i = 0; i < traceTable.rowCount(); i++)
				{
					traceTable.putFloat(i, column, value);
					
					if( ( i % 10000) == 0)
					{
						this.setPercentDone(100.0 * i/traceTable.rowCount());
					}
				}
			}
			
			// Called only after the loop has written every row, so the changed section is saved as
			// a whole.
			traceTable.saveCurrentSection();

			this.setCursor(Cursor.getDefaultCursor());
			progressBar.setValue(0);
			
			// Set before dispose so that when the blocked showDialog call resumes, the caller sees
			// the finished state.
			completed = true;
			this.dispose();
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// The two checks are independent; an event comes from one button, so at most one
			// branch runs.
			if(e.getSource() == okButton)
			{
				this.applyValue();
			}
			
			if(e.getSource() == cancelButton)
			{
				this.dispose();
			}
		}
		catch(Exception ex) 
		{
			// Resets the cursor from the wait cursor before the exception is logged.
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(ex);
		}
	}
	
	// Decodes the string table.
	static
	{
		// Runs once at class load and is the only assignment of the final STRINGS array of 18
		// entries. The character after each chunk gives the length of the next chunk. A second
		// pass with a new key and chunk length runs before the array is published.
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0016';
		int offset = -1;
		outer: while (true)
		{
			int key = 6;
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
								chunkLength = '\t';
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
					// The mask cycles with period 7 over character positions. Each character is
					// XORed with key ^ mask, so running the same step twice gives back the input.
					switch (pos % 7)
					{
						case 0: mask = 85; break;
						case 1: mask = 84; break;
						case 2: mask = 60; break;
						case 3: mask = 108; break;
						case 4: mask = 22; break;
						case 5: mask = 39; break;
						default: mask = 30; break;
					}
					chars[pos] = (char) (chars[pos] ^ (key ^ mask));
					pos++;
				}
			}
		}
	}


}
