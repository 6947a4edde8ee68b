/*
 * Shows a modal dialog that writes a filtered copy of a SEG-Y file, keeping the traces whose
 * chosen header field falls within a min/max range. The constructor builds the input and output
 * path choosers, the three number fields and the buttons, then shows the dialog. Pressing OK runs
 * applyFilter, which validates both paths and then passes the parsed numbers to
 * Segy.outputHeaderFilteredVersion. The dialog closes only when that call succeeds or when Cancel
 * is pressed. All visible text comes from the static labels array, which is filled once when the
 * class loads, before any dialog exists.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.StringParameterWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyFilterDialog extends JDialog
    implements ActionListener, GenericObjectListener.Listener
{
  protected StringParameterWidget inputChooser;
  protected StringParameterWidget outputChooser;
  protected JTextField fieldIndexField;
  protected JTextField minValueField;
  protected JTextField maxValueField;
  protected JLabel statusLabel;
  protected JButton okButton;
  protected JButton cancelButton;
  
  /**
   * Shared by every instance, and indexed by position in decode order, so the same slot serves as
   * a field default, a caption, a status message or a layout constraint.
   */
  private static final String[] labels;
  
  public SegyFilterDialog()
  {
    fieldIndexField = new JTextField(labels[16]);
    minValueField = new JTextField(labels[15]);
    maxValueField = new JTextField(labels[2]);
    statusLabel = new JLabel("");
    try
    {
      inputChooser = new StringParameterWidget(false, 3, labels[0], this);
      outputChooser = new StringParameterWidget(false, 3, labels[6], this);
      outputChooser.setSaveMode();
      
      LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(0, null);
      mainPanel.addComponent(inputChooser, 0);
      mainPanel.addComponent(outputChooser, 0);
      
      GridLayoutWidget mainSection = mainPanel.createGridLayoutWidget(3, labels[5], 0);
      
      mainSection.addSimple(0, new JLabel(labels[9]), fieldIndexField);
      mainSection.addSimple(1, new JLabel(labels[7]), minValueField);
      mainSection.addSimple(2, new JLabel(labels[8]), maxValueField);
      
      LinearLayoutWidget buttonSection = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      
      okButton = buttonSection.createButton(labels[4], this, 0);
      cancelButton = buttonSection.createButton(labels[14], this, 0);
      buttonSection.addComponent(statusLabel, 10);
      
      // Both labels entries act as the content pane's layout constraints, placing the choosers
      // above and the button row below.
      getContentPane().add(mainPanel, labels[1]);
      getContentPane().add(buttonSection, labels[13]);
      
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      // The value 2 is WindowConstants.DISPOSE_ON_CLOSE, so closing the window frees the dialog
      // just as Cancel does.
      setDefaultCloseOperation(2);
      pack();
      // Keeps the height that pack computed but fixes the width at 850 pixels.
      setSize(850, getSize().height);
      setTitle(labels[17]);
      setLocationRelativeTo(null);
      // Because the dialog is application-modal, this call blocks until the dialog is disposed.
      setVisible(true);
      
      requestFocus();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void handleGenericObjectListener(Object source, Object event) {}
  
  public boolean applyFilter()
  {
    try
    {
      String inputFile = inputChooser.getValue();
      String outputFile = outputChooser.getValue();
      // Red is set before the checks so that any rejection message appears in red; it switches to
      // blue only once every check has passed.
      statusLabel.setForeground(Color.RED);
      if (!Tools_FileSystem.exists_file(inputFile))
      {
        statusLabel.setText(labels[11]);
        return false;
      }
      Segy inputSegy = new Segy();
      
      inputSegy.setFileName(inputFile);
      if (!inputSegy.isFileOK())
      {
        statusLabel.setText(labels[3]);
        return false;
      }
      // An existing output file is refused rather than overwritten.
      if (Tools_FileSystem.exists_file(outputFile))
      {
        statusLabel.setText(labels[12]);
        return false;
      }
      // The comparison ignores case, so paths that differ only in letter case count as the same
      // file.
      if (inputFile.equalsIgnoreCase(outputFile))
      {
        statusLabel.setText(labels[10]);
        return false;
      }
      statusLabel.setForeground(Color.BLUE);
      statusLabel.setText("");
      // Repaints the cleared status at once, since the filter below runs on the event thread and
      // would otherwise delay the repaint.
      statusLabel.paintImmediately(0, 0, 1000, 30);
      
      // The header field index is read with the bounds 1 and 237, while the min and max values
      // share one wide range.
      int fieldIndexValue = Tools_Widget.extractInteger(fieldIndexField, 1, 1, 237);
      int filterMinValue = Tools_Widget.extractInteger(minValueField, 1, -9999999, 999999999);
      int filterMaxValue = Tools_Widget.extractInteger(maxValueField, 1, -9999999, 999999999);
      
      // Users enter a one-based field number, so entering 1 passes index 0.
      inputSegy.outputHeaderFilteredVersion(outputFile, fieldIndexValue - 1, filterMinValue, filterMaxValue);
      
      return true;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    return false;
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      if (event.getSource() == okButton)
      {
        // On failure the dialog stays open with the status message, so the user can correct the
        // inputs.
        if (!applyFilter()) {
          return;
        }
        dispose();
      }
      if (event.getSource() == cancelButton) {
        dispose();
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Fills all 18 slots through two calls, and the second call starts writing at the count the
   * first one returned.
   */
  static
  {
    String[] decoded = new String[18];
    int count = decodeStrings(decoded, 0, "", 15, 118);
    decodeStrings(decoded, count, "", 2, 86);
    labels = decoded;
  }
  
  // Decodes the length-prefixed segments of an encoded string into the target array, returning the new count
  private static int decodeStrings(String[] target, int count, String encoded, int firstLength, int key)
  {
    int length = encoded.length();
    int segmentLength = firstLength;
    int position = -1;
    // Position starts at -1 so that the first increment lands on 0, and each later increment skips
    // the length character that was just read.
    while (true)
    {
      position++;
      char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int mask;
        switch (index % 7)
        {
        case 0: 
          mask = 85; break;
        case 1: 
          mask = 77; break;
        case 2: 
          mask = 71; break;
        case 3: 
          mask = 21; break;
        case 4: 
          mask = 40; break;
        case 5: 
          mask = 42; break;
        default: 
          mask = 112; break;
        }
        // Each character is XORed with key ^ mask, where the mask cycles through seven constants
        // by index % 7, so the same key on the same segment reproduces the original text.
        chars[index] = (char)(chars[index] ^ (key ^ mask));
      }
      target[count++] = new String(chars).intern();
      position += segmentLength;
      if (position >= length) {
        return count;
      }
      // The character after each segment holds the length of the next segment, read as its numeric
      // char value.
      segmentLength = encoded.charAt(position);
    }
  }
}
