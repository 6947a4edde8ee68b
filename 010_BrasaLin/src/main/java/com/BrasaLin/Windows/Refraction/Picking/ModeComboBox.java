/*
 * Keeps a drop-down of every PickSettings name in step with the host's pick setting in both
 * directions. Choosing an item writes the matching enum value to the host, and a host broadcast
 * reselects the item and relays a notice to this box's own listeners. The suppressEvents flag
 * stops each direction from echoing back into the other.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.AppHost;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

@SuppressWarnings("serial")
public class ModeComboBox extends JComboBox<String> implements ItemListener, GenericObjectListener.Listener
{
	public GenericObjectListener getBroadcaster() { return(broadcaster); }
	
	protected GenericObjectListener broadcaster;
	
	public ModeComboBox()
	{
		super();
		
		int flag = LoopFlags.getFlag();
		
		// Held true until set-up finishes so the addItem and setSelectedItem calls below don't
		// reach itemStateChanged and overwrite the host setting.
		suppressEvents = true;
		broadcaster = new GenericObjectListener();
		
		try
		{
			setEditable(false);
			
			for(com.BrasaLin.Refraction.PickSettings setting : com.BrasaLin.Refraction.PickSettings.values())
			{
				addItem(setting.name());

				// When LoopFlags.getFlag() gave 0, the constructor ends after the first item, with
				// suppressEvents still true and neither listener attached.
				if(flag == 0) return;
			}
			
			setSelectedItem(AppHost.getHost().getPickSetting().name());
			
			addItemListener(this);
			
			AppHost.getHost().getBroadcaster().addListener(this);
			
			suppressEvents = false;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public boolean suppressEvents;
	
	public void handleGenericObjectListener(Object host, Object data)
	{
		try
		{
			// Host broadcasts that arrive before the host reports ready are ignored.
			if(!AppHost.getHost().ready) return;

			// Raised around the reselect so the item event it fires isn't sent back to
			// setPickSetting; the relay to this box's listeners carries null data.
			suppressEvents = true;
			setSelectedItem(AppHost.getHost().getPickSetting().name());
			broadcaster.broadcast(this, null);
			suppressEvents = false;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if(suppressEvents) return;
			
			com.BrasaLin.Refraction.PickSettings[] values = com.BrasaLin.Refraction.PickSettings.values();

			// The combo index equals the enum ordinal because items were added in values() order,
			// so the third item maps to values()[2]; an index of -1 throws and is logged by the
			// catch.
			int index = getSelectedIndex();
			com.BrasaLin.Refraction.PickSettings selected = values[index];
			AppHost.getHost().setPickSetting(selected);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
