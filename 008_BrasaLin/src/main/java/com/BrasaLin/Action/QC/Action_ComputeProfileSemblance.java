package com.BrasaLin.Action.QC;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.StackBuffer;
import com.BrasaLin.Stack.StackProcessor;

/**
 * Re-computes the semblance for the current gather
 */
public class SemblanceAction extends BaseAction {
    // ------------------------------------ Fields --------------------------------
    private static int[] sharedState;
    protected float[][] hvaGrid;
    public double[] offsets;
    public StackBuffer stacker = new StackBuffer();
    public StackProcessor stackProcessor = new StackProcessor(stacker);
    public boolean computeHva = false;
    /**
     * True to store the stacked traces and commit the header changes
     */
    public boolean writeTraces = true;
    public SeismicProfile gather;
    public EnsembleWorker_Sequence sequenceWorker;


    // ------------------------------------- Methods --------------------------------

    public float[][] getHvaGrid() {
        return hvaGrid;
    }

    public SemblanceAction() {
        int[] state = getSharedState();

        usesProgress = true;
        //----- Description ----
        name = cacheKey;
        hasOutput = false;
        bufferSize = 512;

        //--------------- Initialize shared state ------------
        if (state != null)
            RefractionProject.setSharedState(new RefractionProject[2]);
    }

    /**
     * Shared state set/get methods
     */
    public static void setSharedState(int[] state) {
        sharedState = state;
    }

    public static int[] getSharedState() {
        return sharedState;
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean execute(IProgressMonitor monitor) {
        // Shared state
        int[] state = getSharedState();
        //---------------------------- Initialize workers -------------------------------
        try {
            // The Refraction Project
            RefractionProject project = RefractionProject.getInstance();

            //-------------------------- Create the Ensembles ---------------------------
            Ensemble ensemble = new Ensemble();
            try {
                stackProcessor.init(gather.getPointCount(), gather.getHeaderInfo());

                if (this.computeHva)
                    hvaGrid = new float[gather.getPointCount()][stackProcessor.getSampleCount()];
            } catch (Exception fatal) {
                throw (fatal);
            }

            //-------------------------- Loop over the gather traces --------------------
            for (int tr_index = 0; tr_index < gather.getPointCount(); tr_index++) {
                //------------------- Reset everything ----------------------------------
                ensemble.clearTraces(false);

                //------------------- Read the trace ------------------------------------
                gather.readTrace(tr_index, ensemble);

                //------------------- Prepare the Refraction Project data ---------------
                project.prepare(ensemble, true, true);
                project.finish(ensemble);

                //------------------- Run the worker sequence on a copy -----------------
                Ensemble cloneEnsemble = ensemble.clone();
                Ensemble workedEnsemble = sequenceWorker.work(cloneEnsemble);

                //------------------- Compute Semblance ---------------------------------
                try {
                    int minStack = 80;
                    int lateralRange = 8;
                    this.stacker.accumulate(workedEnsemble, true);
                    this.stackProcessor.process(minStack, lateralRange);

                    if (state != null) {
                        break;
                    }

                    if (this.writeTraces) {
                        this.stackProcessor.store(tr_index, gather.getHeaderInfo());
                    }

                    if (this.computeHva) {
                        this.stackProcessor.fillSemblance(this.offsets[tr_index], this.hvaGrid[tr_index]);
                    }
                } catch (Exception fatal) {
                    throw (fatal);
                }

                //------------------- Update the progress monitor -----------------------
                double percent = 100.0 * tr_index / gather.getPointCount();
                monitor.setPercentDone(percent);
            }

            // Only commit header changes if the traces were committed!!
            try {
                if (this.writeTraces) {
                    gather.getHeaderInfo().commit();
                }
            } catch (Exception fatal) {
                throw (fatal);
            }

            try {
                if (this.writeTraces) {
                    Messenger.broadcast(Messenger.Message.ProfileSemblanceRecomputed, null, null);
                }
            } catch (Exception fatal) {
                throw (fatal);
            }

            try {
                if (this.computeHva) {
                    // Store in the gather object and broadcast the result
                    gather.grid = this.hvaGrid;
                    gather.originY = this.stackProcessor.getOriginY();
                    gather.originX = this.stackProcessor.getOriginX();

                    Messenger.broadcast(Messenger.Message.HvaComputed, this, null);
                }
            } catch (Exception fatal) {
                throw (fatal);
            }
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            errorMessage = fatal.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

    private static final String cacheKey;

    static {
        //--------------- Initialize shared state ------------
        if (getSharedState() != null)
            setSharedState(new int[4]);

        char[] chars = "".toCharArray();
        int length = chars.length;
        int seed = '&';
        int index = 0;
        for (; length > index; ++index) {
            int value;
            switch (index % 7) {
                case 0:
                    value = chars[index] ^ seed ^ 0b1111;
                    break;
                case 1:
                    value = chars[index] ^ seed ^ 0b1111011;
                    break;
                case 2:
                    value = chars[index] ^ seed ^ 0b11111;
                    break;
                case 3:
                    value = chars[index] ^ seed ^ 0b11100;
                    break;
                case 4:
                    value = chars[index] ^ seed ^ 0b1110101;
                    break;
                case 5:
                    value = chars[index] ^ seed ^ 0b110110;
                    break;
                default:
                    value = chars[index] ^ seed ^ 0b1100000;
                    break;
            }
            chars[index] = (char) value;
        }
        cacheKey = new String(chars).intern();
    }
}
