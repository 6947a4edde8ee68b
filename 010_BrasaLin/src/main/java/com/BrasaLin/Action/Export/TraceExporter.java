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
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Refraction.RefractionModel;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceExporter extends ActionBase {
	private static final String[] strings;

	// Decodes the string table from two encoded blocks at class load
	static {
		String[] decoded = new String[33];
		int count = 0;
		String data = "";
		int length = "".length();
		char chunkLength = '\u0005';
		int pos = -1;
		int key = 61;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 52;
						break;
					case 1:
						mask = 103;
						break;
					case 2:
						mask = 32;
						break;
					case 3:
						mask = 25;
						break;
					case 4:
						mask = 94;
						break;
					case 5:
						mask = 47;
						break;
					default:
						mask = 107;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < length) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			data = "";
			length = "".length();
			chunkLength = '\u001f';
			pos = -1;
			key = 104;
			secondBlock = true;
		}
		strings = decoded;
	}

	public String columnName = "";
	public String fileName = "";
	protected String rowFormat = strings[28];
	protected String traceFormat = strings[8];
	protected String prefix = strings[7];
	protected String emptyFormat = "";

	public TraceExporter() {
		enabled = true;
		name = strings[14];
		interactive = false;
		flags = 512;
	}
	
	protected BufferedWriter openHeaderWriter() {
		try {
			Date currentTime = new Date();
			String timeStamp = currentTime.toString();
			String suffix = String.format(strings[29], columnName);
			BufferedWriter fileWriter = new BufferedWriter(new FileWriter(fileName));
			
			fileWriter.write(strings[10]);
			fileWriter.newLine();
			fileWriter.write(strings[15]);
			fileWriter.newLine();
			fileWriter.write(strings[12] + timeStamp);
			fileWriter.newLine();
			fileWriter.write("");
			fileWriter.newLine();
			fileWriter.write(strings[23]);
			fileWriter.newLine();
			fileWriter.write(strings[11]);
			fileWriter.newLine();
			fileWriter.write("");
			fileWriter.newLine();
			fileWriter.write("");
			fileWriter.newLine();
			fileWriter.write(strings[27]);
			fileWriter.newLine();
			fileWriter.write(strings[18]);
			fileWriter.newLine();
			fileWriter.write(strings[31]);
			fileWriter.newLine();
			fileWriter.write("");
			fileWriter.newLine();
			fileWriter.write(strings[25]);
			fileWriter.newLine();
			fileWriter.write(suffix);
			fileWriter.newLine();
			fileWriter.write("");
			fileWriter.newLine();
			fileWriter.write(strings[2]);
			fileWriter.newLine();
			return fileWriter;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}		
	}
	
	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		// when set, only reports whether the first ensemble carries the flag entry
		boolean checkOnly = ControlFlags.isSet();
		try {
			String tableName = strings[9];	
			
			RefractionModel refractionModel = RefractionModel.getInstance();
			if (!refractionModel.getTraceTableWrapper().traceTable().column_exists(strings[19])) {
				hasError = true;
				errorMessage = strings[16];
				return false;
			}
			if (!refractionModel.getTraceTableWrapper().traceTable().column_exists(this.columnName)) {
				hasError = true;
				errorMessage = strings[24];
				return false;
			}
			int colIndex = refractionModel.getTraceTableWrapper().traceTable().column_indexOfColumn(columnName);
			DataType dataType = refractionModel.getTraceTableWrapper().traceTable().column_type(colIndex);
			boolean isInt;
			if (dataType == DataType.Int || dataType == DataType.Short) {
				isInt = true;	
			} else {
				isInt = false;
			}
			
			ParameterTree actionParameterMap = refractionModel.getParameters();
			
			int minThreshold = actionParameterMap.int_get(strings[6], -99999);
			int maxThreshold = refractionModel.getParameters().int_get(strings[22], -99999);
			if (minThreshold >= maxThreshold) {
				hasError = true;
				errorMessage = strings[3];
				return false;
			}
			
			JdbcSession database = refractionModel.getDatabase();			
			Table_Abstract table = database.loadTable(
				strings[1], tableName, 2000000);
			
			int lineIdColIndex = table.column_indexOfColumn(strings[30]);
			int traceIdColIndex = table.column_indexOfColumn(strings[13]);
			int parallelLineColIndex = table.column_indexOfColumn(strings[5]);
			int ensembleIdColIndex = table.column_indexOfColumn(strings[21]);
			
			Ensemble ensemble = new Ensemble();
			BufferedWriter fileWriter = openHeaderWriter();
			
			for (int i = 0; i < table.row_count(); i++) {				
				int lineId = table.getInt(i, lineIdColIndex);
				int traceId = table.getInt(i, traceIdColIndex);
				table.getInt(i, parallelLineColIndex);
				int ensembleId = table.getInt(i, ensembleIdColIndex);
				ensemble.clearTraces(false);
				refractionModel.getTraceTableWrapper().populateEnsemble(ensemble, strings[4], ensembleId, ensembleId);
				
				HashMap_Integer writtenTraceIds = new HashMap_Integer();
				int traceIdColIndexInEnsemble = ensemble.dictionary().getEntryIndex(strings[0], strings[32]);
				int columnNameIndex = ensemble.dictionary().getEntryIndex(strings[17], columnName);
				int parallelSourceIndex = -9999;
				boolean hasParallelEntry = ensemble.dictionary().containsEntry(strings[17], strings[26]);
				if (checkOnly) {
					return hasParallelEntry;
				}
				if (hasParallelEntry) {
					parallelSourceIndex = ensemble.dictionary().getEntryIndex(strings[17], strings[20]);
				}
				fileWriter.write(String.format(rowFormat, traceId, lineId));
				fileWriter.newLine();
				for (int j = 0; j < ensemble.traceCount(); j++) {
					int trace_id = ensemble.trace(j).header().getInt(traceIdColIndexInEnsemble);
					writtenTraceIds.put(trace_id, j);
				}
				//trace lines
				for (int j = minThreshold; j <= maxThreshold; j++) {		
					boolean lineWritten = false;

					if (writtenTraceIds.containsKey(j)) {
						boolean isParallelSrc = false;
						int traceIndex = writtenTraceIds.get(j);
						EnsembleTrace trace = ensemble.trace(traceIndex);
						if (parallelSourceIndex >= 0) {
							isParallelSrc = trace.header().getBool(parallelSourceIndex);
						}
						if (!isParallelSrc) {
							int valueToWrite = ensemble.trace(traceIndex).header().getInt(columnNameIndex);
							if (valueToWrite > -9998) {
								fileWriter.write(String.format(traceFormat, Integer.toString(valueToWrite)));
								fileWriter.newLine();
								lineWritten = true;
							}
						}
					}
					if (!lineWritten) {
						fileWriter.write(String.format(emptyFormat));	
						fileWriter.newLine();
					}
				}
				
				progressMonitor.setPercentDone(100.0 * i / table.row_count());
			}	
			
			fileWriter.close();
			return true;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			errorMessage = e.getMessage();
			hasError = true;
			return false;
		}
	}

	
	@Override
	protected void reset() {
	}	
}
