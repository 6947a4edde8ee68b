package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceTextExporter extends AbstractAction {
		
	/* Properties */
	
	public String valueColumnName;
	public String outputPath;
	
	/* Fields */
	
	protected String lineFormat;
	protected String valueFormat;
	protected String footer;
	protected String  blankFormat;
	
	/* Packed Strings */
	
	private static final String[] TEXT;
	
	static {
		String[] decoded = new String[33];
		int count = 0;
		
		/* Two packed blocks, each a run of length-prefixed chunks; the first chunk length is given separately */
		
		String[] blocks = { "", "" };
		int[] firstLengths = { '\u0006', '\u0004' };
		int[] seeds = { 56, 35 };
		for (int block = 0; block < 2; block++) {
			String packed = blocks[block];
			int packedLength = packed.length();
			int chunkLength = firstLengths[block];
			int position = 0;
			while (true) {
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
						case 0:
							mask = 29;
							break;
						case 1:
							mask = 34;
							break;
						case 2:
							mask = 81;
							break;
						case 3:
							mask = 10;
							break;
						case 4:
							mask = 38;
							break;
						case 5:
							mask = 64;
							break;
						default:
							mask = 18;
							break;
					}
					chars[i] = (char) (chars[i] ^ (seeds[block] ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position >= packedLength)
					break;
				chunkLength = packed.charAt(position);
				position++;
			}
		}
		TEXT = decoded;
	}
	
	/* Protected Methods */
	
	protected BufferedWriter openReportWriter() {
		try {
    		Date todayDate = new Date();
    		String timeStamp = todayDate.toString();
    		String headLine = String.format(TEXT[12], valueColumnName);
    		
    		BufferedWriter writer = new BufferedWriter(new FileWriter(outputPath));
    		writer.write(TEXT[19]);
    		writer.newLine();
    		writer.write(TEXT[11]);
    		writer.newLine();
    		writer.write(TEXT[21] + timeStamp);
    		writer.newLine();
    		writer.write("");
    		writer.newLine();
    		writer.write(TEXT[10]);
    		writer.newLine();
    		writer.write(TEXT[8]);
    		writer.newLine();
    		writer.write("");
    		writer.newLine();
    		writer.write("");
    		writer.newLine();
    		writer.write(TEXT[14]);
    		writer.newLine();
    		writer.write(TEXT[5]);
    		writer.newLine();
    		writer.write(TEXT[15]); 
    		writer.newLine();
    		writer.write("");
    		writer.newLine();
    		writer.write(TEXT[3]);
    		writer.newLine();
    		writer.write(headLine);
    		writer.newLine();
    		writer.write("");
    		writer.newLine();
    		writer.write(TEXT[26]);
    		writer.newLine();
    		
    		/* Return */
    		
    		return writer;
    	}
    	catch (Exception ex) {
    		ExceptionMonitor.add(ex);
    		return null;	
    	}
	}
	
	@Override
	protected void onReadComplete() { }

	/* Public Methods */
	
	@Override
	public boolean runAction(IProgressMonitor monitor) {		
		
		/* Read Shots */
		
		RefractionContext[] shotsToRecord = ShotTableExporter.getShots();
		try {		
			String traceTableName = TEXT[29];
			RefractionContext context = RefractionContext.getInstance();
			
			/* Validate Required Column */
	    	
			if (!context.traceTableWrapper().traceTable().column_exists(TEXT[2])) {
				this.failed = true;
				this.failureReason = TEXT[32];
				return false;
			}
			
			/* Locate Value Column */
			
			if (!context.traceTableWrapper().traceTable().column_exists(valueColumnName)) {
				this.failed = true;
				this.failureReason = TEXT[9];
				return false;
			}
			
			/* Validate Type */
			
			int valueColumn = context.traceTableWrapper().traceTable().column_indexOfColumn(valueColumnName);
			DataType type = context.traceTableWrapper().traceTable().column_type(valueColumn);
			boolean isIntColumn = (type == DataType.Int || type == DataType.Short);
			
			/* Get Trace Interval */
			
			ParameterTree tree = context.parameters();
			int firstTrace = tree.int_get(TEXT[6], -99999);
			int lastTrace = context.parameters().int_get(TEXT[27], -99999);
			if (firstTrace >= lastTrace) {
				this.failed = true;
				this.failureReason = TEXT[22];
				return false;
			};
					
			/* Load Mapping Model */
			
			Table_Abstract map = context.database().readTable(TEXT[31], traceTableName, 2000000);
			
			/* Read Table Columns */
			
			int shotColumn = map.column_indexOfColumn(TEXT[13]);
			int recColumn = map.column_indexOfColumn(TEXT[18]);
			int lineColumn = map.column_indexOfColumn(TEXT[16]);
			int ensColumn = map.column_indexOfColumn(TEXT[0]);
			
			/* Open Report Writer */
			
			Ensemble ensemble = new Ensemble();
			BufferedWriter writer = openReportWriter();
			for (int recordIndex = 0; recordIndex < map.row_count(); recordIndex++) {
				int fileShot = map.getInt(recordIndex, shotColumn);
				int fileRec = map.getInt(recordIndex, recColumn);
				int fileLine = map.getInt(recordIndex, lineColumn);
				int recordNumber = map.getInt(recordIndex, ensColumn);
				
				/* Read Ensemble */
				
				ensemble.clearTraces(false);
				context.traceTableWrapper().populateEnsemble(ensemble, TEXT[4], recordNumber, recordNumber);
				
				/* Identify Traces */
				
				HashMap_Integer traceMap = new HashMap_Integer();
				int traceNumberColumn = ensemble.dictionary().getEntryIndex(TEXT[30], TEXT[1]);
				int headerColumn = ensemble.dictionary().getEntryIndex(TEXT[24], valueColumnName);
				
				int zeroFoldColumn = -9999;
				if (ensemble.dictionary().containsEntry(TEXT[24], TEXT[28])) 
					zeroFoldColumn = ensemble.dictionary().getEntryIndex(TEXT[24], TEXT[23]);				
				
				/* Write Line */
				
				writer.write(String.format(this.lineFormat, fileRec, fileShot));
				writer.newLine();
								
				/* Set Values */
				
				for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) 
					traceMap.put(ensemble.trace(traceIndex).header().getInt(traceNumberColumn), traceIndex);
				
				/* Write Traces */
				
				for (int traceNumber = firstTrace; traceNumber <= lastTrace; traceNumber++) {
						
					boolean hasTrace = traceMap.containsKey(traceNumber);
					boolean traceWritten = false;	
					if (hasTrace) {
						
						boolean isDead = false;
						int traceIndex = traceMap.get(traceNumber);
						EnsembleTrace trace = ensemble.trace(traceIndex);
						if (zeroFoldColumn >= 0)
							isDead = trace.header().getBool(zeroFoldColumn);
					
						if (!isDead) {
							int traceValue = ensemble.trace(traceIndex).header().getInt(headerColumn);
							if (traceValue > -9998) {
								writer.write(String.format(this.valueFormat, Integer.toString(traceValue)));
								writer.newLine();
								traceWritten = true;
							}
						}
					}	
	
					/* Write Blank Trace */
										
					if (!traceWritten) {
						writer.write(String.format(this.blankFormat));
						writer.newLine();
					}
				}
				
				/* Update Percent Done */
				
				monitor.setPercentDone(100.0 * recordIndex / map.row_count());
			}
			
			/* Close File */
			
			writer.close();
		}             	
    	catch(Exception ex) {
    		ExceptionMonitor.add(ex);
    		this.failureReason = ex.getMessage();
    		this.failed = true;
    		return false;
    	}
		
		return true;
	}
	
	/* Constructor */
	
	public TraceTextExporter() {
		this.valueColumnName = "";
		this.outputPath = "";
		this.lineFormat = TEXT[7];
		this.valueFormat = TEXT[25];
		this.footer = TEXT[17];
		this.blankFormat = "";
		this.showTerminalMessages = true;
		this.name = TEXT[20];
		this.dirty = false;
		this.identifier = 512;
	}
}
