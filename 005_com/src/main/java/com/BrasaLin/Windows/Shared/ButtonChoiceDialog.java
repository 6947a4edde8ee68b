/*
 * A modal dialog that shows one button per label and reports which one was pressed. The buttons
 * sit in a LinearLayoutWidget laid out in the given direction. Pressing a button stores its
 * position in selectedIndex and disposes the dialog. Because the dialog is modal, setVisible
 * inside showDialog blocks until that dispose, so callers read selectedIndex after showDialog
 * returns. Exceptions go to ExceptionMonitor and are not passed on to the caller.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ButtonChoiceDialog extends JDialog implements ActionListener
  {
    protected LinearLayoutWidget buttonLayout;
    /**
     * Positions in this list match the order of the constructor's labels, and actionPerformed
     * reports that position as the choice.
     */
    protected ArrayList<JButton> buttons = new ArrayList<>();    
    /**
     * Stays 0 when the window is closed from its frame, so that case reads the same as pressing
     * the first button.
     */
    public int selectedIndex = 0;
    
    public ButtonChoiceDialog(LinearLayoutWidget.Direction direction, Frame parent, String title, String... labels)
      {
        // The third argument makes the dialog modal.
        super(parent, title, true);
        
        try
          {
            getContentPane().setLayout(new BorderLayout());
            buttonLayout = new LinearLayoutWidget(direction, 3, null);

            for (String label : labels)
              {
                JButton button = new JButton(label);
                button.addActionListener(this);
                buttons.add(button);
                buttonLayout.addComponent(button, 0);
              }
                        
            // panelConstraint is the BorderLayout constraint for the button panel. The static
            // initializer has already set it before any constructor runs.
            getContentPane().add(buttonLayout, panelConstraint);
          
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setLocationRelativeTo(null);
          }
        catch (Exception ex)
          {   ExceptionMonitor.add(ex);
          }
      }
    
    
    public void showDialog()
      {
        try
          {
            // Resets the choice so a value from an earlier showing does not carry over.
            selectedIndex = 0;
            setVisible(true);
            requestFocus();            
          }
        catch (Exception ex)
          {   ExceptionMonitor.add(ex);
          }
      }
    
    
    @Override
    public void actionPerformed(ActionEvent e)
      {
        try
          {
            // Each button is compared by identity with the event source. For example, pressing the
            // button made from the third label sets selectedIndex to 2.
            for (int ii = 0; ii < buttons.size(); ii++)
              {
                if (e.getSource() == buttons.get(ii))
                  {   selectedIndex = ii;
                      dispose();
                      break;
                  }
              }
          }
        catch (Exception ex)
          {   ExceptionMonitor.add(ex);
          }
      }

    
private static final String panelConstraint;

  // Decodes the XOR-masked layout constraint string
  static
    {
      char[] chars =  "".toCharArray();
      int limit = chars.length;
      char[] chars2 = chars;
      int value = 0x70;
      int index = 0;
      while (index < limit)
        { char[] chars3 = chars2;
          int index2 = index;
          char char0 = chars3[index2];
          int arg;
          switch (index % 0x7)
            {
              case 0:  arg = 0xf; 
                           break;
              case 1:  arg = 0x1c; 
                           break;
              case 2:  arg = 0x4f; 
                           break;
              case 3:  arg = 0x25; 
                           break;
              case 4:  arg = 0x33; 
                           break;
              case 5:  arg = 0x31; 
                           break;
              default: arg = 0x56;
                           break;
            }
          // Each character is XORed with the base value combined with a key picked by its position
          // modulo 7, so the key pattern repeats every seven characters.
          chars3[index2] = (char) (char0 ^ (value ^ arg));
          index++;
        }
      String string = new String(chars2);
      // Interning returns the shared pooled String instance.
      panelConstraint = string.intern();
    }    
    
    
  }
