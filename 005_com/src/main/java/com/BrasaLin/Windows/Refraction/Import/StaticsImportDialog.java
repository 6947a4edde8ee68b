package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Import.GridTraceImport;
import com.BrasaLin.Windows.Refraction.AppSession;
import com.BrasaLin.Windows.Shared.CountWidget;
import com.BrasaLin.Windows.Shared.FileSelectWidget;
import com.BrasaLin.Windows.Shared.LabelPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class StaticsImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  //{{{  Variables
  private static final String[] STRINGS;

  protected JButton okButton = new JButton(STRINGS[9]);
  protected JButton cancelButton = new JButton(STRINGS[3]);
  protected FileSelectWidget fileChooser;
  protected AppSession pathWidget = new AppSession(3, AppSession.Kind.Statics);
  protected LabelPanel leftWidget = new LabelPanel(3, STRINGS[7]);
  protected CountWidget rightWidget = new CountWidget(3);
  //}}}

  //{{{  String table
  // Decodes the encoded string table, part by part, with an XOR key
  static
  {
    String[] decoded = new String[12];
    int count = 0;
    String encoded = "";
    int encodedLength = "".length();
    char partLength = '\t';
    int offset = -1;
    outer:
    while (true)
    {
      int key = 88;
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
              mask = 36;
              break;
            case 1:
              mask = 67;
              break;
            case 2:
              mask = 57;
              break;
            case 3:
              mask = 22;
              break;
            case 4:
              mask = 60;
              break;
            case 5:
              mask = 2;
              break;
            default:
              mask = 25;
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
            partLength = '\u000b';
            offset = -1;
            break;
        }
        key = 61;
        offset++;
        part = encoded.substring(offset, offset + partLength);
        mode = 0;
      }
    }
  }
  //}}}

  //{{{  Constructors
  public StaticsImportDialog()
  {
    try
    {
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget main_layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      main_layout.addComponent(pathWidget, 0);
      fileChooser = new FileSelectWidget(false, 3, STRINGS[1], this);
      main_layout.addComponent(fileChooser, 0);

      LinearLayoutWidget pair_layout = main_layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
      pair_layout.addComponent(leftWidget, 10);
      pair_layout.addComponent(rightWidget, 10);

      LinearLayoutWidget button_layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      button_layout.addComponent(okButton, 0);
      button_layout.addComponent(cancelButton, 0);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      button_layout.addStretch(10);

      getContentPane().add(main_layout, STRINGS[5]);
      getContentPane().add(button_layout, STRINGS[4]);

      setModalityType(ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pack();
      setSize(650, getSize().height);
      setTitle(STRINGS[6]);
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();
    }
    catch (Exception e)
    {ExceptionMonitor.add(e);}
  }
  //}}}

  //{{{  isImportable ()
  protected boolean isImportable ()
  {
    try
    {
      if (!pathWidget.isSelectionValid())
        return false;
      if (!Tools_FileSystem.exists_file(fileChooser.getPath()))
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

  //{{{  actionPerformed ()
  @Override
  public void actionPerformed (ActionEvent event)
  {
    try
    {
      if (event.getSource() == okButton)
      {
        if (!isImportable())
          return;

        ActionQueue queue = new ActionQueue();
        GridTraceImport action = new GridTraceImport();
        String project_path = SharedApplicationData.staticsProjectPath();
        action.parameters.string_put(STRINGS[11], project_path);
        action.parameters.string_put(STRINGS[10], pathWidget.getPath());
        action.parameters.string_put(STRINGS[0], leftWidget.getValue());
        action.parameters.string_put(STRINGS[2], rightWidget.getValue());
        action.parameters.string_put(STRINGS[8], fileChooser.getPath());
        queue.enqueue(action);
        dispose();
      }

      if (event.getSource() == cancelButton)
      {
        dispose();
        return;
      }
    }
    catch (Exception e)
    {ExceptionMonitor.add(e);}
  }
  //}}}
}
