/*
 * Stores delay range settings, sample and block counts, integer-keyed block maps, block groups and
 * an ensemble, and defines an inner Block that writes itself to and reads itself from a
 * RandomAccessFile. Each block record begins with the outer magic number and a version code. Read
 * accepts versions 1000, 1001 and 1002, while write always produces 1002. Read takes exactly
 * sampleCount floats, so the outer sampleCount must equal the writer's sample array length before
 * any block is read. Read failures are reported to ExceptionMonitor and rethrown; write failures
 * are only reported.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BlockFile 
{
  /**
   * Written at the head of every block record and compared on read, so a record that does not
   * start with this value is rejected before any field is interpreted.
   */
  protected int magic = 2770071;
  
  protected double minDelay;
  protected double maxDelay;
  protected double stepSize;
  
  /**
   * Sets how many floats Block.read takes for every version, whatever length the writer used.
   */
  protected int sampleCount;
  protected int blockCount;
  
  protected HashMap_Integers<Block> primaryBlocks = new HashMap_Integers<Block>();
  protected HashMap_Integers<Block> secondaryBlocks = new HashMap_Integers<Block>();
  
  protected float[] buffer = new float[ 10 ];
  
  protected ArrayList<Group> groups = new ArrayList<Group>();
  
  protected Ensemble ensemble = new Ensemble();
  

  protected class Group 
  {
    public String     label = "";
    public ArrayList<Block>    entries = new ArrayList<Block>();
  }

  /**
   * One record holding an index, a channel, a duration, a scale factor and the sample array.
   */
  protected class Block 
  {
    public int              index;
    public int              channel;
    public float[]          samples;
    /**
     * Neither read nor write touches this value, so it always keeps its default after a read.
     */
    public float            missingValue = -9999;
    public double           duration; 
    /**
     * Stays at 1 after reading a version 1000 record, because that layout has no scale field.
     */
    public double           scale = 1;
    
    private static final String[] messages;
      
    /**
     * Fills messages, whose entry 0 is the unknown-version error text and entry 1 the bad-magic
     * text. The first segment's length is the initial segmentLength, and each later segment's
     * length is the character just before it, which the position increment at the top of the loop
     * skips.
     */
    static
    {
      String[] strings = new String[2];
      int count = 0;
      String packed = "";
      char segmentLength = '\u0014';
      int position = -1;
      // The packed text holds length-prefixed segments, each decoded with the same key.
      while ( true )
      {
        position++;
        strings[ count++ ] = decode( packed.substring( position, position + segmentLength ), 31 );
        if ( ( position += segmentLength ) >= packed.length() )
        {
          break;
        }
        segmentLength = packed.charAt( position );
      }
      messages = strings;
    }
    
    public Block()
    {
    }
    
    //
    // Read block from file.
    //
    
    public void read( RandomAccessFile file ) throws Exception
    {
      try
      {
        int magic = file.readInt();
        try
        {
          if ( magic != BlockFile.this.magic )
          {
            throw new Exception( messages[1] );
          }
        }
        catch ( Exception exception0 )
        {
          throw exception0;
        }

        // The version selects which field layout follows.
        int version = file.readInt();
        try
        {
          if ( version == 1000 )
          {
              // Any variables read here must always be read in
              // the order of writing.
              //
              this.index = file.readInt();
              this.channel = file.readInt();
              this.duration = file.readDouble();

              this.samples = new float[ sampleCount ];
              for ( int s = 0; s < sampleCount; s++ )
              {
                this.samples[s] = file.readFloat();
              }
          }
          else if ( version == 1001 )
          {
              // This version adds the scale factor.
              //
              this.index = file.readInt();
              this.channel = file.readInt();
              this.duration = file.readDouble();
              // The scale double sits between duration and the samples, adding 8 bytes.
              this.scale = file.readDouble();

              this.samples = new float[ sampleCount ];
              for ( int s = 0; s < sampleCount; s++ )
              {
                this.samples[s] = file.readFloat();
              }
          }
          else if ( version == 1002 )
          {
              // Reads the samples through a buffer instead.
              //
              this.index = file.readInt();
              this.channel = file.readInt();
              this.duration = file.readDouble();
              this.scale = file.readDouble();

              // Same fields as 1001, but all samples come in one readFully call and are picked out
              // with absolute offsets 4 * s.
              ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 4 * sampleCount);
              file.readFully(buffer.array(), 0, 4 * sampleCount);
              this.samples = new float[ sampleCount ];
              for ( int s = 0; s < sampleCount; s++ )
              {
                this.samples[s] = buffer.getFloat(4 * s);
              }
          }
          else 
          {
            throw new Exception( messages[0] );
          }
        }
        catch ( Exception exception1 )
        {
          throw exception1;
        }
      }
      catch ( Exception exception2 )
      {
        // The single reporting point for every failure in read, including the magic and version
        // checks; the exception then goes on to the caller.
        ExceptionMonitor.add( exception2 );
        throw exception2;
      }

    }
    
    //
    // Write block to file.
    //
    
    public void write( RandomAccessFile file ) 
    {
      try
      {
        file.writeInt(magic);
        // Fixed at 1002, so only the third branch below runs; the other two keep the older
        // layouts.
        int version = 1002;
        file.writeInt(version);

        if ( version == 1000 )
        {
            // Any variables written here must always be written in
            // the order of reading.
            //
            file.writeInt(index);
            file.writeInt(channel);
            file.writeDouble(duration);

            for (int s = 0; s < samples.length; s++)
            {
              file.writeFloat(samples[s]);
            }
        }

        if ( version == 1001 )
        {
          file.writeInt(index);
          file.writeInt(channel);
          file.writeDouble(duration);
          file.writeDouble(scale);

          for (int s = 0; s < samples.length; s++)
          {
            file.writeFloat(samples[s]);
          }
        }

        if ( version == 1002 )
        {
          file.writeInt(index);
          file.writeInt(channel);
          file.writeDouble(duration);
          file.writeDouble(scale);

          // Uses samples.length rather than sampleCount, so a reader whose sampleCount differs
          // will misread this record and everything after it.
          ByteBuffer buffer = ByteBuffer_Shared.buffer(0, 4 * samples.length);
          for (int s = 0; s < samples.length; s++)
          {
            buffer.putFloat(4 * s, samples[s]);
          }
          file.write(buffer.array(), 0, 4 * samples.length);
        }
      }
      catch ( Exception exception3 )
      {
        // The failure is reported but not rethrown, so the caller cannot tell that the record was
        // not written.
        ExceptionMonitor.add( exception3 );
      }

    } // write
    
    /**
     * XORs each character with the key combined with a value chosen by the character's index
     * modulo 7; applying the same key twice restores the input.
     */
    private static String decode( String cipherText, int key )
    {
      char[] chars = cipherText.toCharArray();
      for ( int idx = 0; idx < chars.length; idx++ )
      {
        chars[ idx ] ^= ( key ^ ( idx % 7 == 0 ?  53 :
                                  idx % 7 == 1 ?   9 :
                                  idx % 7 == 2 ? 119 :
                                  idx % 7 == 3 ?  13 :
                                  idx % 7 == 4 ?  72 :
                                  idx % 7 == 5 ?  94 : 3 ) );
      }
      
      return ( new String( chars ) ).intern();
    }
    
  }
    
} // BlockFile
