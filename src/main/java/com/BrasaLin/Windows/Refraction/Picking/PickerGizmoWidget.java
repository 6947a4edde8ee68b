/*
 * Binds a panel of Swing controls to the shared PickerGizmo: pick event, left-click action, snap,
 * hidden-trace and negative-peak toggles, and a table whose model is the gizmo itself. User edits
 * write gizmo fields and call stuffChanged, or go through setPickEvent. Gizmo notifications come
 * back through handleGenericObjectListener, which copies gizmo state into the controls.
 * m_ignoreCombo stops those programmatic combo selections from being written back to the gizmo.
 * The mouse-wheel choice lives only in this panel and is read through wheel_scroll and wheel_zoom.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.PickEvent;
import com.BrasaLin.Refraction.PickerGizmo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class PickerGizmoWidget extends LinearLayoutWidget implements GenericObjectListener.Listener, ItemListener, ActionListener
{
	protected JComboBox<String>m_leftCombo = new JComboBox<String>();
	protected JCheckBox m_chkSnap = new JCheckBox("Snap to event");
	protected JCheckBox m_chkPickHidden = new JCheckBox("Pick hidden traces");
	protected JCheckBox m_chkPickLocal = new JCheckBox("Pick negative peaks");
	/**
	 * True while code, not the user, sets combo selections; it starts true so the constructor's
	 * initial selections write nothing, and is cleared once both combos are filled.
	 */
	protected boolean m_ignoreCombo = true;
	protected JTable m_table = new JTable();
	protected JComboBox<String> m_editCombo = new JComboBox<String>();
	protected JComboBox<String> m_eventCombo = new JComboBox<String>();
	protected JRadioButton m_radWheelZoom = new JRadioButton("Zoom, X-axis");
	protected JRadioButton m_radWheelScroll = new JRadioButton("Scroll, X-axis");
	protected ButtonGroup m_bg = new ButtonGroup();

	public PickerGizmoWidget()
	{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);

		try
		{
			m_eventCombo.setEditable(false);
			
			// Items follow PickEvent.values() order, which itemStateChanged relies on to turn a
			// selected index back into an enum value.
			for( PickEvent event : PickEvent.values() )
				m_eventCombo.addItem(event.name());
			
			m_eventCombo.setSelectedItem(PickerGizmo.singleton().pickEvent().name());
			m_eventCombo.addItemListener(this);
			
			LinearLayoutWidget sub = createHorizontal(0, null, 0);
			sub.addComponent(new JLabel("Pick event:"), 0);
			sub.addComponent(m_eventCombo, 10);
			
			sub = createHorizontal(0, "Mouse wheel action:", 0);
			sub.addComponent(m_radWheelZoom, 0);
			sub.addComponent(m_radWheelScroll, 0);
			
			m_bg.add(m_radWheelZoom);
			m_bg.add(m_radWheelScroll);
			
			sub.addStretch(10);
			
			m_radWheelZoom.setSelected(true);

			m_leftCombo.setEditable(false);

			// Items are enum names so that LeftClickActionEnum.valueOf can parse the selection
			// back.
			for( PickerGizmo.LeftClickActionEnum left : PickerGizmo.LeftClickActionEnum.values() )
				m_leftCombo.addItem(left.name());

			m_leftCombo.setSelectedItem(PickerGizmo.singleton().LeftClickAction.name());
			m_leftCombo.addItemListener(this);
			m_ignoreCombo = false;

			sub = createVertical(0, "Left mouse action:", 0);
			sub.addComponent(m_leftCombo, 0);
			sub.addComponent(m_chkSnap, 0);

			m_chkSnap.addActionListener(this);
			m_chkSnap.setSelected(PickerGizmo.singleton().ControlPointSnap);
			// Snapping only applies when adding control points, so the box is enabled only for
			// ControlPointAdd; the same rule is repeated wherever the left action can change.
			m_chkSnap.setEnabled(PickerGizmo.singleton().LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd);

			addComponent(m_chkPickHidden, 0);
			m_chkPickHidden.addActionListener(this);
			m_chkPickHidden.setSelected(PickerGizmo.singleton().PickHiddenTraces);

			addComponent(m_chkPickLocal, 0);
			m_chkPickLocal.setSelected(PickerGizmo.singleton().PickLocalEvents);
			m_chkPickLocal.addActionListener(this);

			// The gizmo serves as the table model, and column 0 is capped at 50 pixels.
			m_table.setModel(PickerGizmo.singleton());
			m_table.setGridColor(Color.lightGray);
			m_table.setShowGrid(true);
			m_table.getColumnModel().getColumn(0).setMaxWidth(50);

			addComponent(new JScrollPane(m_table), 10);

			for( PickerGizmo.KeyActionEnum action : PickerGizmo.KeyActionEnum.values() )
				m_editCombo.addItem(action.name());

			m_editCombo.setEditable(false);
			Tools_FontChanger.changeSizeOfFont(m_editCombo, -2);
			// Cells in column 1 are edited by picking one of the KeyActionEnum names.
			TableColumn col = m_table.getColumnModel().getColumn(1);
			col.setCellEditor(new DefaultCellEditor(m_editCombo));
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// After this, gizmo notifications arrive in handleGenericObjectListener.
			PickerGizmo.singleton().listener().addListener(this);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * The button group keeps exactly one wheel option selected, zoom by default; false is also
	 * returned if the check throws.
	 */
	public boolean wheel_scroll()
	{
		try
		{
			return m_radWheelScroll.isSelected();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return false;
	}
	
	public boolean wheel_zoom()
	{
		try
		{
			return m_radWheelZoom.isSelected();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
		
		return false;
	}
	
	/**
	 * Only the gizmo's own notifications are handled. The flag guards the combos, since
	 * setSelectedItem fires item events. setSelected on the check boxes fires no ActionEvent, so
	 * those need no guard.
	 */
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if( sender == PickerGizmo.singleton() )
			{
				m_ignoreCombo = true;
				m_leftCombo.setSelectedItem(PickerGizmo.singleton().LeftClickAction.name());
				m_eventCombo.setSelectedItem(PickerGizmo.singleton().pickEvent().name());
				m_chkPickLocal.setSelected(PickerGizmo.singleton().PickLocalEvents);
				m_chkSnap.setSelected(PickerGizmo.singleton().ControlPointSnap);
				m_chkSnap.setEnabled(PickerGizmo.singleton().LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd);
				m_chkPickHidden.setSelected(PickerGizmo.singleton().PickHiddenTraces);
				m_ignoreCombo = false;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Each box copies its state into the matching gizmo field and calls stuffChanged; other
	 * sources are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if( e.getSource() == m_chkPickLocal )
			{
				PickerGizmo.singleton().PickLocalEvents = m_chkPickLocal.isSelected();
				PickerGizmo.singleton().stuffChanged();
				return;
			}

			if( e.getSource() == m_chkPickHidden )
			{
				PickerGizmo.singleton().PickHiddenTraces = m_chkPickHidden.isSelected();
				PickerGizmo.singleton().stuffChanged();
				return;
			}
			
			if( e.getSource() != m_chkSnap )
				return;

			PickerGizmo.singleton().ControlPointSnap = m_chkSnap.isSelected();
			PickerGizmo.singleton().stuffChanged();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * The state change is not checked, so the write runs for both deselect and select events; both
	 * read the current selection, so the result is the same.
	 */
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if( m_ignoreCombo )
				return;
			
			if( e.getSource() == m_eventCombo )
			{
				PickerGizmo giz = PickerGizmo.singleton();
				// The index maps straight to PickEvent.values() because the combo was filled in
				// that order.
				PickEvent event = PickEvent.values()[m_eventCombo.getSelectedIndex()];
				giz.setPickEvent(event);
				return;
			}
			
			if( e.getSource() != m_leftCombo )
				return;

			PickerGizmo giz = PickerGizmo.singleton();
			String left = (String) m_leftCombo.getSelectedItem();
			giz.LeftClickAction = PickerGizmo.LeftClickActionEnum.valueOf(left);
			// The snap box is re-enabled here directly instead of waiting for the gizmo's
			// notification.
			m_chkSnap.setEnabled(giz.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd);
			giz.stuffChanged();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
