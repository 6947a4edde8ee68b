package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceTextExporter extends ActionBase {

	public String column = "";
	public String fileName = "";
	
	protected String rowFormat = strings[27];
	protected String valueFormat = strings[29];
	protected String title = strings[24];
	protected String emptyFormat = "";
	
	public TraceTextExporter() {
		showProgress = true;
		defaultFileName = strings[14];
		confirmOverwrite = false;
		bufferSize = 512;
	}
	
	protected BufferedWriter openWithHeader() {
		try{
			Date now = new Date();
			String date = now.toString();
			String columnDef = String.format(strings[3], column);
			BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			writer.write(strings[5]);
			writer.newLine();
			writer.write(strings[9]);
			writer.newLine();
			writer.write(strings[30] + date);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[26]);
			writer.newLine();
			writer.write(strings[12]);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[6]);
			writer.newLine();
			writer.write(strings[15]);
			writer.newLine();
			writer.write(strings[16]);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[19]);
			writer.newLine();
			writer.write(columnDef);
			writer.newLine();
			writer.write("");
			writer.newLine();
			writer.write(strings[4]);
			writer.newLine();
			return writer;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	@Override
	public boolean exportTraces(IProgressMonitor m) {
		
		try{
			String name = strings[25];
			RefractionContext context = RefractionContext.getInstance();
			if(!context.getTraceTableWrapper().traceTable().column_exists(strings[22])){
				failed = true;
				errorMessage = strings[7];
				return false;
			}
			if(!context.getTraceTableWrapper().traceTable().column_exists(column)){
				failed = true;
				errorMessage = strings[13];
				return false;
			}
			int columnIndex = context.getTraceTableWrapper().traceTable().column_indexOfColumn(column);
			DataType dt = context.getTraceTableWrapper().traceTable().column_type(columnIndex);
			boolean asInt = (dt == DataType.Int || dt == DataType.Short);
			ParameterTree parameters = context.getParameters();
			int start = parameters.int_get(strings[18], -99999);
			int end = context.getParameters().int_get(strings[17], -99999);
			if(start >= end){
				failed = true;
				errorMessage = strings[28];
				return false;
			}
			DatabaseConnection db = context.getDatabase();
			Table_Abstract t = db.query(strings[10], name, 2000000);
			int cname = t.column_indexOfColumn(strings[11]);
			int coff = t.column_indexOfColumn(strings[31]);
			int cgroup = t.column_indexOfColumn(strings[2]);
			int cens = t.column_indexOfColumn(strings[23]);
			Ensemble ens = new Ensemble();
			BufferedWriter writer = openWithHeader();
			for(int i = 0; i < t.row_count(); i++){
				int tname = t.getInt(i, cname);
				int toff = t.getInt(i, coff);	
				int tgroup = t.getInt(i,cgroup);
				int tens = t.getInt(i,cens);
				ens.clearTraces(false);
				context.getTraceTableWrapper().populateEnsemble(ens, strings[21], tens, tens);
				HashMap_Integer map = new HashMap_Integer();
				int offsetIndex = ens.dictionary().getEntryIndex(strings[20], strings[1]);
				int ovalue = ens.dictionary().getEntryIndex(strings[0], column);
				int oflag = -9999;
				if(ens.dictionary().containsEntry(strings[0], strings[32]))
					oflag = ens.dictionary().getEntryIndex(strings[0], strings[8]);
				writer.write(String.format(rowFormat, toff, tname));
				writer.newLine();
				for(int j = 0; j < ens.traceCount(); j++){
					int off = ens.trace(j).header().getInt(offsetIndex);
					map.put(off, j);
				}
				for(int k = start; k <= end; k++){
					boolean found = false;
					if(map.containsKey(k)){
						// traces whose flag is set are skipped
						boolean flagged = false;
						int index = map.get(k);
						EnsembleTrace trace = ens.trace(index);
						if(oflag >= 0)
							flagged = trace.header().getBool(oflag);
						if(!flagged){
							int value = ens.trace(index).header().getInt(ovalue);
							if(value > -9998){
								writer.write(String.format(valueFormat, Integer.toString(value)));
								writer.newLine();
								found = true;
							}
						}
					}
					if(!found){
						writer.write(String.format(emptyFormat));
						writer.newLine();
					}
						
				}
				m.setPercentDone(100.0*i/t.row_count());
				
			}
			writer.close();
			return true;
			
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}
	}

	@Override
	protected void reset() {
		// nothing to reset
	}
	private static final String strings[];

	// Decodes the string table from its two encoded sources.
	static {
		String[] decoded = new String[33];
		int count = decodeChunks("", '\u0005', 67, decoded, 0);
		decodeChunks("", '\n', 121, decoded, count);
		strings = decoded;
	}

	// Each chunk is preceded by its length; the first length is given separately.
	private static int decodeChunks(String source, char firstLength, int key, String[] target, int count) {
		int length = source.length();
		char chunkLength = firstLength;
		int pos = -1;
		while(true) {
			pos++;
			char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
			for(int n = 0; n < chars.length; n++) {
				int mask;
				switch(n % 7) {
				case 0:
					mask = 10;
					break;
				case 1:
					mask = 127;
					break;
				case 2:
					mask = 69;
					break;
				case 3:
					mask = 13;
					break;
				case 4:
					mask = 110;
					break;
				case 5:
					mask = 10;
					break;
				default:
					mask = 29;
					break;
				}
				chars[n] = (char)(chars[n] ^ (key ^ mask));
			}
			target[count++] = new String(chars).intern();
			pos += chunkLength;
			if(pos >= length)
				return count;
			chunkLength = source.charAt(pos);
		}
	}
}
