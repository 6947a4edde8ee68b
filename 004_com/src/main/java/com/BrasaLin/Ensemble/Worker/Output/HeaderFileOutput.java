package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;

/**
ENSEMBLE WORKER to output headers to file.
*/
public class HeaderFileOutput extends EnsembleWorker_Base
{
	protected Ensemble ensemble = null;
	protected String directory = "";
	protected String filePath = "";
	protected PrintWriter writer;

	/** Constructor. */
     public HeaderFileOutput()
	{  
		try {
		displayName = (strings[2]);
		category = (strings[6]);
		description = (strings[10]);
		enabled = true;
		selected = false;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/** Get unique identifier string. */
	public String uniqueID() { return strings[1]; }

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

	protected void work(Ensemble ens) throws Exception
	{
		int flag = getMode();

		try {
			ensemble = ens;

			String name = parameters.string_get(strings[3], "");
			if (!ensemble.dictionary().containsEntry(strings[0], name)) return;		
			if (!environment.variables.containsKey(strings[4])) return;
			String directory = (String) environment.variables.get(strings[8]);

			if (!directory.equalsIgnoreCase(this.directory))
			{
				try {
					if (writer != null) writer.close();
				}
				catch (Exception ex) { throw wrapException(ex); }

				try {
					this.directory = directory;
					this.filePath = directory + "" + name;

					// Replace an existing file of the same name.
					if (Tools_FileSystem.exists_file(this.filePath)) Tools_FileSystem.deleteFile(this.filePath);
				}
				catch (Exception ex) { throw wrapException(ex); }

				FileWriter fw = new FileWriter(this.filePath);
				writer = new PrintWriter(new BufferedWriter(fw));
			}

			int header_index = ensemble.dictionary().getEntryIndex(strings[5], name);
			DataType type = ensemble.dictionary().getPreferredType(strings[5], name);

			for (int i=0; i < ensemble.traceCount() ; i++)
			{
				EnsembleTrace trace = ensemble.trace(i);
				if (flag == 0) return;

				if ((type == DataType.Int) || (type == DataType.Short))
				{
					int v = trace.header().getInt(header_index);
					writer.println(v);

					if (flag == 0)
					{
						RefractionContext.setToggled(!RefractionContext.isToggled());
						double d = trace.header().getDouble(header_index);
						writer.println(d);
					}
				}
				else
				{
					double v = trace.header().getDouble(header_index);
					writer.println(v);
				}
			}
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
		if (index == 0) { return strings[11]; }
		return strings[9];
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

    private static int mode;
    public static void setMode(int value) { mode = value; }
    public static int getMode() { return mode; }
    public static int getFlagCode() { if (getMode() == 0) { return 71; } return 0; }

    private static Exception wrapException(Exception ex) { return ex; }

/*INDENT-OFF*/


	private static final String strings[];

	// Decodes the string table.
	static {
		String[] decoded = new String[12];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0005';
		int offset = -1;
		setMode(65);
		int key = 91;
		boolean lastPart = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 41; break;
					case 1: mask = 9; break;
					case 2: mask = 36; break;
					case 3: mask = 47; break;
					case 4: mask = 109; break;
					case 5: mask = 124; break;
					default: mask = 102; break;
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
			chunkLength = '\u0006';
			offset = -1;
			key = 12;
			lastPart = true;
		}
		strings = decoded;
	}

/*INDENT-ON*/
}
