/*
 * Supplies ensembles one at a time by pulling each from the first worker of a sequence and passing
 * it through the remaining workers in order, each worker's output 0 feeding the next. The first
 * call to hasNext, next or reset runs a one-time check that the sequence has a first worker and
 * that it reports itself an ensemble source. A failed check records an error message, and next
 * then throws it. After a full pass through the workers, progress and a status message are copied
 * from the input worker. Setting halt makes hasNext report false until reset clears it.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleImport;

public class EnsembleIterator
		implements ResetableIterator<Ensemble>
{
	RefractionModel2 owner;

	Ensemble currentEnsemble;

	boolean repeat;

	protected EnsembleWorker_Sequence sequence;

	protected EnsembleWorker_Base inputWorker;

	/**
	 * Set true whenever checkSourceAvailable fails, whether by rule or by exception.
	 */
	boolean finished;

	/**
	 * Used as the message of the exception thrown by initializeOnce and next when the source check
	 * fails.
	 */
	String errorMessage;

	String sourceName;

	/**
	 * Set before the check runs, so the check happens once even when it fails; later calls rely on
	 * ready instead.
	 */
	boolean initialized = false;

	boolean ready = false;

	/**
	 * When true, hasNext returns false even if the input worker still has ensembles; reset clears
	 * it.
	 */
	boolean halt = false;

	String messageLevel2 = "";

	double percentDone;

	public EnsembleIterator(RefractionModel2 owner, boolean repeat, EnsembleWorker_Sequence sequence, String sourceName)
	{
		this.owner = owner;

		this.repeat = repeat;

		this.sequence = sequence;

		this.sourceName = sourceName;
	}

	/**
	 * Requires at least one worker and takes worker 0 as the input source; any failure, including
	 * a thrown exception, sets errorMessage and finished and returns false.
	 */
	protected boolean checkSourceAvailable()
	{
		try
		{
			if (this.sequence.size() < 1)
			{
				this.errorMessage = lookupStrings[2];

				this.finished = true;

				return false;
			}

			// Assigned before the source test, so inputWorker is set even when that test then
			// fails.
			this.inputWorker = this.sequence.worker(0);

			ParameterTree parms = this.inputWorker.parameterTree();

			String typeDefaultName = EnsembleImport.EnsembleKind.Shot.name();

			String type = parms.string_get(lookupStrings[0], typeDefaultName);

			if (!this.inputWorker.isEnsembleSource())
			{
				this.errorMessage = lookupStrings[1];

				this.finished = true;

				return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);

			this.errorMessage = ex.getMessage();
			this.finished = true;
			return false;
		}
	}

	public boolean getHalt()
	{
		return this.halt;
	}

	public void setHalt(boolean halt)
	{
		this.halt = halt;
	}

	public String getMessageLevel2()
	{
		return this.messageLevel2;
	}

	public double getPercentDone()
	{
		return this.percentDone;
	}

	public boolean hasNext()
			throws Exception
	{
		initializeOnce();
		try
		{
			if (!this.inputWorker.hasMoreEnsembles()) {
				return false;
			}
			return !this.halt;
		}
		catch (Exception exception)
		{
			throw exception;
		}
	}

	public Ensemble next()
			throws Exception
	{
		// Read once per call, before any worker runs, so the flag cannot change mid-pass.
		boolean skipSequence = DebugFlags.isSet();

		initializeOnce();
		try
		{
			if (!this.ready) {
				throw new Exception(this.errorMessage);
			}
		}
		catch (Exception exception)
		{
			throw exception;
		}
		Ensemble current = this.inputWorker.nextEnsemble();
		// Index 0 is the input worker, so the chain starts at 1; with a one-worker sequence the
		// raw ensemble is returned. With three workers, worker 1 processes the ensemble and its
		// output 0 goes to worker 2.
		for (int width = 1; width < this.sequence.size(); width++)
		{
			EnsembleWorker_Base worker = this.sequence.worker(width);

			worker.performWork(current);

			current = worker.output(0);
			try
			{
				// Returns after the first worker, without updating progress.
				if (skipSequence) {
					return current;
				}
			}
			catch (Exception exception)
			{
				throw exception;
			}
		}
		// Reached only after every worker has run, so progress reflects the input worker after
		// this ensemble.
		this.percentDone = this.inputWorker.percentDone();

		this.messageLevel2 = this.inputWorker.statusMessage;
		return current;
	}

	void initializeOnce()
			throws Exception
	{
		if (!this.initialized)
		{
			this.initialized = true;

			boolean sourceAvailable = checkSourceAvailable();
			try
			{
				if (!sourceAvailable) {
					throw new Exception(this.errorMessage);
				}
			}
			catch (Exception exception)
			{
				throw exception;
			}
			this.ready = sourceAvailable;
		}
	}

	/**
	 * Runs the one-time check first, so reset can throw the same source error as next, then clears
	 * halt and progress and restarts the input worker.
	 */
	public void reset()
			throws Exception
	{
		initializeOnce();

		this.halt = false;

		this.messageLevel2 = "";

		this.percentDone = 0.0D;

		this.inputWorker.resetInputWorker();
	}

	/**
	 * Entry 0 is the parameter key read in checkSourceAvailable; entries 1 and 2 are error
	 * messages.
	 */
	private static final String[] lookupStrings;
	static
	{
		String[] strings = new String[3];
		int index = 0;
		String temp = "";
		int l = temp.length();
		char key = '\t';
		int i = -1;
		// Each pass takes a chunk whose length is key, then reads the next chunk's length from the
		// character right after it, stopping once the index reaches the end.
		while (true)
		{
			strings[(index++)] = decrypt(temp.substring(++i, i + key), 104);
			if ((i += key) >= l)
			{
				break;
			}
			key = temp.charAt(i);
		}
		lookupStrings = strings;
	}

	// Decodes one chunk of the packed string table.
	private static String decrypt(String chunk, int seed)
	{
		char[] chars = chunk.toCharArray();
		// The mask repeats every 7 positions, so position 8 uses the case 1 mask; each character
		// is XORed with seed XOR mask.
		for (int pos = 0; pos < chars.length; pos++)
		{
			int mask;
			switch (pos % 7)
			{
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 35;
					break;
				case 2:
					mask = 39;
					break;
				case 3:
					mask = 124;
					break;
				case 4:
					mask = 81;
					break;
				case 5:
					mask = 2;
					break;
				default:
					mask = 102;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}
}
