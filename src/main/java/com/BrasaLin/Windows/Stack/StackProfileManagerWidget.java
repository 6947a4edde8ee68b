/*
 * Lets the user pick a seismic profile on the left and inspect it on the right, either as the
 * trace ensemble of one bin or as the velocity section along the whole profile. A profile change
 * arrives through handleGenericObjectListener and runs handleProfileChanged. That method attaches
 * the project's velocity collection to the profile, redraws the velocity tab, resets the bin
 * slider, loads a bin and rebroadcasts the profile through m_listener. The slider and the bin text
 * field both end in loadEnsemble, which reads the bin index from the text field and moves the
 * slider to match under the m_ignoreSlider guard. Moveout edits reload the ensemble, while axis
 * locker edits only change the display's locked axes.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyLinearMoveout;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_TimeGrid;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StackProfileManagerWidget extends JSplitPane implements ItemListener, GenericObjectListener.Listener, Messenger.Listener, ActionListener, ChangeListener
{
    protected Java2D_EnsembleDisplayOptionsWidget   m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
    protected ProfileSelectorWidget                 m_profileWidget;
    protected Java2D_SimpleComposite                m_velProfileWidget = new Java2D_SimpleComposite(true);
  
    protected JButton                               m_reloadVelButton;
    protected Java2D_VertStackedEnsembleDisplayWidget m_ensembleWidget = new Java2D_VertStackedEnsembleDisplayWidget(1);
    protected Java2D_AxisLocker                     m_axisLockTime = new Java2D_AxisLocker("Time axis","Lock time axis");
    protected Java2D_AxisLocker                     m_axisLockOffset = new Java2D_AxisLocker("Offset axis","Lock offset axis");

    protected JSlider                               m_slider = new JSlider();
    /**
     * Suppresses stateChanged while true. Starting as true means slider events before the first
     * loadEnsemble do not load anything. After that, loadEnsemble sets it true only around its own
     * setValue and false again afterwards.
     */
    protected boolean                               m_ignoreSlider = true;
    /**
     * Holds the bin index that loadEnsemble actually loads; the slider only writes its value into
     * this field.
     */
    protected JTextField                            m_binText = new JTextField("0");


    /**
     * Reused for every bin: loadEnsemble clears it and fills it again rather than creating a new
     * ensemble.
     */
    protected Ensemble                              m_ensemble = new Ensemble();
    protected StackGizmo                            m_stackGizmo = new StackGizmo();
    protected EnsembleWorker_ApplyLinearMoveout     m_lmo = new EnsembleWorker_ApplyLinearMoveout();
    protected Java2D_EnsembleDisplayOptionsWidget   m_optionsWidget;

  
    protected VelocityManager                       m_velManager;

    /**
     * Receives the newly selected profile, which may be null, at the end of every
     * handleProfileChanged.
     */
    protected GenericObjectListener                 m_listener = new GenericObjectListener();

    public GenericObjectListener listener()
    {
        return m_listener;
    }

    /**
     * Unlike the other methods, a failure here is printed to standard error instead of going to
     * ExceptionMonitor, and the caller gets null.
     */
    public SeismicProfile selectedProfile()
    {
        try
        {
            return m_profileWidget.selectedProfile();
        }
        catch (Exception error)
        {
            error.printStackTrace();
            return null;
        }
    }
    /**
     * The steps depend on order: m_velManager and m_profileWidget, which is made inside
     * createLeft, must exist before handleProfileChanged reads them. Any exception skips every
     * remaining step and is only handed to ExceptionMonitor, so the widget can end up partly
     * built.
     */
    public StackProfileManagerWidget()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try
        {
            m_velManager = RefractionStaticsProject.singleton().getVelocityManager();

            setLeftComponent(createLeft());
            setRightComponent(createRight());
            
            reloadPlot();
            loadUEC();

            Messenger.singleton().addListener(this);
            handleProfileChanged();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
  
    }

    protected JComponent createEnsemble()
    {
        try
        {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget top = main.createHorizontal(0, null, 0);
            // This widget subscribes to the moveout editor, both axis lockers and the display
            // options. Events from the display options reach handleGenericObjectListener but match
            // none of its branches.
            top.addComponent(m_lmo.editorWidget(true),0);            m_lmo.addListener(this);
            top.addComponent(m_axisLockOffset,0);                     m_axisLockOffset.listener().addListener(this);
            top.addComponent(m_axisLockTime,0);                       m_axisLockTime.listener().addListener(this);
            top.addComponent(m_wiggleOptionsWidget,0);                m_wiggleOptionsWidget.listener().addListener(this);
            top.addStretch(10);

            m_binText.setPreferredSize(new Dimension(50,24));
            m_binText.setMinimumSize(new Dimension(50,24));

            // Both the slider's change events and the bin field's action event, fired on Enter,
            // are routed back into this class.
            LinearLayoutWidget sliderwidget = main.createHorizontal(0, null, 0);
            sliderwidget.addComponent(m_binText,0);
            sliderwidget.addComponent(m_slider,10);
            m_slider.addChangeListener(this);
            m_binText.addActionListener(this);

            main.addComponent(m_ensembleWidget,10);
            m_ensembleWidget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
            m_ensembleWidget.addZoomer();

            Tools_FontChanger.changeSizeOfFont(main,-2,null,true);

            return main;
        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
          return null;
        }        
    }
    /**
     * Builds the velocity tab; the reload button uses this class as its action listener, and
     * actionPerformed tells it apart by comparing the source with m_reloadVelButton.
     */
    protected JComponent createVelProfile()
    {
        try
        {
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget sub = main.createHorizontal(0, null, 0);
            m_reloadVelButton = sub.createButton("Reload velocity profile",this,0);
            sub.addStretch(10);

            main.addComponent(m_velProfileWidget,10);

            return main;
        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
          return null;
        }        
    }
    protected JComponent createRight()
    {
        try
        {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("Profile ensemble", createEnsemble() );
            tabs.addTab("Velocity along profile", createVelProfile() );

            return tabs;
        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
          return null;
        }        
    }

    protected JComponent createLeftProfiles()
    {
        try {
            m_profileWidget = new ProfileSelectorWidget(false,this,0);
            return m_profileWidget;
        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
          return null;
        }        
    }

    protected JComponent createLeft()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            String sequenceFileName = p.guiOptionsPath() + "/Stack_Pro.SequenceXML";

            return createLeftProfiles();
        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
          return null;
        }
    }

    /**
     * The slider value is copied into the bin text first because loadEnsemble takes its index from
     * the text field, not from the slider.
     */
    public void stateChanged(ChangeEvent e)
    {
        try
        {
            if( e.getSource() != m_slider )
                return;

            // Set during loadEnsemble's own setValue, so moving the slider from code does not
            // start a second, nested load.
            if( m_ignoreSlider )
                return;

            m_binText.setText( Integer.toString( m_slider.getValue() ) );

            loadEnsemble();
        }
        catch(Exception error)
        {
          ExceptionMonitor.add(error);
        }
    }

    /**
     * Checks only that the trace table has a CDP column, showing an error dialog and returning
     * when it does not; when the column exists nothing further happens.
     */
    protected void createProfileUsingCDP()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            if( p.traceTableWrapper().traceTable().column_exists("CDP") == false )
            {
                JOptionPane.showMessageDialog(null,"CDP information not imported","Cannot create slice",JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        catch(Exception error)
        {
          ExceptionMonitor.add(error);        
        }
    }
    /**
     * Dispatches on the event source: the reload button redraws the velocity tab, Enter in the bin
     * field loads that bin, and any other source calls loadUEC.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if( e.getSource() == m_reloadVelButton )
            {
                reloadVelProfile();
                return;
            }

            if( e.getSource() == m_binText )
            {
                loadEnsemble();
                return;
            }
            loadUEC();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);        
        }     
    }




    /**
     * Rebuilds the ensemble for the bin typed in m_binText. It attaches the velocity collection to
     * the profile, fills m_ensemble from that bin, and runs geometry header prep, the project's
     * input processing and linear moveout in that order. It then hands the result to the display
     * and reloads its wiggles, returning early when no profile is selected or the bin is out of
     * range.
     */
    protected void loadEnsemble()
    {
        try
        {
            RefractionStaticsProject p= RefractionStaticsProject.singleton();
            SeismicProfile sp = m_profileWidget.selectedProfile();

            String velName = "Default";
            VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection();

            if( sp == null )
                return;

            sp.setVelocityLocationCollection( velField );

            {
                int index = Tools_Widget.extractInteger(m_binText,0,0,sp.binCount()-1);

                // Guards the index independently of the parse: with binCount 0 the upper bound is
                // -1, so every index fails one of the two tests and nothing loads.
                if( index < 0 || index >= sp.binCount() )
                    return;

                // The flag brackets setValue so the resulting stateChanged is ignored instead of
                // calling loadEnsemble again.
                m_ignoreSlider = true;
                m_slider.setValue(index);
                m_ignoreSlider = false;

                // Both the dictionary and the traces are cleared so nothing from the previously
                // shown bin survives into the new fill.
                m_ensemble.clearDictionary();
                m_ensemble.clearTraces(true);

                sp.populateSeismicProfileEnsemble(index,m_ensemble);

                System.out.println("m_ensemble count = " + Integer.toString( m_ensemble.traceCount()) );

                p.prepGeometryHeaders(m_ensemble,false,false);
                p.inputDataProcessor_Run(m_ensemble);
                // Moveout runs last, on traces that already have geometry headers and input
                // processing; a moveout edit reruns this whole method rather than just this step.
                m_lmo.performWork(m_ensemble);

                m_ensembleWidget.setEnsemble(0,m_ensemble);
                // The horizontal axis comes from a trace header, set through the Trace/Offset
                // table column pair. Unzoom follows each load, so the previous bin's zoom is not
                // carried over.
                m_ensembleWidget.setAxisType( Java2D_EnsembleAxisEnum.TraceHeader );
                m_ensembleWidget.setAxisTableColumn("Trace","Offset");

                m_ensembleWidget.clearAndLoadWigglePaintables();
                m_ensembleWidget.unzoom();
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    public void reloadProfiles()
    {
    }
    public void getSelectedProfile()
    {
    }
    /**
     * Called on each profile selection and once from the constructor. The velocity collection is
     * attached only when both it and the profile are non-null. The slider range becomes 0 to
     * binCount-1, and the profile is broadcast even when it is null.
     */
    public void handleProfileChanged()
    {
        try
        {
            RefractionStaticsProject p= RefractionStaticsProject.singleton();
            SeismicProfile sp = m_profileWidget.selectedProfile();

            String velName = "Default";
            VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection();

            if( sp != null && velField != null )
            {
                sp.setVelocityLocationCollection( velField );
            }

            reloadVelProfile();

            m_slider.setEnabled(sp != null);
            m_binText.setEnabled(sp != null);

            if( sp != null )
            {
                m_slider.setMaximum(sp.binCount() -1 );
                // Once m_ignoreSlider has turned false after a first load, this setValue can
                // itself fire stateChanged and load bin 0 before the explicit loadEnsemble below
                // loads it again.
                m_slider.setValue(0);
            }

            loadEnsemble();
            m_listener.broadcast(this, sp);
        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
        }
    }
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
    }
    protected void handleClick()
    {
    }
    /**
     * Dispatches by sender: a profile change reloads everything and a moveout change reloads the
     * ensemble. Each axis locker pushes its locked flag, min and max to the matching display axis,
     * and any other sender is ignored.
     */
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            if( sender == m_profileWidget )
            {
                handleProfileChanged();
                return;
            }
            if( sender == m_lmo )
            {
                loadEnsemble();
                return;
            }

            if( sender == m_axisLockOffset )
            {
                m_ensembleWidget.setAxisLocked_X(m_axisLockOffset.locked(),m_axisLockOffset.min(),m_axisLockOffset.max());
                return;
            }
            if( sender != m_axisLockTime )
                return;
            m_ensembleWidget.setAxisLocked_Time(m_axisLockTime.locked(),m_axisLockTime.min(),m_axisLockTime.max());
        }
        catch(Exception ex)
        {
          ExceptionMonitor.add(ex);
        }        
    }
    /**
     * Every item event goes to loadUEC, whose body in this class is empty.
     */
    public void itemStateChanged(ItemEvent e)
    {
        try
        {
            loadUEC();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    protected void loadUEC()
    {
    }

    /**
     * Rebuilds the velocity tab from scratch. Paintables and event consumers are cleared each time
     * so repeated reloads do not stack. The profile's velocity grid is then added with -9999 as
     * its second argument, the transform is set to Inverted and mooz is called; with no profile
     * the plot stays empty.
     */
    protected void reloadVelProfile()
    {
        try
        {
            RefractionStaticsProject p= RefractionStaticsProject.singleton();
            SeismicProfile sp = m_profileWidget.selectedProfile();

            VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection();

            if( sp != null && velField != null )
            {
                sp.setVelocityLocationCollection( velField );
            }

            m_velProfileWidget.setHorizontalTitle("Profile bin number");

            Java2D_Widget w = m_velProfileWidget.mainWidget();
            w.clearPaintableList();
            w.clearEventConsumerList();

            if( sp != null )
            {
                Java2D_Paintable_TimeGrid grid = sp.getVelocityProfile();
                w.addPaintable(grid,-9999);
            }

            w.transform().setTechnique(Java2D_Transform.Technique.Inverted);
            w.mooz();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    protected void reloadPlot()
    {
    }
    /**
     * Returns null after passing the error to ExceptionMonitor when the project cannot supply the
     * geometry database.
     */
    protected IDatabaseConnection database()
    {
        try
        {
            return RefractionStaticsProject.singleton().geometryDatabase();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }    
}
