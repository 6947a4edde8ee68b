/*
 * Computes azimuth and offset for an ensemble through Tools_Ensemble and exposes that same
 * ensemble as its single output. There is no editor and there are no parameters, so the widget and
 * parameter methods do nothing or throw. A false result from the computation is recorded as a
 * failure with a fixed message; an exception is logged and its message kept. Before computing,
 * work reads EnsembleCenterSolver's last error. If that value was non-null, work calls
 * RefractionProject.refresh after the computation, whatever its outcome.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;

/**
 * The class declares the parameter listener interface but builds no widgets, so its listener
 * method is empty.
 */
public class AzimuthOffsetWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    //------------------------------------------------------------------------------------------------------------------
    protected Ensemble resultEnsemble = null;

    /**
     * The static block fills this once; the display texts, the identifier, the error texts and the
     * output names are read from it by index.
     */
    private static final String[] stringTable;

    //------------------------------------------------------------------------------------------------------------------
    // decodes the string table from its two encoded blocks
    static {
        String[] table = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int segmentLength = 7;
        int position = -1;
        int key = 79;
        boolean lastBlock = false;

        // Each pass XORs one segment with the block key and a mask picked by the char's index
        // modulo 7, stores the result, and reads the next segment's length from the char after it.
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 80;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 103;
                        break;
                    case 5:
                        mask = 61;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();

            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            // The second block restarts with its own segment length and key; the table is complete
            // when that block ends.
            if (lastBlock) {
                break;
            }

            // the second block uses its own key
            encoded = "";
            encodedLength = "".length();
            segmentLength = 30;
            position = -1;
            key = 64;
            lastBlock = true;
        }

        stringTable = table;
    }

    //------------------------------------------------------------------------------------------------------------------
    public AzimuthOffsetWorker() {
        // ready is set only when these assignments finish without an exception.
        try {
            displayName = stringTable[2];
            description = stringTable[1];
            launch = stringTable[7];

            ready = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public String uniqueID() {
        return stringTable[4];
    }

    //------------------------------------------------------------------------------------------------------------------
    public void handleParameterWidgetChanged(Object sender) { }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget() { }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget() { return false; }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // No editor exists, which matches hasEditorWidget returning false; a caller that asks
            // anyway gets an exception that is logged and rethrown.
            throw new Exception(stringTable[3]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public void reloadEditorWidgetFromParams() { }

    //------------------------------------------------------------------------------------------------------------------
    protected void work(Ensemble ensemble) throws Exception {
        // This is read before the computation, so the refresh below depends on the error that was
        // present before this call, not on one this call might cause.
        String previousError = EnsembleCenterSolver.getLastError();

        try
        {
            // The ensemble is stored before computing, so outputValid(0) is true even when the
            // computation reports failure or throws.
            resultEnsemble = ensemble;

            // A false return is recorded as a failure with a fixed message from the table rather
            // than as an exception.
            if (!Tools_Ensemble.computeAzimuthAndOffset(ensemble)) {
                workSucceeded = false;
                errorMessage = stringTable[6];
            }
        }
        catch (Exception e) {
            // The exception is logged, and its message becomes the error text instead of
            // propagating.
            ExceptionMonitor.add(e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }

        if (previousError != null) {
            RefractionProject.refresh(new RefractionProject[4]);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    public int outputCount() { return 1; }

    //------------------------------------------------------------------------------------------------------------------
    public boolean outputValid(int index) throws Exception {
        try {
            // Only index 0 exists, and it is valid once work has been given a non-null ensemble.
            if (index != 0) {
                return false;
            }

            return resultEnsemble != null;
        }
        catch (Exception e) { throw e; }
    }

    //------------------------------------------------------------------------------------------------------------------
    public String outputName(int index) throws Exception {
        try {
            switch (index) {
                case 0:
                    return stringTable[0];
            }
        }
        catch (Exception e) { throw e; }

        // Any index other than 0 gets this fallback name.
        return stringTable[5];
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            switch (index) {
                case 0:
                    return resultEnsemble;
            }
        }
        catch (Exception e) { throw e; }

        // Any index other than 0 gives null.
        return null;
    }
}
