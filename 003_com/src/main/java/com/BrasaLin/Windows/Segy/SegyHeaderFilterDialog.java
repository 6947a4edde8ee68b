/*
 * Modal dialog that writes a filtered copy of a SEG-Y file, using an input path, an output path, a
 * header index and a first and last value entered by the user. The constructor builds the layout
 * and shows the dialog. The OK button runs saveFilteredCopy, which checks the inputs in a set
 * order and hands the work to Segy.outputHeaderFilteredVersion. The dialog closes only when that
 * succeeds; any failed check leaves it open with a red status message.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooser;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyHeaderFilterDialog extends JDialog implements ActionListener,
    GenericObjectListener.Listener
{
  protected FileChooser           inputFileChooser;
  protected FileChooser           outputFileChooser;
  protected JTextField            headerIndexField              = new JTextField(strings[1]);
  protected JTextField            firstValueField               = new JTextField(strings[5]);
  protected JTextField            lastValueField                = new JTextField(strings[10]);

  protected JLabel                statusLabel                   = new JLabel("");
  protected JButton               okButton;
  protected JButton               cancelButton;
  
//---------------
// GUI Widgets
  
  public SegyHeaderFilterDialog()
  {
    try
    {
      inputFileChooser      = new FileChooser(false, 3, strings[8], this);
      outputFileChooser      = new FileChooser(false, 3, strings[13], this);
      outputFileChooser.initialize();
      
      LinearLayoutWidget mainPanel = LinearLayoutWidget.vert(0, null);
        mainPanel.addComponent(inputFileChooser, 0);
        mainPanel.addComponent(outputFileChooser, 0);
        
        GridLayoutWidget filterPanel = mainPanel.createGridLayoutWidget(3, strings[4], 0);
          filterPanel.addSimple(0, new JLabel(strings[3]), headerIndexField);
          filterPanel.addSimple(1, new JLabel(strings[12]), firstValueField);
          filterPanel.addSimple(2, new JLabel(strings[7]), lastValueField);
      
      LinearLayoutWidget buttonsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
        okButton      = buttonsPanel.createButton(strings[9], this, 0);
        cancelButton  = buttonsPanel.createButton(strings[14], this, 0);
        buttonsPanel.addComponent(statusLabel, 10);

      // The main panel and the button row are placed in the content pane with layout constraints
      // taken from the string table.
      getContentPane().add(mainPanel, strings[2]);
      getContentPane().add(buttonsPanel, strings[6]);
  
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pack();
      // The width is fixed at 850 after pack, so the dialog keeps only the packed height.
      setSize(850, getSize().height);
      setTitle(strings[16]);
      setLocationRelativeTo(null);
      // Because the dialog is application-modal, setVisible blocks here until the dialog is
      // disposed, so requestFocus runs only after it closes.
      setVisible(true);
      requestFocus();
    }
    
    catch (Exception e) {ExceptionMonitor.add(e);}
  }
  
//--------------------------
// Utilities
  
  @Override public void handleGenericObjectListener(Object source, Object message)   { }
  
//--------------------------
// Local utilities
  
  public boolean saveFilteredCopy()
  {
    try
    {
      String inputFileName = inputFileChooser.getPath();
      String outputFileName = outputFileChooser.getPath();
      
      // Red is set before the checks so every failure message below shows in red; it switches to
      // blue only once all checks pass.
      statusLabel.setForeground(Color.RED);
      
      if (!Tools_FileSystem.exists_file(inputFileName)) 
      {    
        statusLabel.setText(strings[17]);
        return false;
      }
      
      // The input must exist and be readable by Segy before the output path is examined.
      Segy segy = new Segy();
      segy.setFileName(inputFileName); 
      if (!segy.isFileOK()) 
      {    
        statusLabel.setText(strings[0]);
        return false;
      }
      
      // An existing output file is never overwritten; the user must choose a new name.
      if (Tools_FileSystem.exists_file(outputFileName)) 
      {
        statusLabel.setText(strings[15]);
        return false;
      }
      
      // The comparison ignores letter case, so it also rejects names that differ only in case,
      // which the existence check above may not catch.
      if (inputFileName.equalsIgnoreCase(outputFileName))
      {
        statusLabel.setText(strings[11]);
        return false;
      }
      
      statusLabel.setForeground(Color.BLUE);
      statusLabel.setText("");
      // The cleared label is repainted at once because the write below runs on the event thread
      // and would otherwise delay the repaint.
      statusLabel.paintImmediately(0, 0, 1000, 30);
      
      // The header index is limited to 1..237 and is passed on minus one, so entering 5 sends
      // index 4 to the filter.
      int headerIndex   = Tools_Widget.extractInteger(headerIndexField, 1, 1, 237);
      int firstValue    = Tools_Widget.extractInteger(firstValueField, 1, -9999999, 999999999);
      int lastValue     = Tools_Widget.extractInteger(lastValueField, 1, -9999999, 999999999);
      segy.outputHeaderFilteredVersion(outputFileName, headerIndex - 1, firstValue, lastValue);
      return true;
    }
    catch (Exception e) {ExceptionMonitor.add(e); return false;}
  }
  
//---------------
// GUI-widget handler
  
  @Override
  public void actionPerformed(ActionEvent ae)
  {
    try
    {
      // OK closes the dialog only when the save succeeds; on failure it returns and the status
      // message stays visible.
      if (ae.getSource() == okButton) {if (saveFilteredCopy()) dispose(); else return;}
      if (ae.getSource() == cancelButton) {dispose(); return;}
    }
    catch(Exception e) {ExceptionMonitor.add(e);}
  }// end of actionPerformed
  
  /**
   * Filled once when the class loads: the second decodeBlob call continues writing at the index
   * returned by the first.
   */
  private static final String[] strings;
  static {
    String[] tmpStrings = new String[18];
    int count = decodeBlob(tmpStrings, 0, "", '#', 21);
    decodeBlob(tmpStrings, count, "", '\u001f', 45);
    strings = tmpStrings;
  }

  // Builds string table entries from an encoded blob of length-prefixed chunks
  private static int decodeBlob(String[] target, int count, String blob, char firstLength, int key)
  {
    int[] mask = {21, 50, 35, 92, 3, 23, 57};
    int chunkLength = firstLength;
    int position = 0;
    while (true)
    {
      char[] chars = blob.substring(position, position + chunkLength).toCharArray();
      for (int j = 0; j < chars.length; j++)
        chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
      target[count++] = new String(chars).intern();
      position += chunkLength;
      if (position >= blob.length())
        return count;
      chunkLength = blob.charAt(position);
      position++;
    }
  }

}
