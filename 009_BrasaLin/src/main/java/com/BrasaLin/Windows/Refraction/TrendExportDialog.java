/*
 * Shows an application-modal dialog around a TrendChartPanel with a fixed 1050 by 850 size and a
 * row of buttons, and routes each click through one else-if chain in actionPerformed. Apply makes
 * the chart commit its changes, broadcasts MoveoutTrendModified and closes the dialog; save and
 * export write to a file the user chooses; reset and cancel act on the chart or the dialog; copy
 * puts a screenshot of the dialog's screen area on the system clipboard. Captions, layout
 * constraints and the title come from the static labels array. Exceptions are handed to
 * ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class TrendExportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ClipboardOwner
{
    protected RefractionProject refraction;
    protected TrendChartPanel chartPanel;
    protected JLabel label = new JLabel("", SwingConstants.CENTER);
    
    /**
     * These captions index into labels, which the static initializer fills before any instance
     * exists; the index order differs from the table dialog's.
     */
    protected JButton applyButton = new JButton(labels[3]);
    protected JButton cancelButton = new JButton(labels[0]);
    protected JButton copyButton = new JButton(labels[5]);
    protected JButton resetButton = new JButton(labels[4]);
    protected JButton saveButton = new JButton(labels[10]);
    protected JButton exportButton = new JButton(labels[7]);
    
    
    
    public TrendExportDialog()
    {
        try
        {
            refraction = RefractionProject.getInstance();
            
            Container content = getContentPane();
            content.setLayout(new BorderLayout());
            
            chartPanel = new TrendChartPanel();
            Tools_FontChanger.changeSizeOfFont(label, 2);
            
            LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            buttons.addComponent(applyButton, 0);
            buttons.addComponent(cancelButton, 0);
            // Only the label gets 10 instead of 0, setting it apart from the six buttons in the
            // row.
            buttons.addComponent(label, 10);
            buttons.addComponent(exportButton, 0);
            buttons.addComponent(saveButton, 0);
            buttons.addComponent(resetButton, 0);
            buttons.addComponent(copyButton, 0);
            
            applyButton.addActionListener(this);
            cancelButton.addActionListener(this);
            copyButton.addActionListener(this);
            resetButton.addActionListener(this);
            saveButton.addActionListener(this);
            exportButton.addActionListener(this);
            
            // BorderLayout positions for the chart and the button row come from labels[6] and
            // labels[8].
            content.add(chartPanel, labels[6]);
            content.add(buttons, labels[8]);

            // Called once the components are in place and before the dialog is sized and shown, so
            // an override can still adjust them.
            customize();
            
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(1050,850);
            setTitle(labels[1]);
            setLocationRelativeTo(null);
            // setVisible(true) on an application-modal dialog blocks until it is closed, so
            // requestFocus runs only after that.
            setVisible(true);
            this.requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    
    // Hook for subclasses, called while the dialog is being built.
    protected boolean customize()
    {
        return true;
    }
    
    
    
    @Override
    public void handleGenericObjectListener(Object obj, Object object)
    {
    }
    
    
    
    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        try
        {
            
            // Sources are compared by identity, and the else-if chain ensures at most one branch
            // runs per event.
            if (actionEvent.getSource() == applyButton)
            {
                chartPanel.apply();
                Messenger.broadcast(Messenger.Message.MoveoutTrendModified, this, null);
                this.dispose();
            }
            

            else if (actionEvent.getSource() == saveButton)
            {
                String filename = Tools_Chooser.getSaveFileName(labels[2]);
                // A name under three characters, for example "ab", counts as no choice and the
                // save is skipped.
                if (filename.length() < 3)
                    return;
                
                chartPanel.saveToFile(filename);
            }
            
            else if (actionEvent.getSource() == exportButton)
            {
                String filename = Tools_Chooser.getSaveFileName(labels[9]);
                // Same three-character cut-off before the chart exports to the chosen file.
                if (filename.length() < 3)
                    return;
                
                chartPanel.exportToFile(filename);
            }
            
            else if (actionEvent.getSource() == cancelButton)
            {
                this.dispose();
            }
            
            else if (actionEvent.getSource() == copyButton)
            {
                copyScreenshot();
            }
            
            else if (actionEvent.getSource() == resetButton)
            {
                reset();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    
    protected void copyScreenshot()
    {
        try
        {
            // Bounds of a top-level dialog are screen coordinates, so the capture includes the
            // frame and any window lying over it on screen.
            Rectangle rec = this.getBounds();
            // Creating a Robot can throw, for example in a headless environment; the catch below
            // reports that to ExceptionMonitor.
            Robot r = new Robot();
            BufferedImage bi = r.createScreenCapture(rec);
            
            ImageTransferable it = new ImageTransferable(bi);
            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            // This dialog becomes the clipboard owner; its lostOwnership ignores being replaced.
            c.setContents(it, this);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    
    protected void reset()
    {
        try
        {
            chartPanel.reset();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) 
    {
    }
    
    
    
    /**
     * This class is used to hold an image while on the clipboard.
     */
    private class ImageTransferable implements Transferable
    {
        Image image;

        // Constructor
        public ImageTransferable (Image image) 
        {
            this.image = image;
        }

        
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            // A null image is refused even when the flavor is imageFlavor, giving
            // UnsupportedFlavorException instead of a null result.
            if (flavor.equals(DataFlavor.imageFlavor) && image != null)
            {
                return image;
            }
            else
            {
                throw new UnsupportedFlavorException(flavor);
            }
        }
        
        
        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            // Built fresh on every call, so callers cannot change the flavor list seen later.
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = DataFlavor.imageFlavor;
            return flavors;
        }
        
        

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            // A linear scan over the one-element list, so only an equal imageFlavor returns true.
            DataFlavor[] flavors = getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++)
            {
                if (flavor.equals(flavors[i]))
                {
                    return true;
                }
            }
            
            return false;
        }
    }

    private static final String[] labels;

    // Decodes the dialog's text constants.
    static
    {
        // Exactly 11 entries, matching the highest index 10 read by the fields and handlers.
        String[] decoded = new String[11];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // The first chunk length is fixed at 6; each later length is taken from the character
        // right after the previous chunk.
        int chunkLength = 6;
        int position = -1;
        int key = 27;
        boolean secondPart = false;
        while (true)
        {
            // Incrementing first skips the length character that ends the previous chunk.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                // The mask repeats every 7 characters and is XORed with key; for example k = 0
                // gives mask 70, and 27 ^ 70 = 93, so that character is XORed with 93.
                switch (k % 7)
                {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    case 4:
                        mask = 50;
                        break;
                    case 5:
                        mask = 95;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // While data remains, the character at position becomes the next chunk length and
            // decoding continues with the same key.
            if (position < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }
            // The loop ends after the second block; after the first it switches to new data with
            // chunk length 3 and key 127.
            if (secondPart)
                break;
            data = "";
            dataLength = data.length();
            chunkLength = 3;
            position = -1;
            key = 127;
            secondPart = true;
        }
        labels = decoded;
    }
}
