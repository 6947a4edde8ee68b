/*
 * Pulls ensembles from the first worker of a sequence and passes each one through the remaining
 * workers in order, so callers can use the whole chain as a resettable iterator. Setup is lazy:
 * the first call to hasNext, next or reset runs initOnce. initOnce checks that the sequence is
 * non-empty and that its first worker is an ensemble source, and throws with the recorded message
 * if either check fails. Each next also copies the source's progress and message into fields that
 * the getters expose. setHalt makes hasNext stop early until reset clears the flag.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.ImportWorker;

public class EnsembleIterator implements ResetableIterator<Ensemble> {
	RefractionProject owner;
	Ensemble current;
	boolean sourceFlag;
	protected EnsembleWorker_Sequence workers;
	protected EnsembleWorker_Base inputWorker;
	boolean failed;
	String errorMessage;
	String name;

	boolean initialized = false;
	boolean ready = false;
	boolean halt = false;
	String messageLevel2 = "";
	double percentDone;
	public EnsembleIterator(RefractionProject owner, boolean sourceFlag, EnsembleWorker_Sequence workers, String name) {
		this.owner = owner;
		this.sourceFlag = sourceFlag;
		this.workers = workers;
		this.name = name;
	}
	/**
	 * Caches worker 0 as inputWorker and checks the sequence. On any failure, including a thrown
	 * exception, it sets errorMessage and failed and returns false rather than throwing, so
	 * initOnce can raise a single exception with that message.
	 */
	protected boolean canStart() {
		try {
			if(workers.size() < 1) {
				errorMessage = strings[2];
				failed = true;
				return false;
			}
			inputWorker = workers.worker(0);
			ParameterTree pt = inputWorker.parameterTree();
			String importOrderType = pt.string_get(strings[1],ImportWorker.ImportOrder.Shot.name());
			boolean importableFlag = inputWorker.isEnsembleSource();
			if(!importableFlag) {
				errorMessage = strings[0];
				failed = true;
				return false;
			}
			return true;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			failed = true;
			return false;
		}
	}
	
	public boolean getHalt() {
		return halt;
	}
	public void setHalt(boolean halt) {
		this.halt = halt;
	}
	public String getMessageLevel2() {
		return messageLevel2;
	}
	public double getPercentDone() {
		return percentDone;
	}
	public boolean hasNext() throws Exception {
		initOnce();
		// Iteration ends when the source runs out or when halt is set. Halt leaves the source
		// where it is, so iteration resumes only after reset.
		if(!inputWorker.hasMoreEnsembles())
			return false;
		if(halt)
			return false;
		return true;
	}
	@Override
	public Ensemble next() throws Exception {
		initOnce();
		// Reached with ready false only if an earlier initOnce failed. Because initialized is
		// already true, the check is not run again, so this rethrows the stored message.
		if(!ready)
			throw new Exception(errorMessage);
		Ensemble ensemble = inputWorker.nextEnsemble();
		// The loop starts at 1 because worker 0 is the source. Each worker's output(0) becomes the
		// next worker's input. For example, with three workers the ensemble goes source, then
		// worker 1, then worker 2.
		for(int i = 1; i < workers.size(); ++i) {
			EnsembleWorker_Base worker = workers.worker(i);
			worker.performWork(ensemble);
			ensemble = worker.output(0);
		}
		percentDone = inputWorker.percentDone();
		this.messageLevel2 = inputWorker.x;
		return ensemble;
	}
	void initOnce() throws Exception {
		if(!initialized) {
			// The flag is set before validation so that canStart runs at most once, even when it
			// fails.
			initialized = true;
			boolean r = canStart();
			if(!r)
				throw new Exception(errorMessage);
			ready = r;
		}
	}
	public void reset() throws Exception {
		// initOnce runs first so that inputWorker is set before the source is rewound and the
		// progress fields are cleared.
		initOnce();
		halt = false;
		messageLevel2 = "";
		percentDone = 0;
		inputWorker.resetInputWorker();
	}
	private final static String[] strings = strings_data();

	// Decodes the length-prefixed chunks of the packed string table
	private static String[] strings_data() {
		String[] values = new String[3];
		int count = 0;
		String packed = "";
		int length = packed.length();
		char chunkLength = ' ';
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0: mask = 117; break;
					case 1: mask = 122; break;
					case 2: mask = 106; break;
					case 3: mask = 61; break;
					case 4: mask = 59; break;
					case 5: mask = 7; break;
					default: mask = 45; break;
				}
				chars[i] = (char) (chars[i] ^ (38 ^ mask));
			}
			values[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				return values;
			}
			chunkLength = packed.charAt(position);
		}
	}
}
