package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Geometry.EnsembleTableBuilder;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcDataBridge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class SegyImportAction2 extends AbstractAction{

	protected String basePath = "";
	protected String subDirName = "";
	protected String outputPath = ""; 
	protected String traceTablePath = ""; //subdirectory
	protected ArrayList<String> inputFileNames = null;
	protected ArrayList<Segy> segyFiles = new ArrayList<Segy>();
	protected long totalTraceCount = 0; 
	protected long processedTraceCount = 0;

	protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
	protected boolean validateHeaders = true;
	protected Table_Abstract headerTable = new Table_Memory();
	protected EnsembleTableBuilder geometry;
	protected Table_Abstract fileTable = new Table_Memory();
	protected int fileIndexColumn;
	protected int fileNameColumn;
	protected int fileDirColumn; 
	protected TraceTable_Huge traceTable;
	protected long appendedTraceCount = 0; 

	protected int sequenceNumber = 999; //incremented for each file
	protected long sequenceStart = 999;
	protected double binSize = 25;
	protected ArrayList<Bin> primaryBins = new ArrayList<Bin>();
	protected ArrayList<Bin> secondaryBins = new ArrayList<Bin>();


	public SegyImportAction2(){
		name = stringTable[2];
		actionFlags = 1024;
	}
	protected class Bin{
		public double count = 1e-40;
		public double offset = 0;
		public double sum = 0;
		public double spread = 0;
	}
	
	
	
	
	
	protected boolean prepareOutputTables(){
		try{
			fileTable.setName(stringTable[6]);
			fileIndexColumn = fileTable.column_append(stringTable[37],DataType.Int);
			fileNameColumn = fileTable.column_append(stringTable[32], DataType.Text);
			fileDirColumn = fileTable.column_append(stringTable[16], DataType.Text);
			traceTablePath = Tools_FileSystem.confirmSubDirectoryExists(this.outputPath, stringTable[13]);

			headerTable.setName(stringTable[0]);
			geometry = new EnsembleTableBuilder(headerTable,validateHeaders);
			geometry.keepAll = true;			
			
			return true;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}

	@Override
	protected void onReadComplete(){
		
	}

	protected boolean loadInputFiles(){
		try{
			if(!parameters.stringList_exists(stringTable[20])){
				failureReason = stringTable[1];
				failed = true;
				return false;
			}

			inputFileNames = parameters.stringList_get(stringTable[6]);
			for(String fileName : inputFileNames){
				Segy segy = new Segy();
				segy.setFileName(fileName);
				if(segy.isFileOK()){
					segy.setSegyDictionary(this.segyDictionary);
					segyFiles.add(segy);
					totalTraceCount = totalTraceCount + segy.traceCount();
				}
			}
			if(totalTraceCount < 1){
				failureReason = stringTable[3];
				failed = true;
				return false;
			}

			return true;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}

	protected boolean checkOutputPath(){
		try{
			if(!parameters.string_exists(stringTable[14])){
				failureReason = stringTable[25];
				failed = true;
				return false;
			}
			basePath = parameters.string_get(stringTable[48]);
			
			if(!Tools_FileSystem.exists_path(basePath)){
				failureReason = stringTable[34];
				failed = true;
				return false;
			}
			
			outputPath = basePath + "" + subDirName;
			if(Tools_FileSystem.exists_path(this.outputPath)){
				failureReason = stringTable[17];
				failed = true;
				return false;
			}
			return true;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}

	protected boolean validateDictionary(){
		try{
			validateHeaders = parameters.bool_get(stringTable[53],true);
			
			if(!parameters.string_exists(stringTable[26])){
				failureReason = stringTable[31];
				failed = true;
				return false;
			}
			String fileName = parameters.string_get(stringTable[40]);
			segyDictionary.setOpenFileName(fileName);
			if(!segyDictionary.isFileNameValid()){
				failureReason = stringTable[30];
				failed = true;
				return false;
			}
			if(!segyDictionary.hasEntry(stringTable[8],stringTable[33])){
				failureReason = stringTable[54];
				failed = true;
				return false;
			}
			if(validateHeaders){
				if(!segyDictionary.hasEntry(stringTable[23],stringTable[0])){
					failureReason = stringTable[61];
					failed = true;
					return false;
				}
			}
			else{
				
				if(!segyDictionary.hasEntry(stringTable[0],stringTable[58])){
					failureReason = stringTable[9];
					failed = true;
					return false;
				}
				if(!segyDictionary.hasEntry(stringTable[0],stringTable[21])){
					failureReason = stringTable[51];
					failed = true;
					return false;
				}
				
			}
			if(!segyDictionary.hasEntry(stringTable[0],stringTable[44])){
				failureReason = stringTable[45];
				failed = true;
				return false;
			}
			if(!segyDictionary.hasEntry(stringTable[0],stringTable[43])){
				failureReason = stringTable[19];
				failed = true;
				return false;
			}
			return true;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}

	protected boolean readSubDirName(){
		try{
			if(!parameters.string_exists(stringTable[41])){
				failureReason = stringTable[60];
				failed = true;
				return false;
			}
			
			subDirName = parameters.string_get(stringTable[42]);
			if(subDirName.length() <= 1 ){
				failureReason = stringTable[18];
				failed = true;
				return false;
			}
			return true;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}


	@Override
	public boolean runAction(IProgressMonitor monitor) {
		try{
			if(!this.validateDictionary()){return false;}
			if(!this.loadInputFiles()){return false;}
			if(!this.readSubDirName()){return false;}
			if(!this.checkOutputPath()){return false;}
			this.outputPath = Tools_FileSystem.confirmSubDirectoryExists(this.basePath,subDirName);
			if(!this.prepareOutputTables()){return false;}
			for(Segy segy : this.segyFiles){
				if(!this.paused){
					importSegyFile(segy,monitor);
				}	
			}
			
			this.traceTable.finishedAppending(null);
			if(this.paused){
				Tools_FileSystem.deletePathIfExists(outputPath);
				this.failureReason = stringTable[35];
				failed = true;
				return false;
			}
			
			this.traceTable = null; //closing 
			monitor.setMessage_Level1(stringTable[4]);
			TraceTable_Huge_Wrapper reopenedTraceTable = new TraceTable_Huge_Wrapper(this.traceTablePath); 

			
			monitor.setMessage_Level1(stringTable[38]);
			headerTable.saveToPath(outputPath); 
			fileTable.saveToPath(outputPath);

			String databasePath = outputPath + "" + stringTable[52];
			DatabaseConnection accessor = JdbcDataBridge.createConfiguredAccessor(false,databasePath);
			long start = System.currentTimeMillis();
			accessor.createTable(headerTable);
			accessor.insertRows(headerTable,0);
			accessor.createTable(fileTable);
			accessor.insertRows(fileTable,0);
			long finish = System.currentTimeMillis();
			System.out.println(stringTable[15] + Long.toString(finish - start));

			
			String finalDictionary = outputPath + "" + stringTable[7] + Segy_Dictionary.FILE_EXTENSION;
			segyDictionary.setFileName(finalDictionary);

			ParameterTree config = new ParameterTree();
			Date date = new java.util.Date();
			String timeStamp = date.toString();
			config.bool_put(stringTable[22], this.validateHeaders);
			config.int_put(stringTable[11], this.headerTable.row_count());
			config.long_put(stringTable[5], this.appendedTraceCount);
			config.string_put(stringTable[28], stringTable[12]);
			config.string_put(stringTable[40], finalDictionary);
			config.string_put(stringTable[36], timeStamp);
			String configName = outputPath + "" + stringTable[59];
			config.save(configName);

			String bindFileName = outputPath + "" + stringTable[56];
			writeBinFile(primaryBins,stringTable[50]);
			writeBinFile(secondaryBins,stringTable[27]);

			
			return true;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			this.failureReason = ex.getMessage();
			failed = true;
			return false;
		}
	}

	protected void writeBinFile(ArrayList<Bin> bins, String fileName){
		try{
			String binFileName = this.outputPath + "" + fileName;
			BufferedWriter writer = new BufferedWriter(new FileWriter(binFileName));

			writer.write(Integer.toString(bins.size()) + stringTable[46] + Double.toString(this.binSize));
			writer.newLine();

			for(Bin bin : bins){
				double aveAmplitude = bin.sum/bin.count;
				writer.write(Double.toString(aveAmplitude) + stringTable[39] + Double.toString(bin.count));
				writer.newLine();				
			}
			writer.close();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected void binEnsemble(Ensemble e){
		try{
			Tools_Ensemble.findFirstValidSample(e);

			int hSequenceSampleRawMsb = e.dictionary().getEntryIndex(stringTable[57],stringTable[47]);
			int hSequenceSampleOffset= e.dictionary().getEntryIndex(stringTable[57],stringTable[29]);
			int hValid = e.dictionary().getEntryIndex(stringTable[57],stringTable[10]);
			
			for(int i = 0; i < e.traceCount(); i++){
				EnsembleTrace trace = e.trace(i);
				FloatArrayWrapper data = trace.data();
				int shiftedSampleNumber = trace.header().getInt(hSequenceSampleRawMsb);
				double tvdss = data.getFirstSampleCoord_WithShifts() + data.getSampleInterval() * shiftedSampleNumber;
				double offset = trace.header().getDouble(hSequenceSampleOffset);
				int validTrace = trace.header().getInt(hValid);
				if(validTrace == 1 && shiftedSampleNumber > 0 && offset >= 0 && tvdss >= 0){ 
					int binIndex = (int) (offset/binSize) ;

					while(binIndex >= primaryBins.size()){
						primaryBins.add(new Bin());
					}
					while(binIndex >= secondaryBins.size()){
						secondaryBins.add(new Bin());
					}

					Bin bPri = secondaryBins.get(binIndex);
					Bin bSec = primaryBins.get(binIndex);
					bPri.count = bPri.count + 1;
					bPri.sum = bPri.sum + tvdss;
					bSec.count = bSec.count + 1;
					bSec.sum = bSec.sum + tvdss + 20;


				}
			}
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected void appendEnsemble(long fileTraceIndex, Ensemble e){
		try{
			int trialHeaderViolationValue = 0;
			Tools_Ensemble.setHeaderValue(e,stringTable[57],stringTable[55],0,this.sequenceNumber,trialHeaderViolationValue);
			Tools_Ensemble.setHeaderLong(e,stringTable[57],stringTable[49],0,fileTraceIndex,1);
	
			
			geometry.buildColumns(e);
			this.binEnsemble(e);
			
			if(this.traceTable == null){
				traceTable = new TraceTable_Huge(traceTablePath,stringTable[57],e,8);
			}
			int traceCountInEnsemble = this.traceTable.appendEnsemble(e);
			appendedTraceCount = appendedTraceCount + traceCountInEnsemble;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected void importSegyFile(Segy segyFile,IProgressMonitor monitor) {
		try{
			if(this.paused){return;}
			String sfn = segyFile.fileName();
			sfn = Tools_FileSystem.convertToUnixFileName(sfn);
			File file = new File(sfn);
			this.sequenceNumber = sequenceNumber + 1; 
			int fileRow = this.fileTable.row_increment();
			this.fileTable.putInt(fileRow, this.fileIndexColumn, this.sequenceNumber); 
			this.fileTable.putString(fileRow, fileNameColumn, file.getName());
			this.fileTable.putString(fileRow, fileDirColumn, file.getParent());
			
			Ensemble ir = new Ensemble();

			int blockSize = 2000;
			long index[] = new long[blockSize];
			long traceStartIndex = 0;

			segyFile.setSegyDictionary(this.segyDictionary);
			while(traceStartIndex < segyFile.traceCount() && !this.paused){

	
					for(int i = 0; i < blockSize ; i++){
						index[i] = traceStartIndex + i;
					}
					ir.clearTraces(false);
					segyFile.populateEnsemble(ir,index,blockSize,true,true);
					if(ir.traceCount() > 1){
						this.appendEnsemble(traceStartIndex,ir);
					}
					
					this.processedTraceCount = this.processedTraceCount + (long) ir.traceCount();
					String progressMessage = String.format(stringTable[24],this.processedTraceCount,this.headerTable.row_count());
					monitor.setMessage_Level1(progressMessage);
					double percentDone = 100 * ((double) this.processedTraceCount)/((double) this.totalTraceCount);
					monitor.setPercentDone(percentDone);
					traceStartIndex = traceStartIndex + blockSize;

			}
			System.gc();
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}


	private final static String[] stringTable;

	// Decodes the packed string constants: two packed parts, each a sequence of
	// length-prefixed segments XOR-masked with a per-part key.
	static {
		String[] strings = new String[62];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\u0003';
		int position = -1;
		int key = 20;
		boolean secondPart = false;
		while(true){
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for(int i = 0; i < chars.length; i++){
				int mask;
				switch(i % 7){
					case 0:
						mask = 26;
						break;
					case 1:
						mask = 121;
						break;
					case 2:
						mask = 77;
						break;
					case 3:
						mask = 21;
						break;
					case 4:
						mask = 36;
						break;
					case 5:
						mask = 24;
						break;
					default:
						mask = 50;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			position += segmentLength;
			if(position < packedLength){
				segmentLength = packed.charAt(position);
				continue;
			}
			if(secondPart){
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			segmentLength = '\u0019';
			position = -1;
			key = 84;
		}
		stringTable = strings;
	}

}
