/*
 * Shows a modal dialog that collects a name, two numbers, a mean option and a mode choice. It then
 * writes a new computed double column into both the receiver and shot tables of the current
 * refraction project. The constructor reads settings from a parameter file in the project
 * directory, builds the form and blocks in setVisible until the dialog is disposed. Every edit to
 * the name re-runs validateName, which controls the OK button. OK calls applyAndSave, which saves
 * the settings, fills the columns through appendCorrectedTimes while summing the values,
 * optionally shifts them by the mean, writes the columns out and logs the run to the project
 * history.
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
import com.BrasaLin.JDBC.TableWriter;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RadioChoiceWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewRefractionDialog
    extends JDialog
    implements GenericObjectListener.Listener, ActionListener, DocumentListener {
  /**
   * Taken from the project singleton in the constructor; applyAndSave uses it for both tables.
   */
  protected RefractionProject project;

  protected JButton cancelButton = new JButton(stringTable[27]);
  protected JButton okButton = new JButton(stringTable[38]);
  protected JTextField nameField = new JTextField(stringTable[35]);
  protected JLabel statusLabel = new JLabel(" ");
  protected JTextField velocityField = new JTextField(stringTable[36]);
  protected JTextField thicknessField = new JTextField(stringTable[24]);
  protected JCheckBox subtractMeanCheckBox =
      new JCheckBox(stringTable[32]);

  /**
   * Built from the project directory in the constructor; it is read there and rewritten by
   * applyAndSave.
   */
  protected String filePath;
  protected ParameterTree parameters = new ParameterTree();
  protected RadioChoiceWidget modeChoice;
  /**
   * valueSum and valueCount accumulate over both appendCorrectedTimes calls of one run, and
   * applyAndSave resets them before each run.
   */
  protected double valueSum = 0;
  /**
   * Starting at 1.0E-40 rather than 0 keeps valueSum / valueCount defined when no row is
   * processed: 0 / 1.0E-40 gives 0, not NaN. After 4 rows the count is 4.0 plus a negligible
   * 1.0E-40.
   */
  protected double valueCount = 1.0E-40;
  /**
   * Set by applyAndSave after both tables are summed, then read by appendMeanCorrectedTimes.
   */
  protected double meanValue = 0;


  public NewRefractionDialog() {
    try {
      project = RefractionProject.getInstance();
      filePath = project.getDirectory() + "" + stringTable[20];
      parameters.read(filePath);

      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget idLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.
          Vertical, 3, null);
      GridLayoutWidget idLayout2 = idLayout.createGridLayoutWidget(3, 0);
      int row = 0;
      idLayout2.addSimple(row++, new JLabel(stringTable[0]), nameField);
      idLayout2.addSimple(row++, new JLabel(stringTable[9]),
                          statusLabel);
      idLayout2.addSimple(row++, new JLabel(stringTable[13]),
                          velocityField);
      idLayout2.addSimple(row++, new JLabel(stringTable[17]),
                          thicknessField);
      idLayout2.addSimple(row++, new JLabel(" "), subtractMeanCheckBox);
      // The name falls back to stringTable[19], and velocity and thickness fall back to 1000, when
      // the parameter file lacks them.
      nameField.setText(parameters.string_get(stringTable[2],
                                              stringTable[19]));
      velocityField.setText(Double.toString(parameters.double_get(
          stringTable[26], 1000.)));
      thicknessField.setText(Double.toString(parameters.double_get(
          stringTable[11], 1000.)));
      subtractMeanCheckBox.setSelected(false);
      // Registered after the initial setText, so the loaded name is checked by the explicit
      // validateName call below.
      nameField.getDocument().addDocumentListener(this);

      modeChoice = new RadioChoiceWidget(LinearLayoutWidget.Direction.Horizontal,
                                              stringTable[29],
                                              stringTable[6],
                                              stringTable[14],
                                              stringTable[10]);

      // Index 1 is the choice that lets appendCorrectedTimes subtract the per-row thickness
      // column.
      modeChoice.setSelectedIndex(1);
      idLayout.addComponent(modeChoice, 0);

      LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.
          Horizontal, 3, null);
      buttonLayout.addStretch(10);
      buttonLayout.addComponent(okButton, 0);
      buttonLayout.addComponent(cancelButton, 0);
      buttonLayout.addStretch(10);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      getContentPane().add(idLayout, stringTable[40]);
      getContentPane().add(buttonLayout, stringTable[22]);

      // With APPLICATION_MODAL, setVisible(true) blocks until dispose, so the constructor returns
      // only after the dialog closes, and requestFocus runs after that.
      setModalityType(ModalityType.APPLICATION_MODAL);

      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      pack();
      // Keeps the packed height but adds 200 pixels of width.
      setSize(getSize().width + 200, getSize().height);
      setTitle(stringTable[15]);
      setLocationRelativeTo(null);
      // Runs before the dialog is shown so the OK button already matches the loaded name.
      validateName();
      setVisible(true);

      requestFocus();
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }


  /**
   * Disables OK first and then checks, in order: at least 3 characters, alphanumeric under the
   * given Tools_Strings flags, and no leading number. The first failure shows a red message and
   * returns with OK still disabled, so "ab" stops at the length check. OK is enabled only when all
   * checks pass, with a blue preview of stringTable[28] followed by the name.
   */
  protected void validateName() {
    try {
      okButton.setEnabled(false);
      String text = nameField.getText();
      statusLabel.setText("");
      if (text.length() < 3) {
        statusLabel.setForeground(java.awt.Color.red);
        statusLabel.setText(stringTable[21]);
        return;
      }
      if (!Tools_Strings.isAlphaNumeric(text, true, false)) {
        statusLabel.setForeground(java.awt.Color.red);
        statusLabel.setText(
            stringTable[4]);
        return;
      }
      if (Tools_Strings.startsWithNumber(text)) {
        statusLabel.setForeground(java.awt.Color.red);
        statusLabel.setText(
            stringTable[12]);
        return;
      }
      String addName = stringTable[28] +
          text;
      okButton.setEnabled(true);
      statusLabel.setForeground(java.awt.Color.blue);
      statusLabel.setText(addName);
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }


  /**
   * All three DocumentListener callbacks revalidate, so typing, deleting and attribute changes all
   * refresh the OK button.
   */
  public void insertUpdate(DocumentEvent e) {
    try {
      validateName();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }


  public void removeUpdate(DocumentEvent e) {
    try {
      validateName();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }


  public void changedUpdate(DocumentEvent e) {
    try {
      validateName();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }


  /**
   * Returns null if the project lookup throws; applyAndSave calls writeColumn directly on the
   * result.
   */
  protected TableWriter getTableWriter() {
    try {
      return RefractionProject.getInstance().getTableWriter();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return null;
    }
  }


  /**
   * Empty body.
   */
  public void handleGenericObjectListener(Object source, Object data) {}


  /**
   * Appends a Double column and fills each row with 1000 * (velocity - time) / thickness, where
   * time is read from column stringTable[18]. Each written value is added to valueSum and
   * valueCount. Returns true after the loop completes and false if an exception is caught.
   */
  protected boolean appendCorrectedTimes(String newColumnName,
                                         double velocity,
                                         double thickness, Table_Abstract table) {
    boolean evenForComputingMeanTimes;
    // Read once before the loop; when it is zero the first row returns before any value is
    // written.
    int signEvaluationCount = RuntimeState.instance.getFlag();
    try {
      // Mode 0, together with the presence of column stringTable[5], makes each row add the value
      // from column stringTable[3].
      boolean hasArrivalTimeColumn =
          modeChoice.getSelectedIndex() == 0 &&
          table.
          column_exists(stringTable[5]);
      // Mode 1, together with the presence of column stringTable[39], makes each row subtract the
      // value from column stringTable[31].
      if (modeChoice.getSelectedIndex() == 1 &&
          table.
          column_exists(stringTable[39])) {
        evenForComputingMeanTimes = true;
      }
      else {
        evenForComputingMeanTimes = false;
      }

      int timeColumn = table.column_indexOfColumn(stringTable[18]);
      int newColumn = table.column_append(newColumnName, DataType.Double);
      // -9999 marks a column that was not found.
      int hasShotColumn = -9999;
      if (table.column_exists(stringTable[3])) {
        hasShotColumn = table.column_indexOfColumn(stringTable[3]);
      }
      int thicknessColumn = -9999;
      if (table.column_exists(stringTable[31])) {
        thicknessColumn = table.column_indexOfColumn(stringTable[31]);
      }
      for (int index = 0; index < table.row_count(); index++) {
        double time1 = table.getDouble(index, timeColumn);
        if (signEvaluationCount == 0) {
          return evenForComputingMeanTimes;
        }
        if (evenForComputingMeanTimes) {
          double thicknessValue = table.getDouble(index, thicknessColumn);
          // Only positive thickness values are subtracted; zero or negative values leave the time
          // unchanged.
          if (thicknessValue > 0) {
            time1 -= thicknessValue;
          }
        }
        // For example, velocity 5000, time1 1000 and thickness 2000 give 1000 * 4000 / 2000 =
        // 2000.
        double time2 = 1000. * (velocity - time1) / thickness;
        if (hasArrivalTimeColumn) {
          double meanValue = table.getDouble(index, hasShotColumn);
          time2 += meanValue;
        }
        table.putDouble(index, newColumn, time2);
        // Every written row counts toward the mean, across both tables.
        valueCount++;
        valueSum += time2;
        if (signEvaluationCount == 0) {
          break;
        }
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return false;
    }
  }


  /**
   * Appends a column named newColumnName, then subtracts meanValue from each row's value in that
   * column and writes the result back; a zero flag stops after the first row.
   */
  protected boolean appendMeanCorrectedTimes(String newColumnName,
                                             Table_Abstract table) {
    int signEvaluationCount = RuntimeState.instance.getFlag();
    try {
      int newColumn = table.column_append(newColumnName, DataType.Double);
      for (int index = 0; index < table.row_count(); index++) {
        double time2 = table.getDouble(index, newColumn);
        time2 -= meanValue;
        table.putDouble(index, newColumn, time2);
        if (signEvaluationCount == 0) {
          break;
        }
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return false;
    }
  }


  /**
   * Returns true only when the settings, the column computation and the history entries all
   * succeed. Any caught exception is recorded and gives false, and actionPerformed then keeps the
   * dialog open.
   */
  protected boolean applyAndSave() {
    try {
      String newColumnName = stringTable[23] +
          nameField.getText();
      // Both numbers are read through Tools_Widget.extractDouble with the three constants passed
      // beside each field.
      double velocity = Tools_Widget.extractDouble(velocityField, 5000.0,
          -20000.0, 20000.0);
      double thickness = Tools_Widget.extractDouble(thicknessField, 3000., 10.,
          20000.);
      try {
        parameters.string_put(stringTable[16], nameField.getText());
        parameters.double_put(stringTable[25], velocity);
        parameters.double_put(stringTable[7], thickness);
        parameters.bool_put(stringTable[33],
                            subtractMeanCheckBox.isSelected());
        // The settings are saved before any table is changed, so they persist even if the
        // computation that follows fails.
        parameters.save(filePath);

        // Reset here because the dialog stays open after a failed run, and a later OK press must
        // not mix old sums into the mean.
        valueSum = 0;
        valueCount = 1.0E-40;
        // Receiver table first, then shot table; both feed one sum, so the mean covers both
        // tables.
        appendCorrectedTimes(newColumnName, velocity, thickness, project.receiverTable());
        appendCorrectedTimes(newColumnName, velocity, thickness,
                     project.shotTable());
        // For example, a sum of 6000 over 3 rows gives a mean of 2000.
        meanValue = valueSum / valueCount;
        // The shift runs only after both tables are summed, because meanValue must include every
        // row.
        if (subtractMeanCheckBox.isSelected()) {
          appendMeanCorrectedTimes(newColumnName, project.receiverTable());
          appendMeanCorrectedTimes(newColumnName, project.shotTable());
        }
      }
      catch (Exception ex) {
        ExceptionMonitor.add(ex);
        return false;
      }
      // Each table's new column is written out through the project's TableWriter.
      getTableWriter().writeColumn(project.receiverTable(), newColumnName);
      getTableWriter().writeColumn(project.shotTable(), newColumnName);
      // Logs a timestamped header, the uppercased column name, velocity and thickness formatted as
      // floats, and a note when the mean was subtracted; history.save runs only after all entries
      // were added.
      History history = RefractionProject.getHistoryProvider().getHistory();
      try {
        history.addWithTime(stringTable[34]);
        history.add(stringTable[1] +
                    newColumnName.toUpperCase());
        history.add(
            String.format(
                stringTable[8],
                (float) velocity));
        history.add(
            String.format(
                stringTable[37],
                (float) thickness));
        if (subtractMeanCheckBox.isSelected()) {
          history.add(stringTable[30]
              );
        }
      }
      catch (Exception ex) {
        ExceptionMonitor.add(ex);
        return false;
      }
      history.save();
      return true;
    }
    catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    return false;
  }


  /**
   * OK disposes only after a successful applyAndSave, leaving the dialog open for correction
   * otherwise; Cancel disposes without touching the tables.
   */
  public void actionPerformed(ActionEvent ev) {
    try {
      if (ev.getSource() == okButton) {
        if (applyAndSave()) {
          dispose();
        }
        return;
      }
      if (ev.getSource() == cancelButton) {
        dispose();
        return;
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

// Encoded strings, decoded once when the class is loaded
   private static final String[] stringTable;

   static {
      // Sized for 41 entries, matching indices 0 to 40 used above. The text is read as chunks,
      // each preceded by a character giving its length. Every character is XORed with key ^ mask,
      // where the mask cycles through seven values by index % 7. The result is interned and stored
      // in order.
      String[] decoded = new String[41];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      // The first chunk's length is given here rather than read from the text.
      char chunkLength = '\f';
      int position = -1;
      outer:
      while (true) {
         int key = 34;
         position++;
         String chunk = encoded.substring(position, position + chunkLength);
         int mode = -1;
         while (true) {
            char[] chars = chunk.toCharArray();
            for (int index = 0; index < chars.length; index++) {
               int mask;
               switch (index % 7) {
               case 0:
                  mask = 92;
                  break;
               case 1:
                  mask = 8;
                  break;
               case 2:
                  mask = 53;
                  break;
               case 3:
                  mask = 25;
                  break;
               case 4:
                  mask = 57;
                  break;
               case 5:
                  mask = 39;
                  break;
               default:
                  mask = 10;
                  break;
               }
               // Each character is XORed with the key combined with its position mask.
               chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            String value = new String(chars).intern();
            switch (mode) {
            case 0:
               decoded[count++] = value;
               // Skips past the chunk; if text remains, the next character gives the next chunk's
               // length.
               if ((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  break;
               }
               // The final field is assigned once, when the second block ends.
               stringTable = decoded;
               break outer;
            default:
               decoded[count++] = value;
               if ((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  continue outer;
               }
               // Resets to the second block, whose first chunk is 10 characters long.
               encoded = "";
               encodedLength = "".length();
               chunkLength = '\n';
               position = -1;
               break;
            }
            // the second block is decoded with its own key
            key = 7;
            // Skips the length position before cutting the chunk, as the outer loop does.
            position++;
            chunk = encoded.substring(position, position + chunkLength);
            mode = 0;
         }
      }
   }
}
