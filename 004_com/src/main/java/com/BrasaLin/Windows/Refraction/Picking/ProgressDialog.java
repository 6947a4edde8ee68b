package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableProcessor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

public class ProgressDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
{
    public ProgressDialog(TraceTableProcessor scanner, String title)
    {        
        try
        {
            this.scanner = scanner;
                    
            getContentPane().setLayout(new BorderLayout());
            
            LinearLayoutWidget mainLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            mainLayout.addComponent(messageField, 0);
            mainLayout.addComponent(progressBar, 0);
            
            progressBar.setMinimum(0);
            progressBar.setMaximum(1000);
            
            getContentPane().add(mainLayout, strings[0]);
            
            timer.start();
                                    
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            
            // Adjust final size
                        
            Dimension size = this.getSize();
            this.setSize(size.width + 300, size.height);
                        
            setTitle(title);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void setPercentDone(double percent)
    {
        try
        {
            percent = Math.max(percent, 0);
            percent = Math.min(percent, 99.99);
            
            progressBar.setValue((int) (percent * 10));
            progressBar.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
     }
    
    public void setMessage(String message)
    {
        try
        {
            messageField.setText(message);
            messageField.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == timer)
            {
                System.out.println(strings[2] + ticks);

                ticks++;

                if (ticks >= 3)
                {
                    timer.stop();
                    timer = null;

                    if (!scanStarted)
                    {
                        scanStarted = true;
                        scanner.scan(com.BrasaLin.Refraction.RefractionContext.getInstance().getTraceData().traceTable(), this);
                        System.out.println(strings[3]);
                        dispose();
                    }
                    else
                    {
                        System.out.println(strings[1]);
                        dispose();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected JProgressBar progressBar = new JProgressBar();    
    protected JTextField messageField = new JTextField("");
    protected TraceTableProcessor scanner;
    protected boolean scanStarted = false;
    protected Timer timer = new Timer(100, this);
    protected int ticks = 0;
    private static final String[] strings;

    // string table, decoded once when the class is loaded
    static
    {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0006';
        int position = -1;
        int key = 114;
        boolean secondPart = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 58;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 75;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength)
            {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart)
            {
                break;
            }
            secondPart = true;
            packed = "";
            packedLength = "".length();
            segmentLength = ')';
            position = -1;
            key = 108;
        }
        strings = decoded;
    }
}
