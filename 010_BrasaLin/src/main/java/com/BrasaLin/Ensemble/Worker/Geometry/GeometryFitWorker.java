package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionModel;

import javax.swing.JComponent;

public class GeometryFitWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    protected Ensemble ensemble = null;

    protected int xHeaderIndex;
    protected int yHeaderIndex;
    protected int recvXIndex;
    protected int recvYIndex;

    protected double originalX;
    protected double originalY;

    protected double currentX;
    protected double currentY;

    protected double bestFitness;
    protected double initialFitness;

    protected double offsetScale = 100.0;
    protected double searchStep = 1000.0;
    protected String resultName;
    protected float scaleFactor;
    protected double minDistance;
    protected double maxDistance;

    public GeometryFitWorker() {
        resultName = strings[28];
        scaleFactor = 30.0f;
        minDistance = 0.0d;
        maxDistance = 3000.0d;
        try {
            workerName = strings[8];
            workerCategory = strings[13];
            workerDescription = strings[23];
            workerEnabled = true;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public String uniqueID() {
        return strings[7];
    }

    @Override
    public void getParametersFromWidget() {
    }

    public void handleParameterWidgetChanged(Object arg0) {
    }

    @Override
    public boolean hasEditorWidget() {
        return false;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            throw new Exception(strings[6]);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            throw exception;
        }
    }

    public boolean execute(Ensemble ensemble2) {
        try {
            work(ensemble2);
            return succeeded;
        } catch (Exception exception) {
            return false;
        }
    }

    protected void work(Ensemble ensemble2) throws Exception {
        RefractionModel[] accessArray = getContext();
        try {
            succeeded = false;
            ensemble2.fitValid = false;
            this.ensemble = ensemble2;
            if (this.ensemble.traceCount() < 1) {
                this.succeeded = false;
                this.errorMessage = strings[24];
                return;
            }
            if (!Tools_Ensemble.computeAzimuthAndOffset(this.ensemble)) {
                this.succeeded = false;
                this.errorMessage = strings[2];
                return;
            }
            float f = 200.0f;
            Tools_Ensemble.computeEnergy(this.ensemble, strings[5], f);
            int src = Tools_Ensemble.isShotEnsemble(this.ensemble);
            int rcv = Tools_Ensemble.isReceiverEnsemble(this.ensemble);
            identified: {
                if (rcv >= 0) {
                    this.xHeaderIndex = this.ensemble.dictionary().getEntryIndex(strings[19], strings[22]);
                    this.yHeaderIndex = this.ensemble.dictionary().getEntryIndex(strings[10], strings[20]);
                    this.recvXIndex = this.ensemble.dictionary().getEntryIndex(strings[12], strings[15]);
                    this.recvYIndex = this.ensemble.dictionary().getEntryIndex(strings[17], strings[3]);
                    if (accessArray == null) {
                        break identified;
                    }
                    RefractionModel.setCounter(RefractionModel.getCounter() + 1);
                }
                if (src >= 0) {
                    this.recvXIndex = this.ensemble.dictionary().getEntryIndex(strings[10], strings[15]);
                    this.recvYIndex = this.ensemble.dictionary().getEntryIndex(strings[10], strings[3]);
                    this.xHeaderIndex = this.ensemble.dictionary().getEntryIndex(strings[17], strings[15]);
                    this.yHeaderIndex = this.ensemble.dictionary().getEntryIndex(strings[17], strings[3]);
                    if (accessArray == null) {
                        break identified;
                    }
                }
                this.succeeded = false;
                this.errorMessage = strings[11];
                return;
            }
            this.originalX = this.ensemble.trace(0).header().getDouble(this.xHeaderIndex);
            this.originalY = this.ensemble.trace(0).header().getDouble(this.yHeaderIndex);
            this.currentX = this.originalX;
            this.currentY = this.originalY;
            this.initialFitness = evaluateStack(this.ensemble, this.originalX, this.originalY);
            this.bestFitness = this.initialFitness;
            System.out.println(strings[4] + Double.toString(this.bestFitness));
            double maxSearchRadius = 5000.0d;
            if (RefractionModel.getInstance().units_feet()) {
                maxSearchRadius = 6000.0d;
                this.offsetScale = 200.0d;
                this.searchStep = 400.0d;
                if (accessArray != null) {
                    maxSearchRadius = 2000.0d;
                    this.offsetScale = 10.0d;
                    this.searchStep = 100.0d;
                }
            } else {
                maxSearchRadius = 2000.0d;
                this.offsetScale = 10.0d;
                this.searchStep = 100.0d;
            }
            int steps = (int) (0.5d + maxSearchRadius / this.searchStep);
            double bestX = this.currentX;
            double bestY = this.currentY;
            // Grid search around the current position; each pass recentres and shrinks the step.
            for (int stack = 0; stack < 6; stack++) {
                if (accessArray != null) {
                    return;
                }
                for (int barrierTrace = -steps; barrierTrace <= steps; barrierTrace++) {
                    for (int stackCount = -steps; stackCount <= steps; stackCount++) {
                        double tx = this.currentX + barrierTrace * this.searchStep;
                        double ty = this.currentY + stackCount * this.searchStep;
                        double f2 = this.evaluateStack(this.ensemble, tx, ty);
                        if (f2 > this.bestFitness) {
                            this.bestFitness = f2;
                            bestX = tx;
                            bestY = ty;
                        }
                    }
                }
                System.out.println(String.format(strings[25], Integer.valueOf(stack),
                        Float.valueOf((float) this.searchStep), Float.valueOf((float) this.bestFitness)));
                this.currentX = bestX;
                this.currentY = bestY;
                this.searchStep *= 0.6d;
            }
            double dx = this.currentX - this.originalX;
            double dy = this.currentY - this.originalY;
            double distance = Math.sqrt(dx * dx + dy * dy + 1.0E-6d);
            double azimuthRad = Math.atan2(dy, dx);
            System.err.println(String.format(strings[9], Float.valueOf((float) distance)));
            // Put the original position back on every trace.
            for (int stackIndex = 0; stackIndex < ensemble2.traceCount(); stackIndex++) {
                EnsembleTrace etrc = ensemble2.trace(stackIndex);
                etrc.header().putDouble(this.xHeaderIndex, this.originalX);
                etrc.header().putDouble(this.yHeaderIndex, this.originalY);
            }
            Tools_Ensemble.computeAzimuthAndOffset(ensemble2);
            ensemble2.fitValid = true;
            ensemble2.fitAzimuth = azimuthRad;
            ensemble2.fitDistance = distance;
            ensemble2.fitX = this.currentX;
            ensemble2.fitY = this.currentY;
            this.succeeded = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            this.succeeded = false;
            this.errorMessage = e.getMessage();
        }
    }

    protected double evaluateStack(Ensemble workEnsemble, double trialX, double trialY) {
        RefractionModel[] accessArray = getContext();
        try {
            int i = 0;
            while (true) {
                if (i < workEnsemble.traceCount()) {
                    EnsembleTrace etrc = workEnsemble.trace(i);
                    etrc.header().putDouble(this.xHeaderIndex, trialX);
                    etrc.header().putDouble(this.yHeaderIndex, trialY);
                    i++;
                    if (accessArray != null) {
                        break;
                    }
                    continue;
                }
                Tools_Ensemble.computeAzimuthAndOffset(workEnsemble);
                RefractionModel.getInstance().getSolver().solve(workEnsemble, this.resultName, false);
                break;
            }
            double errorSum = 0.0d;
            int tErrorIndex = workEnsemble.dictionary().addEntry(strings[0], strings[14], DataType.Double);
            workEnsemble.dictionary().getEntryIndex(strings[16], this.resultName);
            workEnsemble.dictionary().getEntryIndex(strings[16], strings[26]);
            int hdrStart = workEnsemble.dictionary().getEntryIndex(strings[17], strings[18]);
            int hdrMute = workEnsemble.dictionary().getEntryIndex(strings[10], strings[27]);
            int hdrShallow = -9999;
            if (workEnsemble.dictionary().containsEntry(strings[16], strings[27])) {
                hdrShallow = workEnsemble.dictionary().getEntryIndex(strings[16], strings[27]);
            }
            int traceIndex = 0;
            do {
                if (traceIndex >= workEnsemble.traceCount()) {
                    return errorSum;
                }
                EnsembleTrace etrc = workEnsemble.trace(traceIndex);
                boolean skip = etrc.killed || etrc.muted || etrc.disabled
                        || etrc.header().getBool(hdrStart) || etrc.header().getBool(hdrMute);
                if (!skip) {
                    double dx = trialX - etrc.header().getDouble(this.recvXIndex);
                    double dy = trialY - etrc.header().getDouble(this.recvYIndex);
                    double dist = Math.sqrt(1.0E-4d + dx * dx + dy * dy);
                    // Nearby traces weigh more.
                    double weight = this.offsetScale / (this.offsetScale + dist);
                    double traceError = etrc.header().getDouble(tErrorIndex);
                    errorSum += traceError * weight;
                }
                traceIndex++;
            } while (accessArray == null);
            return errorSum;
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
            return 0.0d;
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int output) throws Exception {
        try {
            if (output == 0) {
                return this.ensemble != null;
            }
            return false;
        } catch (Exception exception) {
            throw passThrough(exception);
        }
    }

    public String outputName(int output) throws Exception {
        try {
            if (output == 0) {
                return strings[1];
            }
        } catch (Exception exception) {
            throw passThrough(exception);
        }
        return strings[21];
    }

    @Override
    public Ensemble output(int output) throws Exception {
        try {
            if (output == 0) {
                return this.ensemble;
            }
            return null;
        } catch (Exception exception) {
            throw passThrough(exception);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static RefractionModel[] context;

    public static void setContext(RefractionModel[] refractionModelArray) {
        context = refractionModelArray;
    }

    public static RefractionModel[] getContext() {
        return context;
    }

    private static Exception passThrough(Exception exception) {
        return exception;
    }

    private static final String[] strings;

    static {
        String[] stringArray = new String[29];
        int stringIndex = 0;
        GeometryFitWorker.setContext(null);
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0005';
        int position = -1;
        outer: while (true) {
            int key = 3;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                stringArray[stringIndex++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                strings = stringArray;
                                break outer;
                            default:
                                stringArray[stringIndex++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 103;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 88;
                            break;
                        case 1:
                            mask = 120;
                            break;
                        case 2:
                            mask = 101;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 104;
                            break;
                        case 5:
                            mask = 32;
                            break;
                        default:
                            mask = 83;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
