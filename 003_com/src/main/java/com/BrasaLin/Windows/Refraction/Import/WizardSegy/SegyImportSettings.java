package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class SegyImportSettings
{
	private static String pendingValue;
	private static final String[] stringTable;

	public ArrayList<Record> records;
	public String pathName;
	public String primaryKey;
	public String secondaryKey;
	public ArrayList<String> fileNames;
	public Segy_Dictionary dictionary;
	public boolean changed;
	public boolean applied;
	public int mode;
	public boolean autoDetect;
	public boolean overrideTiming;
	public float recordLength;
	public float sampleInterval;
	public boolean useOffsetRange;
	public float offsetMax;
	public float offsetMin;
	public boolean useGainRange;
	public float gainMax;
	public float gainMin;
	public boolean useTraceRange;
	public int firstTrace;
	public int lastTrace;
	public boolean useValueRange;
	public float valueMin;
	public float valueMax;
	public boolean useSpacing;
	public float spacing;
	public int selectedIndex;
	public int scrollIndex;

	public SegyImportSettings()
	{
		String pending = getPendingValue();

		this.records = new ArrayList<>();
		this.primaryKey = SegyImportSettings.stringTable[25];
		this.secondaryKey = SegyImportSettings.stringTable[22];
		this.fileNames = null;
		this.dictionary = new Segy_Dictionary();
		this.changed = false;
		this.applied = false;
		this.mode = 2;
		this.autoDetect = false;
		this.overrideTiming = false;
		this.recordLength = 2000.0F;
		this.sampleInterval = 4.0F;
		this.useOffsetRange = false;
		this.offsetMax = 5000.0F;
		this.offsetMin = 200F;
		this.useGainRange = false;
		this.gainMax = 100F;
		this.gainMin = 10F;
		this.useTraceRange = false;
		this.firstTrace = 0;
		this.lastTrace = 50000;
		this.useValueRange = false;
		this.valueMin = 0.0F;
		this.valueMax = 50000F;
		this.useSpacing = false;
		this.spacing = 25F;
		this.selectedIndex = 0;
		this.scrollIndex = 0;

		if( pending != null )
			com.BrasaLin.Refraction.RefractionContext.validate( new com.BrasaLin.Refraction.RefractionContext[1] );
	}

	public void load( ParameterTree tree )
	{
		try
		{
			this.pathName = tree.string_get( SegyImportSettings.stringTable[33], SegyImportSettings.stringTable[37] );
			this.primaryKey = tree.string_get( SegyImportSettings.stringTable[35], SegyImportSettings.stringTable[43] );
			this.secondaryKey = tree.string_get( SegyImportSettings.stringTable[1], SegyImportSettings.stringTable[43] );
			this.fileNames = tree.stringList_get( SegyImportSettings.stringTable[6] );
			String fileName = tree.string_get( SegyImportSettings.stringTable[41], SegyImportSettings.stringTable[43] );
			this.dictionary.setOpenFileName( fileName );
			this.spacing = (float)tree.double_get( SegyImportSettings.stringTable[20], 25.0D );
			this.recordLength = (float)tree.double_get( SegyImportSettings.stringTable[39], 1000.0D );
			this.sampleInterval = (float)tree.double_get( SegyImportSettings.stringTable[30], 4.0D );
			this.offsetMax = (float)tree.double_get( SegyImportSettings.stringTable[5], 5000.0D );
			this.offsetMin = (float)tree.double_get( SegyImportSettings.stringTable[31], 300.0D );
			this.gainMax = (float)tree.double_get( SegyImportSettings.stringTable[13], 10.0D );
			this.gainMin = (float)tree.double_get( SegyImportSettings.stringTable[10], 10.0D );
			this.valueMin = (float)tree.double_get( SegyImportSettings.stringTable[27], 0.0D );
			this.valueMax = (float)tree.double_get( SegyImportSettings.stringTable[8], 10000.0D );
			this.useSpacing = tree.bool_get( SegyImportSettings.stringTable[3], false );
			this.autoDetect = tree.bool_get( SegyImportSettings.stringTable[23], true );
			this.overrideTiming = tree.bool_get( SegyImportSettings.stringTable[9], false );
			this.useOffsetRange = tree.bool_get( SegyImportSettings.stringTable[28], false );
			this.useGainRange = tree.bool_get( SegyImportSettings.stringTable[7], false );
			this.useValueRange = tree.bool_get( SegyImportSettings.stringTable[42], false );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	public void save( ParameterTree param )
	{
		try
		{
			try
			{
				param.string_put( SegyImportSettings.stringTable[12], this.pathName );
				param.string_put( SegyImportSettings.stringTable[32], this.primaryKey );
				param.string_put( SegyImportSettings.stringTable[4], this.secondaryKey );

				if( this.fileNames != null )
					param.stringList_put( SegyImportSettings.stringTable[24], this.fileNames );
			}
			catch( Exception e )
			{
				throw wrapException( e );
			}

			param.string_put( SegyImportSettings.stringTable[19], this.dictionary.getFileName() );
			param.double_put( SegyImportSettings.stringTable[11], this.spacing );
			param.double_put( SegyImportSettings.stringTable[40], this.recordLength );
			param.double_put( SegyImportSettings.stringTable[29], this.sampleInterval );
			param.double_put( SegyImportSettings.stringTable[38], this.offsetMax );
			param.double_put( SegyImportSettings.stringTable[2], this.offsetMin );
			param.double_put( SegyImportSettings.stringTable[0], this.gainMax );
			param.double_put( SegyImportSettings.stringTable[17], this.gainMin );
			param.double_put( SegyImportSettings.stringTable[14], this.valueMin );
			param.double_put( SegyImportSettings.stringTable[21], this.valueMax );
			param.bool_put( SegyImportSettings.stringTable[18], this.useSpacing );
			param.bool_put( SegyImportSettings.stringTable[34], this.autoDetect );
			param.bool_put( SegyImportSettings.stringTable[16], this.overrideTiming );
			param.bool_put( SegyImportSettings.stringTable[26], this.useOffsetRange );
			param.bool_put( SegyImportSettings.stringTable[15], this.useGainRange );
			param.bool_put( SegyImportSettings.stringTable[36], this.useValueRange );
		}
		catch( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}

	public static void setPendingValue( String s )
	{
		pendingValue = s;
	}

	public static String getPendingValue()
	{
		return pendingValue;
	}

	private static Exception wrapException( Exception exception )
	{
		return exception;
	}

	public static class Record
	{
		public int start;
		public int end;
		public int increment;
		public int repeat;
		public String name;
		public String description;
		public String source;

		public Record()
		{
			this.start = 1;
			this.end = 1;
			this.increment = 1;
			this.repeat = 1;
			this.name = "";
			this.description = "";
			this.source = "";
		}
	}

	// Decodes the string table from two length-prefixed encoded parts
	static
	{
		String[] table = new String[44];
		int stringIndex = 0;
		String s = "";
		int length = "".length();
		setPendingValue( null );
		char c = '\u000B';
		int position = -1;
		int key = 98;
		boolean secondPart = false;

		while( true )
		{
			position++;
			String segment = s.substring( position, position + c );
			char[] chars = segment.toCharArray();
			for( int i = 0; i < chars.length; i++ )
			{
				char currentChar = chars[i];
				int xorValue;
				switch( i % 7 )
				{
				case 0:
					xorValue = 36;
					break;
				case 1:
					xorValue = 102;
					break;
				case 2:
					xorValue = 40;
					break;
				case 3:
					xorValue = 47;
					break;
				case 4:
					xorValue = 94;
					break;
				case 5:
					xorValue = 107;
					break;
				default:
					xorValue = 40;
					break;
				}
				chars[i] = (char)(currentChar ^ (key ^ xorValue));
			}

			table[stringIndex++] = new String( chars ).intern();
			position += c;
			if( position < length )
			{
				c = s.charAt( position );
				continue;
			}

			if( secondPart )
			{
				stringTable = table;
				break;
			}

			s = "";
			length = "".length();
			c = '\u000B';
			position = -1;
			key = 39;
			secondPart = true;
		}
	}
}
