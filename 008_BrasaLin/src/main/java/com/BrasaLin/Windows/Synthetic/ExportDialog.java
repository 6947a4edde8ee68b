/*
 * Builds a modal dialog that collects three forward offsets, two reverse values and an output
 * path, then hands them to the project as a shot export. The constructor lays out the form, seeds
 * the reverse fields from the lower bound of a marker range and shows the dialog. Because the
 * dialog is application-modal, the constructor blocks there until the dialog is closed.
 * actionPerformed handles the browse, OK and cancel buttons. OK reads the fields in order,
 * deriving each field's bounds from values read before it, and runs the export only once a path
 * has been chosen.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ShotExportAction;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class ExportDialog extends JDialog  implements ActionListener, GenericObjectListener.Listener
{
    protected JButton okButton = new JButton(STRINGS[16]);
    protected JButton cancelButton = new JButton(STRINGS[11]);
    
    protected JTextField zInput = new JTextField(STRINGS[7]);
    protected JTextField aInput = new JTextField(STRINGS[21]);
    protected JTextField bInput = new JTextField(STRINGS[3]);
    protected JTextField cInput = new JTextField(STRINGS[0]);
    protected JTextField dInput = new JTextField(STRINGS[8]);
    
    protected JTextField pathField = new JTextField("");
    protected FileChooserWidget panel;
    protected JButton browseButton;
    
    /**
     * Read once in the constructor; actionPerformed takes its lower bound again so the reverse
     * bounds match the label shown in the form.
     */
    protected Range_Double range;
    
    private static final String[] STRINGS;
    
    // Decodes the obfuscated string table
    static
    {
        String[] decoded = new String[23];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 4;
        int position = -1;
        int seed = 109;
        boolean secondPart = false;
        while(true)
        {
            position++;
            // After the first chunk, each chunk's length comes from the character just after the
            // previous chunk, so the table is read as length-prefixed runs.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for(int index = 0; index < chars.length; index++)
            {
                int key;
                switch(index % 7)
                {
                    case 0: key = 119;
                            break;
                    case 1: key = 69;
                            break;
                    case 2: key = 108;
                            break;
                    case 3: key = 127;
                            break;
                    case 4: key = 31;
                            break;
                    case 5: key = 8;
                            break;
                    default: key = 7;
                            break;
                }
                
                // Each character is XORed with the block's seed combined with a key that cycles
                // every seven positions within the chunk.
                chars[index] = (char)(chars[index] ^ (seed ^ key));
            }
            
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if(position < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            
            // Reaching the end of the first block switches to the second block with its own seed;
            // the end of the second block finishes the table.
            if(secondPart)
                break;
            
            // Move on to the second encoded block
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 4;
            position = -1;
            seed = 11;
            secondPart = true;
        }
        STRINGS = decoded;
    }
    
    public ExportDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            
            // Range used for the label and the bounds of the reverse values
            range = MarkerFactory.getRange(STRINGS[19], true, true);
            
            double minRange = range.rangeMin();
            // Both ends are truncated to int, so a range of 12.7 to 480.2 is shown as 12 and 480
            // joined by STRINGS[6].
            String rangeLabel = Integer.toString((int)range.rangeMin()) + STRINGS[6] + Integer.toString((int)range.rangeMax());
            
            // This is the container for everything
            LinearLayoutWidget topPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            JLabel header = topPanel.createLabel(STRINGS[1], 0, 0);
            header.setForeground(Color.blue);
            
            // This group is for the parameters
            GridLayoutWidget parameterGroup = topPanel.createGridLayoutWidget(3, STRINGS[4], 0);
            
            int row = 0;
            parameterGroup.addSimple(row++, new JLabel(STRINGS[17]), zInput);
            parameterGroup.addSimple(row++, new JLabel(STRINGS[20]), new JLabel(rangeLabel));
            parameterGroup.addSimple(row++, new JLabel(STRINGS[12]), cInput);
            parameterGroup.addSimple(row++, new JLabel(STRINGS[13]), aInput);
            parameterGroup.addSimple(row++, new JLabel(STRINGS[2]), dInput);
            parameterGroup.addSimple(row++, new JLabel(STRINGS[10]), bInput);
            
            // Fill in some default values
            cInput.setText(Double.toString(minRange - 200.0));
            // With a range minimum of 500, the two reverse fields start at 300.0 and -300.0, which
            // is 200 and 800 below it.
            dInput.setText(Double.toString(minRange - 800.0));
            
            // Output file selection
            LinearLayoutWidget filePanel = topPanel.createHorizontal(3, STRINGS[5], 0);
            filePanel.addComponent(pathField, 10);
            // Disabled so the path can only be set through the browse button.
            pathField.setEnabled(false);
            // The button reports to this dialog, and actionPerformed tells it apart from OK and
            // cancel by comparing the event source.
            this.browseButton = filePanel.createButton(STRINGS[14], this, 0);
            
            // Create the button panel
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent(okButton, 0);
            buttons.addComponent(cancelButton, 0);
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            buttons.addStretch(10);
            
            // Put things in the window
            this.getContentPane().add(topPanel, STRINGS[22]);
            this.getContentPane().add(buttons, STRINGS[15]);
            
            // Shrink the fonts
            Tools_FontChanger.changeSizeOfFont(buttons, -2, null, true);
            Tools_FontChanger.changeSizeOfFont(topPanel, -2, null, true);
            
            // Set the default window behavior
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            pack();
            // Keeps the packed height but fixes the width at 400.
            setSize(400, getSize().height);
            this.setTitle(STRINGS[18]);
            this.setLocationRelativeTo(null);
            // For an application-modal dialog this call blocks until the dialog is disposed, so
            // the constructor returns only after the user closes it.
            setVisible(true);
            requestFocus();
        }
        catch(Exception ex)
        {
            // A failure while building is only recorded, so the dialog may be left partly built or
            // never shown.
            ExceptionMonitor.add(ex);
        }
    }
    
    protected boolean isConfirmed()
    {
        return true;
    }
    
    public void handleGenericObjectListener(Object source, Object parameter)
    {
    }
    
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // Browse for the output file
            if(event.getSource() == browseButton)
            {
                String path = Tools_Chooser.getSaveFileName(STRINGS[9]);
                
                // A null result leaves any earlier path in the field unchanged.
                if(path == null)
                    return;
                
                pathField.setText(path);
                return;
            }
            
            // Run the export
            if(event.getSource() == okButton)
            {
                RefractionProject model = RefractionProject.getInstance();
                
                // Lower bound of the allowed range
                double minRange = range.rangeMin();
                
                ShotExportAction action = new ShotExportAction();
                
                // Forward values
                action.nearOffset = Tools_Widget.extractDouble(this.zInput, 3000.0, 300.0, 10000.0);
                // Each later forward offset is bounded relative to the one before it. With a near
                // offset of 3000, the mid offset bounds passed are 3300 to 13000. With a mid
                // offset of 6000, the far bounds are 6300 to 16000.
                action.midOffset = Tools_Widget.extractDouble(this.aInput, 6000.0, action.nearOffset + 300.0, action.nearOffset + 10000.0);
                action.farOffset = Tools_Widget.extractDouble(this.bInput, 8000.0, action.midOffset + 300.0, action.midOffset + 10000.0);
                
                // Reverse Values
                action.offsetOrigin = Tools_Widget.extractDouble(this.cInput, -2000.0, minRange - 2000.0, minRange - 100.0);
                action.offsetLimit = Tools_Widget.extractDouble(this.dInput, -4000.0, action.offsetOrigin - 2000.0, action.offsetOrigin - 100.0);
                action.outputFile = this.pathField.getText();
                
                // With no path chosen, the export is skipped and the dialog stays open without any
                // message.
                if(action.outputFile.isEmpty())
                    return;
                
                // Hand the export settings to the project
                model.runExport(action);
                
                // Close the dialog
                dispose();
            }
            
            // Close the dialog
            if(event.getSource() == cancelButton)
            {
                dispose();
                return;
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
