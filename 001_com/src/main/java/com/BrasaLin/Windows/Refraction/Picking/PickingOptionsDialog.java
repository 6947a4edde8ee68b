/*
 * Shows a modal options dialog with three check boxes and, in comparison mode, a pair of mutually
 * exclusive radio buttons, with all texts taken from a table built once in the static initializer.
 * The caller constructs the dialog, calls showDialog, which blocks until the window goes away, and
 * then reads confirmed and the public check box and radio fields. Only the OK button sets
 * confirmed; closing the window leaves it false. Exceptions during construction, showing or event
 * handling go to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

// dialog we use to confirm the options
public class PickingOptionsDialog extends JDialog implements ActionListener {
  protected JButton okButton;
  public JCheckBox firstCheckBox, secondCheckBox, thirdCheckBox;
  public JRadioButton firstRadio, secondRadio;
  protected ButtonGroup radioGroup;
  public boolean confirmed;
  /**
   * Filled once by the static initializer with 14 entries; every visible text and layout
   * constraint in this dialog is looked up here by index.
   */
  private static final String[] labels;

  // decodes the encoded label strings
  static {
    String[] decoded = new String[14];
    int index = 0;
    String source = "";
    int sourceLength = ""
        .length();
    char chunkLength = '\u0019';
    int position = -1;
    // Reads chunks from a source string, each chunk's length being the character just before it,
    // in two passes: the first with key 33, then a second source with key 56, with mode telling
    // the passes apart.
    outer: while (true) {
      int key = 33;
      position++;
      String chunk = source.substring(position, position + chunkLength);
      int mode = -1;
      while (true) {
        int currentMode = mode;
        int modeCopy = mode;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        char[] buffer = chars;
        int currentKey = key;
        int charIndex = 0;
        while (true) {
          int remaining = charCount;
          char[] bufferCopy = buffer;
          int keyCopy = currentKey;
          charCount = remaining;
          if (remaining <= charIndex) {
            String value = new String(buffer).intern();
            int countCopy = charCount;
            switch (currentMode) {
              case 0:
                decoded[index++] = value;
                if ((position += chunkLength) < sourceLength) {
                  chunkLength = source.charAt(position);
                  break;
                }
                // The final field is assigned only after the last chunk of the second pass, so
                // labels is set only once every entry is decoded.
                labels = decoded;
                break outer;
              default:
                decoded[index++] = value;
                if ((position += chunkLength) < sourceLength) {
                  chunkLength = source.charAt(position);
                  continue outer;
                }
                source = "";
                sourceLength = ""
                    .length();
                chunkLength = '\u0018';
                position = -1;
                break;
            }
            key = 56;
            position++;
            chunk = source.substring(position, position + chunkLength);
            mode = 0;
            break;
          }
          char[] target = buffer;
          int mixKey = currentKey;
          int targetIndex = charIndex;
          char original = target[targetIndex];
          int salt;
          switch (charIndex % 7) {
            case 0:
              salt = 95;
              break;
            case 1:
              salt = 109;
              break;
            case 2:
              salt = 32;
              break;
            case 3:
              salt = 89;
              break;
            case 4:
              salt = 98;
              break;
            case 5:
              salt = 92;
              break;
            default:
              salt = 79;
              break;
          }
          // Each character is XORed with the pass key combined with a salt chosen by position
          // modulo 7; for example position 8 uses salt 109, so in the first pass the mask is 33 ^
          // 109 = 76.
          target[targetIndex] = (char) (original ^ (mixKey ^ salt));
          charIndex++;
        }
      }
    }
  }

  public PickingOptionsDialog(boolean comparison) {
    okButton = new JButton(labels[10]);
    firstCheckBox = new JCheckBox(labels[3]);
    secondCheckBox = new JCheckBox(labels[1]);
    thirdCheckBox = new JCheckBox(labels[13]);
    firstRadio = new JRadioButton(labels[0]);
    secondRadio = new JRadioButton(labels[4]);
    radioGroup = new ButtonGroup();
    confirmed = false;

    try {
      getContentPane().setLayout(new BorderLayout());
      // if this is a comparison, add the radio buttons
      if (comparison) {
        LinearLayoutWidget radioWidget = new LinearLayoutWidget(
            LinearLayoutWidget.Direction.Vertical, 3, null);
        radioWidget.addComponent(firstRadio, 0);
        radioWidget.addComponent(secondRadio, 0);
        // A blank label adds a row of space below the radio pair.
        radioWidget.addComponent(new JLabel(" "), 0);
        radioGroup.add(firstRadio);
        radioGroup.add(secondRadio);
        // Preselecting the first radio means one option is always chosen, since a ButtonGroup lets
        // the user change the selection but not clear it.
        firstRadio.setSelected(true);

        // adjust the labels
        firstCheckBox = new JCheckBox(labels[12]);
        // In comparison mode all three check boxes are replaced with differently labelled ones
        // before any is placed in the layout, so the public fields point at the boxes actually
        // shown.
        secondCheckBox = new JCheckBox(labels[11]);
        thirdCheckBox = new JCheckBox(labels[2]);

        getContentPane().add(radioWidget, labels[5]);
      }

      LinearLayoutWidget checkboxWidget = new LinearLayoutWidget(
          LinearLayoutWidget.Direction.Vertical, 3, null);
      checkboxWidget.addComponent(firstCheckBox, 0);
      checkboxWidget.addComponent(secondCheckBox, 0);
      checkboxWidget.addComponent(thirdCheckBox, 0);

      LinearLayoutWidget buttonWidget = new LinearLayoutWidget(
          LinearLayoutWidget.Direction.Horizontal, 3, null);
      // Replaces the OK button built at the top; actionPerformed compares against this field, so
      // it must hold the shown button, which is created with this dialog passed as its listener.
      this.okButton = buttonWidget.createButton(labels[7], this, 0);
      buttonWidget.addStretch(10);

      // add to main frame
      getContentPane().add(checkboxWidget, labels[6]);
      getContentPane().add(buttonWidget, labels[9]);

      // Application modality makes setVisible in showDialog block until the dialog is hidden or
      // disposed.
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      setTitle(labels[8]);
      setLocationRelativeTo(null);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }

  }

  public void showDialog()
  {
    try {
      // Reset first so a dialog shown again starts unconfirmed; closing the window only hides it
      // and leaves this false.
      confirmed = false;
      setVisible(true);
      this.requestFocus();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try {
      // Other action sources are ignored, so confirmed changes only through OK, which also
      // disposes the dialog and releases the blocked showDialog call.
      if (e.getSource() == okButton) {
        confirmed = true;
        dispose();
      }
    } catch (Exception f) {
      ExceptionMonitor.add(f);
    }
  }
}
