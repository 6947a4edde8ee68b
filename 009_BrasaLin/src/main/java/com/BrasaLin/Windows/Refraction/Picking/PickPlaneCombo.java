/*
 * Combo box offering the descriptions of the first three or four PickPlaneEnum constants and
 * relaying selection changes to its GenericObjectListener. Item index equals enum ordinal, which
 * select and getSelectedPlane rely on. select raises the updating flag so its own change is not
 * relayed by itemStateChanged, then broadcasts once only if notify is set.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class PickPlaneCombo extends JComboBox<String> implements ItemListener
{
   protected GenericObjectListener listener = new GenericObjectListener();
   protected boolean updating = false;

   public PickPlaneCombo(GenericObjectListener.Listener l, boolean includeBaseMap)
   {
      try
      {
         // includeBaseMap adds the fourth enum constant; otherwise only the first three are
         // listed.
         if (includeBaseMap)
            populate(l, 4);
         else
            populate(l, 3);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   
   public PickPlaneCombo(GenericObjectListener.Listener l)
   {
      try
      {
         populate(l, 3);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   protected void populate(GenericObjectListener.Listener l, int maxIndex)
   {
      try
      {
         if (l != null) listener.addListener(l);
         PickPlaneEnum[] values = PickPlaneEnum.values();
         for (int i=0; i<maxIndex; i++)
            addItem(values[i].Description);
         // The item listener is attached after the initial selection, so selecting index 0 here
         // triggers no broadcast.
         setSelectedIndex(0);
         setEditable(false);
         addItemListener(this);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   
   
   public void select(PickPlaneEnum plane, boolean notify)
   {
      try
      {
         updating = true;
         // The ordinal must fall within the populated items; an out-of-range index makes JComboBox
         // throw, which the catch logs.
         setSelectedIndex(plane.ordinal());
         updating = false;
         if (notify) listener.broadcast(this, null);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
      
      // Clears the flag again in case an exception skipped the reset inside the try.
      updating = false;
   }
   
   
   public void itemStateChanged(ItemEvent e)
   {
      try
      {
         if (updating) return;
         listener.broadcast(this, null);
      }
         catch (Exception e1) {ExceptionMonitor.add(e1);}
   }
   public GenericObjectListener getListener()
   {
      return listener;
   }
   
   
   public PickPlaneEnum getSelectedPlane()
   {
      // Maps the index back by ordinal, which works because populate adds constants in declaration
      // order.
      return PickPlaneEnum.values()[getSelectedIndex()];
   }
   
}
