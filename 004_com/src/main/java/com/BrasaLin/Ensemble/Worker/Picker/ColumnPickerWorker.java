/*
 * An ensemble worker that hands its input ensemble on unchanged as its single output and offers an
 * editor panel for a numeric value, one column chosen from a combo box and several chosen from a
 * multi-select list. editorWidget builds the panel once and fills both column widgets through
 * refreshColumns, which reads the column names from the trace table of the shared
 * RefractionContext; the refresh button repeats that lookup. The apply button, Enter in the value
 * field and widget-change callbacks all call putParameters(true), which copies widget values into
 * the parameter buffer and then broadcasts. getParametersFromWidget does the same copy without the
 * broadcast. Every label and parameter key is read by index from the static strings table.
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

	//------------------------------------------------------------------------
	// 1 - overridden virtual functions from the base class
	//------------------------------------------------------------------------

	public ColumnPickerWorker()
	{
		// Sets the display texts inherited from the base class; an exception here is logged rather
		// than thrown, so construction still completes.
		try
		{
			
			displayName					= strings[9];

			category			= strings[4];
			description					= strings[1];

			enabled			= true;

		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}


	//--------------------------------------------------------------------------
	//--------------------------------------------------------------------------

	@Override
	public String uniqueID() 
	{
		// The key comes from the static table, so it is the same for every instance of this
		// worker.
		return strings[11];
	}

	//------------------------------------------------------------------------------
	//------------------------------------------------------------------------------

	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			//----- store any changes to parameter values
			putParameters(true);
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	//------------------------------------------------------------------------------
	//------------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{

			// Sources are matched by identity against the widget fields, which stay null until
			// editorWidget has built the panel.
			if (e.getSource() == applyButton )
			{
				putParameters(true);
				return;
			}

			if (e.getSource()==refreshButton)
			{
				refreshColumns();
				return;
			}

			
			// A JTextField fires an action event when Enter is pressed, so confirming the value
			// stores it at once.
			if (e.getSource()==valueField)
			{
				putParameters(true);
				return;
			}

		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/*------------------------------------------------------------------------*
	 * WORKER OBJECTS
	 *------------------------------------------------------------------------*/

	protected Ensemble				ensemble=null;

	//------------------------------------------------------------------------
	// 3 - putting parameters from the widget to the parameter buffer
	//------------------------------------------------------------------------

	protected void putParameters(boolean bSync)
	{

		try
		{
			// The widgets only exist after editorWidget has created the layout; before that there
			// is nothing to read.
			if (layout == null) return;

			double 	v;

			/*----- pull the value from the widget --------------------------*/
			v = Tools_Widget.extractDouble(valueField, 12.0, 6.0, 1000.0);
			// Stores the parsed value under its parameter key before the column is read, so the
			// value is kept even if the column step below fails.
			parameters.double_put(strings[15], v);
			
			
			// getSelectedItem returns null when the combo is empty, so toString throws here; the
			// exception is logged below and the broadcast is skipped.
			String columnName = columnCombo.getSelectedItem().toString();
			parameters.string_put(strings[13], columnName);
			columnList.getSelectedIndices();

			/*----- broadcast the news --------------------------------------*/
			if (bSync)
			{
				// Only callers that pass true notify listeners; getParametersFromWidget passes
				// false.
				broadcast(this, strings[3]);
			}

		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void getParametersFromWidget() 
	{
		try
		{
			// Same guard as putParameters, so an unbuilt editor is a no-op rather than a logged
			// exception.
			if (layout == null) return;

			putParameters(false);

		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/*------------------------------------------------------------------------*
	 * EDITOR WIDGET
	 *------------------------------------------------------------------------*/

	protected LinearLayoutWidget layout;

	/**
	 * Multi-select list of column names, refilled by refreshColumns.
	 */
	protected JList columnList;

	/**
	 * Single-choice list of the same column names; its selection is the one stored as a parameter.
	 */
	protected JComboBox columnCombo;
	
	protected JTextField valueField;

	protected JButton refreshButton;

	/*------------------------------------------------------------------------*
	 * EDITOR WIDGET
	 *------------------------------------------------------------------------*/

	@Override
	public boolean hasEditorWidget() 
	{
		return true;
	}

	//------------------------------------------------------------------------

	protected JButton applyButton;


	@Override
	public JComponent editorWidget() throws Exception 
	{
		try
		{

			// The panel is built once; later calls return the same layout, so widgets and
			// listeners are never registered twice.
			if (layout ==null)
			{

				layout = new LinearLayoutWidget(
						LinearLayoutWidget.Direction.Vertical,0,null);

				GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
				
				int row =0;
				// row++ places the refresh button, the value field and the column combo on grid
				// rows 0, 1 and 2 in that order.
				refreshButton = grid.createButton(strings[12], this, row++, 1);

				
				// The field starts from the stored parameter, with 10.0 passed to double_get as
				// the fallback.
				double v = parameters.double_get(strings[6], 10.0);
				valueField = new JTextField(Double.toString(v));
				// Registering this worker routes Enter in the field to actionPerformed.
				valueField.addActionListener(this);
				grid.addSimple(row++, new JLabel(strings[2]), valueField);
				
				columnCombo = new JComboBox();
				grid.addSimple(row++, new JLabel(strings[5]), columnCombo);
				
				
				layout.createGapLabel(20);

				layout.createLabel(strings[7], 2, 0);
				columnList = new JList();
				// can select multiple sections of columnList
				columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				layout.addComponent(new JScrollPane(columnList), 10);

				applyButton = layout.createButton(strings[10], this, 0);

				layout.addStretch(10);
				
				// Must run after columnCombo and columnList exist, because refreshColumns writes
				// to both.
				refreshColumns();
			}


			return layout;

		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw(ex);
		}

	}
	
	protected ArrayList<String> columnNames;
	
	/**
	 * If called before editorWidget the widget fields are null, the call throws, and the exception
	 * is only logged.
	 */
	protected void refreshColumns() {
		boolean bNotEditor = PeakPickWorker.isEditorMode();

		try {
			RefractionContext ctx = RefractionContext.getInstance();
			// Replaces the cached column names with the list from the current trace table.
			columnNames = ctx.ensembleTable().traceTable().columns(strings[8]);
			
			// clear the current lists/listboxes/combos
			// note: JList's don't clear, and need data set by setListData.
			columnCombo.removeAllItems();
			columnList.removeAll();
			// setListData swaps in a new model, so names from the previous refresh disappear from
			// the list.
			columnList.setListData(columnNames.toArray());
			for (String columnName : columnNames) {
				columnCombo.addItem(columnName);
				if (bNotEditor) {
					break;
				}
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	//------------------------------------------------------------------------------
	//------------------------------------------------------------------------------

	protected void work(final Ensemble ensembleIn) throws Exception 
	{
		try 
		{
			// The worker does no processing; it only keeps the input so output 0 can return it.
			ensemble = ensembleIn;
		} catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
			throw (ex);
		}
	}

	//------------------------------------------------------------------------------
	//------------------------------------------------------------------------------

	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int i) throws Exception 
	{
		try
		{
			switch (i)
			{
			// Output 0 becomes valid once work has stored a non-null ensemble.
			case 0: return (ensemble != null);
			default: return false;
			}
		} catch (Exception e)
		{
			throw e;
		}
	}

	public String outputName(int i) throws Exception 
	{
		try
		{
			switch (i)
			{
			case 0: return strings[14];
			default:
				break;
			}
		} catch (Exception e)
		{
			throw e;
		}
		// Any index other than 0 gets the fallback name from the table.
		return strings[0];
	}

	@Override
	public Ensemble output(int i) throws Exception 
	{
		try
		{
			switch (i)
			{
			case 0: return ensemble;
			default:
				break;
			}
		} catch (Exception e)
		{
			throw e;
		}
		// Indexes other than 0 have no ensemble.
		return null;
	}

	public void reloadEditorWidgetFromParams()
	{
	}
	
	/**
	 * Filled once when the class loads; every text and key above is read by a fixed index, so
	 * those indexes depend on the order of this table.
	 */
	private static final String[] strings;
	static {
		String[] objs = new String[16];
		int index = 0;
		String data = "";
		int dataLength = data.length();
		char delim = (char) 5;
		int spot = -1;
		String token = null;
		decode:
		while (true) {
			int seed = 58;
			int state = -1;
			spot += 1;
			token = data.substring(spot, spot + delim);
			while(true) {
				char[] work = token.toCharArray();
				for(int i=0,len=work.length; i < len; i++) {
					work[i] ^= seed;
					
					switch(i % 7) {
					
					case 0:
						work[i] ^= 0x6c;
						break;
						
					case 1:
						work[i] ^= 0x0b;
						break;
						
					case 2:
						work[i] ^= 0x53;
						break;
						
					case 3:
						work[i] ^= 0x56;
						break;
						
					case 4:
						work[i] ^= 0x5e;
						break;
						
					case 5:
						work[i] ^= 0x5f;
						break;
					
					default:
						work[i] ^= 0x63;
						break;
					}
				}
				String word = new String(work).intern();
				switch( state) {
				case 0:
					objs[index++] = word;
					spot += delim;
					if( spot >= dataLength) {
						strings = objs;
						break decode;
					}
					delim = data.charAt(spot);
					break;
					
				default:
					objs[index++] = word;
					spot += delim;
					if( spot < dataLength) {
						delim   = data.charAt(spot);
						continue decode;
					}
					data = "";
					dataLength = data.length();
					delim = (char) 7;
					spot = -1;
					break;
				}
				seed = 75;
				spot += 1;
				token = data.substring(spot, spot + delim);
				state = 0;
			}
		}
	}

}
