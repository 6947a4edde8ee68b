/*
 * A plugin config service that drives three native entry points and records failures with
 * ExceptionMonitor. The static initializer builds the string table and loads the native library
 * before any instance exists. checkConfig calls start, run and stop in that order, and the first
 * false ends the sequence. Each wrapper returns true only when the instance is ready and the
 * native call returns 1.
 */
package com.solvofen.omega.io;

import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

public class OmegaIoServer
implements IPluginConfigService
{
  protected boolean ready = false;

  /**
   * ready becomes true only if the print succeeds; otherwise the exception is recorded and every
   * public method returns false.
   */
  public OmegaIoServer()
  {
    try
    {
      System.out.println(esEncoded[2]);
      this.ready=true;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  public boolean checkConfig() {
    try {
      if (!this.ready) return false;
      try {
        // A false from run means stop is never reached.
        if (!start()) return false;if (!run()) return false;if (!stop()) return false;
      } catch (Exception ex) {
        // passThrough returns its argument unchanged, so the outer catch records this same
        // exception and returns false.
        throw passThrough(ex);
      }

      return true;
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return false;
    }
  }

  public boolean start()
  {
    try
    {
      if (!this.ready) {
        return false;
      }
      // Any native result other than 1, such as 0 or -1, counts as failure.
      int ret = start0();
      if (ret != 1) return false;
      return true;
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    } return false;
  }

  public boolean reset() {
    try {
      if (!this.ready) {
        return false;
      }

      // stop's result is ignored, so the restart is attempted even when stopping fails.
      stop();

      return start();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }return false;
  }

  public boolean run()
  {
    try {
      if (!this.ready) {
        return false;
      }
      int ret = run0();
      if (ret != 1) return false;
      return true;
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    } return false;
  }

  public boolean stop()
  {
    try
    {
      if (!this.ready) {
        return false;
      }
      int ret = stop0();
      if (ret != 1) return false;
      return true;
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    } return false;
  }

  private static native int start0()
  throws Exception;

  private static native int run0()
  throws Exception;

  private static native int stop0()
  throws Exception;

  private static Exception passThrough(Exception e)
  {
    return e;
  }

  public static void setHandles(RefractionContext[] handles)
  {
    OmegaIoServer.handles = handles;
  }

  public static RefractionContext[] getHandles() {
    return handles;
  }

  private static final String[] esEncoded;
  private static RefractionContext[] handles;

  // Decodes the packed string table, then loads the native library.
  static
  {
    String[] decodedStrings = new String[5];
    int count = 0;
    // Four null slots are published through setHandles before anything else runs.
    RefractionContext[] initialHandles = new RefractionContext[4];
    String packed = "";
    int packedLength = packed.length();

    setHandles(initialHandles);

    int chunkLength = 5;
    int offset = -1;
    int seed = 70;
    int stage = -1;
    String chunk = packed.substring(++offset, offset + chunkLength);

    while (true) {
      char[] chars = chunk.toCharArray();
      int charCount = chars.length;

      for (int index = 0; index < charCount; index++) {
        // Each character is XORed with the seed and with a key that repeats every 7 positions; for
        // example, index 8 gives 8 % 7 = 1 and uses 87.
        chars[index] = (char)(chars[index] ^ seed ^ (index % 7 == 0 ? 9 : (index % 7 == 1 ? 87 : (index % 7 == 2 ? 60 : (index % 7 == 3 ? 100 : (index % 7 == 4 ? 27 : (index % 7 == 5 ? 13 : 28)))))));
      }

      String value = new String(chars).intern();
      decodedStrings[count++] = value;
      if ((offset += chunkLength) < packedLength) {
        // The character after each chunk gives the next chunk's length, and ++offset skips past
        // that character.
        chunkLength = packed.charAt(offset);
      } else if (stage == 0) {
        break;
      } else {
        packed = "";
        packedLength = packed.length();
        chunkLength = 52;
        offset = -1;
        seed = 72;
        stage = 0;
      }
      chunk = packed.substring(++offset, offset + chunkLength);
    }

    esEncoded = decodedStrings;

    String libraryPrefix = esEncoded[0];
    System.out.println(esEncoded[1]);

    // The library name joins entries 0 and 4.
    System.loadLibrary(libraryPrefix + esEncoded[4]);
    System.out.println(esEncoded[3]);
  }
}
