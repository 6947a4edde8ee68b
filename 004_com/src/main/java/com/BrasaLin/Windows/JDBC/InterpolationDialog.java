/*
 * Modal dialog that fills one column of a target table with the value of the nearest qualifying
 * point from a table in the source database. The target is shotTable or receiverTable, chosen by
 * the name passed to the constructor. The constructor fills the output combo from the target
 * table's columns and the source combo from the source database's table names. Picking a source
 * table reloads the x, y and value column combos through handleGenericObjectListener. Pressing run
 * calls applyInterpolation, and the dialog closes only when that returns true; every entry point
 * reports exceptions to ExceptionMonitor instead of throwing them.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class InterpolationDialog extends JDialog implements GenericObjectListener.Listener, ActionListener {
   protected String tableName;
   protected RefractionContext refractionData;
   protected JButton cancelButton;
   protected JButton runButton;
   protected ComboStringListWrapper sourceCombo;
   protected ComboStringListWrapper valueColumnCombo;
   protected ComboStringListWrapper xColumnCombo;
   protected ComboStringListWrapper yColumnCombo;
   protected JTextField thresholdField;
   protected ComboStringListWrapper outputCombo;
   /**
    * Text table filled once by the static initializer and indexed by position for labels, column
    * names, layout constraints and the query template.
    */
   private static final String[] strings;
   
   public InterpolationDialog(String theTableName) {
      super();
      this.cancelButton = new JButton(strings[14]);
      this.runButton = new JButton(strings[15]);
      this.sourceCombo = new ComboStringListWrapper();
      this.valueColumnCombo = new ComboStringListWrapper();
      this.xColumnCombo = new ComboStringListWrapper();
      this.yColumnCombo = new ComboStringListWrapper();
      this.thresholdField = new JTextField(strings[22]);
      this.outputCombo = new ComboStringListWrapper();
      
      try {
         this.tableName = theTableName;
         this.refractionData = RefractionContext.getInstance();
         this.getContentPane().setLayout(new BorderLayout());
         LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
         LinearLayoutWidget outputPanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[11], 0);
         outputPanel.addComponent(this.outputCombo, 0);
         // The output combo lists the target database's columns for tableName, so the chosen
         // output must already exist as a column there.
         this.outputCombo.setStringArray(this.refractionData.getDatabase().getColumnNames(this.tableName));
         GridLayoutWidget widget = panel.createGridLayoutWidget(3, strings[0], 0);
         int row = 0;
         widget.addSimple(row++, new JLabel(strings[13]), this.sourceCombo);
         widget.addSimple(row++, new JLabel(strings[10]), this.xColumnCombo);
         widget.addSimple(row++, new JLabel(strings[9]), this.yColumnCombo);
         widget.addSimple(row++, new JLabel(strings[18]), this.valueColumnCombo);
         widget.addSimple(row++, new JLabel(strings[19]), this.thresholdField);
         // The listener is registered before the source list is filled, so any change notification
         // the wrapper raises while filling also refreshes the column combos.
         this.sourceCombo.listener().addListener(this);
         this.sourceCombo.setStringArray(this.refractionData.getSourceDatabase().getTableNames());
         String source = this.sourceCombo.getSelectedString();
         this.refractionData.getSourceDatabase().getColumnNames(source);
         LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
         buttonPanel.addStretch(10);
         buttonPanel.addComponent(this.runButton, 0);
         buttonPanel.addComponent(this.cancelButton, 0);
         buttonPanel.addStretch(10);
         this.runButton.addActionListener(this);
         this.cancelButton.addActionListener(this);
         this.getContentPane().add(panel, strings[17]);
         this.getContentPane().add(buttonPanel, strings[8]);
         this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         // Value 1 is WindowConstants.HIDE_ON_CLOSE, so closing the window only hides it and the
         // same instance can be shown again through showDialog.
         this.setDefaultCloseOperation(1);
         this.pack();
         // Runs after pack, so the x, y and value combos are filled for whichever source table the
         // combo selected first.
         this.refreshColumnCombos();
         // Widens the packed size by 200 pixels and keeps its height.
         this.setSize(this.getSize().width + 200, this.getSize().height);
         this.setTitle(strings[2]);
         this.setLocationRelativeTo(null);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   
   }
   
   /**
    * Reloads the source table list before each showing so that tables added since construction
    * appear, then shows the dialog.
    */
   public void showDialog() {
      try {
         // A failure while reloading is dropped so that the dialog still opens with its previous
         // lists.
         try {
            this.sourceCombo.setStringArray(this.refractionData.getSourceDatabase().getTableNames());
            this.refreshColumnCombos();
         } catch (Exception ignored) {
         }
         
         this.setVisible(true);
         this.requestFocus();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   
   }
   
   /**
    * Gives the x, y and value combos the same column list, read from the source table currently
    * selected, so any column can serve in any of the three roles.
    */
   protected void refreshColumnCombos() {
      try {
         String theSource = this.sourceCombo.getSelectedString();
         ArrayList<String> fields = this.refractionData.getSourceDatabase().getColumnNames(theSource);
         this.valueColumnCombo.setStringArray(fields);
         this.xColumnCombo.setStringArray(fields);
         this.yColumnCombo.setStringArray(fields);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   
   }
   
   /**
    * Returns null after recording the exception when the context cannot supply a database.
    */
   protected DatabaseConnection getDatabase() {
      try {
         return RefractionContext.getInstance().getDatabase();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   /**
    * Only change events from the source combo trigger a reload; events from any other sender are
    * ignored.
    */
   public void handleGenericObjectListener(Object sender, Object object) {
      try {
         if (sender == this.sourceCombo) {
            this.refreshColumnCombos();
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   
   }
   
   /**
    * Returns true only after the output column has been computed for every row and written back;
    * each other path returns false, which keeps the dialog open.
    */
   protected boolean applyInterpolation() {
      // When this state is non-null, the row loop stops at its first row and returns false before
      // any value is written or saved.
      RefractionContext[] guard = StackGuard.state();
      
      try {
         String output = this.outputCombo.getSelectedString();
         
         boolean tableDoesntExist;
         try {
            // An output that matches any of these four reserved names is refused with an error
            // message, and nothing is changed.
            tableDoesntExist = output.equalsIgnoreCase(strings[4])
                  || output.equalsIgnoreCase(strings[21])
                  || output.equalsIgnoreCase(strings[3])
                  || output.equalsIgnoreCase(strings[7]);
         } catch (Exception ex) {
            // passException hands back the same exception, so a null output leaves this block as
            // its original NullPointerException and reaches the outer catch.
            throw passException(ex);
         }
         
         if (tableDoesntExist) {
            JOptionPane.showMessageDialog(null, strings[1], " ", 0);
            return false;
         } else {
            // If tableName matches neither name, table stays null and its first use throws; the
            // outer catch records it and the method returns false.
            Table_Abstract table = null;
            if (this.tableName.equalsIgnoreCase(strings[12])) {
               table = this.refractionData.shotTable();
            }
         
            if (this.tableName.equalsIgnoreCase(strings[5])) {
               table = this.refractionData.receiverTable();
            }
         
            String nullKey = this.sourceCombo.getSelectedString();
            String xName = this.xColumnCombo.getSelectedString();
            String yName = this.yColumnCombo.getSelectedString();
            String valName = this.valueColumnCombo.getSelectedString();
            // The threshold is read from the text field; -1000 and the range -1e20 to 1e20 are
            // handed to extractDouble with it.
            double threshold = Tools_Widget.extractDouble(this.thresholdField, -1000.0D, -1.0E20D, 1.0E20D);
            String[] localStrings = strings;
            // The template receives the x, y and value column names and then the source table
            // name, in that order.
            String sql = String.format(localStrings[16], new Object[]{xName, yName, valName, nullKey});
            Table_Abstract table2 = this.refractionData.getSourceDatabase().query(nullKey, sql, Pecos.B);
            int xIndex2 = table2.column_indexOfColumn(xName);
            int yIndex2 = table2.column_indexOfColumn(yName);
            int valIndex2 = table2.column_indexOfColumn(valName);
            // These two named columns give each target row its x and y position; nullIndex is
            // where its result goes.
            int index1 = table.column_indexOfColumn(localStrings[20]);
            int index2 = table.column_indexOfColumn(localStrings[6]);
            int nullIndex = table.column_indexOfColumn(output);
            
            for(int i = 0; i < table.row_count(); ++i) {
               double minDist = 1.0E80D;
               double value = 0.0D;
               double x1 = table.getDouble(i, index1);
               double y1 = table.getDouble(i, index2);
               if (guard != null) {
                  return false;
               }
               
               // value of the nearest sample that reaches the threshold
               for (int j = 0; j < table2.row_count(); ++j) {
                  double x2 = table2.getDouble(j, xIndex2);
                  double y2 = table2.getDouble(j, yIndex2);
                  double val = table2.getDouble(j, valIndex2);
                  // Squared distance is enough to rank samples, so no square root is taken.
                  double dist = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
                  // A sample replaces the current choice only when it is strictly closer and its
                  // value is at least the threshold. For example, with target (0,0), threshold
                  // -1000 and samples (1,1,-2000) and (3,4,5), the first is closer at 2 but below
                  // the threshold, so the value stays 5 at distance 25.
                  if (dist < minDist) {
                     if (val >= threshold) {
                        minDist = dist;
                        value = val;
                     }
                  }
               }
               
               // A row with no sample at or above the threshold receives 0.0, because value keeps
               // its starting value.
               table.putDouble(i, nullIndex, value);
            }
            
            // The column is saved only after every row is filled, so an exception inside the loop
            // saves nothing.
            this.refractionData.getDatabase().writeColumn(table, output);
            return true;
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return false;
      }
   }
   
   public void actionPerformed(ActionEvent ev) {
      try {
         if (ev.getSource() == this.runButton) {
            // A false result returns without disposing, so the user can correct the inputs and run
            // again.
            if (!this.applyInterpolation()) {
               return;
            }
            
            this.dispose();
            return;
         }
         
         if (ev.getSource() == this.cancelButton) {
            this.dispose();
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   
   }
   
   // decodes the string table; each part is preceded by its length, the second block uses its own key
   static {
      String[] decryptedStrings = new String[23];
      int index = 0;
      String encryptedString = "";
      int encryptedStringLength = encryptedString.length();
      int partLength = 28;
      int position = -1;
      int key = 117;
      boolean lastBlock = false;
      while (true) {
         position++;
         char[] chars = encryptedString.substring(position, position + partLength).toCharArray();
         for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 7) {
               case 0:
                  mask = 11;
                  break;
               case 1:
                  mask = 122;
                  break;
               case 2:
                  mask = 66;
                  break;
               case 3:
                  mask = 65;
                  break;
               case 4:
                  mask = 24;
                  break;
               case 5:
                  mask = 69;
                  break;
               default:
                  mask = 47;
                  break;
            }
            // Each character is XORed with the block key combined with a mask picked by its index
            // modulo 7, so the mask pattern repeats every seven characters.
            chars[n] = (char) (chars[n] ^ (key ^ mask));
         }
         decryptedStrings[index++] = new String(chars).intern();
         position += partLength;
         if (position < encryptedStringLength) {
            // The character after each part holds the length of the next part; the increment at
            // the top of the loop steps past it.
            partLength = encryptedString.charAt(position);
            continue;
         }
         if (lastBlock) {
            break;
         }
         // After the first block runs out, decoding switches once to a second block with its own
         // first part length and key; lastBlock ends the loop when that block is used up.
         encryptedString = "";
         encryptedStringLength = encryptedString.length();
         partLength = 8;
         position = -1;
         key = 102;
         lastBlock = true;
      }
      strings = decryptedStrings;
   }

   
   private static Exception passException(Exception ex) {
      return ex;
   }
}
