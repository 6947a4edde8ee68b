/*
 * Writes one text log per refraction id, fed row by row. When a row's nonnegative refraction id
 * differs from the open one, the current writer is closed and openLog creates a file under that
 * refraction's base path and writes a fixed header. Each row then adds a shot line whenever the
 * shot-start/shot-end pair read from shotRow changes. After that comes a line with its rounded
 * output value, or a fixed line when the value is not positive; finish closes the last writer. All
 * text comes from a string table filled once at class load.
 */
package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceLogScanner extends AbstractTraceScanner  {
  
  public int modelIndex = -9999;
  public float modelSpeed = -9999.0f;
  public boolean enabled = false;
  
  /**
   * Starts at a negative sentinel, so the first row with a nonnegative refraction id opens a log.
   */
  protected int openRefractionId = -9999;
  protected boolean initialized = false;
  protected int shotStartIndex;
  protected int shotEndIndex;
  
  /**
   * Sentinels that force a shot line as the first entry after each openLog.
   */
  protected int lastShotStart = -999;
  protected int lastShotEnd = -999;
  
  protected BufferedWriter writer;
  protected String shotFormat;
  protected String offsetFormat;
  protected String noOffsetLine;
  protected String extraText;
  protected RefractionContext.RefractionInfo refractionInfo;
  
  public TraceLogScanner() throws Exception {
    shotFormat = strings[9];
    offsetFormat = strings[11];
    noOffsetLine = strings[0];
    refractionInfo = null;
  }
  
  @Override
  public void finish() throws Exception {
    try {
      if (writer != null) {
        writer.close();
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  }
  
  @Override
  public void scanRow() throws Exception {
    try {
      // Column indices are resolved once, on the first scanned row, even when that row is then
      // skipped.
      if (!initialized) {
        initialized = true;
        shotStartIndex = LookupStrings.column_indexOfColumn(strings[2]);
        shotEndIndex = LookupStrings.column_indexOfColumn(strings[14]);
      }
      if (refractionId < 0) {
        return;
      }
      
      if (openRefractionId != refractionId) {
        if (writer != null) writer.close();
        openLog();
      }
      
      // Null when the refraction has no info or opening failed; rows are then dropped until the
      // refraction id changes.
      if (writer == null) return;
      
      final int shotStart = LookupStrings.getInt(shotRow, shotStartIndex);
      final int shotEnd = LookupStrings.getInt(shotRow, shotEndIndex);
      
      if (shotStart != lastShotStart || shotEnd != lastShotEnd) {
        lastShotStart = shotStart;
        lastShotEnd = shotEnd;
        writer.write(String.format(shotFormat, lastShotStart, lastShotEnd));
        writer.newLine();
      }
      
      if (outputValue > 0.0f) {
        // Adding 0.5 before truncating rounds positive values half-up: 12.4 gives 12 and 12.5
        // gives 13.
        writer.write(String.format(offsetFormat, (int) (0.5f + outputValue)));
        writer.newLine();
      } else {
        writer.write(noOffsetLine);
        writer.newLine();
      }

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      throw ex;
    }
  
  }
  
  
  /**
   * Opens a new log file for the current refraction and writes its header.
   */
  protected void openLog() {
    try {
      lastShotStart = -999;
      lastShotEnd = -999;
      // Cleared before anything can fail, so an exception or missing info leaves the writer null.
      writer = null;
      openRefractionId = refractionId;
      
      refractionInfo = refraction.getRefractionInfo(openRefractionId);
      if (refractionInfo == null) return;
      
      final Date date = new Date();
      final String dateTime = date.toString();
      final String modelPath = refractionInfo.basePath;
      final String logFilePath = modelPath + strings[4];
      writer = new BufferedWriter(new FileWriter(logFilePath));
      
      writer.write(strings[7]);
      writer.newLine();
      writer.write(strings[8]);
      writer.newLine();
      writer.write(strings[13] + dateTime);
      writer.newLine();
      writer.write("");
      writer.newLine();
      writer.write(strings[12]);
      writer.newLine();
      writer.write(strings[16]);
      writer.newLine();
      writer.write("");
      writer.newLine();
      writer.write("");
      writer.newLine();
      writer.write(strings[15]);
      writer.newLine();
      writer.write(strings[1]);
      writer.newLine();
      writer.write(strings[3]);
      writer.newLine();
      writer.write("");
      writer.newLine();
      writer.write(strings[6]);
      writer.newLine();
      writer.write(strings[10]);
      writer.newLine();
      writer.write("");
      writer.newLine();
      writer.write(strings[5]);
      writer.newLine();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      writer = null;
    }
  }

  private static final String[] strings;

  static {
    // Holds 17 entries; the second decodeAll starts at the index the first one returned.
    final String[] decoded = new String[17];
    final int count = decodeAll("", '\u0010', 94, decoded, 0);
    decodeAll("", ' ', 54, decoded, count);
    strings = decoded;
  }

  // Splits a blob of length-prefixed parts and decodes each part into target.
  private static int decodeAll(String blob, int firstLength, int key, String[] target, int count) {
    // Each part after the first is preceded by one char giving its length; for example,
    // firstLength 3 over "abc" + (char) 2 + "de" decodes "abc" and "de" and returns count + 2.
    int partLength = firstLength;
    int position = 0;
    while (true) {
      target[count++] = decode(blob.substring(position, position + partLength), key);
      position += partLength;
      if (position >= blob.length()) {
        return count;
      }
      partLength = blob.charAt(position);
      position++;
    }
  }

  private static String decode(String part, int key) {
    final char[] chars = part.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 102;
          break;
        case 1:
          mask = 47;
          break;
        case 2:
          mask = 85;
          break;
        case 3:
          mask = 28;
          break;
        case 4:
          mask = 97;
          break;
        case 5:
          mask = 23;
          break;
        default:
          mask = 116;
          break;
      }
      // XOR with key ^ mask is its own inverse, so the same routine both encodes and decodes.
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }
}
