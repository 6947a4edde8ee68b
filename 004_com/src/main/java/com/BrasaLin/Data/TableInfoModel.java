package com.BrasaLin.Data;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.table.AbstractTableModel;

public class TableInfoModel extends AbstractTableModel {
   protected Table_Abstract table;
   protected int selectedRow = 0;
   private static final String[] fallbackTexts;

   // Decodes the packed text table, which is stored in two parts.
   static {
      String[] decoded = new String[6];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char partLength = '\u0006';
      int position = -1;
      int key = 77;
      boolean secondPart = false;

      while(true) {
         position++;
         char[] chars = packed.substring(position, position + partLength).toCharArray();

         for(int index = 0; index < chars.length; index++) {
            int mask;
            switch(index % 7) {
               case 0:
                  mask = 20;
                  break;
               case 1:
                  mask = 63;
                  break;
               case 2:
                  mask = 4;
                  break;
               case 3:
                  mask = 81;
                  break;
               case 4:
                  mask = 125;
                  break;
               case 5:
                  mask = 4;
                  break;
               default:
                  mask = 53;
                  break;
            }

            chars[index] = (char)(chars[index] ^ (key ^ mask));
         }

         decoded[count++] = new String(chars).intern();
         if ((position += partLength) < packedLength) {
            partLength = packed.charAt(position);
            continue;
         }

         if (secondPart) {
            break;
         }

         packed = "";
         packedLength = "".length();
         partLength = '\u0005';
         position = -1;
         key = 127;
         secondPart = true;
      }

      fallbackTexts = decoded;
   }

   public TableInfoModel(Table_Abstract table) {
      try {
         this.table = table;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   public int getSelectedRow() {
      return this.selectedRow;
   }

   public void setSelectedRow(int selectedRow) {
      try {
         this.selectedRow = selectedRow;
         this.fireTableStructureChanged();
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public void setValueAt(Object value, int row, int column) {
   }

   @Override
   public boolean isCellEditable(int row, int column) {
      return false;
   }

   @Override
   public String getColumnName(int column) {
      try {
         if (column == 0) {
            return fallbackTexts[0];
         }

         if (column == 1) {
            return fallbackTexts[4];
         }

         return fallbackTexts[2];
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         return fallbackTexts[2];
      }
   }

   // Each row of this model shows one column of the table.
   @Override
   public int getRowCount() {
      return this.table == null ? 0 : this.table.column_count();
   }

   @Override
   public int getColumnCount() {
      return this.table == null ? 0 : 2;
   }

   @Override
   public Object getValueAt(int row, int column) {
      try {
         if (this.table == null) {
            return fallbackTexts[5];
         } else if (this.selectedRow >= 0 && this.selectedRow < this.table.row_count()) {
            return row >= 0 && row < this.table.column_count() ? (column == 0 ? this.table.column_name(row) : this.table.getString(this.selectedRow, row, 5)) : fallbackTexts[1];
         } else {
            return fallbackTexts[3];
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         return fallbackTexts[2];
      }
   }
}
