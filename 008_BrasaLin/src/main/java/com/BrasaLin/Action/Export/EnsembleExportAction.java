package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.NumPy.NumPyExporter;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class EnsembleExportAction extends BaseAction
{
   public String                   outputPath;

   protected Table_Abstract        shotTable      = RefractionProject.getInstance().getShotTable();
   protected Ensemble              ensemble       = new Ensemble();
   protected NumPyExporter         exporter;
   private static final String[]   strings;

   // Decodes the string table: two encoded blobs, each split into length-prefixed segments
   static
   {
      String[] decoded = new String[33];
      int count = 0;
      String blob = "";
      int blobLength = blob.length();
      char segmentLength = '\u0005';
      int pos = -1;
      outer: while (true)
      {
         int seed = 65;
         pos++;
         String segment = blob.substring(pos, pos + segmentLength);
         int stage = -1;
         while (true)
         {
            char[] chars = segment.toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
               int mask;
               switch (k % 7)
               {
               case 0:  mask = 104; break;
               case 1:  mask = 34; break;
               case 2:  mask = 114; break;
               case 3:  mask = 93; break;
               case 4:  mask = 119; break;
               case 5:  mask = 71; break;
               default:  mask = 85; break;
               }
               chars[k] = (char)(chars[k] ^ (seed ^ mask));
            }
            String value = new String(chars).intern();
            switch (stage)
            {
            case 0:
               decoded[count++] = value;
               if ((pos += segmentLength) < blobLength)
               {
                  segmentLength = blob.charAt(pos);
                  break;
               }
               break outer;
            default:
               decoded[count++] = value;
               if ((pos += segmentLength) < blobLength)
               {
                  segmentLength = blob.charAt(pos);
                  continue outer;
               }
               blob = "";
               blobLength = blob.length();
               segmentLength = '\u0007';
               pos = -1;
               break;
            }
            seed = 9;
            pos++;
            segment = blob.substring(pos, pos + segmentLength);
            stage = 0;
         }
      }
      strings = decoded;
   }

   
   @Override
   public boolean execute(IProgressMonitor monitor)
   {
      final String PROCESSTERMINATION = ShotExportAction.getExportTag();
      try
      {
         monitor.setMessage_Level1(strings[19]);
         // Open a NumPy output file
         exporter = new NumPyExporter(this.outputPath);
         int column = this.shotTable.column_indexOfColumn(strings[7]);
         for (int r = 0; r < this.shotTable.row_count(); ++r)
         {
            // Rows whose flag column is set are skipped
            boolean val = this.shotTable.getBool(r, column);
            try
            {
               if (PROCESSTERMINATION != null) return val;
               if (val) continue;
               // Output shot
               this.exportShot(r);
               monitor.setPercentDone(100.0 * (r + 1) / this.shotTable.row_count());
            } catch (Exception e_) {
                throw wrapException(e_);
            }
            if (PROCESSTERMINATION == null) continue;
            break;
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
         return false;
      }
      return true;
   }
   
   
   /** Output a Shot Ensemble */
   protected void exportShot(int row)
   {
      String string = ShotExportAction.getExportTag();
      try
      {
         // Get shot number
         int column = this.shotTable.column_indexOfColumn(strings[10]);
         int shotNum = this.shotTable.getInt(row, column);
   
         // Load the shot ensemble
         RefractionProject.getInstance().ensemble_Shot(this.ensemble, shotNum, true);
         
         this.ensemble.sortInt(0, strings[4], strings[27], strings[28], strings[30]);
         
         Tools_Ensemble.computeAzimuthAndOffset(this.ensemble);
         
         // Skip if no valid traces
         int n = 0;
         for (int i = 0; i < this.ensemble.traceCount(); i++)
         {
            EnsembleTrace eTrc = this.ensemble.trace(i);
            try
            {
               boolean hasData = eTrc.hasData();
               if (string != null)
               {
                  n = hasData ? 1 : 0;
                  break;
               }
               if (hasData && eTrc.traceOkay())
               {
                  n++;
               }
            } catch (Exception e_) {
                throw wrapException(e_);
            }
            if (string == null) continue;
            break;
         }
         if (n == 0)
         {
            System.out.println(String.valueOf(new StringBuilder().append(strings[25]).append(shotNum).append(strings[13]).append(shotNum)));
            return;
         }
   
         // Get dictionary indices
         int oI = this.ensemble.dictionary().getEntryIndex(strings[0], strings[2]);
         int tI = this.ensemble.dictionary().getEntryIndex(strings[26], strings[11]);
         int lI = this.ensemble.dictionary().getEntryIndex(strings[28], strings[8]);
         int cI = this.ensemble.dictionary().getEntryIndex(strings[26], strings[6]);
   
         // Write traces
         int group = 0;
         boolean finish = false;
         boolean first = true;
         float srvrInt = this.ensemble.trace(0).data().getSampleInterval();
         for (int i = 0; i < this.ensemble.traceCount(); i++)
         {
            EnsembleTrace eTrc = this.ensemble.trace(i);
            if (string == null) {
	            try
	            {
	               if (!(eTrc.hasData()) || !(eTrc.traceOkay())) continue;
	            } catch (Exception e_) {
	                throw wrapException(e_);
	            }

	            int gr = eTrc.header().getInt(lI);
	            if (first)
	            {
	               this.exporter.prep(shotNum, gr, eTrc.data().length());
	               group = gr;
	               finish = false;
	               first = false;
	            }
	
	            if (gr == group)
	            {
	               int tr = eTrc.header().getInt(tI);
	               float co = eTrc.header().getFloat(cI);
	               float of = eTrc.header().getFloat(oI);
	               of /= srvrInt;
	               this.exporter.add(tr, of, co, eTrc.normalize());
	            }
	            try
	            {
	               if (i == this.ensemble.traceCount() - 1)
	               {
	                  finish = true;
	               } else
	               {
	                  int gr2 = this.ensemble.trace(i + 1).header().getInt(lI);
	                  if (gr2 != gr)
	                  {
	                     finish = true;
	                  }
	               }
	            } catch (Exception e_) {
	                throw wrapException(e_);
	            }
	            if (!(finish)) continue;
	            this.exporter.finish();
	            first = true;
            }
            if (string == null) continue;
            break;
         }
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   
   /** Write the shot ensemble to a file */
   @Deprecated
   protected void exportToFile(int row, String fileName)
   {
      String string = ShotExportAction.getExportTag();
      try
      {
         // Get shot number
         Table_Abstract shotTable = RefractionProject.getInstance().getShotTable();
         int column = shotTable.column_indexOfColumn(strings[22]);
         int shotNum = shotTable.getInt(row, column);
   
         // Clone input ensemble
         Ensemble eIn = new Ensemble();
         RefractionProject.getInstance().ensemble_Shot(eIn, shotNum, true);
   
         // Ensure sort order
         eIn.sortInt(0, strings[28], strings[8], strings[28], strings[1]);
         Tools_Ensemble.computeAzimuthAndOffset(eIn);
   
         // Get #samples and dictionary indices
         int sampleCnt = 4 + eIn.trace(0).data().length();
         int traceCount = 0;
         int cI = eIn.dictionary().getEntryIndex(strings[26], strings[9]);
         int offI = eIn.dictionary().getEntryIndex(strings[26], strings[20]);
         int shtI = eIn.dictionary().getEntryIndex(strings[28], strings[8]);
         int azI = eIn.dictionary().getEntryIndex(strings[26], strings[14]);
   
         // Skip if no valid traces
         int hasDataCount = -1;
         for (int i = 0; i < eIn.traceCount(); i++)
         {
            EnsembleTrace eTrc = eIn.trace(i);
            try
            {
               boolean hasData = eTrc.hasData();
               if (string != null)
               {
                  hasDataCount = hasData ? 1 : 0;
                  break;
               }
               if (hasData && eTrc.traceOkay()) traceCount++;
            } catch (Exception e_) {
                throw wrapException(e_);
            }
            if (string == null) continue;
            break;
         }
         if (hasDataCount < 0) hasDataCount = traceCount;
         if (hasDataCount == 0)
         {
            System.out.println(strings[21]);
            return;
         }
   
         // Write to output file
         File fDec = new File(fileName);
         if (fDec.exists())
         {
            boolean success = fDec.delete();
            try
            {
               if (!success) throw new Exception(String.valueOf(new StringBuilder().append(strings[24]).append(fileName)));
            } catch (Exception e_) {
                throw wrapException(e_);
            }
         }
         FileOutputStream outStream = new FileOutputStream(fDec);
         FileChannel outChan = outStream.getChannel();
         byte magicPrefix = -109;
         byte[] magic = strings[5].getBytes(StandardCharsets.UTF_8);
         byte majVersion = 1;
         byte minVersion = 0;
         byte[] info = strings[18].getBytes(StandardCharsets.UTF_8);
         byte[] map = strings[15].getBytes(StandardCharsets.UTF_8);
         byte[] recMap = (strings[12] + traceCount + "" + sampleCnt + strings[16]).getBytes(StandardCharsets.UTF_8);
         byte[] newline = "\n".getBytes(StandardCharsets.UTF_8);
         int headerLen = 1 + magic.length + 4 + info.length + map.length + recMap.length + newline.length;
         int padLen = 0;
         if (headerLen % 16 != 0) padLen = 16 - headerLen % 16;
         byte[] headerSize = new byte[2];
         headerSize[0] = (byte)(headerLen + padLen - 10);
         headerSize[1] = (byte)((headerLen + padLen - 10) >> 8);
         ByteBuffer buffer = ByteBuffer.allocate(headerLen + padLen + 4 * traceCount * sampleCnt);
         
         // Write version info
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         buffer.put(magicPrefix);
         buffer.put(magic);
         buffer.put(majVersion);
         buffer.put(minVersion);
         buffer.put(headerSize);
         buffer.put(info);
         buffer.put(map);
         buffer.put(recMap);
         padding:
         {
            if (padLen > 0)
            {
               byte[] padArray = new byte[padLen];
               for (int i = 0; i < padLen; i++)
               {
                  try
                  {
                     padArray[i] = 32;
                     if (string != null) break padding;
                  } catch (Exception e_) {
                     throw wrapException(e_);
                  }
                  if (string == null) continue;
                  break;
               }
               buffer.put(padArray);
            }
            buffer.put(newline);
         }
   
         // Write traces
         for (int i = 0; i < eIn.traceCount(); i++)
         {
            EnsembleTrace eTrc = eIn.trace(i);
            boolean hasData;
            try
            {
               hasData = eTrc.hasData();
               if (string != null) break;
            } catch (Exception e_) {
                throw wrapException(e_);
            }
            try
            {
               if (!hasData || !(eTrc.traceOkay())) continue;
            } catch (Exception e_) {
                throw wrapException(e_);
            }
	
            float shot = eTrc.header().getInt(shtI);
            float coord = eTrc.header().getInt(offI);
            float azim = eTrc.header().getFloat(azI);
            float dens = eTrc.header().getFloat(cI);
	
            buffer.putFloat(shot);
            buffer.putFloat(coord);
            buffer.putFloat(dens);
            buffer.putFloat(azim);
            float[] samples = eTrc.normalize();
            for (int t = 0; t < eTrc.data().length(); t++)
            {
               buffer.putFloat(samples[t]);
               if (string == null) continue;
               break;
            }
         }
         if (string == null)
         {
            buffer.flip();
            outChan.write(buffer);
         }
         outChan.close();
         outStream.flush();
         outStream.close();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   
   /** Prints the header of an exported file for debugging */
   public void printFileHeader(String fileName)
   {
      String string = ShotExportAction.getExportTag();
      try
      {
         RandomAccessFile raf = new RandomAccessFile(fileName, "");
         long sz = raf.length();
         ByteBuffer buffer = ByteBuffer.allocate((int)sz);
         raf.read(buffer.array());
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         
         int header_ = buffer.get() & 255;
         byte[] magic = new byte[5];
         for (byte counter = 0; counter < magic.length; ++counter)
         {
            try
            {
               magic[counter] = buffer.get();
               if (string != null) return;
            } catch (Exception e_) {
                throw wrapException(e_);
            }
            if (string == null) continue;
            break;
         }
         String magicStr = new String(magic);
         byte majVer = buffer.get();
         byte minVer = buffer.get();
         short headLen = buffer.getShort();

         System.out.println(String.valueOf(new StringBuilder().append(strings[17]).append(header_)));
         System.out.println(strings[32] + magicStr);
         System.out.println(strings[31] + (majVer & 255));
         System.out.println(strings[23] + (minVer & 255));
         System.out.println(strings[29] + headLen);

         byte[] header = new byte[headLen];
         buffer.get(header);
         String headerStr = new String(header);
         headerStr.toCharArray();
         System.out.println(strings[3] + headerStr);
         raf.close();
      }
      catch (Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }
   
   
   /** Returns the given exception unchanged so it can be rethrown */
   private static Exception wrapException(Exception e)
   {
      return e;
   }
   
}
