/*
 * Wizard page for choosing a survey and its host: activatePage hands any survey and host already
 * in the shared import/export data to EchosSurveysWidget, and okayToGoToNextPage checks the
 * widget's selection before writing it back. The selection is accepted only if both name and host
 * are non-empty and XtParadigmSurvey reports the survey readable by the current user. Otherwise a
 * red message is shown in m_labelError and the wizard stays on this page. Exceptions are passed to
 * ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.XtParadigmEposUser;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class Page_EchosSurvey extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener  {
    
    /**
     * Shared with the other wizard pages. This page reads EchosSurvey and EchosHost and, on
     * success, writes host, survey, line id and survey type.
     */
    protected EchosDatabaseImportExportSharedData _data;
    
    protected EchosSurveysWidget m_echosSurveyWidget;
    protected JLabel m_labelError;

    public Page_EchosSurvey(EchosDatabaseImportExportSharedData data) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            _data = data;

            m_echosSurveyWidget = new EchosSurveysWidget();
            addComponent(m_echosSurveyWidget, 0);
            
            m_labelError = new JLabel();
            addComponent(m_labelError, 0);
            m_labelError.setForeground(Color.red);

        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void leavingPage() {
    }

    @Override
    public void activatePage() {
        try {
            m_labelError.setText("");
                        
            // Both values must be non-empty. A null field throws here and ends in the catch,
            // leaving the widget unchanged.
            boolean bValidSurvey = ( _data.EchosSurvey.length() > 0 && _data.EchosHost.length() > 0 );
            
            if (bValidSurvey) {
                m_echosSurveyWidget.setSurvey(_data.EchosSurvey, _data.EchosHost);
            }            
            
        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public boolean okayToGoToNextPage() {
        try {
                        
            m_labelError.setText("");

            String sName = m_echosSurveyWidget.getSelectedName();
            String sHost = m_echosSurveyWidget.getSelectedHost();
            
            if (sName.length() == 0 || sHost.length() == 0) {
                m_labelError.setText("Please select a survey");
                return false;
            }

            String sUser = XtParadigmEposUser.getCurrentEposUser();
            // For example, name "S1" and host "h2" give "S1@h2", the form checked for read access.
            String sNameAtHost = sName + "@" + sHost;
            
            boolean bIsReadable = XtParadigmSurvey.IsReadable(sNameAtHost, sUser);            
            if (!bIsReadable) {
                m_labelError.setText("Survey '" + sNameAtHost + "' is not readable by user '" + sUser + "'");
                return false;
            }
            
            // Shared data is written only after both checks pass, so a rejected selection leaves
            // the previous survey in place. The line id is reset to -1 with every accepted survey.
            _data.EchosHost = sHost;
            _data.EchosSurvey = sName;
            _data.EchosLineID = -1;
            
            _data.EchosSurveyType = m_echosSurveyWidget.getSelectedSurveyType();
            
            return true;            
    
        } catch(Exception error) {
            ExceptionMonitor.add(error);
            // Any failure blocks moving to the next page.
            return false;
        }
    }

    @Override
    public void dialogJustOpened() {
    }
    
    @Override
    public GenericObjectListener listener() {
        return null;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            handleGenericObjectListener(null, null);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void handleGenericObjectListener(Object sender, Object data) {
    }
}
