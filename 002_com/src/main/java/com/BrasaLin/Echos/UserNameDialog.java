/*
 * Asks for the Echos user name in a modal OK/Cancel dialog filled in with the currently stored
 * name, and saves the edited text to the shared application data only when OK is pressed. The
 * label and title come from a string table built when the class loads. EchoFormatter.initialize
 * calls this when the stored name is empty and then reads the stored name again.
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

/** The <i>UserNameDialog</i> is a simple
 *  dialog that lets a user name himself.
 * 
 * @see com.SoldeBex.Shared.SharedApplicationData SharedApplicationData
 */

public class UserNameDialog {

  private static final String[] strings;

  // decodes the length-prefixed, xor-masked chunks of the encoded text
  static {
    String[] decoded = new String[2];
    int count = 0;
    String encoded = "";
    int length = encoded.length();
    // The first chunk is 13 characters long; each later chunk's length is the character just after
    // the previous chunk, which pos steps over.
    int chunkLength = '\r';
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int mask;
        switch (k % 7) {
          case 0: mask = 99; break;
          case 1: mask = 127; break;
          case 2: mask = 75; break;
          case 3: mask = 101; break;
          case 4: mask = 7; break;
          case 5: mask = 17; break;
          default: mask = 31; break;
        }
        // The key repeats every 7 characters; for k = 0 it is 95 ^ 99 = 60.
        chars[k] = (char) (chars[k] ^ (95 ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < length) {
        chunkLength = encoded.charAt(pos);
      } else {
        break;
      }
    }
    strings = decoded;
  }

  /** Prompt the user to enter his name.
   * The name will be saved.
   */
  public static void promptUserName()
    {try{
      int size = 100;
      JLabel nameLabel = new JLabel
        (strings[0]);
      String suggestedName = SharedApplicationData.singleton().getEchosUser();
      JPanel panel = new JPanel( new GridLayout( 1, 2, 10, 10 ) );
      panel.setPreferredSize( new java.awt.Dimension( 400, 50 ) );
      JTextField nameField = new JTextField( suggestedName );
      panel.add( nameLabel );
      panel.add( nameField );
      // Pressing Cancel or closing the dialog returns something other than OK_OPTION, so nothing
      // is saved.
      int result = JOptionPane.showConfirmDialog
                   ( null, panel, strings[1],
                     JOptionPane.OK_CANCEL_OPTION,
                     JOptionPane.PLAIN_MESSAGE );
      if( result == JOptionPane.OK_OPTION ){
        String name = nameField.getText();
        // An empty entry is saved as is, and EchoFormatter.initialize treats it as a failure.
        SharedApplicationData.singleton().setEchosUser
            (name);
      }
    }catch( Exception e ){
      // Errors are reported and swallowed, so the caller only sees the stored name unchanged.
      ExceptionMonitor.add( e );
    }}

}
