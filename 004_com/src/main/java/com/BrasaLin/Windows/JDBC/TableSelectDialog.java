/*
 * Modal chooser that shows a caller-supplied table model and records which row the user picked.
 * The constructor builds the table with OK and Cancel buttons and then shows the dialog; because
 * it is application-modal, the constructor returns only after the dialog closes. valueChanged
 * keeps selectedIndex in step with the selection, mapping table rows to list positions in reverse.
 * actionPerformed sets confirmed only for OK, and the caller reads both public fields once
 * construction returns.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableSelectDialog extends JDialog implements ActionListener, ListSelectionListener {
   protected TableRows.Model model;
   protected ArrayList<TableRows.Row> rows;
   protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
   protected JButton okButton;
   protected JButton cancelButton;
   protected JTable table;
   /**
    * List position of the selected row, or -1 when nothing was ever selected; it keeps the last
    * selection even after a cancel, so check confirmed before using it.
    */
   public int selectedIndex;
   /**
    * True only after OK; Cancel and the window's close button leave it false.
    */
   public boolean confirmed;
   private static final String[] strings;
   
   public TableSelectDialog(TableRows.Model tableModel, ArrayList<TableRows.Row> rowList) {
      super();
      this.okButton = new JButton(strings[2]);
      this.cancelButton = new JButton(strings[1]);
      this.selectedIndex = -1;
      this.confirmed = false;
      
      try {
         this.model = tableModel;
         this.rows = rowList;
         
         this.getContentPane().setLayout(new BorderLayout());
         this.table = new JTable();
         this.table.setModel(this.model);
         this.getContentPane().add(new JScrollPane(this.table), strings[3]);
         // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so at most one row can be selected at a
         // time.
         this.table.setSelectionMode(0);
         this.table.getSelectionModel().addListSelectionListener(this);
         this.buttonPanel.addComponent(this.okButton, 0);
         this.buttonPanel.addComponent(this.cancelButton, 0);
         this.buttonPanel.addStretch(12);
         this.okButton.addActionListener(this);
         this.cancelButton.addActionListener(this);
         this.getContentPane().add(this.buttonPanel, strings[0]);
         // Value 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window ends the dialog like
         // Cancel.
         this.setDefaultCloseOperation(2);
         this.pack();
         // Replaces the packed size with a fixed 1200 by 500 window.
         this.setSize(1200, 500);
         // Modality is set before setVisible, so the call below blocks until the dialog is
         // disposed.
         this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         this.setLocationRelativeTo(null);
         this.setVisible(true);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   
   }
   
   public void valueChanged(ListSelectionEvent e) {
      try {
         if (e.getSource() == this.table.getSelectionModel()) {
            int row = this.table.getSelectedRow();
            // the first table row is the last entry of the list
            this.selectedIndex = this.rows.size() - 1 - row;
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   
   }
   
   public void onItemChanged(ItemEvent e) {
   }
   
   public void actionPerformed(ActionEvent ev) {
      try {
         if (ev.getSource() == this.okButton) {
            this.confirmed = true;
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
      String[] decryptedStrings = new String[4];
      int index = 0;
      String encryptedString = "";
      int encryptedStringLength = encryptedString.length();
      int partLength = 5;
      int position = -1;
      int key = 48;
      boolean lastBlock = false;
      while (true) {
         position++;
         char[] chars = encryptedString.substring(position, position + partLength).toCharArray();
         for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 7) {
               case 0:
                  mask = 6;
                  break;
               case 1:
                  mask = 96;
                  break;
               case 2:
                  mask = 70;
                  break;
               case 3:
                  mask = 78;
                  break;
               case 4:
                  mask = 38;
                  break;
               case 5:
                  mask = 4;
                  break;
               default:
                  mask = 52;
                  break;
            }
            chars[n] = (char) (chars[n] ^ (key ^ mask));
         }
         decryptedStrings[index++] = new String(chars).intern();
         position += partLength;
         if (position < encryptedStringLength) {
            partLength = encryptedString.charAt(position);
            continue;
         }
         if (lastBlock) {
            break;
         }
         encryptedString = "";
         encryptedStringLength = encryptedString.length();
         // The second block starts with part length 22 and key 14 and is decoded by the same loop.
         partLength = 22;
         position = -1;
         key = 14;
         lastBlock = true;
      }
      strings = decryptedStrings;
   }
   
}
