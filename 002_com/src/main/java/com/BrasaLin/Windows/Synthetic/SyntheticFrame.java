/*
 * Provides the main window, which holds a single SyntheticPanel placed by a BorderLayout
 * constraint taken from the label table. The constructor sizes the window to 1100 by 950, centres
 * it and sets the title. It does not make the window visible. Closing the window ends the
 * application.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

public class SyntheticFrame extends JFrame
{
    protected SyntheticPanel panel;

    // Label table, decoded from an encoded block
    private static final String[] labels;
    /**
     * Builds the two labels from one block with a fixed key of 104, XOR-ed with a mask that
     * repeats every seven characters.
     */
    static
    {
        String tmp[]=new String[2];
        int i=0;
        String s="";
        int len0=s.length();
        char ch=(char)6;
        int idx=-1;
        while(true)
        {
            idx++;
            char ls[]=s.substring(idx,idx+ch).toCharArray();
            for(int j=0;j<ls.length;j++)
            {
                int mask;
                switch(j%7)
                {
                    case 0: mask=101; break;
                    case 1: mask=1; break;
                    case 2: mask=17; break;
                    case 3: mask=70; break;
                    case 4: mask=121; break;
                    case 5: mask=113; break;
                    default: mask=77; break;
                }
                ls[j]=(char)(ls[j]^(104^mask));
            }
            tmp[i++]=new String(ls).intern();
            // The character after each entry gives the next entry's length, and decoding stops
            // when the block ends.
            if((idx+=ch)<len0)
            {
                ch=s.charAt(idx);
                continue;
            }
            break;
        }
        labels=tmp;
    }

    public SyntheticFrame()
    {
        try
        {
            // Created first, so a failure here skips all the later window setup.
            panel=new SyntheticPanel();

            getContentPane().setLayout(new BorderLayout());
            Container contentPane=getContentPane();
            contentPane.add(panel,labels[0]);

            setSize(1100,950);
            setLocationRelativeTo(null);
            setTitle(labels[1]);
            // EXIT_ON_CLOSE stops the whole application, not just this frame.
            setDefaultCloseOperation(EXIT_ON_CLOSE);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
