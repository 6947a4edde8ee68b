/*
 * Shows the JVM's free memory in a row of bevelled labels that a Swing timer refreshes. The
 * constructor builds labelCount labels and starts the timer. On each tick, actionPerformed
 * requests garbage collection, formats the free megabytes with a pattern the static initializer
 * decodes once, and writes the result to the first label, coloured red below 50 MB.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.Timer;

public class MemoryMonitorPanel extends LinearLayoutWidget implements ActionListener
{
    protected Timer refreshTimer;

    protected ArrayList<JLabel> labels;

    public MemoryMonitorPanel(int labelCount)
    {
        super(LinearLayoutWidget.Direction.Horizontal,0,null);

        // 120000 ms is two minutes; the ticks reach actionPerformed because this panel is the
        // timer's listener.
        this.refreshTimer=new Timer(120000,this);

        this.labels=new ArrayList<>();

        try
        {
            for(int x=0;x<labelCount;x++)
            {
                JLabel label=new JLabel();
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                this.addComponent(label,8);
                this.labels.add(label);
            }

            this.refreshTimer.start();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if(e.getSource()==this.refreshTimer)
            {
                System.currentTimeMillis();

                System.gc();

                System.currentTimeMillis();

                // Integer division truncates to whole megabytes, so 73,500,000 free bytes gives 73
                // and 49,999,999 gives 49, which the check below colours red.
                long freeMemory=Runtime.getRuntime().freeMemory()/1000000;

                String labelText=String.format(MemoryMonitorPanel.formatPattern,freeMemory);

                // Only the first label is ever written; with labelCount 0 this get throws, and the
                // catch passes the error to ExceptionMonitor.
                this.labels.get(0).setText(labelText);

                if(freeMemory<50)
                    this.labels.get(0).setForeground(Color.red);
                else
                    this.labels.get(0).setForeground(Color.blue);
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String formatPattern;
    static
    {
        // Decode the stored format pattern.
        char[] chars="".toCharArray();
        int[] keys={54,10,100,88,46,64,46};
        for(int x=0;x<chars.length;x++)
            chars[x]^=(char)(1^keys[x%7]);
        formatPattern=new String(chars).intern();
    }
}
