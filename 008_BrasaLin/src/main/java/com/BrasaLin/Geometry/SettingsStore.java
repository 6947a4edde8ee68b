/*
 * Keeps a profile's settings in a ParameterTree that is saved to filePath, storing plain values
 * under the id plus valueSuffix and file paths under the id plus pathSuffix, with every put saving
 * the whole tree at once. getFilePath fills in a default path under basePath the first time an id
 * is missing. getAsciiFile uses that path to load and cache DataTableModel objects by id, and
 * flushAsciiFiles later writes them back. Errors go to ExceptionMonitor, and the caller gets a
 * fallback string or null instead of an exception.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.ASCII.DataTableModel;

import java.util.HashMap;

public class SettingsStore
{
	//Fields - Public - Keys
	public static String fileExtension;
	public static String fileNameSuffix;
	public static String rootKey;
	public static String pathSuffix;
	public static String valueSuffix;
	
	//Fields - Protected
	protected boolean initialized = false;
	protected String profileName;
	protected String basePath;
	
	protected String filePath;
	protected ParameterTree parameters = new ParameterTree();
	public HashMap<String,Table_Abstract> tablesByName = new HashMap<String,Table_Abstract>();
	protected HashMap<String,DataTableModel> asciiFilesByName = new HashMap<String,DataTableModel>();
	
	//Methods - Public
	public boolean isInitialized()
	{
		return this.initialized;
	}
	
	public String getProfileName()
	{
		return this.profileName;
	}
	
	public String getBasePath()
	{
		return this.basePath;
	}
	
	public ParameterTree getParameters()
	{
		return this.parameters;
	}
	
	public void saveParameters()
	{
		parameters.save(filePath);
	}
	
	public void putSetting(String id, String value)
	{
		try
		{
			// The suffix keeps value keys apart from path keys, so the same id can hold both a
			// setting and a file path without clashing.
			id += valueSuffix;
			parameters.string_put(id, value);
			// Each put rewrites the whole tree to filePath, so a batch of changes costs one save
			// per call.
			saveParameters();
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public String getSetting(String id)
	{
		try
		{
			id += valueSuffix;
			return parameters.string_get(id, strings[1]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return strings[4];
		}
	}
	
	public void putFileSetting(String id, String value)
	{
		try
		{
			id += pathSuffix;
			parameters.string_put(id, value);
			saveParameters();
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public String getFilePath(String id)
	{
		try
		{
			String key = id + pathSuffix;
			if(!parameters.string_exists(key))
			{
				// The default path is stored but not saved here, so it reaches disk only with a
				// later put or saveParameters.
				String path = basePath + "" + id + strings[3];
				parameters.string_put(key, path);
			}
			return parameters.string_get(key, strings[4]);
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
		
		return strings[4];
	}
	
	public DataTableModel getAsciiFile(String id)
	{
		try
		{
			// Each id is read from disk at most once, and later calls return the same cached model
			// with any edits made to it.
			if(!asciiFilesByName.containsKey(id))
			{
				DataTableModel file = new DataTableModel();
				String filePath = getFilePath(id);
				// When the file is absent the model stays empty, and clearing modified marks both
				// the loaded and the empty model as unchanged.
				if(Tools_FileSystem.exists_file(filePath)) {file.load(filePath);}
				file.modified = false;
				
				asciiFilesByName.put(id, file);
			}
			return asciiFilesByName.get(id);
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
		return null;
	}

	public void flushAsciiFiles()
	{
		try
		{
			// Every cached model is saved whatever its modified flag says; all keys are already
			// cached, so getAsciiFile does not add to the map during this loop.
			for(String key : asciiFilesByName.keySet())
			{
				DataTableModel file = this.getAsciiFile(key);
				file.save(this.getFilePath(key));
			}
		}
		catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	//Strings
	private static String[] stringTable;

	public static void setStringTable(String[] table) {
		stringTable = table;
	}
	
	public static String[] getStringTable() {
		return stringTable;
	}

	private static final String[] strings;
	
	//Decodes The String Table, Two Blocks Of Length-Prefixed Segments
	static
	{
		String[] decoded = new String[8];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 8;
		setStringTable(null);
		int position = -1;
		int key = 45;
		boolean lastBlock = false;
		while(true)
		{
			position++;
			// The first segment's length is preset, and each later segment is preceded by one char
			// holding its length, which the increment above skips.
			char[] chars = data.substring(position, position + segmentLength).toCharArray();
			for(int x = 0; x < chars.length; x++)
			{
				int mask;
				switch(x % 7)
				{
					case 0: mask = 9; break;
					case 1: mask = 9; break;
					case 2: mask = 14; break;
					case 3: mask = 78; break;
					case 4: mask = 92; break;
					case 5: mask = 88; break;
					default: mask = 19; break;
				}
				// The mask is picked by position modulo 7 and combined with the block key before
				// the XOR.
				chars[x] = (char)(chars[x] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			
			position += segmentLength;
			if(position < dataLength)
			{
				segmentLength = data.charAt(position);
				continue;
			}
			// The loop runs over a second block with its own key and first length, and count keeps
			// rising so that block fills the later slots.
			if(lastBlock) {break;}
			
			//Switch To Second Block
			data = "";
			dataLength = data.length();
			segmentLength = 8;
			position = -1;
			key = 49;
			lastBlock = true;
		}
		strings = decoded;
		// These public keys are assigned only here, once class initialization has built the table.
		fileExtension = strings[7];
		fileNameSuffix = strings[6];
		rootKey = strings[0];
		pathSuffix = strings[5];
		valueSuffix = strings[2];
	}
}
