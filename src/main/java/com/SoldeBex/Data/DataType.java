/*
 * Lists the column value types, each with a display name and a fixed byte size, and maps each type
 * to and from a numeric index and a name. Length is -9999 for Text and the two array types, whose
 * size varies.
 */
package com.SoldeBex.Data;

public enum DataType 
{
	Short    ("short",   2),
	Int      ("int",     4),
	Float    ("float",   4),
	Bool     ("bool",    1),
	Double   ("double",  8),
	Text     ("string",  -9999),
	FloatIBM ("float ibm", 4),
	Long     ("long",    8),
	IntArray ("intArray", -9999),
	FloatArray("floatArray",  -9999),
	Byte     ("byte",   1),
	Unknown  ("unknown", 4);
	
	public final int Length;
	public final String Description;
	
	DataType(String description, int byteCount)
	{
		Length = byteCount;
		Description = description;
	}
	
	/**
	 * Indices 8 and 9 are unused, and IntArray, FloatArray and Unknown have no index, so they give
	 * -1.
	 */
	public int getTypeIndex()
	{
		if (this.equals(Short))
			return 0;

		if (this.equals(Int))
			return 1;

		if (this.equals(Float))
			return 2;

		if (this.equals(Bool))
			return 3;

		if (this.equals(Double))
			return 4;

		if (this.equals(Text))
			return 5;

		if (this.equals(FloatIBM))
			return 6;

		if (this.equals(Long))
			return 7;
		
		if (this.equals(Byte))
			return 10;

		return -1;
	}
	
	/**
	 * Inverse of getTypeIndex: any index it does not produce, including 8, 9 and -1, gives null.
	 */
	public static DataType typeFromTypeIndex(int i)
	{
		if (i == 0)
			return DataType.Short;

		if (i == 1)
			return DataType.Int;

		if (i == 2)
			return DataType.Float;

		if (i == 3)
			return DataType.Bool;

		if (i == 4)
			return DataType.Double;

		if (i == 5)
			return DataType.Text;

		if (i == 6)
			return DataType.FloatIBM;

		if (i == 7)
			return DataType.Long;
		
		if (i == 10)
			return DataType.Byte;

		return null;
	}
	
	/**
	 * Matches a Description ignoring case, so "FLOAT IBM" gives FloatIBM. No match, or a null s
	 * whose exception is swallowed, falls back to Int rather than Unknown.
	 */
	public static DataType typeFromDescription(String s)
	{
		try
		{
			DataType [] arr = DataType.values();
			for (int n = 0; n < arr.length; n++)
			{
				if (s.equalsIgnoreCase(arr[n].Description))
					return arr[n];
			}
			
			if (s.equalsIgnoreCase("float"))
				return DataType.Float;
		}
		catch (Exception e) {}

		return DataType.Int;
	}
	
	/**
	 * Only Float and Double count here; FloatIBM does not.
	 */
	public static boolean floatingPointType(DataType t)
	{
		return (t == DataType.Float || t == DataType.Double);
	}
}
