/*
 * Asks the user for the Echos user name through a modal dialog and stores the answer in the shared
 * application data. A static block first fills the two-entry string table that supplies the
 * dialog's label and title. The text field is pre-filled with the stored name, so confirming
 * without edits keeps it.
 */
package com.BrasaLin.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EchosUserPrompt
{
  private static final String[] STRINGS;

  // Decodes the packed string table.
  static
  {
    String[] decoded = new String[2];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\r';
    int position = -1;
    decode:
    while (true)
    {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int charIndex = 0;
      while (true)
      {
        if (chars.length <= charIndex)
        {
          decoded[count++] = new String(chars).intern();
          // The character just past each chunk gives the next chunk's length; the position
          // increment at the top of the loop skips over it.
          if ((position += chunkLength) < packedLength)
          {
            chunkLength = packed.charAt(position);
            break;
          }
          STRINGS = decoded;
          break decode;
        }
        int key;
        switch (charIndex % 7)
        {
          case 0:
            key = 71;
            break;
          case 1:
            key = 49;
            break;
          case 2:
            key = 123;
            break;
          case 3:
            key = 93;
            break;
          case 4:
            key = 57;
            break;
          case 5:
            key = 96;
            break;
          default:
            key = 84;
            break;
        }
        // Each character is XORed with 92 combined with a key that cycles every seven positions;
        // for example, index 8 uses key 49, so the mask is 109.
        chars[charIndex] = (char) (chars[charIndex] ^ (92 ^ key));
        charIndex++;
      }
    }
  }

  public static void promptEchosUser()
  {
    try
    {
      JLabel label = new JLabel(STRINGS[0]);
      String current = SharedApplicationData.singleton().getEchosUser();

      JPanel panel = new JPanel(new GridLayout(1, 2, 10, 10));
      panel.setPreferredSize(new Dimension(400, 50));

      JTextField field = new JTextField(current);

      panel.add(label);
      panel.add(field);
      // Option type 2 is OK/Cancel and message type -1 is plain. Only a result of 0 (OK) saves the
      // name, so Cancel or closing the dialog leaves the stored name unchanged.
      int r = JOptionPane.showConfirmDialog(null, panel, STRINGS[1],
        2, -1);
      if (r == 0) {
        // The text is saved as typed, even if empty. EchosLibrary.initialize reads it back and
        // rejects an empty name.
        String userName = field.getText();
        SharedApplicationData.singleton().setEchosUser(userName);
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

}
