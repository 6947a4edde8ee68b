/*
 * Presents mutually exclusive radio buttons, one per option string, and broadcasts a null payload
 * through its GenericObjectListener whenever the user clicks any of them. Listeners then call
 * getSelectedIndex to learn which button is chosen.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class RadioButtonGroupWidget extends LinearLayoutWidget implements ActionListener {
public RadioButtonGroupWidget(Direction direction, String name, String... options)
{
   super(direction, 0, name);
   buttons = new ArrayList<JRadioButton>();
   buttonGroup = new ButtonGroup();
   try
   {
      for (String oname : options) {
         JRadioButton button = new JRadioButton(oname);
         addComponent(button, 0);
         button.addActionListener(this);
         // Adding each button to the ButtonGroup keeps at most one of them selected.
         buttonGroup.add(button);
         buttons.add(button);
      }
      // With no options this throws and is logged. Selecting a button from code fires no action
      // event, so listeners are not notified here or in setSelectedIndex.
      buttons.get(0).setSelected(true);
   }
   catch (Exception ex) {
      ExceptionMonitor.add(ex);
   }
}
public GenericObjectListener getListener()
{
   return listener;
}
public void setSelectedIndex(int index)
{
   try
   {
      // An out-of-range index throws, the exception is logged, and the current selection stays
      // unchanged.
      buttons.get(index).setSelected(true);
   } catch (Exception ex) {
      ExceptionMonitor.add(ex);
   }
}
public int getSelectedIndex()
{
   try
   {
      for (int i = 0; i < buttons.size(); i++) {
         if (buttons.get(i).isSelected()) {
            return i;
         }

      }
   } catch (Exception ex)
   {
      ExceptionMonitor.add(ex);
   }
   // This 0 is also returned when nothing is selected or an error occurred, so callers cannot tell
   // those cases apart from the first button being chosen.
   return 0;
}
protected ArrayList<JRadioButton> buttons;
protected ButtonGroup buttonGroup;
protected GenericObjectListener listener = new GenericObjectListener();
@Override
public void actionPerformed(ActionEvent e)
{
   try
   {
      listener.broadcast(this, null);
   } catch (Exception ex) {
      ExceptionMonitor.add(ex);
   }
}
}
