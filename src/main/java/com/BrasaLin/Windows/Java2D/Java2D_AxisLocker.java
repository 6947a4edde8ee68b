/*
 * A grid panel for one plot axis: a lock checkbox plus Min and Max text fields. A toggle of the
 * box, or Enter in either field, is broadcast through its GenericObjectListener so the owner can
 * re-read min(), max() and locked(). The three widgets are also linked to "Locked", "Min" and
 * "Max" entries of a named subgroup of a parent ParameterTree. setParentParameterTree must bind
 * that subgroup before saveParameters can store anything. setLockedRange fills the fields with
 * broadcasts suppressed.
 */
package com.BrasaLin.Windows.Java2D;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Java2D_AxisLocker extends GridLayoutWidget implements ActionListener
{
	/**
	 * Receivers get this panel as sender and null as data.
	 */
	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener() { return m_listener; }

	protected JCheckBox m_lockCheck;
	protected JTextField m_minText = new JTextField("0");
	protected JTextField m_maxText = new JTextField("1000");
	/**
	 * Its defaults (false, -300, 300) differ from the initial field texts 0 and 1000.
	 */
	protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();

	public Java2D_AxisLocker(String labelBox, String label)
	{
		super(0,labelBox);

		try
		{
			m_lockCheck = new JCheckBox(label);
			m_lockCheck.setSelected(false);
			m_lockCheck.addActionListener(this);

			m_minText.addActionListener(this);
			m_maxText.addActionListener(this);


			int row = 0;
			// The checkbox spans both columns of row 0, with the Min and Max rows beneath it.
			addComponent(m_lockCheck,row,0,1.0,2.0,1,2);
			row++;

			addComponent(new JLabel("Min"),row,0,1.0,0.0);
			addComponent(m_minText,	row,1,1.0,10.0);
			row++;

			addComponent(new JLabel("Max"),row,0,1.0,0.0);
			addComponent(m_maxText,	row,1,1.0,10.0);
			row++;

			m_paramManager.addCheckBoxConnector("Locked",m_lockCheck,false);
			m_paramManager.addTextFieldConnector("Min",m_minText,"-300");
			m_paramManager.addTextFieldConnector("Max",m_maxText,"300");
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Links the manager to the groupName subgroup of parentTree.
	 */
	public void setParentParameterTree(ParameterTree parentTree, String groupName)
	{
		try
		{
			m_paramManager.setTree(parentTree.ParameterTree_get(groupName));
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void saveParameters()
	{
		try
		{
			m_paramManager.saveParameters();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * While true, actionPerformed returns without broadcasting. setLockedRange raises it around
	 * its programmatic updates.
	 */
	protected boolean m_ignoreEvents = false;
	public void setLockedRange(double min, double max)
	{
		try
		{
			m_ignoreEvents = true;
			// The span |max-min| is passed for both values, so min and max are formatted against
			// the same range; min 5 and max 15 both use 10.
			m_minText.setText(Tools_Strings.doubleToString(min,Math.abs(max-min),true));
			m_maxText.setText(Tools_Strings.doubleToString(max,Math.abs(max-min),true));

			m_lockCheck.setSelected(true);
			m_ignoreEvents = false;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		// Cleared again here so an exception inside the try cannot leave broadcasts suppressed.
		m_ignoreEvents = false;
	}


	/**
	 * Updates only the texts. It leaves the lock untouched and does not raise m_ignoreEvents.
	 */
	public void setRange(double min, double max)
	{
		try
		{
			m_minText.setText(Tools_Strings.doubleToString(min,Math.abs(max-min),true));
			m_maxText.setText(Tools_Strings.doubleToString(max,Math.abs(max-min),true));
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Parsed from the field text on every call through extractDouble, with 0.0 and ±1.0E20 passed
	 * along.
	 */
	public double min()		{ return Tools_Widget.extractDouble(m_minText,0.0,-1.0E20,1.0E20);	}
	public double max()		{ return Tools_Widget.extractDouble(m_maxText,0.0,-1.0E20,1.0E20);	}
	public boolean locked()	{ return m_lockCheck.isSelected();									}



	/**
	 * Fired by the checkbox toggle and by Enter in either text field.
	 */
	@Override public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (m_ignoreEvents) return;
			m_listener.broadcast(this,null);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
