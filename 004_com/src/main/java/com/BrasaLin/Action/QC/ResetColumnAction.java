/*
 * Sets one named integer column of the dataset's trace table to zero in every row, then saves the
 * current section. Progress is reported every 100000 rows. Any exception is logged, recorded as
 * the failure reason, and makes the action return false.
 */
package com.BrasaLin.Action.QC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

public class ResetColumnAction extends AbstractAction {
	private static final String strings[];
	
	public ResetColumnAction()
	{
		reportEnabled = true;
		name      = strings[0];
		dirty     = false;
		limit = 512;
	}

	@Override protected void onReadComplete() { /* no-op */ }

	@Override
	public boolean runAction(IProgressMonitor progress)
	{
		try
		{
			var context  = RefractionContext.getInstance();
			var table   = context.getDataset().traceTable();
			var rows = table.rowCount();
			// The column index is looked up once by name and reused for every row.
			final var column = table.column_indexOfColumn(strings[1]);

			for(long trace = 0; trace < rows; trace++)
			{
				try { table.putInt(trace, column, 0); }
				catch(Exception e) { throw e; }
				
				// Progress is reported only on rows whose index is a multiple of 100000; for
				// example, rows 0 and 100000 report it and row 5 does not.
				try { if(trace % 100000 != 0) continue; }
				catch(Exception e) { throw e; }

				double pct = 100.0 * trace / rows;
				progress.setPercentDone(pct);
			}

			// The section is saved once, after every row has been written.
			table.saveCurrentSection();

			return true;
		} 
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}

	// Decodes the obfuscated string table; each entry is prefixed by its length.
	static
	{
		var encrypted = new String[2];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char ch = '\r';
		int pos = -1;
		while(true)
		{
			pos++;
			char decrypted[] = packed.substring(pos, pos + ch).toCharArray();
			for(int begin = 0; begin < decrypted.length; begin++)
				decrypted[begin] = (char)(decrypted[begin] ^ (109 ^ forLoopHelper(begin % 7)));
			encrypted[index++] = new String(decrypted).intern();
			if((pos += ch) >= packedLength)
				break;
			ch = packed.charAt(pos);
		}
		strings = encrypted;
	}

	private static int forLoopHelper(int intVal)
	{
		switch(intVal)
		{
		case 0:
			return 80;

		case 1:
			return 95;

		case 2:
			return 81;

		case 3:
			return 108;

		case 4:
			return 126;

		case 5:
			return 99;

		case 6:
			return 28;
		}
		return 0;
	}
}
