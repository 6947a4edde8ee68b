package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ValueFillDialog extends JDialog implements GenericObjectListener.Listener, ActionListener  {
  protected JButton           closeButton                = new JButton(strings[16]);
  protected JButton           applyButton                = new JButton(strings[18]);
  protected JCheckBox         shotCheckBox               = new JCheckBox(strings[8]);
  protected JCheckBox         receiverCheckBox           = new JCheckBox(strings[23]);
  protected ComboStringListWrapper  itemCombo                  = new ComboStringListWrapper();
  protected JTextField        valueField                 = new JTextField(strings[6]);
  protected JLabel            statusLabel                = new JLabel(strings[21]);
  protected RefractionContext refraction;
  public ValueFillDialog() {
    super();

    try {
      refraction = RefractionContext.getInstance();

      // Set up objects.
      Container cp = getContentPane();                                            // Get the content pane.
      cp.setLayout(new BorderLayout());

      LinearLayoutWidget llw = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      LinearLayoutWidget comboLayout = llw.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[11], 0);
      comboLayout.addComponent(itemCombo, 0);
      comboLayout.addComponent(statusLabel, 0);
      itemCombo.listener().addListener(this);
      itemCombo.setPreferredSelected(strings[24]);

      LinearLayoutWidget valueLayout = llw.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[29], 0);

      GridLayoutWidget glw = valueLayout.createGridLayoutWidget(3, 0);
      glw.addSimple(0, new JLabel(strings[4]), valueField);

      LinearLayoutWidget tableLayout = llw.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, strings[20], 0);
      tableLayout.addComponent(shotCheckBox, 0);
      tableLayout.addComponent(receiverCheckBox, 0);
      shotCheckBox.addActionListener(this);
      shotCheckBox.setSelected(true);
      receiverCheckBox.addActionListener(this);
      receiverCheckBox.setSelected(true);

      LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      buttonLayout.addStretch(10);
      buttonLayout.addComponent(applyButton, 0);
      buttonLayout.addComponent(closeButton, 0);
      buttonLayout.addStretch(10);

      applyButton.addActionListener(this);
      closeButton.addActionListener(this);

      cp.add(llw, strings[22]);
      cp.add(buttonLayout, strings[5]);

      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      pack();

      loadItems();

      // Set up the window.
      setTitle(strings[14]);
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Load the items from the database into the combo box specific to the shot
   * and receiver check box items that are selected.
   */
  protected void loadItems() {
    try {
      ArrayList<String> items = null;
      boolean shot = shotCheckBox.isSelected();
      boolean rec = receiverCheckBox.isSelected();

      // Load the shot items into the list.
      if (shot && !rec)
        items = getDatabase().getTableNames(strings[27]);

      // Load the receivers into the list.
      if (!shot && rec)
        items = getDatabase().getTableNames(strings[7]);

      // Load both shots and receivers into the list.
      if (shot && rec)
        items = getDatabase().getColumnValues(strings[12], strings[13]);

      // Load the items into the combo box.
      itemCombo.setEnabled(items != null);
      if (items != null)
        itemCombo.setStringArray(items);

      // Determine if the apply button should be enabled at this point.
      validateInput();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Apply the values from the text field to the selected table items in the
   * selected table.
   */
  protected void applyValues() {
    try {
      if (!validateInput())
        return;
      String itemName = itemCombo.getSelectedString();

      // Apply the value to the receiver table.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      if (receiverCheckBox.isSelected()) {
        fillTable(refraction.receiverTable());
        getDatabase().fillColumn(refraction.receiverTable(), itemName);
      }

      // Apply the value to the shot table.
      if (shotCheckBox.isSelected()) {
        fillTable(refraction.shotTable());
        getDatabase().fillColumn(refraction.shotTable(), itemName);
      }

      // Apply the changes.
      refraction.apply();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }

    try  {setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}
    catch (Exception ex) {ExceptionMonitor.add(ex);}
  }

  /**
   * Fill the table with the value in the edit box based on the currently selected
   * item in the table and the polygon region.
   * @param table a table holding values in a double column.
   */
  protected void fillTable(Table_Abstract table) {
    String[] columnNames = ColumnDefinition.Shared.getSharedArray();
    try {
      PolygonSet regions = refraction.getPolygonSet();
      String itemName = itemCombo.getSelectedString();

      // Fill the table.
      table.name();
      double value = Tools_Widget.extractDouble(valueField, 0.0, -1.0e30, 1.0e30);
      int xIndex = table.column_indexOfColumn(strings[1]);
      int yIndex = table.column_indexOfColumn(strings[15]);
      int columnIndex = table.column_indexOfColumn(itemName);
      for (int i = 0; i < table.row_count(); i++) {
        table.getDouble(i, columnIndex);
        double x = table.getDouble(i, xIndex);
        double y = table.getDouble(i, yIndex);
        if (columnNames == null)
          return;
        if (regions.contains(x, y))
          table.putDouble(i, columnIndex, value);
      }
    }
    catch (Exception ex) {ExceptionMonitor.add(ex);}
  }

  /**
   * Determine if the value apply button should be enabled based on a table being
   * selected and the combo box having a fillable value selected.
   * @return TRUE if the apply button can be pushed to apply the value.
   */
  protected boolean validateInput() {
    try {
      // Validate the table selection and combo box before activating the apply button.

      // Determine that the user has selected a table to update.
      boolean tableSelected = receiverCheckBox.isSelected() || shotCheckBox.isSelected();
      applyButton.setEnabled(false);
      if (!tableSelected) {
        statusLabel.setText(strings[10]);
        statusLabel.setForeground(Color.red);
        return false;
      }

      // Determine if the combo box is enabled.
      if (!itemCombo.isEnabled()) {
        statusLabel.setText(strings[19]);
        statusLabel.setForeground(Color.red);
        return false;
      }

      // Determine is the value in the combo box is one that can be filled in a table.
      String itemName = itemCombo.getSelectedString();

      // Determine that the string is not one of the items in the table that should not be filled.
      boolean invalid = itemName.equalsIgnoreCase(strings[25])
          || itemName.equalsIgnoreCase(strings[30])
          || itemName.equalsIgnoreCase(strings[9])
          || itemName.equalsIgnoreCase(strings[28])
          || itemName.equalsIgnoreCase(strings[0])
          || itemName.equalsIgnoreCase(strings[17])
          || itemName.equalsIgnoreCase(strings[2]);

      // Display a status indicating that the combo box contains an invalid selection.
      if (invalid) {
        statusLabel.setText(strings[26]);
        statusLabel.setForeground(Color.red);
        return false;
      }

      // All checks are good so enable the apply button so the user can apply values.
      statusLabel.setText(strings[3]);
      statusLabel.setForeground(Color.blue);
      applyButton.setEnabled(true);
      return true;
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    return false;
  }
  protected DatabaseConnection getDatabase() {
    try  {return RefractionContext.getInstance().getDatabaseConnection();}
    catch (Exception ex) {ExceptionMonitor.add(ex);}
    return null;
  }

  /**
   * Revalidate the input when the combo box notifies a change.
   * @param notifier unused.
   * @param object not used.
   */
  public void handleGenericObjectListener(Object notifier, Object object) {
    try {
      validateInput();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Handle the check box, apply and close actions.
   * @param e describes the action.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == receiverCheckBox || e.getSource() == shotCheckBox)
        loadItems();
      else if (e.getSource() == applyButton)
        applyValues();
      else if (e.getSource() == closeButton)
        dispose();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  private static final String[] strings;
  static {
    String[] decoded = new String[31];
    int indexOfStrings = 0;
    String string = "";
    int stringLength = ""
        .length();
    char chunkLength = '\n';
    int index = -1;
    int key = 50;
    boolean secondPass = false;
    while (true) {
      String chunk = string.substring(++index, index + chunkLength);
      char[] chars = chunk.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 7) {case 0: mask = 17; break; case 1: mask = 1; break; case 2: mask = 4; break; case 3: mask = 10; break; case 4: mask = 23; break; case 5: mask = 74; break; default: mask = 37; break;}
        chars[i] = (char) (chars[i] ^ (key ^ mask));
      }
      decoded[indexOfStrings++] = new String(chars).intern();
      if ((index += chunkLength) < stringLength) {
        chunkLength = string.charAt(index);
        continue;
      }
      if (secondPass)
        break;
      // Switch to the second encoded block.
      secondPass = true;
      string = "";
      stringLength = ""
          .length();
      chunkLength = '\f';
      index = -1;
      key = 105;
    }
    strings = decoded;
  }
}
