/*
 * Reads a delimited text file into an in-memory table through a modal dialog and, when a database
 * handle is given, creates and fills a matching database table. The constructor lays out the
 * widgets and shows the dialog. Edits to the name field and to the file selector call
 * validateInput, which enables OK only after its checks pass. Pressing OK runs importIfChecked and
 * then importFile, which turns the header line into column names, appends an integer key column
 * and parses each later line into one row. The built table stays in the table field for getTable
 * after the dialog closes.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Windows.Shared.FileSelector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog listens to its own buttons, to the name field's document and to the file selector;
 * itemStateChanged and valueChanged do nothing.
 */
public class TableImportDialog extends JDialog implements
  GenericObjectListener.Listener, ActionListener,
  ListSelectionListener, ItemListener, DocumentListener
{
  protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(
    LinearLayoutWidget.Direction.Horizontal, 3, null);
  protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(
    LinearLayoutWidget.Direction.Vertical, 3, null);
  /**
   * Added to the layout only when a database is given, together with the name field it holds.
   */
  protected LinearLayoutWidget namePanel =
    new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3,
      messages[28]);
  protected JTextField tableNameField = new JTextField("");
  /**
   * As built it is selected and disabled, so importIfChecked goes on to importFile.
   */
  protected JCheckBox importDataCheckBox =
    new JCheckBox(messages[20]);
  protected JCheckBox textColumnsCheckBox =
    new JCheckBox(messages[16]);
  /**
   * Index 0 selects comma parsing and index 1 whitespace parsing; importFile reads only the
   * selected index.
   */
  protected JComboBox<String> delimiterBox = new JComboBox<String>();
  protected JLabel statusLabel =
    new JLabel(messages[29], JLabel.CENTER);
  protected JButton okButton = new JButton(messages[26]);
  protected JButton cancelButton = new JButton(messages[13]);
  protected DatabaseAccess database;
  protected FileSelector fileSelector;
  /**
   * Filled from the database and used by validateInput for a case-insensitive check against names
   * already in use.
   */
  protected ArrayList<String> existingTableNames =
    new ArrayList<String>();
  /**
   * Stays null until importFile gets past its header checks.
   */
  protected Table_Abstract table = null;
  
  
  public TableImportDialog(
    Frame owner,
    String title,
    DatabaseAccess database,
    boolean textColumns)
  {
    // The dialog is modal, so setVisible(true) at the end blocks and the constructor returns only
    // after the dialog is disposed; callers can then read getTable.
    super(owner, title, true);
    
    try {
      getContentPane().setLayout(new BorderLayout());
      
      this.database = database;
      // With a null database there is no name field, the name checks are skipped, importFile uses
      // a fixed default name and nothing is written to a database.
      if (this.database != null)
        existingTableNames = database.getTableNames();
      
      getContentPane().add(mainPanel, messages[2]);
      if (this.database != null) {
        mainPanel.addComponent(namePanel, 0);
        namePanel.addComponent(tableNameField, 0);
        tableNameField.getDocument().addDocumentListener(this);
      }
      
      // This dialog is passed as the listener, so its handleGenericObjectListener reruns
      // validateInput.
      fileSelector = new FileSelector(false, 3, messages[0], this);
      mainPanel.addComponent(fileSelector, 0);
      
      importDataCheckBox.setSelected(true);
      importDataCheckBox.setEnabled(false);
      mainPanel.addComponent(importDataCheckBox, 0);
      mainPanel.addComponent(textColumnsCheckBox, 0);
      // Forcing text mode also locks the box so the user cannot switch back to numeric columns.
      if (textColumns) {
        textColumnsCheckBox.setSelected(true);
        textColumnsCheckBox.setEnabled(false);
      }
      
      delimiterBox.addItem(messages[18]);
      delimiterBox.addItem(messages[15]);
      delimiterBox.setSelectedIndex(0);
      LinearLayoutWidget horizontal =
        mainPanel.createHorizontal(0, null, 0);
      horizontal.addComponent(new JLabel(messages[6]), 0);
      horizontal.addComponent(delimiterBox, 10);
      
      mainPanel.addComponent(statusLabel, 0);
      statusLabel.setForeground(Color.red);
      
      buttonPanel.addStretch(12);
      buttonPanel.addComponent(okButton, 0);
      buttonPanel.addComponent(cancelButton, 0);
      buttonPanel.addStretch(12);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      // OK stays off until validateInput finds every input acceptable.
      okButton.setEnabled(false);
      getContentPane().add(buttonPanel, messages[30]);
      
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pack();
      Dimension d = getSize();
      // pack gives the minimum size; the extra 300 pixels of width leave room for long file paths
      // and names.
      setSize(d.width + 300, d.height);
      setLocationRelativeTo(null);
      // Runs before the dialog is shown so the status label already names the first missing input.
      validateInput();
      setVisible(true);
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
    }
  }
  
  
  /**
   * Checks run in a fixed order and stop at the first failure, which sets a red status text and
   * leaves OK disabled; only a full pass turns the label blue and enables OK. For example, when
   * the database already holds a table named Sales, typing sales fails the existing-name check
   * because the comparison ignores case.
   */
  protected void validateInput() {
    try {
      // Disabling first means every early return below leaves OK off.
      okButton.setEnabled(false);
      
      if (database != null) {
        String tableName = tableNameField.getText();
        
        if (tableName.length() < 1) {
          statusLabel.setText(messages[3]);
          statusLabel.setForeground(Color.red);
          return;
        }
        
        if (!Tools_Strings.isAlphaNumeric(tableName, true, false)) {
          statusLabel.setText(messages[25]);
          statusLabel.setForeground(Color.red);
          return;
        }
        
        if (Tools_Strings.startsWithNumber(tableName)) {
          statusLabel.setText(messages[10]);
          statusLabel.setForeground(Color.red);
          return;
        }
        
        // The loop has no break; once a match sets exists, the OR keeps it true for the remaining
        // names.
        boolean exists = false;
        for (String existingTableName : existingTableNames)
          exists =
            exists || existingTableName.equalsIgnoreCase(tableName);
        if (exists) {
          statusLabel.setText(messages[14]);
          statusLabel.setForeground(Color.red);
          return;
        }
      }
      
      // The file checks apply with or without a database.
      String fileName = fileSelector.getFileName();
      if (fileName.length() < 1) {
        statusLabel.setText(messages[24]);
        statusLabel.setForeground(Color.red);
        return;
      }
      else if (!Tools_FileSystem.exists_file(fileName)) {
        statusLabel.setText(messages[7]);
        statusLabel.setForeground(Color.red);
        return;
      }
      
      statusLabel.setText(messages[5]);
      statusLabel.setForeground(Color.blue);
      okButton.setEnabled(true);
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
    }
  }
  
  
  @Override
  public void handleGenericObjectListener(Object source,
    Object cargo)
  {
    try {
      validateInput();
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
    }
  }
  
  
  @Override
  public void itemStateChanged(ItemEvent event) {
  }
  
  
  @Override
  public void valueChanged(ListSelectionEvent event) {
  }
  
  
  /**
   * Returns null when no import has reached table creation.
   */
  public Table_Abstract getTable() {
    return table;
  }
  
  
  /**
   * Returns false on an empty file, a doubled comma in a comma-separated header, a duplicate
   * column name or any exception; the first three show an error box, while exceptions go to
   * ExceptionMonitor.
   */
  protected boolean importFile() {
    try {
      boolean useComma = delimiterBox.getSelectedIndex() == 0;
      boolean useSpace = delimiterBox.getSelectedIndex() == 1;
      
      // Default name, used only when there is no database.
      String tableName = messages[21];
      if (database != null)
        tableName = tableNameField.getText();
      
      String fileName = fileSelector.getFileName();
      BufferedReader reader =
        new BufferedReader(new FileReader(fileName));
      
      String line = reader.readLine();
      if (line == null) {
        reader.close();
        JOptionPane.showMessageDialog(null, messages[12],
          messages[1], JOptionPane.ERROR_MESSAGE);
        return false;
      }
      
      // A header in which containsDoubleChar finds a doubled comma is refused before it is split
      // into names.
      if (useComma)
        if (Tools_Strings.containsDoubleChar(line, ',')) {
          reader.close();
          JOptionPane.showMessageDialog(null, messages[11],
            messages[8], JOptionPane.ERROR_MESSAGE);
          return false;
        }
      
      ArrayList<String> tokens = null;
      
      // The header uses tokenizer_comma, while data lines further down use tokenizer_improved.
      if (useComma)
        tokens = Tools_Strings.tokenizer_comma(line, true);
      
      if (useSpace)
        tokens = Tools_Strings.tokenizer_space(line, false);
      
      System.out.println(messages[19]
        + Integer.toString(tokens.size()));
      
      // Check token integrity:
      ArrayList<String> fixedTokens = new ArrayList<String>();
      // Used as a set of cleaned names; because duplicates are tested after cleaning and
      // prefixing, two different raw headers that clean to the same string also clash.
      HashMap<String, String> set = new HashMap<String, String>();
      for (String token1 : tokens) {
        String token = Tools_Strings.removeCrap(token1);
        
        // Names that start with a digit get a fixed prefix.
        if (Tools_Strings.startsWithNumber(token))
          token = messages[9] + token;
        
        System.out.println(String.format(messages[27], token1, token));
        fixedTokens.add(token);
        
        if (set.containsKey(token)) {
          reader.close();
          JOptionPane.showMessageDialog(null,
            messages[4] + token, messages[8],
            JOptionPane.ERROR_MESSAGE);
          return false;
        }
        else
          set.put(token, token);
      }
      
      tokens = fixedTokens;
      
      table = new Table_Memory();
      table.setName(tableName);
      
      boolean textColumns = textColumnsCheckBox.isSelected();
      // Every data column gets the same type: Double by default, Text when the text box is
      // selected.
      DataType dataType = DataType.Double;
      if (textColumns)
        dataType = DataType.Text;
      
      // Add the columns:
      for (int i = 0; i < tokens.size(); ++i) {
        String name = tokens.get(i);
        table.column_append(name, dataType);
      }
      
      // addKey is decided before the append, so the key column is appended in every case but
      // filled only when no header column already had that name.
      String keyColumnName = tableName + messages[22];
      boolean addKey = false;
      if (!table.column_exists(keyColumnName))
        addKey = true;
      int keyColumn = table.column_append(keyColumnName, DataType.Int);
      // Keys count up by one per stored row from 1000, so the third stored row gets 1002.
      int keyCounter = 1000;
      
      line = reader.readLine();
      while (line != null) {
        ArrayList<String> values = null;
        
        if (useComma)
          values = Tools_Strings.tokenizer_improved(line, ',');
        
        if (useSpace)
          values = Tools_Strings.tokenizer_space(line, false);

        // Lines with fewer values than header columns add no row; values past the last header
        // column are ignored.
        if (values.size() >= tokens.size()) {
          int row = table.row_increment();
          for (int i = 0; i < tokens.size(); ++i) {
            String value = values.get(i);

            // These defaults are stored when the value is empty, equals messages[17] ignoring
            // case, or fails to parse.
            double d = -999999;
            String s = "";
            if (value.length() > 0 && !value.equalsIgnoreCase(messages[17]))
              try {
                if (!textColumns)
                  d = Double.parseDouble(value);
                else
                  s =
                    Tools_Strings.removeMostSpecialChars(value);
              } catch (Exception e) {
                // A parse failure keeps the numeric default and logs the row and column index with
                // the raw value.
                d = -999999;
                System.out.println(String.format(messages[23],
                  Integer.valueOf(row), Integer.valueOf(i), value));
              }

            if (!textColumns)
              table.putDouble(row, i, d);
            else
              table.putString(row, i, s);
          }

          // The key column sits after all data columns, so keyColumn equals the number of header
          // names.
          if (addKey)
            table.putInt(row, keyColumn, keyCounter++);
        }

        line = reader.readLine();
      }

      reader.close();
      // The database is touched only after the whole file has been read: the table is created
      // first, then its rows are written from row 0.
      if (database != null) {
        database.createTable(table);
        database.writeRows(table, 0);
      }
    } catch (Exception except) {
      // Returning false keeps the dialog open, since actionPerformed disposes it only on success.
      ExceptionMonitor.add(except);
      return false;
    }
    
    return true;
  }
  
  
  /**
   * With the box cleared it reports success without reading the file.
   */
  protected boolean importIfChecked() {
    try {
      if (!importDataCheckBox.isSelected())
        return true;
      
      if (!importFile())
        return false;
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
      return false;
    }
    
    return true;
  }
  
  
  /**
   * Cancel closes without importing. OK closes only when the import succeeds, so a failed import
   * leaves the dialog open for correction. Events from other sources are ignored.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      if (event.getSource() == cancelButton) {
        dispose();
        return;
      }
      
      if (event.getSource() != okButton)
        return;
      
      if (!importIfChecked())
        return;
      
      dispose();
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
    }
  }
  
  
  /**
   * Inserts, removals and attribute changes in the name field all rerun validateInput, so the OK
   * state follows each keystroke.
   */
  @Override
  public void insertUpdate(DocumentEvent event) {
    try {
      validateInput();
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
    }
  }
  
  
  @Override
  public void removeUpdate(DocumentEvent event) {
    try {
      validateInput();
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
    }
  }

  
  @Override
  public void changedUpdate(DocumentEvent event) {
    try {
      validateInput();
    }
    catch (Exception except) {
      ExceptionMonitor.add(except);
    }
  }
  
  
  /**
   * Filled once by the static initializer below; captions, status texts, console format strings
   * and the layout positions passed to add are all read from it by index.
   */
  private static final String[] messages;

  // Decodes the string table.
  static {
    // Sized for the 31 indexes used by the lookups above.
    String[] decoded = new String[31];
    int index = 0;
    String encoded = "";
    int encodedLength = ""
      .length();
    char chunkLength = '\u0011';
    int position = -1;
    outer: while (true) {
      // The first pass uses key 33; once its chunks run out, the loop resets position and switches
      // to key 11 and mode 0 for a second pass.
      int key = 33;
      position++;
      String chunk = encoded.substring(position, position + chunkLength);
      int mode = -1;
      while (true) {
        int currentMode = mode;
        int modeCopy = mode;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        char[] buffer = chars;
        int keyCopy = key;
        int charIndex = 0;
        while (true) {
          int remaining = charCount;
          char[] bufferCopy = buffer;
          int keyValue = keyCopy;
          charCount = remaining;
          // Once every character of the chunk has been transformed, the text is interned and
          // stored in the next slot, and the length of the following chunk is read from the
          // character at the new position.
          if (remaining <= charIndex) {
            String text = new String(buffer).intern();
            int countCopy = charCount;
            switch (currentMode) {
              case 0:
                decoded[index++] = text;
                if ((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  break;
                }
                messages = decoded;
                break outer;
              default:
                decoded[index++] = text;
                if ((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  continue outer;
                }
                encoded = "";
                encodedLength = ""
                  .length();
                chunkLength = '\u001b';
                position = -1;
                break;
            }
            key = 11;
            position++;
            chunk = encoded.substring(position, position + chunkLength);
            mode = 0;
            break;
          }
          char[] target = buffer;
          int mask = keyCopy;
          int targetIndex = charIndex;
          char original = target[targetIndex];
          int salt;
          // The salt depends on the character's index modulo 7, so the same seven salts repeat
          // along each chunk.
          switch (charIndex % 7) {
            case 0:
              salt = 102;
              break;
            case 1:
              salt = 125;
              break;
            case 2:
              salt = 108;
              break;
            case 3:
              salt = 93;
              break;
            case 4:
              salt = 100;
              break;
            case 5:
              salt = 74;
              break;
            default:
              salt = 62;
              break;
          }
          // Each character is XORed with the pass key combined with its salt; applying the same
          // XOR again gives back the input character.
          target[targetIndex] = (char) (original ^ (mask ^ salt));
          charIndex++;
        }
      }
    }
  }
}
