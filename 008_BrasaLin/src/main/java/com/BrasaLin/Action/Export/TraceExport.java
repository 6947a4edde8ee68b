package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.BaseAction;
import com.BrasaLin.Refraction.RefractionProject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceExport extends BaseAction {

    public TraceExport() {

	super();
	String[] strs = strings;
	this.pairFormat = strs[14];
	this.valueFormat = strs[16];
	this.sampleFormat = strs[9];
	this.blankFormat = "";

	this.oneQuery = true;
	this.name = strs[23];
	this.twoQueries = false;
	this.bufferLength = 512;
    }

    @Override
    protected void cleanup() {
    }
    
    public String columnName = "";
    public String outputPath = "";
    protected String pairFormat;
    protected String valueFormat;
    protected String sampleFormat;
    protected String blankFormat;

    protected BufferedWriter writeHeader() {

	try {
	    Date date = new Date();
	    String dateString = date.toString();
	    String[] strs = strings;
	    String columnString = String.format(strs[10], this.columnName);

	    BufferedWriter out = new BufferedWriter(new FileWriter (this.outputPath));

	    out.write(strs[24]);
	    out.newLine();
	    out.write(strs[6]);
	    out.newLine();
	    out.write(strs[2] + dateString);
	    out.newLine();
	    out.write("");
	    out.newLine();
	    out.write(strs[22]);
	    out.newLine();
	    out.write(strs[28]);
	    out.newLine();
	    out.write("");
	    out.newLine();
	    out.write("");
	    out.newLine();
	    out.write(strs[26]);
	    out.newLine();
	    out.write(strs[31]);
	    out.newLine();
	    out.write(strs[15]);
	    out.newLine();
	    out.write("");
	    out.newLine();
	    out.write(strs[27]);
	    out.newLine();
	    out.write(columnString);
	    out.newLine();
	    out.write("");
	    out.newLine();
	    out.write(strs[21]);

	    out.newLine();

	    return out;

	} catch (Exception e) {
	    ExceptionMonitor.add(e);
	}

	return null;
    }

    @Override
    public boolean execute(IProgressMonitor progress) {
	final String exportTag = ShotExportAction.getExportTag();
	{	
	    try {
		String[] strs = strings;

		{
		    final String query = strs[18];
		    final RefractionProject pr = RefractionProject.getInstance();

		    if (!pr
			    .traceTableWrapper().traceTable()
			    .column_exists(strs[11])) {

			this.failed = true;
			this.errorMessage = strs[29];
			return false;
		    }

		    if (pr.traceTableWrapper().traceTable()
			    .column_exists(this.columnName)) {

		    }
		    else {
			this.failed = true;
			this.errorMessage = strs[3];
			return false;
		    }

		    final int column = pr.traceTableWrapper().traceTable()
			    .column_indexOfColumn(this.columnName);
		    final DataType type = pr.traceTableWrapper().traceTable()
			    .column_type(column);

		    final boolean isInt = (type == DataType.Int
			    || type == DataType.Short);

		    final int startSample = pr
			    .parameters().int_get(
				    strs[30],
				    -99999);

		    final int endSample = pr.parameters()
			    .int_get(strs[1],
				    -99999);

		    if (startSample >= endSample) {
			this.failed = true;
			this.errorMessage = strs[12];
			return false;
		    }

		    Table_Abstract traces = pr.database()
			    .executeQuery(strs[5], query, 2000000);

		    int recordIndex = traces
			    .column_indexOfColumn(strs[32]);
		    int lineIndex = traces
			    .column_indexOfColumn(strs[4]);
		    int sampleIndex = traces
			    .column_indexOfColumn(strs[13]);
		    int traceIndex = traces
			    .column_indexOfColumn(strs[8]);

		    Ensemble ensemble = new Ensemble();

		    int lineNumber;

		    BufferedWriter out = writeHeader();

		    int i = 0;

		    while (i < traces.row_count()) {

			int sa = traces.getInt(i, lineIndex);
			int line = traces.getInt(i,
				recordIndex);

			int sampleNumber = traces.getInt(i,
				sampleIndex);
			lineNumber = traces.getInt(i, traceIndex);

			ensemble.clearTraces(false);

			pr.traceTableWrapper().populateEnsemble(
				ensemble, strs[19],
				lineNumber, lineNumber);

			boolean atVal = false;

			HashMap_Integer map = new HashMap_Integer();

			int lineEntryNumber = ensemble
				.dictionary().getEntryIndex(
					strs[0],
					strs[17]);
			int columnEntryNumber = ensemble
				.dictionary().getEntryIndex(
					strs[7], this.columnName);

			int exclEntryNumber = -9999;

			boolean hasExclusion = ensemble
				.dictionary().containsEntry(
					strs[7], strs[25]);

			// a set export tag ends the export after the first row's lookup
			if (exportTag != null) {
			    return hasExclusion;
			}

			if (hasExclusion) {

			    exclEntryNumber = ensemble
				    .dictionary().getEntryIndex(
					    strs[7], strs[20]);
			}

			out.write(String.format(this.pairFormat, sa, line));
			out.newLine();

			for (int k = 0; k < ensemble.traceCount(); k++) {

			    int sampleNum = ensemble.trace(k)
				    .header()
				    .getInt(lineEntryNumber);

			    map.put(sampleNum, k);
			}

			for (int k = startSample; k <= endSample; k++) {

			    atVal = false;

			    boolean excl = false;

			    if (map.containsKey(k)) {

				int index = map.get(k);

				if (exclEntryNumber >= 0) {
				    excl = ensemble.trace(index).header()
					    .getBool(exclEntryNumber);
				}

				if (!excl) {

				    int value = ensemble.trace(index)
					    .header()
					    .getInt(columnEntryNumber);

				    if (value > -9998) {

					atVal = true;
					out.write(String
						.format(this.valueFormat,
							Integer.toString(value)));
					out.newLine();
				    }
				}
			    }

			    if (!atVal) {
				out.write(String
					.format(this.blankFormat));
				out.newLine();
			    }
			}

			progress.setPercentDone(100.0 * i
				/ traces.row_count());

			i++;
		    }
		    out.close();
		}

	    } catch (Exception e) {
		ExceptionMonitor.add(e);
		this.errorMessage = e.getMessage();
		this.failed = true;
		return false;
	    }
	}
	
	return true;
    }

    private static final String[] strings;

    // Decodes the packed string table: each entry is prefixed by its length
    // and XOR-masked with a per-block key and a 7-step mask cycle.
    static {
	String[] table = new String[33];
	int count = 0;
	String packed = "";
	int packedLength = packed.length();
	char chunkLength = '\u0005';
	int pos = -1;
	int key = 76;
	boolean secondBlock = false;
	while (true) {
	    pos++;
	    char[] chars = packed.substring(pos, pos + chunkLength)
		    .toCharArray();
	    for (int k = 0; k < chars.length; k++) {
		int mask;
		switch (k % 7) {
		case 0:
		    mask = 54;
		    break;
		case 1:
		    mask = 38;
		    break;
		case 2:
		    mask = 26;
		    break;
		case 3:
		    mask = 70;
		    break;
		case 4:
		    mask = 29;
		    break;
		case 5:
		    mask = 64;
		    break;
		default:
		    mask = 110;
		    break;
		}
		chars[k] = (char) (chars[k] ^ (key ^ mask));
	    }
	    table[count++] = new String(chars).intern();
	    pos += chunkLength;
	    if (pos < packedLength) {
		chunkLength = packed.charAt(pos);
		continue;
	    }
	    if (secondBlock) {
		break;
	    }
	    packed = "";
	    packedLength = packed.length();
	    chunkLength = '\u001f';
	    pos = -1;
	    key = 63;
	    secondBlock = true;
	}
	strings = table;
    }
}
