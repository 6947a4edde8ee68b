/*
 * Modal dialog that copies one numeric column from a source table into a column of a destination
 * table, matching rows by an integer ID. The first pair of combos picks the source table and
 * column, and the second pair picks the destination. Picking a table refills its column combo
 * through handleGenericObjectListener. Two option checkboxes decide which column list is offered
 * and which merge passes run, each pass keyed by a different ID prefix. showDialog rebuilds both
 * column lists before showing, and the merge button asks for confirmation, runs mergeColumn once
 * per ticked option, then reports completion.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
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
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class TableMergeDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  protected JButton mergeButton = new JButton(TableMergeDialog.strings[2]);
  protected JButton closeButton = new JButton(TableMergeDialog.strings[12]);

  protected ComboStringListWrapper firstColumnCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper firstTableCombo = new ComboStringListWrapper();

  protected JButton extraButton;

  protected ComboStringListWrapper secondColumnCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper secondTableCombo = new ComboStringListWrapper();

  protected JButton spareButton;

  /**
   * Both boxes start ticked in the constructor; their combination selects which RefractionContext
   * column-name lookup fills the column combos and which merge passes run.
   */
  protected JCheckBox firstOptionCheck = new JCheckBox(TableMergeDialog.strings[5]);
  protected JCheckBox secondOptionCheck = new JCheckBox(TableMergeDialog.strings[24]);

  public TableMergeDialog(String defaultColumnName)
  {
    try
    {
      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget dialogLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

      GridLayoutWidget gridWidget = dialogLayoutWidget.createGridLayoutWidget(3, TableMergeDialog.strings[0], 0);
      gridWidget.addSimple(0, new JLabel(TableMergeDialog.strings[16]), firstTableCombo);
      gridWidget.addSimple(1, new JLabel(TableMergeDialog.strings[25]), firstColumnCombo);

      gridWidget =  dialogLayoutWidget.createGridLayoutWidget(3, TableMergeDialog.strings[18], 0);
      gridWidget.addSimple(0, new JLabel(TableMergeDialog.strings[8]), secondTableCombo);
      gridWidget.addSimple(1, new JLabel(TableMergeDialog.strings[13]), secondColumnCombo);

      // Listening on the table combos lets a table change refill the matching column combo; the
      // column combos themselves are not listened to.
      firstTableCombo.listener().addListener(this);
      secondTableCombo.listener().addListener(this);

      firstTableCombo.setPreferredSelected(defaultColumnName);
      secondTableCombo.setPreferredSelected(defaultColumnName);

      // The same table-name list feeds both combos, so source and destination may be the same
      // table.
      ArrayList<String> tableNamesArray = RefractionContext.getContext().getTableNames();
      firstTableCombo.setStringArray(tableNamesArray);
      secondTableCombo.setStringArray(tableNamesArray);

      LinearLayoutWidget tempLayoutWidget = dialogLayoutWidget.createHorizontal(3, TableMergeDialog.strings[17], 0);
      tempLayoutWidget.addComponent(firstOptionCheck, 0);
      tempLayoutWidget.addComponent(secondOptionCheck, 0);

      firstOptionCheck.setSelected(true);
      secondOptionCheck.setSelected(true);

      firstOptionCheck.addActionListener(this);
      secondOptionCheck.addActionListener(this);

      LinearLayoutWidget buttonLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      buttonLayoutWidget.addComponent(mergeButton, 0);
      buttonLayoutWidget.addComponent(closeButton, 0);
      mergeButton.addActionListener(this);
      closeButton.addActionListener(this);

      buttonLayoutWidget.addStretch(10);

      getContentPane().add(dialogLayoutWidget, TableMergeDialog.strings[22]);
      getContentPane().add(buttonLayoutWidget, TableMergeDialog.strings[9]);

      // APPLICATION_MODAL makes setVisible(true) in showDialog block until the dialog is hidden or
      // disposed.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      // The window's close box only hides the dialog, while the close button disposes it.
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      // pack computes the natural size; the width then grows by 100 pixels and the height is kept.
      setSize(getSize().width + 100, getSize().height);
      setTitle(TableMergeDialog.strings[11]);
      // Passing null centres the dialog on the screen.
      setLocationRelativeTo(null);
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  public void handleGenericObjectListener(Object sender, Object data)
  {
    try
    {
      // Senders other than the two table combos are ignored.
      if (sender == secondTableCombo)
      {
        refreshSecondColumns();
      }
      else if (sender == firstTableCombo)
      {
        refreshFirstColumns();
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void refreshTableLists()
  {
    try
    {
      ArrayList<String> tableNamesArray = RefractionContext.getContext().getTableNames();

      firstTableCombo.setStringArray(tableNamesArray);
      secondTableCombo.setStringArray(tableNamesArray);
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  protected void refreshFirstColumns()
  {
    try
    {
      // The combo is cleared first, so when both options are unticked no lookup runs and it stays
      // empty.
      firstColumnCombo.removeAllItems();
      String str = firstTableCombo.getSelectedString();

      ArrayList<String> columnNamesArray = null;

      // With both boxes ticked, the full list comes from getColumnNames with true; with only one
      // ticked, that option's own lookup is used.
      if (firstOptionCheck.isSelected() && secondOptionCheck.isSelected())
      {
        columnNamesArray = RefractionContext.getContext().getColumnNames(str, true);
      }
      else if (firstOptionCheck.isSelected() && !secondOptionCheck.isSelected())
      {
        columnNamesArray = RefractionContext.getContext().getFirstOptionColumnNames(str);
      }
      else if (!firstOptionCheck.isSelected() && secondOptionCheck.isSelected())
      {
        columnNamesArray = RefractionContext.getContext().getSecondOptionColumnNames(str);
      }

      if (columnNamesArray != null)
      {
        firstColumnCombo.setStringArray(columnNamesArray);
      }

      // Merging is allowed while at least one option is ticked; only this method updates the
      // button, and refreshSecondColumns leaves it alone.
      mergeButton.setEnabled(firstOptionCheck.isSelected() || secondOptionCheck.isSelected());
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  protected void refreshSecondColumns()
  {
    try
    {
      // Mirrors refreshFirstColumns for the destination side, without touching the merge button.
      secondColumnCombo.removeAllItems();
      String str = secondTableCombo.getSelectedString();

      ArrayList<String> columnNamesArray = null;

      if (firstOptionCheck.isSelected() && secondOptionCheck.isSelected())
      {
        columnNamesArray = RefractionContext.getContext().getColumnNames(str, true);
      }
      else if (firstOptionCheck.isSelected() && !secondOptionCheck.isSelected())
      {
        columnNamesArray = RefractionContext.getContext().getFirstOptionColumnNames(str);
      }
      else if (!firstOptionCheck.isSelected() && secondOptionCheck.isSelected())
      {
        columnNamesArray = RefractionContext.getContext().getSecondOptionColumnNames(str);
      }

      if (columnNamesArray != null)
      {
        secondColumnCombo.setStringArray(columnNamesArray);
      }
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  protected void onOpen()
  {
  }

  public void showDialog()
  {
    try
    {
      // Column lists are rebuilt on every show so they match the current table selections and
      // option boxes.
      onOpen();
      refreshFirstColumns();
      refreshSecondColumns();
      setVisible(true);
      requestFocus();
    }
    catch (Exception E)
    {
      ExceptionMonitor.add(E);
    }
  }

  /**
   * columnName is the key prefix chosen by actionPerformed; it is passed to readTable, fills the
   * SQL template, and, with a fixed suffix, names the ID column.
   */
  protected void mergeColumn(String columnName)
  {
    try
    {
      String columnDest = secondColumnCombo.getSelectedString();
      String columnSrc = firstColumnCombo.getSelectedString();

      String nameDest = secondTableCombo.getSelectedString();
      String nameSrc = firstTableCombo.getSelectedString();

      DatabaseConnection connDest = RefractionContext.getContext().getConnection(nameDest);
      DatabaseConnection connSrc = RefractionContext.getContext().getConnection(nameSrc);

      // The destination query template is filled with the prefix, the destination column and the
      // prefix again.
      String sql = String.format(TableMergeDialog.strings[26], columnName, columnDest, columnName);
      // Each table read is capped at 10,000,000 records.
      final int RECORD_COUNT_LIMIT = 10000000;
      Table_Abstract tableDest = connDest.readTable(columnName, sql, RECORD_COUNT_LIMIT);
      int colID = tableDest.column_indexOfColumn(columnName + TableMergeDialog.strings[10]);
      int colVal = tableDest.column_indexOfColumn(columnDest);

      // Maps each destination ID to its row index so each source row finds its target with one
      // lookup instead of a scan. Example: IDs 7 and 9 in rows 0 and 1 give 7->0 and 9->1.
      HashMap_Integer hashDest = new HashMap_Integer();
      for (int i = 0; i < tableDest.row_count(); i++)
      {
        int id = tableDest.getInt(i, colID);
        hashDest.put(id, i);
      }

      sql = String.format(TableMergeDialog.strings[4], columnName, columnSrc, columnName);
      Table_Abstract tableSrc = connSrc.readTable(columnName, sql, RECORD_COUNT_LIMIT);
      // The source ID column is found with its own suffix, and colID is reused to hold its index.
      colID = tableSrc.column_indexOfColumn(columnName + TableMergeDialog.strings[7]);
      int colValSrc = tableSrc.column_indexOfColumn(columnSrc);

      for (int i = 0; i < tableSrc.row_count(); i++)
      {
        int id = tableSrc.getInt(i, colID); // this is the ID that we will use to match records. Val comes from column columnSrc.
        // With the map above, a source row with ID 9 and value 3.5 writes 3.5 into destination row
        // 1 of colVal.
        int destRow = hashDest.get(id);
        double value = tableSrc.getDouble(i, colValSrc);
        // Values are copied as doubles into the in-memory destination table; nothing reaches the
        // database until writeColumn.
        tableDest.putDouble(destRow, colVal, value);
      }

      // Only the destination column is written back; the source table is read and never changed.
      connDest.writeColumn(tableDest, columnDest);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      // Changing either option changes which column lookup applies, so both column lists are
      // rebuilt.
      if (ae.getSource() == firstOptionCheck || ae.getSource() == secondOptionCheck)
      {
        refreshFirstColumns();
        refreshSecondColumns();
      }
      else if (ae.getSource() == mergeButton)
      {
        String columnDest = secondColumnCombo.getSelectedString();

        // Two destination names, compared ignoring case, are refused with an error message before
        // any prompt or write.
        if (columnDest.equalsIgnoreCase(TableMergeDialog.strings[20]) || columnDest.equalsIgnoreCase(TableMergeDialog.strings[6]))
        {
          JOptionPane.showMessageDialog(null, TableMergeDialog.strings[21], TableMergeDialog.strings[19], JOptionPane.ERROR_MESSAGE);
          return;
        }

        // The prompt appends the destination column name to a fixed message.
        int returnCode = JOptionPane.showConfirmDialog(null, TableMergeDialog.strings[14] + columnDest, "", JOptionPane.YES_NO_OPTION);

        // Yes returns YES_OPTION, which has the same value as OK_OPTION; No or closing the prompt
        // aborts the merge.
        if (returnCode != JOptionPane.OK_OPTION)
        {
          return;
        }

        // With both options ticked, two passes write into the same destination column, each
        // matching rows by its own ID prefix.
        if (firstOptionCheck.isSelected()) mergeColumn(TableMergeDialog.strings[1]);
        if (secondOptionCheck.isSelected()) mergeColumn(TableMergeDialog.strings[15]);

        // mergeColumn reports its own exceptions and returns normally, so this message appears
        // after the passes whether or not they succeeded.
        JOptionPane.showMessageDialog(null, TableMergeDialog.strings[23], TableMergeDialog.strings[3], JOptionPane.INFORMATION_MESSAGE);
      }
      else if (ae.getSource() == closeButton)
      {
        // dispose releases the window, unlike the close box, which only hides it.
        dispose();
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  // Decodes the dialog's text table at class load.
  private static final String[] strings;
  static {
    String[] decoded = new String[27];
    int decodedIndex = 0;
    String encodedSet = "";
    int encodedSetIndex = encodedSet.length();
    char magicNumber = 27;
    int setIndex = -1;
    // Segments are decoded in order into the 27 slots. Each char is XORed with the base value in
    // length and a key that repeats every seven positions, and the char after a segment holds the
    // next segment's length.
    outerwhile:
    while(true){
      int length = 116;
      setIndex++;
      String string = encodedSet.substring(setIndex, setIndex + magicNumber);
      int mode = -1;
      while(true){
        char[] charArray = string.toCharArray();
        for(int index =0, l = charArray.length; index < l; index++){
          charArray[index] = (char)(charArray[index] ^ length ^ ((index % 7 == 0 ? 16 : 0) | (index % 7 == 1 ? 71 : 0) | (index % 7 == 2 ? 74 : 0) | (index % 7 == 3 ? 37 : 0) | (index % 7 == 4 ? 53 : 0) | (index % 7 == 5 ? 38 : 0) | (index % 7 == 6 ? 30 : 0)));
        }
        String decryptedString = String.valueOf(charArray).intern();
        switch (mode) {
          case 0:
            decoded[decodedIndex++] = decryptedString;
            setIndex += magicNumber;
            if (setIndex < encodedSetIndex) {
              magicNumber = encodedSet.charAt(setIndex);
            } else {
              break outerwhile;
            }
            break;
          default:
            decoded[decodedIndex++] = decryptedString;
            setIndex += magicNumber;
            if (setIndex < encodedSetIndex) {
              magicNumber = encodedSet.charAt(setIndex);
              continue outerwhile;
            } else {
              encodedSet = "";
              encodedSetIndex = encodedSet.length();
              // Switching to the second set restarts at its beginning with its own first segment
              // length.
              magicNumber = 6;
              setIndex = -1;
            }
            break;
        }
        // Segments after the first in a pass use a different base value.
        length = 88;
        setIndex++;
        string = encodedSet.substring(setIndex, setIndex + magicNumber);
        mode = 0;
      }
    }
    strings = decoded;
  }
}
