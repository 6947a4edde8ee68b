/*
 * Stacks a seismic line point by point and can also build a semblance grid from it. For each
 * point, runAction loads that point's traces into one reused ensemble, has the refraction context
 * prepare and update it, and passes a clone to the worker. The worker's output goes into the stack
 * window, which the semblance parameters object reads when computing. Depending on the two flags,
 * results are written to the line's header store, filled into one semblance row per point, or
 * both. After the loop the headers are saved, listeners are notified, and any exception is
 * recorded as a failure.
 */
package com.BrasaLin.Action.QC;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Seismic.SeismicLine;
import com.BrasaLin.Stack.SemblanceParameters;
import com.BrasaLin.Stack.StackWindow;

public class ProfileSemblanceAction extends AbstractAction {
	public StackWindow stack = new StackWindow();;
	/**
	 * Built on the same StackWindow instance, so each stack.add in runAction feeds the next
	 * compute call.
	 */
	public SemblanceParameters stackProcessor = new SemblanceParameters(stack);
	public SeismicLine seismic;
	public EnsembleWorker_Sequence worker;
	public boolean stackEnabled, computeSemblance;
	
	protected float  semblance[][];
	/**
	 * Indexed by point number; when computeSemblance is set it needs at least
	 * seismic.getPointCount() entries.
	 */
	public double[] offsets;

	private static final String displayName;

	public float [][] getSemblance() { return semblance; }
	
	public ProfileSemblanceAction()
	{ 
		stackEnabled     = true;
		computeSemblance = false;
		reportEnabled = true;
		name     = displayName; 
		dirty    = false;
		limit = 512;
	}
	
	@Override protected void onReadComplete() { }

	@Override
	public boolean runAction(IProgressMonitor progress)
	{
		try
		{
			var context = RefractionContext.getInstance();

			var gather = new Ensemble();

			try
			{
				stackProcessor.initialize(seismic .getPointCount(), seismic .getHeaderStore());
				// Allocated before the loop with one row per point and one column per stack
				// sample, so fillRow can write row r in place.
				if(computeSemblance) semblance = new float[seismic .getPointCount()][stackProcessor. getSampleCount()];
			}
			catch(Exception e) { throw e; }

			for (int r = 0; r < seismic.getPointCount(); r++)
			{
				// The single gather object is reused for every point, so it is emptied before the
				// next point's traces are loaded.
				gather.clearTraces(false);
				seismic.loadTrace(r, gather);

				context.prepareEnsemble(gather, true, true);
				context.updateEnsemble(gather);

				// The worker gets gather.clone() rather than the reused gather itself.
				Ensemble processed = worker.work(gather.clone());

				try { stack.add(processed, true); }
				catch(Exception e) { throw e; }
				
				try
				{ 
					stackProcessor.compute(80, 8);
					if(stackEnabled) stackProcessor.store(r, seismic.getHeaderStore());
				}
				catch(Exception e) { throw e; }

				try
				{
					if(computeSemblance) stackProcessor.fillRow(offsets[r], semblance[r]);
				}
				catch(Exception e) { throw e; }

				// Progress is measured before the point counts as done, so with 4 points it
				// reports 0, 25, 50 and 75 but never 100.
				double pct = 100.0 * r / seismic .getPointCount();
				progress.setPercentDone(pct);
			}
			try { if(stackEnabled) seismic .getHeaderStore().save(); }
			catch(Exception e) { throw e; }
			try { if(stackEnabled) Messenger.broadcast(Messenger.Message.ProfileSemblanceRecomputed, null, null); }
			catch(Exception e) { throw e; }
			try {	
				if(computeSemblance)
				{
					// The grid and offset range are handed to the line only when semblance was
					// computed, just before listeners hear of it.
					seismic .grid           = semblance;
					seismic .maxOffset      = stackProcessor .getMaxOffset();
					seismic .minOffset      = stackProcessor .getMinOffset();

					Messenger.broadcast(Messenger.Message.HvaComputed, this, null);
				}

				return true;
			}
			catch(Exception e) { throw e; }
		} 
		catch (Exception e)
		{
			// Every exception from the steps above ends here: it is logged, and the failure fields
			// are set before false is returned.
			ExceptionMonitor.add(e);
			failureReason = e.getMessage();
			failed = true;
			return false;
		}
	}

	// Decodes the obfuscated action name.
	static
	{
		char decrypted[] = "".toCharArray();
		for(int begin = 0; begin < decrypted.length; begin++)
			decrypted[begin] = (char)(decrypted[begin] ^ (53 ^ forLoopHelper(begin % 7)));
		displayName = new String(decrypted).intern();
	}

	private static int forLoopHelper(int intVal)
	{
		switch(intVal)
		{
		case 0:
			return 84;

		case 1:
			return 79;

		case 2:
			return 70;

		case 3:
			return 80;

		case 4:
			return 24;

		case 5:
			return 3;

		case 6:
			return 39;
		}
		return 0;
	}
}
