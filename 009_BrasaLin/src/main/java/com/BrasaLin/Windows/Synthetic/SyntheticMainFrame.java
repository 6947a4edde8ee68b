/*
 * Creates the top-level window for the application: an 1100 by 950 frame, centred on the screen,
 * whose content pane holds a single SyntheticPanel. The constructor does not make the frame
 * visible. Closing the frame ends the application.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

/**
 * Main frame that hosts the synthetic panel.
 */
public class SyntheticMainFrame extends JFrame {

    protected SyntheticPanel panel;

    public SyntheticMainFrame() {
        try {
            // If the panel's constructor throws, the exception is reported below and the frame is
            // left without its content.
            panel = new SyntheticPanel();

            getContentPane().setLayout(new BorderLayout());
            Container contentPane = getContentPane();
            contentPane.add(panel, labels[1]);

            setSize(1100, 950);
            setLocationRelativeTo(null);
            setTitle(labels[0]);
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Filled by the static block below; index 0 is the title and index 1 the layout constraint for
     * the panel.
     */
    private static final String[] labels = new String[2];
    // The labels are stored as length-prefixed, XOR-masked blocks.
    static {
        String encrypted = "";
        int encryptionSize = encrypted.length(), blockSize = 37, offset = -1;
        char encoded[] = null;
        int booleanKey = 0, intKey = 0;
        int decryptionCode = 101, decryptedIndex = 0;

        while (true) {
            // Blocks are read in sequence; the first one uses the starting blockSize, and each
            // later one uses the length character that comes before it.
            encoded = encrypted.substring(++offset, offset + blockSize).toCharArray();
            booleanKey = encoded.length;
            
            for (intKey = 0; intKey < booleanKey; intKey++) {
                encoded[intKey] = (char) (encoded[intKey] ^ (decryptionCode ^ (intKey % 7 == 0 ? 0x10 : intKey % 7 == 1 ? 0x7c : intKey % 7 == 2 ? 0x2d : intKey % 7 == 3 ? 0x43 : intKey % 7 == 4 ? 0x6c : intKey % 7 == 5 ? 0x49 : 0x4a )));
            }

            labels[decryptedIndex++] = new String(encoded).intern();

            // The loop stops when no length character follows the block just read.
            if ((offset += blockSize) >= encryptionSize)
                break;

            blockSize = encrypted.charAt(offset);
        }
    } 
}
