package com.solvofen.omega.io;

import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Shared.ExceptionMonitor;

/**
 * Omega I/O server backed by native code.
 * Configures, starts, stops and runs the server.
 */
public class OmegaIoServer implements IPluginConfigService {
    /** Set to true after successful init, false if not initialized or init fails */
	protected boolean initialized = false;
	private static int state = 0;
	private static final String strings[];

	static {
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int dataLength = ""
				.length();
		int chunkLength = 11;
		int pos = -1;
		setState(0);
		// First block: each chunk is followed by the length of the next one
		if (dataLength > 0)
		do {
			pos++;
			decoded[count++] = decode(data.substring(pos, pos + chunkLength), 104);
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
			}
		} while (pos < dataLength);
		data = "";
		dataLength = ""
				.length();
		chunkLength = 74;
		pos = -1;
		// Second block, same layout with another key
		if (dataLength > 0)
		do {
			pos++;
			decoded[count++] = decode(data.substring(pos, pos + chunkLength), 21);
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
			}
		} while (pos < dataLength);
		strings = decoded;
		System.out.println(strings[3]);
		System.loadLibrary(strings[1] + strings[0]);
		System.out.println(strings[2]);
	}

	/**
	 * Decodes one obfuscated string chunk with the given key.
	 */
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 99;
					break;
				case 1:
					mask = 81;
					break;
				case 2:
					mask = 66;
					break;
				case 3:
					mask = 50;
					break;
				case 4:
					mask = 14;
					break;
				case 5:
					mask = 46;
					break;
				default:
					mask = 92;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/**
	 * Creates the server and marks it initialized.
	 */
	public OmegaIoServer() {
        try {
        	System.out.println(OmegaIoServer.strings[4]);
        	initialized = true;
        } catch (Exception e) {
        	ExceptionMonitor.add(e);
        }
	}

	/**
	 * Start the Omega I/O server.
	 * 
	 * @return true on success, false otherwise
	 */
	public boolean start() {
        try {
        	if (!initialized) {
        		return false;
        	}
        	if (start0() != 1) {  //validate
        		return false;
        	}
            return true;
        } catch (Exception e) {
        	ExceptionMonitor.add(e);
            return false;
        }
	}

	/**
	 * Stop the Omega I/O server.
	 * 
	 * @return true on success, false otherwise
	 */
	public boolean stop() {
        try {
        	if (!initialized) {
        		return false;
        	}
        	if (stop0() != 1) {  //validate
        		return false;
        	}
            return true;
        } catch (Exception e) {
        	ExceptionMonitor.add(e);
            return false;
        }
	}

	/**
     * Validates the configuration by starting, running and stopping the server.
     * 
     * @return true on success, false otherwise
     */
	public boolean checkConfig() {
        try {
        	if (!initialized) {
        		return false;
        	}
    		if (!start()) {
    			return false;
    		}
    		if (!run()) {
    			return false;
    		}
    		if (!stop()) {
    			return false;
    		}
    		return true;
        } catch (Exception e) {
        	ExceptionMonitor.add(e);
        	return false;
        }
	}

	/**
	 * Re-initialize the Omega I/O server: stop() then start().
	 * 
	 * @return result of start()
	 */
	public boolean reset() {
        try {
        	if (!initialized) {
        		return false;
        	}
        	stop();
        	return start();
        } catch (Exception e) {
        	ExceptionMonitor.add(e);
        	return false;
        }
	}

	/**
	 * Runs the server's native run step.
	 * 
	 * @return true on success, false otherwise
	 */
    public boolean run() {
        try {
        	if (!initialized) {
        		return false;
        	}
        	if (run0() != 1) {  //validate
        		return false;
        	}
            return true;
        } catch (Exception e) {
        	ExceptionMonitor.add(e);
            return false;
        }
    }

	private native static int start0() throws Exception;
	private native static int stop0() throws Exception;
	private native static int run0() throws Exception;

	/**
	 * Set state
	 * 
	 * @param s New state
	 */
	public static void setState (int s) {
		state = s;
	}

	/**
	 * Get state value
	 * 
	 * @return current State
	 */
	public static int getState () {
		return state;
	}

	/**
	 * Get event mask: 16 while the state is 0, else 0.
	 * 
	 * @return Event mask value.
	 */
	public static int getMask () {
		if (getState() == 0)
			return 16;
		else
			return 0;
	}

}
