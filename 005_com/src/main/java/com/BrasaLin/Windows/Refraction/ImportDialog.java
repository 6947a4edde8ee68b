/*
 * Shows a modal dialog where the user chooses a directory and a list of trace files, and records
 * whether OK was pressed. Callers build it, then call showDialog, which blocks until a button
 * disposes the dialog, and then read accepted, getFilePath and getSelectedFiles. importFiles drops
 * selected files that are already listed in the project's file table, comparing directory plus
 * name without regard to case, and files Segy rejects. It hands the rest to the project as a
 * SegyImportAction. If none remain it shows an error message and returns false. Exceptions go to
 * ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.SegyImportAction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** A dialog for importing Segy seismic traces files to a project. */
public class ImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  protected RefractionContext project;
  protected FileSelectWidget fileChooser;
  protected FileListPanel fileList;
  protected JButton okButton;
  protected JButton cancelButton;

  /**
   * Set to true only by the OK button, and reset to false each time showDialog runs.
   */
  public boolean accepted;

  private static final String[] STRINGS;

  static
  {
    String[] table = new String[14];
    int count = 0;
    String data = "";
    int length = data.length();
    char chunkLength = '\b';
    int index = -1;
    int key = 85;
    boolean lastPart = false;
    while (true)
    {
      index++;
      char[] chars = data.substring(index, index + chunkLength).toCharArray();
      for (int pos = 0; pos < chars.length; pos++)
      {
        int mask;
        switch (pos % 7)
        {
          case 0:
            mask = 75;
            break;
          case 1:
            mask = 104;
            break;
          case 2:
            mask = 54;
            break;
          case 3:
            mask = 55;
            break;
          case 4:
            mask = 2;
            break;
          case 5:
            mask = 50;
            break;
          default:
            mask = 76;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
      }
      table[count++] = new String(chars).intern();
      if ((index += chunkLength) < length)
      {
        chunkLength = data.charAt(index);
        continue;
      }
      if (lastPart) break;
      // The table is stored in two parts with different keys.
      data = "";
      length = data.length();
      chunkLength = '\u001c';
      index = -1;
      key = 20;
      lastPart = true;
    }
    STRINGS = table;
  }

  /** Creates a seismic trace import dialog. */
  public ImportDialog()
  {
    super();
    okButton = new JButton(STRINGS[9]);
    cancelButton = new JButton(STRINGS[13]);

    accepted = false;

    try
    {
      project = RefractionContext.getInstance();

      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget vert = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      // The dialog listens to the chooser, but handleGenericObjectListener ignores every event.
      fileChooser = new FileSelectWidget(false, false, 3, STRINGS[6], this);
      vert.addComponent(fileChooser, 0);
      fileList = new FileListPanel(STRINGS[1]);
      vert.addComponent(fileList, 10);

      LinearLayoutWidget hori = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      hori.addComponent(okButton, 0);
      hori.addComponent(cancelButton, 0);
      hori.addStretch(10);
      
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      getContentPane().add(vert, STRINGS[4]);
      getContentPane().add(hori, STRINGS[2]);

      setModalityType(ModalityType.APPLICATION_MODAL);
      // Closing the window hides the dialog without touching accepted, so it stays false, as with
      // Cancel.
      setDefaultCloseOperation(HIDE_ON_CLOSE);
      // Sizes the dialog to its widgets' preferred sizes, unlike the fixed size used in
      // FileSelectionDialog.
      pack();
      setTitle(STRINGS[7]);

      setLocationRelativeTo(null);
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
    }
  }

  public ArrayList<String> getSelectedFiles()
  {
    return fileList.getFiles();
  }

  public String getFilePath()
  {
    return fileChooser.getPath();
  }

  /** Shows the dialog. */
  public void showDialog()
  {
    try
    {
      // Cleared first so that a true from an earlier showing cannot be read after this one is
      // cancelled.
      accepted = false;
      // For this modal dialog, setVisible blocks until OK or Cancel disposes it, so accepted is
      // final once showDialog returns.
      setVisible(true);
      requestFocus();
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
    }
  }

  public void handleGenericObjectListener(Object source, Object data)
  {

  }

  /** Imports the selected seismic trace files. */
  protected boolean importFiles()
  {
    // Read once before the loop, and the same flag value applies to every selected file.
    String sessionFlag = AppSession.DebugFlags.currentFlag();
    try
    {
      SegyImportAction segyImportAction = new SegyImportAction();
      String dir = fileChooser.getPath();
      ArrayList<String> names = getSelectedFiles();
      // The chosen directory goes into the action's parameters under the key STRINGS[8].
      segyImportAction.params.string_put(STRINGS[8], dir);

      ArrayList<String> allowedNames = new ArrayList<String>();
      for (String name : names)
      {
        boolean alreadyExists = false;

        // Only process files that haven't already been imported.
        {
          // Read the table containing the imported file name paths, search it, and ignore the
          // current file if it is already in the list.
          String tableFile = RefractionContext.getInstance().projectPath() + "";
          // The table is read again for every selected name, so its cost grows with the number of
          // files.
          Table_Abstract filesTable = Table_Memory.readTable(tableFile, STRINGS[10]);

          int nameIndex = filesTable.column_indexOfColumn(STRINGS[3]);
          int dirIndex = filesTable.column_indexOfColumn(STRINGS[5]);
          // Without a session flag no file is imported.
          if (sessionFlag == null) break;
          for (int rowIndex = 0; rowIndex < filesTable.row_count(); ++rowIndex)
          {
            // The directory and name are joined with no separator. For example, a stored directory
            // "C:/data/" and name "a.sgy" give "C:/data/a.sgy", which matches a selected
            // "c:/data/A.SGY". A directory stored without a trailing separator never matches.
            String otherName = filesTable.getString(rowIndex, dirIndex) + "";
            otherName += filesTable.getString(rowIndex, nameIndex);

            boolean isMatch = otherName.equalsIgnoreCase(name);
            if (sessionFlag != null)
            {
              if (isMatch) alreadyExists = true;
            }
          }
        }

        // Skip files that are already imported or that Segy can't read.
        {
          // Segy opens every name, including names already found in the table.
          Segy segyImporter = new Segy();
          segyImporter.setFileName(name, true);
          if (!segyImporter.isFileOK() || alreadyExists) continue;
        }

        allowedNames.add(name);
      }

      // Reached when every file was filtered out, the selection was empty, or the missing session
      // flag ended the loop.
      if (allowedNames.size() < 1)
      {
        JOptionPane.showMessageDialog(null, STRINGS[12],
                                      STRINGS[11],
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }

      // Only the filtered names are passed on, under the key STRINGS[0].
      segyImportAction.params.stringList_put(STRINGS[0], allowedNames);
      project.runAction(segyImportAction);
    }
    catch (Exception err)
    {
      // Any failure while reading the table, checking files or running the action returns false. A
      // true return only means the action was handed to the project.
      ExceptionMonitor.add(err);
      return false;
    }
    return true;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // OK records acceptance before disposing. The import itself is not started from this
      // handler.
      if (e.getSource() == okButton)
      {
        accepted = true;
        dispose();
      }
      else if (e.getSource() == cancelButton)
      {
        dispose();
      }
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
    }
  }
}
