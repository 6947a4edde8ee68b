/*
 * Combo box that mirrors the shared EventTypeSettings event type in both directions. A user pick
 * writes the type into the settings. A settings change, when syncEnabled, reselects the matching
 * item and rebroadcasts to this combo's own listeners. suppressEvents keeps these programmatic
 * selections from writing back into the settings.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.EventTypeSettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class RefractionModeCombo extends JComboBox<String> implements ItemListener, GenericObjectListener.Listener
{
   public boolean suppressEvents;
   protected GenericObjectListener listener = new GenericObjectListener();
   
   
   public GenericObjectListener getListener(){return listener;}
   public RefractionModeCombo()
   {
      try
      {
         suppressEvents = true;
         setEditable(false);
         // Items are added in enum order, so itemStateChanged can map the selected index back to
         // an EventType by ordinal.
         for (EventType type : EventType.values())
            addItem(type.name());
         
         setSelectedItem(EventTypeSettings.getInstance().getEventType().name());
         addItemListener(this);
         EventTypeSettings.getInstance().getListener().addListener(this);
         
         suppressEvents = false;
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   
   
   public void handleGenericObjectListener(Object source, Object arg)
   {
      try
      {
         // With sync off, settings changes leave this combo unchanged and send no broadcast.
         if (!EventTypeSettings.getInstance().syncEnabled) return;
         
         suppressEvents = true;
         setSelectedItem(EventTypeSettings.getInstance().getEventType().name());
         // The broadcast happens while events are still suppressed, so listeners see the new item
         // without it being written back to the settings.
         listener.broadcast(this, null);
         suppressEvents = false;
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   @Override
   public void itemStateChanged(ItemEvent e)
   {
      try
      {
         if (suppressEvents) return;
         EventType[] values = EventType.values();
         int index = getSelectedIndex();
         
         EventTypeSettings.getInstance().setEventType(values[index]);
      }
         catch (Exception e1) {ExceptionMonitor.add(e1);}
   }
   
}
