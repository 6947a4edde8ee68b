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
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;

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

public class ColumnFillDialog
extends JDialog
implements ActionListener, ItemListener, ITraceTableScannerMonitor, GenericObjectListener.Listener
{
    protected JButton okButton = new JButton(strings[11]);
	protected JButton cancelButton = new JButton(strings[16]);
	protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
	protected JTextField valueField = new JTextField("");
	protected JLabel statusLabel = new JLabel(" ");
  	protected JProgressBar progressBar = new JProgressBar();
  	
  	public boolean changed = false;
  	

	public ColumnFillDialog()
	{
		try
		{
			LinearLayoutWidget linearMainPanel;
			LinearLayoutWidget linearButtonPanel;
			GridLayoutWidget gridLayoutPanel;

			getContentPane().setLayout(new BorderLayout());
			linearMainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			gridLayoutPanel = linearMainPanel.createGridLayoutWidget(3, null, 0);
			gridLayoutPanel.addSimple(0, new JLabel(strings[0]), columnCombo);
			gridLayoutPanel.addSimple(1, new JLabel(strings[5]), valueField);
			columnCombo.setPreferredSelected(strings[6]);
			columnCombo.listener().addListener(this);
			linearMainPanel.addComponent(statusLabel, 0);
			progressBar.setMaximum(1000);
			linearMainPanel.addComponent(progressBar, 0);
			linearMainPanel.addStretch(10);

			linearButtonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			linearButtonPanel.addComponent(okButton, 0);
			linearButtonPanel.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			linearButtonPanel.addStretch(10);

			getContentPane().add(linearMainPanel, strings[2]);
			getContentPane().add(linearButtonPanel, strings[1]);
			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width+50, getSize().height);
			setTitle(strings[17]);
			setLocationRelativeTo(null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	public void setPercentDone(double percent)
	{
		try
		{
	        percent = Math.max(percent,     0);
	        percent = Math.min(percent, 99.99);  // leave 0.01 to the end
	        progressBar.setValue((int)(10.0*percent));  // must be an int so times 10
	        progressBar.paintImmediately(0, 0, 500, 30);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void setMessage(String s)
	{
	}


	protected DatabaseAccess getConnection()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			return session.getDatabaseAccess();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	public void itemStateChanged(ItemEvent ev)
	{
	}


	protected void loadColumns()
	{
		try
		{
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable tt = session.getActiveDataSet().traceTable();
			ArrayList<String> values = null;

			values = tt.columns();

			columnCombo.setStringArray(values);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	public void showDialog()
	{
		try
		{
			changed = false;
			loadColumns();
			progressBar.setValue(0);
	    	validateSelection();
	    	setVisible(true);
	    	requestFocus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	protected boolean validateSelection()
	{
		String s;
		boolean hasError;
		
		try
		{
			s = columnCombo.getSelectedString();
			
			hasError =  s.equalsIgnoreCase(strings[13]) || 
						s.equalsIgnoreCase(strings[9]) || 
						s.equalsIgnoreCase(strings[12]) || 
						s.equalsIgnoreCase(strings[7]) ||
						s.equalsIgnoreCase(strings[10]) ||
						s.equalsIgnoreCase(strings[3]);
			
			if (hasError)
			{
				statusLabel.setText(strings[4]);
				statusLabel.setForeground(Color.red);
				okButton.setEnabled(false);
				return false;
			}

			statusLabel.setText(strings[8]);
			okButton.setEnabled(true);
 		
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
		return false;
	}


	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			validateSelection();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	protected void applyValue()
	{
		String columnName;
		int columnIndex;
		ITraceTable tt;
		DataType columnType;
		float value;
		int intValue;
		
		try
		{
			if (!validateSelection()) return;
			columnName = columnCombo.getSelectedString();
			
	    	Integer answer = JOptionPane.showConfirmDialog(
					this,
					strings[14] + columnName + "",
					strings[15],
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null); 

	       	if (answer.intValue() != JOptionPane.OK_OPTION) return;
			
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			RefractionSession session = RefractionSession.getInstance();
			tt = session.getActiveDataSet().traceTable();
			columnIndex = tt.column_indexOfColumn(columnName);
			columnType = tt.column_type(columnIndex);

			if (columnType == DataType.Int || columnType == DataType.Short)
			{
				intValue = Tools_Widget.extractInteger(valueField, 0, -100000000, 100000000);
				for (long row=0; row < tt.rowCount(); row++)
				{
					tt.putInt(row, columnIndex, intValue);
					if (row % 10000 == 0)
					{
						setPercentDone(100.0*row / tt.rowCount());
					}
				}
			}
			else
			{
				value = (float)Tools_Widget.extractDouble(valueField, 0.0, -100000000.0, 100000000.0);
				for (long row=0; row < tt.rowCount(); row++)
				{
					tt.putFloat(row, columnIndex, value);
					if (row % 10000 == 0)
					{
						setPercentDone(100.0*row / tt.rowCount());
					}
				}
			}

			tt.saveCurrentSection();
			setCursor(Cursor.getDefaultCursor());
			progressBar.setValue(0);
			changed = true;
			dispose();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}



	public void actionPerformed(ActionEvent ev)
	{
		try
		{
			if (ev.getSource() == okButton)
			{
				applyValue();
			}

			if (ev.getSource() == cancelButton)
			{
				dispose();
				return;
			}
		}
		catch (Exception ex)
		{
			setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(ex);
		}
	}


	private static final String[] strings;

	// decodes the string table used by this dialog
	static
	{
		String[] decoded = new String[18];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\r';
		int position = -1;
		int key = 14;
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
					case 0: mask = 33; break;
					case 1: mask = 52; break;
					case 2: mask = 50; break;
					case 3: mask = 11; break;
					case 4: mask = 90; break;
					case 5: mask = 85; break;
					default: mask = 124; break;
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
			key = 22;
			secondPart = true;
		}
		strings = decoded;
	}
}
