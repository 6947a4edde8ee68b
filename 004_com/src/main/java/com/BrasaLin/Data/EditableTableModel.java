package com.BrasaLin.Data;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class EditableTableModel extends AbstractTableModel {
   protected Table_Abstract table;
   protected boolean[][] editable;
   private static final String[] fallbackTexts;

   // Decodes the packed text table.
   static {
      String[] decoded = new String[2];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char partLength = '\u0005';
      int position = -1;

      while(true) {
         position++;
         char[] chars = packed.substring(position, position + partLength).toCharArray();

         for(int index = 0; index < chars.length; index++) {
            int mask;
            switch(index % 7) {
               case 0:
                  mask = 120;
                  break;
               case 1:
                  mask = 25;
                  break;
               case 2:
                  mask = 96;
                  break;
               case 3:
                  mask = 45;
                  break;
               case 4:
                  mask = 65;
                  break;
               case 5:
                  mask = 43;
                  break;
               default:
                  mask = 81;
                  break;
            }

            chars[index] = (char)(chars[index] ^ (105 ^ mask));
         }

         decoded[count++] = new String(chars).intern();
         if ((position += partLength) < packedLength) {
            partLength = packed.charAt(position);
            continue;
         }

         break;
      }

      fallbackTexts = decoded;
   }

   public EditableTableModel(Table_Abstract table) {
      RefractionContext[] flags = DataFlags.getFlags();

      try {
         this.table = table;
         this.editable = new boolean[this.table.row_count()][this.table.column_count()];

         int row = 0;
         while(row < this.table.row_count()) {
            Arrays.fill(this.editable[row], false);
            ++row;
            if (flags == null) {
               return;
            }
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   public void setRowEditable(int row, boolean value) {
      RefractionContext[] flags = DataFlags.getFlags();
      int column = 0;

      while(column < this.table.column_count()) {
         this.editable[row][column] = value;
         ++column;
         if (flags == null) {
            break;
         }
      }
   }

   public void setColumnEditable(int column, boolean value) {
      RefractionContext[] flags = DataFlags.getFlags();
      int row = 0;

      while(row < this.table.row_count()) {
         this.editable[row][column] = value;
         ++row;
         if (flags == null) {
            break;
         }
      }
   }

   public void setCellEditable(int row, int column, boolean value) {
      this.editable[row][column] = value;
   }

   public EditableTableModel.ComboBoxCellEditor createComboEditor(List options) {
      return new EditableTableModel.ComboBoxCellEditor(options);
   }

   public EditableTableModel.TextCellRenderer createTextRenderer() {
      return new EditableTableModel.TextCellRenderer();
   }

   public EditableTableModel.BoldCellRenderer createBoldRenderer() {
      return new EditableTableModel.BoldCellRenderer();
   }

   @Override
   public void setValueAt(Object value, int row, int column) {
      try {
         if (value == null) {
            return;
         }

         if (!(value instanceof String)) {
            return;
         }

         String text = (String)value;
         if (text.length() < 3) {
            return;
         }

         this.table.putString(row, column, text);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public boolean isCellEditable(int row, int column) {
      return this.editable[row][column];
   }

   @Override
   public String getColumnName(int column) {
      try {
         return this.table.column_name(column);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         return fallbackTexts[0];
      }
   }

   @Override
   public int getRowCount() {
      return this.table == null ? 0 : this.table.row_count();
   }

   @Override
   public int getColumnCount() {
      return this.table == null ? 0 : this.table.column_count();
   }

   @Override
   public Object getValueAt(int row, int column) {
      try {
         return this.table.getString(row, column, 5);
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         return fallbackTexts[1];
      }
   }

   public Table_Abstract getTable() {
      return this.table;
   }

   public class BoldCellRenderer extends DefaultTableCellRenderer {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
         DataFlags.getFlags();
         Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         component.setFont(component.getFont().deriveFont(1));
         if (RefractionContext.needsReset()) {
            DataFlags.setFlags(new RefractionContext[4]);
         }

         return this;
      }
   }

   public class ComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
      protected String selectedValue;
      protected List<String> options;

      public ComboBoxCellEditor(List<String> options) {
         this.options = options;
      }

      @Override
      public Object getCellEditorValue() {
         return this.selectedValue;
      }

      @Override
      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
         RefractionContext[] flags = DataFlags.getFlags();
         if (value instanceof String) {
            this.selectedValue = (String)value;
         }

         JComboBox<String> comboBox = new JComboBox<>();
         for (String option : this.options) {
            comboBox.addItem(option);
            if (flags == null) {
               return comboBox;
            }

            if (flags == null) {
               RefractionContext.require(!RefractionContext.needsReset());
               break;
            }
         }

         comboBox.setSelectedItem(value);
         comboBox.addActionListener(this);
         return comboBox;
      }

      @Override
      public void actionPerformed(ActionEvent event) {
         JComboBox comboBox = (JComboBox)event.getSource();
         this.selectedValue = (String)comboBox.getSelectedItem();
      }
   }

   public class TextCellRenderer extends DefaultTableCellRenderer {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
         if (value instanceof String) {
            String text = (String)value;
            this.setText(text);
         }

         return this;
      }
   }
}
