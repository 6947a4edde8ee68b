package com.BrasaLin.Data.TraceTable;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class TraceFileWriter extends TraceTableProcessor {
	public int pageOffset = -9999;
	public float pageOffsetValue = -9999;
	public boolean pageOffsetSet=false;
	
	protected int lastPageIndex = -9999;

	public TraceFileWriter() throws Exception {
	}
	
	@Override
	public void finish() throws Exception {
		try {
			if (writer!=null)
				writer.close();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected boolean columnsResolved = false;
	protected int pageColumnIndex;
	protected int timeColumnIndex;
	
	protected int lastWrittenPage = -999;
	protected int lastWrittenTime = -999;
	
	@Override
	public void processRow() throws Exception {
		
		try {
			if(!columnsResolved) {
				columnsResolved = true;
				pageColumnIndex = shotTable.column_indexOfColumn(labels[15]);
				timeColumnIndex = shotTable.column_indexOfColumn(labels[3]);
			}
			if(qualityValue<0)
				return;
			if(lastPageIndex!=qualityValue) {
				if(writer!=null)
					writer.close();
				openFile();
			}
			
			if(writer==null)
				return;

			int currentPage = shotTable.getInt(shotRow,pageColumnIndex);
			int currentTime = shotTable.getInt(shotRow,timeColumnIndex);
			
			if(currentPage!=lastWrittenPage || currentTime!=lastWrittenTime) {
				lastWrittenPage = currentPage;
				lastWrittenTime = currentTime;
				writer.write(String.format(this.pageLineFormat, lastWrittenPage, lastWrittenTime));
				writer.newLine();
			}
			
			if (valueFloat>0) {
				writer.write(String.format(this.depthLineFormat, (int)(valueFloat + 0.5f)));
				writer.newLine();
			} else {
		        writer.write(this.emptyLine);
		        writer.newLine();
			}
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
		
	}
	
	protected BufferedWriter writer;
	protected String pageLineFormat = labels[13];
	protected String depthLineFormat = labels[0];
	protected String emptyLine = labels[11];
	protected String headerNote;
	
	protected void openFile() {
		
		try {
	
			lastWrittenPage = -999;
			lastWrittenTime = -999;
			
			
			writer=null;
			lastPageIndex = qualityValue;
			currentFileInfo = refractionContext.getFileInfo(lastPageIndex);
			if(currentFileInfo==null)
				return;

			java.util.Date d = new java.util.Date();
			String tempDate = d.toString();
			String path = currentFileInfo.basePath + labels[4]; 
        	writer = new BufferedWriter(new FileWriter(path));

        	writer.write(labels[16]);
            writer.newLine();

        	writer.write(labels[2]);
            writer.newLine();

        	writer.write(labels[12] + tempDate);
            writer.newLine();

        	// empty line 4
        	writer.write("");
            writer.newLine();
        	writer.write(labels[10]);
            writer.newLine();

        	writer.write(labels[8]);
            writer.newLine();
            
            writer.write("");
            writer.newLine();
            writer.write("");
            writer.newLine();
            
        	writer.write(labels[1]);
            writer.newLine();
            
        	writer.write(labels[7]);
            writer.newLine();
            writer.write(labels[6]);
            writer.newLine();
            
            writer.write("");
            writer.newLine();
            
        	writer.write(labels[5]);
            writer.newLine();
            
        	writer.write(labels[14]);
            writer.newLine();
            writer.write("");
            writer.newLine();
            
        	writer.write(labels[9]);
            writer.newLine();
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			writer=null;
		}
		
	}
	protected RefractionContext.FileInfo currentFileInfo = null;
	

	private final static String[] labels;

	// Decodes the packed label strings.
	static {
		String[] decoded = new String[17];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		outer:
		while (true) {
			int key = 74;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int group = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int mask;
					switch (k % 7) {
					case 0:
						mask = 65;
						break;
					case 1:
						mask = 89;
						break;
					case 2:
						mask = 33;
						break;
					case 3:
						mask = 11;
						break;
					case 4:
						mask = 91;
						break;
					case 5:
						mask = 2;
						break;
					default:
						mask = 79;
						break;
					}
					chars[k] = (char) (chars[k] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (group) {
				case 0:
					decoded[count++] = value;
					if ((position += chunkLength) < packedLength) {
						chunkLength = packed.charAt(position);
						break;
					}
					labels = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((position += chunkLength) < packedLength) {
						chunkLength = packed.charAt(position);
						continue outer;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\n';
					position = -1;
					break;
				}
				key = 62;
				position++;
				chunk = packed.substring(position, position + chunkLength);
				group = 0;
			}
		}
	}
}
