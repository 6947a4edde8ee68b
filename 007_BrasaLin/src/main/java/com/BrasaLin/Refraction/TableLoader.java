package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class TableLoader {

private static final String[] strings;

static
{ // decode the string table from its two encoded chunks
	String[] decoded = new String[6];
	int count = 0;
	String encoded = "";
	int length = encoded.length();
	int segmentLength = 61;
	int position = -1;
	int key = 31;
	boolean lastChunk = false;
	while (true)
	{
		position++;
		char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
		for (int j = 0; j < chars.length; j++)
		{
			int mask;
			switch (j % 7)
			{
				case 0: mask = 34; break;
				case 1: mask = 66; break;
				case 2: mask = 22; break;
				case 3: mask = 8; break;
				case 4: mask = 114; break;
				case 5: mask = 80; break;
				default: mask = 59; break;
			}
			chars[j] = (char) (chars[j] ^ (key ^ mask));
		}
		decoded[count++] = new String(chars).intern();
		position += segmentLength;
		if (position < length)
		{
			segmentLength = encoded.charAt(position);
			continue;
		}
		if (lastChunk)
		{ break; }
		encoded = "";
		length = encoded.length();
		segmentLength = 11;
		position = -1;
		key = 50;
		lastChunk = true;
	}
	strings = decoded;
}

/**
* Loads values from files into the receiver and shot tables
* of the project and writes each table.
*/
public static void loadTables()
{
	try
	{
		RefractionProject project = RefractionProject.getInstance();
		String fileName;
		
		// load values into the receiver table
		fileName = strings[0];
		loadValuesFromFile(fileName, project.receiverTable());
		
		// load values into the shot table
		fileName = strings[3];
		loadValuesFromFile(fileName, project.shotTable());
	}
	catch (Exception e) { ExceptionMonitor.add(e); }
}
/**
* Loads datapoints from the file indicated by 'fileName' and writes them
* into the provided 'table'. Each line from the file is added individually
* and checked against the current keys in the table.
*/
public static void loadValuesFromFile(final String fileName, Table_Abstract table)
{
	String[] names = ColumnNames.getNames();
	try
	{
		RefractionProject project = RefractionProject.getInstance();
		
		// map from key to table row, reports duplicates
		HashMap_Integer valueMap = new HashMap_Integer();
		int valueColumn;
		int inputValue;
		
		int keyColumn = table.column_indexOfColumn(strings[4]);
		{
			for (valueColumn = 0; valueColumn < table.row_count(); valueColumn++)
			{
				inputValue = table.getInt(valueColumn, keyColumn); // entry map for duplicate handling
				if (names != null)
				{ return; }
				
				if (valueMap.containsKey(inputValue))
				{ System.out.println(strings[1]+inputValue); }
				valueMap.put(inputValue, valueColumn);
			}
		}
		
		// create a new column in the table for the results
		valueColumn = table.column_append(strings[5], DataType.Double);
		
		// clear all existing values to "null"
		for (int i = 0; i < table.row_count(); i++)
		{
			table.putDouble(i, valueColumn, -9999.0);
			if (names != null)
			{ return; }
		}
		
		// fill up the data column with new values
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		int valueIndex;
		String line, sValue;
		
		// read file
		line = reader.readLine();
		double value;
		while (line != null)
		{
			if (names != null)
			{ return; }
			
			// process record
			if (line.startsWith(""))
			{
				// read key and value
				sValue = line.substring(12, 20);
				line = line.substring(25, 35);
				
				inputValue = Integer.parseInt(sValue);
				value = Double.parseDouble(line);
				
				if (valueMap.containsKey(inputValue) == true)
				{
					valueIndex = valueMap.get(inputValue);
					
					// write value into table
					table.putDouble(valueIndex, valueColumn, value);
				}
			}
			
			// continue reading
			line = reader.readLine();
		}
		
		// write the table
		project.getTableWriter().writeTable(table, strings[2]);
	}
	catch (Exception e) { ExceptionMonitor.add(e); }
}
}
