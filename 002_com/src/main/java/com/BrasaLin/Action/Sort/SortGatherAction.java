/*
 * Builds sparse CMP gathers from the session's whole trace table. Traces are read in blocks of
 * 1000 and appended to the session's gather manager, which is first configured with the offset
 * settings. The session is held in an update between beginUpdate and endUpdate. The current table
 * section is saved only when the run finishes without being cancelled.
 */
package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionSession;

public class SortGatherAction extends ActionBase
{
	private static final String[] strings;
	/**
	 * minOffset and offsetStep go to manager.prepare; startOffset and endOffset are copied onto
	 * the manager.
	 */
	public double minOffset;
	public double offsetStep;
	public double startOffset;
	public double endOffset;
	
	public SortGatherAction()
	{
		this.minOffset = 5000.0;
		this.offsetStep = 200.0;
		this.startOffset = 0.0;
		this.endOffset = 20000.0;
		this.requiresInput = true;
		this.title = (SortGatherAction.strings)[0];
		this.persistent = false;
		this.bufferSize = 512;
	}
	
	/**
	 * Nothing is read, so the public offset fields keep their constructor values unless set
	 * directly.
	 */
	@Override
	protected void loadSettings()
	{
	}
	
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		String v = SortState.getMarker();
		try
		{
			// Keeps the window at least 1000 wide: with start 19500 and end 20000, end becomes
			// 20500.
			this.endOffset = Math.max(this.endOffset, this.startOffset + 1000.0);
			Ensemble ens = new Ensemble();
			long i = 0L;
			RefractionSession session = RefractionSession.getInstance();
			ITraceTable table = session.getTraceData().traceTable();
			long records = table.rowCount();
			SparseCmpGatherManager manager = session.getGatherManager();
			// prepare is called before the offsets are assigned and before any append.
			manager.prepare(this.minOffset, this.offsetStep);
			manager.startOffset = this.startOffset;
			manager.endOffset = this.endOffset;
			session.beginUpdate();
			int state;
			while (true)
			{
				if (!this.cancelled)
				{
					// -1 while rows remain, 0 exactly at the end, 1 when the last block overran
					// the row count.
					state = i < records ? -1 : i == records ? 0 : 1;
					if (v == null)
					{
						break;
					}
					if (state < 0)
					{
						// For example, at i = 3000 of 10000 records this reports 30%.
						this.percentDone = 100.0 * i / records;
						monitor.setPercentDone(this.percentDone);
						monitor.setMessage_Level1(String.format(SortGatherAction.strings[1], new Object[]
								{
									i,
									records
								}));
						// Reads up to 1000 traces starting at row i into the reused ensemble
						// before appending them.
						session.readEnsemble(ens, i, 1000, true);
						manager.append(ens);
						i += 1000L;
						if (v != null)
						{
							continue;
						}
					}
				}
				// Called once the loop ends, whether reading finished or was cancelled.
				manager.finishAppending();
				session.endUpdate();
				state = this.cancelled ? 1 : 0;
				break;
			}
			// A cancelled run returns true but skips saving the section.
			if (state != 0)
			{
				return true;
			}
			table.saveCurrentSection();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.failed = true;
			// Ends the session update on failure too, so it is not left open.
			RefractionSession.getInstance().endUpdate();
			return false;
		}
		return true;
	}
	
	// Decodes the string table.
	static
	{
		// Two slots: the title and the progress message format, which takes the current row and
		// the total.
		String[] decoded = new String[2];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0019';
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int seed = 104;
			for (int n = 0; n < chars.length; ++n)
			{
				int key;
				switch (n % 7) {
					case 0:
						key = 51;
						break;
					case 1:
						key = 123;
						break;
					case 2:
						key = 96;
						break;
					case 3:
						key = 114;
						break;
					case 4:
						key = 30;
						break;
					case 5:
						key = 34;
						break;
					default:
						key = 44;
						break;
				}
				chars[n] = (char)(chars[n] ^ (seed ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}
			strings = decoded;
			break;
		}
	}
}
