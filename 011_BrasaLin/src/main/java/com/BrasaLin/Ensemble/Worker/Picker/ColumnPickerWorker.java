/*
 * A configurable ensemble worker that offers an editor panel for choosing a numeric value and
 * columns of the current dataset's trace table, then passes its input ensemble through unchanged
 * on a single output. The editor is built lazily by editorWidget, which fills the column choices
 * through reloadColumns. Button and field events call storeParameters, which writes the value and
 * selected column into the shared parameters and optionally broadcasts. The ensemble given to work
 * is kept in a field that the three output methods read.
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
	 * Set only by work; output(0) returns it and outputValid reports whether it has been set.
	 */
	protected Ensemble ensemble = null;
	
	protected LinearLayoutWidget layoutWidget;
	protected JList columnList;
	protected JComboBox columnCombo;
	protected JTextField valueField;
	protected JButton reloadButton;
	protected JButton applyButton;
	
	/**
	 * Replaced on every reloadColumns call with the column names read from the dataset's trace
	 * table.
	 */
	protected ArrayList<String> columnNames;
	
	/**
	 * Fills the catalog metadata from the string table; any failure is logged rather than thrown,
	 * so construction always completes.
	 */
	public ColumnPickerWorker()
	{
		try
		{
			category = strings[3];
			title = strings[14];
			description = strings[5];
			configurable = true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return strings[11];
	}
	
	@Override
	public void handleParameterWidgetChanged(Object obj)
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
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// The apply button and pressing Enter in the value field both store and broadcast,
			// while the reload button only refreshes the column choices.
			if (event.getSource() == applyButton)
			{
				storeParameters(true);
				return;
			}
			
			if (event.getSource() == reloadButton)
			{
				reloadColumns();
				return;
			}

			if (event.getSource() == valueField)
			{
				storeParameters(true);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void storeParameters(boolean notify)
	{
		try
		{
			// The widgets are still null until editorWidget has run, so this guard keeps the field
			// reads below from failing.
			if (layoutWidget == null)
			{
				return;
			}

			double value = Tools_Widget.extractDouble(valueField, 12.0d, 6.0d, 1000.0d);
			parameters.double_put(strings[13], value);

			// getSelectedItem returns null when the combo is empty, so toString throws here. The
			// exception is logged, and the number stored above stays in place.
			String name = columnCombo.getSelectedItem().toString();
			parameters.string_put(strings[7], name);

			columnList.getSelectedIndices();
			
			// getParametersFromWidget passes false so pulling values does not broadcast; user
			// actions pass true.
			if (notify)
			{
				broadcast(this, strings[2]);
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
			if (layoutWidget == null)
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
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// The panel is built once; later calls return the same instance with its current
			// contents.
			if (layoutWidget == null)
			{
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				GridLayoutWidget glw = layoutWidget.createGridLayoutWidget(3, 0);
				// Counts grid rows as they are added: the reload button goes on row 0, the value
				// field on row 1 and the column combo on row 2.
				int row = 0;
				
				reloadButton = glw.createButton(strings[1], this, row++, 1);
				
				double value = parameters.double_get(strings[9], 10.0d);
				valueField = new JTextField(Double.toString(value));
				valueField.addActionListener(this);
				glw.addSimple(row++, new JLabel(strings[0]), valueField);
				
				columnCombo = new JComboBox();
				glw.addSimple(row++, new JLabel(strings[6]), columnCombo);
				
				layoutWidget.createGapLabel(20);
				
				layoutWidget.createLabel(strings[15], 2, 0);
				
				columnList = new JList();
				columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				layoutWidget.addComponent(new JScrollPane(columnList), 10);
				
				applyButton = layoutWidget.createButton(strings[8], this, 0);
				layoutWidget.addStretch(10);
				
				// Must run after columnCombo and columnList exist, since reloadColumns fills both.
				reloadColumns();
			}
		
			return layoutWidget;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			// Logged and rethrown so the caller also learns the editor could not be built.
			throw ex;
		}
	}

	protected void reloadColumns()
	{
		int[] keyBuffer = PickerWorker2.getKeyBuffer();
		try
		{
			RefractionContext rc = RefractionContext.getInstance();
			columnNames = rc.getDataset().traceTable().columns(strings[10]);
			
			// Clearing the combo first keeps repeated reloads from duplicating entries;
			// setListData replaces the list's items outright.
			columnCombo.removeAllItems();
			columnList.removeAll();
			columnList.setListData(columnNames.toArray());
			
			for (String columnName : columnNames)
			{
				columnCombo.addItem(columnName);
				// When the key buffer is null, only the first column name reaches the combo, while
				// the list still shows all of them.
				if (keyBuffer == null)
				{
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Only records the input; no processing happens, so output 0 is the same ensemble.
	 */
	protected void work(Ensemble ensemble2) throws Exception
	{
		try
		{
			ensemble = ensemble2;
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
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			// Only index 0 exists, matching outputCount.
			if (index != 0)
			{
				return false;
			}
			return (ensemble != null);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	@Override
	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0)
			{
				return strings[4];
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		// Any index other than 0 falls through to a separate name.
		return strings[12];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index == 0)
			{
				return ensemble;
			}
			return null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Holds all captions, keys and identifiers the worker uses, by position; the static
	 * initializer below assigns it once.
	 */
	private static final String[] strings;

	// decodes the string table in two passes over the encoded chunks
	static
	{
		String[] decrypted = new String[16];
		int decryptedIndex = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u001a';
		int position = -1;
		decode:
		while (true)
		{
			int key = 39;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (pass)
						{
							case 0:
								decrypted[decryptedIndex++] = value;
								// The character after each chunk gives the length of the next
								// chunk; once the text is used up, the pass ends.
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decrypted;
								break decode;
							default:
								decrypted[decryptedIndex++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue decode;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\f';
								position = -1;
								break;
						}
						// After the first pass is exhausted, a second pass starts with a different
						// key; its completion publishes the array.
						key = 32;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 58;
							break;
						case 1:
							mask = 4;
							break;
						case 2:
							mask = 104;
							break;
						case 3:
							mask = 44;
							break;
						case 4:
							mask = 33;
							break;
						case 5:
							mask = 43;
							break;
						default:
							mask = 86;
							break;
					}
					// Each character is XORed with the pass key combined with a mask that repeats
					// every seven positions. Applying the same XOR again restores the input.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	/**
	 * Left empty, so changed parameters do not refresh an editor that has already been built.
	 */
	@Override
	public void reloadEditorWidgetFromParams() {
		
	}
}
