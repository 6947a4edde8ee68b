/*
 * Builds, once per run, the registry of every ensemble worker the application offers and answers
 * lookups against it. The constructor registers the built-in workers in a fixed order, adds
 * refraction-only workers when AppType reports a refraction application, then appends the workers
 * each plugin listed by PluginManager supplies. Sequence loading finds workers by unique ID and
 * receives a parameter-tree clone, while listOfTypes and listOfWorkersOfType group workers by type
 * and filter on interactive use, sequence kind and whether the refraction statics project is
 * valid. Every lookup scans the list in registration order, so the first match wins.
 */
package com.BrasaLin.Ensemble.Worker;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AmplitudeRange;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AmplitudeSquasher;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_CrudeDespike;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_NLAMP;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_WindowScalar;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_WindowScaling;
import com.BrasaLin.Ensemble.Worker.DelayTime.EnsembleWorker_DelayTimeShifts;
import com.BrasaLin.Ensemble.Worker.Export.EnsembleWorker_ExportSegy_NoProjectRequired;
import com.BrasaLin.Ensemble.Worker.Export.EnsembleWorker_ExportSegy_ProjectRequired;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_Bandpass;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_ButterworthLowPass;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_CrudeEnvelope;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_Envelope;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_FFT_2D;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_FrequencySpikeRemoval;
import com.BrasaLin.Ensemble.Worker.Filter.EnsembleWorker_PhaseRotate;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_ComputeAzimuthAndOffset;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_PositionPredictor;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanSegy;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_Eikonal3D;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_GLI;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.EnsembleWorker_TomoVNS;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyInteractiveTrend;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyLinearMoveout;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyMoveoutTrend;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplyNMO;
import com.BrasaLin.Ensemble.Worker.Moveout.EnsembleWorker_ApplySingleNMO;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_AmpOnsetPicker_Snap;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_EnergyEnvelope;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_EnergyInWindow;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_NearestTimePicker;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PickAverage;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PickDifferenceStatistics;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PredictEikonal3D;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PredictTomoVNS;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_PredictedDelayTime;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ShiftUserPicks;
import com.BrasaLin.Ensemble.Worker.Picker.EnsembleWorker_ThresholdPicker;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_FourierPeakAnalysis;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_KillDC;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_NoiseTrace;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_AzimuthSelector;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_BooleanTraceSelector;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_Decimator;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_PolygonSelector;
import com.BrasaLin.Ensemble.Worker.Selectors.EnsembleWorker_RangeTraceSelector;
import com.BrasaLin.Ensemble.Worker.Stacks.EnsembleWorker_BruteStack;
import com.BrasaLin.Ensemble.Worker.Stacks.EnsembleWorker_RecLineMixer;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_CreateSynthetic3D;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_Simple2DSynthetic;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticLayers;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticModel;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticNMO;
import com.BrasaLin.Ensemble.Worker.Synthetic.EnsembleWorker_SyntheticResidualStatics;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_ElevationStatics;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_GeneralShtRecStackPick;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_HeaderShift;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_RefractionStatics;
import com.BrasaLin.Ensemble.Worker.TimeShift.EnsembleWorker_TimeShift;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

public class EnsembleWorker_CompleteList {
    
    /**
     * Registration order is kept: listOfTypes returns types in the order their first worker was
     * added, and listOfWorkersOfType returns workers in that same order.
     */
    protected ArrayList<EnsembleWorker_Base> m_list = new ArrayList<>();
    /**
     * Set on the first singleton() call; the constructor is protected, so outside this package and
     * its subclasses the instance comes only from singleton().
     */
    protected static EnsembleWorker_CompleteList m_singleton = null;
    
    /**
     * AppType.isRefraction() and the plugin list are read only here, so a change to either after
     * the first singleton() call is not reflected in the registry.
     */
    protected EnsembleWorker_CompleteList() {
        try {
            
            addWorker(new EnsembleWorker_Bandpass());
            addWorker(new EnsembleWorker_ButterworthLowPass());
            addWorker(new EnsembleWorker_FFT_2D());
            addWorker(new EnsembleWorker_FrequencySpikeRemoval());
            addWorker(new EnsembleWorker_PhaseRotate());
            addWorker(new EnsembleWorker_Envelope());
            addWorker(new EnsembleWorker_EnergyInWindow());
            
            addWorker(new EnsembleWorker_AmplitudeSquasher());
            addWorker(new EnsembleWorker_AmplitudeRange());
            addWorker(new EnsembleWorker_CrudeDespike());
            addWorker(new EnsembleWorker_AGC());
            addWorker(new EnsembleWorker_RMS());
            addWorker(new EnsembleWorker_NLAMP());
            addWorker(new EnsembleWorker_WindowScaling());
            addWorker(new EnsembleWorker_WindowScalar());
            addWorker(new EnsembleWorker_CrudeEnvelope());
        
            // Refraction-only pickers, stacks and predictors; in other application types their IDs
            // cannot be found by getWorkerFromUniqueID, so a saved sequence that uses them loads
            // without them.
            if (AppType.isRefraction()) {
                addWorker(new EnsembleWorker_ThresholdPicker());
                addWorker(new EnsembleWorker_NearestTimePicker());
                addWorker(new EnsembleWorker_AmpOnsetPicker());
                addWorker(new EnsembleWorker_AmpOnsetPicker_Snap());
                addWorker(new EnsembleWorker_EnergyEnvelope());
                addWorker(new EnsembleWorker_ShiftUserPicks());
                addWorker(new EnsembleWorker_RecLineMixer());
                addWorker(new EnsembleWorker_BruteStack());
                addWorker(new EnsembleWorker_PredictedDelayTime());
                addWorker(new EnsembleWorker_PredictTomoVNS());
                addWorker(new EnsembleWorker_PredictEikonal3D());
                addWorker(new EnsembleWorker_PickDifferenceStatistics());
                addWorker(new EnsembleWorker_PickAverage());
            }
        
            // Kept apart from the picker block so these statics workers sit just before
            // ElevationStatics and TimeShift in registration order.
            if (AppType.isRefraction()) {
                addWorker(new EnsembleWorker_RefractionStatics());
                addWorker(new EnsembleWorker_HeaderShift());
            }            
            addWorker(new EnsembleWorker_ElevationStatics());
            addWorker(new EnsembleWorker_TimeShift());
            addWorker(new EnsembleWorker_GeneralShtRecStackPick());
            if (AppType.isRefraction()) {
                addWorker(new EnsembleWorker_DelayTimeShifts());
                addWorker(new EnsembleWorker_Eikonal3D());
                addWorker(new EnsembleWorker_TomoVNS());
                addWorker(new EnsembleWorker_GLI());
            }
        
            addWorker(new EnsembleWorker_NoiseTrace());
            addWorker(new EnsembleWorker_KillDC());
            addWorker(new EnsembleWorker_FourierPeakAnalysis());
            addWorker(new EnsembleWorker_ComputeAzimuthAndOffset());
            addWorker(new EnsembleWorker_PositionPredictor());
        
            addWorker(new EnsembleWorker_ApplyLinearMoveout());
            addWorker(new EnsembleWorker_ApplyMoveoutTrend());
            addWorker(new EnsembleWorker_ApplyInteractiveTrend());
            addWorker(new EnsembleWorker_ApplyNMO());
            addWorker(new EnsembleWorker_ApplySingleNMO());
        
            addWorker(new EnsembleWorker_PolygonSelector());
            addWorker(new EnsembleWorker_BooleanTraceSelector());
            addWorker(new EnsembleWorker_RangeTraceSelector());
            addWorker(new EnsembleWorker_AzimuthSelector());
            addWorker(new EnsembleWorker_Decimator());
        
            addWorker(new EnsembleWorker_ScanProjectTraces());
            addWorker(new EnsembleWorker_ScanSegy());
                    
            addWorker(new EnsembleWorker_Simple2DSynthetic());
            addWorker(new EnsembleWorker_CreateSynthetic3D());
            addWorker(new EnsembleWorker_SyntheticResidualStatics());
            addWorker(new EnsembleWorker_SyntheticNMO());
            addWorker(new EnsembleWorker_SyntheticLayers());
            addWorker(new EnsembleWorker_SyntheticModel());
        
            addWorker(new EnsembleWorker_ExportSegy_ProjectRequired());
            addWorker(new EnsembleWorker_ExportSegy_NoProjectRequired());
            
            // Plugins are loaded after all built-ins, so a plugin worker that reuses a built-in
            // unique ID is never returned by the ID lookups, which stop at the first match.
            PluginManager pluginManager = PluginManager.singleton();            
            pluginManager.loadList();
            ArrayList<String> pluginList = pluginManager.getPluginList();
            // Each plugin is made current and loaded in turn; an exception from any plugin ends
            // the loop in the outer catch, so later plugins add nothing while workers registered
            // so far stay.
            for (String pluginName : pluginList) {
                pluginManager.setCurrentPlugin(pluginName);
                pluginManager.loadCurrentPlugin();
                IPlugin plugin = pluginManager.currentPlugin();
                // When currentPlugin() gives null, or the plugin's worker list is null or empty,
                // nothing is added and the next plugin is tried.
                if (plugin != null) {
                    ArrayList<EnsembleWorker_Base> pluginWorkerList = plugin.getEnsembleWorkerList();
                    if ((pluginWorkerList != null) && (pluginWorkerList.size() > 0)) {
                        for (EnsembleWorker_Base worker : pluginWorkerList) {
                            addWorker(worker);                        
                        }
                    }
                }
            }
            
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    
    
    /**
     * Case-insensitive match on uniqueID(); a null argument gives false, and so does any
     * exception, after it is recorded.
     */
    public boolean uniqueIDExists(String uniqueID) {
        try {
            if (uniqueID == null) return false;
            for (EnsembleWorker_Base worker : m_list) {
                String cn = worker.getClass().getName();
                if (worker.uniqueID().equalsIgnoreCase(uniqueID)) return true;
            }
            return false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }
    
    /**
     * Returns what cloneWithParameterTree() yields for the first registered worker whose
     * uniqueID() matches ignoring case, rather than the m_list entry; null for a null ID, no match
     * or an error.
     */
    public EnsembleWorker_Base getWorkerFromUniqueID(String uniqueID) {
        try {
            if (uniqueID == null) return null;
            for (EnsembleWorker_Base worker : m_list) {
                String cn = worker.getClass().getName();
                if (worker.uniqueID().equalsIgnoreCase(uniqueID)) return worker.cloneWithParameterTree();
            }
            return null;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }
    
    /**
     * Unlike the ID lookups, compares the fully qualified class name exactly, so case matters and
     * a simple name such as EnsembleWorker_AGC does not match.
     */
    public boolean classExists(String className){
        try {
            if (className == null) return false;
            for (EnsembleWorker_Base worker : m_list) {
                String cn = worker.getClass().getName();
                if (cn.equals(className)) return true;
            }
            return false;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return false;
        }
    }
    //--------------------------------------------------------------------- listOfTypes
    public ArrayList<String> listOfTypes(boolean requireInteractiveFlowsOkay,EnsembleWorker_Sequence.SequenceType sequenceType) {
        try {
            // Input and Output workers are offered only when building a Processing sequence.
            boolean isProcessFlow = sequenceType == EnsembleWorker_Sequence.SequenceType.Processing;
            // Read once per call, so project validity is judged when the list is built.
            boolean projectOK = RefractionStaticsProject.singleton().valid();
            ArrayList<String> list = new ArrayList<>();
            for (EnsembleWorker_Base worker : m_list) {
                boolean okay = true;
                // With the flag off, InteractiveFlowsOkay is ignored and only the project and
                // sequence-kind checks apply.
                if (requireInteractiveFlowsOkay) {
                    okay = worker.InteractiveFlowsOkay;
                }
                // A worker needing the refraction statics project is dropped while the project is
                // invalid, whatever the interactive check gave.
                if (worker.RequiresRefractionStaticsProject) {
                    okay = okay && projectOK;
                }
                if (worker.WorkerType.equalsIgnoreCase("Input") && !isProcessFlow) okay = false;
                if (worker.WorkerType.equalsIgnoreCase("Output") && !isProcessFlow) okay = false;
                if (okay) {
                    // if type not in list, then add it.
                    boolean inList = false;
                    // Deduplicates ignoring case while keeping the first worker's spelling; e.g.
                    // types Filter, Input, filter, Output with a non-Processing sequence give just
                    // [Filter].
                    for (String type:list) {
                        inList = inList || type.equalsIgnoreCase(worker.WorkerType);
                    }
                    if (!inList) list.add(worker.WorkerType);
                }
            }
            return list;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            // A null return, rather than an empty list, signals that the scan failed.
            return null;
        }        
    }
    //--------------------------------------------------------------------- listOfWorkersOfType
    public ArrayList<EnsembleWorker_Base> listOfWorkersOfType(String type) {
        try {
            boolean projectOK = RefractionStaticsProject.singleton().valid();
            ArrayList<EnsembleWorker_Base> list = new ArrayList<>();
            for (EnsembleWorker_Base worker : m_list) {
                // Type match ignores case; unlike listOfTypes, neither InteractiveFlowsOkay nor
                // the Input/Output rule is applied, so filtering by those rules depends on the
                // type the caller passes in.
                if (worker.WorkerType.equalsIgnoreCase(type)) {
                    boolean ok = true;
                    // Workers needing the refraction statics project are left out while valid() is
                    // false; the entries returned are the registry instances themselves, not
                    // clones.
                    if (worker.RequiresRefractionStaticsProject) ok = projectOK;
                    if (ok) {
                        list.add(worker);
                    }
                }
            }                
            return list;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }        
    }
    //---------------------------------------------------------------------- addWorker
    public void addWorker(EnsembleWorker_Base worker) {
        try {
            // No duplicate check: a worker added twice appears twice in type listings, and ID
            // lookups still return the first.
            m_list.add(worker);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    //---------------------------------------------------------------------- singleton
    public static EnsembleWorker_CompleteList singleton() throws Exception {
        try {
            // The first call runs the whole constructor, including plugin loading; later calls
            // return the same instance.
            if (m_singleton == null) m_singleton = new EnsembleWorker_CompleteList();
            return m_singleton;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    
}
