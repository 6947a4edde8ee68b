/*
 * An ensemble pipeline worker with a Swing editor for choosing a numeric value and a column name,
 * which it saves into the worker parameters and announces through broadcast. At run time it hands
 * its input ensemble on unchanged as its single output. editorWidget builds the widgets once and
 * fills the combo and list from the current ensemble's trace table through reloadColumns. Button
 * clicks and Enter in the value field arrive at actionPerformed, which calls storeParameters or
 * reloadColumns. work stores the incoming ensemble, and outputValid and output read that field, so
 * output 0 is valid only after work has run.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ColumnPickerWorker 
extends EnsembleWorker_Base 
implements IParameterWidgetListener, ActionListener
{
	/**
	 * Set only by work, so it stays null until the first run and outputValid reports false for
	 * output 0 until then.
	 */
	protected Ensemble ensemble = null;
	/**
	 * Also marks whether the editor has been built; storeParameters and getParametersFromWidget
	 * return early while it is null, because the widgets they read are created together with it.
	 */
	protected LinearLayoutWidget editorLayout;
	protected JList columnList;
	protected JComboBox columnCombo;
	protected JTextField valueField;
	protected JButton refreshButton;
	protected JButton applyButton;
	
	/**
	 * Holds the names last fetched by reloadColumns, which serve as the data for both columnCombo
	 * and columnList.
	 */
	protected ArrayList<String> columnNames;
	
	private static final String[] strings;
	
	// decodes the encrypted string table
	static
	{
		// Each pass cuts one segment from data, XORs every char with key ^ mask, where mask cycles
		// through seven fixed values by position modulo 7, and interns the result. The char right
		// after a segment gives the next segment's length. When the first block runs out, a second
		// block is handled the same way with its own starting length and key, and then the loop
		// stops.
		String[] decoded = new String[16];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 12;
		int position = -1;
		int key = 71;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int mask;
				switch (i % 7)
				{
					case 0:
						mask = 117;
						break;
					case 1:
						mask = 15;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 52;
						break;
					case 4:
						mask = 54;
						break;
					case 5:
						mask = 39;
						break;
					default:
						mask = 62;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < dataLength)
			{
				segmentLength = data.charAt(position);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			// continue with the second block
			data = "";
			dataLength = data.length();
			segmentLength = 7;
			position = -1;
			key = 34;
			secondPart = true;
		}
		strings = decoded;
	}
	
	
	@Override
	public String uniqueID()
	{
		return strings[5];
	}
	
	
	public ColumnPickerWorker()
	{
		// Only sets display metadata from the string table; an Exception here is logged, so it
		// does not escape the constructor.
		try
		{
			workerName = strings[14];
			workerDescription = strings[0];
			workerGroup = strings[1];
			enabled = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	public void handleParameterWidgetChanged(Object changedWidget)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Sources are compared by identity, so only the three widgets registered with this
			// listener do anything and other sources are ignored.
			if (e.getSource() == applyButton)
			{
				storeParameters(true);
			}
			else if (e.getSource() == refreshButton)
			{
				reloadColumns();
			}
			else if (e.getSource() == valueField)
			{
				storeParameters(true);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	protected void storeParameters(boolean updatePipeLabel)
	{
		try
		{
			// if we have no edit widget, just return
			if (editorLayout == null)
			{
				return;
			}
			
			double value = Tools_Widget.extractDouble(valueField, 12.0, 6.0, 1000.0);
			parameters.double_put(strings[11], value);
		
			// On an empty combo getSelectedItem returns null and toString throws here. The catch
			// below logs it, and the double stored just above stays in place.
			String columnName = columnCombo.getSelectedItem().toString();
			parameters.string_put(strings[3], columnName);
			
			columnList.getSelectedIndices();
			
			// User actions pass true; getParametersFromWidget passes false, so syncing from the
			// widget does not broadcast.
			if (updatePipeLabel)
			{
				broadcast(this, strings[9]);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// if we have no edit widget, just return
			if (editorLayout == null)
			{
				return;
			}
			
			storeParameters(false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void reloadEditorWidgetFromParams()
	{
	}

	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Built lazily once; later calls return the same layout, so the widget fields that the
			// listeners compare against stay the same objects.
			if (editorLayout == null)
			{		
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				// general
				{
					GridLayoutWidget columnLayout = editorLayout.createGridLayoutWidget(3, 0);
					
					refreshButton = columnLayout.createButton(strings[15], this, 0, 1);
	
					// The text field starts from the stored double, or from 10.0 when none is
					// stored.
					double value = parameters.double_get(strings[10], 10.0);
					valueField = new JTextField(Double.toString(value));
					valueField.addActionListener(this);
					columnLayout.addSimple(1, new JLabel(strings[8]), valueField);

					columnCombo = new JComboBox();
					columnLayout.addSimple(2, new JLabel(strings[4]), columnCombo);

					
					editorLayout.createGapLabel(20);
					
					editorLayout.createLabel(strings[13], 2, 0);
					columnList = new JList();
					columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
					
					editorLayout.addComponent(new JScrollPane(columnList), 10);
					
					applyButton = editorLayout.createButton(strings[12], this, 0);					
					
					editorLayout.addStretch(10);
					
					// Runs last because it fills columnCombo and columnList, which must already
					// exist.
					reloadColumns();
				}
			}
			
			return editorLayout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	
	protected void reloadColumns()
	{
		int guard = LicenseGuard.state();
		try
		{
			RefractionContext rc = RefractionContext.instance();
			// Reads the columns from the global RefractionContext's current ensemble, not from the
			// ensemble passed to work.
			columnNames = rc.currentEnsemble().traceTable().columns(strings[2]);
			
			// Both widgets are cleared before refilling so that a refresh does not duplicate
			// names.
			columnCombo.removeAllItems();
			columnList.removeAll();

			// setListData replaces the list contents in one call, while the combo is filled item
			// by item below.
			columnList.setListData(columnNames.toArray());

			for (String name : columnNames)
			{
				columnCombo.addItem(name);
				if (guard == 0)
				{
					return;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	protected void work(Ensemble ensembleIn) throws Exception
	{
		try
		{
			// Pass-through: the input ensemble becomes output 0 without modification.
			ensemble = ensembleIn;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	
	@Override
	public int outputCount()
	{
		return 1;
	}


	@Override
	public boolean outputValid(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0)
			{
				return (ensemble != null);
			}
			else
			{
				return false;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}


	@Override
	public String outputName(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0)
			{
				// Any index other than 0 still gets a name, while outputValid and output give
				// false and null for such indices.
				return strings[6];
			}
			else
			{
				return strings[7];
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}


	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		try
		{
			if (outputIndex == 0)
			{
				return ensemble;
			}
			else
			{
				return null;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
}
