/*
 * Wizard page where the user picks trace files from an Echos survey and the choice becomes file
 * names in the shared wizard data. The main work is in okayToGoToNextPage: for each selected row
 * it builds the file's descriptor name, opens the file to count its traces and adds the name to
 * m_data.Files, which the dictionary page scans. activatePage reloads the table for
 * m_data.EchosSurvey and validates, and each property change from the file widget validates again.
 * leavingPage stores the selected row indices in m_data.SelectedFileIndices, which the dictionary
 * page hands to its editor.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.XtParadigmTraceFileTools;
import com.BrasaLin.Seismic.Echos.Echos_Dictionary;
import com.BrasaLin.Windows.Echos.EchosFilesWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

public class Page_EchosWiz_File extends LinearLayoutWidget
    implements
        ISimpleWizardPage,
        ActionListener,
        GenericObjectListener.Listener,
        PropertyChangeListener
{
    
    protected EchosFilesWidget m_echosFilesWidget;
    protected EchosWizardSharedData m_data;
    protected JLabel m_errorLabel;
    
    public Page_EchosWiz_File(EchosWizardSharedData data)
    {
        super(LinearLayoutWidget.Direction.Vertical,3,null);
        try {
            
        m_data = data;
        m_echosFilesWidget = new EchosFilesWidget();
        
        m_errorLabel = new JLabel("");
        m_errorLabel.setForeground(java.awt.Color.RED);
                
        m_echosFilesWidget = new EchosFilesWidget();
        addComponent(m_echosFilesWidget,0);
        
        addComponent(m_errorLabel,10);
        // Selection changes in the file widget arrive through propertyChange and re-run
        // validation.
        m_echosFilesWidget.addPropertyChangeListener(this);
        
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Saves the selected row indices; the dictionary page's activatePage passes them on to its
     * editor.
     */
    @Override
    public void leavingPage()
    {
        try
        {
            int[] selectedIndices = m_echosFilesWidget.getSelectedFileIndices();
            m_data.SelectedFileIndices = selectedIndices;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    @Override
    public void activatePage()
    {
        try
        {
            String sEchosSurvey = m_data.EchosSurveyName;
            String sEchosHost = m_data.EchosSurveyHost;
            int iSurveyType = m_data.EchosSurveyType;
        
            // The table is rebuilt from the current survey each time the page is shown, then the
            // current selection is checked.
            m_echosFilesWidget.reloadTable(m_data.EchosSurvey);
            okayToGoToNextPage();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    /**
     * A null or empty selection fails at once. Otherwise Files is rebuilt from scratch, so if a
     * file fails partway, Files keeps only the files before it and the label shows the error
     * message.
     */
    @Override
    public boolean okayToGoToNextPage()
    {   
        try {
            int[] selectedIndices = m_echosFilesWidget.getSelectedFileIndices();
            if (selectedIndices == null)
            {    
                m_errorLabel.setText("Please select a file");
                return false;
            }
            if (selectedIndices.length == 0)
            {
                m_errorLabel.setText("Please select a file");
                return false;
            }
            if (m_data.Files== null){
                m_data.Files = new java.util.ArrayList<>();
            }
            m_data.Files.clear(); 
 
            long maxTraces = Integer.MAX_VALUE;
            int nSelected = selectedIndices.length;

            for (int i=0; i<nSelected;i++)
            {
                int iIndex = selectedIndices[i];
                String sLname = m_echosFilesWidget.getLname(iIndex);
                long iFileID = m_echosFilesWidget.getFileID(iIndex);
                int iLineID = m_echosFilesWidget.getLineID(iIndex);

                // The descriptor name combines the row's file ID, line name and line ID with the
                // survey host, name and type.
                java.lang.String sFileName = XtParadigmTraceFileTools.getFileRecXmlDescriptor(iFileID, sLname, m_data.EchosSurveyHost, m_data.EchosSurveyName, iLineID, m_data.EchosSurveyType);

                // we have a valid filename, try to open it,
                // count its traces and add it to list of m_data files
                m_data.Echos_SeismicFile = XtParadigmTraceFileTools.createNewSeismicTraceFile(sFileName,new Echos_Dictionary("Qualavo",true));
                // Each file is opened only to count its traces and is then closed;
                // Echos_SeismicFile is left holding the last file handled.
                boolean bOpenOK = m_data.Echos_SeismicFile.getXtParadigmTraceFile().Open();
                if (!bOpenOK)
                {
                    m_data.Echos_SeismicFile.getXtParadigmTraceFile().Close();
                    throw new java.lang.Exception("Unable to open echos file : " + sFileName);
                }
                long nTraces = m_data.Echos_SeismicFile.getXtParadigmTraceFile().GetNumTraces();
                m_data.Echos_SeismicFile.getXtParadigmTraceFile().Close();     

                // A file with more than Integer.MAX_VALUE traces stops validation, and the message
                // shows both counts.
                if (nTraces > maxTraces)
                {
                    throw new java.lang.Exception("Maximum trace count exceeded : " + Long.toString(nTraces) + " : " + Long.toString(maxTraces));
                }

                m_data.Files.add(sFileName);
            }
            
            m_errorLabel.setText("");
            return true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            m_errorLabel.setText(error.getMessage());
        }
        return false;
    }
    @Override
    public void dialogJustOpened()
    {
    }
    /**
     * Returns null, so this page offers no listener to the wizard.
     */
    @Override
    public GenericObjectListener listener() {return null;}
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Forwards to handleGenericObjectListener, whose body is empty.
            handleGenericObjectListener(null,null);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    public void handleGenericObjectListener(Object sender, Object data)
    {}

    /**
     * Every change from the file widget re-validates the page and so rebuilds m_data.Files.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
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
}
