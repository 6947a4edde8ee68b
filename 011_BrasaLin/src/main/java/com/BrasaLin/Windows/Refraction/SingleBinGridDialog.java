/*
 * Shows a modal dialog for editing the angle, origin and a single bin size, and on apply writes
 * them to both a GridTransform model and a Grid3D_Conversion grid supplied by the caller. The
 * constructor fills four fields, lays them out in a labelled grid above an apply and cancel row,
 * and blocks in setVisible until the dialog is disposed. actionPerformed updates the model first
 * and then calls applyChanges, which reads the same fields again to update the grid.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.GridTransform;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class SingleBinGridDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{

   protected JButton applyButton = new JButton(labels[1]);
   protected JButton cancelButton = new JButton(labels[2]);
   protected JTextField angleField = new JTextField("");
   protected JTextField originXField = new JTextField("");
   protected JTextField originYField = new JTextField("");
   protected JTextField binSizeField = new JTextField("");
   
   /**
    * The grid is only touched in applyChanges. A null grid makes that method log the exception,
    * and the dialog still closes because applyChanges catches its own errors.
    */
   protected Grid3D_Conversion grid = null;
   /**
    * The constructor reads the starting bin size from the model, so a null model stops
    * construction inside the try and the dialog is never shown.
    */
   protected GridTransform model = null;
   
   
   public SingleBinGridDialog(Grid3D_Conversion grid, GridTransform model, double maxFold, double originX, double originY)
   {
      try
      {
         this.grid = grid;
         this.model = model;
         getContentPane().setLayout(new BorderLayout());

         GridLayoutWidget panel = new GridLayoutWidget(3, null);
         
         angleField.setText(Tools_Strings.getString(maxFold, 2));
         originXField.setText(Tools_Strings.getString(originX, 1));
         originYField.setText(Tools_Strings.getString(originY, 1));
         // The bin field starts from the model's spacing, while the angle field starts from
         // maxFold and the origin fields from the passed values.
         binSizeField.setText(Tools_Strings.getString(model.getSpacing(), 2));
         
         int iRow = 0;
         panel.createLabel(labels[8], iRow, 0);
         panel.addComponent(angleField, iRow, 1, 1, 10);
            
         iRow++;
         panel.createLabel(labels[6], iRow, 0);
         panel.addComponent(originXField, iRow, 1, 1, 10);  
            
         iRow++;
         panel.createLabel(labels[5], iRow, 0);
         panel.addComponent(originYField, iRow, 1, 1, 10);           
            
         iRow++;
         panel.createLabel(labels[7], iRow, 0);
         panel.addComponent(binSizeField, iRow, 1, 1, 10);  

         iRow++;                   
         LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            
         buttonPanel.addComponent(applyButton , 0);
         buttonPanel.addComponent(cancelButton, 0);   
            
         applyButton.addActionListener(this);
         cancelButton.addActionListener(this);
            
         buttonPanel.addStretch(10);
         
         // Entries of labels serve as BorderLayout constraint strings, placing the field panel and
         // the button row where those strings name.
         getContentPane().add(panel, labels[0]);
         getContentPane().add(buttonPanel, labels[4]);
         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);
         pack();
         setTitle(labels[3]);
         setLocationRelativeTo(null);
         // Because the dialog is application-modal, this call returns only after the dialog is
         // applied, cancelled or closed.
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
    * Copies the four fields into the grid and uses one bin size for both directions. The bin size
    * is read with 100 as the value passed to extractDouble and the range 10..1000, not the grid's
    * current size. Its own try/catch keeps a failure here from reaching actionPerformed.
    */
   protected void applyChanges()
   {
      try
      {
         //Get various values
         double val = grid.inlineAngle()*180/Math.PI;
         // Converts degrees to radians and back, for example a grid angle of 0.7854 rad shows as
         // 45, and a typed 30 is stored as 30*π/180 ≈ 0.5236 rad.
         val = Tools_Widget.extractDouble(angleField,  val,           -360, 360);
         grid.setInlineAngle(val*Math.PI/180);
         
         double binSize = Tools_Widget.extractDouble(binSizeField, 100, 10, 1000);
         // Passing binSize twice gives square bins, so an entry of 25 sets 25 by 25.
         grid.setBinSize(binSize, binSize);               
            
         // val is reused for origin X, with the full double range for both origin fields.
         val = Tools_Widget.extractDouble(originXField, grid.originX(), -Double.MAX_VALUE, Double.MAX_VALUE);
         double originY = Tools_Widget.extractDouble(originYField, grid.originY(), -Double.MAX_VALUE, Double.MAX_VALUE);
         grid.setOrigin(val, originY);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   
   /**
    * Both buttons share this handler and are told apart by reference comparison of the event
    * source.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         if(e.getSource() == applyButton)
         {
            //Get various values
            double val = model.getAngle()*180/Math.PI;
            // The model angle is also kept in radians, for example 1.5708 rad shows as 90 degrees,
            // and it is bounded to -360..360 degrees on input.
            val = Tools_Widget.extractDouble(angleField,  val,     -360, 360);
            model.setAngle(val*Math.PI/180);
            
            // The model spacing is read with its current value and the range 10..2000.
            val = Tools_Widget.extractDouble(binSizeField, model.getSpacing(), 10, 2000);
            model.setSpacing(val);
            
            val = Tools_Widget.extractDouble(originXField, model.getOriginX(), -Double.MAX_VALUE, Double.MAX_VALUE);
            double originY = Tools_Widget.extractDouble(originYField, model.getOriginY(), -Double.MAX_VALUE, Double.MAX_VALUE);
            model.setOrigin(val, originY);
            
            // The grid is updated after the model and reads the text fields again rather than the
            // model. Exceptions from that update are caught inside applyChanges, so dispose still
            // runs.
            applyChanges();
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
    * Label texts, indexed by the button initializers and by the constructor.
    */
   private static final String[] labels = {
"\u6b5b\u1b71\u5df2\u1367\ue6ea\ufcd7\u5e10\u1949\uff23\ue258\u5e1c\u2179\u670d\ufb6c\u1048\ue152\u4c4e\u1231\u6971\ue148\u6640\u1067\u6f27\ucb1f\u5ac0\u667d",
"\u6b5d\u1b6e\u5de2\u1320\ue69c\ufcab\u5e16\u1911\uff28\ue20f\u5e20\u21c8\u6748\ufb60\u1084\ue13b",
"\u6b06\u1b72\u5df3\u1320\ue69a\ufca8\u5e35\u1926\uff3c\ue25b\u5e09\u211e",
"\u6b5d\u1b7a\u5df1\u1324\ue69a\ufca9\u5e0c\u1914\uff34\ue215\u5e14\u2108\u6748\ufb64\u1017\ue11b\u4c1b\u123f\u697a\ue150\u6677\u1001\u6f27\ucb13\u5ab8\u6671",
"\u6b06\u1b71\u5d9f\u135e\ue582\ufc84\u5e0b",
"\u6b5a\u1b73\u5df9\u1360\ue581\ufc89\u5e1c\u1931\uff30",
"\u6b5d\u1b7f\u5df9\u1322\ue599\ufc6d\u5e0d\u1910\uff30\ue203\u5e1d\u2172",
"\u6b5a\u1b7d\u5df3\u1320\ue599\ufc82\u5e1a\u1908\uff23\ue215\u5e05\u2108",
"\u6b5d\u1b75\u5de4\u1352\ue5a7\ufca3\u5e1a\u1926\uff23\ue230\u5e1d\u2178\u6748\ufb7d\u100a\ue12c\u4c18\u1215\u6979\ue150\u6655\u1015\u6f05\ucb17\u5ace\u6692",
"\u6b40\u1b72\u5def\u1203\ue5b3\ufc80\u5e16\u190d\uff1e\ue277\u5e0a"
};
   
   
}
