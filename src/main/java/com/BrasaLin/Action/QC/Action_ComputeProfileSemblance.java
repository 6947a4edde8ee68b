/*
 * Recomputes semblance for every bin of a seismic profile, and can optionally store it and extract
 * its values at fixed times. m_profile and m_sequence must be set before work runs. For each bin,
 * work reads the traces into one reused Ensemble, prepares geometry headers and runs the project's
 * input processor. It then runs m_sequence on a clone and passes the result through m_stackGizmo
 * to m_semblance. After the loop, the SaveInProfileVolume and ExtractHVA flags decide whether the
 * volume is saved, whether the HVA result is handed to the profile, and which messages are
 * broadcast.
 */
package com.BrasaLin.Action.QC;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.Action_Base;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.Semblance;
import com.BrasaLin.Stack.StackGizmo;

/**
 * Re-computes the semblance for the current gather
 */
public class Action_ComputeProfileSemblance extends Action_Base {
    // ------------------------------------ Fields --------------------------------
    private static int[] sharedState;
    /**
     * Holds one row per bin and one column per velocity of m_semblance. work allocates it only
     * when ExtractHVA is set; otherwise it keeps whatever value it had before.
     */
    protected float[][] m_hva;
    /**
     * Indexed by bin. When ExtractHVA is set it must have at least binCount entries, each giving
     * the time at which that bin's semblance is sampled.
     */
    public double[] HvaTimes;
    public StackGizmo m_stackGizmo = new StackGizmo();
    /**
     * m_semblance is built on m_stackGizmo, so the ensemble inserted into the gizmo is what
     * computeSemblance works on.
     */
    public Semblance m_semblance = new Semblance(m_stackGizmo);
    public boolean ExtractHVA = false;
    /**
     * True to store the stacked traces and commit the header changes
     */
    public boolean SaveInProfileVolume = true;
    public SeismicProfile m_profile;
    public EnsembleWorker_Sequence m_sequence;


    // ------------------------------------- Methods --------------------------------

    public float[][] hva() {
        return m_hva;
    }

    /**
     * The Description is cacheKey, which the static block builds.
     */
    public Action_ComputeProfileSemblance() {
        RequiresRefractionStaticsProject = true;
        //----- Description ----
        Description = cacheKey;
        RequiresDelayTimeData = false;
        MemoryRequired = 512;
    }

    /**
     * Shared state set/get methods
     */
    public static void setSharedState(int[] state) {
        // A non-null state makes work stop after the first bin's semblance. It also makes
        // Action_UnkillTraces return after zeroing its first row.
        sharedState = state;
    }

    public static int[] getSharedState() {
        return sharedState;
    }

    @Override
    protected void justReadFromNode() {
    }

    @Override
    public boolean work(IProgressMonitor monitor) {
        // Shared state
        int[] state = getSharedState();
        //---------------------------- Initialize workers -------------------------------
        try {
            // The Refraction Project
            RefractionStaticsProject project = RefractionStaticsProject.singleton();

            //-------------------------- Create the Ensembles ---------------------------
            Ensemble ensemble = new Ensemble();
            try {
                // The semblance volume is sized for all bins before the loop, so a failure here
                // happens before any bin is read.
                m_semblance.prepSemblanceProfileVolume(m_profile.binCount(), m_profile.semblanceProfileVolume());

                if (this.ExtractHVA)
                    m_hva = new float[m_profile.binCount()][m_semblance.numVels()];
            } catch (Exception fatal) {
                // The exception is rethrown to the outer catch, which logs it and sets Failed and
                // FailureReason. The other rethrows below do the same.
                throw (fatal);
            }

            //-------------------------- Loop over the gather traces --------------------
            for (int tr_index = 0; tr_index < m_profile.binCount(); tr_index++) {
                //------------------- Reset everything ----------------------------------
                ensemble.clearTraces(false);

                //------------------- Read the trace ------------------------------------
                m_profile.populateSeismicProfileEnsemble(tr_index, ensemble);

                //------------------- Prepare the Refraction Project data ---------------
                project.prepGeometryHeaders(ensemble, true, true);
                project.inputDataProcessor_Run(ensemble);

                //------------------- Run the worker sequence on a copy -----------------
                Ensemble cloneEnsemble = ensemble.clone();
                // The sequence works on a clone, so the ensemble prepared for this bin is left as
                // it is.
                Ensemble workedEnsemble = m_sequence.work(cloneEnsemble);

                //------------------- Compute Semblance ---------------------------------
                try {
                    int minStack = 80;
                    int lateralRange = 8;
                    this.m_stackGizmo.insertEnsemble(workedEnsemble, true);
                    this.m_semblance.computeSemblance(minStack, lateralRange);

                    // This leaves the loop after the semblance is computed but before it is stored
                    // or sampled. The save and broadcasts after the loop still run.
                    if (state != null) {
                        break;
                    }

                    if (this.SaveInProfileVolume) {
                        // This writes bin tr_index into the volume, which reaches disk only
                        // through the save after the loop.
                        this.m_semblance.setSemblanceProfileVolume(tr_index, m_profile.semblanceProfileVolume());
                    }

                    if (this.ExtractHVA) {
                        // The semblance is sampled at this bin's HvaTimes entry into row tr_index
                        // of m_hva.
                        this.m_semblance.extractFixedTime(this.HvaTimes[tr_index], this.m_hva[tr_index]);
                    }
                } catch (Exception fatal) {
                    throw (fatal);
                }

                //------------------- Update the progress monitor -----------------------
                double percent = 100.0 * tr_index / m_profile.binCount();
                monitor.setPercentDone(percent);
            }

            // Only commit header changes if the traces were committed!!
            try {
                if (this.SaveInProfileVolume) {
                    m_profile.semblanceProfileVolume().save();
                }
            } catch (Exception fatal) {
                throw (fatal);
            }

            try {
                if (this.SaveInProfileVolume) {
                    // The broadcast follows the save, so the volume is already saved by the time
                    // listeners are told.
                    Messenger.broadcast(Messenger.Message.ProfileSemblanceRecomputed, null, null);
                }
            } catch (Exception fatal) {
                throw (fatal);
            }

            try {
                if (this.ExtractHVA) {
                    // Store in the gather object and broadcast the result
                    m_profile.TempHVA = this.m_hva;
                    m_profile.HvaMaxVel = this.m_semblance.maxVel();
                    m_profile.HvaMinVel = this.m_semblance.minVel();

                    // This object is passed as the sender, so listeners can read hva() and the
                    // velocity range from it.
                    Messenger.broadcast(Messenger.Message.HvaComputed, this, null);
                }
            } catch (Exception fatal) {
                throw (fatal);
            }
        } catch (Exception fatal) {
            ExceptionMonitor.add(fatal);
            FailureReason = fatal.getMessage();
            Failed = true;
            return false;
        }

        return true;
    }

    /**
     * Built once in the static block and used as the Description.
     */
    private static final String cacheKey;

    static {
        //--------------- Initialize shared state ------------
        if (getSharedState() != null)
            setSharedState(new int[4]);

        char[] chars = "".toCharArray();
        int length = chars.length;
        int seed = '&';
        int index = 0;
        // Each char is XORed in place with seed and a constant chosen by index % 7.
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
