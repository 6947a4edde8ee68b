/*
 * Drops from an ensemble every trace whose value in one header column (a table and column pair)
 * falls outside an inclusive floating point range, and passes the same ensemble on as its single
 * "Default" output. The editor widget shows the Table, Column, Minimum and Maximum keys from the
 * parameter tree in text fields. Pressing return in a field, or a change reported by a listener,
 * runs getAll, which writes the fields back into the tree and broadcasts "Modified". work reads
 * only the tree, so edits reach the filter through the parameter tree and nowhere else.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleWorker_RangeTraceSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	// CONSTRUCTOR
	public EnsembleWorker_RangeTraceSelector() 
	{
		// If setting a descriptor throws, the error is logged to ExceptionMonitor and construction
		// still finishes.
		try
		{
			Abbreviation = "TSBHV";
			ShortDescription = "Trace selector: floating point range";
			WorkerType = "Trace selection";
			InteractiveFlowsOkay = false;			
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	// UNIQUE ID
	public String uniqueID() { return "EnsembleWorker_RangeTraceSelector"; }

	// HANDLE PARAMETER WIDGET CHANGED
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			// Broadcasts, so a change made through a parameter widget is announced in the same way
			// as a text field edit.
			getAll(true);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}
	
	// HANDLE GENERIC OBJECT LISTENER
	public void handleGenericObjectListener(Object sender, Object data)
	{	
		
	}
	
	// GET ALL
	protected void getAll(boolean broadcast)
	{
		try
		{
			// Both bounds are parsed with 0.0 and ±1.0E+20 passed to extractDouble. Nothing here
			// checks that min ≤ max, so min 5 and max 3 stores a range that work meets with every
			// non-NaN value out of range.
			double min = Tools_Widget.extractDouble(m_txtMin, 0.0, -1.0E+20, 1.0E+20);	
			double max = Tools_Widget.extractDouble(m_txtMax, 0.0, -1.0E+20, 1.0E+20);	
			m_parameterTree.string_put("Table", m_txtTable.getText());
			m_parameterTree.string_put("Column", m_txtColumn.getText());
			m_parameterTree.double_put("Minimum", min);
			m_parameterTree.double_put("Maximum", max);
			// getParametersFromWidget passes false, so pulling values into the tree does not
			// itself send a "Modified" notice.
			if(broadcast) broadcast(this, "Modified");			
		}
		catch(Exception error){ ExceptionMonitor.add(error); }		
	}
	
	// ITEM STATE CHANGED
	public void itemStateChanged(ItemEvent e) 
	{
		try
		{
			getAll(true);						
		}
		catch(Exception error){ ExceptionMonitor.add(error); }		
	}

	// ACTION PERFORMED
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getAll(true);
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }		
	}
	
	// GET PARAMETERS FROM WIDGET
	public void getParametersFromWidget()
	{
		try
		{
			// Before editorWidget has been called the text fields are null, so the tree is left as
			// it is.
			if(m_mainWidget == null) return;	
			getAll(false);
		}
		catch(Exception error){ ExceptionMonitor.add(error); }
	}	
	
	// HAS EDITOR WIDGET
	public boolean hasEditorWidget() { return true; }
	
	// RELOAD EDITOR WIDGET FROM PARAMS
	public void reloadEditorWidgetFromParams()
	{
		
	}
	
	// EDITOR WIDGET
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Built only on the first call; later calls return the same widget, and the fields
			// show the tree as it was at that moment.
			if(m_mainWidget == null)
			{
				m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				// GET PARAMS
					String table		= m_parameterTree.string_get("Table", "");
					String col			= m_parameterTree.string_get("Column", "");
					double min			= m_parameterTree.double_get("Minimum", 0.0);
					// These defaults (0.0 and 1000.0) are the same ones work uses, so an untouched
					// tree shows the range that is actually applied.
					double max			= m_parameterTree.double_get("Maximum", 1000.0);
					boolean selectFlag	= m_parameterTree.bool_get("Value", true);			
				
				// TEXT FIELDS	
					m_txtTable = new JTextField(table);
					m_txtColumn = new JTextField(col);					
					m_txtTable.addActionListener(this);
					m_txtColumn.addActionListener(this);
					
					// Double.toString writes the value in a form extractDouble can read back, for
					// example 1000.0 becomes "1000.0".
					m_txtMin = new JTextField(Double.toString(min));
					m_txtMax = new JTextField(Double.toString(max));
				
					m_txtMin.addActionListener(this);
					m_txtMax.addActionListener(this);
							
				// BUILD LAYOUT
					GridLayoutWidget grid = m_mainWidget.createGridLayoutWidget(3, 0);				
					// One label and field pair per row, rows 0 to 3, in the order Table, Column,
					// Minimum, Maximum.
					grid.addSimple(0, new JLabel("Table:"), m_txtTable);
					grid.addSimple(1, new JLabel("Column:"), m_txtColumn);
					grid.addSimple(2, new JLabel("Minimum value:"), m_txtMin);
					grid.addSimple(3, new JLabel("Maximum value:"), m_txtMax);					
					m_mainWidget.addStretch(10);
					Tools_FontChanger.changeSizeOfFont(m_mainWidget, -2, null, true);									
			}			
			return m_mainWidget;
		}
		catch(Exception error){ ExceptionMonitor.add(error); throw error; }
	}

	// WIDGET
	protected LinearLayoutWidget m_mainWidget;
		protected JTextField m_txtTable;
		protected JTextField m_txtColumn;
		protected JTextField m_txtMin;
		protected JTextField m_txtMax;
		
	protected Ensemble m_inputEnsemble = null;

	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// Stored before any check, so outputValid and output hand on the ensemble even when
			// the header is missing or work fails.
			m_inputEnsemble = ensemble;
			
			String table		= m_parameterTree.string_get("Table", "");
			String col			= m_parameterTree.string_get("Column", "");
			double min			= m_parameterTree.double_get("Minimum", 0.0);
			double max			= m_parameterTree.double_get("Maximum", 1000.0);
			boolean selectFlag	= m_parameterTree.bool_get("Value", true);			
			
			// With no dictionary entry for table and column there is no header index to read, so
			// work stops and removes nothing.
			if(m_inputEnsemble.dictionary().containsEntry(table, col) == false)
			{
				Success = false;
				Reason = "Header not present";
				return;
			}
			int index = m_inputEnsemble.dictionary().getEntryIndex(table, col);
			// Runs from the last trace down, so removeTrace(n) only shifts traces that have
			// already been tested. For example, with five traces, removing trace 3 leaves traces 0
			// to 2 at their indices.
			for(int n = m_inputEnsemble.traceCount() - 1; n >= 0; n--)
			{
				double v = m_inputEnsemble.trace(n).header().getDouble(index);
				// Both ends are inclusive. With min 0 and max 1000, a value of 1000 is kept and
				// 1000.5 is removed. A NaN value fails both comparisons and is kept.
				if(v < min || v > max) m_inputEnsemble.removeTrace(n);
			}									
		}
		catch(Exception error)
		{ 
			ExceptionMonitor.add(error);
			Success = false;
			// Any exception marks the pass as failed and keeps its message as the reason, after
			// some traces may already have been removed.
			Reason = error.getMessage();
		}
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid(int outputIndex) throws Exception
	{
		 // True once work has run at least once, whatever its Success.
		 if(outputIndex == 0) return(m_inputEnsemble != null);
		 return false;
	}
	
	public String outputName(int outputIndex) throws Exception
	{
		 if(outputIndex == 0) return "Default";
		 return "ERROR";
	}
	
	public Ensemble output(int outputIndex) throws Exception
	{
		if(outputIndex == 0) return m_inputEnsemble;
		return null;
	}

}
