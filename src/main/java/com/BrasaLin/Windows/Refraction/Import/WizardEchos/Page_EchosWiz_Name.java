/*
 * A wizard page that collects the project name, dimension, units and marine survey options, and
 * copies them into the shared EchosWizardSharedData when the page is left. The survey page writes
 * the survey host, name and type into the same shared object. On each activation this page
 * compares those three values with a snapshot of the ones it last applied. It prefills the project
 * name and dimension only when one of them differs, so a revisit with an unchanged survey keeps
 * what the user typed. Moving on requires the name widget's check to pass.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;
import com.BrasaLin.Windows.Shared.DimensionSelectionWidget;
import com.BrasaLin.Windows.Shared.UnitsSelectionWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Page_EchosWiz_Name extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener
{
    
    protected EchosWizardSharedData m_data;
    protected ProjectNameSelectionWidget m_nameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
    protected DimensionSelectionWidget m_dimWidget = new DimensionSelectionWidget(3, "Project dimension");
    protected UnitsSelectionWidget m_unitsWidget = new UnitsSelectionWidget(3);
    protected JCheckBox m_chkMarineSurvey = new JCheckBox("This is a marine survey");
    /**
     * Starts at 25, the same value leavingPage passes first to extractDouble together with 10.0
     * and 200.0.
     */
    protected JTextField m_txtRecBinSize = new JTextField("25");
    protected JComboBox<String> m_cmbMarineDecimation = new JComboBox<String>();
    /**
     * Starts at 1000, while leavingPage passes 0, 0 and 100000 to extractInteger for this field;
     * the label marks zero as ignored.
     */
    protected JTextField m_txtMarineShotLineIncrement = new JTextField("1000");
    
    public Page_EchosWiz_Name(EchosWizardSharedData data)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        
        try
        {
            m_data = data;
           
            addComponent(m_nameWidget, 0);
            addComponent(m_dimWidget, 0);
            addComponent(m_unitsWidget, 0);
            
            m_chkMarineSurvey.setSelected(false);
            GridLayoutWidget grid = createGridLayoutWidget(0, "Marine survey options", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel(" "), m_chkMarineSurvey, new JLabel(" "));
            grid.addSimple(row++, new JLabel("Receiver bin size"), m_txtRecBinSize, new JLabel(" "));
            grid.addSimple(row++, new JLabel("Receiver decimation"), m_cmbMarineDecimation, new JLabel("Only used if the data is being compressed"));
            grid.addSimple(row++, new JLabel("Shot LineNumber increment per file"), m_txtMarineShotLineIncrement, new JLabel("Ignored if zero", 2) );
            
            // Item order matters: leavingPage turns the selected index into the factor as index
            // plus one, so "3 by 3" at index 2 gives 3.
            m_cmbMarineDecimation.addItem("None (includes all traces!)");
            m_cmbMarineDecimation.addItem("2 by 2 (includes 1/4 traces!)");
            m_cmbMarineDecimation.addItem("3 by 3 (includes 1/9 traces!)");
            m_cmbMarineDecimation.addItem("4 by 4 (includes 1/16 traces!)");
            m_cmbMarineDecimation.addItem("5 by 5 (includes 1/25 traces!)");
            m_cmbMarineDecimation.addItem("6 by 6 (includes 1/36 traces!)");
            
            addStretch(10);
            
            
            // Registers this page with the dimension widget's listener so that widget can call
            // back into handleGenericObjectListener.
            m_dimWidget.listener().addListener(this);
            
        } catch (Exception error) {
            // A failure here is only reported, so the page can be shown with some of its widgets
            // missing.
            ExceptionMonitor.add(error);
        }
    }
    
    public void handleGenericObjectListener(Object sender, Object data)
    {
       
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

    @Override
    public void dialogJustOpened()
    {
      
    }
    
    @Override
    public GenericObjectListener listener()
    {
        return null;
    }

    @Override
    public boolean okayToGoToNextPage()
    {
        try
        {            
            // An exception from the check counts as not okay, which keeps the wizard on this page.
            return m_nameWidget.checkName();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }        
    }

    @Override
    public void leavingPage()
    {
       try
       {
           // Values are copied in order, so an exception part way leaves the earlier fields
           // updated and the later ones at their old values.
           m_data.Dimension = m_dimWidget.dimension();
           m_data.ProjectName = m_nameWidget.name();
           m_data.Units = m_unitsWidget.units();
           // The bin size is read as a double through Tools_Widget.extractDouble and narrowed to
           // float for the shared data.
           m_data.RecBinSize = (float) Tools_Widget.extractDouble(m_txtRecBinSize, 25.0, 10.0, 200.0);
           m_data.IsMarine = m_chkMarineSurvey.isSelected();
           // The combo selects its first added item, so with no user change the index is 0 and the
           // factor is 1, meaning no decimation.
           m_data.MarineDecimation = 1+ m_cmbMarineDecimation.getSelectedIndex();
           m_data.MarineShotLineIncrement = Tools_Widget.extractInteger(m_txtMarineShotLineIncrement, 0, 0, 100000);
           
       } catch(Exception error) {
           ExceptionMonitor.add(error);
       }
    }
    
    /**
     * Snapshot of the survey host, name and type last applied by activatePage; it starts as empty
     * strings and -1, and the first flag is not read by the shown code.
     */
    boolean _bFirstActivation = true;
    String _sActivationSurvey="";
    String _sActivationHost="";
    int _iActivationSurveyType=-1;
    @Override
    public void activatePage()
    {
        try
        {
           // equals is called on the snapshot rather than on the shared value, so a null in the
           // shared data counts as changed instead of throwing.
           boolean bHostChanged = !_sActivationHost.equals(m_data.EchosSurveyHost);            
           boolean bSurveyChanged = !_sActivationSurvey.equals(m_data.EchosSurveyName);
           boolean bSurveyTypeChanged = _iActivationSurveyType != m_data.EchosSurveyType;
            
            if(bHostChanged || bSurveyChanged || bSurveyTypeChanged)
            {
                m_nameWidget.setProjectName(m_data.EchosSurveyName);
                // Type 1 selects 2D and type 2 selects 3D; any other type leaves the current
                // dimension unchanged.
                if(m_data.EchosSurveyType == 1) {
                    m_dimWidget.setDimension("2D");
                }
                else if(m_data.EchosSurveyType == 2) {
                    m_dimWidget.setDimension("3D");
                }
                
                // The snapshot is updated only after the widgets are prefilled, so a later
                // activation with the same survey skips this block and keeps user edits.
                _sActivationHost = m_data.EchosSurveyHost;
                _sActivationSurvey = m_data.EchosSurveyName;
                _iActivationSurveyType = m_data.EchosSurveyType;
            }
           
            
        } catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
           
    
}
