package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

public class CenterSearchWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    protected Ensemble ensemble = null;

    // Header indices
    protected int xHeaderIndex, yHeaderIndex;
    protected int offsetXIndex, offsetYIndex;

    // Search state
    protected double centerX, centerY;
    protected double startX, startY;
    protected double bestStack;
    protected double initialStack;

    // Weighting parameters (units-aware)
    protected double distanceWeight = 100.0;  // Will be set based on units
    protected double gridSpacing = 1000.0;    // Initial grid spacing (will be set based on units)

    protected String outputKey = strings[28];
    protected float defaultSpeed = 30.0f;
    protected double minOffset = 0.0;
    protected double maxOffset = 3000.0;

    private static final String[] strings;

    // Decodes the string table
    static {
        String[] table = new String[29];
        int count = 0;
        setUnitCache(null);
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '!';
        int position = -1;
        decode:
        while (true) {
            int key = 69;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 32;
                            break;
                        case 1:
                            mask = 71;
                            break;
                        case 2:
                            mask = 25;
                            break;
                        case 3:
                            mask = 35;
                            break;
                        case 4:
                            mask = 112;
                            break;
                        case 5:
                            mask = 127;
                            break;
                        default:
                            mask = 68;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        table[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        strings = table;
                        break decode;
                    default:
                        table[count++] = value;
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            continue decode;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0006';
                        position = -1;
                        break;
                }
                key = 38;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    public CenterSearchWorker() {
        try {
            displayName = strings[18];
            description = strings[1];
            category = strings[21];
            enabled = true;
        } catch (Exception err) {
            ExceptionMonitor.add(err);
        }
    }

    @Override
    public String uniqueID() {
        return strings[26];
    }

    public void handleParameterWidgetChanged(Object originatingObject) {
        // No parameters to configure
    }

    @Override
    public void getParametersFromWidget() {
        // No parameters to configure
    }

    @Override
    public boolean hasEditorWidget() {
        return false;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            throw new Exception(strings[15]);
        } catch (Exception err) {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    public boolean execute(Ensemble _ensemble) {
        try {
            work(_ensemble);
            return success;
        } catch (Exception err) {
            return false;
        }
    }

    protected void work(Ensemble _ensemble) throws Exception {
        RefractionContext[] cache = getUnitCache();
        try {
            success = false;
            _ensemble.searchCenterValid = false;
            // Keep a live reference to the ensemble for outputs and headers
            ensemble = _ensemble;

            //process the ensemble
            if (ensemble.traceCount() < 1) {
                success = false;
                message = strings[10];
                return;
            }

            // Make sure we have offsets computed
            boolean offsetsValid = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            if (!offsetsValid) {
                success = false;
                message = strings[9];
                return;
            }

            // Compute trace energy
            Tools_Ensemble.computeEnergy(ensemble, strings[11], 200.0f);

            //are we a shot, receiver or regular CM ensemble?
            int shotIndex = Tools_Ensemble.isShotEnsemble(ensemble);
            int recIndex = Tools_Ensemble.isReceiverEnsemble(ensemble);
            boolean indicesFound = false;
            if (recIndex >= 0) {
                //Use header values (must already exist)
                xHeaderIndex = ensemble.dictionary().getEntryIndex(strings[16], strings[7]);
                yHeaderIndex = ensemble.dictionary().getEntryIndex(strings[16], strings[20]);
                offsetXIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[8]);
                offsetYIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[24]);
                indicesFound = cache == null;
            }
            if (!indicesFound && shotIndex >= 0) {
                //Use source values
                offsetXIndex = ensemble.dictionary().getEntryIndex(strings[16], strings[8]);
                offsetYIndex = ensemble.dictionary().getEntryIndex(strings[16], strings[24]);
                xHeaderIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[8]);
                yHeaderIndex = ensemble.dictionary().getEntryIndex(strings[23], strings[24]);
                indicesFound = cache == null;
            }
            if (!indicesFound) {
                success = false;
                message = strings[0];
                return;
            }

            // Get initial center from first trace header values
            centerX = ensemble.trace(0).header().getDouble(xHeaderIndex);
            centerY = ensemble.trace(0).header().getDouble(yHeaderIndex);
            // Initialize search start to current center
            startX = centerX;
            startY = centerY;

            // Compute initial stack (current center)
            initialStack = weightedStack(ensemble, centerX, centerY);
            bestStack = initialStack;
            System.out.println(strings[22] + Double.toString(bestStack));

            // Set weighting parameters based on units
            RefractionContext rc = RefractionContext.getInstance();
            double maxDistance = 5000.0;
            if (rc.units_feet()) {
                maxDistance = 6000.0;  // Search within 6000 feet
                distanceWeight = 200.0;  // Radius of influence in feet
                gridSpacing = 400.0;  // Initial grid spacing in feet
                if (cache != null) {
                    maxDistance = 2000.0;  // Search radius in meters
                    distanceWeight = 10.0;  // Radius of influence in meters
                    gridSpacing = 100.0;  // Initial grid spacing in meters
                }
            } else {
                maxDistance = 2000.0;  // Search radius in meters
                distanceWeight = 10.0;  // Radius of influence in meters
                gridSpacing = 100.0;  // Initial grid spacing in meters
            }

            // Compute iteration parameters based on grid spacing and max distance
            // Number of steps in each direction from center
            int gridHalfSize = (int) (0.5 + maxDistance / gridSpacing);

            // Grid search with refinement
            double bestX = startX, bestY = startY;
            for (int iter = 0; iter < 6; iter++) {
                // Create a grid of spaced candidates and pick best
                for (int ix = -gridHalfSize; ix <= gridHalfSize; ix++) {
                    for (int iy = -gridHalfSize; iy <= gridHalfSize; iy++) {
                        double cx = startX + ix * gridSpacing;
                        double cy = startY + iy * gridSpacing;
                        double s = weightedStack(ensemble, cx, cy);
                        if (s > bestStack) {
                            bestStack = s;
                            bestX = cx;
                            bestY = cy;
                        }
                    }
                }
                // Print progress
                System.out.println(String.format(strings[19], iter, (float)gridSpacing, (float)bestStack));

                // Prepare for next iteration: refine around best with smaller spacing
                startX = bestX;
                startY = bestY;
                // Refine outer parameters
                gridSpacing *= 0.6;
            }

            // Compute updated offsets
            double dx = startX - centerX;
            double dy = startY - centerY;
            double magnitude = Math.sqrt(dx*dx + dy*dy + 1.0e-6);
            double newAzimuth = Math.atan2(dy, dx);

            // Print the offset found
            System.err.println(String.format(strings[17], (float)magnitude));

            // Apply center to all traces
            for (int i = 0; i < _ensemble.traceCount(); i++) {
                EnsembleTrace trc = _ensemble.trace(i);
                try {
                    trc.header().putDouble(xHeaderIndex, centerX);
                    trc.header().putDouble(yHeaderIndex, centerY);
                } catch (Exception exception) {
                    throw exception;
                }
            }

            // Recompute offsets relative to original center
            Tools_Ensemble.computeAzimuthAndOffset(_ensemble);

            _ensemble.searchCenterValid = true;
            _ensemble.searchCenterAzimuth = newAzimuth;
            _ensemble.searchCenterDistance = magnitude;
            _ensemble.searchCenterX = startX;
            _ensemble.searchCenterY = startY;
            success = true;
        } catch (Exception err) {
            ExceptionMonitor.add(err);
            success = false;
            message = err.getMessage();
        }
        if (!RefractionContext.isReady()) {
            setUnitCache(new RefractionContext[4]);
        }
    }

    protected double weightedStack(Ensemble _ensemble, double x, double y) {
        RefractionContext[] cache = getUnitCache();
        try {
            // Set applied center for this evaluation
            boolean allCentersSet = true;
            for (int i = 0; i < _ensemble.traceCount(); i++) {
                EnsembleTrace trc = _ensemble.trace(i);
                try {
                    trc.header().putDouble(xHeaderIndex, x);
                    trc.header().putDouble(yHeaderIndex, y);
                } catch (Exception exception) {
                    throw exception;
                }
                if (cache != null) {
                    allCentersSet = false;
                    break;
                }
            }

            if (allCentersSet) {
                Tools_Ensemble.computeAzimuthAndOffset(_ensemble);

                // Compute standard stack into output key
                RefractionContext.getInstance().stacker().computeStack(_ensemble, outputKey, false);
            }

            double sumWeighted = 0.0;

            // Get header indices
            int valueIndex = _ensemble.dictionary().addEntry(strings[13], strings[3], DataType.Double);
            _ensemble.dictionary().getEntryIndex(strings[6], outputKey);
            _ensemble.dictionary().getEntryIndex(strings[6], strings[27]);
            int firstSkipIndex = _ensemble.dictionary().getEntryIndex(strings[25], strings[2]);
            int secondSkipIndex = _ensemble.dictionary().getEntryIndex(strings[4], strings[12]);

            int optionalIndex = -9999;
            if (_ensemble.dictionary().containsEntry(strings[6], strings[12])) {
                optionalIndex = _ensemble.dictionary().getEntryIndex(strings[6], strings[12]);
            }

            // Sum trace values using distance-based weighting
            for (int i = 0; i < _ensemble.traceCount(); i++) {
                EnsembleTrace trc = _ensemble.trace(i);
                try {
                    // Check if trace should be included
                    boolean skipTrace = false;
                    skipTrace = trc.killed || trc.muted || trc.excluded || trc.header().getBool(firstSkipIndex) || trc.header().getBool(secondSkipIndex);

                    // Weight trace by distance from the center (x,y) if not skipped
                    if (!skipTrace) {
                        // Get trace coordinates from offset header values
                        double tx = trc.header().getDouble(offsetXIndex);
                        double ty = trc.header().getDouble(offsetYIndex);

                        // Calculate distance from current search center
                        double distX = x - tx;
                        double distY = y - ty;
                        double distance = Math.sqrt(1e-4 + distX * distX + distY * distY);

                        // Apply distance-based weighting
                        double weight = distanceWeight / (distanceWeight + distance);

                        // Accumulate: value * weight
                        double traceValue = trc.header().getDouble(valueIndex);
                        sumWeighted += traceValue * weight;
                    }
                } catch (Exception exception) {
                    throw exception;
                }
                if (cache != null) {
                    break;
                }
            }

            return sumWeighted;
        } catch (Exception err) {
            ExceptionMonitor.add(err);
            return 0.0;
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int id) throws Exception {
        try {
            if (id != 0)
                return false;
            return ensemble != null;
        } catch (Exception exception) {
            throw exception;
        }
    }

    public String outputName(int id) throws Exception {
        try {
            if (id == 0)
                return strings[5];
        } catch (Exception exception) {
            throw exception;
        }
        return strings[14];
    }

    @Override
    public Ensemble output(int id) throws Exception {
        try {
            if (id == 0)
                return ensemble;
        } catch (Exception exception) {
            throw exception;
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {
        // No parameters; nothing to do
    }

    private static RefractionContext[] unitCache;

    public static void setUnitCache(RefractionContext[] cache) {
        unitCache = cache;
    }
    public static RefractionContext[] getUnitCache() {
        return unitCache;
    }
}
