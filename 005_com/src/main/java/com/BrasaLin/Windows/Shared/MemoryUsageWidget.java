/*
 * Displays free heap memory in a row of bevelled labels, refreshed by a Swing timer that calls
 * this widget's actionPerformed every 120000 ms, which is two minutes. Each tick forces a garbage
 * collection and then writes the free memory in megabytes into the first label only. That label
 * turns red below 50 MB and blue otherwise.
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

public class MemoryUsageWidget extends LinearLayoutWidget implements ActionListener
{
public MemoryUsageWidget(int displayCount)
{
   super(Direction.Horizontal, 0, null);
   labels = new ArrayList<JLabel>();
   try
   {
      // With a displayCount of 0 no labels are created, and every later tick then fails at
      // labels.get(0) and is logged.
      for (int i = 0; i < displayCount; i++) {
         JLabel label = new JLabel();
         label.setBorder(BorderFactory.createRaisedBevelBorder());
         addComponent(label, 8);
         labels.add(label);
      }
      // A Swing Timer's initial delay equals its period, so the labels stay blank for the first
      // two minutes.
      refreshTimer.start();
   } catch (Exception ex) {
      ExceptionMonitor.add(ex);
   }
}
@Override
public void actionPerformed(ActionEvent e)
{
   try
   {
      if (e.getSource() == refreshTimer)
      {
         long timeBefore = System.currentTimeMillis();
         System.gc();
         long timeAfter = System.currentTimeMillis();
         // The code divides by 1,000,000 rather than 1,048,576 and truncates. For example,
         // 73,400,000 free bytes shows 73 in blue, while 49,999,999 shows 49 in red.
         long freeMB = Runtime.getRuntime().freeMemory() / 1000000;
         String labelText = String.format(memoryFormat, freeMB);
         labels.get(0).setText(labelText);
         if (freeMB < 50) {
            labels.get(0).setForeground(Color.red);
         }
         else {
            labels.get(0).setForeground(Color.blue);
         }

      }
   } catch (Exception ex) {
      ExceptionMonitor.add(ex);
   }
}

/**
 * This field initializer runs before the constructor body, so the timer already exists when
 * start() is called there, and its only listener is this widget.
 */
protected Timer refreshTimer = new Timer(120000, this);
protected ArrayList<JLabel> labels;

private static final String memoryFormat;
static
{
    // Decodes the obfuscated format string
    char[] array = "".toCharArray();
    int key = 101;
    for (int i = 0; i < array.length; i++)
    {
        switch (i % 7)
        {
            case 0:
                array[i] ^= key ^ 1;
                break;
            case 1:
                array[i] ^= key ^ 1;
                break;
            case 2:
                array[i] ^= key ^ 50;
                break;
            case 3:
                array[i] ^= key ^ 88;
                break;
            case 4:
                array[i] ^= key ^ 115;
                break;
            case 5:
                array[i] ^= key ^ 59;
                break;
            default:
                array[i] ^= key ^ 61;
                break;
        }
    }
    memoryFormat = new String(array).intern();
}
}
