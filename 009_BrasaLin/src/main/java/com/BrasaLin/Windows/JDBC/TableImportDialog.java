package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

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
 * This dialog lets the user import a delimited text file into a new Table
 */
public class TableImportDialog extends JDialog 
                               implements GenericObjectListener.Listener, ActionListener, ListSelectionListener,
                                          ItemListener, DocumentListener
{
  //******************************************************************************************************
  //** Class Variables
  //******************************************************************************************************
  //** Window components
  protected LinearLayoutWidget buttonPanel       = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,  3, null);
  protected LinearLayoutWidget mainPanel         = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,    3, null);
  protected LinearLayoutWidget fieldPanel        = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,    3, messages[24]);

  protected JTextField     nameField           = new JTextField("");
  protected JCheckBox      headerCheckBox      = new JCheckBox(messages[3]);
  protected JCheckBox      textTypeCheckBox    = new JCheckBox(messages[12]);
  protected JComboBox<String>  delimiterCombo      = new JComboBox<>();
  protected JLabel         statusLabel         = new JLabel(messages[18], JLabel.CENTER);
  
  protected JButton        okButton            = new JButton(messages[4]);
  protected JButton        cancelButton        = new JButton(messages[19]);

  //** Application components
  protected DatabaseConnection  database;
  protected FileSelectWidget    fileSelect;
  protected ArrayList<String> tableNames          = new ArrayList<>();
  protected Table_Abstract       table               = null;
  
  //******************************************************************************************************
  //** Text table
  //******************************************************************************************************
  private static final String[] messages;
  
  //** Decodes the dialog's text table when the class is loaded
  static
  {
    String[] decoded = new String[31];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u0002';
    int position = -1;
    outer: while (true)
    {
      int key = 6;
      position++;
      String chunk = encoded.substring(position, position + chunkLength);
      int mode = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true)
        {
          if (charCount <= index)
          {
            String value = new String(chars).intern();
            switch (mode)
            {
              case 0:
                decoded[count++] = value;
                if ((position += chunkLength) < encodedLength)
                {
                  chunkLength = encoded.charAt(position);
                  break;
                }
                messages = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((position += chunkLength) < encodedLength)
                {
                  chunkLength = encoded.charAt(position);
                  continue outer;
                }
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\t';
                position = -1;
                break;
            }
            key = 115;
            position++;
            chunk = encoded.substring(position, position + chunkLength);
            mode = 0;
            break;
          }
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 46;
              break;
            case 1:
              mask = 19;
              break;
            case 2:
              mask = 111;
              break;
            case 3:
              mask = 75;
              break;
            case 4:
              mask = 119;
              break;
            case 5:
              mask = 53;
              break;
            default:
              mask = 109;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
  }

  
  //******************************************************************************************************
  //** Constructor
  //******************************************************************************************************
  //** NOTE: DatabaseConnection is used for reading the list of table names to prevent duplicate
  //**       Table names, and for storing the imported Table.
    
  public TableImportDialog(Frame parent, String title, DatabaseConnection database, boolean textTypeFixed)
  {
    super(parent, title, true);

    try
    {
      getContentPane().setLayout(new BorderLayout());
      
      this.database = database;
      
      //** Get list of all previously saved tables so we can avoid duplicate names
      if (this.database != null) tableNames = database.getTableNames();

      //** Create and add the primary panel
      try
      {
        getContentPane().add(mainPanel, messages[16]);
        
        //** Add the name field and label if this table can access a database
        if (this.database != null)
        {
          mainPanel.addComponent(fieldPanel, 0);
          fieldPanel.addComponent(nameField, 0);
          nameField.getDocument().addDocumentListener(this);
        }
      }
      catch (Exception e1)
      {
        throw e1;
      }

      //** Add the file select widget
      try
      {
        fileSelect = new FileSelectWidget(false, 3, messages[1], this);
        mainPanel.addComponent(fileSelect, 0);
        headerCheckBox.setSelected(true);
        headerCheckBox.setEnabled(false); // We can only import tables with headers
        mainPanel.addComponent(headerCheckBox, 0);
        mainPanel.addComponent(textTypeCheckBox, 0);
        if (textTypeFixed) { textTypeCheckBox.setSelected(true); textTypeCheckBox.setEnabled(false); }
        
      }
      catch (Exception e1)
      {
        throw e1;
      }
      
      //** Configure the delimiter combobox
      delimiterCombo.addItem(messages[7]);
      delimiterCombo.addItem(messages[11]);
      delimiterCombo.setSelectedIndex(0);
      LinearLayoutWidget delimiterPanel = mainPanel.createHorizontal(0, null, 0);
      JLabel temp = new JLabel(messages[26]);
      delimiterPanel.addComponent(temp, 0);
      delimiterPanel.addComponent(delimiterCombo, 10);
      
      //** Add a status label
      mainPanel.addComponent(statusLabel, 0);
      statusLabel.setForeground(Color.red);
      
      //** Configure the OK and Cancel buttons
      buttonPanel.addStretch(12);
      buttonPanel.addComponent(okButton, 0);
      buttonPanel.addComponent(cancelButton, 0);
      buttonPanel.addStretch(12);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      okButton.setEnabled(false);
      getContentPane().add(buttonPanel, messages[22]);
      
      //** Configure and display the window
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      
      pack();
      Dimension windowSize = this.getSize();
      setSize(windowSize.width + 300, windowSize.height);
      setLocationRelativeTo(null);
      
      validateInput();
      
      setVisible(true);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }  

    
  //******************************************************************************************************
  //** validateInput
  //******************************************************************************************************
  /** Tests the name field and the imported file to make sure everything is OK */
  
  protected void validateInput()
  {
    try
    {
    okButton.setEnabled(false);

    //** If a database is attached, we need to get the Table name from the editbox
    if (this.database != null)
    {
      String s = nameField.getText();
      if (s.length() < 1)
      {
        statusLabel.setText(messages[21]);
        statusLabel.setForeground(Color.red);
        return;
      }
      
      if (!Tools_Strings.isAlphaNumeric(s, true, false))
      {
        statusLabel.setText(messages[14]);
        statusLabel.setForeground(Color.red);
        return;
      }
      
      //** Make sure Table name does not begin with a number
      if (Tools_Strings.startsWithNumber(s)) 
      {
        statusLabel.setText(messages[9]);
        statusLabel.setForeground(Color.red);
        return;
      }
      
      //** See that Table name is not a duplicate
      boolean isDup = false;
      for (String existingName : tableNames) { isDup = isDup || existingName.equalsIgnoreCase(s); }
      
      if (isDup)
      {
        statusLabel.setText(messages[2]);
        statusLabel.setForeground(Color.red);
        return;
      }
    }
    
    //** Make sure we have a name for the input file
    String fileName = fileSelect.getFileName();  
    if (fileName.length() < 1)
    {
      statusLabel.setText(messages[15]);
      statusLabel.setForeground(Color.red);
      return;
    }
    
    //** Make sure this file exists
    boolean fileExists = Tools_FileSystem.exists_file(fileName);  
    if (!fileExists)
    {
      statusLabel.setText(messages[6]);
      statusLabel.setForeground(Color.red);
      return;
    }

    //** If we got here, the inputs look good
    statusLabel.setText(messages[20]);
    statusLabel.setForeground(Color.blue);
    okButton.setEnabled(true);
    
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  

  //******************************************************************************************************
  //** handleGenericObjectListener
  //******************************************************************************************************
  /** Callback from FileSelectWidget */
  
  public void handleGenericObjectListener(Object source, Object o)
  {
    try
    {
      validateInput();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  

  //******************************************************************************************************
  //** itemStateChanged
  //******************************************************************************************************
  /** Unused ItemListener callback */
  
  public void itemStateChanged(ItemEvent e)
  {

  }  
  

  //******************************************************************************************************
  //** valueChanged
  //******************************************************************************************************
  /** Unused ListSelectionListener callback */
  
  public void valueChanged(ListSelectionEvent e)
  {

  }
  

  public Table_Abstract getTable() { return table; }

  
  //******************************************************************************************************
  //** importFile
  //******************************************************************************************************
  /** Imports the user selected file into a new Table and stores it in the database if one is attached */
  
  protected boolean importFile()
  {
    try
    {
    //** Parse the delimiter selection
    boolean commas = false;
    boolean spaces = false;
    try
    {
      commas = (delimiterCombo.getSelectedIndex() == 0);
      spaces = (delimiterCombo.getSelectedIndex() == 1);
    }
    catch (Exception e)
    {
      throw e;
    }
    
    
    //** Begin with a default name for the Table, then override it with the Table editbox if available
    String tableName = messages[29];
    if (database != null) tableName = nameField.getText();      
    
    //** Get the file that the user selected
    String fileName = fileSelect.getFileName();      
    
    //** Open the file to a stream reader
    BufferedReader file = new BufferedReader(new FileReader(fileName));
    
    //** The file must start with a header line
    String line = file.readLine();
    if (line == null) //end of file
    {
      JOptionPane.showMessageDialog(null, messages[30], messages[13], JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    //** For comma-delimited files, reject header lines containing a doubled comma
    try
    {
      if (commas)
      {
        if (Tools_Strings.containsDoubleChar(line, ','))
        {
          JOptionPane.showMessageDialog(null, messages[23], messages[10], JOptionPane.ERROR_MESSAGE);
          return false;
        }
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    
    //** The first line should be a list of delimited headers, tokenize it and build the Table column list
    ArrayList<String> tokens = null;
    if (commas) tokens = Tools_Strings.tokenizer_comma(line, true);
    if (spaces) tokens = Tools_Strings.tokenizer_space(line, false);
    
    System.out.println(messages[25] + Integer.toString(tokens.size()));
    
    ArrayList<String> cName = new ArrayList<>();

    //** Keep track of column names to prevent duplicates for column name lookups
    HashMap<String, String> columnNames = new HashMap<>();

    for (String header : tokens)
    {
      String h = Tools_Strings.removeCrap(header);
      
      //** If the column name begins with a number, prefix it
      if (Tools_Strings.startsWithNumber(h)) h = messages[5] + h;
      
      System.out.println(String.format(messages[28], header, h));
      
      cName.add(h);
      
      //** All tables should have unique column names
      if (columnNames.containsKey(h)) 
      {
        JOptionPane.showMessageDialog(null, messages[17] + h, messages[10], JOptionPane.ERROR_MESSAGE);
        return false;
      }
      
      columnNames.put(h, h);
    } //** eof Table headers
    
  
    
    //** We made it here, so file header looks valid.  Create a Table to hold incoming file data
    table = (Table_Abstract) new Table_Memory();
    table.setName(tableName);
    
    //** Add columns to represent incoming data.
    //** NOTE: This does not support type detection, so we will always have a consistent type across columns
    
    //** Text type if the check box is selected, otherwise double
    boolean textTypeHint = textTypeCheckBox.isSelected();
    DataType dataType = DataType.Double;
    if (textTypeHint) dataType = DataType.Text;
    
    //** Append all import columns with a single underlying data type
    for (int i=0; i<cName.size(); i++)
    {
      String cn = cName.get(i);
      table.column_append(cn, dataType);
    }
    
    //** Append the default, incremental ID column so we can reference 
    //** lines in the original file vs. the rows in the Table if needed
    String columnName = tableName+messages[0];
    boolean columnIsNewToDB = false;
    if (! table.column_exists(columnName)) columnIsNewToDB = true;
    int idCol = table.column_append(columnName, DataType.Int);
    
    //** Create an ID for the first row, this value will be incremented as needed
    int currentRecordID = 1000;
  
    //** Now that we have built up a Table with columns, append data rows here (var line already holds header line)
    line = file.readLine(); // Read the first data line
    while (line != null)
    {
  
      //** Tokenize the line
      ArrayList<String> tokens2 = null;
      if (commas) tokens2 = Tools_Strings.tokenizer_improved(line, ',');
      if (spaces) tokens2 = Tools_Strings.tokenizer_space(line, false);
  
      //** Make sure this line contains data and add it to our Table
      if (tokens2.size() >= cName.size())
      {
        //** Create a new Table record
        int r = table.row_increment();
  
        //** Parse each value in this line
        for (int c=0; c<cName.size(); c++)
        {
            String value = tokens2.get(c);
  
            //** Create a value to store from the string
            String s = "";
            double val = -999999.0;
  
            //** Values that are empty or match messages[27] keep the defaults
            if (value.length() > 0 && !value.equalsIgnoreCase(messages[27]))
            {
                try
                {
                    if (!textTypeHint) val = Double.parseDouble(value);
                    else s = Tools_Strings.removeMostSpecialChars(value);
                }
                catch (Exception e)
                {
                  val = -999999.0;
                  String err = String.format(messages[8],r,c,value);
                  System.out.println(err);
                }
            }
  
            try
            {
                //** Use the correct value types to add to the Table
                if (textTypeHint) table.putString(r,c,s);
                else              table.putDouble(r,c,val);
            }
            catch (Exception e)
            {
              throw e;
            }
  
        } //eof column
  
        //** Set the record ID for this record if we added a new column
        if (columnIsNewToDB) table.putInt(r, idCol, currentRecordID++);
  
      }
      
      //** Read the next line and iterate to the next row 
      line = file.readLine();
    } //eof delimited data
    
    
    //** Close the file stream
    try
    {
      file.close();
      
      //** If a database is attached, store the Table in it
      if (database != null)
      {
        database.addTable(table);
        database.saveTable(table, 0);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    
    } catch (Exception e) 
    {
      ExceptionMonitor.add(e);
      return false;
    }

    return true;
  }

  


  //******************************************************************************************************
  //** runImport
  //******************************************************************************************************
  /** If the header check box is selected, imports the user selected file as a Table.
    * If not, nothing is imported and the dialog is allowed to close */

  protected boolean runImport()
  {
    try
    {
    if (! headerCheckBox.isSelected()) return true;
    
    return importFile();

    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return false;
    }
  } // eof runImport()
  
  
  
  //******************************************************************************************************
  //** actionPerformed
  //******************************************************************************************************
  /** Callback from JButtons */
  
  public void actionPerformed(ActionEvent e)
  {
    try
    {
    if (e.getSource() == cancelButton)
    {
      this.dispose();
      return;
    }
    else if (e.getSource() != okButton)
    {
      return;
    }

    //** If we made it here, the user clicked the ok button
    if (!runImport()) return;
    
    this.dispose();

    }
    catch (Exception e2)
    {
      ExceptionMonitor.add(e2);
    }    
  }
  

  
  
  //*********************************************************************************** 
  //** insertUpdate
  //***********************************************************************************
  /** Called when an edit-box character is inserted */
  
  public void insertUpdate(DocumentEvent e)
  {
    try
    {
    validateInput();
    }
    catch (Exception e2)
    {
      ExceptionMonitor.add(e2);
    }    
  }
  
  
  //*********************************************************************************** 
  //** removeUpdate
  //***********************************************************************************
  /** Called when an edit-box character is deleted */
  
  public void removeUpdate(DocumentEvent e)
  {
    try
    {
    validateInput();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }    
  }
  
  
  //*********************************************************************************** 
  //** changedUpdate
  //***********************************************************************************
  /** Called when an edit-box attribute change is detected */
  
  public void changedUpdate(DocumentEvent e)
  {
    try
    {
    validateInput();
    }
    
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }    
  }
}
