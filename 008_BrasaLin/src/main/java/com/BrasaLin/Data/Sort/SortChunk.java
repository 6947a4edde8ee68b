/*
 * Holds one sort-index entry, an (inline, crossline) bin with a record count and a record
 * position, and moves it to and from a RandomAccessFile. The reading constructor checks the tag,
 * then the version, then reads the fields, in the same order writeTo writes them. So a record
 * written by writeTo at one position can be read back from that same position.
 */
package com.BrasaLin.Data.Sort;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;

/**
 * Index entry for one (inline, crossline) bin in the sort index file.
 * Binary format per chunk:
 *   magic(4) + version(4) + inline(4) + crossline(4) + sampleCount(4) + fileOffset(8) = 28 bytes
 */
public class SortChunk
{
	/**
	 * Written first by writeTo and compared first when reading, so any other leading int stops the
	 * read.
	 */
	protected int formatTag = 9101444;
	public int inline;
	public int crossline;
	public int sampleCount = 0;
	/**
	 * SortLoader treats this as a record index, not a byte position. It seeks to fileOffset *
	 * recordSize and reads sampleCount records, so fileOffset 3 with a recordSize of 1040 starts
	 * at byte 3120.
	 */
	public long fileOffset = -9999;


	public SortChunk(int inline, int crossline)
	{
		this.inline = inline;
		this.crossline = crossline;
	}


	/**
	 * Reads from the file's current pointer. On success the pointer moves 28 bytes. On a bad tag,
	 * a bad version or a short file, the error is added to ExceptionMonitor and rethrown, and the
	 * pointer is left after whatever was already read.
	 */
	public SortChunk(RandomAccessFile _raf_index) throws Exception
	{
		try
		{
			try { int t = _raf_index.readInt(); if (t != formatTag) throw new Exception(strings[0]); }
			catch(Exception e) { throw e; }

			int version = -9999;
			try { version = _raf_index.readInt(); }
			catch(Exception e) { throw e; }

			try
			{
				// Only version 1000 is understood; any other value throws before the fields are
				// read.
				if (version == 1000)
				{
					inline = _raf_index.readInt();
					crossline = _raf_index.readInt();
					sampleCount = _raf_index.readInt();
					fileOffset = _raf_index.readLong();
				}
				else throw new Exception(strings[1]);
			}
			catch(Exception e) { throw e; }
		}
		catch(Exception e) { ExceptionMonitor.add(e); throw e; }
	}


	/**
	 * Writes at the current file pointer and always uses version 1000, so the reading constructor
	 * accepts the result.
	 */
	public void writeTo(RandomAccessFile _raf_index) throws Exception
	{
		int version = 1000;
		try
		{
			_raf_index.writeInt(formatTag);
			_raf_index.writeInt(version);

			if (version == 1000)
			{
				_raf_index.writeInt(inline);
				_raf_index.writeInt(crossline);
				_raf_index.writeInt(sampleCount);
				_raf_index.writeLong(fileOffset);
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); throw e; }
	}



	/**
	 * Message texts for the reading constructor's exceptions, built once by the static block
	 * below.
	 */
	private static final String[] strings;
	static
	{
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0010';
		int position = -1;
		while (true)
		{
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int mask;
				switch (k % 7)
				{
					case 0: mask = 26; break;
					case 1: mask = 106; break;
					case 2: mask = 127; break;
					case 3: mask = 17; break;
					case 4: mask = 43; break;
					case 5: mask = 14; break;
					default: mask = 57; break;
				}
				chars[k] = (char)(chars[k] ^ (112 ^ mask));
			}
			decoded[count++] = new String(chars).intern();

			// ..... Each following chunk length is stored in front of the chunk
			if ((position += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			break;
		}
		strings = decoded;
	}
}
