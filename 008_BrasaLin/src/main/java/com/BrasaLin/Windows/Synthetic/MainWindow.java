/*
 * Creates the main application frame, which holds a single SyntheticPanel and is sized 1100 by 950
 * and centered on screen. The constructor does not make the frame visible, so callers must show
 * it, and closing it exits the application.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class MainWindow extends JFrame
{
    /**
     * The frame's only child, built first in the constructor before the layout is set.
     */
    protected SyntheticPanel content;
    
    private static final String[] STRINGS;
    
    // Decodes the obfuscated string table
    static
    {
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = 37;
        int position = -1;
        while(true)
        {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for(int index = 0; index < chars.length; index++)
            {
                int key;
                switch(index % 7)
                {
                    case 0: key = 121;
                            break;
                    case 1: key = 62;
                            break;
                    case 2: key = 82;
                            break;
                    case 3: key = 108;
                            break;
                    case 4: key = 61;
                            break;
                    case 5: key = 86;
                            break;
                    default: key = 64;
                            break;
                }
                
                // This table uses a fixed seed of 94 combined with a key that cycles every seven
                // characters.
                chars[index] = (char)(chars[index] ^ (94 ^ key));
            }
            
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            // Unlike the two-block table in ExportDialog, this table reads a single block and
            // stops once the position passes its end.
            if(position >= encodedLength)
                break;
            
            chunkLength = encoded.charAt(position);
        }
        STRINGS = decoded;
    }
    
    public MainWindow()
    {
        try
        {
            content = new SyntheticPanel();
            
            getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(content, STRINGS[1]);
            this.setSize(1100, 950);
            this.setLocationRelativeTo(null);
            this.setTitle(STRINGS[0]);
            // EXIT_ON_CLOSE ends the whole JVM when this frame closes, not just the window.
            this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        }
        catch(Exception ex)
        {
            // If building the SyntheticPanel fails, the failure is only recorded, and the frame is
            // left without content, size, title or close behavior set.
            ExceptionMonitor.add(ex);
        }
    }
}
