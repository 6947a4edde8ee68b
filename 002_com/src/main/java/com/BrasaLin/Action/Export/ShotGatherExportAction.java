/*
 * Exports seismic shot gathers from the session's shot table. exportShots walks the table rows.
 * For each row whose flag column is false, exportShot loads that shot into the shared ensemble,
 * sorts it and fills in azimuth and offset. It then streams the shot's usable traces to a
 * NumPyExporter, grouped by runs of equal source header values. writeSegyFile is a deprecated path
 * that writes one shot as a single binary file with a padded text header, and printFileHeader
 * reads such a header back and prints it. Every string key and message comes from the static
 * strings array, which is filled once when the class loads.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.NumPy.NumPyExporter;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class ShotGatherExportAction extends ActionBase{


	/**
	 * Fetched once in the constructor; a different table set on the session later is not picked up
	 * by this instance.
	 */
	protected Table_Abstract shotTable;
	/**
	 * Passed to ensemble_Shot for every shot, instead of creating a new instance per shot.
	 */
	protected Ensemble ensemble;
	
	/**
	 * Must be set before exportShots, which passes it to the NumPyExporter constructor.
	 */
	public String outputPath; 	
	
	/**
	 * Replaced on each exportShots call; exportShot uses it and assumes it has already been
	 * created.
	 */
	protected NumPyExporter exporter;		
	

	public ShotGatherExportAction(){
		shotTable = RefractionSession.getSession().getShotTable();
		ensemble = new Ensemble();
	}		
	
	/**
	 * Only rows whose boolean flag column reads false are exported. Progress is reported only
	 * after an exported row, as a share of all rows, so with four rows where row index 2 is
	 * flagged the monitor shows 25, 50, then 100. Errors inside exportShot are caught there and do
	 * not stop the loop; any other exception ends the loop, goes to ExceptionMonitor and makes the
	 * result false.
	 */
	@Override
	public boolean exportShots(IProgressMonitor Monitor){		
		try{			
			Monitor.setMessage_Level1(strings[25]);							
			
			exporter = new NumPyExporter(outputPath);
			
			int column = shotTable.column_indexOfColumn(strings[16]);									
			
			for(int row = 0; row < shotTable.row_count(); row++){				
				
				boolean processed = shotTable.getBool(row, column);			
					
				if(!processed){							
					exportShot(row);
					
					Monitor.setPercentDone(((row + 1) * 100.0) / shotTable.row_count());					
				}									
			}
			
			return true;
		}
		catch(Exception e){
			ExceptionMonitor.add(e);
			return false;
		}		
	}
	
	/**
	 * Loads one shot, sorts its traces on four header keys and computes azimuth and offset before
	 * anything is written, so the grouping below sees the sorted order. Exceptions are logged and
	 * swallowed, so a failing shot lets exportShots continue with the next row.
	 */
	protected void exportShot(int shotTableRow){

		try{		
			
			int shotColumn = shotTable.column_indexOfColumn(strings[8]);
			int shotNumber = shotTable.getInt(shotTableRow, shotColumn);							
			
			RefractionSession.getSession().ensemble_Shot(ensemble, shotNumber, true);
			ensemble.sortInt(0, strings[18], strings[2], strings[14], strings[22]);		
					
			Tools_Ensemble.computeAzimuthAndOffset(ensemble);
					
			
			// check this shot has traces
			int traceCount = 0;
			// A trace counts as usable only if it has data and passes traceOkay; the same test
			// decides below which traces are written.
			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace trc = ensemble.trace(i);
				boolean hasData = trc.hasData();
				if (hasData && trc.traceOkay()) traceCount++;
			}

			// check if this shot has a trace
			if (traceCount == 0){
				// A shot without usable traces produces no exporter calls, only a console line.
				System.out.println(strings[1] + shotNumber + strings[13] + shotNumber);				
			}
			else{							
				// Entry indexes are resolved once per shot and reused for every trace's header.
				EnsembleHeaderDictionary dictionary = ensemble.dictionary();
				int deidx = dictionary.getEntryIndex(strings[0], strings[11]);
				
				int channelEI = ensemble.dictionary().getEntryIndex(strings[9], strings[23]);
				int sourceEI = ensemble.dictionary().getEntryIndex(strings[14], strings[10]);

				int offsetEI = ensemble.dictionary().getEntryIndex(strings[9], strings[24]);
								
				int groupValue = 0;				
				boolean firstItem = true;	
				int headerValue = 0;
				
				// The sample interval comes from the first trace, even if that trace is unusable,
				// and is applied to every trace of the shot.
				float sampleRate = ensemble.trace(0).data().getSampleInterval();								

				for (int traceNumber = 0; traceNumber < ensemble.traceCount(); traceNumber++) {
					EnsembleTrace trc = ensemble.trace(traceNumber);
					
					// skip traces without usable data
					boolean traceOkay = trc.hasData() && trc.traceOkay();
					if (!traceOkay)
						continue;
						
					// Grouping looks only at neighbouring traces, so a source value that reappears
					// after a different one starts a separate prep/finish group.
					headerValue = trc.header().getInt(sourceEI);										
					
					// the first usable trace after a finished group starts a new one
					if (firstItem){
						groupValue = headerValue;						
						// prep receives the shot number, the group's source value and the sample
						// count of this first trace.
						exporter.prep(shotNumber, headerValue, trc.data().length());
						firstItem = false;
					}
					
					// process the current trace 
					if(headerValue == groupValue){
						
						int offset = trc.header().getInt(channelEI);
						float azimuth = trc.header().getFloat(offsetEI);
						float deValue = trc.header().getFloat(deidx);
						
						// The fourth header value is divided by the sample interval, so a value of
						// 12.0 with an interval of 2.0 is passed as 6.0.
						exporter.add(offset, deValue / sampleRate, azimuth, trc.normalize());
					}					
									
					// the last trace closes the current group
					if (traceNumber == (ensemble.traceCount() - 1)) {
						exporter.finish();
						firstItem = true;						
						continue;
					}
					
					// The next trace's header is compared even if that trace will later be skipped
					// as unusable. A change of value closes the group here, and the next usable
					// trace opens a new one through firstItem.
					EnsembleTrace trcNext = ensemble.trace(traceNumber + 1);					
					int nextHeaderValue = trcNext.header().getInt(sourceEI);
					if(nextHeaderValue != headerValue){
						exporter.finish();
						firstItem = true;						
					}															
				}
			}
		}
		catch (Exception e){
			ExceptionMonitor.add(e);
		}		
	}
				
	/**
	 * Writes one shot to filename from a single buffer: a text header padded to a multiple of 16
	 * bytes, then for each usable trace four little-endian floats followed by its normalized
	 * samples. It uses a local table and ensemble rather than the fields, and it logs exceptions
	 * instead of throwing them.
	 */
	@Deprecated
	protected void writeSegyFile(int shotTableRow, String filename){

		try{						
			
			// read the row of the current shot
			Table_Abstract shotTable = RefractionSession.getSession().getShotTable();
			int shotColumn = shotTable.column_indexOfColumn(strings[12]);
			int shotNumber = shotTable.getInt(shotTableRow, shotColumn);							
			
			
			Ensemble ensemble = new Ensemble();
			RefractionSession.getSession().ensemble_Shot(ensemble, shotNumber, true);
			ensemble.sortInt(0, strings[14], strings[10], strings[14], strings[19]);		
					
			Tools_Ensemble.computeAzimuthAndOffset(ensemble);
			
            // header values plus samples per trace
            int traceLength = ensemble.trace(0).data().length();
            // Four extra float slots per trace hold the header values written before the samples,
            // so 1000 samples give a traceLength of 1004.
            traceLength = traceLength + 4;
            
            int shotpointIndex = ensemble.dictionary().getEntryIndex(strings[9], strings[30]);
            int channelIndex = ensemble.dictionary().getEntryIndex(strings[9], strings[5]);
            int sourceIndexEI = ensemble.dictionary().getEntryIndex(strings[14], strings[10]);
            int azimuthIndex = ensemble.dictionary().getEntryIndex(strings[9], strings[28]);
            
            // check this shot has traces
			int traceCount = 0;
			for (int i = 0; i < ensemble.traceCount(); i++) {
				EnsembleTrace trc = ensemble.trace(i);
				boolean hasData = trc.hasData();
				if (hasData && trc.traceOkay()) traceCount++;
			}

			// check if this shot has a trace
			if (traceCount == 0){
				System.out.println(strings[15]);				
			}
			else{							
		        //Create the file stream
				File file = new File(filename);
	            // An existing file is deleted first; if the delete fails, an exception is thrown
	            // and nothing is written.
	            if (file.exists()){
	            	if (!file.delete())
	            		throw new Exception(strings[27] + filename);
	            }
	            
	            FileOutputStream fileOutputStream = new FileOutputStream(file);
	            FileChannel fileChannel = fileOutputStream.getChannel();

	                       
	            byte[] tag = strings[7].getBytes(StandardCharsets.UTF_8);
	            byte reTag = (byte) 0x93;
	            byte majorVersion = (byte) 0x01;
	            byte minorVersion = 0x00;	            	                          
	            byte[] locationString = strings[4].getBytes(StandardCharsets.UTF_8);	            	                         	            
	            byte[] controlString = strings[31].getBytes(StandardCharsets.UTF_8);        
	            byte[] comment_format = (strings[32] + traceCount + "" + traceLength + strings[29]).getBytes(StandardCharsets.UTF_8);	            	            
	            byte[] endofline = "\n".getBytes(StandardCharsets.UTF_8);            	            
	            
	            // pad the header to a multiple of 16 bytes
	            int unkSize = 0;
	            // Counts the lead byte, the tag and four bytes for the two version bytes plus the
	            // two-byte size field. It then adds the two strings, the formatted comment and the
	            // newline.
	            int curSize = 1 + tag.length + 4 + locationString.length + controlString.length + comment_format.length + endofline.length;	            
	            // Example: a curSize of 70 leaves 70 % 16 = 6, so unkSize is 10 and the header
	            // totals 80 bytes; a curSize already divisible by 16 gets no padding.
	            if (curSize % 16 != 0){
	            	unkSize = 16 - (curSize % 16);
	            }
	            
	            // The stored size is the padded total minus 10, so 80 becomes 70. It is split by
	            // hand into the low byte then the high byte, matching the little-endian order of
	            // the buffer.
	            short int16 =  (short) (curSize + unkSize - 10);              
	            byte[] headersize = new byte[2];
	            headersize[0] = (byte) int16;
	            headersize[1] = (byte) (int16 >> 8);
	            
	            byte[] unknownBytes = null;
	            if (unkSize > 0){
	            	unknownBytes = new byte[unkSize];
	            	// Padding is filled with spaces and written before the trailing newline, so
	            	// the newline stays the last header byte.
	            	for(int i = 0; i < unkSize; i++) unknownBytes[i] = 0x20;	
	            }            
	            
	            // Each float takes four bytes and the buffer is sized exactly. Every usable trace
	            // must therefore have as many samples as the first trace, or a put overflows and
	            // the exception is logged.
	            int fileSize = curSize + unkSize + 4 * traceCount * traceLength;
	            
	            
	            ByteBuffer byteBuffer = ByteBuffer.allocate(fileSize);
	            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	             	            	            
				byteBuffer.put(reTag); 		                     		                              
				byteBuffer.put(tag);
				byteBuffer.put(majorVersion);	 
												
				byteBuffer.put(minorVersion); 	            					
	            byteBuffer.put(headersize);
	            byteBuffer.put(locationString); 
	            byteBuffer.put(controlString);	                	            	          
	            byteBuffer.put(comment_format);
	            
	            if (unkSize > 0)
	            	byteBuffer.put(unknownBytes);
	            
	            byteBuffer.put(endofline);	            		            
				
				// process the current trace 
				for (int i = 0; i < ensemble.traceCount(); i++) {
					EnsembleTrace trc = ensemble.trace(i);
					
					// skip traces without usable data
					boolean hasData = trc.hasData();
					if (hasData == false)
						continue;
						
					boolean traceOkay = trc.traceOkay();
					if (traceOkay == false)
						continue;
					
					int channelnumber = trc.header().getInt(channelIndex);
					// The source header is read as an int and widened to float, and the channel
					// int is widened when written, so all four per-trace values are stored as
					// floats.
					float sourcenumber = trc.header().getInt(sourceIndexEI);
					float azimuthlength = trc.header().getFloat(azimuthIndex);
					float offsetlength = trc.header().getFloat(shotpointIndex);													
					
					byteBuffer.putFloat(sourcenumber);
					byteBuffer.putFloat(channelnumber);	        							
										
					byteBuffer.putFloat(offsetlength);
					byteBuffer.putFloat(azimuthlength);								
								
					float[] data = trc.normalize();
					// The loop bound comes from data().length(), so normalize() must return at
					// least that many values.
					for (int j = 0; j < trc.data().length(); j++){	
						byteBuffer.putFloat(data[j]);									        			
					}			                                         					
				}
									                              			                		
		        // flip sets the limit to the bytes written, so only those bytes are sent to the
		        // channel.
		        byteBuffer.flip();
				fileChannel.write(byteBuffer);	
				
				fileChannel.close();
				fileOutputStream.flush();
				fileOutputStream.close();
			}
		}
		catch (Exception e){
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Reads the whole file into memory and prints, in order: the first byte as unsigned, the next
	 * five bytes as text, two single bytes, a little-endian short, and then that many bytes as
	 * header text. Exceptions are logged, not thrown.
	 */
	public void printFileHeader(String name){
		
		
		try{
			
			// read the whole file and interpret its header							
	        RandomAccessFile aFile = new RandomAccessFile(name, "");
	        long fl = aFile.length();
	        ByteBuffer buf = ByteBuffer.allocate((int) fl);
	        aFile.read(buf.array());
	        buf.order(ByteOrder.LITTLE_ENDIAN);
	        
	        byte b1 = buf.get();
	        int b1Int = b1 & 0xff;
	        
	        
	        byte[] bytes = new byte[5];
	        for(int i = 0; i < 5; i++){
	            bytes[i] = buf.get();
	        }
			String tag = new String(bytes);
			
			byte b2 = buf.get();
			byte b3 = buf.get();
					
			short int16 =  buf.getShort();
			
	        System.out.println(strings[6] + b1Int);
	        System.out.println(strings[26] + tag);
	        System.out.println(strings[3] + (b2 & 0xff));
	        System.out.println(strings[17] + (b3 & 0xff));	        
	        System.out.println(strings[21] + int16);	           
	           		                       
	        // The short read above sets how many header bytes follow; a negative value makes this
	        // allocation throw.
	        bytes = new byte[int16];
	        buf.get(bytes);
	        String headcode = new String(bytes);
	        headcode.toCharArray();
	        
	        System.out.println(strings[20] + headcode);
	        
	        aFile.close();
		}
		catch (Exception e){
			ExceptionMonitor.add(e);
		}		
	}
	

	/**
	 * Filled once by the static initializer; every message and header key in the class is an index
	 * into this array.
	 */
	private static final String[] strings;
	/**
	 * Builds the 33 entries by walking the packed text chunk by chunk. Each character is XORed
	 * with the current key combined with a mask chosen by its index modulo 7, and the character
	 * just after a chunk gives the next chunk's length. When the first block is used up, it
	 * switches once to a second block with its own starting length and key, and returns when that
	 * block ends.
	 */
	private static String[] decipherStrings() {
		String[] decoded = new String[33];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = 5;
		int position = -1;
		int key = 5;
		boolean secondBlock = false;
		while(true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for(int i = 0; chars.length > i; i++) {
				int mask;
				switch(i % 7) {
					case 0:
						mask = 92;
						break;
					case 1:
						mask = 21;
						break;
					case 2:
						mask = 103;
						break;
					case 3:
						mask = 2;
						break;
					case 4:
						mask = 127;
						break;
					case 5:
						mask = 31;
						break;
					default:
						mask = 102;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Entries are interned, so equal decoded strings share one instance.
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
			} else if (secondBlock) {
				return decoded;
			} else {
				// continue with the second packed block and its key
				packed = "";
				packedLength = packed.length();
				chunkLength = 24;
				position = -1;
				key = 105;
				secondBlock = true;
			}
		}
	}
	static {
		strings = decipherStrings();
	}

}
