/*
 * Builds and runs the delay-time refraction statics workflow, and edits the per-station model
 * columns held in the shot and receiver tables. launchStandardSequence and launchGriddedSequence
 * gather options from defaults or a dialog, clear the project's action sequence, queue per-branch
 * velocity and delay-time actions, and hand the sequence to the project to execute.
 * performRequestedMods applies one user edit to a velocity, elevation or delay-time column,
 * re-imposes ordering rules on both tables and recomputes dependent columns. The table helpers
 * share the index arrays filled by prepIndices and one DelayTimeMath instance, so each helper
 * calls prepIndices on its own table before reading any index.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Action.Action_Sequence;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeAnisotropy_Grid;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_DelayTimeUpdate;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_GeometryError;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_GridVelocity;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_PointVelocity;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_SimpleVelocityAnalysis;
import com.BrasaLin.Action.Refraction.DelayTime.Action_DelayTime_VelocityGradient;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.DelayTime.AdvancedDelayTimeOptionsDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.GriddedDelayTimeOptionsDialog;

import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Used through the single instance returned by singleton(); the index fields always describe
 * whichever table prepIndices was last called with.
 */
public class DelayTimeModel
{

    /**
     * Slot 0 is the surface Elevation column and slots 1..maxBranch are the refractor elevation
     * columns; twenty slots allow at most 19 branches before indexing fails.
     */
    protected int[] m_indexZ = new int[20]; //  elevation
    /**
     * Index of the max-offset column for branches 0..maxBranch-1, one fewer slot in use than the
     * velocity array.
     */
    protected int[] m_indexMaxOff = new int[20];
	/**
	 * Slot 0 is set to -9999 by prepIndices and is never read, because every loop reads delay
	 * times only for branch 1 and up.
	 */
	protected int[] m_indexDT = new int[20]; // dt matrix
    /**
     * Slot 0 is the weathering velocity (V0) column; slots 1..maxBranch are the refractor
     * velocities.
     */
    protected int[] m_indexV = new int[20]; // velocity
    protected int m_indexX; // Easting
    protected int m_indexY; // Northing
    /**
     * -9999 when the table has no WaterDepth column; readers check for a value of 0 or more before
     * using it.
     */
    protected int m_indexWaterDepth;
    /**
     * Scratch calculator reused for every row. Callers set MaxBranch, load Elevation, Velocity and
     * DelayTime, call a compute method and copy results back into the table.
     */
    protected DelayTimeMath m_math = new DelayTimeMath();
    /**
     * Created on the first call to singleton().
     */
    protected static DelayTimeModel m_singleton = null;

    /**
     * Created on the first expert-mode launch and reused on later launches.
     */
    protected AdvancedDelayTimeOptionsDialog m_advancedDlg;

    /**
     * Protected so outside code reaches the instance through singleton().
     */
    protected DelayTimeModel()
    {
    }

    // singleton pattern
    public static DelayTimeModel singleton()
    {
        // On the first call, creates the instance. Any exception is logged and null is returned,
        // so callers receive null rather than a throw.
        try{
            if(m_singleton == null)
                m_singleton = new DelayTimeModel();
            return m_singleton;
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    // establish the action sequence
    public void launchStandardSequence()
    {
        // Reads options, validates them, rebuilds the project action sequence and runs it. It
        // returns early, leaving the sequence alone, if the expert dialog is cancelled or nothing
        // is to be updated.
        try{
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
            // Highest assigned branch number. Branches are numbered from 1, and a value below 1
            // aborts the launch further down.
            int maxbranch = ba.maxBranch();

            // default values
            boolean anis = false;
            // Novice defaults. In expert mode every one of these, the limit tables and
            // maxPercentVariation, is replaced from the dialog.
            double maxAnis = 0.0;
            double anisGrid = 1000.0;
            boolean ensureNoBias = true;
            boolean interpolateUsingInverseSquare = false;
            boolean forceSame = false;
            double sameDist = 100.0;
            double velSmoothRadius = 1000.0;
            boolean useUserErrorCorner = false;
            double userErrorCorner = 200.0;
            boolean performGeometryAnalysis = true;
            boolean updateShot = true;
            boolean updateRec = true;
            boolean updateVel = true;
            // velocity limits
            Hashtable<Integer,Boolean> hash_vel_apply = new Hashtable<Integer,Boolean>();
            Hashtable<Integer,Double> hash_vel_min = new Hashtable<Integer,Double>();
            Hashtable<Integer,Double> hash_vel_max = new Hashtable<Integer,Double>();
            // Preset limits for branches 1 through 9, each with the apply flag false.
            for(int b=1; b<10; b++){
                hash_vel_apply.put(b, false);
                hash_vel_min.put(b, 11.0);
                hash_vel_max.put(b, 111111.0);
            }
            boolean applyRangeCompression = false;
            double rangeCompression = 2.0;


            // The anisotropy grid default depends on units: 1000 for feet, 400 otherwise. This
            // overrides the 1000 set above.
            if(project.units_feet()){
                anisGrid = 1000.0;
            }else{
                anisGrid = 400.0;
            }
            float maxPercentVariation = 30.0f;

            // if expert, user sets the options
            if(SharedApplicationData.ExpertMode){
                if(m_advancedDlg == null)
                    m_advancedDlg = new AdvancedDelayTimeOptionsDialog(true, true, true);

                // show options
                m_advancedDlg.showDialog();
                // Cancelling returns before anything is cleared or queued.
                if(!m_advancedDlg.OK)
                    return;

                performGeometryAnalysis = m_advancedDlg.performGeometryAnalysis();
                // The dialog's tables replace the preset ones, so branch limits come wholly from
                // the dialog in expert mode.
                hash_vel_apply = m_advancedDlg.hash_vel_lim_apply();
                hash_vel_min = m_advancedDlg.hash_vel_lim_min();
                hash_vel_max = m_advancedDlg.hash_vel_lim_max();
                applyRangeCompression = m_advancedDlg.applyRangeCompression();
                rangeCompression = m_advancedDlg.rangeCompression();
                updateShot = m_advancedDlg.allowUpdateShot();
                updateRec = m_advancedDlg.allowUpdateRec();
                updateVel = m_advancedDlg.allowUpdateVel();
                useUserErrorCorner = m_advancedDlg.userSelectedErrorCorner();
                userErrorCorner = m_advancedDlg.userErrorCorner();
                velSmoothRadius = m_advancedDlg.velSmoothRadius();
                anis = m_advancedDlg.computeAnisotropy();
                maxAnis = m_advancedDlg.anisMaxAmp();
                anisGrid = m_advancedDlg.anisGridSize();
                ensureNoBias = m_advancedDlg.ensureNoBias();
                interpolateUsingInverseSquare = m_advancedDlg.interpolateUsingInverseSquare();
                forceSame = m_advancedDlg.forceTheSame();
                sameDist = m_advancedDlg.nearbyDistance();
                maxPercentVariation = (float) m_advancedDlg.velMaxPercentVariation();

            }

            // At least one of shot delay times, receiver delay times or velocities must be
            // updated, or the launch stops with a message.
            boolean updateSomething = updateShot || updateRec || updateVel;
            if(!updateSomething){
                JOptionPane.showMessageDialog(null, "Must update either velocity or delay times",
                        "Cannot perform analysis", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Bias removal is requested only when both shot and receiver delay times are updated.
            // For example, with updateRec false, ensureNoBias becomes false whatever the dialog
            // said.
            ensureNoBias = ensureNoBias && updateShot && updateRec;

            // always delete any anisotropy data
            RefractionStaticsProject.delayTimeData().clearDelayTimeAnisotropy();

            // Net effect: true in novice mode and false in expert mode. This flag feeds only the
            // point-velocity and gradient actions; the simple analysis below sets its own flag to
            // true.
            boolean computeSmoothRadius = !SharedApplicationData.ExpertMode; // novice mode: ignore value from dialog and always compute
            // Fixed starting radius handed to each simple velocity analysis.
            int smoothRadius = 2;
            if(SharedApplicationData.ExpertMode)
                computeSmoothRadius = false; // expert mode: accept value from dialog


            // This check runs after the anisotropy data has already been cleared.
            if(maxbranch < 1){
                JOptionPane.showMessageDialog(null, "Must assign branches first",
                        "Cannot perform analysis", JOptionPane.ERROR_MESSAGE);
                return;
            }

            //
            // Perform analysis
            //

            Action_Sequence sequence = project.actionSequence();
            // Clearing drops actions left from any previous launch, so only what is queued below
            // will run.
            sequence.clear();

            // initialize velocities
            Action_DelayTime_SimpleVelocityAnalysis sva;
            // Queues one simple velocity analysis per branch. The loop condition tests updateVel,
            // so no analysis is queued when velocities are not updated.
            for(int b=1; updateVel && b<=maxbranch; b++){
                sva = new Action_DelayTime_SimpleVelocityAnalysis();
                // Limits are looked up by branch number in the active tables.
                sva.ApplyVelocityLimits = hash_vel_apply.get(b);
                sva.VelocityMin = hash_vel_min.get(b);
                sva.VelocityMax = hash_vel_max.get(b);
                sva.ComputeSmoothRadius = true;
                sva.SmoothRadius = smoothRadius;
                sva.ApplyRangeCompression = applyRangeCompression;
                sva.RangeCompression = rangeCompression;

                // The branch and pick version go through the action's Hasher under string keys
                // rather than through fields.
                sva.Hasher.int_put("Branch", b);
                sva.Hasher.string_put("PickVersion", "FBP_User");
                sequence.addAction(sva);
            }

            // velocity / delay time iterate
            int numLoops = 2;
            // Two delay-time/velocity rounds are queued when velocities are updated, and a single
            // delay-time pass otherwise.
            if(!updateVel)
                numLoops = 1;

            Action_DelayTime_DelayTimeUpdate actionDelayTime;
            // Each round queues a delay-time update, then, when velocities are updated, a
            // point-velocity pass and a gradient pass, so each velocity pass works from freshly
            // updated delay times. With updateVel true the order is DT, PV, VG, DT, PV, VG.
            for(int n=1; n<=numLoops; n++){
                // delay time update
                actionDelayTime = new Action_DelayTime_DelayTimeUpdate();
                actionDelayTime.UseErrorCornerFromUser = useUserErrorCorner;
                actionDelayTime.UserErrorCorner = userErrorCorner;
                actionDelayTime.Hasher.string_put("PickVersion", "FBP_User");
                // Each delay-time update here runs with an iteration count of 12.
                actionDelayTime.Hasher.int_put("IterationCount", 12);
                actionDelayTime.Hasher.bool_put("EnsureNoDCBias", ensureNoBias);
                // Anisotropy is off in these rounds; its data was cleared above and is rebuilt
                // only after the final solve.
                actionDelayTime.Hasher.bool_put("UseAnisotropy", false);
                actionDelayTime.InterpolateUsingInverseSquare = interpolateUsingInverseSquare;
                actionDelayTime.ForceNearbyToBeTheSame = forceSame;
                actionDelayTime.NearbyDistance = sameDist;
                actionDelayTime.UpdateRec = updateRec;
                actionDelayTime.UpdateShot = updateShot;
                if(n==0)
                    actionDelayTime.Hasher.bool_put("ResetDelayTimes", true);
                else
                    actionDelayTime.Hasher.bool_put("ResetDelayTimes", false);
                sequence.addAction(actionDelayTime);

                // point velocities
                Action_DelayTime_PointVelocity actionVelPoint;
                // numLoops is at most 2, so this holds on every round, and a point-velocity pass
                // follows each delay-time update when velocities are updated.
                if(updateVel && n<=2){
                    actionVelPoint = new Action_DelayTime_PointVelocity();
                    // The same Hashtable objects are assigned to every action, not copied, so all
                    // actions see one set of limits.
                    actionVelPoint.hash_vel_apply = hash_vel_apply;
                    actionVelPoint.hash_vel_min = hash_vel_min;
                    actionVelPoint.hash_vel_max = hash_vel_max;
                    actionVelPoint.UseErrorCornerFromUser = useUserErrorCorner;
                    actionVelPoint.UserErrorCorner = userErrorCorner;
                    // Novice mode tells the action to compute a radius. Expert mode passes false,
                    // so the dialog's velSmoothRadius is the one used.
                    actionVelPoint.ComputeSmoothRadius = computeSmoothRadius;
                    actionVelPoint.SmoothRadiusWorld = velSmoothRadius;
                    actionVelPoint.MaxPercentVariation = maxPercentVariation;
                    actionVelPoint.ApplyRangeCompression = applyRangeCompression;
                    actionVelPoint.RangeCompression = rangeCompression;
                    actionVelPoint.Hasher.string_put("PickVersion", "FBP_User");
                    sequence.addAction(actionVelPoint);
                }

                if(updateVel){
                    // velocity gradient, without flip flop
                    Action_DelayTime_VelocityGradient actionVelSlope;
                    actionVelSlope = new Action_DelayTime_VelocityGradient();
                    actionVelSlope.hash_vel_apply = hash_vel_apply;
                    actionVelSlope.hash_vel_min = hash_vel_min;
                    actionVelSlope.hash_vel_max = hash_vel_max;
                    actionVelSlope.UseErrorCornerFromUser = useUserErrorCorner;
                    actionVelSlope.UserErrorCorner = userErrorCorner;
                    actionVelSlope.ComputeSmoothRadius = computeSmoothRadius;
                    actionVelSlope.SmoothRadiusWorld = velSmoothRadius;
                    actionVelSlope.MaxPercentVariation = maxPercentVariation;
                    actionVelSlope.Hasher.string_put("PickVersion", "FBP_User");
                    // Flip-flop is disallowed and the gradient runs a single iteration per round.
                    actionVelSlope.Hasher.bool_put("AllowFlipFlop", false);
                    actionVelSlope.Hasher.int_put("IterationCount", 1);
                    sequence.addAction(actionVelSlope);
                }

            }

            // final dt solution
            actionDelayTime = new Action_DelayTime_DelayTimeUpdate();
            // This last delay-time update follows the final velocity pass, so delay times are
            // solved against the final velocities. Unlike the loop updates, it sets neither the
            // error-corner fields nor the UseAnisotropy key.
            actionDelayTime.Hasher.string_put("PickVersion", "FBP_User");
            actionDelayTime.Hasher.int_put("IterationCount", 12);
            actionDelayTime.Hasher.bool_put("ResetDelayTimes", false);
            actionDelayTime.Hasher.bool_put("EnsureNoDCBias", ensureNoBias);
            actionDelayTime.InterpolateUsingInverseSquare = interpolateUsingInverseSquare;
            actionDelayTime.ForceNearbyToBeTheSame = forceSame;
            actionDelayTime.NearbyDistance = sameDist;
            actionDelayTime.UpdateRec = updateRec;
            actionDelayTime.UpdateShot = updateShot;
            sequence.addAction(actionDelayTime);

            // anisotropy
            if(anis){
                // gridded anisotropy per branch
                Action_DelayTime_DelayTimeAnisotropy_Grid action;
                // One anisotropy grid per branch, using the unit-dependent or dialog grid size and
                // the dialog's maximum amplitude.
                for(int b=1; b<=maxbranch; b++){
                    action = new Action_DelayTime_DelayTimeAnisotropy_Grid();
                    action.Hasher.double_put("AnisGrid", anisGrid);
                    action.Hasher.double_put("MaxAnis", maxAnis);
                    action.Hasher.int_put("Branch", b);
                    action.Hasher.string_put("PickVersion", "FBP_User");
                    action.Hasher.int_put("IterationCount", 12);
                    action.Hasher.bool_put("ResetDelayTimes", false);
                    sequence.addAction(action);
                }

                // delay time update using anisotropy
                actionDelayTime = new Action_DelayTime_DelayTimeUpdate();
                // Re-solves delay times with anisotropy switched on, after every branch grid has
                // been queued.
                actionDelayTime.Hasher.string_put("PickVersion", "FBP_User");
                actionDelayTime.Hasher.int_put("IterationCount", 12);
                actionDelayTime.Hasher.bool_put("ResetDelayTimes", false);
                actionDelayTime.Hasher.bool_put("UseAnisotropy", true);
                actionDelayTime.Hasher.bool_put("EnsureNoDCBias", ensureNoBias);
                actionDelayTime.InterpolateUsingInverseSquare = interpolateUsingInverseSquare;
                actionDelayTime.ForceNearbyToBeTheSame = forceSame;
                actionDelayTime.NearbyDistance = sameDist;
                actionDelayTime.UpdateRec = updateRec;
                actionDelayTime.UpdateShot = updateShot;
                sequence.addAction(actionDelayTime);

                // Adds one more velocity pass and a final anisotropic delay-time solve, only when
                // velocities are updated in expert mode.
                if(updateVel && SharedApplicationData.ExpertMode){
                    // one velocity pass
                    Action_DelayTime_PointVelocity actionVelPoint;
                    actionVelPoint = new Action_DelayTime_PointVelocity();
                    actionVelPoint.hash_vel_apply = hash_vel_apply;
                    actionVelPoint.hash_vel_min = hash_vel_min;
                    actionVelPoint.hash_vel_max = hash_vel_max;
                    // Uses velSmoothRadius as given rather than computing a radius, and sets no
                    // error-corner or range-compression fields.
                    actionVelPoint.ComputeSmoothRadius = false;
                    actionVelPoint.SmoothRadiusWorld = velSmoothRadius;
                    actionVelPoint.MaxPercentVariation = maxPercentVariation;
                    actionVelPoint.Hasher.string_put("PickVersion", "FBP_User");
                    sequence.addAction(actionVelPoint);

                    // final dt solution
                    actionDelayTime = new Action_DelayTime_DelayTimeUpdate();
                    actionDelayTime.Hasher.string_put("PickVersion", "FBP_User");
                    actionDelayTime.Hasher.int_put("IterationCount", 12);
                    actionDelayTime.Hasher.bool_put("ResetDelayTimes", false);
                    actionDelayTime.Hasher.bool_put("UseAnisotropy", true);
                    actionDelayTime.Hasher.bool_put("EnsureNoDCBias", ensureNoBias);
                    actionDelayTime.InterpolateUsingInverseSquare = interpolateUsingInverseSquare;
                    actionDelayTime.ForceNearbyToBeTheSame = forceSame;
                    actionDelayTime.NearbyDistance = sameDist;
                    actionDelayTime.UpdateRec = updateRec;
                    actionDelayTime.UpdateShot = updateShot;
                    sequence.addAction(actionDelayTime);

                }

            }

            // geometry data
            if(performGeometryAnalysis){
                // Geometry error analysis is queued last, after all delay-time and velocity
                // actions.
                sequence.addAction(new Action_DelayTime_GeometryError());
            }

            //
            // execute sequence
            //
            project.executeActionSequence();
        }catch(Exception ex){
            // Any failure while building or running the sequence is logged, and the method returns
            // normally.
            ExceptionMonitor.add(ex);
        }

    }


    /**
     * Options dialog for the gridded workflow, created on the first launch and reused afterwards.
     */
    protected GriddedDelayTimeOptionsDialog m_gridDlg = null;

    // establish the action sequence
    public void launchGriddedSequence()
    {
        // Same overall shape as the standard sequence, but velocities are solved on a grid. The
        // dialog is shown first in both modes, and only its range-compression settings are read;
        // every other option uses the fixed values below.
        try{

            if(m_gridDlg == null)
                m_gridDlg = new GriddedDelayTimeOptionsDialog();

            // show options
            m_gridDlg.showDialog();
            // Cancelling returns before branch data is read or anything is cleared.
            if(!m_gridDlg.OK)
                return;


            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
            int maxbranch = ba.maxBranch();

            // default values
            boolean ensureNoBias = true;
            boolean interpolateUsingInverseSquare = false;
            boolean forceSame = false;
            double sameDist = 100.0;
            double velSmoothRadius = 1000.0;
            boolean useUserErrorCorner = false;
            double userErrorCorner = 200.0;
            boolean updateShot = true;
            boolean updateRec = true;
            // All three update flags are fixed to true here, so bias removal stays on and three
            // rounds are queued.
            boolean updateVel = true;
            // velocity limits
            Hashtable<Integer,Boolean> hash_vel_apply = new Hashtable<Integer,Boolean>();
            Hashtable<Integer,Double> hash_vel_min = new Hashtable<Integer,Double>();
            Hashtable<Integer,Double> hash_vel_max = new Hashtable<Integer,Double>();
            for(int b=1; b<10; b++){
                hash_vel_apply.put(b, false);
                hash_vel_min.put(b, 11.0);
                hash_vel_max.put(b, 111111.0);
            }
            // Range compression is the only option taken from the gridded dialog.
            boolean applyRangeCompression = m_gridDlg.applyRangeCompression();
            double rangeCompression = m_gridDlg.rangeCompression();
            float maxPercentVariation = 30.0f;

            boolean updateSomething = updateShot || updateRec || updateVel;
            if(!updateSomething){
                JOptionPane.showMessageDialog(null, "Must update either velocity or delay times",
                        "Cannot perform analysis", JOptionPane.ERROR_MESSAGE);
                return;
            }
            ensureNoBias = ensureNoBias && updateShot && updateRec;

            // always delete any anisotropy data
            RefractionStaticsProject.delayTimeData().clearDelayTimeAnisotropy();

            boolean computeSmoothRadius = !SharedApplicationData.ExpertMode; // novice mode: ignore value from dialog and always compute
            int smoothRadius = 2;
            if(SharedApplicationData.ExpertMode)
                computeSmoothRadius = false; // expert mode: accept value from dialog


            if(maxbranch < 1){
                JOptionPane.showMessageDialog(null, "Must assign branches first",
                        "Cannot perform analysis", JOptionPane.ERROR_MESSAGE);
                return;
            }

            //
            // Perform analysis
            //

            Action_Sequence sequence = project.actionSequence();
            sequence.clear();

            // initialize velocities
            Action_DelayTime_SimpleVelocityAnalysis sva;
            // Per-branch starting velocities read the range-compression settings from the dialog
            // again rather than from the locals above.
            for(int b=1; updateVel && b<=maxbranch; b++){
                sva = new Action_DelayTime_SimpleVelocityAnalysis();
                sva.ApplyVelocityLimits = hash_vel_apply.get(b);
                sva.VelocityMin = hash_vel_min.get(b);
                sva.VelocityMax = hash_vel_max.get(b);
                sva.ComputeSmoothRadius = true;
                sva.SmoothRadius = smoothRadius;
                sva.ApplyRangeCompression = m_gridDlg.applyRangeCompression();
                sva.RangeCompression = m_gridDlg.rangeCompression();

                sva.Hasher.int_put("Branch", b);
                sva.Hasher.string_put("PickVersion", "FBP_User");
                sequence.addAction(sva);
            }

            // velocity / delay time iterate
            int numLoops = 3;
            // Three rounds of delay-time update followed by gridded velocity.
            if(!updateVel)
                numLoops = 1;

            Action_DelayTime_DelayTimeUpdate actionDelayTime;
            for(int n=1; n<=numLoops; n++){

                // delay time update
                actionDelayTime = new Action_DelayTime_DelayTimeUpdate();
                actionDelayTime.UseErrorCornerFromUser = useUserErrorCorner;
                actionDelayTime.UserErrorCorner = userErrorCorner;
                actionDelayTime.Hasher.string_put("PickVersion", "FBP_User");
                actionDelayTime.Hasher.int_put("IterationCount", 12);
                actionDelayTime.Hasher.bool_put("EnsureNoDCBias", ensureNoBias);
                actionDelayTime.Hasher.bool_put("UseAnisotropy", false);
                actionDelayTime.InterpolateUsingInverseSquare = interpolateUsingInverseSquare;
                actionDelayTime.ForceNearbyToBeTheSame = forceSame;
                actionDelayTime.NearbyDistance = sameDist;
                actionDelayTime.UpdateRec = updateRec;
                actionDelayTime.UpdateShot = updateShot;
                // Delay times are solved against the gridded velocity field, in its
                // non-anisotropic form.
                actionDelayTime.UseGriddedVelocity = true;
                actionDelayTime.UseAnisotropicGriddedVelocity = false;
                if(n==0)
                    actionDelayTime.Hasher.bool_put("ResetDelayTimes", true);
                else
                    actionDelayTime.Hasher.bool_put("ResetDelayTimes", false);
                sequence.addAction(actionDelayTime);

                // now gridded velocity
                Action_DelayTime_GridVelocity gv = new Action_DelayTime_GridVelocity();
                gv.ApplyRangeCompression = m_gridDlg.applyRangeCompression();
                gv.RangeCompression = m_gridDlg.rangeCompression();
                // Each round regrids velocity with two iterations. The last round overrides the
                // dialog value with 1.05: with numLoops 3, rounds 1 and 2 use the dialog's
                // compression and round 3 uses 1.05.
                gv.Hasher.int_put("IterationCount", 2);
                // on last pass, use a small range compression
                if(n==numLoops)
                    gv.RangeCompression = 1.05;
                sequence.addAction(gv);

            }

            // final dt solution
            actionDelayTime = new Action_DelayTime_DelayTimeUpdate();
            actionDelayTime.Hasher.string_put("PickVersion", "FBP_User");
            actionDelayTime.Hasher.int_put("IterationCount", 12);
            actionDelayTime.Hasher.bool_put("ResetDelayTimes", false);
            actionDelayTime.Hasher.bool_put("EnsureNoDCBias", ensureNoBias);
            actionDelayTime.InterpolateUsingInverseSquare = interpolateUsingInverseSquare;
            actionDelayTime.ForceNearbyToBeTheSame = forceSame;
            actionDelayTime.NearbyDistance = sameDist;
            actionDelayTime.UpdateRec = updateRec;
            actionDelayTime.UpdateShot = updateShot;
            // The final solve also uses the gridded, non-anisotropic velocity.
            actionDelayTime.UseGriddedVelocity = true;
            actionDelayTime.UseAnisotropicGriddedVelocity = false;
            sequence.addAction(actionDelayTime);

            // geometry data
            Action_DelayTime_GeometryError ge = new Action_DelayTime_GeometryError();
            // Geometry error is always queued in this workflow and is told to use the gridded
            // velocity.
            ge.UseGriddedVelocity = true;
            ge.UseAnisotropicGriddedVelocity = false;
            sequence.addAction(ge);


            //
            // execute sequence
            //
            project.executeActionSequence();

        }catch(Exception ex){
            // Failures are logged, and the method returns normally.
            ExceptionMonitor.add(ex);
        }

    }

    /**
     * Applies the edit named by modInfo.ModificationMethod to one column, matching names without
     * regard to case. The uphole case returns at once. The other cases are separate if blocks, so
     * every one whose name matches runs in turn. Failures are logged and rethrown, so
     * performRequestedMods skips its follow-up steps.
     */
    protected void modifyColumn(DelayTimeModel_ModInfo modInfo, String columnName) throws Exception
    {
        try{

            if(modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_UpholeCompute)){
                // Uphole modelling applies only to the V0 column; any other column prints a
                // message and is left unchanged.
                if(columnName.equalsIgnoreCase(Pecos.getColNameVel(0))){
                    Tools_RefractionStaticsProject.computeV0UsingUpholeModel(modInfo.UpholeMin, modInfo.UpholeMax);
                }else{
                    System.out.println("How did I get here?");
                }
                return;
            }

            if(modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_PolygonEdit)){
                // The polygon edit passes Inside or Outside according to CutInside.
                if(modInfo.CutInside == true){
                    Tools_RefractionStaticsProject.cutAndRepairUsingPolygon(columnName, PolygonUsage.Inside);
                }else{
                    Tools_RefractionStaticsProject.cutAndRepairUsingPolygon(columnName, PolygonUsage.Outside);
                }
            }

            if(modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_GridSmooth)){
                // With weighting off, only the radius and polygon are passed. With it on,
                // modInfo.SmoothColumn is passed as well. -999999.0 is passed the same way in both
                // calls.
                if(modInfo.SmoothUseWeight == false)
                    Tools_RefractionStaticsProject.smoothColumn(columnName, -999999.0, modInfo.SmoothRadius, modInfo.SmoothPolygon);
                else
                    Tools_RefractionStaticsProject.smoothColumn(columnName, -999999.0, modInfo.SmoothRadius, modInfo.SmoothPolygon, modInfo.SmoothColumn);
            }

            if(modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_Clip)){
                Tools_RefractionStaticsProject.clipColumn(columnName, modInfo.ClipMin, modInfo.ClipMax, modInfo.ClipPolygon);
            }

            if(modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_Constant)){
                Tools_RefractionStaticsProject.setColumnToConstant(columnName, modInfo.ConstantValue, modInfo.ConstantPolygon);
            }

            if(modInfo.ModificationMethod.equalsIgnoreCase(modInfo.Mod_ImportColumn)){
                // Copies modInfo.ImportColumn into the target column, passing two true flags.
                Tools_RefractionStaticsProject.copyColumn(modInfo.ImportColumn, columnName, true, true);
            }

        }catch(Exception ex){
            // Logged here and rethrown, so the caller's catch also receives it.
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    // method to modify a column and also perform followup changes
    public void performRequestedMods(DelayTimeModel_ModInfo modInfo)
    {
        // Routes an edit by the quantity and refractor chosen. The first matching case runs and
        // returns, so at most one case applies. Each case edits the column, re-imposes its
        // ordering rule on both tables, optionally runs a follow-up, and recomputes max offsets.
        // If no case matches, only FollowDescription changes.
        try{

            // Default message, replaced only when a follow-up runs. It stays as is if the edit
            // throws.
            modInfo.FollowDescription = "No follow up mods performed";

            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            // V0 edits: percent mode is handled here, and every other method goes through
            // modifyColumn.
            if(modInfo.ModifyVelocity && modInfo.Refractor == 0){

                // special case: V0 percent
                if(modInfo.ModificationMethod == modInfo.Mod_Percent){
                    // assign the columns
                    String col1 = Pecos.getColNameVel(0);
                    // V0 becomes Percent % of the first refractor velocity in both tables. For
                    // example, Percent 40 with V1 2000 gives V0 800.
                    String col2 = Pecos.getColNameVel(1);
                    setPercent(p.receiverTable(), modInfo.Percent, col1, col2);
                    setPercent(p.shotTable(), modInfo.Percent, col1, col2);

                    // write data to database
                    p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), Pecos.getColNameVel(0));
                    // Both V0 columns are written back here, because setPercent changes only the
                    // in-memory tables.
                    p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), Pecos.getColNameVel(0));
                }else{
                    // modification based on a user-selectable column
                    modifyColumn(modInfo, Pecos.getColNameVel(0));
                }
                // Ordering is restored by lowering V0 wherever it is not at least 30 below V1 (see
                // ensureVelocitiesIncrease).
                ensureVelocitiesIncrease(p.receiverTable());
                ensureVelocitiesIncrease(p.shotTable());

                // Refractor elevations are recomputed only when that follow-up was requested.
                if(modInfo.Follow == DelayTimeModel_ModInfo.FollowupOptions.ModifyElevations){
                    modInfo.FollowDescription = "Follow up: compute refractor elevation(s)";
                    computeRefractorElevations(p.receiverTable());
                    computeRefractorElevations(p.shotTable());
                }

                // Max offsets are recomputed after the edit whether or not a follow-up ran.
                computeMaxOffsets();
                return;
            }

            if(modInfo.ModifyElevation){
                // Elevation edits target the chosen refractor's elevation column, and every layer
                // is then forced to be at least 0.5 thick.
                modifyColumn(modInfo, Pecos.getColNameElev(modInfo.Refractor));
                ensureNonZeroThicknesses(p.receiverTable());
                ensureNonZeroThicknesses(p.shotTable());

                // Weathering velocity is solved with the edited refractor held fixed, then
                // elevations are recomputed from the new V0.
                if(modInfo.Follow == DelayTimeModel_ModInfo.FollowupOptions.ModifyWeathering){
                    modInfo.FollowDescription = "Follow up: compute weathering velocity";
                    computeWeatheringVelocity(p.receiverTable(), modInfo.Refractor);
                    computeWeatheringVelocity(p.shotTable(), modInfo.Refractor);
                    computeRefractorElevations(p.receiverTable());
                    computeRefractorElevations(p.shotTable());
                }
                computeMaxOffsets();
                return;
            }

            if(modInfo.ModifyDelayTime){
                modifyColumn(modInfo, Pecos.getColNameDT(modInfo.Refractor));
                // Each delay time must exceed the one below it by at least 2.
                // computeRefractorElevations repeats this check before using them.
                ensureDelayTimesIncrease(p.receiverTable());
                ensureDelayTimesIncrease(p.shotTable());
                if(modInfo.Follow == DelayTimeModel_ModInfo.FollowupOptions.ModifyElevations){
                    modInfo.FollowDescription = "Follow up: compute refractor elevation(s)";
                    computeRefractorElevations(p.receiverTable());
                    computeRefractorElevations(p.shotTable());
                }
                computeMaxOffsets();
                return;
            }

            // Refractor velocity edits, for branch 1 and up; V0 edits were handled by the first
            // case.
            if(modInfo.ModifyVelocity && modInfo.Refractor >= 1){
                modifyColumn(modInfo, Pecos.getColNameVel(modInfo.Refractor));
                ensureVelocitiesIncrease(p.receiverTable());
                ensureVelocitiesIncrease(p.shotTable());
                if(modInfo.Follow == DelayTimeModel_ModInfo.FollowupOptions.ModifyElevations){
                    modInfo.FollowDescription = "Follow up: compute refractor elevation(s)";
                    computeRefractorElevations(p.receiverTable());
                    computeRefractorElevations(p.shotTable());
                }
                computeMaxOffsets();
                return;
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }


    // prepares this class to access proper column indices
    protected void prepIndices(Table_Abstract tbl)
    {
        // look up base columns and append the computed ones
        try{
            // Fills the shared index fields for tbl. The delay-time, velocity and Elevation
            // columns are looked up by name. Refractor elevation and max-offset indices come from
            // column_append.
            RefractionStaticsProject.singleton();

            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

            m_indexWaterDepth = -9999;
            if(tbl.column_exists("WaterDepth"))
                m_indexWaterDepth = tbl.column_indexOfColumn("WaterDepth");

            m_indexDT[0] = -9999; // no dt0

            // Slot 0 of the elevation index is the surface Elevation column.
            m_indexZ[0] = tbl.column_indexOfColumn("Elevation");

            m_indexV[0] = tbl.column_indexOfColumn(Pecos.getColNameVel(0));

            for(int b=1; b<=maxBranch; b++){
                m_indexDT[b] = tbl.column_indexOfColumn(Pecos.getColNameDT(b));
                m_indexV[b] = tbl.column_indexOfColumn(Pecos.getColNameVel(b));
                // Refractor elevation columns are obtained through column_append, so they exist
                // before any helper writes to them.
                m_indexZ[b] = tbl.column_append(Pecos.getColNameElev(b), DataType.Double);
            }

            // Max-offset columns run from 0 to maxBranch-1.
            for(int b=0; b<maxBranch; b++){
                // append columns to table
                m_indexMaxOff[b] = tbl.column_append(Pecos.getColNameMaxOff(b), DataType.Double);
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }

        // A separate try, so the coordinate indices are still looked up if the branch lookups
        // above fail.
        try{
            m_indexX = tbl.column_indexOfColumn("Easting");
            m_indexY = tbl.column_indexOfColumn("Northing");
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    // for all table rows, set V0 from the first branch interpolated at the row location
   public void setBranchInterpolatedV0(Table_Abstract tbl)
   {
       // Overwrites V0 in every row with branch 1's V0, interpolated at the row's Easting and
       // Northing. It saves the column, then enforces velocity ordering, which may lower V0 again
       // and write it a second time.
       try{
           RefractionStaticsProject p = RefractionStaticsProject.singleton();
           BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
           int maxBranch = ba.maxBranch();
           // With no branches there is nothing to interpolate, and the table is left untouched.
           if(maxBranch < 1)
               return;

           prepIndices(tbl);

           double x,y;

           // for all table rows, get interpolated x,y
           for(int n=0; n<tbl.row_count(); n++){
               x = tbl.getDouble(n, m_indexX);
               y = tbl.getDouble(n, m_indexY);
               // The result of each interpolation is read back from the InterpolatedV0 field right
               // after the call.
               ba.interpolateBranchAtLocation(1, x, y);
               tbl.putDouble(n, m_indexV[0], ba.InterpolatedV0);
           }

           p.geometryDatabase().writeColumnContentsToDatabase(tbl, Pecos.getColNameVel(0));
           ensureVelocitiesIncrease(tbl);

       }catch(Exception ex){
           ExceptionMonitor.add(ex);
       }
   }


    // set velocity based on percent of given input column
    public void setPercent(Table_Abstract tbl, double percent, String col1, String col2)
    {
        // Writes percent % of col2 into col1 for every row; col1's index comes from column_append.
        // Only the table changes. For example, percent 50 with col2 3000 gives 1500.
        try{
            int index1 = tbl.column_append(col1, DataType.Double);
            int index2 = tbl.column_indexOfColumn(col2);
            double v2;

            for(int row = 0; row < tbl.row_count(); row++){
                v2 = tbl.getDouble(row, index2);
                tbl.putDouble(row, index1, 0.01 * percent * v2);
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }



    // ensure velocities increase
    public void ensureVelocitiesIncrease(Table_Abstract tbl)
    {
        // Walks branches 1..maxBranch and requires each velocity to exceed the one below it by at
        // least 30. For branch 1, V0 is lowered to V1 - 30; higher branches are raised to the
        // lower velocity + 30. Each changed column is written to the database once, after its
        // pass.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

            m_math.MaxBranch = maxBranch;
            prepIndices(tbl);

            boolean theChange;
            double t1, t2, mint, minw;

            // Branches are processed upward, so a raise at branch b is seen when branch b+1 is
            // checked. For example, V1 2000, V2 2010 and V3 2020 become V2 2030 and then V3 2060.
            for(int b=1; b<=maxBranch; b++){
                theChange = false;
                for(int row = 0; row < tbl.row_count(); row++){
                    t1 = tbl.getDouble(row, m_indexV[b-1]);
                    mint = t1 + 30.0;

                    t2 = tbl.getDouble(row, m_indexV[b]);
                    if(t2 < mint){
                        theChange = true;
                        // Example: V0 1990 and V1 2000. Since 2000 < 2020, V0 becomes 1970; V1
                        // itself is never raised.
                        if(b==1){
                            minw = t2 - 30.0; // make weathering less than v2
                            tbl.putDouble(row, m_indexV[0], minw);
                        }else{
                            tbl.putDouble(row, m_indexV[b], mint);
                        }
                    }
                }
                if(theChange){
                    // for the first branch the weathering velocity was changed
                    p.geometryDatabase().writeColumnContentsToDatabase(tbl, Pecos.getColNameVel(b == 1 ? 0 : b));
                }
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    // ensure delay times increase
    public void ensureDelayTimesIncrease(Table_Abstract tbl)
    {
        // Starts at branch 2, since branch 1 has no delay time below it. Each delay time is raised
        // to at least the previous branch's plus 2. For example, DT1 10 and DT2 11 give DT2 12,
        // and a DT3 of 13 then becomes 14.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

            m_math.MaxBranch = maxBranch;
            prepIndices(tbl);

            boolean theChange;
            double t1, t2, mint;

            for(int b=2; b<=maxBranch; b++){
                theChange = false;
                for(int row = 0; row < tbl.row_count(); row++){
                    t1 = tbl.getDouble(row, m_indexDT[b-1]);
                    mint = t1 + 2.0;

                    t2 = tbl.getDouble(row, m_indexDT[b]);
                    if(t2 < mint){
                        theChange = true;
                        tbl.putDouble(row, m_indexDT[b], mint);
                    }
                }
                if(theChange){
                    p.geometryDatabase().writeColumnContentsToDatabase(tbl, Pecos.getColNameDT(b));
                }
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }


    // ensure each layer is not of zero thickness
    public void ensureNonZeroThicknesses(Table_Abstract tbl)
    {
        // Requires each layer base to sit at least 0.5 below the one above it, starting from the
        // surface Elevation. For example, surface 100 and refractor 1 at 99.8 give 99.5. Only
        // changed columns are written back.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
            m_math.MaxBranch = maxBranch;
            prepIndices(tbl);

            boolean theChange;
            double z1, z2, maxZ;

            for(int b=1; b<=maxBranch; b++){
                theChange = false;
                for(int row = 0; row < tbl.row_count(); row++){
                    z1 = tbl.getDouble(row, m_indexZ[b-1]);
                    maxZ = z1 - .5; // keep at least .5 thick

                    z2 = tbl.getDouble(row, m_indexZ[b]);
                    if(z2 >= maxZ){
                        theChange = true;
                        tbl.putDouble(row, m_indexZ[b], maxZ);
                    }
                }
                if(theChange){
                    p.geometryDatabase().writeColumnContentsToDatabase(tbl, Pecos.getColNameElev(b));
                }
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }


    // compute maximum offset for each branch in table
    public void computeMaxOffsets()
    {
        // Runs the per-table computation for shots, then receivers. Each table call catches and
        // logs its own failures, so a failure on the shot table does not stop the receiver table.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            computeMaxOffsets(p.shotTable());
            computeMaxOffsets(p.receiverTable());
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }

    }
    // compute max offsets for whole shot / receiver table, with write back to database
    public void computeMaxOffsets(Table_Abstract tbl)
    {
        // For each row, loads the surface elevation and all velocities and delay times into
        // m_math, runs computeElevations, and copies MaxOffset[0..maxBranch-1] into the table.
        // Only the max-offset columns are stored; the computed elevations are not copied out.
        try{
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

            m_math.MaxBranch = maxBranch;
            prepIndices(tbl);

            for(int row = 0; row < tbl.row_count(); row++){
                m_math.Elevation[0] = tbl.getDouble(row, m_indexZ[0]);

                for(int b=0; b<=maxBranch; b++){
                    m_math.Velocity[b] = tbl.getDouble(row, m_indexV[b]);
                    // Delay-time slot 0 is skipped because its index is -9999.
                    if(b>=1)
                        m_math.DelayTime[b] = tbl.getDouble(row, m_indexDT[b]);
                }

                m_math.computeElevations();

                for(int b=0; b<maxBranch; b++){
                    tbl.putDouble(row, m_indexMaxOff[b], m_math.MaxOffset[b]);
                }
            }

            // write to database
            for(int b=0; b<maxBranch; b++){
                // Written to the database once per column, after every row has been filled.
                p.geometryDatabase().writeColumnContentsToDatabase(tbl, Pecos.getColNameMaxOff(b));
            }


        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }

    }

    // compute refractor elevations for whole shot / receiver table, with write back to database
    public void computeRefractorElevations(Table_Abstract tbl)
    {
        // Delay times are made increasing first, which writes any changed delay-time columns
        // before the model is recomputed from them.
        try{

            // ensure that delay times increase
            ensureDelayTimesIncrease(tbl);

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

            m_math.MaxBranch = maxBranch;
            prepIndices(tbl);

            double waterDepth;

            for(int row = 0; row < tbl.row_count(); row++){

                m_math.Elevation[0] = tbl.getDouble(row, m_indexZ[0]);
                // Where a WaterDepth column exists and a row's depth is positive, the model starts
                // at the surface elevation less the depth. For example, 50 with a depth of 20
                // starts at 30.
                if(m_indexWaterDepth >= 0){
                    waterDepth = tbl.getDouble(row, m_indexWaterDepth);
                    if(waterDepth > 0.0)
                        m_math.Elevation[0] = m_math.Elevation[0] - waterDepth;
                }

                for(int b=0; b<=maxBranch; b++){
                    m_math.Velocity[b] = tbl.getDouble(row, m_indexV[b]);
                    if(b>=1)
                        m_math.DelayTime[b] = tbl.getDouble(row, m_indexDT[b]);
                }

                m_math.computeElevations();

                // Only refractor elevations 1..maxBranch are stored; the surface Elevation column
                // is not changed.
                for(int b=1; b<=maxBranch; b++){
                    tbl.putDouble(row, m_indexZ[b], m_math.Elevation[b]);
                }
            }

            // write to database
            for(int b=1; b<=maxBranch; b++){
                p.geometryDatabase().writeColumnContentsToDatabase(tbl, Pecos.getColNameElev(b));
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }

    }

    // compute weathering
    public void computeWeatheringVelocity(Table_Abstract tbl, int lockedRefractor)
    {
        // Loads each row's elevations, velocities and delay times into m_math, calls
        // computeWeather with lockedRefractor, and stores the resulting Velocity[0] as V0. Only
        // the V0 column is written back.
        try{

            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();

            m_math.MaxBranch = maxBranch;
            prepIndices(tbl);

            double waterDepth;

            for(int row = 0; row < tbl.row_count(); row++){
                m_math.Elevation[0] = tbl.getDouble(row, m_indexZ[0]);
                // The same water-depth adjustment as in computeRefractorElevations: positive
                // depths lower the starting elevation.
                if(m_indexWaterDepth >= 0){
                    waterDepth = tbl.getDouble(row, m_indexWaterDepth);
                    if(waterDepth > 0.0)
                        m_math.Elevation[0] = m_math.Elevation[0] - waterDepth;
                }
                // Elevations and delay times load only for branch 1 and up; slot 0 keeps the
                // adjusted surface elevation set above.
                for(int b=0; b<=maxBranch; b++){
                    if(b>=1)
                        m_math.Elevation[b] = tbl.getDouble(row, m_indexZ[b]);
                    m_math.Velocity[b] = tbl.getDouble(row, m_indexV[b]);
                    if(b>=1)
                        m_math.DelayTime[b] = tbl.getDouble(row, m_indexDT[b]);
                }

                // compute v0 keeping the locked refractor elevation
                m_math.computeWeather(lockedRefractor);

                tbl.putDouble(row, m_indexV[0], m_math.Velocity[0]);
            }

            // write to database
            p.geometryDatabase().writeColumnContentsToDatabase(tbl, Pecos.getColNameVel(0));

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }

    }

}
