/*
 * Exposes a native library's start, run and stop routines as a plugin configuration service that
 * reports success or failure as booleans. When the class loads, its static initializer builds a
 * five-entry message table from encoded text and loads a native library whose name comes from two
 * of those entries. The constructor marks the instance ready only after printing a message. Each
 * public lifecycle method returns false if the instance is not ready, if the native call returns
 * anything but 1, or if it catches an exception, which is first reported to ExceptionMonitor. The
 * int buffer is static, so every instance shares it.
 */
package com.solvofen.omega.io;

import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Shared.ExceptionMonitor;

public class OmegaIoServer implements IPluginConfigService
{
    /**
     * Every public method checks this first, so an instance whose constructor failed turns each
     * call into a plain false.
     */
    protected boolean ready;
    
    public OmegaIoServer() {
        this.ready = false;
        try {
            // The static initializer has already filled messages, so index 2 is available here.
            System.out.println(OmegaIoServer.messages[2]);
            this.ready = true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    @Override
    public boolean start() {
        try {
            if (!this.ready) {
                return false;
            }
            // Only a native result of exactly 1 counts as success; 0, negative or other values all
            // give false.
            final int r = start0();
            if (r != 1) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    @Override
    public boolean stop() {
        try {
            if (!this.ready) {
                return false;
            }
            final int r = stop0();
            if (r != 1) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    @Override
    public boolean checkConfig() {
        try {
            if (!this.ready) {
                return false;
            }
            // The calls run in the order start, run, stop, and the first failure returns at once,
            // so a failed run returns false without calling stop.
            if (!this.start()) {
                return false;
            }
            if (!this.run()) {
                return false;
            }
            if (!this.stop()) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    public boolean reset() {
        try {
            if (!this.ready) {
                return false;
            }
            // The result of stop is ignored, so start is still tried when stop fails, and reset
            // reports only whether start succeeded.
            this.stop();
            return this.start();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    public boolean run() {
        try {
            if (!this.ready) {
                return false;
            }
            final int r = run0();
            if (r != 1) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    private static native int start0() throws Exception;
    
    private static native int stop0() throws Exception;
    
    private static native int run0() throws Exception;
    
    /**
     * The array reference is shared by all instances and replaces whatever was stored before.
     */
    public static void setBuffer(final int[] buffer) {
        OmegaIoServer.buffer = buffer;
    }
    
    public static int[] getBuffer() {
        return OmegaIoServer.buffer;
    }
    
    private static Exception wrapException(final Exception exception) {
        return exception;
    }
    
    private static int[] buffer;
    private static final String[] messages;
    
    // Decodes the message table, then loads the native library.
    static {
        final String[] decodedMessages = new String[5];
        final int[] initialBuffer = new int[1];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 11;
        setBuffer(initialBuffer);
        int position = -1;
    // The first chunk has a fixed length of 11; after each chunk, the character at the next
    // position gives the next chunk's length, and the increment of position then skips that
    // character.
    decode:
        while (true) {
            int key = 93;
            ++position;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                for (int i = 0; i < chars.length; ++i) {
                    final int mask;
                    // The mask repeats every 7 characters, and each character is XORed with key ^
                    // mask, so applying the same step again would restore the input.
                    switch (i % 7) {
                        case 0:
                            mask = 124;
                            break;
                        case 1:
                            mask = 37;
                            break;
                        case 2:
                            mask = 117;
                            break;
                        case 3:
                            mask = 50;
                            break;
                        case 4:
                            mask = 120;
                            break;
                        case 5:
                            mask = 117;
                            break;
                        default:
                            mask = 18;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }
                final String decoded = new String(chars).intern();
                // Stage -1 handles the first data segment with key 93; when that segment ends, the
                // default branch switches to a second segment with an initial chunk length of 74,
                // key 25 and stage 0, and the end of that segment leaves the outer loop.
                switch (stage) {
                    case 0: {
                        // count runs across both segments, so together they must give at most five
                        // chunks, or the array store throws.
                        decodedMessages[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        break decode;
                    }
                    default: {
                        decodedMessages[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue decode;
                        }
                        data = "";
                        dataLength = data.length();
                        chunkLength = 74;
                        position = -1;
                        break;
                    }
                }
                key = 25;
                ++position;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        messages = decodedMessages;
        final String s = OmegaIoServer.messages[4];
        System.out.println(OmegaIoServer.messages[3]);
        // System.loadLibrary maps the joined name to the platform's library file name; if it
        // cannot be loaded, it throws UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary(s + OmegaIoServer.messages[0]);
        System.out.println(OmegaIoServer.messages[1]);
    }
}
