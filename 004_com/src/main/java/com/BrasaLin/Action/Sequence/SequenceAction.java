/*
 * Runs a chain of ensemble workers in which worker 0 must be an ensemble source. prepare() checks
 * that source, prepares it and hands the workers one shared data object before they read their
 * widget parameters. runAction then scans the workers after the source for ones whose type name
 * matches a configured entry. If any match, the last one found takes over the whole run through
 * work_OverrideSequence; otherwise each ensemble from the source passes through workers 1 to n in
 * order, with progress reported after each ensemble. Failures are logged to ExceptionMonitor and
 * recorded in failed and failureReason.
 */
package com.BrasaLin.Action.Sequence;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_SharedData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.AbstractAction;
import com.BrasaLin.Refraction.RefractionContext;

public class SequenceAction extends AbstractAction
{
	/**
	 * Ordered workers: index 0 is treated as the ensemble source and the later ones as processing
	 * stages.
	 */
	public EnsembleWorker_Sequence			sequence;

	/**
	 * A single instance is assigned to the workers in prepare(), so the stages see the same ready
	 * flag and data.
	 */
	public EnsembleWorker_SharedData		sharedData	= new EnsembleWorker_SharedData();
	/**
	 * Set from worker 0 in prepare(), so runAction may only use it after prepare() has succeeded.
	 */
	protected EnsembleWorker_Base			sourceWorker;

	private static String[]					strings;
	private static final String[]			messages;

	// Decodes the packed message table.
	static
	{
		String[] text = new String[9];
		int count = 0;
		setStrings(null);

		String packed = "";
		int packedLength = packed.length();
		int partLength = 30;
		int seed = 34;
		boolean lastBlock = false;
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
					mask = 22;
					break;

				case 1:
					mask = 75;
					break;

				case 2:
					mask = 49;
					break;

				case 3:
					mask = 15;
					break;

				case 4:
					mask = 33;
					break;

				case 5:
					mask = 41;
					break;

				default:
					mask = 91;
					break;
				}

				part[index] ^= seed ^ mask;
			}

			text[count++] = new String(part).intern();
			offset += partLength;

			if (offset < packedLength)
			{
				// The character right after each part gives the length of the next part.
				partLength = packed.charAt(offset);
				continue;
			}

			if (lastBlock)
			{
				break;
			}

			// The remaining entries are packed in a second block with its own seed.
			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			partLength = 17;
			seed = 2;
			offset = -1;
		}

		messages = text;
	}

	public SequenceAction()
	{
		this.reportIterations = false;
		this.name = messages[8];
		this.dirty = false;
		String[] _enter = getStrings();
		this.constraints = 512;
		if (_enter != null)
		{
			RefractionContext.setGuardFlag(!RefractionContext.isGuardFlag());
		}
	}

	protected boolean prepare()
	{
		String[] old = getStrings();

		try
		{
			// An empty sequence fails here, before worker(0) is read.
			if (this.sequence.size() < 1)
			{
				this.failed = true;
				this.failureReason = messages[1];
				return false;
			}

			this.sourceWorker = sequence.worker(0);
			if (!sourceWorker.isEnsembleSource())
			{
				this.failed = true;
				this.failureReason = messages[5];
				return false;
			}

			if (!this.sourceWorker.prepareSource())
			{
				this.failed = true;
				this.failureReason = messages[0];
				return false;
			}

			// The shared data is marked ready only after the source has prepared successfully.
			sharedData.ready = true;

			for (int i = 0; i < this.sequence.size(); i++)
			{
				// The shared data is attached before getParametersFromWidget, so a worker reading
				// its parameters can already reach it.
				this.sequence.worker(i).sharedData = sharedData;
				this.sequence.worker(i).getParametersFromWidget();

				if (null != old)
				{
					break;
				}
			}

		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);

			this.failed = true;
			this.failureReason = error.getMessage();

			if (RefractionContext.isResetFlag())
			{
				setStrings(new String[4]);
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onReadComplete()
	{
		try
		{
			// If an exception occurs, the remaining reads are skipped: fields already assigned
			// keep their new values and the others keep their previous ones.
			this.name = this.parameters.string_get(messages[3], messages[4]);
			this.dirty = this.parameters.bool_get(messages[2], false);
			this.reportIterations = this.parameters.bool_get(messages[6], false);
		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public boolean runAction(IProgressMonitor monitor)
	{
		String[] old = getStrings();
		int iterationCount = 0;

		try
		{
			if (!prepare())
			{
				return false;
			}

			// Always want the last version of the object, not the 1st selected.
			EnsembleWorker_Base lastObject = null;
			boolean fiexst = false;

			for (int iterLoop = 1; iterLoop < this.sequence.size(); iterLoop++)
			{

				EnsembleWorker_Base nextObject = this.sequence.worker(iterLoop);

				boolean matches = nextObject.typeName.equals(messages[7]);
				if (null != old)
				{
					return matches;
				}

				if (matches)
				{
					fiexst = true;
					nextObject.setParentSequence(this.sequence);
					nextObject.readParameters(RefractionContext.getInstance());
					// Each match overwrites iterationCount and lastObject, so if the workers at
					// positions 2 and 4 both match, worker 4 is the one that runs.
					iterationCount = nextObject.getIterationCount();

					lastObject = nextObject;
				}
			}

			if (null == lastObject)
			{
				// The loop ends when the source runs out of ensembles; a pause returns true at
				// once and skips the remaining ensembles.
				while (this.sourceWorker.hasMoreEnsembles())
				{
					if (null != old)
					{
						return this.paused;
					}

					if (this.paused)
					{
						return true;
					}

					Ensemble _ens = this.sourceWorker.nextEnsemble();
					// Starts at 1 because worker 0 produced _ens, and each stage's output(0)
					// becomes the input of the next stage.
					for (int iterLoop = 1; iterLoop < this.sequence.size(); iterLoop++)
					{
						EnsembleWorker_Base worker = this.sequence.worker(iterLoop);
						worker.performWork(_ens);
						_ens = worker.output(0);

						if (null != old)
						{
							return true;
						}
					}

					monitor.setPercentDone(this.sourceWorker.percentDone());
					monitor.setMessage_Level2(this.sourceWorker.statusText);
				}
			}
			else
			{
				try
				{
					lastObject.setParentSequence(this.sequence);
					lastObject.work_OverrideSequence(monitor);
				}

				catch (Exception error)
				{
					// The error is rethrown so that the outer catch records the failure after the
					// finally block has run.
					throw error;
				}
				finally
				{
					// The parent is cleared on both success and failure, so the worker does not
					// keep the sequence after the run.
					lastObject.setParentSequence(null);
				}
			}

			return true;
		}

		catch (Exception error)
		{
			ExceptionMonitor.add(error);
			this.failed = true;
			this.failureReason = error.getMessage();
			return false;
		}
	}

	public static void setStrings(String[] value)
	{
		strings = value;
	}

	public static String[] getStrings()
	{
		return strings;
	}

}
