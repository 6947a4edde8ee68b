/*
 * A wizard page that lets the user pick one or more input files and keeps only those that the
 * given plugin's quickCheckFile accepts. Each notification from the file widget, and each
 * activation of the page, reruns okayToGoToNextPage. That method first filters the list through
 * prepFile and then reports whether any file remains. When the page is left, the remaining list is
 * copied into the Files field of the shared wizard data.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardSharedData;
import com.BrasaLin.Windows.Shared.MultipleFileSelectionWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class Page_PluginWiz_Files extends LinearLayoutWidget implements ISimpleWizardPage, GenericObjectListener.Listener
{
    protected SegyWizardSharedData m_data;
    protected MultipleFileSelectionWidget m_filesWidget = new MultipleFileSelectionWidget("Select file(s)");
    protected JLabel m_label = new JLabel(" ");
    protected double m_totalBytes = 0;
    /**
     * This default from PluginManager is replaced by the plugin passed to the constructor.
     */
    protected IPlugin m_plugin = PluginManager.singleton().currentPlugin();

    public Page_PluginWiz_Files(SegyWizardSharedData data, IPlugin plugin)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try
        {
            m_data = data;
            m_plugin = plugin;
            addComponent(m_filesWidget, 10);
            addComponent(m_label, 0);
            m_filesWidget.getListenerController().addListener(this);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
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
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public GenericObjectListener listener()
    {
        return null;
    }

    /**
     * On Windows, a path that starts with a single slash or backslash gets one more backslash, so
     * \server\share\a.sgy becomes \\server\share\a.sgy, while paths already starting with two
     * backslashes are left as they are. Each rejected file raises its own error dialog and is
     * dropped when the widget's list is replaced by the accepted files.
     */
    protected void prepFile()
    {
        try
        {
            ArrayList<String> valid = new ArrayList<String>();
            for(String fileName : m_filesWidget.fileList())
            {
                if(Environment.OS_TYPE == Environment.OperatingSystem.OS_WINDOWS)
                {
                    if((fileName.startsWith("/") || fileName.startsWith("\\")) && !fileName.startsWith("\\\\")) fileName = "\\" + fileName;
                }
                if(m_plugin.quickCheckFile(fileName))
                {
                    valid.add(fileName);
                }
                else
                {
                    JOptionPane.showMessageDialog(null, fileName + " is not a valid input file", " ", JOptionPane.ERROR_MESSAGE);
                }
            }
            m_filesWidget.setFileList(valid, false);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean okayToGoToNextPage()
    {
        try
        {
            prepFile();
            if(m_filesWidget.fileList().size() < 1)
            {
                m_label.setForeground(Color.red);
                m_label.setText("Please select at least one valid file to import");
                return false;
            }
            m_label.setForeground(Color.blue);
            m_label.setText(" ");
            return true;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    @Override
    public void leavingPage()
    {
        try
        {
            // Copies the list as it stood after the last validation; the files are not checked
            // again here.
            m_data.Files = m_filesWidget.fileList();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void activatePage()
    {
        try
        {
            okayToGoToNextPage();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
