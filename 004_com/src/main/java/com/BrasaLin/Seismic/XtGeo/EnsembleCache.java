/*
 * Writes seismic ensembles into one binary cache file: a 300-byte file header, then 50-byte
 * dictionary entries describing the per-trace header values, then an optional block of 20-byte
 * index entries, then fixed-length trace records appended ensemble by ensemble. The constructor
 * deletes any existing file. open must come before the first addEnsemble to enable the index. The
 * first addEnsemble calls initialize, which copies the dictionary and writes the leading blocks.
 * writeFileHeader, called after the last ensemble, rewrites the header and index in place with
 * final counts, and reports the per-field minimum and maximum arrays that addEnsemble fills.
 */
package com.BrasaLin.Seismic.XtGeo;

import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Seismic.ITraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//=============================================================================================================================================================================

public class EnsembleCache {
   
   private static final String[] strings;

   // Decodes the encoded string table.
   static {
      String[] decoded = new String[4];
      int count = decode(decoded, 0, "", 14, 52);
      decode(decoded, count, "", 2, 11);
      strings = decoded;
   }
   
   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
  
   public void open(String keyName, String keyValue, int maxIndexSize) {
      
      // Only records the key and the capacity. initialize keeps the index only if its dictionary
      // contains this key, and it reallocates the buffer in native order. Example: maxIndexSize
      // 500 gives a 10,000-byte index, one 20-byte entry per ensemble.
      this.keyName = keyName;
      this.keyValue = keyValue;
      useIndex = true;
      indexCapacity = maxIndexSize;
      indexPosition = 0;
      indexBufferSize = indexEntrySize * indexCapacity;
      indexBuffer = ByteBuffer.allocate(indexBufferSize);
      
   }

   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   
   public EnsembleCache(String fileName, int maxSamples) {
 
      try {
      
         // sampleCount is the fixed number of samples stored in every trace record, never below
         // 100: maxSamples 50 gives 100, while 1500 stays 1500. Deleting the file makes later
         // appends start from empty.
         this.fileName = fileName;
         sampleCount = Math.max(maxSamples, 100);
         
         Tools_FileSystem.deleteFile(fileName);
      }
      catch (Exception ex) { ex.printStackTrace(); }
   }
   
   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   
   public void writeFileHeader() {
      
      try {
      
         // Values go at the fixed byte offsets named by the ensHeaderIndex constants. traceCount
         // and the other totals are taken as they stand at the time of the call, so this belongs
         // after the last addEnsemble.
         fileHeader.putInt(0, 5445789);
         fileHeader.putInt(ensHeaderIndex_MAJOR, 1000);
         fileHeader.putInt(ensHeaderIndex_MINOR, 1001);
         fileHeader.putInt(ensHeaderIndex_traceSampleCount, sampleCount);
         fileHeader.putInt(ensHeaderIndex_traceCount, traceCount);
         fileHeader.putInt(ensHeaderIndex_headerFieldCount, dictionary.size());
         fileHeader.putInt(ensHeaderIndex_indexValueCount, indexCapacity);
         fileHeader.putInt(ensHeaderIndex_chosenKey, listIndex);
         fileHeader.putInt(ensHeaderIndex_minKeyValue, minKey);
         fileHeader.putInt(ensHeaderIndex_maxKeyValue, maxKey);
         fileHeader.putDouble(100, -9999.0);
         fileHeader.putDouble(108, 9999.0);
         fileHeader.putDouble(116, 1.e10);
         
         RandomAccessFile outputFile = new RandomAccessFile(fileName, strings[1]);
   
         try {
        	 
            outputFile.seek(0);
            // Writing at fixed offsets overwrites the header and index in place, and trace records
            // already appended stay where they are.
            outputFile.write(fileHeader.array(), 0, dataIndex);
            if (indexCapacity > 0)
            {
            	// The index sits right after the dictionary block: with 12 dictionary fields it
            	// starts at 300 + 50 * 12 = 900, replacing the placeholder entries written by
            	// initialize.
            	outputFile.seek(dataIndex + dictionaryEntrySize * dictionary.size());
                outputFile.write(indexBuffer.array(), 0, indexBufferSize);
            }
         }
         catch (Exception ex) { throw ex; }
         outputFile.close();
         
         // Prints one line per dictionary field with the minimum and maximum seen over all added
         // traces, using a format pattern from the string table.
         for (int i = 0; i < dictionary.size(); i++) {
     
        	EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(i);
            String s = String.format(strings[0], entry.name, entry.description, this.minValues[i], this.maxValues[i]);
         
            try {
               System.out.println(s);
            } 
            catch (Exception ex) { throw ex; }
         }
      }
      catch(Exception ex) { ex.printStackTrace(); }
   }

   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   
   public void addEnsemble(Ensemble ensemble, int line, int cmp, int shot) {
      
      try {
	      try {
		      // The first call fixes the dictionary layout and writes the file's leading blocks.
		      // Every later ensemble must match that dictionary. On a mismatch the thrown
		      // exception reaches the outer handler, which prints it and skips the ensemble.
		      if (dictionary == null) {
		         initialize(ensemble);
		      }
	      }
	      catch (Exception ex) { throw ex; }
           
	      try {
		      if (!dictionary.compare(ensemble.dictionary())) {
		         throw new Exception(strings[3]);
		      }
	      }
	      catch (Exception ex) { throw ex; }
	     
	      int traceCountThisEnsemble = ensemble.traceCount();
	
	      if (useIndex) {
	    	 // An entry holds line, cmp, shot, this ensemble's trace count and the running trace
	    	 // total, which is the ordinal of its first trace. Example: after 340 traces, a
	    	 // 60-trace ensemble records 60 and 340. The entry is written before the empty check,
	    	 // so an ensemble without traces still takes a slot.
	    	 int valueOffset = indexEntrySize * indexPosition;
	    	 indexBuffer.putInt(valueOffset + 0 * 4, line);
	    	 indexBuffer.putInt(valueOffset + 1 * 4, cmp);
	    	 indexBuffer.putInt(valueOffset + 2 * 4, shot);
	    	 indexBuffer.putInt(valueOffset + 3 * 4, traceCountThisEnsemble);
	    	 indexBuffer.putInt(valueOffset + 4 * 4, traceCount); 
	    	 indexPosition++; //indexPosition is the index of the ensemble currently being addressed.
	     }

	      // An empty ensemble writes nothing to the file.
	      if (traceCountThisEnsemble < 1) return;

	      int ensDictionarySize = dictionary.size(); 
	      int addedBufferSize = regTRaceSize * traceCountThisEnsemble;
	
	      try {
	    	  // The trace buffer is reused across calls and grows only when one ensemble needs
	    	  // more than it holds, to that size plus room for 300 more records. Example: with
	    	  // 2100-byte records, 2500 traces need 5,250,000 bytes, more than the initial
	    	  // 4,200,000, so the buffer becomes 5,880,000.
	    	  if (addedBufferSize > bufferSize) 
	    	  {
	    		  bufferSize = addedBufferSize + 300 * (regTRaceSize);
	    		  traceBuffer = ByteBuffer.allocate(bufferSize);
	    		  traceBuffer.order(ByteOrder.nativeOrder());
	    	  }
	      }
	      catch (Exception ex) { throw ex; }
	
	      for (int traceNumber = 0; traceNumber < traceCountThisEnsemble; traceNumber++) {
		         EnsembleTrace traceEnsemble = ensemble.trace(traceNumber);
		         int bufferIndex = traceNumber * regTRaceSize;
		         bufferIndex += 20; // skip the fixed trace header written below
		
		         for (int dictIndex = 0; dictIndex < ensDictionarySize; dictIndex++) {
			            // headerIndices maps each dictionary position to the header slot it reads,
			            // so the doubles are stored in dictionary order.
			            int dictionaryKey = headerIndices[dictIndex];
			            double value = traceEnsemble.header().getDouble(dictionaryKey);
			            
			            try {
			                traceBuffer.putDouble(bufferIndex + dictIndex * 8, value);
			            }
			            catch (Exception ex) { throw ex; }
			            
			            // These running extremes span every trace of every ensemble and are only
			            // reported by writeFileHeader.
			            maxValues[dictIndex] = Math.max(maxValues[dictIndex], value);
			            minValues[dictIndex] = Math.min(minValues[dictIndex], value);
			         }
			         
			         try {
			            // The buffer grows to the longest trace seen and is reused after that.
			            if (sampleBuffer.length < traceEnsemble.data().length()) {
			               sampleBuffer = new float[traceEnsemble.data().length()];
			            }
			         }
			         catch (Exception ex) { throw ex; }
			         
			         traceEnsemble.data().copyToArray(sampleBuffer);
			         // Longer traces are cut to sampleCount, and shorter ones are zero-padded
			         // below, so every record keeps the same length.
			         int sampleCountThisTrace = Math.min(traceEnsemble.data().length(), sampleCount);
			         bufferIndex += ensDictionarySize * 8; // skip the header values
			         
			         // The 1e-8 floor keeps the divisor positive. An all-zero trace gets a huge
			         // factor, but its samples still scale to 0.
			         float maxAbsoluteValue = 1.e-8f; 
			         for (int sampleNumber = 0; sampleNumber < sampleCountThisTrace; sampleNumber++) {
			        	 maxAbsoluteValue = Math.max(maxAbsoluteValue, Math.abs(sampleBuffer[sampleNumber]));
			         }
			         
			         // The largest magnitude maps to 32000 in a short, and that magnitude is
			         // stored at offset 16 of the record, so value = short * max / 32000. Example:
			         // max 4.0 gives factor 8000, and -2.5 is stored as -20000; the cast truncates
			         // toward zero.
			         float scalingFactor = 32000.0f / maxAbsoluteValue;
			         int sampleNumber;
			         for (sampleNumber = 0; sampleNumber < sampleCountThisTrace; sampleNumber++) {
			        	short sampleShortData = (short)(sampleBuffer[sampleNumber] * scalingFactor);
			        	try {
			        		traceBuffer.putShort(bufferIndex + sampleNumber * 2, sampleShortData);
			            }
			            catch (Exception ex) { throw ex; }
			         }
			            
			         try {
			            for (; sampleNumber < sampleCount; sampleNumber++) {
			            	traceBuffer.putShort(bufferIndex + sampleNumber * 2, (short)0);
			            }
			         }
			         catch (Exception ex) { throw ex; }
			            
			         //the following writes regular traceHeader data, not from the dictionary.
			         
			         bufferIndex = traceNumber * regTRaceSize;
			         // The fixed 20-byte part holds the trace ordinal, the stored sample count,
			         // the first sample coordinate, the sample interval and the scaling maximum.
			         // traceCount is incremented afterwards, so ordinals run on continuously
			         // across ensembles.
			         traceBuffer.putInt(bufferIndex + 0, traceCount);
			         traceBuffer.putInt(bufferIndex + 4, sampleCountThisTrace); //adds number of samples as regular header, not as dict. header
			         traceBuffer.putFloat(bufferIndex + 8, traceEnsemble.data().getFirstSampleCoord_WithShifts());
			         traceBuffer.putFloat(bufferIndex + 12, traceEnsemble.data().getSampleInterval());
			         traceBuffer.putFloat(bufferIndex + 16, maxAbsoluteValue); 
			            
			         traceCount++;
		      }
		
		      // Only this ensemble's records are appended at the current end of the file, after
		      // the leading blocks written by initialize. The open mode comes from the string
		      // table.
		      RandomAccessFile outputFile = new RandomAccessFile(fileName, strings[2]);
		      long writePosition = outputFile.length();
		      outputFile.seek(writePosition);
		      outputFile.write(traceBuffer.array(), 0, addedBufferSize);
		      outputFile.close();
      }
      catch (Exception ex) { ex.printStackTrace();}
   }

   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   
   protected void initialize(Ensemble ensemple) {
      
	   try {
        	 
	      // The header buffer takes native order here, before writeFileHeader fills it, matching
	      // the other buffers.
	      fileHeader.order(ByteOrder.nativeOrder());
	      // The cache keeps its own copy of the first ensemble's dictionary, and every later
	      // ensemble is compared with it.
	      dictionary = ensemple.dictionary().createExactCopy();
	      
	      int dictSize = dictionary.size();
          dictionaryBufferSize = dictionaryEntrySize * dictSize;
          headerIndices = new int[dictSize];
          dictionaryBuffer = ByteBuffer.allocate(dictionaryBufferSize);
          dictionaryBuffer.order(ByteOrder.nativeOrder());
          
          byte[] bufferPF = dictionaryBuffer.array();
          
          // Clearing leaves unused name and description bytes at zero.
          for (int i = 0; i < bufferPF.length; i++) {
             try {
                bufferPF[i] = 0;
             }
             catch (Exception ex) { throw ex; }
          }
          
          for (int i = 0; i < dictionary.size(); i++) {
             int offset = dictionaryEntrySize * i;
             EnsembleHeaderDictionary.Entry entry = dictionary.getEntry(i);
             headerIndices[i] = entry.index;
             byte[] byteArray = entry.name.getBytes();
             
             // Each 50-byte entry holds the name in its first dictionarySize_name bytes and the
             // description from there to the end of the entry.
             for (int j = 0; j < entry.name.length(); j++) {
                try {
                   bufferPF[offset + j] = byteArray[j];
                }
                catch (Exception ex) { throw ex; }
             }
             
             offset += dictionarySize_name;
             byteArray = entry.description.getBytes();
             
             for (int j = 0; j < entry.description.length(); j++) {
                try {
                   bufferPF[offset + j] = byteArray[j];
                }
                catch (Exception ex) { throw ex; }
             }
             
             // The ±1e20 sentinels make the first value seen replace both extremes.
             maxValues[i] = -1.0e20;
             minValues[i] = +1.0e20;
          }
          
          // Example: 10 fields and 1000 samples give 20 + 80 + 2000 = 2100 bytes per record, and
          // an initial buffer for 2000 traces of 4,200,000 bytes.
          traceInfoSize = 20;
          headerSize = 8 * dictSize;
          dataSize = 2 * sampleCount;
          regTRaceSize = headerSize + dataSize + traceInfoSize;
          bufferSize = regTRaceSize * 2000; //sets RAM buffer for 2000 traces
          traceBuffer = ByteBuffer.allocate(bufferSize);
          traceBuffer.order(ByteOrder.nativeOrder());
          
          if (useIndex) {
             
		     // Without the chosen key in the dictionary, indexing is switched off and no index
		     // block is written. listIndex records the key's position for the file header.
		     if (!dictionary.containsEntry(keyName, keyValue)) {
		        useIndex = false;
		     }
		     else {
		        indexBufferSize = indexCapacity * indexEntrySize;
		        listIndex = dictionary.getIndexInListArray(keyName, keyValue);
		        indexBuffer = ByteBuffer.allocate(indexBufferSize); //establish index buffer space
		        indexBuffer.order(ByteOrder.nativeOrder());
		        indexPosition = 0;
				        
				        // Placeholders fill every slot: -9999 for line, cmp and shot, 0 for the
				        // two counts. Slots that addEnsemble never reaches keep these values in
				        // the file.
				        for (int i = 0; i < indexCapacity; i++) {
				           int offset = i * indexEntrySize;
				           try {
				              indexBuffer.putInt(offset + 0 * 4, -9999);
				              indexBuffer.putInt(offset + 1 * 4, -9999);
				              indexBuffer.putInt(offset + 2 * 4, -9999);
				              indexBuffer.putInt(offset + 3 * 4, 0);
				              indexBuffer.putInt(offset + 4 * 4, 0);
				           }
				           catch (Exception ex) { throw ex; }
				        }
			   }
		    }
		
           // The header bytes here are normally still zero and only reserve space. Sequential
           // writes put the dictionary at dataIndex and the index right after it, matching the
           // offset writeFileHeader seeks to.
           RandomAccessFile outputFile = new RandomAccessFile(fileName, strings[1]);
		   
		   try {
		      outputFile.write(fileHeader.array(), 0, dataIndex);
		      outputFile.write(dictionaryBuffer.array(), 0, dictionaryBufferSize);
			  
			  if (useIndex){
			      outputFile.write(indexBuffer.array(), 0, indexBufferSize);
			  }
		  }
		  catch (Exception ex) { throw ex; }
		  
		  outputFile.close();        
     }
	 catch (Exception ex) { ex.printStackTrace();}

   }
   
   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   
   // Each segment of the data is preceded by its length, except the first one whose length is given.
   private static int decode(String[] target, int count, String data, int length, int key) {
      int position = -1;
      while (true) {
         position++;
         char[] chars = data.substring(position, position + length).toCharArray();
         for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
               case 0:
                  mask = 30;
                  break;
               case 1:
                  mask = 79;
                  break;
               case 2:
                  mask = 96;
                  break;
               case 3:
                  mask = 124;
                  break;
               case 4:
                  mask = 29;
                  break;
               case 5:
                  mask = 52;
                  break;
               default:
                  mask = 85;
                  break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
         }
         target[count++] = new String(chars).intern();
         position += length;
         if (position >= data.length()) {
            return count;
         }
         length = data.charAt(position);
      }
   }
   
   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
   
   protected ITraceInterpolator   interpolator = new CubicTraceInterpolator();
   
   protected String fileName;
   
   /**
    * Running number of traces written, used as each trace's ordinal and written to the file
    * header.
    */
   protected int traceCount = 0;
   protected int sampleCount;
   
   protected static final int   fileHeaderSize = 300;
   protected ByteBuffer  fileHeader = ByteBuffer.allocate(fileHeaderSize);
   
   protected EnsembleHeaderDictionary dictionary;
   protected ByteBuffer               dictionaryBuffer;
   protected int                      dictionaryBufferSize = 0;
   protected int[]                    headerIndices;
   /**
    * These arrays are sized for at most 300 dictionary fields.
    */
   protected double[]                 maxValues = new double[300];
   protected double[]                 minValues = new double[300];
   
   
   //---------------------------------------  data indeces ------------------------------------------
   private static final int ensHeaderIndex_MAJOR = 4; 
   private static final int ensHeaderIndex_MINOR = 8;
   private static final int ensHeaderIndex_traceSampleCount = 12;
   private static final int ensHeaderIndex_traceCount = 16;
   private static final int ensHeaderIndex_headerFieldCount = 20;
   private static final int ensHeaderIndex_indexValueCount = 24;
   private static final int ensHeaderIndex_chosenKey = 28;
   private static final int ensHeaderIndex_minKeyValue = 32;
   private static final int ensHeaderIndex_maxKeyValue = 36;
   /**
    * The dictionary block begins right after the fixed header.
    */
   private static final int dataIndex = fileHeaderSize;
   
   private static final int dictionaryEntrySize = 50;
   private static final int dictionarySize_name = 10;
   /**
    * Each index entry holds five ints.
    */
   private static final int indexEntrySize = 20;
  //----------------------------------------------------------------------------------------------
   
   
   //each trace is a fixed 20-byte header, 8 bytes per dictionary value and 2 bytes per sample.
   protected int regTRaceSize; 
   protected int headerSize; 
   protected int dataSize; 
   protected int traceInfoSize;
   
   protected int bufferSize = 0;
   protected ByteBuffer traceBuffer; //only ever does one ensemble at a time
   protected boolean useIndex = false;
   
   protected int indexCapacity = 0; //number of index entries
   protected int indexPosition = 0; //position in index
   protected int indexBufferSize = 0;
   protected ByteBuffer indexBuffer; //entire file can only have ONE of these.
   
   /**
    * listIndex stays at -9999 unless initialize finds the chosen key.
    */
   protected int listIndex = -9999;
   protected int minKey = -9999;
   protected int maxKey = -9999;
   protected String keyName = "";
   protected String title = "";
   protected String subtitle = "";
   protected String keyValue = "";
   protected String comment = "";
   protected String notes = "";
   
   /**
    * Grown on demand in addEnsemble to the longest trace.
    */
   protected float[] sampleBuffer = new float[100];
   
   //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
}

//=============================================================================================================================================================================
