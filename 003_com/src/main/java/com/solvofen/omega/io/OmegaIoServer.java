/*
 * Wraps three native entry points (start, run, stop) behind a plugin config service whose public
 * methods return true only when the instance finished construction and the native call reports 1.
 * A static initializer first fills a five-entry message table, prints entries around loading a
 * native library named by the first two, and clears the shared arguments. checkConfig chains
 * start, run and stop, and reset restarts. Exceptions are passed to ExceptionMonitor and turned
 * into false.
 */
package com.solvofen.omega.io;

import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Shared.ExceptionMonitor;

public class OmegaIoServer implements IPluginConfigService {
    /**
     * Default constructor.
     */
    public OmegaIoServer() 
    {
        try {
            System.out.println(messages[4]);
            // Set only after the print succeeds; if construction throws, the flag stays false and
            // every operation returns false.
            initialized = true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public boolean start() 
    {
        try {
            if (!initialized)
                return false;
            // Only a native result of exactly 1 counts as success; any other value maps to false.
            int ret = start0();
            if (ret != 1)
                return false;
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public boolean stop() 
    {
        try {
            if (!initialized)
                return false;
            int ret = stop0();
            if (ret != 1)
                return false;
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public boolean checkConfig() 
    {
        try {
            if (!initialized)
                return false;
            try {
                // Runs start, run, stop in order; a failing step returns at once, so stop is
                // skipped when run fails.
                if (!start())
                    return false;
                if (!run())
                    return false;
                if (!stop())
                    return false;
                return true;
            }
            catch (Exception e) {
                // wrapException returns the same exception, so the outer catch records it
                // unchanged.
                throw wrapException(e);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public boolean reset() 
    {
        try {
            if (!initialized)
                return false;
            // The stop result is ignored, so a restart still attempts start when nothing was
            // running; reset reports start's result alone.
            stop();
            return start();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    public boolean run() 
    {
        try {
            if (!initialized)
                return false;
            int ret = run0();
            if (ret != 1)
                return false;
            return true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }
    }

    /**
     * Static natives are shared by all instances and resolve against the library loaded in the
     * static block.
     */
    private static native int start0() throws Exception;

    private static native int stop0() throws Exception;

    private static native int run0() throws Exception;

    /**
     * Shared by all instances; the setter stores the given array reference.
     */
    private static String[] arguments;

    public static void setArguments(String[] arguments) 
    {
        OmegaIoServer.arguments = arguments;
    }

    public static String[] getArguments() 
    {
        return OmegaIoServer.arguments;
    }

    private static Exception wrapException(Exception e) 
    {
        return e;
    }

    protected boolean initialized = false;

    /**
     * Entries 0 and 1 form the library name, 2 and 3 are printed around the load, and 4 is printed
     * by the constructor.
     */
    private static final String[] messages;

    // Decodes the message table, then loads the native library named by it.
    static 
    {
        int index = 0;
        int ch = 0;
        String[] decoded = new String[5];
        int counter = 0;
        String sourceCode = "";
        int sourceLen = sourceCode.length();
        int[] hashCodes = new int[] { 43, 85, 119, 127, 81, 106, 60 };
        int hashCodeCount = hashCodes.length;
        OmegaIoServer.setArguments(null);
        int key = 5;
        // Starts at -1 so the first increment reads from position 0.
        int i = -1;
        // XOR mask: 15 for the first source, 44 for the second
        int mask = 15;
        boolean secondSource = false;
        while (true)
        {
            i++;
            // The first chunk has the implicit length 5, e.g. positions 0 to 4; each later chunk
            // is preceded by one character holding its length.
            String sourceSub = sourceCode.substring(i, i + key);
            char[] chars = sourceSub.toCharArray(); for (index = 0; index < chars.length; index++) {
                ch = chars[index];
                // Each character is XORed with the mask and a hashCodes entry cycled by its
                // position in the chunk.
                ch ^= mask ^ hashCodes[(index % hashCodeCount)];
                chars[index] = (char)ch;
            }
            String deciphered = new String(chars);
            deciphered = deciphered.intern();
            decoded[(counter++)] = deciphered;
            i += key;
            if (i < sourceLen) {
                // The character after a chunk gives the next chunk's length; at the end, the
                // second source is switched to once before the loop breaks.
                key = sourceCode.charAt(i);
            }
            else if (secondSource) {
                break;
            }
            else
            {
                sourceCode = "";
                sourceLen = sourceCode.length();
                key = 52;
                i = -1;
                mask = 44;
                secondSource = true;
            }
        }
        messages = decoded;
        System.out.println(messages[2]);
        // If loading fails, the error escapes class initialization and the class cannot be used.
        System.loadLibrary(messages[0] + messages[1]);
        System.out.println(messages[3]);
    }
}
