/*
 * Builds and at once shows a modal dialog where the user picks a directory and a list of files,
 * with a validation panel, a row holding the label and count widgets, and OK and Cancel buttons.
 * The constructor lays the widgets out in linear layouts and starts the path in a subdirectory of
 * the application home directory. Because the dialog is modal, the constructor does not return
 * until a button or the window close disposes it. isReady reports whether the validation panel
 * accepts its state and at least one file is listed. Exceptions go to ExceptionMonitor rather than
 * to the caller.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.CountWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Shared.FileSelectWidget;
import com.BrasaLin.Windows.Shared.LabelPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

/** A dialog for selecting seismic trace files. */
public class FileSelectionDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  protected JButton okButton;
  protected JButton cancelButton;
  protected FileSelectWidget pathField;
  protected AppSession validationPanel;
  protected FileListPanel fileList;
  protected LabelPanel labelPanel;
  protected CountWidget checkboxPanel;

  /**
   * Holds the button labels, title, layout positions and other text, each looked up by a fixed
   * index.
   */
  private static final String[] STRINGS;

  static
  {
    String[] table = new String[9];
    int count = 0;
    String data = "";
    int length = data.length();
    char chunkLength = '5';
    int index = -1;
    int key = 120;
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
            mask = 49;
            break;
          case 1:
            mask = 62;
            break;
          case 2:
            mask = 68;
            break;
          case 3:
            mask = 13;
            break;
          case 4:
            mask = 106;
            break;
          case 5:
            mask = 6;
            break;
          default:
            mask = 95;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (key ^ mask));
      }
      table[count++] = new String(chars).intern();
      // The character just after a chunk holds the next chunk's length, and the index++ at the top
      // of the loop steps past that length character.
      if ((index += chunkLength) < length)
      {
        chunkLength = data.charAt(index);
        continue;
      }
      if (lastPart) break;
      // The table is stored in two parts with different keys.
      data = "";
      length = data.length();
      chunkLength = '\u001b';
      index = -1;
      key = 63;
      lastPart = true;
    }
    STRINGS = table;
  }

  /** Creates the file selection dialog. */
  public FileSelectionDialog()
  {
    super();
    okButton = new JButton(STRINGS[3]);
    cancelButton = new JButton(STRINGS[6]);
    // These widgets are built before the try block, so the fields are set even if the layout code
    // below throws.
    validationPanel = new AppSession(3, AppSession.DebugFlags.Statics);
    fileList = new FileListPanel(STRINGS[1]);
    labelPanel = new LabelPanel(3, STRINGS[2]);
    checkboxPanel = new CountWidget(3);

    try
    {
      getContentPane().setLayout(new BorderLayout());

      LinearLayoutWidget vert = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      vert.addComponent(validationPanel, 0);
      // The default path is a subdirectory of the application's home directory.
      String defaultDir = SharedApplicationData.singleton().homeSubDirectory(STRINGS[4]);

      // The dialog listens to the path widget, but handleGenericObjectListener ignores every
      // event.
      pathField = new FileSelectWidget(true, 3, STRINGS[7], this);
      pathField.setPath(defaultDir);
      vert.addComponent(pathField, 0);
      LinearLayoutWidget hori = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
      hori.addComponent(labelPanel, 10);
      hori.addComponent(checkboxPanel, 10);
      vert.addComponent(fileList, 10);
      LinearLayoutWidget btnSection = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

      btnSection.addComponent(okButton, 0);
      btnSection.addComponent(cancelButton, 0);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      btnSection.addStretch(10);

      // STRINGS[5] and STRINGS[8] act as BorderLayout constraints, so they must be valid
      // BorderLayout position names.
      getContentPane().add(vert, STRINGS[5]);
      getContentPane().add(btnSection, STRINGS[8]);

      // Modality must be set before setVisible, and because of it the setVisible call below blocks
      // the constructor until the dialog is disposed.
      setModalityType(ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      setSize(650, 700);
      setTitle(STRINGS[0]);
      setLocationRelativeTo(null);

      setVisible(true);
      requestFocus();
    }
    catch (Exception err)
    {
      ExceptionMonitor.add(err);
    }
  }

  protected boolean isReady()
  {
    try
    {
      // Returns false when validation fails, when the list is empty, or when either check throws.
      if (!validationPanel.isValid()) return false;
      ArrayList<String> files = fileList.getFiles();
      if (files.size() < 1) return false;
      return true;
    }
    catch (Exception exc)
    {
      ExceptionMonitor.add(exc);
    }
    return false;
  }

  public void handleGenericObjectListener(Object source, Object data)
  {
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Both buttons only dispose the dialog, so no choice is recorded for the caller.
      if (e.getSource() == okButton)
      {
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
