/*
 * Wizard page that gathers the basic settings for a SEG-Y import: project name, dimension, units
 * and a grid of marine survey options. The widgets are built once in the constructor, and nothing
 * is written out while the user edits them. okayToGoToNextPage answers with the name widget's own
 * check. Only leavingPage reads every widget and copies the values into the shared wizard data
 * object.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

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

public class Page_SegyWiz_Name
    extends LinearLayoutWidget
    implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener
    {
    /**
     * Shared wizard state passed in by the caller; this page only writes to it, and only in
     * leavingPage.
     */
    protected SegyWizardSharedData m_data;
    protected ProjectNameSelectionWidget m_nameWidget =
        new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Statics);
    protected DimensionSelectionWidget m_dimWidget = new DimensionSelectionWidget(3, "Project dimension");
    protected UnitsSelectionWidget m_unitsWidget = new UnitsSelectionWidget(3);

    protected JCheckBox m_chkMarineSurvey = new JCheckBox("This is a marine survey");
    /**
     * The initial text 25 matches the fallback value passed to extractDouble for this field in
     * leavingPage.
     */
    protected JTextField m_txtRecBinSize = new JTextField("25");
    protected JComboBox<String> m_cmbMarineDecimation = new JComboBox<String>();
    /**
     * Starts at 1000, although leavingPage passes 0 as the fallback for this field; the grid note
     * says a zero increment is ignored.
     */
    protected JTextField m_txtMarineShotLineIncrement = new JTextField("1000");

    public Page_SegyWiz_Name(SegyWizardSharedData data)
        {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try  {
            m_data = data;

             // Fill in the page:
            
            addComponent(m_nameWidget, 0);
            addComponent(m_dimWidget, 0);
            addComponent(m_unitsWidget, 0);
             
                // Add marine survey options
                
            m_chkMarineSurvey.setSelected(false);
            
            GridLayoutWidget grid = createGridLayoutWidget(0, "Marine survey options", 0);
            int row = 0;
            
            grid.addSimple(row++, new JLabel(" "), m_chkMarineSurvey, new JLabel(" "));
            grid.addSimple(row++, new JLabel("Receiver bin size"), m_txtRecBinSize, new JLabel(" "));
            grid.addSimple(row++, new JLabel("Receiver decimation"), m_cmbMarineDecimation, new JLabel("Only used if the data is being compressed"));
            // The constant 2 given to the note label is SwingConstants.LEFT, so the note is
            // left-aligned.
            grid.addSimple(row++, new JLabel("Shot LineNumber increment per file"), m_txtMarineShotLineIncrement,
                new JLabel("Ignored if zero", 2));
            
            // Item order matters: leavingPage stores the selected index plus one as the decimation
            // factor, so the items must run from 1 by 1 up to 6 by 6.
            m_cmbMarineDecimation.addItem("None (includes all traces!)"); // Index 0 holds 1 (every trace is kept)
            m_cmbMarineDecimation.addItem("2 by 2 (includes 1/4 traces!)");
            m_cmbMarineDecimation.addItem("3 by 3 (includes 1/9 traces!)");
            m_cmbMarineDecimation.addItem("4 by 4 (includes 1/16 traces!)");
            m_cmbMarineDecimation.addItem("5 by 5 (includes 1/25 traces!)");
            m_cmbMarineDecimation.addItem("6 by 6 (includes 1/36 traces!)");
             
            addStretch(10);
            
             // Update listeners
            
            m_dimWidget.listener().addListener(this);
            }
        catch(Exception error)  { ExceptionMonitor.add(error); }
        }

        /**
         * The page is registered with the dimension widget's listener, but this body is empty, so
         * a dimension change has no effect here.
         */
        @Override
    public void handleGenericObjectListener(Object sender, Object data)
        {
        }

        /**
         * Forwards any action event to the empty handler above, with null sender and data.
         */
        @Override
    public void actionPerformed(ActionEvent e)
        {
        try  {
            handleGenericObjectListener(null, null);
            }
        catch(Exception error)  { ExceptionMonitor.add(error); }
        }
      
        @Override
    public void dialogJustOpened()  {}
        
        @Override
    public GenericObjectListener listener() { return null; }

        /**
         * If checkName throws, the error is logged and false is returned instead.
         */
        @Override
    public boolean okayToGoToNextPage()
        {
        try  {
            return m_nameWidget.checkName();
            }
        catch(Exception error)
            {
            ExceptionMonitor.add(error);
            return false;
            }
        }
          
        @Override
    public void leavingPage()
        {
        try  {
           // Finished setting up the data members:
           
           m_data.Dimension = m_dimWidget.dimension();
           m_data.ProjectName = m_nameWidget.name();
           m_data.Units = m_unitsWidget.units();
           // Parsed with 25 as the fallback and 10 to 200 passed as limits, then narrowed to float
           // for the shared data.
           m_data.RecBinSize = (float) Tools_Widget.extractDouble(m_txtRecBinSize, 25.0, 10.0, 200.0);
           m_data.IsMarine = m_chkMarineSurvey.isSelected();
           // Index 0 ("None") gives 1, and "3 by 3" at index 2 gives 3.
           m_data.MarineDecimation = 1 + m_cmbMarineDecimation.getSelectedIndex();
           // Parsed with 0 as the fallback and 0 to 100000 passed as limits.
           m_data.MarineShotLineIncrement = Tools_Widget.extractInteger(m_txtMarineShotLineIncrement, 0, 0, 100000);
            }
        catch(Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }
          
        @Override
    public void activatePage()
        {
        }

 
    }  // End of class Page_SegyWiz_Name
