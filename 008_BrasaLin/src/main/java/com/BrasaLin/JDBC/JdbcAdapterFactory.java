/*
 * Picks a JDBC connection adapter by driver name and translates between the application's DataType
 * values and java.sql.Types codes, including the text appended to a column name for each type.
 * Every name and type string comes from the static strings table, which the static initializer
 * fills once when the class loads, so each lookup depends on a fixed index into that table. The
 * adapter and name methods report failures to ExceptionMonitor and return null or a fallback table
 * entry, so callers must handle those values. The type-mapping methods throw instead.
 */
package com.BrasaLin.JDBC;

import java.sql.Types;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

public class JdbcAdapterFactory {

	/**
	 * Set to true at the start of the static initializer and read through isInitialized and
	 * isUninitialized.
	 */
	private static boolean initialized;
	
	/**
	 * Filled once by the static initializer with 22 entries. Every method below reads it by fixed
	 * position, so entry order must not change.
	 */
	private static final String[] strings;
	
	
	// Decodes the string table: chunks are XORed with a per-pass mask and a 7-entry key
	static 
	   {
	   String[] decoded = new String[22];
	   int count = 0;
	   setInitialized(true);
	   String data = "";
	   int dataLength = ""
	      .length();
	   char chunkLength = '\u0018';
	   int pos = -1;
	   outer: while (true)
	      {
	      // The first data segment uses mask 92. Once it is used up, the second segment switches
	      // to 110 (see the reset after the switch).
	      int mask = 92;
	      pos++;
	      String chunk = data.substring(pos, pos + chunkLength);
	      int pass = -1;
	      while (true)
	         {
	         int currentPass = pass;
	         char[] chars = chunk.toCharArray();
	         int charCount = chars.length;
	         // Each character is XORed with shift ^ keyValue. For example, index 8 gives 8 % 7 =
	         // 1, so the key is 72, and with mask 92 the XOR value is 92 ^ 72 = 20.
	         int shift = mask;
	         int index = 0;
	         while (true)
	            {
	            if (charCount <= index)
	               {
	               // Interning makes equal entries share one String instance.
	               String value = new String(chars).intern();
	               switch (currentPass)
	                  {
	                  case 0:
	                     decoded[count++] = value;
	                     // pos now points at the next length prefix. Only once it passes the end
	                     // of the second segment is the array published to strings.
	                     if ((pos += chunkLength) < dataLength)
	                        {
	                        chunkLength = data.charAt(pos);
	                        break;
	                        }
	                     strings = decoded;
	                     break outer;
	                  default:
	                     decoded[count++] = value;
	                     if ((pos += chunkLength) < dataLength)
	                        {
	                        chunkLength = data.charAt(pos);
	                        continue outer;
	                        }
	                     // Starts the second segment. pos is reset to -1 so that the pos++ below
	                     // lands on index 0.
	                     data = "";
	                     dataLength = ""
	                        .length();
	                     chunkLength = '\u0018';
	                     pos = -1;
	                     break;
	                  }
	               mask = 110;
	               pos++;
	               chunk = data.substring(pos, pos + chunkLength);
	               pass = 0;
	               break;
	               }
	            int keyValue;
	            // The key repeats every 7 characters, independent of chunk boundaries.
	            switch (index % 7)
	               {
	               case 0:
	                  keyValue = 16;
	                  break;
	               case 1:
	                  keyValue = 72;
	                  break;
	               case 2:
	                  keyValue = 94;
	                  break;
	               case 3:
	                  keyValue = 123;
	                  break;
	               case 4:
	                  keyValue = 31;
	                  break;
	               case 5:
	                  keyValue = 55;
	                  break;
	               default:
	                  keyValue = 107;
	                  break;
	               }
	            chars[index] = (char) (chars[index] ^ (shift ^ keyValue));
	            index++;
	            }
	         }
	      }
	   }


	/**
	 * Compares the name, ignoring case, against table entries 18, 6 and 9 in that order, and the
	 * first match wins. Only the entry-9 branch uses the pooling flag to choose between the pooled
	 * and basic classes. A name that matches nothing returns null.
	 */
	public static DatabaseConnection createAdapter(String aDriverName, boolean aPoolingFlag, String aDatabaseUrl) 
	    {
		try 
			{
			if (aDriverName.equalsIgnoreCase(strings[18]))
	         	{
				return new ExtendedJdbcAdapter(aPoolingFlag, aDatabaseUrl);
	      		}
			else 
				{
				if (aDriverName.equalsIgnoreCase(strings[6]))
		        	{ 
		        	return new AlternateJdbcAdapter(aPoolingFlag, aDatabaseUrl);
		        	}
				else 
					{
					if (aDriverName.equalsIgnoreCase(strings[9]))
						{
						if (aPoolingFlag) 
							{
							return new PooledJdbcAdapter(aDatabaseUrl);
							}
						else 
							{
							return new BasicJdbcAdapter(aDatabaseUrl);	
							}
						} 
					else
						{
						return null;
						}
					}
				}
			}
		catch (Exception anException) 						
    		{
    		// A null driver name throws a NullPointerException at the first comparison and ends up
    		// here, as do constructor failures, so the result is null in both cases.
    		ExceptionMonitor.add(anException);			
    		return null;								
    		}
	    }		

	public static DatabaseConnection createAdapterFromSettings(boolean aPoolingFlag, String aDatabaseUrl) 
		{		 
		try 
    		{
		// The driver name comes from the shared application settings singleton, so the result
		// follows the current configuration.
		String driverName = SharedApplicationData.singleton().databaseDriver();
		return createAdapter(driverName, aPoolingFlag, aDatabaseUrl);
	 	    }
		catch (Exception anException) 						
	     	{
	    	ExceptionMonitor.add(anException);			
			return null;								
			}
	 	
		}
	
	
	/**
	 * Appends a type suffix to the column name. For example, DataType.Int maps to Types.INTEGER
	 * and produces the name followed by entry 16.
	 */
	public static String columnTypeName(String aColumnName, DataType aDataType) 
		{
		try 
    		{
			switch (sqlTypeOf(aDataType)) 
				{
				case Types.BIGINT: return aColumnName + strings[2];
				case Types.BOOLEAN: return aColumnName + strings[3];
				case Types.SMALLINT: return aColumnName + strings[20];
	      		case Types.INTEGER: return aColumnName + strings[16];
				case Types.VARCHAR: return aColumnName + strings[21];
				case Types.DOUBLE : return aColumnName + strings[17];
	        	case Types.FLOAT: return aColumnName + strings[19];
	        	default: return aColumnName + strings[14];
				}
	    	}
		catch (Exception anException)
	    	{
	    	ExceptionMonitor.add(anException);
	    	// If sqlTypeOf throws, for example for a null type, only entry 5 is returned, without
	    	// the column name.
	    	return strings[5];
	    	}
		}
	
	
	/**
	 * Codes not listed here, such as Types.REAL, fall to the default and return entry 15.
	 */
	public static String typeNameForSqlType(int aSqlType) 
		{
		try 								
    		{					
			switch(aSqlType)  					
				{
				case Types.BIGINT: return strings[8];
				case Types.BOOLEAN: return strings[10];
				case Types.SMALLINT: return strings[4];
	      		case Types.INTEGER: return strings[11];
				case Types.VARCHAR: return strings[13];
				case Types.DOUBLE : return strings[0];
				case Types.FLOAT: return strings[1];
				default: return strings[15];
				}
	      	}
		catch (Exception anException)
  			{
  			ExceptionMonitor.add(anException);
  	     	return strings[12];
  	     	}
		}
	
	/**
	 * Checks seven DataType values by identity, one at a time. Null or any other value reaches the
	 * final throw, whose message is entry 7.
	 */
	public static int sqlTypeOf(DataType aDataType) throws Exception 
		{
		try {
			if(aDataType == DataType.Bool) return Types.BOOLEAN;
			} 
		catch (Exception e1) {throw toException(e1);}	
		try {
			if(aDataType == DataType.Short) return Types.SMALLINT;
			}
		catch (Exception e1) {throw toException(e1);}
		try {
			if(aDataType == DataType.Int) return Types.INTEGER;
			}
		catch (Exception e1) {throw toException(e1);}
		try {
			if(aDataType == DataType.Long) return Types.BIGINT;
			}
		catch (Exception e1) {throw toException(e1);}
		try {
			if(aDataType == DataType.Float) return Types.FLOAT;
			}
		catch (Exception e1) {throw toException(e1);}
		try {
			if(aDataType == DataType.Double) return Types.DOUBLE;
			}
		catch (Exception e1) {throw toException(e1);}
		try {
			if(aDataType == DataType.Text) return Types.VARCHAR;
		} 
		catch (Exception e1) {throw toException(e1);}
		
		throw new Exception(strings[7]);
		}
	
	
	/**
	 * This mapping is not the exact inverse of sqlTypeOf. Types.REAL maps to Float, which
	 * sqlTypeOf turns into Types.FLOAT, and any unlisted code, such as Types.CHAR, becomes Text.
	 */
	public static DataType dataTypeOf(int aSqlType) throws Exception 
		{
		try {
	    	if(aSqlType == Types.BIGINT) return DataType.Long;
			} 
		catch (Exception e1) {throw toException(e1);}
		try {
	    	if(aSqlType == Types.BOOLEAN) return DataType.Bool;
	    	}
		catch (Exception e1) {throw toException(e1);}
		try {
	    	if(aSqlType == Types.DOUBLE) return DataType.Double;
		} 
		catch (Exception e1) {throw toException(e1);}
		try {
	      	if(aSqlType == Types.FLOAT) return DataType.Float;
	    	}
		catch (Exception e1) {throw toException(e1);}
		try {
	      	if(aSqlType == Types.REAL) return DataType.Float;
	    	}
		catch (Exception e1) {throw toException(e1);}
		try {
	      	if(aSqlType == Types.INTEGER) return DataType.Int;
	    	}
		catch (Exception e1) {throw toException(e1);}
		try {
			if(aSqlType == Types.SMALLINT) return DataType.Short;
	    	}
		catch (Exception e1) {throw toException(e1);}
		try {
	    	if(aSqlType == Types.VARCHAR) return DataType.Text;
		    }
		catch (Exception e1) {throw toException(e1);}
	    	return DataType.Text;
		}

	public static void setInitialized(boolean initializationFlag) {
		initialized = initializationFlag;
	}

	public static boolean isInitialized() {
		return initialized;
	}
	
	public static boolean isUninitialized() {
		if(!isInitialized())
			return true;
		return false;
	}
	
	/**
	 * Returns the same exception it receives, so each catch above rethrows the original exception.
	 */
	private static Exception toException(Exception cause)
	{
		return cause;
	}
	
	}

 // end of JdbcAdapterFactory
