package com.BrasaLin.Action.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Seismic.Segy.Segy_Exporter;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Math.GridGeometry;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.RefractionProject;

public class DelayTimeSegyExporter extends ActionBase {
  protected double inlineSpacing = 100;
  protected double crosslineSpacing = 100;
  protected int sampleCount = 100;
  protected float sampleInterval = 10;
  protected double fillValue = 10000;

  protected double minElevation = Double.MAX_VALUE;
  protected double maxElevation = -Double.MAX_VALUE;
  protected double maxTime = 200;
  protected boolean hasValidRange = true;

  protected int timeSampleCount = 1;
  protected float[] columnBuffer, traceBuffer;

  protected GridGeometry timeGrid;
  protected float[][] timeValues;

  protected GridGeometry elevationGrid;
  protected float[][] elevationValues;

  protected GridGeometry sourceGrid;
  protected float[][] sourceValues;

  protected GridGeometry velocityGrid;
  protected float[][] velocityValues;

  protected GridGeometry velocityGridAlt;
  protected float[][] velocityValuesAlt;

  public DelayTimeSegyExporter()
  {
    enabled = true;
    title = lookupStrings[10];
    hasParameters = false;
    flags = 512;
  }

  @Override
  protected void reset() { }

  @Override
  public boolean run(IProgressMonitor progressMonitor)
  {
    try {
      RefractionProject project = RefractionProject.getInstance();
      project.workspace().sync().sync();

      timeGrid = ColumnNames.loadGrid(crosslineSpacing, inlineSpacing, lookupStrings[3], false);
      timeValues = timeGrid.values();

      elevationGrid = ColumnNames.loadGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameElev(0), false);
      elevationValues = elevationGrid.values();

      sourceGrid = ColumnNames.loadGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameElev(1), false);
      sourceValues = sourceGrid.values();

      velocityGrid = ColumnNames.loadGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameVel(0), false);
      velocityValues = velocityGrid.values();

      velocityGridAlt = ColumnNames.loadGrid(crosslineSpacing, inlineSpacing, Pecos.getColNameVel(1), false);
      velocityValuesAlt = velocityGridAlt.values();

      for (int i = 0; i < sourceGrid.numInline(); i++) {
        for (int j = 0; j < sourceGrid.numCrossline(); j++) {
          float z1 = sourceValues[i][j];
          float z2 = timeValues[i][j];

          minElevation = Math.min(minElevation, z1);
          maxElevation = Math.max(maxElevation, z2);
        }
      }

      sampleCount = 5 + (int) ((maxElevation - minElevation) / sampleInterval);

      timeSampleCount = (int) (maxTime / sampleInterval);
      timeSampleCount = Math.max(1, timeSampleCount);
      if (maxTime < 1)
        hasValidRange = false;

      columnBuffer = new float[sampleCount];
      traceBuffer = new float[sampleCount];

      Segy_Exporter exporter = new Segy_Exporter();
      exporter.path = project.projectPath() + "" + lookupStrings[9];
      exporter.sampleInterval = sampleInterval;
      exporter.sampleCount = sampleCount;

      Segy_Dictionary dict = exporter.dictionary = new Segy_Dictionary();

      dict.addEntry(lookupStrings[14], lookupStrings[2], DataType.Int, DataType.Int, 200, Segy_Dictionary.Modification.None, 1);
      dict.addEntry(lookupStrings[11], lookupStrings[7], DataType.Int, DataType.Int, 204, Segy_Dictionary.Modification.None, 1);
      dict.addEntry(lookupStrings[11], lookupStrings[15], DataType.Int, DataType.Int, 208, Segy_Dictionary.Modification.None, 1);
      dict.addEntry(lookupStrings[11], lookupStrings[4], DataType.Int, DataType.Int, 212, Segy_Dictionary.Modification.None, 1);
      dict.addEntry(lookupStrings[11], lookupStrings[19], DataType.Int, DataType.Int, 228, Segy_Dictionary.Modification.None, 1);
      dict.addEntry(lookupStrings[11], lookupStrings[20], DataType.Int, DataType.Int, 216, Segy_Dictionary.Modification.None, 1);
      dict.addEntry(lookupStrings[11], lookupStrings[6], DataType.Int, DataType.Int, 220, Segy_Dictionary.Modification.None, 1);
      dict.addEntry(lookupStrings[11], lookupStrings[8], DataType.Int, DataType.Int, 224, Segy_Dictionary.Modification.None, 1);

      exporter.prepareFile();

      for (int i = 0; i < sourceGrid.numInline(); i++) {
        Ensemble ensemble = new Ensemble();

        int xColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[1], DataType.Int);
        int yColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[5], DataType.Int);
        int iColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[13], DataType.Int);
        int jColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[17], DataType.Int);
        int recvColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[0], DataType.Int);
        int srcColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[12], DataType.Int);
        int velColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[18], DataType.Int);
        int travColLoc = ensemble.dictionary().addEntry(lookupStrings[11], lookupStrings[16], DataType.Int);

        for (int j = 0; j < sourceGrid.numCrossline(); j++) {
          double xPos = sourceGrid.xAt(i, j);
          double yPos = sourceGrid.yAt(i, j);
          double srcElev = sourceValues[i][j];
          double velocity = velocityValues[i][j];
          double velocityAlt = velocityValuesAlt[i][j];
          double recvElev = elevationValues[i][j];
          double time = timeValues[i][j];

          for (int k = 0; k < sampleCount; k++) {
            double zPos = time - k * sampleInterval;

            if (zPos >= recvElev)
              columnBuffer[k] = (float) fillValue;
            else
              columnBuffer[k] = (float) velocity;

            if (zPos < srcElev)
              columnBuffer[k] = (float) velocityAlt;
          }

          for (int k = 0; k < sampleCount; k++) traceBuffer[k] = columnBuffer[k];

          EnsembleTrace trace = ensemble.addTrace();
          trace.header().putDouble(recvColLoc, recvElev);
          trace.header().putDouble(srcColLoc, srcElev);
          trace.header().putDouble(velColLoc, velocity);
          trace.header().putInt(iColLoc, i);
          trace.header().putInt(jColLoc, j);
          trace.header().putDouble(xColLoc, xPos);
          trace.header().putDouble(yColLoc, yPos);
          trace.header().putDouble(travColLoc, time);
          trace.data().insertArray(traceBuffer, sampleCount);
        }
        exporter.appendEnsemble(ensemble, false);
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
      errorMessage = ex.getMessage();
      failed = true;
      return false;
    }

    return true;
  }


  private static final String[] lookupStrings;

  static {
    String[] decoded = new String[21];
    int count = decodeStrings("", '\t', 20, decoded, 0);
    decodeStrings("", '\u0005', 27, decoded, count);
    lookupStrings = decoded;
  }

  // Reads length-prefixed chunks from packed, unmasks each one and stores it in out from index count on.
  private static int decodeStrings(String packed, int firstLength, int key, String[] out, int count)
  {
    int length = packed.length();
    int chunkLength = firstLength;
    int pos = 0;
    while (true) {
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      for (int idx = 0; idx < chars.length; idx++)
        chars[idx] = (char) (chars[idx] ^ (key ^ mask(idx % 7)));
      out[count++] = new String(chars).intern();
      pos += chunkLength;
      if (pos >= length)
        return count;
      chunkLength = packed.charAt(pos);
      pos++;
    }
  }

  private static int mask(int position)
  {
    switch (position) {
      case 0: return 105;
      case 1: return 91;
      case 2: return 17;
      case 3: return 80;
      case 4: return 81;
      case 5: return 96;
      default: return 7;
    }
  }
}
