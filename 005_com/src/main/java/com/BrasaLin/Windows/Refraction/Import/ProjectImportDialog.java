package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.ProjectImportRequest;
import com.BrasaLin.Windows.Refraction.AppSession;
import com.BrasaLin.Windows.Shared.CountWidget;
import com.BrasaLin.Windows.Shared.FileSelectWidget;
import com.BrasaLin.Windows.Shared.LabelPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ProjectImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  //{{{  Variables
  private static final String[] STRINGS;

  protected JButton okButton = new JButton(STRINGS[5]);
  protected JButton cancelButton = new JButton(STRINGS[9]);
  protected AppSession pathWidget = new AppSession(3, AppSession.Kind.Statics);
  protected FileSelectWidget fileChooser = new FileSelectWidget(true, false, 2, STRINGS[2], this);
  protected JTextField nameField = new JTextField("");
  protected LabelPanel leftWidget = new LabelPanel(3, STRINGS[0]);
  protected CountWidget rightWidget = new CountWidget(3);
  public ProjectImportRequest importRequest = null;
  //}}}

  //{{{  String table
  // Decodes the encoded string table, part by part, with an XOR key
  static
  {
    String[] decoded = new String[14];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char partLength = '\u0011';
    int offset = -1;
    outer:
    while (true)
    {
      int key = 29;
      offset++;
      String part = encoded.substring(offset, offset + partLength);
      int mode = -1;
      while (true)
      {
        char[] chars = part.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 59;
              break;
            case 1:
              mask = 1;
              break;
            case 2:
              mask = 106;
              break;
            case 3:
              mask = 43;
              break;
            case 4:
              mask = 86;
              break;
            case 5:
              mask = 20;
              break;
            default:
              mask = 69;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        switch (mode)
        {
          case 0:
            decoded[count++] = value;
            if ((offset += partLength) < encodedLength)
            {
              partLength = encoded.charAt(offset);
              break;
            }
            STRINGS = decoded;
            break outer;
          default:
            decoded[count++] = value;
            if ((offset += partLength) < encodedLength)
            {
              partLength = encoded.charAt(offset);
              continue outer;
            }
            encoded = "";
            encodedLength = "".length();
            partLength = '\u0005';
            offset = -1;
            break;
        }
        key = 37;
        offset++;
        part = encoded.substring(offset, offset + partLength);
        mode = 0;
      }
    }
  }
  //}}}

  //{{{  Constructors
  public ProjectImportDialog()
  {
    try
    {
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget main_layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      main_layout.addComponent(pathWidget, 0);

      LinearLayoutWidget pair_layout = main_layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
      pair_layout.addComponent(leftWidget, 10);
      pair_layout.addComponent(rightWidget, 10);

      main_layout.addComponent(fileChooser, 0);
      main_layout.addHorzPair(new JLabel(STRINGS[11]), 0, nameField, 10);

      LinearLayoutWidget button_layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      button_layout.addComponent(okButton, 0);
      button_layout.addComponent(cancelButton, 0);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      button_layout.addStretch(10);

      getContentPane().add(main_layout, STRINGS[1]);
      getContentPane().add(button_layout, STRINGS[12]);
      setModalityType(ModalityType.APPLICATION_MODAL);

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      setSize(650, 400);
      setTitle(STRINGS[8]);
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();
      canImport();
    }
    catch (Exception e)
    {ExceptionMonitor.add(e);}
  }
  //}}}

  //{{{  reveal()
  public void reveal ()
  {
    try
    {
      setVisible(true);
      requestFocus();
      canImport();
    }
    catch (Exception e)
    {ExceptionMonitor.add(e);}
  }
  //}}}

  //{{{  canImport ()
  protected boolean canImport ()
  {
    try
    {
      if (!pathWidget.isSelectionValid())
        return false;
      String total_path = fileChooser.getPath();
      if (!Tools_FileSystem.exists_path(total_path))
        return false;
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
      return false;
    }
  }
  //}}}

  //{{{  handleGenericObjectListener ()
  public void handleGenericObjectListener (Object sender, Object reason)
  {
  }
  //}}}

  //{{{  getSourcePath ()
  public String getSourcePath ()
  {
    return pathWidget.getPath();
  }
  //}}}

  //{{{  actionPerformed ()
  @Override
  public void actionPerformed (ActionEvent event)
  {
    try
    {
      if (event.getSource() == okButton)
      {
        if (!canImport())
          return;

        importRequest = new ProjectImportRequest();
        String project_path = SharedApplicationData.staticsProjectPath();
        importRequest.parameters.string_put(STRINGS[7], nameField.getText());
        importRequest.parameters.string_put(STRINGS[4], project_path);
        importRequest.parameters.string_put(STRINGS[3], pathWidget.getPath());
        importRequest.parameters.string_put(STRINGS[6], leftWidget.getValue());
        importRequest.parameters.string_put(STRINGS[10], rightWidget.getValue());
        importRequest.parameters.string_put(STRINGS[13], fileChooser.getPath());
        dispose();
      }

      if (event.getSource() == cancelButton)
      {
        importRequest = null;
        dispose();
        return;
      }
    }
    catch (Exception e)
    {ExceptionMonitor.add(e);}
  }
  //}}}
}
