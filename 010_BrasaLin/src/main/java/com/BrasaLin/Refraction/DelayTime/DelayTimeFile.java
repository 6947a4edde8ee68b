/*
 * Holds the header values and sample blocks of a delay-time file and reads and writes single
 * blocks through a RandomAccessFile. Each block on disk starts with a magic number and a format
 * tag, followed by index, version, start time, an optional scale and the samples. A block's sample
 * count is not stored on disk but taken from the enclosing file's sampleCount, so that field must
 * be set before any block is read.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DelayTimeFile
{
    /**
     * Written as the first int of every block and checked on read; changing it makes previously
     * written blocks fail with the first table message.
     */
    protected int fileMagic = 2770071;
    
    protected double startValue;
    protected double endValue;
    protected double timeStep;
    protected int sampleCount;
    protected int channelCount;

    protected HashMap_Integers<DataBlock> blocksByIndex = new HashMap_Integers<DataBlock>();
    protected HashMap_Integers<DataBlock> blocksByKey = new HashMap_Integers<DataBlock>();

    protected float[] samples = new float[10];
    protected ArrayList<DataSeries> series = new ArrayList<DataSeries>();

    protected Ensemble ensemble = new Ensemble();

    protected class DataBlock
    {
        public int index;
        public int version;
        public float[] values;
        public float missingValue = -9999;
        public double startTime;
        /**
         * Stays 1 for format 1000 blocks, which carry no scale on disk, as long as the object has
         * not read a scaled block before.
         */
        public double scale = 1;

        private static final String[] strings;

        // Decodes the packed string table.
        static
        {
            String[] decoded = new String[2];
            int count = 0;
            String data = "";
            int length = data.length();
            char chunk = '\u0010';
            int pos = -1;
            // Same record layout as the other tables: a length character, then characters XORed by
            // position modulo 7 with a constant, interned in order.
            while (true)
            {
                pos++;
                char[] chars = data.substring(pos, pos + chunk).toCharArray();
                for (int n = 0; n < chars.length; n++)
                {
                    int key;
                    switch (n % 7)
                    {
                        case 0:
                            key = 72;
                            break;
                        case 1:
                            key = 39;
                            break;
                        case 2:
                            key = 102;
                            break;
                        case 3:
                            key = 102;
                            break;
                        case 4:
                            key = 86;
                            break;
                        case 5:
                            key = 106;
                            break;
                        default:
                            key = 119;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (19 ^ key));
                }
                decoded[count++] = new String(chars).intern();
                if ((pos += chunk) < length)
                {
                    chunk = data.charAt(pos);
                    continue;
                }
                strings = decoded;
                break;
            }
        }

        public DataBlock()
        {

        }

		/**
		 * Reads one block at the file's current position. Format 1000 has a 24-byte header (magic,
		 * tag, index, version, start time) before the samples; 1001 and 1002 add an 8-byte scale,
		 * making 32 bytes. With sampleCount 250 a 1002 block therefore spans 32 + 1000 bytes. Any
		 * other tag ends in an exception with the second table message; all exceptions are
		 * recorded and rethrown.
		 */
		public void readFrom(RandomAccessFile file) throws Exception
        {
            int altFlag = DelayTimeSession.getFlag();

            try
            {
                int value = file.readInt();
                // A mismatch means the position is not at a block start; nothing past the magic
                // has been read yet.
                if (value != fileMagic)
                    throw new Exception(strings[0]);

                value = file.readInt();
                if (value == 1000)
                {
                    this.index = file.readInt();
                    this.version = file.readInt();
                    this.startTime = file.readDouble();

                    // Samples go into a fresh array sized from the outer sampleCount, replacing
                    // any earlier values.
                    this.values = new float[sampleCount];
                    for (int i = 0; i < sampleCount; i++)
                    {
                        this.values[i] = file.readFloat();
                        if (altFlag == 0)
                            return;
                    }
                    if (altFlag != 0)
                        return;
                }

                if (value == 1001)
                {
                    this.index = file.readInt();
                    this.version = file.readInt();
                    this.startTime = file.readDouble();
                    this.scale = file.readDouble();

                    this.values = new float[sampleCount];
                    for (int i = 0; i < sampleCount; i++)
                    {
                        this.values[i] = file.readFloat();
                        if (altFlag == 0)
                            return;
                    }
                    if (altFlag != 0)
                        return;
                }

                if (value == 1002)
                {
                    this.index = file.readInt();
                    this.version = file.readInt();
                    this.startTime = file.readDouble();
                    this.scale = file.readDouble();

                    // All samples are read in one readFully call into a buffer of 4 * sampleCount
                    // bytes from ByteBuffer_Shared, then decoded by absolute offset so the buffer
                    // position does not matter; a file too short for them throws EOFException.
                    ByteBuffer data = ByteBuffer_Shared.buffer(0, 4 * sampleCount);
                    file.readFully(data.array(), 0, 4 * sampleCount);

                    this.values = new float[sampleCount];
                    for (int i = 0; i < sampleCount; i++)
                    {
                        this.values[i] = data.getFloat(4 * i);
                        if (altFlag == 0)
                            return;
                    }
                    if (altFlag != 0)
                        return;
                }

                throw new Exception(strings[1]);
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
                throw error;
            }
        }

        /**
         * Writes one block at the current file position in the layout readFrom expects. Failures
         * are recorded in the exception monitor but not rethrown, so the caller gets no sign that
         * a write failed.
         */
        public void writeTo(RandomAccessFile file)
        {
        	int altFlag = DelayTimeSession.getAltFlag();

        	try
            {
                file.writeInt(fileMagic);

                // The tag is fixed at 1002, so the 1000 and 1001 branches below never run and
                // every block is written in the bulk format.
                int version = 1002;
                file.writeInt(version);

                older:
                {
                    if (version == 1000)
                    {
                        file.writeInt(this.index);
                        file.writeInt(this.version);
                        file.writeDouble(this.startTime);

                        for (int i = 0; i < this.values.length; i++)
                        {
                            file.writeFloat(this.values[i]);
                            if (altFlag != 0)
                                break older;
                        }
                    }

                    if (version == 1001)
                    {
                        file.writeInt(this.index);
                        file.writeInt(this.version);
                        file.writeDouble(this.startTime);
                        file.writeDouble(this.scale);

                        for (int i = 0; i < this.values.length; i++)
                        {
                            file.writeFloat(this.values[i]);
                            if (altFlag != 0)
                                return;
                        }
                    }
                }

                if (version == 1002)
                {
                    file.writeInt(this.index);
                    file.writeInt(this.version);
                    file.writeDouble(this.startTime);
                    file.writeDouble(this.scale);

                    // Samples are packed into the buffer at offsets 4 * i, then written with a
                    // single write call; for 100 samples that is 400 bytes after the 32-byte
                    // header.
                    ByteBuffer data = ByteBuffer_Shared.buffer(0, 4 * this.values.length);

                    for (int i = 0; i < this.values.length; i++)
                    {
                        data.putFloat(i * 4, this.values[i]);
                        if (altFlag != 0)
                            return;
                    }
                    file.write(data.array(), 0, 4 * this.values.length);
                }
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }
    }
    
    protected class DataSeries
    {
        public String name = "";
        public ArrayList<DataBlock> blocks = new ArrayList<DataBlock>();
    }
}
