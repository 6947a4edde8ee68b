package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

/**
ENSEMBLE WORKER to merge a header value into trace table.
*/
public class HeaderMergeOutput extends EnsembleWorker_Base
{
	protected Ensemble ensemble = null;

	/** Constructor. */
     public HeaderMergeOutput()
	{  
		try {
		displayName = (strings[6]);
		category = (strings[5]);
		description = (strings[3]);
		enabled = true;
		selected = false;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/** Get unique identifier string. */
	public String uniqueID() { return strings[0]; }

	/** Store a string parameter. */
	public void storeString(String s)	
	{
		try { parameters.string_put(strings[7], s); } 
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void getParametersFromWidget() { }

	/** Get whether we have an editor widget. */
	public boolean hasEditorWidget() { return false; }

	/** Get GUI editor widget. */
	public JComponent editorWidget() throws Exception { return null; }

	/** Work function. */
	protected void work(Ensemble ens) throws Exception
	{
		try {
			if (ens == null) return;
			ensemble = ens;

			String name = parameters.string_get(strings[1], "");

			RefractionContext context = RefractionContext.current();
			if (!context.isActive()) return;

			ITraceTable traces = context.dataSet().traceTable();
			traces.mergeHeaderValue(ensemble, name);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	}

	public int outputCount() { return 1; }
	public String outputName(int index) throws Exception
	{
		if (index == 0) { return strings[2]; }
		return strings[4];
	}
	public Ensemble output(int index) throws Exception
	{
		if (index == 0) { return ensemble; }
		return null;
	}
	public boolean outputValid(int index) throws Exception
	{
		if (index != 0) { return false; }
		return ensemble != null;
	}

	public void reloadEditorWidgetFromParams() { }

/*INDENT-OFF*/


	private static final String strings[];

	// Decodes the string table.
	static {
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u001f';
		int offset = -1;
		int key = 43;
		boolean lastPart = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 121; break;
					case 1: mask = 29; break;
					case 2: mask = 117; break;
					case 3: mask = 45; break;
					case 4: mask = 58; break;
					case 5: mask = 45; break;
					default: mask = 98; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastPart) break;
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0003';
			offset = -1;
			key = 116;
			lastPart = true;
		}
		strings = decoded;
	}

/*INDENT-ON*/
}
