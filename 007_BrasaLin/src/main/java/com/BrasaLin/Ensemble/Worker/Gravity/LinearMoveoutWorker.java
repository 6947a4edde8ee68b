/*
 * Applies a linear moveout to each incoming ensemble at a velocity held in the worker's
 * parameters. The editor is a vertical layout with a velocity slider and a text label. Each slider
 * change copies the value into parameters and then broadcasts. work reads the velocity, rejects
 * near-zero values, and calls Tools_Ensemble.applyLinearMoveout on the ensemble. It then keeps
 * that same ensemble object as the single output, so inputEnsemble is the state shared between
 * work and the output methods.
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
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
    /**
     * Set by each work call and handed back unchanged as output 0; it stays null until the first
     * work call, so outputValid reports false until then.
     */
    protected Ensemble     inputEnsemble        = null;
    protected float[]      floatBuffer          = null;
    /**
     * Created on the first editorWidget call and reused afterwards; while it is null,
     * getParametersFromWidget does nothing.
     */
    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget          velocitySlider;
    private static final String[] STRINGS;

    // decode the string table
    static {
        // Fills STRINGS once at class load. Each character of a segment is XORed with key XOR a
        // mask that cycles through seven values by position. The character just after a segment
        // gives the next segment's length. When the first blob runs out, a second pass starts with
        // its own key and first length.
        String[] strings = new String[20];
        int count = 0;
        String blob = "";
        int blobLength = blob.length();
        setCachedText(null);
        int segmentLength = 53;
        int position = -1;
        int key = 34;
        boolean secondBlob = false;
        while (true) {
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 29;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 59;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                // Character index 8 falls in case 1 because 8 % 7 = 1, so it is XORed with key ^
                // 29.
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (secondBlob) {
                break;
            }
            secondBlob = true;
            blob = "";
            blobLength = blob.length();
            segmentLength = 7;
            position = -1;
            key = 101;
        }
        STRINGS = strings;
    }

    /**
     * The index must be below 20, the table size, or the array access throws.
     */
    private static String _get(int index) {
        return STRINGS[index];
    }

    /**
     * Takes the name, category and description from the table and marks the worker as needing an
     * input ensemble; a failure is only recorded, so the remaining fields go unassigned.
     */
    public LinearMoveoutWorker() {
        try
        {
            workerName = _get(10);
            workerCategory = _get(3);
            workerDescription = _get(18);
            requiresInput = true;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public String uniqueID()
    {
        return _get(9);
    }

    /**
     * Copies the slider value into parameters before calling broadcast, so whatever the broadcast
     * triggers reads the updated value.
     */
    public void handleParameterWidgetChanged(Object value) {

        try
        {

            getParametersFromWidget();
            broadcast(this,_get(11));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    public void getParametersFromWidget() {

        try
        {
            if (layoutWidget == null) return;
            parameters.double_put(_get(2), velocitySlider.getDoubleValue());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }

    public boolean hasEditorWidget() {

        return true;

    }

    private static String cachedText = null;
    public static void setCachedText(String value) {cachedText = value;}
    public static String getCachedText() {return cachedText;}

    public JComponent editorWidget() throws Exception {

        try {

            // Built only once; later calls return the same widget and do not re-read parameters.
            if (layoutWidget == null) {

                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // A stored velocity becomes the slider's start value; 2000.0 is used when none is
                // stored.
                double velocity = parameters.double_get(_get(2), 2000.0);

                velocitySlider = new SliderWidget(this, null, _get(15), 0, velocity, 200.0, 12000.0);

                velocitySlider.setRangeLocked(false);

                // The label text joins eight table entries in a fixed order.
                String message = "";
                message += _get(8);
                message += _get(6);
                message += _get(12);
                message += _get(14);
                message += _get(7);
                message += _get(0);
                message += _get(16);
                message += _get(1);

                layoutWidget.addComponent(velocitySlider, 0);

                layoutWidget.createGapLabel(20);

                layoutWidget.addComponent(new JLabel(message), 10);

                Tools_FontChanger.changeSizeOfFont(layoutWidget, -1, null, true);

            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // Recorded and then rethrown, so the caller also sees the failure.
            throw ex;
        }

        if (RefractionProject.getCurrent() == null) {
            setCachedText("");
        }

        return layoutWidget;

    }

    protected void work(Ensemble ensemble) throws Exception
    {

        String blockEditorText = getCachedText();

        try
        {

            inputEnsemble = ensemble;
            // A missing value defaults to 0.0, which the check below rejects.
            double linearVelocity = parameters.double_get(_get(17), 0.0);
            // Magnitudes below 0.001 (for example 0.0005 or -0.0005) count as zero and fail the
            // run before the ensemble is touched; negative values of at least that size pass.
            if (Math.abs(linearVelocity) < 0.001)
            {
                workOk = false;
                errorMessage = _get(19);
                return;
            }

            // Output 0 returns this same ensemble object, so whatever applyLinearMoveout changes
            // in it is what the output carries; a false result marks the run as failed.
            boolean success = Tools_Ensemble.applyLinearMoveout(ensemble,linearVelocity);
            if (success == false) {
                workOk = false;
                errorMessage = _get(13);
            }

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            workOk = false;
            // Any exception is recorded and turned into a failed run that carries its message.
            errorMessage = ex.getMessage();
        }

        if (blockEditorText != null) {
            RefractionProject.setArguments(new String[4]);
        }

    }

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 exists, and it becomes valid once work has stored an ensemble.
     */
    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) return false;
            return (inputEnsemble != null);
        } catch (Exception ex) {
            throw passException(ex);
        }
    }

    public String outputName(int index) throws Exception {
        try {

            if (index == 0) return _get(4);
        } catch (Exception ex) {
            throw passException(ex);
        }
        // Any index other than 0 gets a fixed fallback name from the table.
        return _get(5);
    }

    public Ensemble output(int index) throws Exception {

        try {
            if (index == 0) return inputEnsemble;
        } catch (Exception ex) {
            throw passException(ex);
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception passException(Exception ex) {
        return ex;
    }

}
