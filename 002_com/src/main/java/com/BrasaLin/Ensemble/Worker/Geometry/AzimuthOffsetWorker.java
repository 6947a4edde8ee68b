package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class AzimuthOffsetWorker
extends EnsembleWorker_Base
implements IParameterWidgetListener {
    protected Ensemble outputEnsemble = null;

    public AzimuthOffsetWorker() {
        try {
            this.name = AzimuthOffsetWorker.strings[0];
            this.category = AzimuthOffsetWorker.strings[5];
            this.description = AzimuthOffsetWorker.strings[7];
            this.enabled = true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return AzimuthOffsetWorker.strings[2];
    }

    @Override
    public void handleParameterWidgetChanged(Object sender) {
    }

    @Override
    public void getParametersFromWidget() {
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    @Override
    public boolean hasEditorWidget() {
        return false;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            throw new Exception(AzimuthOffsetWorker.strings[6]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    @Override
    protected void work(Ensemble ensemble) throws Exception {
        int mode = OffsetOptimizer.getCheckValue();
        try {
            this.outputEnsemble = ensemble;
            boolean success = Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            try {
                if (!success) {
                    this.success = false;
                    this.errorMessage = AzimuthOffsetWorker.strings[3];
                }
            }
            catch (Exception ex) {
                throw AzimuthOffsetWorker.passThrough(ex);
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            this.success = false;
            this.errorMessage = e.getMessage();
        }
        try {
            if (RefractionSession.status() == 0) {
                OffsetOptimizer.setMode(++mode);
            }
        }
        catch (Exception ex) {
            throw AzimuthOffsetWorker.passThrough(ex);
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) {
                return false;
            }
            return this.outputEnsemble != null;
        }
        catch (Exception ex) {
            throw AzimuthOffsetWorker.passThrough(ex);
        }
    }

    @Override
    public String outputName(int index) throws Exception {
        try {
            if (index == 0) {
                return AzimuthOffsetWorker.strings[1];
            }
        }
        catch (Exception ex) {
            throw AzimuthOffsetWorker.passThrough(ex);
        }
        return AzimuthOffsetWorker.strings[4];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) {
                return this.outputEnsemble;
            }
        }
        catch (Exception ex) {
            throw AzimuthOffsetWorker.passThrough(ex);
        }
        return null;
    }

    private static Exception passThrough(Exception e) {
        return e;
    }
    private static final String[] strings;
    // Decodes the packed string table: each chunk is XORed with a seed and a 7-entry key cycle.
    static {
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int offset = -1;
        outer:
        while (true) {
            int seed = 57;
            String chunk = packed.substring(++offset, offset + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 107;
                            break;
                        case 1:
                            key = 20;
                            break;
                        case 2:
                            key = 2;
                            break;
                        case 3:
                            key = 82;
                            break;
                        case 4:
                            key = 63;
                            break;
                        case 5:
                            key = 14;
                            break;
                        default:
                            key = 43;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (seed ^ key));
                }
                decoded[count++] = new String(chars).intern();
                if (phase == 0) {
                    if ((offset += chunkLength) >= packedLength) {
                        break outer;
                    }
                    chunkLength = packed.charAt(offset);
                } else {
                    if ((offset += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(offset);
                        continue outer;
                    }
                    // switch to the second packed block
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0017';
                    offset = -1;
                }
                seed = 8;
                chunk = packed.substring(++offset, offset + chunkLength);
                phase = 0;
            }
        }
        strings = decoded;
    }
}
