/*
 * Adds a value-range filter to a table and column selector. The constructor loads the data type,
 * minimum, maximum and on flag from the parameter tree into the radio buttons, text fields and
 * check box. Any action on those controls writes all four settings back to the tree and then
 * broadcasts to the listener. setFlag reads the tree rather than the controls, and clears
 * SelectedFlag on traces whose header value lies outside the range. The tree is the state shared
 * between editing and filtering.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.BrasaLin.Windows.Shared.TableColumnSelectorWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A widget that selects a column, of one of the trace lists. If the user
 * modifies the selection, the listener is broadcast. The widget has an
 * additional component that selects the min/max of the values.
 * 
 *
 */
public class TraceSelectorWidget extends TableColumnSelectorWidget implements ActionListener
{
	protected JRadioButton m_radInt    = new JRadioButton("Integers");
	protected JRadioButton m_radFloat  = new JRadioButton("Floating point");
	protected ButtonGroup m_group      = new ButtonGroup();
	protected JTextField  m_txtMin     = new JTextField("");
	protected JTextField  m_txtMax     = new JTextField("");
	protected JCheckBox   m_chkOn      = new JCheckBox("On?");
	
	/**
	 * Keys into the parameter tree; the data type key holds a boolean, where true means integers.
	 */
	protected String m_keyDataType;
	protected String m_keyMin;
	protected String m_keyMax;
	protected String m_keyOn;
	
	/*
	 * The key to extract the table and column from the parameter tree, and the default settings for these values
	 */
	public TraceSelectorWidget(String borderLabel, int insets, ParameterTree tree, GenericObjectListener.Listener listener, String keyTable, String keyColumn, String defTable, String defColumn, String keyDataType, String keyMin, String keyMax, String keyOn)
	{
		super(borderLabel, insets, tree, listener, keyTable, keyColumn, defTable, defColumn);
		
		try
		{
			m_keyDataType = keyDataType;
			m_keyMin = keyMin;
			m_keyMax = keyMax;
			m_keyOn = keyOn;
			
			// The group makes the two radio buttons mutually exclusive.
			m_group.add(m_radInt);
			m_group.add(m_radFloat);
			
			// Row++ gives each of the four added rows its own successive row index.
			addSimple(Row++, new JLabel("Minimum:"), m_txtMin);
			addSimple(Row++, new JLabel("Maximum:"), m_txtMax);
			addSimple(Row++, m_radInt, m_radFloat);
			addSimple(Row++, m_chkOn, new JLabel(" "));
			
			// The filter defaults to off and the type to integer, so an empty tree shows Integers
			// with "0" in both fields.
			boolean isOn = m_parameterTree.bool_get(m_keyOn, false);
			m_chkOn.setSelected(isOn);
			
			boolean isInt = m_parameterTree.bool_get(m_keyDataType, true);
			if(isInt)
			{
				m_radInt.setSelected(true);
				
				int min = m_parameterTree.int_get(m_keyMin, 0);
				int max = m_parameterTree.int_get(m_keyMax, 0);
				
				m_txtMin.setText(Integer.toString(min));
				m_txtMax.setText(Integer.toString(max));
			}
			else
			{
				m_radFloat.setSelected(true);
				
				double min = m_parameterTree.double_get(m_keyMin, 0.0);
				double max = m_parameterTree.double_get(m_keyMax, 0.0);
				
				m_txtMin.setText(Double.toString(min));
				m_txtMax.setText(Double.toString(max));
			}
			
			m_txtMin.addActionListener(this);
			m_txtMax.addActionListener(this);
			m_chkOn.addActionListener(this);
			m_radInt.addActionListener(this);
			m_radFloat.addActionListener(this);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Clear the selected flag of every trace whose value lies outside the min/max range
	 * @param ensemble
	 */
	public void setFlag(Ensemble ensemble)
	{
		try
		{
			if(ensemble == null) return;
			
			// While the filter is off, no trace flag is touched.
			boolean isOn = m_parameterTree.bool_get(m_keyOn, false);
			if(! isOn) return;
			
			String tbl = m_parameterTree.string_get(m_keyTable, "ERR");
			String col = m_parameterTree.string_get(m_keyColumn, "ERR");
			// If the table and column are missing from the dictionary, including the "ERR"
			// fallback when no key is stored, every flag is left unchanged.
			if(! ensemble.dictionary().containsEntry(tbl, col)) return;
			
			int indexVal = ensemble.dictionary().getEntryIndex(tbl, col);

			if(m_parameterTree.bool_get(m_keyDataType, true))
			{
				// Ints
				int min = m_parameterTree.int_get(m_keyMin, 0);
				int max = m_parameterTree.int_get(m_keyMax, 0);
				
				for(int n = 0; n < ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = ensemble.trace(n);
					int v = trace.header().getInt(indexVal);
					
					// The range is inclusive, so with min 10 and max 20, a value of 20 keeps its
					// flag and 21 clears it. A flag is only ever cleared, never set, so this
					// filter combines with earlier ones as a logical AND.
					boolean ok = v>=min && v<=max;
					trace.SelectedFlag = trace.SelectedFlag && ok;
				}
			}
			else
			{
				// Floats
				double min = m_parameterTree.double_get(m_keyMin, 0.0);
				double max = m_parameterTree.double_get(m_keyMax, 0.0);
				
				for(int n=0; n<ensemble.traceCount(); n++)
				{
					EnsembleTrace trace = ensemble.trace(n);
					double v = trace.header().getDouble(indexVal);
					
					// A NaN header value fails both comparisons, so it always clears the flag.
					boolean ok = v>=min && v<=max;
					trace.SelectedFlag = trace.SelectedFlag && ok;
				}
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Every action source saves all four settings, not just the control that changed.
			boolean isInt = m_radInt.isSelected();
			m_parameterTree.bool_put(m_keyDataType, isInt);
			
			boolean isOn = m_chkOn.isSelected();
			m_parameterTree.bool_put(m_keyOn, isOn);
			
			// The text is read again in the currently selected type, so switching to Floating
			// point stores the fields as doubles under the same min and max keys.
			if(isInt)
			{
				int min = Tools_Widget.extractInteger(m_txtMin, 0, -1000000000, 1000000000);
				int max = Tools_Widget.extractInteger(m_txtMax, 0, -1000000000, 1000000000);
				
				m_parameterTree.int_put(m_keyMin, min);
				m_parameterTree.int_put(m_keyMax, max);
			}
			else
			{
				double min = Tools_Widget.extractDouble(m_txtMin, 0.0, -1.0e30, 1.0e30);
				double max = Tools_Widget.extractDouble(m_txtMax, 0.0, -1.0e30, 1.0e30);
				
				m_parameterTree.double_put(m_keyMin, min);
				m_parameterTree.double_put(m_keyMax, max);
			}
			
			// Listeners are called after the tree is updated, so they read the new values.
			m_listener.broadcast(this, null);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
