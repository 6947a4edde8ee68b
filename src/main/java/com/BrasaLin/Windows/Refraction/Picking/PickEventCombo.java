/*
 * A combo box that shows and sets the picker's current pick event, keeping the two in step both
 * ways. m_ignoreCombo is raised while the selection is set from the picker, so the item events
 * from that call are not written back.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.PickEvent;
import com.BrasaLin.Refraction.PickerGizmo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class PickEventCombo extends JComboBox<String> implements ItemListener, GenericObjectListener.Listener {
	// Listener
	protected GenericObjectListener m_listener = new GenericObjectListener();
	public GenericObjectListener listener() { return m_listener; }
	/**
	 * While true, itemStateChanged does nothing, so selections set in code do not call
	 * setPickEvent.
	 */
	public boolean m_ignoreCombo = true;

	public PickEventCombo() {
		try {
			setEditable(false);
			// Items are added in enum order, so a selected index maps straight to
			// PickEvent.values()[index].
			PickEvent[] events = PickEvent.values();
			for (PickEvent event : events) {
				addItem(event.name());			
			}
			
			setSelectedItem(PickerGizmo.singleton().pickEvent().name());
			addItemListener(this);
			PickerGizmo.singleton().listener().addListener(this);
			m_ignoreCombo = false;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data) {
		try {
			// Reacts only when the picker marks its pick event as just changed; other picker
			// broadcasts are ignored.
			if (PickerGizmo.singleton().PickEventJustChanged == false) return;
			m_ignoreCombo = true;
			setSelectedItem(PickerGizmo.singleton().pickEvent().name());
			m_listener.broadcast(this, null);
			m_ignoreCombo = false;
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			if (m_ignoreCombo) return;
			PickEvent[] events = PickEvent.values();
			int index = getSelectedIndex();
			// The index lookup depends on the items matching enum order from the constructor.
			PickerGizmo.singleton().setPickEvent(events[index]);
		}
		catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
}
