/*
 * Holds a set of points as parallel per-point arrays (coordinates, scale, flag, id and two float
 * values) plus six per-order float matrices, and moves data in and out of them by point id. Points
 * are loaded from a Table_Abstract or sized by allocate. fillMatrices then sizes the matrices to
 * maxOrder+1 columns and scatters caller rows into them by id. extractPrimary and extractSecondary
 * copy rows back out after checking the count, the order and exact coordinates. Every id-based
 * step goes through lookupIndex, whose cached id-to-row map is cleared only by allocate.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

public class GeometryData {
   /**
    * Length of every per-point array after allocate; stays 0 for the no-argument constructor,
    * where all arrays are null.
    */
   int pointCount = 0;
   double[] latitudes = null;
   double[] longitudes = null;
   double[] altitudes = null;
   float[] scales = null;
   boolean[] flags = null;
   int[] ids = null;
   /**
    * Per-order matrices; fillMatrices allocates them with one row per point and maxOrder+1
    * columns, and they stay null until then.
    */
   float[][] primary = (float[][])null;
   float[][] secondary = (float[][])null;
   float[][] phases = (float[][])null;
   float[][] amplitudes = (float[][])null;
   public float[][] minBounds = (float[][])null;
   public float[][] maxBounds = (float[][])null;
   float[] stddevs = null;
   float[] errors = null;
   /**
    * Highest order stored; fillMatrices compares against it to decide whether to reallocate, and
    * the extract methods require callers to pass the same value.
    */
   int maxOrder = 0;
   /**
    * Cached id-to-row map built by lookupIndex; transient, so Java serialization skips it and it
    * is rebuilt on the next lookup.
    */
   transient int[] indexLookup = null;
   /**
    * Text for column names and exception messages, filled once by the static initializer and
    * indexed 0 to 30 below.
    */
   private static final String[] stringTable;

   public GeometryData() {
   }

   public GeometryData(int nPoints) {
      this.allocate(nPoints);
   }

   public int getMaxOrder() {
      return this.maxOrder;
   }

   /**
    * The getters in this group return the live arrays, so caller writes change this object's data
    * directly.
    */
   public float[][] getPrimary() {
      return this.primary;
   }

   public float[][] getSecondary() {
      return this.secondary;
   }

   public float[] getScales() {
      return this.scales;
   }

   public float[] getStddevs() {
      return this.stddevs;
   }

   public float[] getErrors() {
      return this.errors;
   }

   public double[] getLatitudes() {
      return this.latitudes;
   }

   public double[] getLongitude() {
      return this.longitudes;
   }

   public boolean[] getFlags() {
      return this.flags;
   }

   public int[] getIds() {
      return this.ids;
   }

   /**
    * Replaces every per-point array with a fresh zeroed one of the given length and clears
    * indexLookup so ids are re-mapped. The order matrices and maxOrder are left untouched.
    */
   final void allocate(int p_pointCount) {
      this.pointCount = p_pointCount;
      this.latitudes = new double[p_pointCount];
      this.longitudes = new double[p_pointCount];
      this.altitudes = new double[p_pointCount];
      this.scales = new float[p_pointCount];
      this.ids = new int[p_pointCount];
      this.flags = new boolean[p_pointCount];
      this.indexLookup = null;
      this.stddevs = new float[p_pointCount];
      this.errors = new float[p_pointCount];
   }

   /**
    * Reads one point per table row. The id column name is the table's own name plus a fixed
    * suffix. The coordinate columns are looked up without an existence check, while each optional
    * column keeps the index -1 when absent, and its values then default to 0 or false. Any failure
    * is recorded in ExceptionMonitor and rethrown.
    */
   public GeometryData(Table_Abstract pointData) throws Exception {
      try {
         String idColumnName = pointData.name() + stringTable[5];
         int idColNum = pointData.column_indexOfColumn(idColumnName);
         int altColNum = pointData.column_indexOfColumn(stringTable[21]);
         int latColNum = pointData.column_indexOfColumn(stringTable[1]);
         int lonColNum = pointData.column_indexOfColumn(stringTable[13]);
         int flagColNum = -1;

         try {
            if(pointData.column_exists(stringTable[24])) {
               flagColNum = pointData.column_indexOfColumn(stringTable[15]);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         int wgtColNum = -1;
         if(pointData.column_exists(stringTable[14])) {
            wgtColNum = pointData.column_indexOfColumn(stringTable[3]);
         }

         int errorColNum = -1;
         if(pointData.column_exists(stringTable[0])) {
            errorColNum = pointData.column_indexOfColumn(stringTable[12]);
         }

         int stdColNum = -1;
         if(pointData.column_exists(stringTable[18])) {
            stdColNum = pointData.column_indexOfColumn(stringTable[27]);
         }

         int row_count = pointData.row_count();
         // Arrays must be sized to the row count before the loop writes row r into slot r.
         this.allocate(row_count);

         for(int row = 0; row < row_count; ++row) {
            int id = pointData.getInt(row, idColNum);
            double lat = pointData.getDouble(row, latColNum);
            double lon = pointData.getDouble(row, altColNum);
            double alt = pointData.getDouble(row, lonColNum);
            float scale = 0.0F;
            float stddev = 0.0F;
            float error = 0.0F;
            boolean flag = false;

            if(wgtColNum >= 0) {
               scale = pointData.getFloat(row, wgtColNum);
            }

            if(flagColNum >= 0) {
               flag = pointData.getBool(row, flagColNum);
            }

            if(errorColNum >= 0) {
               stddev = pointData.getFloat(row, errorColNum);
            }

            if(stdColNum >= 0) {
               error = pointData.getFloat(row, stdColNum);
            }

            this.latitudes[row] = lat;
            this.longitudes[row] = lon;
            this.altitudes[row] = alt;
            this.scales[row] = scale;
            this.stddevs[row] = stddev;
            this.errors[row] = error;
            this.flags[row] = flag;
            this.ids[row] = id;
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Example: ids {3, 0, 7} give maxId 7 and a map of length 8, [1,-1,-1,0,-1,-1,-1,2], so
    * lookupIndex(7) is 2 and lookupIndex(8) is -1. With duplicate ids the later row wins. The map
    * reflects the ids present at the first call after allocate; later setId calls are not seen
    * until allocate runs again.
    */
   public int lookupIndex(int id) {
      // Builds the id-to-index map on first use; unused ids map to -1.
      if(this.indexLookup == null) {
         int maxId = 0;
         int i;

         for(i = 0; i < this.pointCount; ++i) {
            int ix = this.ids[i];
            if(ix >= maxId) {
               maxId = ix;
            }
         }

         // The map needs one slot past the largest id; with zero points this yields a one-slot map
         // holding -1, so every lookup returns -1.
         ++maxId;
         this.indexLookup = new int[maxId];

         for(i = 0; i < maxId; ++i) {
            this.indexLookup[i] = -1;
         }

         for(i = 0; i < this.pointCount; ++i) {
            int ix = this.ids[i];
            this.indexLookup[ix] = i;
         }
      }

      // Ids outside the map, including negatives and ids above the largest stored one, return -1
      // instead of throwing.
      return id >= 0 && id < this.indexLookup.length?this.indexLookup[id]:-1;
   }

   public double getLatitude(int index) {
      return this.latitudes[index];
   }

   public void setLatitude(int index, double value) {
      this.latitudes[index] = value;
   }

   public double getLongitude(int index) {
      return this.longitudes[index];
   }

   public void setLongitude(int index, double value) {
      this.longitudes[index] = value;
   }

   public double getAltitude(int index) {
      return this.altitudes[index];
   }

   public void setAltitude(int index, double value) {
      this.altitudes[index] = value;
   }

   public float getScale(int index) {
      return this.scales[index];
   }

   public void setScale(int index, float value) {
      this.scales[index] = value;
   }

   public float getError(int index) {
      return this.errors[index];
   }

   public void setError(int index, float value) {
      this.errors[index] = value;
   }

   public float getStddev(int index) {
      return this.stddevs[index];
   }

   public void setStddev(int index, float value) {
      this.stddevs[index] = value;
   }

   public int getId(int index) {
      return this.ids[index];
   }

   public void setId(int index, int value) {
      this.ids[index] = value;
   }

   public boolean getFlag(int index) {
      return this.flags[index];
   }

   public void setFlag(int index, boolean value) {
      this.flags[index] = value;
   }

   public int getPointCount() {
      return this.pointCount;
   }

   public float getPrimaryAt(int index, int order) {
      return this.primary[order][index];
   }

   public void setPrimaryAt(int index, int order, float value) {
      this.primary[order][index] = value;
   }

   public float getSecondaryAt(int index, int order) {
      return this.secondary[order][index];
   }

   public void setSecondaryAt(int index, int order, float value) {
      this.secondary[order][index] = value;
   }

   /**
    * Returns the stored secondary value, optionally adding a term that varies with twice the
    * azimuth. Math.cos takes radians. Example: amp 0.5 and phase 0 give w+0.5 at azimuth 0 and
    * w-0.5 at azimuth pi/2.
    */
   public float evaluate(int index, int order, double azimuth, boolean subtractW, boolean debug) {
      if(!subtractW) {
         return this.secondary[order][index];
      } else {
         float w = this.secondary[order][index];
         float phase = this.phases[order][index];
         float amp = this.amplitudes[order][index];
         double value = amp * Math.cos(2.0D * (azimuth - (double)phase));
         return w + (float)value;
      }
   }

   /**
    * Checks that all seven arrays are non-null and that pointID has exactly pointCount entries. It
    * reallocates the six matrices only when maxOrder0 differs from the current maxOrder. Each
    * input row n is then copied into the stored row of point pointID[n], so caller order may
    * differ from storage order. The first failure is recorded in ExceptionMonitor and rethrown.
    */
   public void fillMatrices(int maxOrder0, int[] pointID, float[][] pri, float[][] sec, float[][] phs, float[][] amp, float[][] minB, float[][] maxB) throws Exception {
      try {
         try {
            if(pointID == null) {
               throw new Exception(stringTable[20]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         try {
            if(pri == null) {
               throw new Exception(stringTable[10]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         try {
            if(sec == null) {
               throw new Exception(stringTable[6]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         try {
            if(phs == null) {
               throw new Exception(stringTable[29]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         try {
            if(amp == null) {
               throw new Exception(stringTable[25]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         try {
            if(minB == null) {
               throw new Exception(stringTable[16]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         try {
            if(maxB == null) {
               throw new Exception(stringTable[8]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         int numPoints = pointID.length;

         try {
            if(numPoints != this.pointCount) {
               throw new Exception(stringTable[2] + Integer.toString(this.pointCount) + stringTable[28] + Integer.toString(numPoints));
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         try {
            if(this.maxOrder != maxOrder0) {
               this.maxOrder = maxOrder0;
               // Each row gets maxOrder+1 columns because orders run from 0 to maxOrder inclusive;
               // for example maxOrder0 2 gives 3 columns.
               this.primary = new float[this.pointCount][this.maxOrder + 1];
               this.secondary = new float[this.pointCount][this.maxOrder + 1];
               this.phases = new float[this.pointCount][this.maxOrder + 1];
               this.amplitudes = new float[this.pointCount][this.maxOrder + 1];
               this.minBounds = new float[this.pointCount][this.maxOrder + 1];
               this.maxBounds = new float[this.pointCount][this.maxOrder + 1];
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         for(int n = 0; n < numPoints; ++n) {
            int id = pointID[n];
            int gridIndex = this.lookupIndex(id);

            try {
               if(gridIndex < 0) {
                  // An id absent from this point set stops the whole fill. Rows copied before it
                  // keep their new values.
                  throw new Exception(stringTable[11] + Integer.toString(id));
               }
            } catch (Exception e) {
               throw wrapException(e);
            }

            // Input rows must have at least maxOrder0+1 columns, or an
            // ArrayIndexOutOfBoundsException ends the fill.
            for(int ord = 0; ord <= maxOrder0; ++ord) {
               float thePrimary = pri[n][ord];
               float theSecondary = sec[n][ord];
               float thePhase = phs[n][ord];
               float theAmplitude = amp[n][ord];
               float theMinBound = minB[n][ord];
               float theMaxBound = maxB[n][ord];

               try {
                  this.primary[gridIndex][ord] = thePrimary;
                  this.secondary[gridIndex][ord] = theSecondary;
                  this.phases[gridIndex][ord] = thePhase;
                  this.amplitudes[gridIndex][ord] = theAmplitude;
                  this.minBounds[gridIndex][ord] = theMinBound;
                  this.maxBounds[gridIndex][ord] = theMaxBound;
               } catch (Exception e) {
                  throw wrapException(e);
               }
            }
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   /**
    * Copies stored secondary rows back to caller order: row i of p_secondary receives the stored
    * row of point p_pointIDs[i]. Failures here are rethrown without being recorded in
    * ExceptionMonitor.
    */
   public void extractSecondary(int ord_max, int[] p_pointIDs, float[][] p_secondary, double[] p_latitudes, double[] p_longitudes) throws Exception {
      int numPoints = p_pointIDs.length;

      try {
         if(numPoints != this.pointCount) {
            throw new Exception(stringTable[7] + Integer.toString(numPoints) + stringTable[9] + Integer.toString(this.pointCount));
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      try {
         if(this.maxOrder != ord_max) {
            throw new Exception(stringTable[26]);
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      for(int i = 0; i < numPoints; ++i) {
         int id = p_pointIDs[i];
         int gridIndex = this.lookupIndex(id);

         try {
            if(gridIndex < 0) {
               throw new Exception(stringTable[22] + Integer.toString(id));
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         double lat1 = p_latitudes[i];
         double lon1 = p_longitudes[i];
         double lat2 = this.latitudes[gridIndex];
         double lon2 = this.longitudes[gridIndex];

         try {
            // Coordinates must match exactly, with no tolerance, so a value that was rounded or
            // recomputed elsewhere is rejected.
            if(lat1 != lat2 || lon1 != lon2) {
               throw new Exception(stringTable[19]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         for(int ord = 0; ord <= ord_max; ++ord) {
            float value = this.secondary[gridIndex][ord];

            try {
               p_secondary[i][ord] = value;
            } catch (Exception e) {
               throw wrapException(e);
            }
         }
      }
   }

   /**
    * Does the same as extractSecondary for the primary matrix, with its own messages.
    */
   public void extractPrimary(int ord_max, int[] p_pointIDs, float[][] p_primary, double[] p_latitudes, double[] p_longitudes) throws Exception {
      int numPoints = p_pointIDs.length;

      try {
         if(numPoints != this.pointCount) {
            throw new Exception(stringTable[4] + Integer.toString(numPoints) + stringTable[17] + Integer.toString(this.pointCount));
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      try {
         if(this.maxOrder != ord_max) {
            throw new Exception(stringTable[30]);
         }
      } catch (Exception e) {
         throw wrapException(e);
      }

      for(int i = 0; i < numPoints; ++i) {
         int id = p_pointIDs[i];
         int gridIndex = this.lookupIndex(id);

         try {
            if(gridIndex < 0) {
               throw new Exception(stringTable[22] + Integer.toString(id));
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         double lat1 = p_latitudes[i];
         double lon1 = p_longitudes[i];
         double lat2 = this.latitudes[gridIndex];
         double lon2 = this.longitudes[gridIndex];

         try {
            if(lat1 != lat2 || lon1 != lon2) {
               throw new Exception(stringTable[23]);
            }
         } catch (Exception e) {
            throw wrapException(e);
         }

         for(int ord = 0; ord <= ord_max; ++ord) {
            float value = this.primary[gridIndex][ord];

            try {
               p_primary[i][ord] = value;
            } catch (Exception e) {
               throw wrapException(e);
            }
         }
      }
   }

   /**
    * Adds the same offset to the given order column for every point. The value is narrowed to
    * float before the addition, and an order beyond the column count throws.
    */
   public void shiftSecondary(int _ord, double value) throws Exception {
      try {
         for(int i = 0; i < this.pointCount; ++i) {
            try {
               this.secondary[i][_ord] += (float)value;
            } catch (Exception e) {
               throw wrapException(e);
            }
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   /**
    * Makes the secondary values rise by at least 1 per order from order 1 upward; order 0 is never
    * compared. Orders are walked upward so each raise feeds the next check. Example: orders 1 to 3
    * holding 4, 4, 3 become 4, 5, 6. Returns true if any value changed.
    */
   public boolean enforceMonotonic() throws Exception {
      boolean result = false;

      try {
         for(int p = 0; p < this.pointCount; ++p) {
            for(int o = 2; o <= this.maxOrder; ++o) {
               double vmin2 = (double)this.secondary[p][o - 1] + 1.0D;
               double v2 = (double)this.secondary[p][o];
               if(v2 < vmin2) {
                  this.secondary[p][o] = this.secondary[p][o - 1] + 1.0F;
                  result = true;
               }
            }
         }

         return result;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   /**
    * Zeros every stored upper bound for orders 0 to maxOrder. Before fillMatrices has allocated
    * the matrices, the access throws, and the exception is recorded and rethrown.
    */
   public void clearMaxBounds() throws Exception {
      try {
         for(int ord = 0; ord <= this.maxOrder; ++ord) {
            for(int i = 0; i < this.pointCount; ++i) {
               try {
                  this.maxBounds[i][ord] = 0.0F;
               } catch (Exception e) {
                  throw wrapException(e);
               }
            }
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   public void clearMinBounds() throws Exception {
      try {
         for(int ord = 0; ord <= this.maxOrder; ++ord) {
            for(int i = 0; i < this.pointCount; ++i) {
               try {
                  this.minBounds[i][ord] = 0.0F;
               } catch (Exception e) {
                  throw wrapException(e);
               }
            }
         }
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   /**
    * Returns its argument unchanged, so each throw of its result rethrows the original exception
    * with its type and stack trace.
    */
   private static Exception wrapException(Exception exception) {
      return exception;
   }

   // Decodes the string table.
   static {
      // Runs once at class load, before any constructor or message lookup can use stringTable.
      String[] table = new String[31];
      int index = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\n';
      int pos = -1;

      outer:
      while(true) {
         int key = 18;
         ++pos;
         String chunk = packed.substring(pos, pos + chunkLength);
         int mode = -1;

         while(true) {
            char[] chars = chunk.toCharArray();

            for(int k = 0; k < chars.length; ++k) {
               int mask;
               switch(k % 7) {
               case 0:
                  mask = 112;
                  break;
               case 1:
                  mask = 120;
                  break;
               case 2:
                  mask = 64;
                  break;
               case 3:
                  mask = 114;
                  break;
               case 4:
                  mask = 97;
                  break;
               case 5:
                  mask = 87;
                  break;
               default:
                  mask = 120;
                  break;
               }

               chars[k] = (char)(chars[k] ^ (key ^ mask));
            }

            String decoded = (new String(chars)).intern();
            switch(mode) {
            case 0:
               table[index++] = decoded;
               if((pos += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(pos);
                  break;
               }

               stringTable = table;
               break outer;
            default:
               table[index++] = decoded;
               if((pos += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(pos);
                  continue outer;
               }

               packed = "";
               packedLength = "".length();
               chunkLength = '\r';
               pos = -1;
               break;
            }

            key = 64;
            ++pos;
            chunk = packed.substring(pos, pos + chunkLength);
            mode = 0;
         }
      }
   }
}
