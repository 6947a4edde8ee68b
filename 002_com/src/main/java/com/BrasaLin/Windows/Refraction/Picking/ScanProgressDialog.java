/*
 * Shows a modal progress dialog, lets a short Swing timer tick until the dialog is on screen, then
 * runs the given scanner once on the trace table of the current session. The dialog passes itself
 * to the scanner as the progress monitor, and the scanner reports back through setPercentDone and
 * setMessage. The scan runs on the event thread inside a timer callback, so both callbacks repaint
 * their component at once instead of waiting for a later repaint. The constructor does not return
 * until the scan has finished and the dialog has been disposed.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.AbstractTraceScanner;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Modal progress dialog that starts the scanner shortly after it is shown
 * and reports the scanner's progress and messages.
 */
public class ScanProgressDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
{
    protected JProgressBar progressBar;
    protected JTextField messageField;

    protected  AbstractTraceScanner scanner;
    /**
     * Guards the single call to scan, so a timer event that arrives late cannot start a second
     * scan.
     */
    protected boolean scanStarted;

    protected Timer pollTimer;
    /**
     * Counts the timer events; the scan starts on the third one, about 300 ms after the timer was
     * started.
     */
    protected int tickCount;
    
    public ScanProgressDialog(AbstractTraceScanner scanner, String description)
    {
        progressBar = new JProgressBar();
        messageField = new JTextField("");
        scanStarted = false;
        pollTimer = new Timer(100, this);
        tickCount = 0;
        
        try
        {
            this.scanner = scanner;
            
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            layoutWidget.addComponent(messageField, 0);
            layoutWidget.addComponent(progressBar, 0);
            progressBar.setMinimum(0);
            // With a range of 0 to 1000, setPercentDone can show tenths of a percent.
            progressBar.setMaximum(1000);
                        
            getContentPane().add(layoutWidget, strings[3]);
            
            // The timer has to be started before setVisible, because setVisible on an
            // application-modal dialog does not return until the dialog is disposed; its events
            // are delivered while the modal dialog is up.
            pollTimer.start();
                        
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // Disposing on close lets the window's close button end the modal wait just as the
            // dispose after the scan does.
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            pack();
            setSize(this.getSize().width + 300, this.getSize().height);

            setTitle(description);

            setLocationRelativeTo(null);
            
            setVisible(true);
            this.requestFocus();         
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public void setPercentDone(double percent)
    {
        try
        {
            // The value is clamped to 0 through 99.99 and then scaled by ten, so 45.5 becomes 455,
            // -3 becomes 0 and 120 becomes 999; the bar never reaches its maximum of 1000.
            percent = Math.max(percent, 0.0);
            percent = Math.min(percent, 99.99);
            
            progressBar.setValue((int)(10.0 * percent));
            // Painting at once is needed because the scanner calls this on the event thread, where
            // a normal repaint would wait until the scan had ended.
            progressBar.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void setMessage(String msg)
    {
        try
        {
            messageField.setText(msg);
            messageField.paintImmediately(0, 0, 500, 30);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            if (ae.getSource() == pollTimer)
            {
                System.out.println(strings[2] + tickCount);
                tickCount++;
                
                // Start the scan once, after the dialog has had a few timer ticks to appear.
                if (tickCount >= 3)
                {
                    // Stopping the timer and dropping the reference means no further ticks reach
                    // this branch once the scan decision has been made.
                    pollTimer.stop();
                    pollTimer = null;
                    
                    if (!scanStarted)
                    {
                        scanStarted = true;
                        
                        // Runs synchronously with this dialog as the monitor, so the dispose that
                        // follows happens only after the scan returns or throws; if it throws, the
                        // catch logs it and the dialog stays open.
                        scanner.scan(RefractionSession.getInstance().getTraceModel().traceTable(), this);
                        
                        System.out.println(strings[1]);
                        dispose();                        
                    }
                    else
                    {
                        System.out.println(strings[0]);
                        dispose();
                    }
                }
            }
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }     
    
    /* ==================================================================================================== */
    /* Decodes the dialog's strings when the class is loaded. */
    private static final String[] strings;
    static {
        String[] table = new String[4];
        int tableIndex = decode("", (char) 13, 111, table, 0);
        decode("", ')', 25, table, tableIndex);
        strings = table;
    }

    /**
     * Decodes length-prefixed chunks of the given data into the table,
     * starting at the given index, and returns the next free index.
     */
    private static int decode(String data, char firstLength, int key, String[] table, int tableIndex)
    {
        int pos = 0;
        int chunkLength = firstLength;
        while (true)
        {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int mask;
                switch (k % 7)
                {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    case 4:
                        mask = 32;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 97;
                        break;
                }
                // The mask depends on the position of the char modulo 7; for example, with key 111
                // at k = 0 the char is XORed with 111 ^ 63 = 80.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[tableIndex++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= data.length())
            {
                return tableIndex;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }
}
