/*
 * Shows a modal dialog that collects a name, a datum value and a velocity, and on confirmation
 * writes a computed correction column into both the receiver and the shot tables of the shared
 * RefractionModel. The name is re-checked on every edit, and the OK button stays enabled only
 * while it passes. saveAndApply first persists the inputs to a settings file, resets the running
 * sum and count, and runs computeCorrection on each table. It then divides the sum by the count,
 * optionally subtracts that average from both tables, saves the new column through the JDBC
 * session and appends a record to the model's history.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Shared.ChoiceGroupWidget;

/**
 * The dialog listens to its own buttons and to the name field's document, so every user action is
 * routed back into this class.
 */
public class RefractionCorrectionDialog extends JDialog
  implements GenericObjectListener.Listener, ActionListener, DocumentListener
{
  // texts and settings keys are stored encoded and decoded once when the class is loaded
  private static final String[]    STRINGS;
  
  /**
   * Both blocks fill one shared array: the count returned by the first call is the start index for
   * the second.
   */
  static
  {
    String[] decoded = new String[41];
    // The first chunk length and the key are passed separately for each block; later chunk lengths
    // are read from the data itself.
    int count = decodeBlock("", 5, 113, decoded, 0);
    decodeBlock("", 4, 118, decoded, count);
    STRINGS = decoded;
  }
  
  /**
   * The singleton model supplies the settings directory, both tables and the database session.
   */
  protected RefractionModel        model;
  
  protected JButton                cancelButton                 = new JButton(STRINGS[9]);
  protected JButton                okButton                     = new JButton(STRINGS[22]);
  
  protected JTextField             nameField                    = new JTextField(STRINGS[18]);
  protected JLabel                 statusLabel                  = new JLabel(" ");
  protected JTextField             datumElevationField          = new JTextField(STRINGS[39]);
  protected JTextField             replacementVelocityField     = new JTextField(STRINGS[27]);
  protected JCheckBox              shiftCheckBox                = new JCheckBox(STRINGS[21]);
  
  protected String                 settingsPath;
  protected ParameterTree          settings                     = new ParameterTree();
  protected ChoiceGroupWidget      modeSelector;
  
  /**
   * sum and count collect every value written by computeCorrection across both tables, so
   * averageShift is the mean over receivers and shots together.
   */
  protected double                 sum                          = 0;
  /**
   * count starts at a tiny positive value so that sum / count stays finite when no row is
   * processed: with no rows it is 0 / 1e-40 = 0, and with n rows it is effectively n.
   */
  protected double                 count                        = 1e-40;
  protected double                 averageShift                 = 0;
  
  // each block is a sequence of length-prefixed chunks; the first chunk's length is given separately
  private static int decodeBlock(String data, int firstLength, int key, String[] target, int count)
  {
    // position starts at -1 because the loop increments it before each chunk; from the second
    // chunk on, that increment skips the length character that was just read.
    int length = firstLength;
    int position = -1;
    
    while(true)
    {
      position++;
      char[] chars = data.substring(position, position + length).toCharArray();
      
      for(int index = 0; index < chars.length; index++)
      {
        // Each character is XORed with the block key combined with a mask that depends on its
        // position within the chunk.
        chars[index] = (char)(chars[index] ^ (key ^ maskFor(index)));
      }
      
      target[count++] = new String(chars).intern();
      
      position += length;
      
      // Decoding ends when a chunk reaches the end of the data; otherwise the character right
      // after the chunk gives the next chunk's length.
      if(position >= data.length())
      {
        return count;
      }
      
      length = data.charAt(position);
    }
  }
  
  /**
   * The mask repeats with a period of seven positions and restarts at index 0 in every chunk.
   */
  private static int maskFor(int index)
  {
    switch(index % 7)
    {
      case 0:
        return 85;
      case 1:
        return 19;
      case 2:
        return 97;
      case 3:
        return 27;
      case 4:
        return 38;
      case 5:
        return 97;
      default:
        return 31;
    }
  }
  
  public RefractionCorrectionDialog()
  {
    try
    {
      model = RefractionModel.getInstance();
      
      settingsPath = model.getSettingsDirectory() + STRINGS[32];
      // Settings are read before the fields are filled, so the stored values replace the field
      // defaults; 1000 is used for both numbers when a key is absent.
      settings.read(settingsPath);
      
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      
      GridLayoutWidget panel = mainPanel.createGridLayoutWidget(3, 0);
      int row = 0;
      
      panel.addSimple(row++, new JLabel(STRINGS[38]), nameField);
      panel.addSimple(row++, new JLabel(STRINGS[19]), statusLabel);
      panel.addSimple(row++, new JLabel(STRINGS[25]), datumElevationField);
      panel.addSimple(row++, new JLabel(STRINGS[20]), replacementVelocityField);
      panel.addSimple(row++, new JLabel(" "), shiftCheckBox);

      nameField.setText(settings.string_get(STRINGS[28], STRINGS[26]));
      datumElevationField.setText(Double.toString(settings.double_get(STRINGS[35], 1000)));
      replacementVelocityField.setText(Double.toString(settings.double_get(STRINGS[13], 1000)));
      shiftCheckBox.setSelected(false);
      
      nameField.getDocument().addDocumentListener(this);
      
      modeSelector = new ChoiceGroupWidget(LinearLayoutWidget.Direction.Horizontal,
          STRINGS[29], STRINGS[34], STRINGS[33], STRINGS[36]);
      // Index 1 is preselected; computeCorrection treats index 0 and index 1 as its two
      // alternative adjustments.
      modeSelector.setSelectedIndex(1);
      
      mainPanel.addComponent(modeSelector, 0);
      
      LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      buttonPanel.addStretch(10);
      buttonPanel.addComponent(okButton, 0);
      buttonPanel.addComponent(cancelButton, 0);
      buttonPanel.addStretch(10);

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      
      getContentPane().add(mainPanel, STRINGS[8]);
      getContentPane().add(buttonPanel, STRINGS[0]);

      // With application modality, setVisible(true) blocks until the dialog is closed, so the
      // constructor returns only after OK succeeds or the dialog is cancelled or closed.
      setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pack();
      setSize(getSize().width + 200, getSize().height);
      setTitle(STRINGS[31]);
      setLocationRelativeTo(null);
      
      // Validating once before display sets the status text and OK state for the name loaded from
      // settings.
      validateName();
      
      setVisible(true);
      requestFocus();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return;
    }
    
    return;
  }
  
  /**
   * Checks run in a fixed order and the first failure wins. OK is disabled up front, so every
   * early return leaves it off. A two-character name such as "ab" stops at the length check, while
   * "1abc" passes the first two checks and fails the leading-digit check.
   */
  protected void validateName()
  {
    try
    {
      okButton.setEnabled(false);
      
      String name = nameField.getText();
      
      statusLabel.setText("");
      
      if(name.length() < 3)
      {
        statusLabel.setForeground(Color.red);
        statusLabel.setText(STRINGS[16]);
        return;
      }
      
      if(!Tools_Strings.isAlphaNumeric(name, true, false))
      {
        statusLabel.setForeground(Color.red);
        statusLabel.setText(STRINGS[37]);
        return;
      }
      
      if(Tools_Strings.startsWithNumber(name))
      {
        statusLabel.setForeground(Color.red);
        statusLabel.setText(STRINGS[24]);
        return;
      }
      
      // On success the status label shows, in blue, a preview built from a prefix in STRINGS and
      // the name.
      String sql = STRINGS[10] + name;

      okButton.setEnabled(true);
      statusLabel.setForeground(Color.blue);
      statusLabel.setText(sql);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return;
    }

    return;
  }
  
  @Override
  public void insertUpdate(DocumentEvent arg0)
  {
    try
    {
      validateName();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return;
    }
    
    return;
  }
  
  @Override
  public void removeUpdate(DocumentEvent arg0)
  {
    try
    {
      validateName();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return;
    }
    
    return;
  }
  
  @Override
  public void changedUpdate(DocumentEvent arg0)
  {
    try
    {
      validateName();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return;
    }
    
    return;
  }

  /**
   * Returns null if fetching the session throws. In saveAndApply the call made on that null then
   * throws and is caught there, so the dialog stays open.
   */
  protected JdbcSession getDatabaseConnection()
  {
    JdbcSession databaseConnection = null;

    try
    {
      databaseConnection = RefractionModel.getInstance().getJdbcSession();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return null;
    }

    return databaseConnection;
  }

  @Override
  public void handleGenericObjectListener(Object source, Object data)
  {
    return;
  }
  
  protected boolean computeCorrection(String resultName, double datum, double velocity, Table_Abstract table)
  {
    boolean success = true;    
    // The flag is copied into a local once at entry; later changes to it are not seen inside the
    // loop.
    int breakFlag = ControlFlags.state.breakFlag();
    
    try
    {
      // Each adjustment needs both its mode selected and its column present in the table, so a
      // missing column silently turns it off.
      boolean relative = (modeSelector.getSelectedIndex() == 0) && table.column_exists(STRINGS[6]);
      boolean relocate = (modeSelector.getSelectedIndex() == 1) && table.column_exists(STRINGS[30]);
      
      int valueColumn      = table.column_indexOfColumn(STRINGS[4]);
      int outputColumn     = table.column_append(resultName, DataType.Double);
      // The -9999 placeholders are read only when the matching adjustment is enabled.
      int staticColumn     = -9999;
      int elevationColumn  = -9999;
      
      if(table.column_exists(STRINGS[5]))
      {
        staticColumn = table.column_indexOfColumn(STRINGS[5]);
      }
      
      if(table.column_exists(STRINGS[2]))
      {
        elevationColumn = table.column_indexOfColumn(STRINGS[2]);
      }
      
      for(int row = 0; row < table.row_count(); row++)
      {
        double elevation = table.getDouble(row, valueColumn);
        
        if(breakFlag != 0)
        {
          return relocate;
        }
        
        if(relocate)
        {
          double offset = table.getDouble(row, elevationColumn);
          
          // Only positive offsets are subtracted: with elevation 850 and offset 50 the elevation
          // becomes 800, while an offset of 0 or below leaves it at 850.
          if(offset > 0)
          {
            elevation = elevation - offset;
          }
        }
        
        // With datum 1000, elevation 850 and velocity 1500 this gives 1000 * 150 / 1500 = 100. An
        // elevation above the datum gives a negative value.
        double value = 1000 * (datum - elevation) / velocity;
        
        if(relative)
        {
          value = value + table.getDouble(row, staticColumn);
        }
        
        table.putDouble(row, outputColumn, value);
        
        // Each written row adds 1 to count and its value to sum; the average is taken only after
        // both tables are processed.
        count++;
        sum += value;
        
        if(breakFlag != 0)
        {
          break;
        }
      }
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return false;
    }
    
    return success;
  }
  
  protected boolean applyAverageShift(String resultName, Table_Abstract table)
  {
    boolean success = true;
    int repeatFlag = ControlFlags.state.repeatFlag();
    
    try
    {
      // column_append is called with the same result name that computeCorrection used, and the
      // returned index is the column that gets read and rewritten here.
      int valueColumn  = table.column_append(resultName, DataType.Double);
      int row = 0;
      
      do
      {
        if(row >= table.row_count())
        {
          return success;
        }
        
        double value = table.getDouble(row, valueColumn);
        table.putDouble(row, valueColumn, value - averageShift);
        
        row++;
      }
      while(repeatFlag != 0);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return false;
    }
    
    return success;
  }
  
  protected boolean saveAndApply()
  {
    boolean success = true;
    
    try
    {
      String fieldName = nameField.getText();
      // The column name is a fixed prefix from STRINGS followed by the typed name.
      String resultName = STRINGS[1] + fieldName;
      
      double datumElevation = Tools_Widget.extractDouble(datumElevationField, 5000.0, -20000.0, 20000.0);
      double replacementElevation = Tools_Widget.extractDouble(replacementVelocityField, 3e3, 10, 20000.0);
      
      settings.string_put(STRINGS[7], nameField.getText());
      settings.double_put(STRINGS[11], datumElevation);
      settings.double_put(STRINGS[12], replacementElevation);
      settings.bool_put(STRINGS[40], shiftCheckBox.isSelected());
      
      // Settings are saved before any computation, so the inputs persist even if a later step
      // fails.
      settings.save(settingsPath);
      
      // The reset happens before both tables are processed so that one average covers receivers
      // and shots together.
      sum = 0;
      count = 1e-40;
      
      computeCorrection(resultName, datumElevation, replacementElevation, model.receiverTable());
      computeCorrection(resultName, datumElevation, replacementElevation, model.shotTable());
      
      averageShift = sum / count;
      
      // The average is computed either way, but the shift is subtracted from both tables only when
      // the box is checked.
      if(shiftCheckBox.isSelected())
      {
        applyAverageShift(resultName, model.receiverTable());
        applyAverageShift(resultName, model.shotTable());
      }
      
      // The column is saved after any shift, so the stored values include it.
      getDatabaseConnection().saveColumn(model.receiverTable(), resultName);
      getDatabaseConnection().saveColumn(model.shotTable(), resultName);
      
      History            history                = RefractionModel.current().getHistory();
      
      history.addWithTime(STRINGS[23]);
      history.add(STRINGS[14] + resultName.toUpperCase());
      // The values are cast to float before formatting into the history text.
      history.add(String.format(STRINGS[3], (float)datumElevation));
      history.add(String.format(STRINGS[15], (float)replacementElevation));
      
      if(shiftCheckBox.isSelected())
      {
        history.add(STRINGS[17]);
      }
      
      history.save();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return false;
    }
    
    return success;
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      if(event.getSource() == okButton)
      {
        // A failed save returns without disposing, leaving the dialog open with its inputs so the
        // user can retry or cancel.
        if(!saveAndApply())
        {
          return;
        }
        
        dispose();
        return;
      }
      
      if(event.getSource() == cancelButton)
      {
        dispose();
        return;
      }
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
      return;
    }
    
    return;
  }
  
}
