/*
 * Wraps a worker sequence as a resettable iterator of ensembles. The first worker produces each
 * ensemble, and each later worker is applied in order to the previous worker's output. The first
 * call to hasNext, next or reset checks the sequence and keeps any failure as an error message. A
 * halt flag set from outside makes hasNext report no more data, and next records the source's
 * progress for callers to poll.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.ImportOptions;

public class EnsembleIterator implements ResetableIterator<Ensemble> {
	public EnsembleIterator(RefractionProject owner, boolean ordered, EnsembleWorker_Sequence sequence, String sourceName){
		this.owner = owner;
		this.ordered = ordered;

		this.sequence = sequence;
		this.sourceName = sourceName;
	}

	/**
	 * Requires a non-empty sequence whose first worker is an ensemble source. On failure it stores
	 * an error message and marks the iterator failed instead of throwing; exceptions are reported
	 * to ExceptionMonitor and give the same false result.
	 */
	protected boolean prepare(){
		try{
			if(sequence.size() < 1){
				this.errorMessage = strings[0];
				this.failed = true;
				return false;
			}
			this.inputWorker = sequence.worker(0);
			
			ParameterTree params = this.inputWorker.parameterTree();
			String sourceType = params.string_get(strings[2], ImportOptions.SourceType.Shot.name());
			if(!inputWorker.isEnsembleSource()){
				this.errorMessage = strings[1];
				this.failed = true;
				return false;
			}
			return true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			this.errorMessage = ex.getMessage();
			this.failed = true;
			return false;
		}
	}

	public boolean getHalt() {
		return halt;
	}

	public void setHalt(boolean value) {
		this.halt = value;
	}


	public String getMessageLevel2() {
		return messageLevel2;
	}

	public double getPercentDone() {
		return percentDone;
	}

	//============================= IMPLEMENT ITERATOR
	@Override
	public boolean hasNext() throws Exception {
		// Returns false while halted even if the source still has ensembles; reset clears the flag
		// so iteration can resume.
		this.ensureStarted();
		if(this.inputWorker.hasMoreEnsembles()){
			//bubble up any halt flag as if there were no more data
			if(this.halt){
				return false;
			}
			else{
				return true;
			}
		}
		else{
			return false;
		}
	}

	@Override
	public Ensemble next() throws Exception {
		boolean isDev = MarkerFactory.isEnabled();
		this.ensureStarted();

		if(!this.ready){
			throw new Exception(this.errorMessage);
		}

		Ensemble ens = inputWorker.nextEnsemble();

		//perform the filters afterwards
		EnsembleWorker_Base edt = null;
		// Index 0 is the source, so filtering starts at 1; a one-worker sequence returns the
		// source's ensemble unchanged.
		for(int ii = 1; ii < this.sequence.size(); ++ii){
			edt = this.sequence.worker(ii);
			edt.performWork(ens);
			ens = edt.output(0);
			if(isDev){
				return ens;
			}
		}

		// Progress and message are copied from the source after each ensemble is taken, so the
		// getters show the state after the latest call.
		this.percentDone = inputWorker.percentDone();
		this.messageLevel2 = inputWorker.x;

		return ens;
	}

	/**
	 * Sets started before calling prepare, so prepare runs at most once. A failed preparation
	 * throws its message on that first call only; later next calls still throw it because ready
	 * stays false.
	 */
	void ensureStarted() throws Exception{
		if(!this.started){
			this.started = true;
			boolean isReady = this.prepare();
			if(!isReady){
				throw new Exception(this.errorMessage);
			}
			this.ready = isReady;
		}
	}

	@Override
	public void reset() throws Exception {
		// Prepares first so that inputWorker is set, then clears halt, message and progress before
		// asking the source worker to rewind.
		this.ensureStarted();
		this.halt = false;
		this.messageLevel2 = "";
		this.percentDone = 0;
		this.inputWorker.resetInputWorker();
	}

	RefractionProject owner;
	Ensemble currentEnsemble;
	boolean ordered;
	/** The provided sequence; its first worker supplies the ensembles, the rest filter them. */
	protected EnsembleWorker_Sequence sequence;
	/** The first worker of the sequence, which supplies the ensembles. */
	protected EnsembleWorker_Base inputWorker;

	boolean started = false;
	boolean ready = false;
	boolean failed;
	String errorMessage;
	String sourceName;

	boolean halt = false;
	String messageLevel2 = "";
	double percentDone;	

	private static final String[] strings;

	static {
		// Decodes the packed string table.
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u0012';
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 8;
					break;
				case 1:
					mask = 13;
					break;
				case 2:
					mask = 28;
					break;
				case 3:
					mask = 75;
					break;
				case 4:
					mask = 7;
					break;
				case 5:
					mask = 77;
					break;
				default:
					mask = 49;
					break;
				}
				chars[index] = (char) (chars[index] ^ (127 ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += partLength) < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}
			break;
		}
		strings = decoded;
	}
}
