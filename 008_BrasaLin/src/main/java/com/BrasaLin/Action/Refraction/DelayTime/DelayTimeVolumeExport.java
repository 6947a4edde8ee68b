package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Math.SurfaceGrid;
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;

public class DelayTimeVolumeExport extends BaseAction {
    public DelayTimeVolumeExport() {
        enabled = true;
        title = STRINGS[8];
        modifiesGrid = false;
        actionFlags = 512;
    }

    protected double inlineSpacing = 100;
    protected double crosslineSpacing = 100;
    protected int traceCount = 100;
    protected float sampleInterval = 10;
    protected double noDataValue = 10000;

    protected double minDelay = Double.MAX_VALUE;
    protected double maxDelay = -Double.MAX_VALUE;
    protected double depthRange = 200;
    protected boolean depthEnabled = true;
    protected int sampleStep = 1;

    protected float[] outputLine;
    protected float[] traceBuffer;
    protected SurfaceGrid datumGrid;
    protected float[][] datumValues;
    protected SurfaceGrid shotElevGrid;
    protected float[][] shotElevValues;
    protected SurfaceGrid recvElevGrid;
    protected float[][] recvElevValues;
    protected SurfaceGrid shotVelGrid;
    protected float[][] shotVelValues;
    protected SurfaceGrid recvVelGrid;
    protected float[][] recvVelValues;

    private static final String[] STRINGS;

    //* decode the string table: two packed runs of length-prefixed entries, each masked with its own key
    static {
        String[] packed = {"", ""};
        char[] firstLengths = {'\u0007', '\u0005'};
        int[] keys = {121, 25};
        int[] mask = {59, 12, 65, 70, 55, 47, 119};
        String[] decoded = new String[21];
        int count = 0;
        for (int part = 0; part < packed.length; part++) {
            String source = packed[part];
            int length = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = source.substring(pos, pos + length).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] = (char) (chars[k] ^ (keys[part] ^ mask[k % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += length;
                if (pos >= source.length())
                    break;
                length = source.charAt(pos);
                pos++;
            }
        }
        STRINGS = decoded;
    }

    @Override
    protected void initialize() {

    }


    @Override
    public boolean execute(IProgressMonitor progress) {
        try {

            RefractionProject project = RefractionProject.getInstance();
            project.session().grids().reload();


            datumGrid = MarkerFactory.createGrid(crosslineSpacing, inlineSpacing, STRINGS[17], false);
            datumValues = datumGrid.getValues();
            shotElevGrid = MarkerFactory.createGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameElev(0), false);
            shotElevValues = shotElevGrid.getValues();
            recvElevGrid = MarkerFactory.createGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameElev(1), false);
            recvElevValues = recvElevGrid.getValues();
            shotVelGrid = MarkerFactory.createGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameVel(0), false);
            shotVelValues = shotVelGrid.getValues();
            recvVelGrid = MarkerFactory.createGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameVel(1), false);
            recvVelValues = recvVelGrid.getValues();

            //* determine the output depth range from the lowest receiver elevation to the highest datum
            for (int line = 0; line < recvElevGrid.numInline(); line++) {
                for (int xline = 0; xline < recvElevGrid.numCrossline(); xline++) {

                    float startDepth = recvElevValues[line][xline];
                    float endDepth = datumValues[line][xline];

                    minDelay = Math.min(minDelay, startDepth);
                    maxDelay = Math.max(maxDelay, endDepth);
                }
            }

            traceCount = 5 + (int) ((maxDelay - minDelay) / sampleInterval);
            sampleStep = (int) (depthRange / sampleInterval);
            sampleStep = Math.max(1, sampleStep);
            if (depthRange < 1)
                depthEnabled = false;

            outputLine = new float[traceCount];
            traceBuffer = new float[traceCount];

            //* prep output file
            Segy_Exporter segyWriter = new Segy_Exporter();
            segyWriter.fileName = project.projectPath() + "" + STRINGS[6];
            segyWriter.sampleInterval = sampleInterval;
            segyWriter.sampleCount = traceCount;
            segyWriter.dictionary = new Segy_Dictionary();
            segyWriter.dictionary.addEntry(STRINGS[19], STRINGS[3], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);


            //* trace headers
            segyWriter.dictionary.addEntry(STRINGS[18], STRINGS[16], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            segyWriter.dictionary.addEntry(STRINGS[18], STRINGS[2], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            segyWriter.dictionary.addEntry(STRINGS[18], STRINGS[11], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            segyWriter.dictionary.addEntry(STRINGS[18], STRINGS[1], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            segyWriter.dictionary.addEntry(STRINGS[18], STRINGS[9], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
            segyWriter.dictionary.addEntry(STRINGS[18], STRINGS[14], DataType.Int, DataType.Int, 220, Segy_Dictionary.Modification.None, 1);
            segyWriter.dictionary.addEntry(STRINGS[18], STRINGS[13], DataType.Int, DataType.Int, 224, Segy_Dictionary.Modification.None, 1);

            segyWriter.prepareFile();

            for (int inline = 0; inline < recvElevGrid.numInline(); inline++) {
                Ensemble gather = new Ensemble();
                //* add trace header entries
                int xHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[0], DataType.Int);
                int yHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[5], DataType.Int);
                int ilineHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[15], DataType.Int);
                int xlineHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[20], DataType.Int);
                int shotElevHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[7], DataType.Int);
                int recvElevHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[12], DataType.Int);
                int velHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[4], DataType.Int);
                int datumHdr = gather.dictionary().addEntry(STRINGS[18], STRINGS[10], DataType.Int);


                for (int xline = 0; xline < recvElevGrid.numCrossline(); xline++) {
                    int line = inline;

                    double x = recvElevGrid.xCoord(line, xline);
                    double y = recvElevGrid.yCoord(line, xline);
                    double recvElev = recvElevValues[line][xline];
                    double shotVel = shotVelValues[line][xline];
                    double recvVel = recvVelValues[line][xline];
                    double shotElev = shotElevValues[line][xline];
                    double datumElev = datumValues[line][xline];
                    double depth = 0;
                    for (int s = 0; s < traceCount; s++) {
                        depth = datumElev - s * sampleInterval; //* note we work in depth */
                        if (depth >= shotElev) {
                            outputLine[s] = (float) noDataValue;
                        } else {
                            //* below the shot elevation, use the shot velocity */
                            outputLine[s] = (float) shotVel;
                        }

                        //* now replace with receiver region if appropriate */
                        if (depth < recvElev) {
                            outputLine[s] = (float) recvVel;
                        }


                    }

                    for (int s = 0; s < traceCount; s++) {
                        traceBuffer[s] = outputLine[s];
                    }
                    //* copy into a trace, with header values
                    EnsembleTrace trace = gather.addTrace();
                    trace.header().putDouble(shotElevHdr, shotElev);
                    trace.header().putDouble(recvElevHdr, recvElev);
                    trace.header().putDouble(velHdr, shotVel);

                    trace.header().putInt(ilineHdr, line);
                    trace.header().putInt(xlineHdr, xline);

                    trace.header().putDouble(xHdr, x);
                    trace.header().putDouble(yHdr, y);

                    trace.header().putDouble(datumHdr, datumElev);

                    trace.data().insertArray(traceBuffer, traceCount);

                }
                //* export this gather to SEG-Y file */

                segyWriter.appendEnsemble(gather, false);
            }


        } catch (Exception err) {
            ExceptionMonitor.add(err);
            errorMessage = err.getMessage();
            failed = true;
            return false;
        }

        return true;
    }

}
