package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.DelayTime.DelayBuffer;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class ShotExportAction extends BaseAction {
   public String outputFile;
      public boolean applyFilter = false;
   public PaintablePolygon areaFilter = null;
   public boolean applyOffsets = false;
   public double nearOffset = 3000;
   public double midOffset = 6000;
   public double farOffset = 8000;
   public double offsetOrigin = -100;
   public double offsetLimit = -800;
   protected DelayBuffer delayModelFirst = new DelayBuffer();
   protected DelayBuffer delayModelSecond = new DelayBuffer();
   private static String exportTag = null;

   private static final String[] stringTable;

   public ShotExportAction() {
      usesParameters = true;
      flags = 512;
      title = stringTable[22];
      autoRun = false;
   }

   @Override
   protected void initialize() {}

   protected void computeTraceOffsets(Ensemble ensemble_arg) {
      String exportTag = getExportTag();
      try {
         delayModelFirst.layerCount = 2;
         delayModelFirst.velocities[0] = nearOffset;
         delayModelFirst.velocities[1] = midOffset;
         delayModelFirst.velocities[2] = farOffset;
         delayModelSecond.layerCount = 2;
         delayModelSecond.velocities[0] = nearOffset;
         delayModelSecond.velocities[1] = midOffset;
         delayModelSecond.velocities[2] = farOffset;
         EnsembleHeaderDictionary d = ensemble_arg.dictionary();
         d.getEntryIndex(stringTable[8], stringTable[18]);
         int xIndex = ensemble_arg.dictionary().getEntryIndex(stringTable[1], stringTable[12]);
         ensemble_arg.dictionary().getEntryIndex(stringTable[6], stringTable[20]);
         int zIndexFirst = ensemble_arg.dictionary().getEntryIndex(stringTable[28], stringTable[0]);
         int minIndex = ensemble_arg.dictionary().getEntryIndex(stringTable[24], stringTable[10]);
         int timeIndex = ensemble_arg.dictionary().getEntryIndex(stringTable[25], stringTable[19]);
         for (int kt = 0; kt < ensemble_arg.traceCount(); kt++) {
            EnsembleTrace e = ensemble_arg.trace(kt);
            Column_Abstract cx = e.header();
            float time = (float) cx.getDouble(timeIndex);

            // Delays of the first model for the second and third layer
            delayModelFirst.thicknesses[0] = cx.getDouble(zIndexFirst) - offsetOrigin;
            delayModelFirst.thicknesses[1] = offsetOrigin - offsetLimit;
            double deltaNearFirst = delayModelFirst.delayTime(1);
            double deltaFarFirst = delayModelFirst.delayTime(2);

            // Delays of the second model for the second and third layer
            delayModelSecond.thicknesses[0] = cx.getDouble(xIndex) - offsetOrigin;
            delayModelSecond.thicknesses[1] = offsetOrigin - offsetLimit;
            double deltaNearSecond = delayModelSecond.delayTime(1);
            double deltaFarSecond = delayModelSecond.delayTime(2);

            float offsetTime = 1000.0f * time / (float) nearOffset;                        // Smallest of the three branch times
            offsetTime = Math.min(offsetTime, ((1000.0f * time / (float) midOffset) + (float) deltaNearFirst + (float) deltaNearSecond));
            offsetTime = Math.min(offsetTime, ((1000.0f * time / (float) farOffset) + (float) deltaFarFirst + (float) deltaFarSecond));
            try {
               cx.putFloat(minIndex, offsetTime);
               if (exportTag != null) break;
            } catch (Exception e_exception) {
               throw e_exception;
            }
         }
      } catch (Exception err) {
         ExceptionMonitor.add(err);
      }
   }

   @Override
   public boolean execute(IProgressMonitor progressMonitor_arg) {
      String exportTag = getExportTag();
      try {
         ParameterTree p = parameters;
         p.string_get(stringTable[3], stringTable[25]);

         RefractionProject rp = RefractionProject.getCurrent();
         Table_Abstract shotTable = rp.shotTable();
         int shotIndex = shotTable.column_indexOfColumn(stringTable[15]);
         int excludeIndex = shotTable.column_indexOfColumn(stringTable[20]);
         int xIndex = shotTable.column_indexOfColumn(stringTable[7]);
         int yIndex = shotTable.column_indexOfColumn(stringTable[2]);
         int tagIndex = shotTable.column_indexOfColumn(stringTable[0]);
         int zIndex = -9999;
         int auxIndex = -9999;
         if (shotTable.column_exists(stringTable[13])) {
            zIndex = shotTable.column_indexOfColumn(stringTable[21]);
         }
         if (shotTable.column_exists(stringTable[11])) {
            auxIndex = shotTable.column_indexOfColumn(stringTable[9]);
         }
         double x = 0.0;
         double y = 0.0;
         boolean inRegion = true;
         Ensemble ensemble = new Ensemble();
         String path = outputFile;
         FileWriter fw = new FileWriter(path);
         BufferedWriter bw = new BufferedWriter(fw);
         for (int ks = 0; ks < shotTable.row_count(); ks++) {
            try {
               x = shotTable.getDouble(ks, xIndex);
               y = shotTable.getDouble(ks, yIndex);
               inRegion = true;
               if (exportTag != null) return applyFilter;
               if (applyFilter) {
                  if (areaFilter != null) inRegion = areaFilter.contains(x, y);
               }
               boolean stopExport;
               shot:
               {
                  if (inRegion) {
                     boolean excludeShot = shotTable.getBool(ks, excludeIndex);
                     if (excludeShot == false) {
                        int shotID = shotTable.getInt(ks, shotIndex);
                        try {
                           ensemble.clearTraces(false);
                           rp.ensemble_Shot(ensemble, shotID, false);
                           if (applyOffsets) {
                              computeTraceOffsets(ensemble);
                           }
                        } catch (Exception err) {
                           throw err;
                        }

                        // Write headerline
                        try {
                           bw.write(stringTable[27]);
                           bw.write(Integer.toString(shotID) + " ");
                           bw.write(shotTable.getString(ks, xIndex) + " ");
                           bw.write(shotTable.getString(ks, yIndex) + " ");
                           bw.write(shotTable.getString(ks, tagIndex) + " ");
                           if (zIndex >= 0) {
                              bw.write(shotTable.getString(ks, zIndex) + " ");
                              if (exportTag != null) bw.write(stringTable[16]);
                           } else {
                              bw.write(stringTable[16]);
                           }
                           if (auxIndex >= 0) {
                              bw.write(shotTable.getString(ks, auxIndex) + " ");
                              if (exportTag != null) bw.write(stringTable[4]);
                           } else {
                              bw.write(stringTable[4]);
                           }
                           bw.newLine();
                        } catch (Exception errWrite) {
                           throw errWrite;
                        }

                        // Set column-indices
                        EnsembleHeaderDictionary d = ensemble.dictionary();
                        d.getEntryIndex(stringTable[1], stringTable[20]);
                        int traceIndex = ensemble.dictionary().getEntryIndex(stringTable[1], stringTable[23]);
                        int xTraceIndex = ensemble.dictionary().getEntryIndex(stringTable[1], stringTable[14]);
                        int yTraceIndex = ensemble.dictionary().getEntryIndex(stringTable[1], stringTable[5]);
                        int idTraceIndex = ensemble.dictionary().getEntryIndex(stringTable[1], stringTable[0]);
                        int timeIndex = ensemble.dictionary().getEntryIndex(stringTable[25], stringTable[26]);

                        // Scan traces to extract first-break picks
                        for (int kt = 0; kt < ensemble.traceCount(); kt++) {
                           EnsembleTrace e = ensemble.trace(kt);
                           float time = e.header().getFloat(timeIndex);
                           double xt = e.header().getDouble(xTraceIndex);
                           double yt = e.header().getFloat(yTraceIndex);
                           inRegion = true;
                           if (exportTag != null) {
                              stopExport = applyFilter;
                              break shot;
                           }
                           if (applyFilter) {
                              if (areaFilter != null) inRegion = areaFilter.contains(xt, yt);
                           }
                           if (inRegion && (time > 0)) {
                              bw.write(stringTable[17]);
                              int traceNumber = e.header().getInt(traceIndex);
                              bw.write(Integer.toString(traceNumber) + " ");
                              bw.write(e.header().getString(xTraceIndex) + " ");
                              bw.write(e.header().getString(yTraceIndex) + " ");
                              bw.write(e.header().getString(idTraceIndex) + " ");
                              bw.write(e.header().getString(timeIndex) + " ");
                              bw.newLine();
                           }
                           if (exportTag != null) break;
                        }
                     }
                  }
                  progressMonitor_arg.setPercentDone(100.0 * (double) ks / (double) shotTable.row_count());
                  stopExport = cancelled;
               }
               if (stopExport) ks = 100000000;
            } catch (Exception e) {
               throw e;
            }
            if (exportTag != null) break;
         }
         bw.close();
         return true;
      } catch (Exception err) {
         ExceptionMonitor.add(err);
         errorMessage = err.getMessage();
         failed = true;
         return false;
      }
   }

   public static void setExportTag(String tag_arg) {
      exportTag = tag_arg;
   }

   public static String getExportTag() {
      return exportTag;
   }

   // Decodes the string table in two parts with different keys
   static {
      String[] strings = new String[29];
      int count = 0;
      String encoded = "";
      int encodedLength = "".length();
      char chunkLength = '\t';
      int position = -1;
      int xorBase = 120;
      boolean secondPart = false;
      while (true) {
         position++;
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
               case 0: {
                  key = 46;
                  break;
               }
               case 1: {
                  key = 64;
                  break;
               }
               case 2: {
                  key = 55;
                  break;
               }
               case 3: {
                  key = 104;
                  break;
               }
               case 4: {
                  key = 1;
                  break;
               }
               case 5: {
                  key = 116;
                  break;
               }
               default: {
                  key = 22;
               }
            }
            chars[index] = (char) (chars[index] ^ (xorBase ^ key));
         }
         strings[count++] = new String(chars).intern();
         if ((position += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }
         if (secondPart) break;
         encoded = "";
         encodedLength = "".length();
         chunkLength = '\u0005';
         position = -1;
         xorBase = 25;
         secondPart = true;
      }
      stringTable = strings;
   }
}
