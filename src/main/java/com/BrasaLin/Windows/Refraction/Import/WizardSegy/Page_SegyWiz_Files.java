/*
 * Wizard page where the user picks SEG-Y files. Each validation pass removes any file that fails
 * isFileOK and reports it in an error dialog. Changes in the file widget, page activation and the
 * next-page check all rerun that validation. Leaving the page copies the remaining list into the
 * shared Files list, which the dictionary page scans and displays.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Page_SegyWiz_Files extends LinearLayoutWidget implements ISimpleWizardPage,GenericObjectListener.Listener
{
    protected SegyWizardSharedData m_data;
    protected MultipleFileSelectionWidget m_filesWidget = new MultipleFileSelectionWidget("Select SEG-Y file(s)");
    protected JLabel m_label = new JLabel(" ");
    /**
     * Sum of fileByteCount over the files that passed the latest validation; reset at the start of
     * each pass.
     */
    protected double m_totalBytes = 0;

    public Page_SegyWiz_Files(SegyWizardSharedData data)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);

        try
        {
            m_data = data;

            addComponent(m_filesWidget,10);
            addComponent(m_label,0);

            // Every change in the file widget calls handleGenericObjectListener, which revalidates
            // the list.
            m_filesWidget.getListenerController().addListener(this);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void dialogJustOpened()
    {

    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            okayToGoToNextPage();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public GenericObjectListener listener()
    {
        // Returns null, so this page offers no listener of its own.
        return null;
    }

    /**
     * Writes back only the files that pass, so a rejected file is dropped at the first check and
     * its dialog does not appear again. Each rejected file opens its own modal dialog.
     */
    protected void prepSegy()
    {
        try
        {
            m_totalBytes = 0;

            ArrayList<String> valid = new ArrayList<>();

            for(String s : m_filesWidget.fileList())
            {
                Segy segy = new Segy();
                segy.setFileName(s);

                if(segy.isFileOK())
                {
                    valid.add(s);
                    m_totalBytes += segy.fileByteCount();
                }
                else
                {
                    javax.swing.JOptionPane.showMessageDialog(null, s + " is not a valid SEG-Y file", " ", JOptionPane.ERROR_MESSAGE);
                }
            }

            m_filesWidget.setFileList(valid, false);
        }
        catch(Exception error){ ExceptionMonitor.add(error); }
    }
    @Override
    public boolean okayToGoToNextPage()
    {
        try
        {
            // Filtering runs first, so the emptiness test sees only valid files.
            prepSegy();

            if(m_filesWidget.fileList().size() < 1)
            {
                m_label.setForeground(Color.red);
                m_label.setText("Please select at least one SEG-Y file");
                return false;
            }

            m_label.setForeground(Color.blue);
            m_label.setText("  ");
            return true;
        }
        catch(Exception error){ ExceptionMonitor.add(error); return false; }
    }

    @Override
    public void leavingPage()
    {
        try
        {
            // Publishes the filtered list to the shared data that the dictionary page reads.
            m_data.Files = m_filesWidget.fileList();
        }
        catch(Exception error){ ExceptionMonitor.add(error); }
    }

    @Override
    public void activatePage()
    {
        try
        {
            okayToGoToNextPage();
        }
        catch(Exception error){ ExceptionMonitor.add(error); }
    }
}
