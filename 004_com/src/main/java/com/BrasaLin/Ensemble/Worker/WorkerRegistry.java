/*
 * Holds one lazily created list of template ensemble workers, built-in ones plus those supplied by
 * plugins, and answers lookups on it. getInstance creates the registry on its first call; the
 * constructor adds the built-in workers, some of them only when the application type is
 * refraction, then loads each plugin named by the plugin manager and appends its workers. Lookups
 * walk the list in insertion order, matching by unique ID, class name or display name, and
 * cloneWorkerByID hands back the result of cloneWithParameterTree instead of the stored worker. A
 * static key, set through setKey, is copied at the start of each method and a null copy ends its
 * loops early. Errors are reported to ExceptionMonitor; only getInstance rethrows them.
 */
package com.BrasaLin.Ensemble.Worker;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcAmplitudeWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeBalanceWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeClipWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeNormalizeWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeScaleWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.LogAmplitudeWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.PowerGainWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsAmplitudeWorker;
import com.BrasaLin.Ensemble.Worker.DelayTime.DelayTimeWorker;
import com.BrasaLin.Ensemble.Worker.Export.ExecutionGuard;
import com.BrasaLin.Ensemble.Worker.Export.SegyExportWorker;
import com.BrasaLin.Ensemble.Worker.Filter.AbortState;
import com.BrasaLin.Ensemble.Worker.Filter.BandpassFilterWorker;
import com.BrasaLin.Ensemble.Worker.Filter.EnvelopeFilter;
import com.BrasaLin.Ensemble.Worker.Filter.FrequencySpikeFilter;
import com.BrasaLin.Ensemble.Worker.Filter.NotchFilterWorker;
import com.BrasaLin.Ensemble.Worker.Filter.SmoothingFilterWorker;
import com.BrasaLin.Ensemble.Worker.Geometry.AzimuthOffsetWorker;
import com.BrasaLin.Ensemble.Worker.Geometry.CenterSearchWorker;
import com.BrasaLin.Ensemble.Worker.Import.ImportState;
import com.BrasaLin.Ensemble.Worker.Import.ImportWorker;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.ModelTimeShiftWorker2;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.ModelTimeShiftsUpdateWorker;
import com.BrasaLin.Ensemble.Worker.ModelTimeShifts.ModelTimeShiftsWorker;
import com.BrasaLin.Ensemble.Worker.Moveout.LinearMoveoutWorker;
import com.BrasaLin.Ensemble.Worker.Moveout.MoveoutTrendWorker;
import com.BrasaLin.Ensemble.Worker.Moveout.MuteWorker;
import com.BrasaLin.Ensemble.Worker.Moveout.NormalMoveoutWorker;
import com.BrasaLin.Ensemble.Worker.Picker.AutoPickerWorker;
import com.BrasaLin.Ensemble.Worker.Picker.ColumnPickerWorker;
import com.BrasaLin.Ensemble.Worker.Picker.DiffStatsWriterWorker;
import com.BrasaLin.Ensemble.Worker.Picker.EventPickerWorker;
import com.BrasaLin.Ensemble.Worker.Picker.PeakPickWorker;
import com.BrasaLin.Ensemble.Worker.Picker.PickAdjustWorker;
import com.BrasaLin.Ensemble.Worker.Picker.PickPointWorker;
import com.BrasaLin.Ensemble.Worker.Picker.PickSmoothingWorker;
import com.BrasaLin.Ensemble.Worker.Picker.PickWorker;
import com.BrasaLin.Ensemble.Worker.Picker.PickerWorker;
import com.BrasaLin.Ensemble.Worker.Picker.PickerWorker2;
import com.BrasaLin.Ensemble.Worker.Picker.PickerWorker3;
import com.BrasaLin.Ensemble.Worker.QC.NoiseLevelQCWorker;
import com.BrasaLin.Ensemble.Worker.QC.QCSummaryWorker;
import com.BrasaLin.Ensemble.Worker.QC.QCWorker;
import com.BrasaLin.Ensemble.Worker.Selectors.AzimuthFilterWorker;
import com.BrasaLin.Ensemble.Worker.Selectors.BoolHeaderFilterWorker;
import com.BrasaLin.Ensemble.Worker.Selectors.CoordinateWindowSelector;
import com.BrasaLin.Ensemble.Worker.Selectors.TraceDecimator;
import com.BrasaLin.Ensemble.Worker.Selectors.TraceRangeSelector;
import com.BrasaLin.Ensemble.Worker.Stacks.EnsembleStacker;
import com.BrasaLin.Ensemble.Worker.Stacks.TraceStacker;
import com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticEnsembleWorker;
import com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticEnsembleWorker2;
import com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticSupport;
import com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticTraceWorker;
import com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticTraceWorker2;
import com.BrasaLin.Ensemble.Worker.Synthetic.SyntheticWaveletWorker2;
import com.BrasaLin.Ensemble.Worker.TimeShift.HeaderTimeShiftWorker;
import com.BrasaLin.Ensemble.Worker.TimeShift.SliderTimeShiftWorker;
import com.BrasaLin.Ensemble.Worker.TimeShift.StaticShiftWorker;
import com.BrasaLin.Ensemble.Worker.TimeShift.TabbedShiftWorker;
import com.BrasaLin.Ensemble.Worker.TimeShift.TimeShiftWorker;
import com.BrasaLin.Refraction.RefractionSettings;

import java.util.ArrayList;

public class WorkerRegistry {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    protected static WorkerRegistry instance;
    /**
     * Registered workers in insertion order; ID and class lookups stop at the first match, so an
     * earlier entry wins when two share an ID.
     */
    protected ArrayList<EnsembleWorker_Base> workers;

    /**
     * Starts as the empty string in the static block; each method copies it once and tests the
     * copy inside its loops, where null stops iteration.
     */
    private static String key;
    /**
     * The two names getWorkerNames handles specially, filled by decode.
     */
    private static final String[] tagNames;


    static {
        /**
         * Decode the worker name strings
         */

        key = "";
        // decode writes one slot per chunk it reads, starting at slot 0.
        tagNames = new String[2];
        decode("", 5);

        /*---------------------------*/

    }


    /**
     * Protected so that instances come through getInstance.
     */
    protected WorkerRegistry() {

        // The local copy shadows the static key, so a setKey call made during construction does
        // not change how the loops below behave.
        String temp_key = key;
        String key = temp_key;
        try {

            workers = new ArrayList<EnsembleWorker_Base>();

            /**
             * Signal Conditioning Workers
             */
            addWorker(new BandpassFilterWorker());
            addWorker(new AbortState());
            addWorker (new FrequencySpikeFilter());
            addWorker(new NotchFilterWorker());
            addWorker(new EnvelopeFilter());

            addWorker(new PickerWorker2());

            //  Amplitude Workers
            addWorker(new AmplitudeScaleWorker());
            addWorker(new PowerGainWorker());
            addWorker(new AmplitudeNormalizeWorker());
            addWorker(new AgcAmplitudeWorker());
            addWorker(new RmsAmplitudeWorker());
            addWorker(new LogAmplitudeWorker());
            addWorker(new AmplitudeBalanceWorker());
            addWorker(new AmplitudeClipWorker());

            addWorker(new SmoothingFilterWorker());

            // These workers exist only in the refraction application type; a sequence naming their
            // IDs elsewhere gets nothing back from cloneWorkerByID for them.
            if (AppType.isRefraction()) {
                addWorker(new PeakPickWorker());
                addWorker(new PickerWorker3());
                addWorker(new PickWorker());
                addWorker(new PickerWorker());
                addWorker(new AutoPickerWorker());
                addWorker(new EventPickerWorker());

                addWorker(new TraceStacker());
                addWorker(new EnsembleStacker());

                addWorker(new PickPointWorker());
                addWorker(new PickAdjustWorker());
                addWorker(new PickSmoothingWorker());

                addWorker(new DiffStatsWriterWorker());

                addWorker(new ColumnPickerWorker());
            }

            if (AppType.isRefraction()) {
                addWorker(new HeaderTimeShiftWorker());
                addWorker(new TabbedShiftWorker());
            }

            /**
             * Time Shift Workers
             */

            addWorker(new TimeShiftWorker());
            addWorker(new SliderTimeShiftWorker());
            addWorker (new StaticShiftWorker());

            if (AppType.isRefraction()) {
                addWorker (new DelayTimeWorker());
                addWorker (new ModelTimeShiftsWorker());
                addWorker (new ModelTimeShiftsUpdateWorker());
                addWorker (new ModelTimeShiftWorker2());
            }

            /**
             * QC Workers...
             */

            addWorker(new NoiseLevelQCWorker());
            addWorker(new QCSummaryWorker());
            addWorker(new QCWorker());

            /**
             * Geometry workers
             */
            addWorker(new AzimuthOffsetWorker());
            addWorker(new CenterSearchWorker());

            /**
             * Moveout Workers
             */
            addWorker(new LinearMoveoutWorker());
            addWorker(new MoveoutTrendWorker());
            addWorker(new MuteWorker());
            addWorker(new NormalMoveoutWorker());

            /**
             * Common Selector Workers
             */
            addWorker(new CoordinateWindowSelector());
            addWorker(new BoolHeaderFilterWorker());
            addWorker(new TraceRangeSelector());
            addWorker(new AzimuthFilterWorker());
            addWorker(new TraceDecimator());

            /**
             * Import Workers
             */

            addWorker(new ImportState());
            addWorker(new ImportWorker());

            /***
             *  Synthetic Workers
             */
            addWorker (new SyntheticEnsembleWorker2());
            addWorker (new SyntheticEnsembleWorker());
            addWorker(new SyntheticTraceWorker2());
            addWorker(new SyntheticWaveletWorker2());
            addWorker(new SyntheticSupport());
            addWorker(new SyntheticTraceWorker());

            /**
             * Export Workers
             */
            addWorker(new ExecutionGuard());
            addWorker(new SegyExportWorker());

            /**
             * Load any workers from a plugin.
             */

            PluginManager pluginManager = PluginManager.singleton();
            // The plugin list is loaded before iterating; each plugin is then made current and
            // loaded before currentPlugin is asked for it, so these three calls keep this order.
            pluginManager.loadList();

            ArrayList<String> plugins = pluginManager.getPluginList();
            for (String pluginName : plugins) {

                pluginManager.setCurrentPlugin(pluginName);
                pluginManager.loadCurrentPlugin();

                IPlugin plugin = pluginManager.currentPlugin();
                // A null key ends plugin loading before this plugin's workers are added.
                if (key == null) break;
                if (plugin != null) {
                    ArrayList<EnsembleWorker_Base> pluginWorkers = plugin.getEnsembleWorkerList();
                    // A plugin returning null or an empty list contributes no workers.
                    if (pluginWorkers != null) {
                        if (pluginWorkers.size() > 0) {
                            for (EnsembleWorker_Base worker : pluginWorkers) {
                                // Plugin workers follow all built-in ones, so a built-in worker
                                // with the same ID is matched first by the lookups.
                                addWorker(worker);
                                if (key == null) break;
                            }
                        }
                    }
                }
                if (key == null) break;
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Returns true when any worker's unique ID equals the argument ignoring case; a null ID or an
     * exception gives false.
     */
    public boolean containsWorkerID(String uniqueID)  {

        String temp_key = key;
        String key = temp_key;

        try {

            boolean success = false;

            if (!(uniqueID == null)) {

                Class c;
                String name;
                String current;

                for (EnsembleWorker_Base worker : workers) {

                    c = worker.getClass();
                    name = c.getName();
                    current = worker.uniqueID();

                    // success is reassigned on every worker, so only the break on a match keeps a
                    // true result.
                    success = current.equalsIgnoreCase(uniqueID);
                    if (key == null) break;

                    if (success) break;
                    if (key == null) break;
                }
            }

            return success;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
    }

    /**
     * Gives the clone of the first worker whose ID matches ignoring case, or null for a null ID,
     * an unknown ID or an exception.
     */
    public EnsembleWorker_Base cloneWorkerByID(String uniqueID)  {
        EnsembleWorker_Base worker = null;

        String temp_key = key;
        String key = temp_key;

        try {

            if (!(uniqueID == null)) {

                Class c;
                String name;
                String current;


                for (EnsembleWorker_Base w : workers) {

                    c = w.getClass();
                    name = c.getName();
                    current = w.uniqueID();

                    // The result of cloneWithParameterTree is returned in place of the registered
                    // worker.
                    if (current.equalsIgnoreCase(uniqueID) ) { worker = w.cloneWithParameterTree(); break; }
                    if (key == null) break;
                }
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        return worker;
    }



    /**
     * Matches the fully qualified class name exactly and with case, unlike the ID lookups; a null
     * argument gives false.
     */
    public boolean containsWorkerClass(String workerClass)  {

        String temp_key = key;
        String key = temp_key;

        try {

            boolean success = false;

            if (!(workerClass == null)) {
                for (EnsembleWorker_Base worker : workers) {
                    Class c = worker.getClass();
                    String name = c.getName();
                    success = name.equals(workerClass);
                    if (key == null) break;
                    if (success) break;
                }
            }

            return success;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return false; }
    }


    // Lists the distinct worker names; 'visibleOnly' keeps only visible workers,
    // and the two decoded names are left out unless the sequence type is Processing.
    public ArrayList<String> getWorkerNames(boolean visibleOnly, EnsembleWorker_Sequence.SequenceType type)  {
        String temp_key = key;
        String key = temp_key;
        try {
            // Only the Processing type keeps the two special names eligible; any other type,
            // including null, drops them.
            boolean processingWorkersOnly = type == EnsembleWorker_Sequence.SequenceType.Processing;

            // The refraction plus setting decides whether workers flagged refractionPlusOnly can
            // be listed.
            boolean migration = RefractionSettings.instance().isRefractionPlus();

            ArrayList<String> found = new ArrayList<String>();

            boolean skip;
            for (EnsembleWorker_Base w : workers) {
                // A true skip means the worker is listed; with visibleOnly false every worker
                // starts as listed, otherwise its visible flag decides.
                skip = true;
                if (visibleOnly)
                    skip = w.visible;
                // A refractionPlusOnly worker stays listed only when the refraction plus setting
                // is on.
                if (w.refractionPlusOnly)
                    skip = skip && migration;

                // For any type other than Processing, a worker with this name is excluded whatever
                // its visibility.
                if(w.name.equalsIgnoreCase(tagNames[0]))
                    if(!processingWorkersOnly)
                        skip = false;

                if(w.name.equalsIgnoreCase(tagNames[1]))
                    if(!processingWorkersOnly)
                        skip = false;

                // Names are deduplicated ignoring case and the first spelling seen is kept;
                // workers named "Mute" then "mute" give just "Mute".
                if (skip) {
                    boolean unique = false;
                    for (String item : found) {
                        if (key == null) break;
                        // unique becomes true once the name is already in the list, which is what
                        // blocks the add below.
                        unique = unique || item.equalsIgnoreCase(w.name);
                    }

                    if (!unique)
                        found.add(w.name);
                }
                if (key == null) break;
            }



            return found;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }

    }

    /**
     * Returns every worker whose name matches ignoring case, in insertion order, leaving out
     * refractionPlusOnly ones while refraction plus is off; a name matching nothing gives an empty
     * list and an exception gives null.
     */
    public ArrayList<EnsembleWorker_Base> getWorkersByName(String name) {


        String temp_key = key;
        String key = temp_key;

        try {

            boolean migration = RefractionSettings.instance().isRefractionPlus();

            ArrayList<EnsembleWorker_Base> found = new ArrayList<EnsembleWorker_Base>();

            for (EnsembleWorker_Base w : workers) {

                if (w.name.equalsIgnoreCase(name)) {

                    boolean skip = true;
                    if (w.refractionPlusOnly)
                        skip = migration;

                    if (skip)
                        found.add(w);

                }
                if (key == null) break;

            }


            return found;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); return null; }

    }

    /**
     * Appends without checking for duplicate IDs or names; an exception from the add is only
     * reported.
     */
    public void addWorker(EnsembleWorker_Base worker) {

        try { workers.add(worker); }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * The first call runs the constructor, which reports its own errors, and any exception
     * reaching here is reported and rethrown to the caller.
     */
    public static WorkerRegistry getInstance() throws Exception {
        try { if (instance == null) instance = new WorkerRegistry(); }
        catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }

        return instance;
    }



    // The data holds the encoded names one after another; each name after the first
    // is preceded by a char giving its length.
    private static void decode(String data, int firstLength) {

        // Next slot of tagNames to fill.
        int count = 0;
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int v = 0; v < chars.length; v++) {
                // Each char is XORed with 114 combined with a position mask; at position 0, mask
                // gives 62 and 114 ^ 62 is 76.
                chars[v] = (char) (chars[v] ^ (114 ^ mask(v)));
            }
            tagNames[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) break;
            // The char after a chunk gives the next chunk's length and is then skipped.
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Position 7 gives the same 62 as position 0, since only the remainder modulo 7 is used.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0: return 62;
            case 1: return 9;
            case 2: return 22;
            case 3: return 36;
            case 4: return 43;
            case 5: return 64;
            default: return 104;
        }
    }

    /**
     * Each method copies the key when it starts, so a new value, including null, only affects
     * calls made afterwards.
     */
    public static void setKey(String key) {
        WorkerRegistry.key = key;
    }

    /**
     * SequenceXml reads this at the start of each read or write and stops its worker loops when it
     * is null.
     */
    public static String getKey() {
        return key;
    }

}
