package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;

public class SegyImportSettings
{
	//Generic Settings
	public String		label;
	public String		lastDirectory;
	public String		lastFileName;
	public ArrayList<String>		filePaths;
	
	public Segy_Dictionary		dictionary;
	
	public boolean		sortByOffset;
	public boolean		skipFirstTrace;
	public int			channelLimit;
	public boolean		useHeaders;
	public boolean		keepRaw;
	
	public float		maxOffset;
	public float		sampleInterval;
	public boolean		useGeometry;
	
	//Import Settings
	public float		maxTime;
	public float		minTime;
	public boolean		autoPick;
	public float		stepSize;
	public float		stepCount;
	public boolean		flipSign;
	public int			firstTrace;		
	public int			maxSamples;		
	public boolean		trimHeaders;
	
	//Trace Manipulation
	public float		startDelay;
	public float		endDelay;
	public boolean		forceReload;
	
	public float			velocity;
	
	//Refraction Tables	
	private static RefractionContext[] refractionTables;
	
	//Grid Specifications
	public static class GridSpec
	{
		public int rows = 1;
		public int columns = 1;
		public int stepX = 1;
		public int stepY = 1;
		public String name = "";
		public String units = "";
		public String comment = "";
	}; //struct
	public ArrayList<GridSpec> headerFields = new ArrayList<GridSpec>();
	public int rows;
	public int columns;

	private static final String[] STRINGS;

	// Decodes the string table used by this class
	static
	{
		String[] decoded = new String[44];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		setRefractionTables(new RefractionContext[2]);
		char chunkLength = '\u0007';
		int position = -1;
		outer:
		while (true)
		{
			int key = 118;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true)
				{
					if (chars.length <= index)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\t';
								position = -1;
								break;
						}
						key = 92;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int salt;
					switch (index % 7)
					{
						case 0:
							salt = 79;
							break;
						case 1:
							salt = 33;
							break;
						case 2:
							salt = 69;
							break;
						case 3:
							salt = 7;
							break;
						case 4:
							salt = 88;
							break;
						case 5:
							salt = 84;
							break;
						default:
							salt = 77;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ salt));
					index++;
				}
			}
		}
	}

	/**
	 * Constructor
	 */
	public SegyImportSettings()
	{
		//Generic Settings
		lastDirectory = STRINGS[16];
		lastFileName = STRINGS[17];
		filePaths = null;
		
		dictionary = new Segy_Dictionary();
		
		sortByOffset = false;
		skipFirstTrace = false;
		channelLimit = 2;
		useHeaders = false;
		keepRaw = false;
		
		maxOffset = 2000.0f;
		sampleInterval = 4.0f;
		useGeometry = false;
		
		// Import Settings
		RefractionContext[] refractionTables = SegyImportSettings.getRefractionTables();			
		maxTime = 5000.0f;
		minTime = 200.0f;
		autoPick = false;
		stepSize = 100.0f;
		stepCount = 10.0f;
		flipSign = false;
		firstTrace = 0;
		maxSamples = 50_000;
		trimHeaders = false;
		
		// Trace manipulation
		startDelay = 0.0f;
		endDelay = 50_000.0f;
		forceReload = false;	
		
		velocity = 25.0f;
		rows = 0;
		columns = 0;
		
		if (refractionTables == null)
		{
			RefractionContext.report("");
		}//if
	}//SegyImportSettings
	
	/**
	 * Reads the settings from the parameter tree.
	 * @param par
	 */
	public void readParameters(ParameterTree par)
	{
		try
		{
			label = par.string_get(STRINGS[4], STRINGS[28]);
			lastDirectory = par.string_get(STRINGS[33], STRINGS[32]);
			lastFileName = par.string_get(STRINGS[42], STRINGS[32]);
			filePaths = par.stringList_get(STRINGS[26]);
			String dictionaryFileName = par.string_get(STRINGS[15], STRINGS[32]);
			dictionary.setOpenFileName(dictionaryFileName);
			
			velocity = (float) par.double_get(STRINGS[34], 25.0);
			maxOffset = (float) par.double_get(STRINGS[25], 1000.0);
			sampleInterval = (float) par.double_get(STRINGS[30], 4.0);
			maxTime = (float) par.double_get(STRINGS[27], 5_000.0);
			minTime = (float) par.double_get(STRINGS[29], 300.0);
			stepSize = (float) par.double_get(STRINGS[10], 10.0);
			stepCount = (float) par.double_get(STRINGS[9], 10.0);
			startDelay = (float) par.double_get(STRINGS[11], 0.0);
			endDelay = (float) par.double_get(STRINGS[18], 10_000.0);
			
			forceReload = par.bool_get(STRINGS[23], false);
			useHeaders = par.bool_get(STRINGS[20], true);
			keepRaw = par.bool_get(STRINGS[39], false);
			useGeometry = par.bool_get(STRINGS[38], false);
			autoPick = par.bool_get(STRINGS[21], false);
			trimHeaders = par.bool_get(STRINGS[35], false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//readParameters
	
	/**
	 * Writes the settings to the parameter tree.
	 * @param par
	 */
	public void writeParameters(ParameterTree par)
	{
		try
		{
			try
			{
				par.string_put(STRINGS[1], label);
				par.string_put(STRINGS[36], lastDirectory);
				par.string_put(STRINGS[8], lastFileName);
				if (filePaths != null)
				{
					par.stringList_put(STRINGS[5], filePaths);
				}//if
			}
			catch (Exception ex)
			{
				throw ex;
			}
			
			par.string_put(STRINGS[40], dictionary.getFileName());
			
			par.double_put(STRINGS[6], velocity);
			par.double_put(STRINGS[0], maxOffset);
			par.double_put(STRINGS[43], sampleInterval);
			par.double_put(STRINGS[3], maxTime);
			par.double_put(STRINGS[41], minTime);
			par.double_put(STRINGS[31], stepSize);
			par.double_put(STRINGS[14], stepCount);
			par.double_put(STRINGS[7], startDelay);
			par.double_put(STRINGS[19], endDelay);
			
			par.bool_put(STRINGS[13], forceReload);
			par.bool_put(STRINGS[37], useHeaders);
			par.bool_put(STRINGS[12], keepRaw);
			par.bool_put(STRINGS[22], useGeometry);
			par.bool_put(STRINGS[24], autoPick);
			par.bool_put(STRINGS[2], trimHeaders);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}//writeParameters
	
	/**
	 * @param tables
	 */
	public static void setRefractionTables(RefractionContext[] tables)
	{
		refractionTables = tables;
	}
	
	/**
	 * @return the shared refraction tables
	 */
	public static RefractionContext[] getRefractionTables()
	{
		return refractionTables;
	}

}//class
