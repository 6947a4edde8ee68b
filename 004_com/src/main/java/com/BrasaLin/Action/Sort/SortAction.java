/*
 * Loads every row of the context's trace table in blocks of 1000 and appends each block to the CMP
 * gather manager, which is first set up from the offset start, increment and min/max bounds. A
 * percentage and a formatted message are reported before each block is read. Trace loading is
 * wrapped in the context's beginUpdate/endUpdate, and the table's current section is saved when
 * the pass finishes without a pause. Errors are logged, set failed and failureReason, and close
 * the update.
 */
package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

public class SortAction extends AbstractAction
{
	/**
	 * The start and increment are passed to gatherManager.prepare before any trace is appended.
	 */
	public double							offsetStart			= 5000;
	public double							offsetIncrement		= 200;
	/**
	 * These bounds are copied onto the gather manager; runAction first raises offsetMax to at
	 * least offsetMin + 1000.
	 */
	public double							offsetMin			= 0;
	public double							offsetMax			= 20000;

	private static final String[]			messages;

	// Decodes the packed message table.
	static
	{
		String[] text = new String[2];
		int count = 0;

		String packed = "";
		int packedLength = packed.length();
		int partLength = 25;
		int offset = -1;

		while (true)
		{
			offset++;
			char[] part = packed.substring(offset, offset + partLength).toCharArray();

			for (int index = 0; index < part.length; index++)
			{
				int mask;
				switch (index % 7)
				{
				case 0:
					mask = 114;
					break;

				case 1:
					mask = 77;
					break;

				case 2:
					mask = 27;
					break;

				case 3:
					mask = 90;
					break;

				case 4:
					mask = 13;
					break;

				case 5:
					mask = 105;
					break;

				default:
					mask = 60;
					break;
				}

				part[index] ^= 106 ^ mask;
			}

			text[count++] = new String(part).intern();
			offset += partLength;

			if (offset >= packedLength)
			{
				break;
			}

			partLength = packed.charAt(offset);
		}

		messages = text;
	}

	public SortAction()
	{
		this.reportIterations = true;
		this.name = messages[0];
		this.dirty = false;
		this.constraints = 512;
	}

	/**
	 * No parameters are read back, so the offset fields keep their defaults or whatever values
	 * were assigned directly.
	 */
	@Override
	protected void onReadComplete()
	{

	}

	@Override
	public boolean runAction(IProgressMonitor monitor)
	{
		int needCope = ActionResources.getMode();

		try
		{
			// For example, a minimum of 0 and a maximum of 500 gives 1000, while the defaults of 0
			// and 20000 stay at 20000.
			this.offsetMax = Math.max(this.offsetMax, this.offsetMin + 1000);

			Ensemble ens = new Ensemble();

			long recordCount = 1000;
			long offset = 0;

			RefractionContext context = RefractionContext.getInstance();
			ITraceTable table = context.getTraceProvider().traceTable();
			long entityCount = table.rowCount();

			SparseCmpGatherManager gatherManager = context.getCmpGatherManager();
			gatherManager.prepare(offsetStart, offsetIncrement);
			gatherManager.minOffset = offsetMin;
			gatherManager.maxOffset = offsetMax;

			context.beginUpdate();

			while (!this.paused)
			{
				if (needCope == 0)
				{
					if (offset == entityCount)
					{
						table.saveCurrentSection();
					}
					return true;
				}

				// The last block may ask for more rows than remain: with 2500 rows, reads start at
				// 0, 1000 and 2000, and the loop stops once offset reaches 3000. An empty table
				// exits here before any division.
				if (offset >= entityCount)
				{
					break;
				}

				// At offset 1000 of 2500 rows this reports 40 percent.
				this.percentDone = 100.0 * offset / entityCount;
				monitor.setPercentDone(this.percentDone);
				monitor.setMessage_Level1(String.format(messages[1], offset, entityCount));

				context.loadTraces(ens, offset, (int) recordCount, true);
				gatherManager.append(ens);

				offset += recordCount;
			}

			// Runs after both a finished pass and a pause, but only a finished pass goes on to
			// save the section.
			gatherManager.finishAppending();
			context.endUpdate();

			if (this.paused)
			{
				return true;
			}

			table.saveCurrentSection();

		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			this.failureReason = error.getMessage();
			this.failed = true;

			// The update is closed on failure as well.
			RefractionContext.getInstance().endUpdate();
			return false;
		}

		return true;
	}
}
