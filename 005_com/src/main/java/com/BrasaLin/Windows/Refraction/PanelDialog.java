package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class PanelDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, RefractionPanel.Listener
{
  protected RefractionPanel panel;
  protected int status;

  private static final String[] STRINGS;

  static
  {
    String[] table = new String[3];
    int count = 0;
    String data = "";
    int length = data.length();
    char chunkLength = '\u0006';
    int index = -1;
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
            mask = 15;
            break;
          case 1:
            mask = 37;
            break;
          case 2:
            mask = 38;
            break;
          case 3:
            mask = 109;
            break;
          case 4:
            mask = 19;
            break;
          case 5:
            mask = 43;
            break;
          default:
            mask = 79;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (87 ^ mask));
      }
      table[count++] = new String(chars).intern();
      if ((index += chunkLength) < length)
      {
        chunkLength = data.charAt(index);
        continue;
      }
      break;
    }
    STRINGS = table;
  }

public PanelDialog(boolean secondDataSetNeeded, boolean isRf)
{
  super();
  status = 0;

  try
  {
    panel = new RefractionPanel(secondDataSetNeeded, this, isRf);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(panel, STRINGS[0]);

    setModalityType(ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    setSize(650, 750);
    setTitle(STRINGS[2]);
    setLocationRelativeTo(null);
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

@Override
public void actionPerformed(ActionEvent e)
{

}

@Override
public void onComplete(RefractionPanel source)
{
  try
  {
    System.out.println(STRINGS[1]);
    dispose();
  }
  catch (Exception err)
  {
    ExceptionMonitor.add(err);
  }
}

@Override
public void onCancel(RefractionPanel source)
{
  try
  {
    dispose();
  }
  catch (Exception err)
  {
    ExceptionMonitor.add(err);
  }
}
}
