/*
 * Runs a sequence of ensemble workers as one iterator, so callers can walk every ensemble the
 * chain produces. Worker 0 of the sequence is the source. Each call to next pulls one ensemble
 * from it and passes that ensemble through workers 1 onward, each worker's output(0) becoming the
 * next worker's input. Setup is lazy: hasNext, next and reset all call ensureStarted first. The
 * halt flag, progress fields and error message are shared state between the caller and the
 * iteration.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.ImportState;

// for iterating through an entire sequence
public class EnsembleSequenceIterator implements ResetableIterator<Ensemble> {

	/**
	 * Ordered workers: position 0 must be an ensemble source, and every later position transforms
	 * the ensemble handed on by the one before it.
	 */
	protected EnsembleWorker_Sequence sequence;
	/**
	 * The source worker taken from position 0 by initWorker; it stays null until initialization
	 * gets that far.
	 */
	protected EnsembleWorker_Base worker;
	RefractionContext owner;
	
	boolean primed;
	
	/**
	 * started records that initialization has been attempted and ready that it succeeded; both are
	 * written only in ensureStarted.
	 */
	boolean started = false;
	boolean ready = false;
	boolean failed;
	
	/**
	 * Raised from outside through setHalt to make hasNext report false early; reset lowers it
	 * again.
	 */
	boolean halt = false;
	String label;
	Ensemble ensemble;
	String messageLevel2 = "";
	double percentDone;
	
	String errorMessage;
	
	private static final String[] strings;

	// the strings are stored encoded and decoded once when the class is loaded
	static {
		String[] values = new String[3];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 9;
		int key = 109;
		int position = -1;
		// Each pass decodes one chunk by XORing every char with key ^ mask, where mask cycles
		// through seven values by index % 7. The char right after a chunk holds the next chunk's
		// length, and the position++ at the top skips it. For example, a 9-char chunk at 0 covers
		// 0..8, its length char is read at 9, and the next chunk starts at 10.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 37;
						break;
					case 1:
						mask = 62;
						break;
					case 2:
						mask = 42;
						break;
					case 3:
						mask = 47;
						break;
					case 4:
						mask = 87;
						break;
					case 5:
						mask = 87;
						break;
					default:
						mask = 60;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			values[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			break;
		}
		strings = values;
	}


	public EnsembleSequenceIterator(RefractionContext owner, boolean primed, EnsembleWorker_Sequence sequence, String label) {
		
		this.owner = owner;
		this.primed = primed;
		this.sequence = sequence;
		this.label = label;
	}
	
	/**
	 * Returns false, with failed set and errorMessage filled in, when the sequence is empty, when
	 * worker 0 is not an ensemble source, or when any step throws; a thrown exception is also
	 * reported to ExceptionMonitor.
	 */
	protected boolean initWorker() {

		try {

			if (sequence.size() < 1) {

				errorMessage = strings[2];
				failed = true;
				return false;
			}
			
			// attempt get the ensemble iterator
			worker = sequence.worker(0);
			ParameterTree configuration = worker.parameterTree();
			String sOrganizedBy = configuration.string_get(strings[0], ImportState.OrganizedBy.Shot.name());
			if (!worker.isEnsembleSource()) {

				errorMessage = strings[1];
				failed = true;
				return false;
			}

		}
		catch (Exception ex) {

			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}

		return true;
	}
	
	
	public boolean getHalt() {

		return halt;
	}
	public void setHalt(boolean value) {

		halt = value;
	}

	public String getMessageLevel2() {
		
		return messageLevel2;
	}
	public double getPercentDone() {
		
		return percentDone;
	}

	
	@Override
	public boolean hasNext() throws Exception {

		ensureStarted();
		// The source is asked about remaining ensembles before halt is checked, so a halt takes
		// effect on the next hasNext call.
		if (!worker.hasMoreEnsembles()) return false;
		if (halt) return false;

		return true;
	}


	@Override
	public Ensemble next() throws Exception {

		ensureStarted();
		
		// Guards against iterating after a failed initialization, raising the stored error again.
		if (!ready) throw new Exception(errorMessage);

		Ensemble ensemble = worker.nextEnsemble();
		// With three workers, the ensemble from the source goes to worker 1, worker 1's output(0)
		// goes to worker 2, and worker 2's output(0) is returned.
		for (int i = 1; i < sequence.size(); i++) {

			EnsembleWorker_Base worker = sequence.worker(i);
			worker.performWork(ensemble);
			ensemble = worker.output(0);
		}

		// The loop variable is out of scope here, so progress and message come from the source
		// worker in the field.
		percentDone = worker.percentDone();
		messageLevel2 = worker.messageLevel2;
		return ensemble;
	}

	void ensureStarted() throws Exception {

		if (started) return;
		// started is set before initWorker runs, so initialization is tried only once, and a
		// failure is not retried by later calls.
		started = true;

		boolean ready = initWorker();
		if (!ready) throw new Exception(errorMessage);
		this.ready = ready;
	}


	@Override
	public void reset() throws Exception {

		ensureStarted();
		halt = false;
		messageLevel2 = "";
		percentDone = 0;
		
		// Only the source worker is rewound; the transforming workers keep whatever state they
		// hold.
		worker.resetInputWorker();
	}
}
