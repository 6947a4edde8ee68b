package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

/**
 * Main frame for the synthetic window. Hosts the synthetic panel.
 */
public class SyntheticMainFrame extends JFrame {
    protected RefractionPanel synthPanel;

    private static final String[] labelTexts;

    /**
     * Creates the main synthetic frame and configures it.
     */
    public SyntheticMainFrame() {
        try {
            this.synthPanel = new RefractionPanel();
            this.getContentPane().setLayout(new BorderLayout());
            Container contentPane = this.getContentPane();
            contentPane.add(this.synthPanel, labelTexts[0]);
            this.setSize(1100, 950);
            this.setLocationRelativeTo(null);
            this.setTitle(labelTexts[1]);
            this.setDefaultCloseOperation(3);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    static {
        String[] texts = new String[2];
        int count = 0;
        // Packed literal made of length-prefixed chunks.
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\u0006';
        int pos = -1;

        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();

            for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 87;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 61;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (79 ^ mask));
            }

            texts[count++] = new String(chars).intern();

            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }

        labelTexts = texts;
    }
}
