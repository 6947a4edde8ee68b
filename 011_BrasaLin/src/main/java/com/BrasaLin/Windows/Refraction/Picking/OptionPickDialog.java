/*
 * Presents a modal dialog of three check boxes, optionally preceded by two mutually exclusive
 * radio buttons, and records whether the user confirmed it. The constructor builds the whole
 * layout once. A caller then invokes showDialog, which blocks until the dialog closes, and
 * afterwards reads accepted and the public check box and radio fields directly. Every caption and
 * layout position comes from the labels table, which the static initializer fills when the class
 * loads, before any field initializer needs it.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;

public class OptionPickDialog extends javax.swing.JDialog implements ActionListener {

    /**
     * Placeholder only: initialize replaces it with the button the button row creates, and
     * actionPerformed compares event sources against that replacement.
     */
    protected JButton okButton = new JButton(OptionPickDialog.labels[4]);

    /**
     * Public so callers can read the selection after showDialog returns; in radio mode initialize
     * swaps all three for boxes with other captions before they are placed.
     */
    public javax.swing.JCheckBox firstCheckBox = new javax.swing.JCheckBox(OptionPickDialog.labels[11]);
    public javax.swing.JCheckBox secondCheckBox = new javax.swing.JCheckBox(OptionPickDialog.labels[1]);
    public javax.swing.JCheckBox thirdCheckBox = new javax.swing.JCheckBox(OptionPickDialog.labels[6]);
    
    public javax.swing.JRadioButton primaryRadio = new javax.swing.JRadioButton(OptionPickDialog.labels[7]);
    public javax.swing.JRadioButton secondaryRadio = new javax.swing.JRadioButton(OptionPickDialog.labels[8]);
    
    /**
     * Grouping the two radios makes selecting one deselect the other.
     */
    protected javax.swing.ButtonGroup radioGroup = new javax.swing.ButtonGroup();
    
    /**
     * Set only by the OK button; closing through the window frame merely hides the dialog, so it
     * stays false.
     */
    public boolean accepted = false;

    public OptionPickDialog(boolean useRadio)
    {
        this.initialize(useRadio);
    }

    public void showDialog()
    {
        try
        {
            // Reset so a reused dialog does not report an earlier confirmation.
            this.accepted = false;

            // The dialog is application modal, so this call waits until OK disposes the dialog or
            // the frame hides it.
            setVisible(true);
            requestFocus();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    private void initialize(boolean useRadio)
    {
        try
        {
            this.getContentPane().setLayout(new BorderLayout());
            
            if(useRadio == true)
            {
                LinearLayoutWidget sub = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
                sub.addComponent(this.primaryRadio, 0);
                sub.addComponent(this.secondaryRadio, 0);
                sub.addComponent(new JLabel(" "), 0);
                
                this.radioGroup.add(this.primaryRadio);
                this.radioGroup.add(this.secondaryRadio);
                
                // Preselecting the primary radio means the group never starts empty.
                this.primaryRadio.setSelected(true);
                
                // These replacements must happen before the check box layout below is built,
                // otherwise the old boxes would be shown and callers would read boxes that are
                // never displayed.
                this.firstCheckBox = new javax.swing.JCheckBox(OptionPickDialog.labels[0]);
                this.secondCheckBox = new javax.swing.JCheckBox(OptionPickDialog.labels[2]);
                this.thirdCheckBox = new javax.swing.JCheckBox(OptionPickDialog.labels[10]);
                
                // The BorderLayout position string comes from the label table, as do those for the
                // other two panels.
                this.getContentPane().add(sub, OptionPickDialog.labels[9]);
            }
            
            LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            layout.addComponent(this.firstCheckBox, 0);
            layout.addComponent(this.secondCheckBox, 0);
            layout.addComponent(this.thirdCheckBox, 0);

            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // Passing this dialog as the listener routes the button's clicks to actionPerformed.
            this.okButton = buttons.createButton(OptionPickDialog.labels[5], this, 0);
            buttons.addStretch(10);

            this.getContentPane().add(layout, OptionPickDialog.labels[13]);
            this.getContentPane().add(buttons, OptionPickDialog.labels[3]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
            // Packing first gives the final size, so centring on the screen with a null parent
            // uses the real dimensions.
            pack();
            setTitle(OptionPickDialog.labels[12]);
            setLocationRelativeTo(null);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Only the OK button is handled; events from any other source are ignored.
            if(event.getSource() == this.okButton)
            {
                this.accepted = true;
                this.dispose();
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    private static final String[] labels;
    
    static {
        
        // One slot per decoded string; count advances once per chunk.
        String[] decoded = new String[14];
        
        int count = 0;
        String encoded = "";
        
        int length = encoded.length();
        // The first chunk length is fixed here; each later length is read from the character that
        // follows the previous chunk.
        char chunkLength = 24;
        
        // Starting at -1 lets the increment at the top of the loop land on 0, and on later passes
        // skip the length character.
        int position = -1;
        int key = 29;
        boolean lastPart = false;
        
        while(true)
        {
            position++;
            
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            
            for(int index = 0; index < chars.length; index++)
            {
                int mask;
                
                // The mask repeats every seven characters within a chunk and is combined with the
                // key, so each character is XORed with key ^ mask.
                switch(index % 7)
                {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 98;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    case 4:
                        mask = 79;
                        break;
                    case 5:
                        mask = 100;
                        break;
                    default:
                        mask = 6;
                }
                
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            
            // More data remains, so the character at position gives the next chunk's length.
            if(position < length)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            
            // Stops after the second part is exhausted; the first time through, execution falls
            // into the reset below.
            if(lastPart)
            {
                break;
            }
            
            // the second encoded part is decoded with its own key
            encoded = "";
            length = encoded.length();
            // The second part restarts position, chunk length and key, and lastPart makes its end
            // finish the loop.
            chunkLength = 26;
            position = -1;
            key = 124;
            lastPart = true;
        }
        
        labels = decoded;
    }
}
