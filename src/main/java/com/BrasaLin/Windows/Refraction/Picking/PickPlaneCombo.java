package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
* Combo box listing the pick plane options. 
*/
public class PickPlaneCombo
   extends JComboBox<String>
   implements ItemListener
{
   protected GenericObjectListener m_listenerManager = new GenericObjectListener();
   
   /**
    * includeSparse lists the first four enum values instead of the first three.
    */
   public PickPlaneCombo(GenericObjectListener.Listener listener, boolean includeSparse)
   {
      try
      {
         if (includeSparse)
            build(listener, 4);
         else
            build(listener, 3);
      }
      catch (Exception ex)
      { ExceptionMonitor.add(ex); }
   }
  
   public PickPlaneCombo(GenericObjectListener.Listener listener)
   {
      try
      { build(listener, 3); }
      catch (Exception ex)
      { ExceptionMonitor.add(ex); }
   }

   
   protected void build(GenericObjectListener.Listener listener, int max)
   {
      try
      {
         if (listener != null)
            m_listenerManager.addListener(listener);
         // Item index equals the enum ordinal; getPickPlane and setPickPlane depend on that.
         // Listing more items than the enum has throws, and the exception is logged.
         PickPlaneEnum[] vals = PickPlaneEnum.values();
         for (int n=0; n<max; n++)
            addItem(vals[n].Description);
         setSelectedIndex(0);
         setEditable(false);

         addItemListener(this);
      }
      catch (Exception ex)
      { ExceptionMonitor.add(ex); }     
   }
   
   /**
    * Suppresses the broadcast from itemStateChanged during a programmatic selection.
    */
   protected boolean m_ignoreEvent = false;
   
   public void setPickPlane(PickPlaneEnum pickPlane, boolean broadcastChange)
   {
      try
      { 
         m_ignoreEvent = true;
         this.setSelectedIndex(pickPlane.ordinal()); 
         m_ignoreEvent = false;
         
         if (broadcastChange)
            m_listenerManager.broadcast(this, null);
     }
      catch (Exception ex)
      {  ExceptionMonitor.add(ex); }
      // Cleared again here too, so an exception from setSelectedIndex (for example an ordinal past
      // the listed items) cannot silence later user changes.
      m_ignoreEvent = false;
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {
      try
      { 
         if (m_ignoreEvent)
            return;
         
         m_listenerManager.broadcast(this, null);
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
   
   /**
    * The <b>GenericObjectListener</b> managing listeners to this object.  It is important
    * to note that in this design, this object is always the source of the broadcasts.
    * After this object is built, add listeners to this manager to handle events from this object.
    * @return this object's GenericObjectListener
    */
   public GenericObjectListener getListenerController()
   { return m_listenerManager; }

   public PickPlaneEnum getPickPlane()
   { return PickPlaneEnum.values()[getSelectedIndex()]; }
}
