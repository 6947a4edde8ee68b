/*
 * Shifts each ensemble by linear moveout at a single velocity. The velocity is read from the
 * parameter tree under V0 and applied through Tools_Ensemble.applyLinearMoveout. editorWidget()
 * builds a slider and an explanatory label once. Slider changes arrive in
 * handleParameterWidgetChanged(), which copies the value into the parameter tree and broadcasts
 * Modified, and work() later reads that value back. The ensemble is changed in place and returned
 * as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Gravity;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_ResidualGravityTest extends EnsembleWorker_Base implements IParameterWidgetListener
{
    ////////////////////////////
    // Internal data
    ////////////////////////////
    
    protected Ensemble				m_inputEnsemble = null;
    protected float[]			    m_tempArray = null;
    
    /**
     * Null until editorWidget() first runs; it doubles as the sign that m_editor exists.
     */
    protected LinearLayoutWidget m_mainWidget;
    protected SliderWidget m_editor;

    ////////////////////////////
    // Constructor
    ////////////////////////////
    
    public EnsembleWorker_ResidualGravityTest() {
        try {
            Abbreviation = "RG";
            ShortDescription = "Residual gravity analysis";
            WorkerType = "Gravity";
            InteractiveFlowsOkay = true;
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    ////////////////////////////
    // Status / validity methods
    ////////////////////////////

    @Override    
    public String uniqueID() {
        return "EnsembleWorker_ResidualGravityTest";
    }
    
    ////////////////////////////
    // Parameter methods
    ////////////////////////////
    
    public void handleParameterWidgetChanged(Object sender) {
        // Parameters are stored before the broadcast, so listeners reacting to Modified see the
        // new velocity.
        try {
            getParametersFromWidget();
            broadcast(this, "Modified");
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }
    
    @Override    
    public void getParametersFromWidget() {
        try {        
            // Before the editor is built there is no slider to read, so the stored value is left
            // as it is.
            if( m_mainWidget == null ) {
                return;
            }
            m_parameterTree.double_put("V0", m_editor.getDoubleValue());
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }
    
    @Override    
    public boolean hasEditorWidget() {
        return true;
    }
    
    @Override    
    public JComponent editorWidget() throws Exception {
        try {
            // Built once and cached; later calls return the same widget, so the slider keeps its
            // state.
            if( m_mainWidget == null ) {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                // An unset V0 shows as 2000 in the slider, which spans 200 to 12000 and passes
                // this worker in as its listener.
                double velocity = m_parameterTree.double_get("V0", 2000.0);
                m_editor = new SliderWidget(this, null, "Weathering velocity", 0, velocity, 200.0, 12000.0);
                m_editor.setRangeLocked(false);
                                
                // JLabel renders text that starts with <HTML> as markup, so each <br /> gives a
                // line break in the note.
                String s  = "<HTML>" ;
                       s += "Note - this process will not work until you create a statics field in " ;
                       s += " the \"Delay Time Model\" window. It does the following:<br />";
                       s += "1) Compute a temporary refractor model using the selected weathering velocity.<br />";
                       s += "2) Compute statics through the temporary refractor model.<br />";
                       s += "3) Force these statics to be zero-mean.<br />";
                       s += "4) Apply the statics to the shot and detectors.<br />";
                       s += "5) Compute a residual gravity field at each CMP location.<br />";
                       s += "</HTML>";
                
                m_mainWidget.addComponent(m_editor,0);
                m_mainWidget.createGapLabel(20);
                m_mainWidget.addComponent(new JLabel(s), 10);
                
                Tools_FontChanger.changeSizeOfFont(m_mainWidget, -1, null, true);
            }
            return m_mainWidget;
        } catch (Exception error) { ExceptionMonitor.add(error); throw error; }
    }
    
    ////////////////////////////
    // Scanning methods
    ////////////////////////////
        
    protected void work(Ensemble ensemble) throws Exception{
        try {
            m_inputEnsemble = ensemble;
            // Here an unset V0 defaults to 0.0, not the slider's 2000. A run before any value is
            // stored through getParametersFromWidget() therefore stops with Velocity too small.
            double velocity = m_parameterTree.double_get("V0", 0.0);
            // This is a magnitude test, so negative velocities larger than 0.001 in size pass it.
            if( Math.abs(velocity) < 0.001 ) {
                Success = false;
                Reason  = "Velocity too small";
                return;
            }
            // A false return means the offset headers were unusable. Success is then cleared, but
            // the ensemble still goes out as the output.
            boolean ok = Tools_Ensemble.applyLinearMoveout(ensemble, velocity);
            if( !ok ) {
                Success = false;
                Reason  = "Offset header value not valid";
            }
        } catch(Exception error) { ExceptionMonitor.add(error); Success = false; Reason = error.getMessage(); }
    }

    ////////////////////////////
    // Output methods
    ////////////////////////////
    
    public int outputCount() {
        return 1;
    }
    
    /**
     * Valid whenever work() has stored an ensemble, even after a failure or a rejected velocity.
     */
    public boolean outputValid(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return (m_inputEnsemble != null);
        } else {
            return false;
        }
    }
    
    public String outputName(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return "Default";
        } else {
            return "ERROR";
        }
    }

    @Override    
    public Ensemble output(int outputIndex ) throws Exception {
        if( outputIndex == 0 ) {
            return m_inputEnsemble;
        } else {
            return null;
        }
    }
    
    public void reloadEditorWidgetFromParams() {
    }
};
