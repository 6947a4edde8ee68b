package com.BrasaLin.Action.Tomography.VNS;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.Tomography.VNS.TravelTimeSolver;

public class TomographySegyExporter extends ActionBase {
    // SEGY tomography data exporter
    public double[] x = new double[3];
    public double[] y = new double[3];

    public int[] inlineRange = new int[3];
    public int[] crosslineRange = new int[3];
    public double maxTime = 0.;
    public double minTime = 0.;
    public double sampleInterval = 25;
    public String outputFile = "";
    public boolean outputVelocity = false;
    public boolean outputSlowness = false;
    public boolean gridExport = false;
    public boolean lineExport = false;

    private static final String[] stringTable;

    // Decodes the string table.
    static {
        String[] table = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000f';
        int pos = -1;
        outer:
        while (true) {
            int key = 102;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 19;
                            break;
                        case 1:
                            mask = 71;
                            break;
                        case 2:
                            mask = 80;
                            break;
                        case 3:
                            mask = 2;
                            break;
                        case 4:
                            mask = 10;
                            break;
                        case 5:
                            mask = 114;
                            break;
                        default:
                            mask = 33;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String decoded = new String(chars).intern();
                switch (phase) {
                    case 0:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            break;
                        }
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                        }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\u0006';
                        pos = -1;
                        break;
                }
                key = 75;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                phase = 0;
            }
        }
        stringTable = table;
    }

    public TomographySegyExporter() {
        enabled = true;
        actionName = stringTable[14];
        modal = false;
        defaultSize = 512;
    }

        @Override
        protected void reset() {

        }

    @Override
    public boolean exportTraces(IProgressMonitor monitor) {
        try {
            if (gridExport)
               return exportGrid(monitor);
            if (lineExport)
               return exportLine(monitor);

            // initialize data
            RefractionModel model = RefractionModel.getInstance();
            TravelTimeSolver tts = model.travelTimeSolver();
            int n_sample = (int) (1.5 + (maxTime - minTime) / sampleInterval);

            // initialize output file
            Segy_Exporter so = new Segy_Exporter();
            so.setUnits(model.units_feet());
            so.fileName = outputFile;
            so.sampleInterval = (float)sampleInterval;
            so.numSamples = n_sample;
            so.traceScale = 1.0f;
            float[] data = new float[n_sample];

            // add header entries for tomography exporter
            so.headerDictionary = new Segy_Dictionary();
            so.headerDictionary.addEntry( stringTable[9], stringTable[4], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[1], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[7], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[5], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[8], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[16], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[0], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            so.prepareFile();

            float[][][] vel      = tts.velocityGrid();
            float[][][] slo      = tts.slownessGrid();
            float[][]   time     = tts.timeGrid();
            float[]     offset   = tts.offsets();
            float[]     simTime = new float[ offset.length ];

            for (int is = 0; is < tts.numSources(); is++) {
               progress = 100.0 * is / tts.numSources();
               Ensemble e = new Ensemble();
               int inlineHeader = e.dictionary().addEntry(stringTable[6], stringTable[17], com.SoldeBex.Data.DataType.Int);
               int crosslineHeader = e.dictionary().addEntry(stringTable[6], stringTable[15], com.SoldeBex.Data.DataType.Int);
               int xHeader = e.dictionary().addEntry(stringTable[6], stringTable[11], com.SoldeBex.Data.DataType.Int);
               int yHeader = e.dictionary().addEntry(stringTable[6], stringTable[13], com.SoldeBex.Data.DataType.Int);
               int timeHeader = e.dictionary().addEntry(stringTable[6], stringTable[18], com.SoldeBex.Data.DataType.Float);
               int dtHeader = e.dictionary().addEntry(stringTable[6], stringTable[10], com.SoldeBex.Data.DataType.Short);
               int nsHeader = e.dictionary().addEntry(stringTable[6], stringTable[2], com.SoldeBex.Data.DataType.Short);

               for (int ir = 0; ir < tts.numReceivers(); ir++) {
                  EnsembleTrace tr = e.addTrace();
                  tts.selectPair(is, ir);
                  float t0 = time[is][ir];
                  for (int io = 0; io < simTime.length; io++)
                     simTime[io] = t0 - offset[io];

                  InterpolationGrid pg = model.interpolationGrid();
                  int inline = pg.inlineAt(tts.posX, tts.posY);
                  int crossline = pg.crosslineAt(tts.posX, tts.posY);

                  tr.header().putInt(inlineHeader, inline);
                  tr.header().putInt(crosslineHeader, crossline);
                  tr.header().putDouble(xHeader, tts.posX);
                  tr.header().putDouble(yHeader, tts.posY);
                  tr.header().putDouble(timeHeader, t0);
                  tr.header().putInt(dtHeader, (int)sampleInterval);
                  tr.header().putInt(nsHeader, n_sample);

                  if (outputSlowness) {
                     float[] f = slo[is][ir];
                     for (int n = 0; n < n_sample; n++) {
                        float t = (float)(maxTime - n * sampleInterval);
                        data[n] = interpolate( simTime, f, t );
                     }
                     FloatArrayWrapper fa = tr.data();
                     fa.setSampleInterval( (float) sampleInterval );
                     fa.insertArray( data, n_sample );
                  }
                  if (outputVelocity) {
                     float[] f = vel[is][ir];
                     for (int n = 0; n < n_sample; n++) {
                        float t = (float)(maxTime - n * sampleInterval);
                        data[n] = 1000.0f / interpolate( simTime, f, t );
                     }
                     FloatArrayWrapper fa = tr.data();
                     fa.setSampleInterval( (float) sampleInterval );
                     fa.insertArray( data, n_sample );
                  }
                }
                so.appendEnsemble( e, false );
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return true;
    }

    public boolean exportGrid(IProgressMonitor monitor) {
        try {
            // initialize data
            RefractionModel model = RefractionModel.getInstance();
            InterpolationGrid pg = model.interpolationGrid();
            int dInline = 1, dCrossline = 1;
            int firstInline = pg.inlineMin();
            int firstCrossline = pg.crosslineMin();
            int crosslines = pg.numCrossline();       // crossline count
            TravelTimeSolver tts = model.travelTimeSolver();
            int n_sample = (int) (1.5 + (maxTime - minTime) / sampleInterval);

            // initialize output file
            Segy_Exporter so = new Segy_Exporter();
            so.setUnits(model.units_feet());
            so.fileName = outputFile;
            so.sampleInterval = (float)sampleInterval;
            so.numSamples = n_sample;
            so.traceScale = 1.0f;
            float[] data = new float[n_sample];

            // add header entries for exporting
            so.headerDictionary = new Segy_Dictionary();
            so.headerDictionary.addEntry(stringTable[6], stringTable[17], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[15], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[3], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[11], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[13], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[18], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[10], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[2], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            so.prepareFile();

            float[]   offset  = tts.offsets();
            float[]   simTime = new float[ offset.length ];

            for (int inline = pg.inlineMin(); inline <= pg.inlineMax(); inline++) {
               progress = 100.0 * (inline - pg.inlineMin()) / pg.numInline();
               Ensemble e = new Ensemble();
               int inlineHeader = e.dictionary().addEntry(stringTable[6], stringTable[17], com.SoldeBex.Data.DataType.Int);
               int crosslineHeader = e.dictionary().addEntry(stringTable[6], stringTable[15], com.SoldeBex.Data.DataType.Int);
               int inlineNumberHeader = e.dictionary().addEntry(stringTable[6], stringTable[12], com.SoldeBex.Data.DataType.Int);
               int xHeader = e.dictionary().addEntry(stringTable[6], stringTable[11], com.SoldeBex.Data.DataType.Int);
               int yHeader = e.dictionary().addEntry(stringTable[6], stringTable[13], com.SoldeBex.Data.DataType.Int);
               int timeHeader = e.dictionary().addEntry(stringTable[6], stringTable[18], com.SoldeBex.Data.DataType.Float);
               int dtHeader = e.dictionary().addEntry(stringTable[6], stringTable[10], com.SoldeBex.Data.DataType.Short);
               int nsHeader = e.dictionary().addEntry(stringTable[6], stringTable[2], com.SoldeBex.Data.DataType.Short);

               for (int crossline = pg.crosslineMin(); crossline < pg.crosslineMax(); crossline++) {
                   EnsembleTrace tr = e.addTrace();
                   int sp = 1 + (inline - firstInline)/dInline*crosslines + (crossline - firstCrossline)/dCrossline;

                   double ii = pg.getWorldX(inline, crossline);
                   double jj = pg.getWorldY(inline, crossline);
                   tts.computeAt(ii, jj, true, true, true, true);
                   simTime = tts.timeProfile;
                   tr.header().putDouble(xHeader, tts.posX);
                   tr.header().putDouble(yHeader, tts.posY);
                   tr.header().putInt(inlineHeader, inline);
                   tr.header().putInt(crosslineHeader, crossline);
                   tr.header().putInt(inlineNumberHeader, sp);
                   tr.header().putDouble(timeHeader, simTime[0]);
                   tr.header().putInt(dtHeader, (int)sampleInterval);
                   tr.header().putInt(nsHeader, n_sample);

                   if (outputSlowness) {
                      float[] f = tts.slownessProfile;
                      for (int n = 0; n < n_sample; n++) {
                         float t = (float)(maxTime - n * sampleInterval);
                         data[n] = interpolate( simTime, f, t );
                      }
                      FloatArrayWrapper fa = tr.data();
                      fa.setSampleInterval( (float) sampleInterval );
                      fa.insertArray( data, n_sample );
                   }
                   if (outputVelocity) {
                      float[] f = tts.velocityProfile;
                      for (int n = 0; n < n_sample; n++) {
                         float t = (float)(maxTime - n * sampleInterval);
                         data[n] = 1000.0f / interpolate( simTime, f, t );
                      }
                      FloatArrayWrapper fa = tr.data();
                      fa.setSampleInterval( (float) sampleInterval );
                      fa.insertArray( data, n_sample );
                   }
                }
                so.appendEnsemble( e, false );
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return true;
    }

    public boolean exportLine(IProgressMonitor monitor) {
        try {
            RefractionModel model = RefractionModel.getInstance();

            // setup spatial increments
            int dcl = crosslineRange[1] - crosslineRange[0];
            if (dcl <= 1) return false;
            double dx = (x[1] - x[0]) / dcl;
            double dy = (y[1] - y[0]) / dcl;
            int ddl = (inlineRange[2] - inlineRange[0]);
            if (ddl <= 1) return false;
            double dxl = (x[2] - x[0]) / ddl;
            double dyl = (y[2] - y[0]) / ddl;

            TravelTimeSolver tts = model.travelTimeSolver();
            int n_sample = (int) (1.5 + (maxTime - minTime) / sampleInterval);

            // initialize output file
            Segy_Exporter so = new Segy_Exporter();
            so.setUnits(model.units_feet());
            so.fileName = outputFile;
            so.sampleInterval = (float)sampleInterval;
            so.numSamples = n_sample;
            so.traceScale = 1.0f;
            float[] data = new float[n_sample];

            // add header entries for exporting
            so.headerDictionary = new Segy_Dictionary();
            so.headerDictionary.addEntry(stringTable[6], stringTable[17], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[15], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[12], DataType.Int, DataType.Int, 20, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[11], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[13], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[18], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[10], DataType.Short, DataType.Short, 116, Segy_Dictionary.Modification.None, 1);
            so.headerDictionary.addEntry(stringTable[6], stringTable[2], DataType.Short, DataType.Short, 114, Segy_Dictionary.Modification.None, 1);
            so.prepareFile();

            float[]   offset  = tts.offsets();
            float[]   simTime = new float[ offset.length ];

            for (int inline = inlineRange[0]; inline <= inlineRange[2]; inline++) {
               double xbase = x[0] + (inline - inlineRange[0]) * dxl;
               double ybase = y[0] + (inline - inlineRange[0]) * dyl;
               progress = 100.0 * (inline - inlineRange[0]) / ddl;

               Ensemble e = new Ensemble();
               int inlineHeader = e.dictionary().addEntry(stringTable[6], stringTable[17], com.SoldeBex.Data.DataType.Int);
               int crosslineHeader = e.dictionary().addEntry(stringTable[6], stringTable[15], com.SoldeBex.Data.DataType.Int);
               int inlineNumberHeader = e.dictionary().addEntry(stringTable[6], stringTable[12], com.SoldeBex.Data.DataType.Int);
               int xHeader = e.dictionary().addEntry(stringTable[6], stringTable[11], com.SoldeBex.Data.DataType.Int);
               int yHeader = e.dictionary().addEntry(stringTable[6], stringTable[13], com.SoldeBex.Data.DataType.Int);
               int timeHeader = e.dictionary().addEntry(stringTable[6], stringTable[18], com.SoldeBex.Data.DataType.Float);
               int dtHeader = e.dictionary().addEntry(stringTable[6], stringTable[10], com.SoldeBex.Data.DataType.Short);
               int nsHeader = e.dictionary().addEntry(stringTable[6], stringTable[2], com.SoldeBex.Data.DataType.Short);

               for (int crossline = crosslineRange[0]; crossline < crosslineRange[1]; crossline++) {
                   EnsembleTrace tr = e.addTrace();
                   int sp = 1 + (inline - inlineRange[0]) * (dcl+1) + (crossline - crosslineRange[0]);

                   double ii = xbase + (crossline - crosslineRange[0]) * dx;
                   double jj = ybase + (crossline - crosslineRange[0]) * dy;
                   tts.computeAt(ii, jj, true, true, true, true);
                   simTime = tts.timeProfile;
                   tr.header().putDouble(xHeader, tts.posX);
                   tr.header().putDouble(yHeader, tts.posY);
                   tr.header().putInt(inlineHeader, inline);
                   tr.header().putInt(crosslineHeader, crossline);
                   tr.header().putInt(inlineNumberHeader, sp);
                   tr.header().putDouble(timeHeader, simTime[0]);
                   tr.header().putInt(dtHeader, (int)sampleInterval);
                   tr.header().putInt(nsHeader, n_sample);

                   if (outputSlowness) {
                      float[] f = tts.slownessProfile;
                      for (int n = 0; n < n_sample; n++) {
                         float t = (float)(maxTime - n * sampleInterval);
                         data[n] = interpolate( simTime, f, t );
                      }
                      FloatArrayWrapper fa = tr.data();
                      fa.setSampleInterval( (float) sampleInterval );
                      fa.insertArray( data, n_sample );
                   }
                   if (outputVelocity) {
                      float[] f = tts.velocityProfile;
                      for (int n = 0; n < n_sample; n++) {
                         float t = (float)(maxTime - n * sampleInterval);
                         data[n] = 1000.0f / interpolate( simTime, f, t );
                      }
                      FloatArrayWrapper fa = tr.data();
                      fa.setSampleInterval( (float) sampleInterval );
                      fa.insertArray( data, n_sample );
                   }
                }
                so.appendEnsemble( e, false );
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
        return true;
    }

    protected float interpolate(float[] x, float[] f, float v) {
        try {
            int nx = x.length;
            if (v >= x[0]) return f[0];
            if (v <= x[nx-1]) return f[nx-1];
            for (int i = 0; i < nx-1; i++) {
                if (v <= x[i] && v >= x[i+1]) {
                    float w = (x[i] - v) / (x[i] - x[i+1]);
                    return (1.0f-w)*f[i] + w*f[i+1];
                }
            }
            return f[nx-1];
        } catch (Exception e) { ExceptionMonitor.add(e); }
        return f[0];
    }
    protected double interpolate(double[] x, double[] f, float v) {
        try {
            int nx = x.length;
            if (v >= x[0]) return f[0];
            if (v <= x[nx-1]) return f[nx-1];
            for (int i = 0; i < nx-1; i++) {
                if (v <= x[i] && v >= x[i+1]) {
                    double w = (x[i] - v) / (x[i] - x[i+1]);
                    return (float) ((1.0-w)*f[i] + w*f[i+1]);
                }
            }
            return f[nx-1];
        } catch (Exception e) { ExceptionMonitor.add(e); }
        return f[0];
    }
    protected double interpolate(float[] x, double[] f, float v) {
        try {
            int nx = x.length;
            if (v >= x[0]) return f[0];
            if (v <= x[nx-1]) return f[nx-1];
            for (int i = 0; i < nx-1; i++) {
                if (v <= x[i] && v >= x[i+1]) {
                    float w = (x[i] - v) / (x[i] - x[i+1]);
                    return (float) ((1.0f-w)*f[i] + w*f[i+1]);
                }
            }
            return f[nx-1];
        } catch (Exception e) { ExceptionMonitor.add(e); }
        return f[0];
    }
}
