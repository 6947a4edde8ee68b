/*
 * Shows a modal options dialog with three checkboxes, an OK button and, when requested, two
 * mutually exclusive radio buttons. The constructor builds the layout once. showDialog clears
 * confirmed and blocks on setVisible until OK disposes the dialog or the window is closed. The
 * caller then reads confirmed and the public checkbox and radio fields. Labels and layout
 * positions come from a static string table filled when the class loads.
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

public class PickModeDialog extends JDialog implements ActionListener
{
    public PickModeDialog(boolean includeRadio)
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            
            if (includeRadio)
            {
                LinearLayoutWidget radioLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
                radioLayout.addComponent(radioFirst, 0);
                radioLayout.addComponent(radioSecond, 0);
                radioLayout.addComponent(new JLabel(" "), 0);
                
                modeGroup.add(radioFirst);
                modeGroup.add(radioSecond);
                // radioFirst starts selected so that the group always holds one choice.
                radioFirst.setSelected(true);
                
                // The field initializers have already run, so these lines replace the default
                // checkboxes with ones labelled from other table entries. Only the radio variant
                // does this, and because it happens before the checkboxes are added below, the
                // replacements are the ones displayed.
                checkFirst = new JCheckBox(strings[1]);
                checkSecond = new JCheckBox(strings[6]);
                checkThird = new JCheckBox(strings[13]);
                
                getContentPane().add(radioLayout, strings[8]);
            }
            
            LinearLayoutWidget checkLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            checkLayout.addComponent(checkFirst, 0);
            checkLayout.addComponent(checkSecond, 0);
            checkLayout.addComponent(checkThird, 0);
            
            LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // okButton is reassigned to the button that createButton wires to this listener. The
            // identity check in actionPerformed therefore matches the button actually shown, not
            // the one built by the field initializer.
            okButton = buttonLayout.createButton(strings[9], this, 0);    
            buttonLayout.addStretch(10);
            
            getContentPane().add(checkLayout, strings[7]);
            getContentPane().add(buttonLayout, strings[10]);
                    
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Closing the window only hides it and leaves confirmed false, so the caller can tell
            // a close apart from OK.
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.pack();
            this.setTitle(strings[3]);
            this.setLocationRelativeTo(null);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void showDialog()
    {
        try
        {
            // confirmed is reset on each showing so that an earlier confirmation does not carry
            // over.
            confirmed = false;
            // Because the dialog is application-modal, this call blocks until OK disposes the
            // dialog or a close hides it.
            this.setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == okButton)
            {
                confirmed = true;
                dispose();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected JButton okButton = new JButton(strings[11]);   
    public JCheckBox checkFirst = new JCheckBox(strings[2]);
    public JCheckBox checkSecond = new JCheckBox(strings[12]);
    public JCheckBox checkThird = new JCheckBox(strings[4]);
    public JRadioButton radioFirst = new JRadioButton(strings[5]);    
    public JRadioButton radioSecond = new JRadioButton(strings[0]);
    protected ButtonGroup modeGroup = new ButtonGroup();
    public boolean confirmed = false;
    /**
     * The static initializer below fills this at class load, before any instance field initializer
     * reads it.
     */
    private static final String[] strings;

    // string table, decoded once when the class is loaded
    static
    {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u001a';
        int position = -1;
        int key = 44;
        boolean secondPart = false;
        while (true)
        {
            position++;
            // Each segment starts one character past position. Its length comes from the character
            // just after the previous segment, except for the first segment, whose length is the
            // initial segmentLength.
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 105;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 97;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                // Each character is XORed with key ^ mask, where the mask cycles through seven
                // values by index % 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength)
            {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            // When the first packed source runs out, the loop switches once to a second source
            // with its own starting length and key. It stops when that source runs out too.
            secondPart = true;
            packed = "";
            packedLength = "".length();
            segmentLength = '%';
            position = -1;
            key = 3;
        }
        strings = decoded;
    }
}
