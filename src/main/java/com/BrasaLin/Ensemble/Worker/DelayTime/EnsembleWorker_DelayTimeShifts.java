/*
 * Applies refraction statics time shifts to each ensemble from the delay time data of the shared
 * refraction statics project, with five checkboxes choosing which terms are applied. Clicking any
 * checkbox copies all five states into the parameter tree and broadcasts "Modified". work reads
 * the same keys, each defaulting to true, checks that the project is valid and has branch
 * assignments, then hands the ensemble and flags to applyShifts. The same ensemble object is
 * returned as the single output.
 */
package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EnsembleWorker_DelayTimeShifts extends EnsembleWorker_Base 
                        implements IParameterWidgetListener, ActionListener {

    // Instance
    protected Ensemble                m_inputEnsemble = null;
    protected float[]                 m_tempArray = null;

    // Widget
    protected LinearLayoutWidget   m_mainWidget;
    /**
     * Created in editorWidget and null until then; getParametersFromWidget guards against this by
     * checking m_mainWidget.
     */
    protected JCheckBox            m_velCheck;
    protected JCheckBox            m_dtCheck;
    protected JCheckBox            m_dtAnisCheck;
    protected JCheckBox            m_upCheck;
    protected JCheckBox            m_wbCheck;
    
    // Constructor
    public EnsembleWorker_DelayTimeShifts() {
        try {
            this.Abbreviation = "DT";
            this.ShortDescription = "Apply delay time analysis shifts";
            this.WorkerType = "Model/analysis time shifts";   
            this.InteractiveFlowsOkay = true;
            this.RequiresRefractionStaticsProject = true;
        }
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    // Identification
    public String uniqueID() {return "EnsembleWorker_DelayTimeShifts";}
     
    // Respond to param widget changes
    public void handleParameterWidgetChanged(Object sender) {
    } 
    
    // Respond to param widget changes
    public void actionPerformed(ActionEvent e) {
        try {
            // All five checkbox states are stored, not only the one clicked, before listeners are
            // told of the change.
            getParametersFromWidget();
            this.broadcast(this, "Modified");
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }    
    
    // Get parameters from the current widget into the param tree
    public void getParametersFromWidget() {
        try {
            if(m_mainWidget==null) return;
            // These keys must match those read in editorWidget and work, or the checkboxes and the
            // applied shifts would disagree.
            m_parameterTree.bool_put("ApplyVelocities", m_velCheck.isSelected());
            m_parameterTree.bool_put("ApplyDelayTimeAnisotropy", m_dtAnisCheck.isSelected());
            m_parameterTree.bool_put("ApplyDelayTimes", m_dtCheck.isSelected());
            m_parameterTree.bool_put("ApplyUphole", m_upCheck.isSelected());
            m_parameterTree.bool_put("ApplyWaterBottom", m_wbCheck.isSelected());
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
        }
    }  
    
        
    // This method is used to determine if the object wants to provide a param editor view as its editor. 
    public boolean hasEditorWidget() {
        return true;
    }      
    
    // If the object wants to provide a param editor view as its editor then this method is the one that returns it.
    public JComponent editorWidget() throws Exception { 
        try {
            // Built once and cached; checkbox states are taken from the parameter tree only at
            // creation, each defaulting to true.
            if(m_mainWidget == null) {
                m_mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
           
                String s = "<HTML>Traces not assigned to a branch will be given interpolated values</HTML>";
                JLabel lbl = new JLabel(s);
                m_mainWidget.addComponent(lbl,0);
                m_mainWidget.createGapLabel(15);
                
                s = "<HTML><font color=\"red\">If no traces in the selected group are assigned to a branch then no shifts will be applied. </font></HTML>";  
                lbl = new JLabel(s);
                m_mainWidget.addComponent(lbl,0);
                m_mainWidget.createGapLabel(15); 
                
                boolean applyDelayTimes = m_parameterTree.bool_get("ApplyDelayTimes",true);
                boolean applyDelayTimeAnis = m_parameterTree.bool_get("ApplyDelayTimeAnisotropy",true);
                boolean applyVelocities = m_parameterTree.bool_get("ApplyVelocities",true);
                boolean applyUphole = m_parameterTree.bool_get("ApplyUphole",true);
                boolean applyWB = m_parameterTree.bool_get("ApplyWaterBottom",true);
                
                m_velCheck = new JCheckBox("Apply refractor travel time");
                m_dtCheck = new JCheckBox("Apply delay times");
                m_dtAnisCheck = new JCheckBox("Apply delay time anisotropy");
                m_upCheck = new JCheckBox("Apply uphole correction term");
                m_wbCheck = new JCheckBox("Apply water bottom correction term");
                
                m_velCheck.setSelected(applyVelocities);
                m_dtCheck.setSelected(applyDelayTimes);
                m_upCheck.setSelected(applyUphole);
                m_dtAnisCheck.setSelected(applyDelayTimeAnis);
                m_wbCheck.setSelected(applyWB);
                
                m_mainWidget.addComponent(m_velCheck,0);
                m_mainWidget.addComponent(m_dtCheck,0);
                m_mainWidget.addComponent(m_dtAnisCheck,0);
                m_mainWidget.addComponent(m_upCheck,0);
                m_mainWidget.addComponent(m_wbCheck,0); 

                // Each click on a checkbox runs actionPerformed, which stores every state and
                // broadcasts "Modified".
                m_velCheck.addActionListener(this);    
                m_dtCheck.addActionListener(this);    
                m_upCheck.addActionListener(this);  
                m_dtAnisCheck.addActionListener(this);  
                m_wbCheck.addActionListener(this);

                m_mainWidget.addStretch(10);
            }
            return m_mainWidget;
        } 
        catch(Exception error) {
            ExceptionMonitor.add(error);
            throw(error);
        }
    }    

    
    // Work
    protected void work(Ensemble ensemble) throws Exception {
        try {
            m_inputEnsemble = ensemble;
            
            // Get the delay time data
            if(!RefractionStaticsProject.singleton().valid()) return;
            DelayTimeData dtd = RefractionStaticsProject.delayTimeData();
            
            // Make sure it's valid
            if(dtd.branchAssignment().maxBranch() < 1) {
                Success = false;
                Reason = "Branch no valid";
                return;   
            }
                        
            // Apply shifts to the ensemble
            boolean applyDelayTimes = m_parameterTree.bool_get("ApplyDelayTimes",true);
            boolean applyVelocities = m_parameterTree.bool_get("ApplyVelocities",true);
            boolean applyUphole = m_parameterTree.bool_get("ApplyUphole",true);
            boolean applyDelayTimeAnis = m_parameterTree.bool_get("ApplyDelayTimeAnisotropy",true);            
            boolean applyWB = m_parameterTree.bool_get("ApplyWaterBottom",true);
            // The flags are passed by position, so their order here must match the parameter order
            // of applyShifts.
            dtd.applyShifts(ensemble,
                            applyDelayTimes,
                            applyVelocities,
                            applyUphole,
                            applyDelayTimeAnis,
                            applyWB);

        }
        catch(Exception error) {
            ExceptionMonitor.add(error);
            // Errors are recorded and reported through Success and Reason instead of propagating
            // to the caller.
            Success = false;
            Reason = error.getMessage();
        }
    }
    
    // Output selection
    public int outputCount() { 
        return 1; 
    }
    public boolean outputValid(int outputIndex) throws Exception { 
        // Becomes valid once work has run at least once, whether or not shifts were applied.
        if(outputIndex == 0) return this.m_inputEnsemble != null;
        return false;  
    }
    public String outputName(int outputIndex) throws Exception { 
        if(outputIndex == 0) return "Default";
        return "ERROR";
    }
    public Ensemble output(int outputIndex) throws Exception {  
        if(outputIndex == 0) return this.m_inputEnsemble;
        return null;
    }        
    
    // Reload widget parameters from worker parameters 
    public void reloadEditorWidgetFromParams() {
    }    
}
