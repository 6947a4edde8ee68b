/*
 * Exports each selected shot's traces from the project shot table as NumPy data files. exportShots
 * walks the table rows, skips rows whose flag column is set, and calls exportShot on each
 * remaining row. exportShot loads that shot into the shared ensemble, sorts it, and streams live
 * traces into the NumPyExporter in groups: prep opens a group and finish closes it.
 * writeBinaryFile builds a single .npy-style file by hand, and printFileHeader reads such a file
 * back and prints its header fields. outputPath must be set before exportShots runs, because the
 * exporter is created from it there.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.NumPy.NumPyExporter;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class ShotExporter extends ActionBase {

  /**
   * Destination handed to the NumPyExporter. It is read only when exportShots starts.
   */
  public String outputPath;
  protected Table_Abstract shotTable;
  protected Ensemble ensemble;
  /**
   * Created afresh on each exportShots call and shared by every exportShot call in that run.
   */
  protected NumPyExporter numPyExporter;


  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public ShotExporter() {
    // The shot table is captured once, at construction, so later project changes to the table
    // object are not seen here.
    shotTable = RefractionProject.getProject().getShotTable();
    ensemble = new Ensemble();
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean exportShots(IProgressMonitor pm) {
    // Starts true and drops to false only when an exception escapes the row loop. Per-row failures
    // are caught inside exportShot and leave it true.
    boolean result = true;
    RefractionProject[] projects = ShotExportAction.getCurrentShots();
    try {
      String[] strings = lookupStrings;

      pm.setMessage_Level1(strings[24]);
      numPyExporter = new NumPyExporter(outputPath);
      // Index of the boolean column that marks a row to skip; it is looked up once, before the
      // loop.
      int sficIndex = shotTable.column_indexOfColumn(strings[23]);
      for (int row = 0; row < shotTable.row_count(); row++) {
        boolean skip = shotTable.getBool(row, sficIndex);
        if (projects != null) {
          return skip;
        }
        if (skip) {
          continue;
        }
        exportShot(row);
        // Progress counts rows already visited, skipped or exported. For example, after row 1 of 4
        // it reports 50%.
        pm.setPercentDone(100.0 * (row + 1) / shotTable.row_count());
        if (projects != null) {
          break;
        }
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      result = false;
    }
    return result;
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  protected void exportShot(int tableRow) {
    // Set to true as soon as any trace in the shot both has data and passes traceOkay. Export goes
    // ahead only if one such trace exists.
    boolean exportEnsemble = false;
    RefractionProject[] projects = ShotExportAction.getCurrentShots();
    try {
      Table_Abstract table = shotTable;
      String[] strings = lookupStrings;
      int colFFP = table.column_indexOfColumn(strings[22]);
      int shotFFP = table.getInt(tableRow, colFFP);
      // Refills the reused ensemble with the traces of the shot whose number comes from this row.
      RefractionProject.getProject().ensemble_Shot(ensemble, shotFFP, true);
      // Sorting brings traces with the same ensemble number next to each other. The grouping loop
      // below depends on that, because it detects a group's end by comparing neighbours.
      ensemble.sortInt(0, strings[6], strings[12], strings[17], strings[10]);
      Tools_Ensemble.computeAzimuthAndOffset(ensemble);
      for (int traceIdx = 0, numTraces = ensemble.traceCount(); traceIdx < numTraces; traceIdx++) {
        EnsembleTrace trace = ensemble.trace(traceIdx);
        exportEnsemble = trace.hasData() && trace.traceOkay();
        if (exportEnsemble) {
          break;
        }
        if (projects != null) {
          break;
        }
      }
      // A shot with no live trace is reported on the console and produces no output.
      if (!exportEnsemble) {
        System.out.println(strings[18] + shotFFP + strings[15] + shotFFP);
        return;
      }


      EnsembleHeaderDictionary dict = ensemble.dictionary();
      int offsetIdx = dict.getEntryIndex(strings[7], strings[30]);
      int channelIdx = ensemble.dictionary().getEntryIndex(strings[27], strings[28]);
      int ensembleIdx = ensemble.dictionary().getEntryIndex(strings[17], strings[16]);
      int sostIdx = ensemble.dictionary().getEntryIndex(strings[27], strings[3]);
      int prevEnsemble = 0;
      boolean endOfEnsemble = false;
      boolean startOfEnsemble = true;


      // The sample interval is taken from the first trace, even if that trace is dead, and is used
      // for the whole shot.
      float dt = ensemble.trace(0).data().getSampleInterval();
      for (int traceIdx = 0, numTraces = ensemble.traceCount(); traceIdx < numTraces; traceIdx++) {
        EnsembleTrace trace = ensemble.trace(traceIdx);
        if (!trace.hasData()) {
          continue;
        }
        if (!trace.traceOkay()) {
          continue;
        }
        // Grouping uses this header value: a new group begins when startOfEnsemble is set, and the
        // group's sample length comes from its first live trace.
        int ensembleNumber = trace.header().getInt(ensembleIdx);
        if (startOfEnsemble) {
          numPyExporter.prep(shotFFP, ensembleNumber, trace.data().length());
          startOfEnsemble = false;
          endOfEnsemble = false;
          prevEnsemble = ensembleNumber;
        }
        if (ensembleNumber == prevEnsemble) {
          int channel = trace.header().getInt(channelIdx);
          float x = trace.header().getFloat(sostIdx);
          float offset = trace.header().getFloat(offsetIdx);
          // Passes the offset header divided by the sample interval, the float header read through
          // sostIdx, and the normalized samples.
          numPyExporter.add(channel, offset / dt, x, trace.normalize());
        }

        // A group ends at the last trace, or when the next trace (live or not) carries a different
        // ensemble number. The next live trace then opens a fresh group.
        if (traceIdx == ensemble.traceCount() - 1) endOfEnsemble = true;
        else {
          EnsembleTrace next = ensemble.trace(traceIdx + 1);
          int nextEnsemble = next.header().getInt(ensembleIdx);
          if (nextEnsemble != ensembleNumber) {
            endOfEnsemble = true;
          }
        }

        if (endOfEnsemble) {
          numPyExporter.finish();
          startOfEnsemble = true;
        }
        if (projects != null) {
          break;
        }
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  @Deprecated
  protected void writeBinaryFile(int tableRow, String binaryPath) {
    // Writes one shot as a single array file: a padded text header, then one row per live trace
    // made of four header floats followed by the normalized samples.
    RefractionProject[] projects = ShotExportAction.getCurrentShots();
    try {
      Table_Abstract table = RefractionProject.getProject().getShotTable();
      String[] strings = lookupStrings;
      int colFFP = table.column_indexOfColumn(strings[29]);
      int shotFFP = table.getInt(tableRow, colFFP);
      Ensemble ensemble = new Ensemble();
      RefractionProject.getProject().ensemble_Shot(ensemble, shotFFP, true);
      ensemble.sortInt(0, strings[17], strings[16], strings[17], strings[26]);
      Tools_Ensemble.computeAzimuthAndOffset(ensemble);

      // Each row carries four leading header values plus the sample count of the first trace.
      // Every trace is assumed to have that same length.
      int sampleCount = 4 + ensemble.trace(0).data().length();
      int numLiveTracesInShot = 0;
      int offIdx = ensemble.dictionary().getEntryIndex(strings[27], strings[4]);
      int channelIdx = ensemble.dictionary().getEntryIndex(strings[27], strings[9]);
      int prevEnsembleIdx = ensemble.dictionary().getEntryIndex(strings[17], strings[16]);
      int prevTimeIdx = ensemble.dictionary().getEntryIndex(strings[27], strings[11]);
      for (int traceIdx = 0, numTraces = ensemble.traceCount(); traceIdx < numTraces; traceIdx++) {
        EnsembleTrace trace = ensemble.trace(traceIdx);
        boolean writeTrace = trace.hasData() && trace.traceOkay();
        if (writeTrace) {
          numLiveTracesInShot++;
        }
        if (projects != null) {
          break;
        }
      }
      if (numLiveTracesInShot == 0) {
        System.out.println(lookupStrings[25]);
        return;
      }

      // An existing file is replaced. If it cannot be deleted, the method stops, and the exception
      // is recorded by the outer catch.
      File file = new File(binaryPath);
      if (file.exists()) {
        boolean deleted = file.delete();
        try {
          if (!deleted) {
            throw new Exception(lookupStrings[8] + binaryPath);
          }
        } catch (Exception e) {
          throw wrapException(e);
        }
      }
      FileOutputStream fos = new FileOutputStream(file);
      FileChannel fch = fos.getChannel();

      byte vByte = (byte) 0x93;
      byte[] numPyByte = strings[19].getBytes(StandardCharsets.UTF_8);
      byte majorByte = 1;
      byte minorByte = 0;
      byte[] dictByte = strings[21].getBytes(StandardCharsets.UTF_8);
      String dictKeys = strings[0];
      byte[] dKeyByte = dictKeys.getBytes(StandardCharsets.UTF_8);
      dictKeys = strings[2] + numLiveTracesInShot + "" + sampleCount + strings[14];
      byte[] dShapeByte = dictKeys.getBytes(StandardCharsets.UTF_8);
      dictKeys = "\n";
      byte[] nlByte = dictKeys.getBytes(StandardCharsets.UTF_8);
      // The preamble size is one magic byte, the magic text, 4 bytes (major, minor and the
      // two-byte length), then the dict text and newline.
      int mod16 = 1 + numPyByte.length + 4 + dictByte.length + dKeyByte.length +
          dShapeByte.length + nlByte.length;
      // Pads the total up to a multiple of 16. For example, 70 gives a remainder of 6, so the gap
      // is 10 and the header ends at 80.
      int gap = mod16 % 16;
      if (gap > 0) {
        gap = 16 - gap;
      }
      byte[] hLenByte = new byte[2];
      // Subtracting 10 leaves the length of the dict text alone. This assumes a five-byte magic
      // text, which is what printFileHeader reads. With the example above, 80 - 10 gives 70.
      short headerLen = (short) (mod16 + gap - 10);
      // The length is stored low byte first, matching the little-endian order used for the body.
      hLenByte[0] = (byte) headerLen;
      hLenByte[1] = (byte) (headerLen >> 8);
      // Each value is a 4-byte float, so the body is live traces × row width × 4 bytes.
      int numBytes = mod16 + gap + (numLiveTracesInShot * sampleCount * 4);
      ByteBuffer buff = ByteBuffer.allocate(numBytes);
      buff.order(ByteOrder.LITTLE_ENDIAN);
      buff.put(vByte);
      buff.put(numPyByte);
      buff.put(majorByte);
      buff.put(minorByte);
      buff.put(hLenByte);
      buff.put(dictByte);
      buff.put(dKeyByte);
      buff.put(dShapeByte);

      // The spaces go before the newline, so the newline is the last header byte and the data
      // starts on the 16-byte boundary.
      if (gap > 0) {
        byte[] spaces = new byte[gap];
        for (int ii = 0; ii < gap; ii++) {
          //0x20
          spaces[ii] = ' ';
          if (projects != null) {
            break;
          }
        }
        buff.put(spaces);
      }
      buff.put(nlByte);
      for (int traceIdx = 0, numTraces = ensemble.traceCount(); traceIdx < numTraces; traceIdx++) {
        EnsembleTrace trace = ensemble.trace(traceIdx);
        boolean writeTrace = trace.hasData() && trace.traceOkay();
        if (!writeTrace) {
          continue;
        }
        // Integer headers are stored as floats, so every row has one element type.
        float ensembleNumber = trace.header().getInt(prevEnsembleIdx);
        float channel = trace.header().getInt(channelIdx);
        float prevTime = trace.header().getFloat(prevTimeIdx);
        float x = trace.header().getFloat(offIdx);
        buff.putFloat(ensembleNumber);
        buff.putFloat(channel);
        buff.putFloat(x);
        buff.putFloat(prevTime);
        float[] data = trace.normalize();
        for (int sampleIdx = 0, numSamples = trace.data().length(); sampleIdx < numSamples; sampleIdx++) {
          buff.putFloat(data[sampleIdx]);
          if (projects != null) {
            break;
          }
        }
      }
      // Flip resets the position to 0 and the limit to the bytes written, so the channel writes
      // exactly the filled part.
      buff.flip();
      fch.write(buff);
      fch.close();
      fos.flush();
      fos.close();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  public void printFileHeader(String binaryPath) {
    RefractionProject[] projects = ShotExportAction.getCurrentShots();
    try {
      // The whole file is read into memory. Its size must fit in an int.
      RandomAccessFile aFile = new RandomAccessFile(binaryPath, "");
      long fileSize = aFile.length();
      ByteBuffer buffer = ByteBuffer.allocate((int) fileSize);
      aFile.read(buffer.array());
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      // Masking with 0xFF prints the magic byte as unsigned, for example 0x93 as 147.
      int VB = (int) buffer.get() & 0x00FF;

      byte[] numPy = new byte[5];
      for (int ii = 0; ii < numPy.length; ii++) {
        numPy[ii] = buffer.get();
        if (projects != null) {
          return;
        }
      }
      String numPyString = new String(numPy);
      byte major = buffer.get();
      byte minor = buffer.get();
      // Read in little-endian order, matching how writeBinaryFile stored it.
      short headerLen = buffer.getShort();
      System.out.println(lookupStrings[13] + VB);

      System.out.println(lookupStrings[1] + numPyString);
      System.out.println(lookupStrings[32] + (major & 0xFF));
      System.out.println(lookupStrings[5] + (minor & 0xFF));
      System.out.println(lookupStrings[20] + headerLen);

      // The bytes that follow are the dict text, including any padding spaces and the trailing
      // newline.
      byte[] headString = new byte[headerLen];
      buffer.get(headString);
      String s = new String(headString);
      char[] sChar = s.toCharArray();
      System.out.println(lookupStrings[31] + s);
      aFile.close();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }


  /**
   * Returns the exception unchanged, so the throw at the call site rethrows the original.
   */
  private static Exception wrapException(Exception e) {
    return e;
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  //Static Fields and Methods
  ///////////////////////////////////////////////////////////////////////////////////////////////
  private static final String[] lookupStrings;

  // Decodes the packed string table at class load
  static {
    // Rebuilds the 33-entry lookupStrings table at class load, from packed text made of
    // length-prefixed chunks.
    String[] decoded = new String[33];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    // Gives the first chunk's length. After each chunk, the character that follows it gives the
    // length of the next chunk.
    char chunkLength = '\u0018';
    int pos = -1;
    outer:
    while (true) {
      // The first pass uses this key. When its text runs out, a second packed text is read with
      // key 39 and stage 0.
      int key = 83;
      pos++;
      String chunk = packed.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true) {
          if (charCount <= index) {
            String value = new String(chars).intern();
            // Stage 0 marks the second text. When that text ends, the table is published and the
            // outer loop exits. Otherwise decoding moves on to the next chunk of the current text.
            switch (stage) {
              case 0:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(pos);
                  break;
                }
                lookupStrings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((pos += chunkLength) < packedLength) {
                  chunkLength = packed.charAt(pos);
                  continue outer;
                }
                // Switches to the second packed text, starting at position -1, so the increment
                // below lands on 0.
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0010';
                pos = -1;
                break;
            }
            key = 39;
            pos++;
            chunk = packed.substring(pos, pos + chunkLength);
            stage = 0;
            break;
          }
          int mask;
          // The mask cycles through seven constants by character position within the chunk.
          switch (index % 7) {
            case 0:
              mask = 111;
              break;
            case 1:
              mask = 27;
              break;
            case 2:
              mask = 75;
              break;
            case 3:
              mask = 20;
              break;
            case 4:
              mask = 125;
              break;
            case 5:
              mask = 2;
              break;
            default:
              mask = 43;
              break;
          }
          // Each character is XORed with the key combined with its position's mask.
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
  }
}
