/*
 * Builds a modal dialog that asks which locations (shot, receiver or midpoint) are tested against
 * a polygon and, when built for killing, whether picks inside or outside the polygon are killed.
 * The caller reads the public check boxes, radio buttons and OK after showDialog returns. OK is
 * set true only by the Continue button; closing the window hides the dialog and leaves OK false.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class PickPolygonDialog
   extends JDialog
   implements ActionListener
{
   /**
    * Accepts the dialog and closes it.
    */
   protected JButton m_btnOK = new JButton("Continue");
   
   /**
    * Public so the caller can read their states after the dialog closes.
    */
   public JCheckBox CheckRequireSource = new JCheckBox("Require shot to be inside polygon");
   public JCheckBox CheckRequireRec = new JCheckBox("Require receiver to be inside polygon");
   public JCheckBox CheckRequireCdp = new JCheckBox("Require midpoint to be inside polygon");
   
   /**
    * Added to the ButtonGroup only in kill mode, so there exactly one of them is selected, inside
    * by default.
    */
   public JRadioButton RadioKillInside = new JRadioButton("Kill picks inside polygon");
   public JRadioButton RadioKillOutside = new JRadioButton("Kill picks outside polygon");
   protected ButtonGroup m_killRadioGroup = new ButtonGroup(); 

   public boolean OK = false;
   
   public PickPolygonDialog(boolean kill)
   {
      try
      {
         getContentPane().setLayout(new BorderLayout());
         
         if (kill)
         {
            LinearLayoutWidget top = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            top.addComponent(RadioKillInside, 0);
            top.addComponent(RadioKillOutside, 0);
            
            top.addComponent(new JLabel(" "), 0);
            
            m_killRadioGroup.add(RadioKillInside);
            m_killRadioGroup.add(RadioKillOutside);
            RadioKillInside.setSelected(true);
            
            // Replaces the three check boxes with relabelled ones before they are laid out below,
            // so the public fields refer to the boxes actually shown.
            CheckRequireSource = new JCheckBox("Kill using shot location");
            CheckRequireRec = new JCheckBox("Kill using receiver location");
            CheckRequireCdp = new JCheckBox("Kill using midpoint location");
            
            getContentPane().add(top, "North");
         }
         
         LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
         middle.addComponent(CheckRequireSource, 0);
         middle.addComponent(CheckRequireRec, 0);
         middle.addComponent(CheckRequireCdp, 0);

         LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
         // Reassigning the field to the button created here makes the source comparison in
         // actionPerformed match the button on screen.
         m_btnOK = bottom.createButton("Continue", this, 0);
         bottom.addStretch(10);
         
         getContentPane().add(middle, "Center");
         getContentPane().add(bottom, "South");
         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         pack();
         setTitle("Use polygon to limit picks");
         setLocationRelativeTo(null);
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
   
   /**
    * Resets OK, then blocks in setVisible until Continue disposes the dialog or the window is
    * closed.
    */
   public void showDialog()
   {
      try
      {
         OK = false;
         
         setVisible(true);
         requestFocus();
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
   
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         // Only the Continue button is listened to, so OK becomes true just for that button.
         if (e.getSource() == m_btnOK)
         {
            OK = true;
            dispose();
         }
      }
      catch (Exception error)
      { ExceptionMonitor.add(error); }
   }
}
