/*
 * Shows a modal dialog for editing the rotation angle, origin and separate inline and crossline
 * bin sizes of a Grid3D_Conversion, and writes the edits back only when the apply button is
 * pressed. The constructor fills five text fields and lays them out with labels in a grid panel
 * above a button row. It then blocks in setVisible until the dialog is disposed. actionPerformed
 * reads each field back through Tools_Widget.extractDouble, updates the caller's grid in place and
 * closes the dialog, while cancel closes it without changes.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class DualBinGridDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{

   /**
    * These button captions come from the static labels array, which is filled when the class
    * loads, before any instance field initializer runs.
    */
   protected JButton applyButton = new JButton(labels[0]);
   protected JButton cancelButton = new JButton(labels[7]);
   protected JTextField angleField = new JTextField("");
   protected JTextField originXField = new JTextField("");
   protected JTextField originYField = new JTextField("");
   protected JTextField inlineBinField = new JTextField("");
   protected JTextField crosslineBinField = new JTextField("");
   
   /**
    * The caller's grid, changed in place on apply. A null grid makes the constructor throw inside
    * its try, so the exception is logged and the dialog is never shown.
    */
   protected Grid3D_Conversion grid = null;
   
   
   /**
    * The angle field starts from maxFold and the origin fields from the passed coordinates, while
    * both bin fields start from the grid's current sizes.
    */
   public DualBinGridDialog(Grid3D_Conversion grid, double maxFold, double originX, double originY)
   {
      try
      {
         this.grid = grid;

         getContentPane().setLayout(new BorderLayout());
         GridLayoutWidget panel = new GridLayoutWidget(3, null);
         
         angleField.setText(Tools_Strings.getString(maxFold, 2));
         originXField.setText(Tools_Strings.getString(originX, 1));
         originYField.setText(Tools_Strings.getString(originY, 1));
         inlineBinField.setText(Tools_Strings.getString(grid.inlineBinSize(), 2));
         crosslineBinField.setText(Tools_Strings.getString(grid.crosslineBinSize(), 2));
         
         // iRow puts each label in column 0 and its text field in column 1 of the same row.
         int iRow = 0;
         panel.createLabel(labels[5], iRow, 0);
         panel.addComponent(angleField, iRow, 1, 1, 10);
            
         iRow++;
         panel.createLabel(labels[6], iRow, 0);
         panel.addComponent(originXField, iRow, 1, 1, 10);  
            
         iRow++;
         panel.createLabel(labels[2], iRow, 0);
         panel.addComponent(originYField, iRow, 1, 1, 10);           
            
         iRow++;
         panel.createLabel(labels[1], iRow, 0);
         panel.addComponent(inlineBinField, iRow, 1, 1, 10);  

         iRow++;
         panel.createLabel(labels[4], iRow, 0);
         panel.addComponent(crosslineBinField, iRow, 1, 1, 10);
            
         iRow++;
         LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            
         buttonPanel.addComponent(applyButton , 0);
         buttonPanel.addComponent(cancelButton, 0);   
            
         applyButton.addActionListener(this);
         cancelButton.addActionListener(this);
            
         buttonPanel.addStretch(10);
         
         // Entries of labels serve as BorderLayout constraint strings here, so the two panels go
         // to the positions those strings name.
         getContentPane().add(panel, labels[8]);
         getContentPane().add(buttonPanel, labels[3]);
         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);
         pack();
         setTitle(labels[9]);
         setLocationRelativeTo(null);
         // Because the dialog is application-modal, setVisible(true) returns only after the user
         // applies, cancels or closes the window.
         setVisible(true);
         requestFocus();
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   
   /**
    * Required by GenericObjectListener.Listener; notifications are ignored.
    */
   public void handleGenericObjectListener(Object caller, Object arguments)
   {
      //do nothing
   }
   
   
   /**
    * Both buttons share this handler, which tells them apart by comparing the event source by
    * reference.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         if(e.getSource() == applyButton)
         {
            //Get various values
            double val = grid.inlineAngle()*180/Math.PI;
            // The grid keeps the angle in radians and the field works in degrees, for example
            // 0.5236 rad shows as 30, and a typed 45 is stored as 45*π/180 ≈ 0.7854 rad. The
            // current angle and the range -360..360 go to extractDouble with the field.
            val = Tools_Widget.extractDouble(angleField,  val,           -360, 360);
            grid.setInlineAngle(val*Math.PI/180);
            
            // Inline and crossline sizes are read separately, each with the grid's current size
            // and the range 10..2000, then set together in one call.
            double inlineBinSize     = Tools_Widget.extractDouble(inlineBinField,     grid.inlineBinSize(), 10, 2000);
            double crosslineBinSize  = Tools_Widget.extractDouble(crosslineBinField,  grid.crosslineBinSize(), 10, 2000);
            grid.setBinSize(inlineBinSize, crosslineBinSize);
               
            // val is reused for origin X, and both origin fields pass the full double range.
            val = Tools_Widget.extractDouble(originXField, grid.originX(), -Double.MAX_VALUE, Double.MAX_VALUE);
            double originY = Tools_Widget.extractDouble(originYField, grid.originY(), -Double.MAX_VALUE, Double.MAX_VALUE);
            grid.setOrigin(val, originY);
               
            // The dialog closes only after all three updates. An exception in any of them is
            // logged, leaves the dialog open and keeps any earlier updates already made to the
            // grid.
            dispose();
         }
         if(e.getSource() == cancelButton)
         {
            dispose();
         }
      }
      catch(Exception exc)
      {
         ExceptionMonitor.add(exc);
      }
   }
   
   
   /**
    * Label texts, indexed by the field initializers and by the constructor.
    */
   private static final String[] labels = {
"\u5df9\u52ae\u6161\u4109",
"\u6b5b\u1b77\u5def\u1200\ue6b8\ufcaf\u5e1d\u2159\uff5f\ue26c",
"\u6b00\u1b77\u5df8\u1358\ue5b5\ufc93\u5e0b\u1917\uff1f\ue237\u5e1d\u2700\u6748\ufb7c\u1010\ue129\u4c0d\u1228\u6968\ue12b\u6612\u102f\u6f3d\ucb04\u5a17\u668c\u2700\u6974\ufb60\u106a\ue154",
"\u6b5c\u1b79\u5de9\u1250\ue63d\ufcae\u5e35\u1908\uff3c\ue252",
"\u6b00\u1b70\u5d87\u134a\ue5a9\ufca8\u5e1a\u1908\uff36",
"\u6b06\u1b70\u5d96\u135b\ue5ad\ufc95\u5e1d\u1926\uff5e\ue273",
"\u6b00\u1b75\u5d87\u1345\ue582\ufc9a\u5e1a",
"\u6b40\u1b78\u5d8b\u1200\ue639\ufc9a\u5e24\u190e\uff51",
"\u6b5f\u1b76\u5de6\u1345\ue5a4\ufcb6\u5e1d\u1a74",
"\u6b5b\u1b5a\u5df2\u125f\ue5b3\ufc80\u5e16\u191c\uff24\ue216\u5e0d"
};
   
   
}
