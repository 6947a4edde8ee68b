package com.solvofen.omega.io;

import com.SoldeBex.Plugins.IPluginConfigService;
import com.SoldeBex.Shared.ExceptionMonitor;

public class OmegaIoServer implements IPluginConfigService {
	
	protected boolean initialized = false;
	private static boolean disabled;
		
	private static native int start0() throws Exception;
	
	private static native int stop0() throws Exception;
	
	private static native int run0() throws Exception;

	public OmegaIoServer(){
		try {
			System.out.println(messages[4]);
			initialized = true;
		} catch (Exception e) {
    		ExceptionMonitor.add(e);
		}
	}
	
	public boolean start() {
		try {
			if (!initialized)
				return false;
			
			int k = start0();
			if (k != 1)
				return false;
			
			return true;
		} catch (Exception e) {
    		ExceptionMonitor.add(e);
    		return false;
		} finally {
		}
	}

	public boolean stop() {
		try {
			if (!initialized)
				return false;
			
			int k = stop0();
			
			if (k != 1)
				return false;
			
			return true;
		} catch (Exception e) {
    		ExceptionMonitor.add(e);
    		return false;
		} finally {
		}
	}

	public boolean checkConfig() {
		try {
			if (!initialized)
				return false;
			
			if (!start())
				return false;

			if (!run())
				return false;

			if (!stop())
				return false;
			
			return true;
		} catch (Exception e) {
    		ExceptionMonitor.add(e);
    		return false;
		} finally {
		}
	}

	public boolean reset() {
		try {
			if (!initialized)
				return false;
			
			stop();
			return start();
		} catch (Exception e) {
    		ExceptionMonitor.add(e);
    		return false;
		} finally {
		}
	}

	public boolean run() {
		try {
			if (!initialized)
				return false;
			
			int k = run0();
			if (k != 1)
				return false;

			return true;
		} catch (Exception e) {
    		ExceptionMonitor.add(e);
    		return false;
		} finally {
		}
	}

	public static void setDisabled(boolean _disabled) {
		disabled = _disabled;
	}
	
	public static boolean isDisabled() {
		return disabled;
	}

	public static boolean isEnabled() {
		if (!isDisabled()) {
			return true;
		}
		return false;
	}
	
	private static Exception unwrap(Exception e){
		return e;
	}
	
	private static final String[] messages;
	
	// Decodes the message table (length-prefixed XOR-encoded chunks), then loads the native library.
	static{
		String[] strings = new String[5];
		int k = 0;
		String data = "";
		int len = data.length();
		setDisabled( true );
		int j = 11;
		int i = -1;
		mainSwitch: while( true ){
			int key = 102;
			i++;
			String temp = data.substring(i, i + j);
			int switchChoice = -1;
			while( true ){
				char[] buffer = temp.toCharArray();
				for( int pos = 0; pos < buffer.length; pos++ ){
					int xORvalue;
					switch( pos % 7 ){
					case 0 :
						xORvalue = 1;
						break;
					case 1 :
						xORvalue = 61;
						break;
					case 2 :
						xORvalue = 41;
						break;
					case 3 :
						xORvalue = 67;
						break;
					case 4 :
						xORvalue = 38;
						break;
					case 5 :
						xORvalue = 55;
						break;
					default :
						xORvalue = 2;
						break;
					}
					buffer[pos] = (char) ( buffer[pos] ^ ( key ^ xORvalue ) );
				}
				String item2use = new String(buffer).intern();
				switch( switchChoice ){
				case 0 :
					// second list
					strings[k++] = item2use;
					if( (i += j) < len ){
						j = data.charAt(i);
						break;
					}
					messages = strings;
					System.out.println(messages[3]);
					System.loadLibrary(messages[2] + messages[0]);
					System.out.println(messages[1]);
					break mainSwitch;
				default :
					// first list
					strings[k++] = item2use;
					if( (i += j) < len ){
						j = data.charAt(i);
						continue mainSwitch;
					}
					data = "";
					len = data.length();
					j = 74;
					i = -1;
					break;
				}
				key = 72;
				i++;
				temp = data.substring(i, i + j);
				switchChoice = 0;
			}
		}
	}

}
