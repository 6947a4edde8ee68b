/*
 * Runs a chain of ensemble workers held in sequence. prepareWorkers checks that worker 0 is an
 * ensemble source and prepares it, then hands one shared-data object to the workers. execute then
 * takes one of two paths. If a later worker has the breaker type name, it takes over the whole
 * run. Otherwise ensembles are pulled from the source one at a time, passed down the remaining
 * workers in index order, and progress is reported after each ensemble.
 */
package com.BrasaLin.Action.Sequence;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_SharedData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionSession;

public class SequenceAction extends ActionBase
{
	/**
	 * Filled by the static initializer; index 8 is the default title, 2/7 are the title key and
	 * fallback, 6 and 1 are boolean setting keys, 0/3/4 are error messages and 5 is the breaker
	 * type name.
	 */
	private static final String[] strings;
	private static String path;
	public EnsembleWorker_Sequence sequence;
	/**
	 * A single instance is created per action and attached to workers in prepareWorkers, so those
	 * workers read and write the same state.
	 */
	public EnsembleWorker_SharedData sharedData;
	
	/**
	 * Worker 0 of the sequence, assigned in prepareWorkers; execute pulls its ensembles from it.
	 */
	protected EnsembleWorker_Base source;

	public SequenceAction()
	{
		this.sharedData = new EnsembleWorker_SharedData();
		
		this.requiresInput = false;
		this.title = (SequenceAction.strings)[8];
		this.persistent = false;
		
		String p = SequenceAction.getPath();
		this.bufferSize = 512;
		if (p != null)
		{
			RefractionSession.setCounter(RefractionSession.getCounter() + 1);
		}
	}
	
	@Override
	protected void loadSettings()
	{
		try
		{
			// The settings are assigned one after another, so if a later read throws, values
			// assigned before it are kept and the exception is only recorded.
			this.title = this.parameters.string_get((SequenceAction.strings)[2], (SequenceAction.strings)[7]);
			this.persistent = this.parameters.bool_get((SequenceAction.strings)[6], false);
			this.requiresInput = this.parameters.bool_get((SequenceAction.strings)[1], false);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Checks run in order: the sequence is not empty, worker 0 is an ensemble source, and its
	 * prepareSource succeeds. Each failure sets errorMessage and failed and returns false, so
	 * execute stops before any work is done.
	 */
	protected boolean prepareWorkers()
	{
		String p = SequenceAction.getPath();
		try
		{
			if (this.sequence.size() < 1)
			{
				this.errorMessage = (SequenceAction.strings)[0];
				this.failed = true;
				return false;
			}
			
			this.source = this.sequence.worker(0);
			if (!this.source.isEnsembleSource())
			{
				this.errorMessage = (SequenceAction.strings)[3];
				this.failed = true;
				return false;
			}
			
			if (!this.source.prepareSource())
			{
				this.errorMessage = (SequenceAction.strings)[4];
				this.failed = true;
				return false;
			}
			
			// Marked active before being handed to the workers.
			this.sharedData.active = true;
			for (int i = 0; i < this.sequence.size(); ++i)
			{
				// The source at index 0 also receives the shared data and widget parameters.
				this.sequence.worker(i).sharedData = this.sharedData;
				this.sequence.worker(i).getParametersFromWidget();
				if (p != null)
				{
					break;
				}
			}
		}
		catch (Exception err)
		{
			ExceptionMonitor.add(err);
			this.errorMessage = err.getMessage();
			this.failed = true;
			if (RefractionSession.getStatus() == 0)
			{
				SequenceAction.setPath("");
			}
			return false;
		}
		return true;
	}
	
	@Override
	public boolean execute(IProgressMonitor monitor)
	{
		String p = SequenceAction.getPath();
		
		try
		{
			if (!this.prepareWorkers())
			{
				return false;
			}
			
			EnsembleWorker_Base sequenceBreaker = null;
			boolean foundSequenceBreaker = false;
			int sequenceBreakerIterations = 0;
			// Index 0 is the source, so the breaker is searched for only among the processing
			// workers; the loop keeps scanning after a match, so the last breaker found is used.
			for (int i = 1; i < this.sequence.size(); ++i)
			{
				EnsembleWorker_Base worker = this.sequence.worker(i);
				boolean isBreaker = worker.typeName.equals((SequenceAction.strings)[5]);
				if (p != null)
				{
					return isBreaker;
				}
				if (!isBreaker)
				{
					continue;
				}
				
				foundSequenceBreaker = true;
				worker.setParentSequence(this.sequence);
				// The parent sequence is set and parameters are read from the session before the
				// iteration count is taken, since the count may depend on both.
				worker.readParameters(RefractionSession.getInstance());
				sequenceBreakerIterations = worker.getIterationCount();
				sequenceBreaker = worker;
				if (p == null)
				{
					continue;
				}
				break;
			}
			
			if (sequenceBreaker == null)
			{
				// Cancellation is checked before each new ensemble is pulled, so an ensemble
				// already in the chain is finished first.
				while (this.source.hasMoreEnsembles())
				{
					if (p != null)
					{
						return this.cancelled;
					}
					if (this.cancelled)
					{
						break;
					}
					
					Ensemble ens = this.source.nextEnsemble();
					// Each worker's output(0) becomes the next worker's input; with a source and
					// workers 1 and 2, an ensemble goes into 1, its output goes into 2, and 2's
					// output is not used here.
					for (int j = 1; j < this.sequence.size(); ++j)
					{
						EnsembleWorker_Base next = this.sequence.worker(j);
						next.performWork(ens);
						ens = next.output(0);
						if (p != null)
						{
							break;
						}
					}
					
					// Progress comes from the source, so it reflects how many ensembles have been
					// read, not how far the workers have got.
					monitor.setPercentDone(this.source.percentDone());
					monitor.setMessage_Level2(this.source.statusText);
					if (p != null)
					{
						break;
					}
				}
			}
			else
			{
				try
				{
					sequenceBreaker.setParentSequence(this.sequence);
					// The breaker drives the whole run itself; finally clears its parent link even
					// when it throws, and the outer handler records the rethrown exception.
					sequenceBreaker.work_OverrideSequence(monitor);
				}
				catch (Exception localException) { throw localException; }
				finally { sequenceBreaker.setParentSequence(null); }
			}
		}
		catch (Exception ex)
		{
			// Any failure during preparation or processing is recorded and turned into a false
			// result with failed set.
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.failed = true;
			return false;
		}
		return true;
	}

	public static String getPath() {
		return SequenceAction.path;
	}

	public static void setPath(String path) {
		SequenceAction.path = path;
	}
	
	// Decodes the string table.
	static
	{
		// Nine slots, matching indices 0 to 8 used above.
		String[] decoded = new String[9];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0012';
		int pos = -1;
		SequenceAction.setPath(null);
		outer: while (true)
		{
			int seed = 87;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int phase = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int n = 0; n < chars.length; ++n)
				{
					int key;
					switch (n % 7) {
						case 0:
							key = 1;
							break;
						case 1:
							key = 14;
							break;
						case 2:
							key = 86;
							break;
						case 3:
							key = 64;
							break;
						case 4:
							key = 109;
							break;
						case 5:
							key = 98;
							break;
						default:
							key = 49;
							break;
					}
					// Each character is XORed with the current seed combined with a key that
					// cycles through seven values by position within the chunk.
					chars[n] = (char)(chars[n] ^ (seed ^ key));
				}
				String value = new String(chars).intern();
				decoded[count++] = value;
				if (phase == 0)
				{
					if ((pos += chunkLength) >= dataLength)
					{
						strings = decoded;
						break outer;
					}
					chunkLength = data.charAt(pos);
				}
				else
				{
					if ((pos += chunkLength) < dataLength)
					{
						chunkLength = data.charAt(pos);
						continue outer;
					}
					data = "";
					dataLength = "".length();
					chunkLength = '\f';
					pos = -1;
				}
				seed = 31;
				pos++;
				chunk = data.substring(pos, pos + chunkLength);
				phase = 0;
			}
		}
	}
}
