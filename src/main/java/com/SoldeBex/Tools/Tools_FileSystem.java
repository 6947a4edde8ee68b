/*
 * Reads and writes text files and a family of binary array files, and lists, copies and deletes
 * files and directories. Each binary save method writes a header made of a type-specific magic
 * number, the version 1000 and the array's dimensions, then packs the elements row-major into the
 * buffer from ByteBuffer_Shared.buffer and writes them in one call. The matching read method
 * checks the magic number and version, then decodes the same layout. The RandomAccessFile variants
 * neither open nor close the file and leave its position just after the block, so blocks can be
 * chained and must be read back in the order written; the String variants open the file, call them
 * and close it. Errors go to ExceptionMonitor; the binary array methods also rethrow, while the
 * text and listing helpers return an empty list, "", null, false or 0 instead.
 */
package com.SoldeBex.Tools;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

public class Tools_FileSystem
{
	/**
	 * Writes each string followed by the platform line separator, replacing any existing file and
	 * using FileWriter's default charset. Errors are logged but not rethrown, so the caller cannot
	 * tell a failed save from a successful one.
	 */
	public static void saveAscii(String fileName, ArrayList<String> arr)
	{
		try
		{
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			for (String s : arr)
			{
				writer.write(s);
				writer.newLine();
			}
			writer.close();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Returns the lines in order with their terminators removed, the inverse of saveAscii. Any
	 * failure, including a missing file, is logged and yields an empty list, the same result as an
	 * empty file.
	 */
	public static ArrayList<String> readAscii(String fileName)
	{
		try
		{
		    ArrayList<String> arr = new ArrayList<String>();
		    BufferedReader br = new BufferedReader(new FileReader(fileName));
		    // readLine returns null only at end of stream, and a final terminator does not produce
		    // an extra empty entry, so saveAscii output reads back to the same list unless an
		    // entry itself contained a line break.
		    String line = br.readLine();
		    while (line != null)
		    {
		    	arr.add(line);
		        line = br.readLine();
		    }
		    br.close();
		    return arr;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * A missing file is not an error: it yields an all-false array of defNumX by defNumY. An
	 * existing file must start with a saveArray_Bool2D block; otherwise the exception is logged
	 * and rethrown.
	 */
	public static boolean[][] readArray_Bool2D(String fileName, int defNumX, int defNumY) throws Exception
	{
		try
		{
			if (!exists_file(fileName))
			{
				return new boolean[defNumX][defNumY];
			}
			// The file is opened read-only, so a read-only file can be read as well.
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			boolean[][] arr = readArray_Bool2D(file);
			file.close();
			return arr;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * A missing file yields a zero-filled defNumX by defNumY array. An existing file must start
	 * with a block written by saveArray_Float2D.
	 */
	public static float[][] readArray_Float2D(String fileName, int defNumX, int defNumY) throws Exception
	{
		try
		{
			if (!exists_file(fileName))
			{
				return new float[defNumX][defNumY];
			}
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			float[][] arr = readArray_Float2D(file);
			file.close();
			return arr;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writes five ints (magic, version, d1, d2, d3) and then d1*d2*d3 elements row-major, each
	 * narrowed to a 4-byte float. For a 2x3x4 array that is 20 header bytes plus 4*24 = 96 payload
	 * bytes, 116 bytes in total.
	 */
	public static void saveArray_Double3D(RandomAccessFile file, double[][][] array) throws Exception
	{
		try
		{
			int magic = 6221551;
			int version = 1000;
			
			int d1 = array.length;
			// Only the lengths of the first row and the first plane are recorded, so the array
			// must be rectangular: a shorter later row throws while packing, and the excess of a
			// longer row is dropped. An empty outer array throws here.
			int d2 = array[0].length;
			int d3 = array[0][0].length;
			int num = d1 * d2 * d3;
			
			// The whole payload is packed before anything is written, so an exception during
			// packing leaves the file untouched.
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);
			
			int off = 0;
			for (int n = 0; n < d1; ++n)
			{
				for (int m = 0; m < d2; ++m)
				{
					for (int k = 0; k < d3; ++k)
					{
						buff.putFloat(off, (float)array[n][m][k]);
						off += 4;
					}
				}
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			// version is a local constant of 1000, so this block always runs; every reader rejects
			// any other version.
			if (version == 1000)
			{
				file.writeInt(d1);
				file.writeInt(d2);
				file.writeInt(d3);
				file.write(buff.array(), 0, 4 * num);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads the layout written by saveArray_Double3D. Because it uses the same magic number as the
	 * Float3D pair, blocks from either writer are accepted. Each stored float widens back to
	 * double, so values keep only float precision.
	 */
	public static double[][][] readArray_Double3D(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 6221551)
			{
				throw new Exception("magic != 6221551");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int d1 = file.readInt();
			int d2 = file.readInt();
			int d3 = file.readInt();
			// The dimensions come straight from the header. A negative value throws
			// NegativeArraySizeException, which is logged and rethrown.
			double[][][] array = new double[d1][d2][d3];
			
			int num = d1 * d2 * d3;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);
			file.read(buff.array(), 0, 4 * num);
			
			// The offsets follow the same n, m, k nesting as the writer, so element [n][m][k] sits
			// at 4*((n*d2+m)*d3+k). With d2=3 and d3=4, element [1][2][3] is at 4*23 = 92.
			int off = 0;
			for (int n = 0; n < d1; ++n)
			{
				for (int m = 0; m < d2; ++m)
				{
					for (int k = 0; k < d3; ++k)
					{
						array[n][m][k] = buff.getFloat(off);
						off += 4;
					}
				}
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writes the same five-int header and 4-byte float payload as saveArray_Double3D, with no
	 * narrowing. The shared magic number makes the two 3D formats interchangeable.
	 */
	public static void saveArray_Float3D(RandomAccessFile file, float[][][] array) throws Exception
	{
		try
		{
			int magic = 6221551;
			int version = 1000;
			
			int d1 = array.length;
			int d2 = array[0].length;
			int d3 = array[0][0].length;
			int num = d1 * d2 * d3;

			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);

			int off = 0;
			for (int n = 0; n < d1; ++n)
			{
				for (int m = 0; m < d2; ++m)
				{
					for (int k = 0; k < d3; ++k)
					{
						buff.putFloat(off, array[n][m][k]);
						off += 4;
					}
				}
			}

			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(d1);
				file.writeInt(d2);
				file.writeInt(d3);
				file.write(buff.array(), 0, 4 * num);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Inverse of saveArray_Float3D. It throws, after logging, when the first int is not the 3D
	 * magic number or the version is not 1000.
	 */
	public static float[][][] readArray_Float3D(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 6221551)
			{
				throw new Exception("magic != 6221551");
			}

			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}

			int d1 = file.readInt();
			int d2 = file.readInt();
			int d3 = file.readInt();
			float[][][] array = new float[d1][d2][d3];

			int num = d1 * d2 * d3;

			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);
			file.read(buff.array(), 0, 4 * num);

			int off = 0;
			for (int n = 0; n < d1; ++n)
			{
				for (int m = 0; m < d2; ++m)
				{
					for (int k = 0; k < d3; ++k)
					{
						array[n][m][k] = buff.getFloat(off);
						off += 4;
					}
				}
			}

			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads a 2D float block: magic, version, d1 and d2, then d1*d2 4-byte floats row-major. A 3x4
	 * block is 16 header bytes plus 48 payload bytes. Its magic number differs from the 3D one, so
	 * a 3D block is rejected here.
	 */
	public static float[][] readArray_Float2D(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 6001551)
			{
				throw new Exception("magic != 6001551");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int d1 = file.readInt();
			int d2 = file.readInt();
			float[][] array = new float[d1][d2];
			
			int num = d1 * d2;

			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);
			file.read(buff.array(), 0, 4 * num);

			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					array[n][m] = buff.getFloat(off);
					off += 4;
				}
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads a saveArray_Bool2D block with one byte per cell, where any nonzero byte counts as
	 * true, not only 1. A 2x3 block is 16 header bytes plus 6 payload bytes.
	 */
	public static boolean[][] readArray_Bool2D(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 4567876)
			{
				throw new Exception("magic != 4567876");
			}

			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}

			int d1 = file.readInt();
			int d2 = file.readInt();
			boolean[][] array = new boolean[d1][d2];
			
			int num = d1 * d2;

			ByteBuffer buff = ByteBuffer_Shared.buffer(0, num);
			file.read(buff.array(), 0, num);

			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					array[n][m] = (buff.get(off) != 0);
					off++;
				}
			}

			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writes magic, version and count, then the first count ints at 4 bytes each. count may be
	 * smaller than array.length, so a partly filled array can be saved; a count above the length
	 * throws while packing, before anything is written. With count 5 the block is 12 + 20 = 32
	 * bytes.
	 */
	public static void saveArray_Int(RandomAccessFile file, int[] array, int count) throws Exception
	{
		try
		{
			int magic = 9007333;
			int version = 1000;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * count);
			
			int off = 0;
			for (int n = 0; n < count; n++)
			{
				buff.putInt(off, array[n]);
				off += 4;
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(count);
				file.write(buff.array(), 0, 4 * count);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Inverse of saveArray_Int. The returned array's length is the stored count, not the length of
	 * the array that was saved.
	 */
	public static int[] readArray_Int(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 9007333)
			{
				throw new Exception("magic != 9007333");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int count = file.readInt();
			int[] array = new int[count];
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * count);
			file.read(buff.array(), 0, 4 * count);

			int off = 0;
			for (int n = 0; n < count; n++)
			{
				array[n] = buff.getInt(off);
				off += 4;
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * "rw" mode creates the file if needed but does not truncate it. Saving a shorter array over a
	 * longer old file leaves stale bytes after the payload, which the reader ignores because it
	 * stops at the stored count. Every element of array is saved.
	 */
	public static void saveArray_Float(String fileName, float[] array) throws Exception
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			
			saveArray_Float(file, array, array.length);

			file.close();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writes a 1D float block: magic, version and count, then count 4-byte floats. The count rules
	 * are the same as for saveArray_Int.
	 */
	public static void saveArray_Float(RandomAccessFile file, float[] array, int count) throws Exception
	{
		try
		{
			int magic = 4545227;
			int version = 1000;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * count);
			
			int off = 0;
			for (int n = 0; n < count; n++)
			{
				buff.putFloat(off, array[n]);
				off += 4;
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(count);
				file.write(buff.array(), 0, 4 * count);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Opens the file read-only and reads the 1D float block at its start. Unlike the 2D file
	 * readers, a missing file here is an error, which is logged and rethrown.
	 */
	public static float[] readArray_Float(String fileName) throws Exception
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			float[] arr = readArray_Float(file);
			file.close();
			return arr;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Inverse of saveArray_Float(RandomAccessFile, float[], int): reads 4*count bytes after the
	 * three header ints.
	 */
	public static float[] readArray_Float(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 4545227)
			{
				throw new Exception("magic != 4545227");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int count = file.readInt();
			float[] array = new float[count];
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * count);
			file.read(buff.array(), 0, 4 * count);

			int off = 0;
			for (int n = 0; n < count; n++)
			{
				array[n] = buff.getFloat(off);
				off += 4;
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writes a 1D long block with 8 bytes per element. With count 3 that is 12 header bytes plus
	 * 24 payload bytes.
	 */
	public static void saveArray_Long(RandomAccessFile file, long[] array, int count) throws Exception
	{
		try
		{
			int magic = 43534534;
			int version = 1000;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * count);
			
			int off = 0;
			for (int n = 0; n < count; n++)
			{
				buff.putLong(off, array[n]);
				off += 8;
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(count);
				file.write(buff.array(), 0, 8 * count);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Inverse of saveArray_Long: reads 8*count bytes after magic, version and count.
	 */
	public static long[] readArray_Long(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 43534534)
			{
				throw new Exception("magic != 43534534");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int count = file.readInt();
			long[] array = new long[count];
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * count);
			file.read(buff.array(), 0, 8 * count);

			int off = 0;
			for (int n = 0; n < count; n++)
			{
				array[n] = buff.getLong(off);
				off += 8;
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writes a 1D double block with 8 bytes per element. Full double precision is kept, unlike the
	 * 3D double format.
	 */
	public static void saveArray_Double(RandomAccessFile file, double[] array, int count) throws Exception
	{
		try
		{
			int magic = 78934289;
			int version = 1000;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * count);
			
			int off = 0;
			for (int n = 0; n < count; n++)
			{
				buff.putDouble(off, array[n]);
				off += 8;
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(count);
				file.write(buff.array(), 0, 8 * count);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Inverse of saveArray_Double: reads 8*count bytes and decodes them in the order they were
	 * packed.
	 */
	public static double[] readArray_Double(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 78934289)
			{
				throw new Exception("magic != 78934289");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int count = file.readInt();
			double[] array = new double[count];
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * count);
			file.read(buff.array(), 0, 8 * count);

			int off = 0;
			for (int n = 0; n < count; n++)
			{
				array[n] = buff.getDouble(off);
				off += 8;
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads a 2D double block (magic, version, d1, d2, then 8-byte doubles row-major), the inverse
	 * of saveArray_Double2D.
	 */
	public static double[][] readArray_Double2D(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 33331551)
			{
				throw new Exception("magic != 33331551");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int d1 = file.readInt();
			int d2 = file.readInt();
			double[][] array = new double[d1][d2];
			
			int num = d1 * d2;

			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * num);
			file.read(buff.array(), 0, 8 * num);

			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					array[n][m] = buff.getDouble(off);
					off += 8;
				}
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Like the other 2D writers, it takes the column count from row 0, so every row must have that
	 * length. A 2x2 array gives 16 header bytes plus 32 payload bytes.
	 */
	public static void saveArray_Double2D(RandomAccessFile file, double[][] array) throws Exception
	{
		try
		{
			int magic = 33331551;
			int version = 1000;
			
			int d1 = array.length;
			int d2 = array[0].length;
			int num = d1 * d2;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * num);
			
			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					buff.putDouble(off, array[n][m]);
					off += 8;
				}
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(d1);
				file.writeInt(d2);
				file.write(buff.array(), 0, 8 * num);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Opens the file in "rw" mode, without truncation, and writes one Bool2D block at its start;
	 * this is the file that readArray_Bool2D(String, int, int) reads.
	 */
	public static void saveArray_Bool2D(String fileName, boolean[][] array) throws Exception
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			saveArray_Bool2D(file, array);
			file.close();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Each cell becomes one byte, 1 for true and 0 for false, so a 2D boolean block is about eight
	 * times smaller than the int form.
	 */
	public static void saveArray_Bool2D(RandomAccessFile file, boolean[][] array) throws Exception
	{
		try
		{
			int magic = 4567876;
			int version = 1000;
			
			int d1 = array.length;
			int d2 = array[0].length;
			int num = d1 * d2;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, num);
			
			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					if (array[n][m])
					{
						buff.put(off, (byte)1);
					}
					else
					{
						buff.put(off, (byte)0);
					}
					off++;
				}
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(d1);
				file.writeInt(d2);
				file.write(buff.array(), 0, num);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * File counterpart of readArray_Float2D(String, int, int). It uses the same "rw" mode, which
	 * does not truncate an existing file.
	 */
	public static void saveArray_Float2D(String fileName, float[][] array) throws Exception
	{
		try
		{
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			saveArray_Float2D(file, array);
			file.close();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writes a 2D float block with 4 bytes per cell, row-major after the four header ints.
	 */
	public static void saveArray_Float2D(RandomAccessFile file, float[][] array) throws Exception
	{
		try
		{
			int magic = 6001551;
			int version = 1000;
			
			int d1 = array.length;
			int d2 = array[0].length;
			int num = d1 * d2;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);
			
			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					buff.putFloat(off, array[n][m]);
					off += 4;
				}
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(d1);
				file.writeInt(d2);
				file.write(buff.array(), 0, 4 * num);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads a 2D int block; d1=2 and d2=3 give 24 payload bytes after the 16 header bytes.
	 */
	public static int[][] readArray_Int2D(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 4437823)
			{
				throw new Exception("magic != 4437823");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int d1 = file.readInt();
			int d2 = file.readInt();
			int[][] array = new int[d1][d2];
			
			int num = d1 * d2;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);
			file.read(buff.array(), 0, 4 * num);
			
			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					array[n][m] = buff.getInt(off);
					off += 4;
				}
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writer for readArray_Int2D. Row 0 fixes the column count, and an empty outer array throws.
	 */
	public static void saveArray_Int2D(RandomAccessFile file, int[][] array) throws Exception
	{
		try
		{
			int magic = 4437823;
			int version = 1000;
			
			int d1 = array.length;
			int d2 = array[0].length;
			int num = d1 * d2;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 4 * num);
			
			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					buff.putInt(off, array[n][m]);
					off += 4;
				}
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(d1);
				file.writeInt(d2);
				file.write(buff.array(), 0, 4 * num);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Reads a 2D long block with 8 bytes per cell, the inverse of saveArray_Long2D.
	 */
	public static long[][] readArray_Long2D(RandomAccessFile file) throws Exception
	{
		try
		{
			int magic = file.readInt();
			if (magic != 86565865)
			{
				throw new Exception("magic != 86565865");
			}
			
			int version = file.readInt();
			if (version != 1000)
			{
				throw new Exception("Bad version");
			}
			
			int d1 = file.readInt();
			int d2 = file.readInt();
			long[][] array = new long[d1][d2];
			
			int num = d1 * d2;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * num);
			file.read(buff.array(), 0, 8 * num);
			
			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					array[n][m] = buff.getLong(off);
					off += 8;
				}
			}
			
			return array;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Writer for readArray_Long2D; a 2x3 array gives 16 header bytes plus 48 payload bytes.
	 */
	public static void saveArray_Long2D(RandomAccessFile file, long[][] array) throws Exception
	{
		try
		{
			int magic = 86565865;
			int version = 1000;
			
			int d1 = array.length;
			int d2 = array[0].length;
			int num = d1 * d2;
			
			ByteBuffer buff = ByteBuffer_Shared.buffer(0, 8 * num);
			
			int off = 0;
			for (int n = 0; n < d1; n++)
			{
				for (int m = 0; m < d2; m++)
				{
					buff.putLong(off, array[n][m]);
					off += 8;
				}
			}
			
			file.writeInt(magic);
			file.writeInt(version);
			if (version == 1000)
			{
				file.writeInt(d1);
				file.writeInt(d2);
				file.write(buff.array(), 0, 8 * num);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * The regex matches each run of one or more backslashes, and each run becomes a single slash,
	 * so "a\\b\c" becomes "a/b/c". Forward slashes that are already there are left as they are,
	 * doubled ones included.
	 */
	public static String convertToUnixFileName(String fileName)
	{
		return fileName.replaceAll("\\\\+", "/");
	}
	
	/**
	 * Copies every regular file, names starting with a period included, then recurses into each
	 * subdirectory by name, joining paths with "/". The source must be an existing directory; the
	 * target and any missing parents are created with mkdirs. copyFile logs and swallows its own
	 * errors, so one failed file does not stop the copy, but a bad source or a target that cannot
	 * be created throws.
	 */
	public static void copyDirectoryRecursive(String fromFullPath, String toFullPath) throws Exception
	{
		try
		{
			if (!exists_path(fromFullPath))
			{
				throw new Exception("source path invalid");
			}
			
			if (!exists_path(toFullPath))
			{
				File f = new File(toFullPath);
				f.mkdirs();
			}
			// Checking again after mkdirs catches both a failed creation and a target that exists
			// as a regular file.
			if (!exists_path(toFullPath))
			{
				throw new Exception("target path invalid");
			}
			
			ArrayList<String> fromFileList = files(fromFullPath, false, true);
			for (String fileName : fromFileList)
			{
				String s1 = fromFullPath + "/" + fileName;
				String s2 = toFullPath + "/" + fileName;
				copyFile(s1, s2);
			}
			
			ArrayList<String> fromPathList = subdirectories(fromFullPath, false);
			for (String pathName : fromPathList)
			{
				copyDirectoryRecursive(fromFullPath + "/" + pathName, toFullPath + "/" + pathName);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Copies fromPath/subdirName into toPath/subdirName, creating the target through
	 * confirmSubDirectoryExists, then recurses with the copied directory as the new parent. It
	 * never throws: a failure is logged inside the call where it happens, which ends that branch
	 * while sibling subdirectories are still processed.
	 */
	public static void copySubdirectory(String fromPath, String toPath, String subdirName)
	{
		try
		{
			String fromFullPath = fromPath + "/" + subdirName;
			String toFullPath = confirmSubDirectoryExists(toPath, subdirName);
			
			ArrayList<String> fromFileList = files(fromFullPath, false, true);
			for (String fileName : fromFileList)
			{
				String s1 = fromFullPath + "/" + fileName;
				String s2 = toFullPath + "/" + fileName;
				copyFile(s1, s2);
			}
			
			ArrayList<String> fromPathList = subdirectories(fromFullPath, false);
			for (String pathName : fromPathList)
			{
				copySubdirectory(fromFullPath, toFullPath, pathName);
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Returns parentDirectory + "/" + subDirName and creates that directory with mkdirs when it is
	 * not already one. A parent shorter than two characters, such as "C", or an empty subDirName
	 * is rejected. A path that exists as a regular file makes mkdirs fail, so the method throws.
	 * Errors are printed to standard error and rethrown, not sent to ExceptionMonitor.
	 */
	public static String confirmSubDirectoryExists(String parentDirectory, String subDirName) throws Exception
	{
		try
		{
			if ((parentDirectory == null) || (subDirName == null))
			{
				throw new Exception("path names invalid");
			}
			
			if ((parentDirectory.length() < 2) || (subDirName.length() < 1))
			{
				throw new Exception("path names not long enough");
			}
			
			String path = parentDirectory + "/" + subDirName;
			if (exists_path(path))
			{
				return path;
			}
			
			File f = new File(path);
			if (!f.mkdirs())
			{
				throw new Exception("Failed to create sub directory");
			}
			return path;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Returns the last name component, "c.txt" for "/a/b/c.txt", taken from the string alone
	 * without touching the disk.
	 */
	public static String getObjectName(String fullPath)
	{
		try
		{
			File f = new File(fullPath);
			return f.getName();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return fullPath;
	}
	
	/**
	 * Lists only the directories directly under path, as names or absolute paths, sorted with
	 * Collections.sort in case-sensitive String order. A missing path, a regular file or a failed
	 * listing gives an empty list.
	 */
	public static ArrayList<String> subdirectories(String path, boolean fullPath)
	{
		try
		{
			ArrayList<String> list = new ArrayList<String>();
			
			File f = new File(path);
			if (!f.exists())
			{
				return list;
			}
			
			if (!f.isDirectory())
			{
				return list;
			}
			
			// listFiles returns null when the directory cannot be listed, hence the check.
			File[] files = f.listFiles();
			if (files == null)
			{
				return list;
			}
			
			for (File temp : files)
			{
				if (temp.isDirectory())
				{
					if (fullPath)
					{
						list.add(temp.getAbsolutePath());
					}
					else
					{
						list.add(temp.getName());
					}
				}
			}
			
			Collections.sort(list);
			
			return list;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Lists regular files directly under path and skips names starting with "." unless
	 * okToStartWithPeriod is true. Unlike subdirectories, the result is not sorted, so its order
	 * is whatever listFiles returns.
	 */
	public static ArrayList<String> files(String path, boolean fullPath, boolean okToStartWithPeriod)
	{
		try
		{
			ArrayList<String> list = new ArrayList<String>();
	
			File f = new File(path);
			if (!f.exists())
			{
				return list;
			}
			
			if (!f.isDirectory())
			{
				return list;
			}
			
			File[] files = f.listFiles();
			if (files == null)
			{
				return list;
			}
	
			for (File temp : files)
			{
				String name = temp.getName();
				
				boolean startsWithPeriod = (name.startsWith("."));
				
				boolean periodOK = (okToStartWithPeriod) || (!startsWithPeriod);
				
				if ((periodOK) && (temp.isFile()))
				{
					if (fullPath)
					{
						list.add(temp.getAbsolutePath());
					}
					else
					{
						list.add(temp.getName());
					}
				}
			}
	
			return list;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Gives the same result as the three-argument files with okToStartWithPeriod true: every
	 * regular file, dot files included, unsorted.
	 */
	public static ArrayList<String> files(String path, boolean fullPath)
	{
		try
		{
			ArrayList<String> list = new ArrayList<String>();
	
			File f = new File(path);
			if (!f.exists())
			{
				return list;
			}
			
			if (!f.isDirectory())
			{
				return list;
			}
			
			File[] files = f.listFiles();
			if (files == null)
			{
				return list;
			}
	
			for (File temp : files)
			{
				if (temp.isFile())
				{
					if (fullPath)
					{
						list.add(temp.getAbsolutePath());
					}
					else
					{
						list.add(temp.getName());
					}
				}
			}
	
			return list;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Delegates with removeSuffix false, so the names keep their suffix.
	 */
	public static ArrayList<String> files(String path, String suffix, boolean fullPath)
	{
		try
		{
			return files(path, suffix, fullPath, false);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Keeps regular files whose name ends with suffix, compared case-sensitively. removeSuffix
	 * applies only to the name-only form; full paths always keep the suffix.
	 */
	public static ArrayList<String> files(String path, String suffix, boolean fullPath, boolean removeSuffix)
	{
		try
		{
			ArrayList<String> list = new ArrayList<String>();
			
			File f = new File(path);
			if (!f.exists())
			{
				return list;
			}
			
			if (!f.isDirectory())
			{
				return list;
			}
			
			File[] files = f.listFiles();
			if (files == null)
			{
				return list;
			}
			
			for (File temp : files)
			{
				if (temp.isFile())
				{
					if (temp.getName().endsWith(suffix))
					{
						if (fullPath)
						{
							list.add(temp.getAbsolutePath());
						}
						else
						{
							String name = temp.getName();
							if (removeSuffix)
							{
								// Since endsWith succeeded, lastIndexOf finds the trailing match,
								// so "data.bin.bin" with suffix ".bin" becomes "data.bin".
								int index = name.lastIndexOf(suffix);
								name = name.substring(0, index);
							}
							
							list.add(name);
						}
					}
				}
			}
			
			return list;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Searches path for fileName, ignoring case, and then, if recursive, searches subdirectories
	 * depth-first in sorted order; the first match wins. It returns path + "/" + the name as
	 * spelled on disk, or "" when nothing matches. Hidden files are included.
	 */
	public static String findFile(String fileName, String path, boolean recursive)
	{
		try
		{
			ArrayList<String> files = files(path, false, true);
			for (String s : files)
			{
				if (s.equalsIgnoreCase(fileName))
				{
					return path + "/" + s;
				}
			}
			
			if (recursive)
			{
				ArrayList<String> subPaths = subdirectories(path, true);
				for (String subPath : subPaths)
				{
					String subFile = findFile(fileName, subPath, true);
					// A subdirectory that has no match returns "", so the length check moves the
					// search on to the next subdirectory.
					if ((subFile != null) && (subFile.length() > 2))
					{
						return subFile;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return "";
	}
	
	/**
	 * Returns an existing directory unchanged and, for an existing file, its parent's absolute
	 * path; anything else gives "". A bare relative name such as "x.txt" has no parent component
	 * in its File, so it also gives "".
	 */
	public static String getOwningPath(String fileName)
	{
		try
		{
			if (exists_path(fileName))
			{
				return fileName;
			}
			
			if (!exists_file(fileName))
			{
				return "";
			}
			
			File file = new File(fileName);
			File parent = file.getParentFile();
			if (parent == null)
			{
				return "";
			}
			
			return parent.getAbsolutePath();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
		return "";
	}
	
	/**
	 * Handles only existing directories and returns the parent's absolute path. A missing path or
	 * a regular file gives null, and so does a path with no parent component, such as a root.
	 */
	public static String parentPath(String path)
	{
		try
		{
			if (!exists_path(path))
			{
				return null;
			}
			
			File f = new File(path);
			
			File p = f.getParentFile();
			if (p == null)
			{
				return null;
			}
			return p.getAbsolutePath();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}
	
	/**
	 * True only when path names an existing directory; null gives false.
	 */
	public static boolean exists_path(String path)
	{
		try
		{
			if (path == null)
			{
				return false;
			}
			
			File f = new File(path);
			
			return ((f.exists()) && (f.isDirectory()));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	
	/**
	 * True only for an existing regular file; directories and null give false.
	 */
	public static boolean exists_file(String fileName)
	{
		try
		{
			if (fileName == null)
			{
				return false;
			}
			
			File f = new File(fileName);
			
			return ((f.exists()) && (f.isFile()));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return false;
	}
	
	/**
	 * Returns the size in bytes of an existing regular file. Null, missing paths and directories
	 * all give 0, the same as an empty file.
	 */
	public static long length(String fileName)
	{
		try
		{
			if (fileName == null)
			{
				return 0L;
			}
			
			File f = new File(fileName);
			
			if ((!f.exists()) || (!f.isFile()))
			{
				return 0L;
			}
			return f.length();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		
		return 0L;
	}
	
	/**
	 * Missing files and directories are ignored. The result of delete is not checked, so the
	 * method returns normally whether or not the file was removed.
	 */
	public static void deleteFile(String fileName) throws Exception
	{
		try
		{
			if (!exists_file(fileName))
			{
				return;
			}
			
			File f = new File(fileName);
			f.delete();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Deletes depth-first, contents before the directory, because File.delete removes a directory
	 * only when it is empty. A regular file has a null listing and is deleted directly. The return
	 * value is only that of deleting path itself, and it is false for a missing path.
	 */
	public static boolean deletePath(File path) throws Exception
	{
		try
		{
			boolean subDeleted = true;
			if (path.exists())
			{
				File[] files = path.listFiles();
				for (int i = 0; (files != null) && (i < files.length); ++i)
				{
					if (files[i].isDirectory())
					{
						subDeleted = (subDeleted) && (deletePath(files[i]));
					}
					else
					{
						subDeleted = (subDeleted) && (files[i].delete());
					}
				}
			}
			
			boolean deleted = path.delete();
			return deleted;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Null is ignored, and the boolean from deletePath is dropped, so a missing path passes
	 * without notice.
	 */
	public static void deletePathIfExists(String path) throws Exception
	{
		try
		{
			if (path == null) return;
			deletePath(new File(path));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	
	/**
	 * Copies the classpath resource "resources/" + file, found through the current thread's
	 * context class loader, into a new temp file in 5120-byte chunks; the temp file is marked for
	 * deletion when the JVM exits. A name with no period makes substring throw, and that exception
	 * is not an IOException, so it leaves this method.
	 */
	public static File createTempFileFromResource(String file)
	{
		int BUFFER_SIZE = 5120;
		File tFile = null;
		try
		{
			InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("resources/" + file);
			if (in == null)
			{
				throw new IOException("resource not found: " + file);
			}
			// The part before the last period becomes the prefix and the rest, period included,
			// the suffix: "map.dat" gives "map" and ".dat". File.createTempFile rejects a prefix
			// shorter than three characters with IllegalArgumentException, which is not caught
			// here.
			tFile = File.createTempFile(file.substring(0, file.lastIndexOf(".")), file.substring(file.lastIndexOf("."), file.length()));
			tFile.deleteOnExit();
			OutputStream out = new FileOutputStream(tFile);
			try
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				
				int n = 0;
				while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1)
				{
					out.write(buffer, 0, n);
				}
				out.flush();
			}
			finally
			{
				// Each stream is closed in its own try, so a failure closing the output still lets
				// the input close.
				try
				{
					out.close();
				}
				catch (IOException ex)
				{
					ExceptionMonitor.add(ex);
				}
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					ExceptionMonitor.add(ex);
				}
			}
		}
		catch (IOException ex)
		{
			ExceptionMonitor.add(ex);
		}
		// This is null when the resource is missing or the temp file could not be created. After a failed copy, the
		// returned file may hold partial data.
		return tFile;
	}
	
	/**
	 * Copies from to to and replaces an existing target; a missing source returns without doing
	 * anything. The target's parent directory must already exist. Exceptions are logged but not
	 * rethrown despite the throws clause, so callers such as copyDirectoryRecursive carry on after
	 * a failed copy.
	 */
	public static void copyFile(String from, String to) throws Exception
	{
		try
		{
			if (!exists_file(from)) return;
			
			Path source = Paths.get(from);
			Path target = Paths.get(to);
			Files.copy(source, target, new StandardCopyOption[] { StandardCopyOption.REPLACE_EXISTING });
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
