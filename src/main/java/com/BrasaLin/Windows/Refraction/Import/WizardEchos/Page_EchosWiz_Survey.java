/*
 * A wizard page where the user picks a survey host, name and type in an EchosSurveysWidget. Before
 * moving on it requires both a name and a host, and checks that the survey, addressed as
 * name@host, is readable by the current Epos user. If either test fails, it shows the reason in a
 * red label. On leaving, it reloads the survey into the shared data only when the selection
 * differs from what is stored or no survey is loaded yet. A reload also resets the file selection.
 * The name page later reads the stored host, name and type to decide whether to prefill its
 * fields.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Echos.XtParadigmEposUser;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Echos.EchosSurveysWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class Page_EchosWiz_Survey extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener,  GenericObjectListener.Listener
{
    
    protected EchosSurveysWidget m_echosSurveyWidget;
    protected EchosWizardSharedData m_data;
    
    protected JLabel m_labelError;
    
    
    public Page_EchosWiz_Survey(EchosWizardSharedData data)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        
        try
        {
            m_data = data;
            
            m_echosSurveyWidget = new EchosSurveysWidget();
            m_labelError = new JLabel();
            
            addComponent(m_echosSurveyWidget, 0);
            addComponent(m_labelError, 0);
            
            m_labelError.setForeground(Color.red);
            
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    public void handleGenericObjectListener(Object sender, Object data)
    {
        
    }
    
    @Override
    public GenericObjectListener listener()
    {
        return null;
    }        
    
    @Override
    public void dialogJustOpened() 
    {
        
    }
    
    @Override
    public void leavingPage()
    {
        try
        {
            
            boolean bCreateNewSurvey = false;
            
             // The stored name and host must be non-null here because equals is called on them;
             // any exception is only reported and leaves the shared data as it was.
             if(!m_data.EchosSurveyName.equals(m_echosSurveyWidget.getSelectedName()))
             {
                 bCreateNewSurvey = true;
             } 
             if( !m_data.EchosSurveyHost.equals(m_echosSurveyWidget.getSelectedHost()))
             {
                 bCreateNewSurvey = true;
             }
             // A change of type alone also forces a reload, even with the same name and host.
             if(m_data.EchosSurveyType != m_echosSurveyWidget.getSelectedSurveyType())
             {
                 bCreateNewSurvey = true;
             }
             // A missing survey forces a reload with an unchanged selection, for example after an
             // earlier load threw.
             if(m_data.EchosSurvey == null)
             {
                 bCreateNewSurvey = true;
             }
            
             if(bCreateNewSurvey)
             {
                // Clear the survey and the file selection first, so nothing of the previous survey
                // stays under the new name if loading fails, and the next leave tries again.
                m_data.EchosSurvey = null;
                m_data.SelectedFileIndices = null;
                m_data.EchosSurveyName = m_echosSurveyWidget.getSelectedName();
                m_data.EchosSurveyHost = m_echosSurveyWidget.getSelectedHost();
                m_data.EchosSurveyType = m_echosSurveyWidget.getSelectedSurveyType();
                m_data.EchosSurvey = XtEchos.getParadigmSurvey(m_data.EchosSurveyName, m_data.EchosSurveyHost, m_data.EchosSurveyType);
             }
                                    
        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
        
    }
    
    @Override
    public void activatePage()
    {
        // Clears any message left from an earlier visit so the page opens without a stale error.
        m_labelError.setText("");
       
    }
    
    
    @Override
    public boolean okayToGoToNextPage()
    {
        try
        {
            boolean bOkay = true;
            m_labelError.setText("");
            
            String sName = m_echosSurveyWidget.getSelectedName();
            String sHost = m_echosSurveyWidget.getSelectedHost();
            
            
            // An empty name or host stops the check here, and the readability lookup below is
            // skipped.
            if(sName.length() == 0 || sHost.length()==0)            
            {
                m_labelError.setText("Please select a survey");
                bOkay = false;                
            }
            
            if(bOkay)
            {
                String sUser = XtParadigmEposUser.getCurrentEposUser();
                // For a survey "A" on host "h" the key is "A@h", the same text shown in the error
                // message.
                String sNameAtHost = sName + "@" + sHost;
                boolean bIsReadable = XtParadigmSurvey.IsReadable(sNameAtHost, sUser);
                
                if(bIsReadable)
                {
                    bOkay = true;
                }
                else
                {
                    m_labelError.setText("Survey '" + sNameAtHost + "' is not readable by user '" + sUser + "'");
                    bOkay = false;
                }
            }
            
            return bOkay;                
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            // An exception keeps the wizard on this page and leaves whatever message was last set
            // in the label.
            return false;
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e)  
    {
        try
        {
            handleGenericObjectListener(null, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
