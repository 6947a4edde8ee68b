/*
 * Collects numeric QC settings in a modal dialog and passes them to the refraction context. The
 * constructor lays out a value field, an optional second value gated by a check box, and an
 * optional extra value gated by another check box. actionPerformed keeps each gated field enabled
 * only while its box is ticked and changes the OK caption as the second box toggles. showDialog
 * blocks until OK or Cancel disposes the dialog, and accepted tells which one closed it.
 * submitParameters separately reads the fields into a QcParameters and hands it to
 * RefractionContext.getInstance().execute. Captions, layout positions and settings keys all come
 * from the labels table built at class load.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QcParameters;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ParameterPickDialog extends javax.swing.JDialog implements ActionListener {

    /**
     * Both buttons are replaced in initialize by the ones the button row creates; actionPerformed
     * matches event sources against those replacements by identity.
     */
    protected JButton okButton = new JButton(ParameterPickDialog.labels[5]);
    protected JButton cancelButton = new JButton(ParameterPickDialog.labels[11]);

    protected javax.swing.JTextField primaryValueField = new JTextField(ParameterPickDialog.labels[0]);
    protected javax.swing.JTextField secondaryValueField = new JTextField("");
    protected javax.swing.JCheckBox secondaryEnabledBox = new JCheckBox(ParameterPickDialog.labels[20]);

    protected javax.swing.JCheckBox extraEnabledBox = new JCheckBox(ParameterPickDialog.labels[4]);
    protected javax.swing.JTextField extraField = new JTextField(ParameterPickDialog.labels[17]);

    /**
     * Set only by OK; Cancel and the window frame's close leave it false.
     */
    public boolean accepted = false;

    public ParameterPickDialog()
    {
        this.initialize();
    }

    public void showDialog()
    {
        try
        {
            this.accepted = false;

            // Application modality makes this call wait until the dialog is disposed or hidden.
            setVisible(true);
            requestFocus();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Always true here; it is protected, so a subclass can override it.
     */
    protected boolean allowClose()
    {
        return true;
    }

    private void initialize()
    {
        try
        {
            this.getContentPane().setLayout(new BorderLayout());
            
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            main.createLabel(ParameterPickDialog.labels[13], 0, 0);
            
            GridLayoutWidget square = main.createGridLayoutWidget(3, ParameterPickDialog.labels[21], 0);
            square.addSimple(0, new JLabel(ParameterPickDialog.labels[7]), this.primaryValueField);
            square.addSimple(1, new JLabel(""), this.secondaryEnabledBox);
            square.addSimple(2, new JLabel(ParameterPickDialog.labels[6]), this.secondaryValueField);
            
            // Unticking explicitly and then copying the state keeps the second value field
            // disabled at start.
            this.secondaryEnabledBox.setSelected(false);
            // Routes ticks to actionPerformed, which re-syncs the field's enabled state and the OK
            // caption.
            this.secondaryEnabledBox.addActionListener(this);
            this.secondaryValueField.setEnabled(this.secondaryEnabledBox.isSelected());
            
            square = main.createGridLayoutWidget(3, ParameterPickDialog.labels[15], 0);
            square.addSimple(0, new JLabel(""), this.extraEnabledBox);
            square.addSimple(1, new JLabel(ParameterPickDialog.labels[14]), this.extraField);
            
            this.extraEnabledBox.addActionListener(this);
            // The box starts unticked, so the extra field opens disabled.
            this.extraField.setEnabled(this.extraEnabledBox.isSelected());
            
            main.addStretch(10);
            
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            // Cancel is created before OK, so it comes first in the horizontal row.
            this.cancelButton = buttons.createButton(ParameterPickDialog.labels[16], this, 0);
            this.okButton = buttons.createButton(ParameterPickDialog.labels[9], this, 0);
            buttons.addStretch(10);
            
            this.getContentPane().add(main, ParameterPickDialog.labels[1]);
            this.getContentPane().add(buttons, ParameterPickDialog.labels[12]);
            
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
            pack();
            // Widens the packed dialog by 100 pixels and keeps the packed height.
            setSize(getSize().width + 100, getSize().height);
            setTitle(ParameterPickDialog.labels[19]);
            setLocationRelativeTo(null);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Does not consult accepted, and reads every field even when its box is unticked; the stored
     * flags tell the consumer whether the second and extra values apply.
     */
    public void submitParameters()
    {
        try
        {
            // Each field is converted by Tools_Widget.extractDouble with its own three numeric
            // arguments.
            double primaryVal = Tools_Widget.extractDouble(this.primaryValueField, 100.0, 20.0, 1000.0);
            double secondaryVal = Tools_Widget.extractDouble(this.secondaryValueField, 5.0, 1.0, 50.0);
            
            QcParameters parameters = new QcParameters();
            parameters.extraEnabled = this.extraEnabledBox.isSelected();
            parameters.extraValue = Tools_Widget.extractDouble(this.extraField, 150.0, 50.0, 2000.0);
            // The settings keys are entries of the label table.
            parameters.settings.double_put(ParameterPickDialog.labels[10], primaryVal);
            parameters.settings.double_put(ParameterPickDialog.labels[2], secondaryVal);
            parameters.settings.bool_put(ParameterPickDialog.labels[18], this.secondaryEnabledBox.isSelected());
            
            RefractionContext.getInstance().execute(parameters);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Fetched on every event, though only the second check box's branch uses it.
        RefractionContext[] contexts = RefractionRegistry.getContexts();
        try
        {
            // Both fields are re-synced on every event, whatever its source, so their enabled
            // state always matches their boxes.
            this.secondaryValueField.setEnabled(this.secondaryEnabledBox.isSelected());
            this.extraField.setEnabled(this.extraEnabledBox.isSelected());
            
            if(event.getSource() == this.secondaryEnabledBox)
            {
                if(this.secondaryEnabledBox.isSelected())
                {
                    // A ticked box normally shows this caption; the null check below overrides it.
                    this.okButton.setText(ParameterPickDialog.labels[8]);
                    
                    // falls back to the unchecked text when no contexts are available
                    if(contexts == null)
                    {
                        this.okButton.setText(ParameterPickDialog.labels[3]);
                    }
                }
                else
                {
                    this.okButton.setText(ParameterPickDialog.labels[3]);
                }
            }
            
            // Records confirmation before disposing, which ends the modal wait in showDialog.
            if(event.getSource() == this.okButton)
            {
                this.accepted = true;
                this.dispose();
            }
            
            if(event.getSource() == this.cancelButton)
            {
                // Cancel disposes without touching accepted, which therefore stays false.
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
        
        // One slot per decoded string, filled in order by count.
        String[] decoded = new String[22];
        
        int count = 0;
        String encoded = "";
        
        int length = encoded.length();
        // First chunk length and key for the first part; later lengths are read from the character
        // after each chunk.
        char chunkLength = 3;
        
        int position = -1;
        int key = 97;
        boolean lastPart = false;
        
        while(true)
        {
            position++;
            
            // Each pass copies one chunk beginning just after the previous chunk's length
            // character.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            
            for(int index = 0; index < chars.length; index++)
            {
                int mask;
                
                switch(index % 7)
                {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    case 4:
                        mask = 79;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 35;
                }
                
                // Each character is XORed with key ^ mask; the mask follows its own seven-value
                // cycle, different from the other dialog's.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            
            if(position < length)
            {
                // Data remains, so this character gives the next chunk's length.
                chunkLength = encoded.charAt(position);
                continue;
            }
            
            if(lastPart)
            {
                break;
            }
            
            // the second encoded part is decoded with its own key
            encoded = "";
            length = encoded.length();
            // The second part restarts with its own first chunk length and key, and lastPart makes
            // its end stop the loop.
            chunkLength = 17;
            position = -1;
            key = 44;
            lastPart = true;
        }
        
        labels = decoded;
    }
}
