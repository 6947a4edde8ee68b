package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleImport;

/** Reads data from an EnsembleWorker_Sequence and returns ensemble objects one by one.
 *
 */
public class SequenceEnsembleIterator  implements ResetableIterator<Ensemble> {
	RefractionContext context;
    /** The current ensemble */
	Ensemble currentEnsemble;

	// Worker
	/** Enable flag passed to the constructor */
	boolean enableFlag;
	/** The sequence to iterate through */
	protected EnsembleWorker_Sequence sequence;
	/** The input worker, always sequence.worker(0) */
	protected EnsembleWorker_Base inputWorker;

	// Initialization errors
	/** True if an error occurred during initialization */
	boolean hasError;
	String errorMessage;
	String label;

	// Status flags
	/** True if openFirstWorker() has been called at least once */
	boolean initialized = false;
	/** True if initialization returned no errors */
	boolean ready = false;
	/** User/System halt flag. */
	boolean halt = false;

	// Status for UI
	/** Status message from the input worker */
	String messageLevel2 = "";
	/** Percent done from the input worker */
	double percentDone;

	/** Decoded string table */
	private static final String[] strings;

	static {
		String[] decoded = new String[3];
		decode(decoded, 0, "", 9, 60);
		strings = decoded;
	}

	/** Decodes the length-prefixed, XOR-masked segments of packed into target from index start.
	 *
	 * @return The next free index in target
	 */
	private static int decode(String[] target, int start, String packed, int firstLength, int base) {
		int count = start;
		int segmentLength = firstLength;
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 114;
						break;
					case 1:
						mask = 117;
						break;
					case 2:
						mask = 6;
						break;
					case 3:
						mask = 83;
						break;
					case 4:
						mask = 22;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 4;
						break;
				}
				chars[index] = (char) (chars[index] ^ (base ^ mask));
			}
			target[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= packed.length()) {
				return count;
			}
			// The next segment's length precedes it
			segmentLength = packed.charAt(position);
			position++;
		}
	}

	/** Constructor
	 *
	 * @param context Refraction context
	 * @param enableFlag Enable flag for this sequence
	 * @param sequence	The sequence to iterate through
	 * @param label Label for this sequence
	 */
	public SequenceEnsembleIterator(RefractionContext context, boolean enableFlag, EnsembleWorker_Sequence sequence, String label) {
		this.context = context;
		this.enableFlag = enableFlag;
		this.sequence = sequence;
		this.label = label;
		return;
	}

	/** Prepares the input worker before iterating through ensembles.
	 * Returns true if successful, or false and an error message if not.
	 *
	 * @return True on success, false otherwise
	 */
	protected boolean openFirstWorker() {
		try {

			// Check that the sequence has at least one worker
			if (sequence.size() < 1) {
				errorMessage = strings[2];
				hasError = true;
				return false;
			}

			inputWorker = sequence.worker(0);
			ParameterTree tree = inputWorker.parameterTree();
			String ensembleType = tree.string_get(strings[0], EnsembleImport.EnsembleType.Shot.name());

			// Check that the first worker gives ensembles.
			if (!inputWorker.isEnsembleSource()) {
				errorMessage = strings[1];
				hasError = true;
				return false;
			}

			// Initialization success.
			return true;
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			errorMessage = ex.getMessage();
			hasError = true;
			return false;
		}
	}

	/** Gets the user/system halt flag. Workers should set this to stop and exit the iterator. */
	public boolean getHalt() {
		return halt;
	}

	/** Sets the user/system halt flag. Workers should set this to stop and exit the iterator. */
	public void setHalt(boolean halt) {
		this.halt = halt;
	}

	/** Gets the second line of status UI output. Set by next() from the input worker. */
	public String getMessageLevel2() {
		return messageLevel2;
	}

	/** Gets the progress bar status. Set by next() from the input worker. */
	public double getPercentDone() {
		return percentDone;
	}


	/** Tests if there are more ensembles to return.
	 *
	 *  @return True if there are ensembles to return, false otherwise
	 */
	public boolean hasNext() throws	Exception {

		ensureInitialized();
		// Does the input worker have more ensembles?
		try {
			if (inputWorker.hasMoreEnsembles() && !halt) {
				return true;
			}
		}
		catch (Exception ex) {
			throw ex;
		}

		// No more ensembles, or halted
		return false;

	}

	@Override
	public Ensemble next() throws Exception {
		final boolean debugVal = DebugFlags.isEnabled();

		// Test for initialization
		ensureInitialized();
		try {

			// Check ready flag.
			if (!ready) {
				throw new Exception(errorMessage);
			}

			// Pass each ensemble through the sequence
			Ensemble ensemble = inputWorker.nextEnsemble();

			for (int i = 1; i < sequence.size(); i++) {
				EnsembleWorker_Base worker = sequence.worker(i);
				worker.performWork(ensemble);
				ensemble = worker.output(0);
				if (debugVal) {
					return ensemble;
				}
			}

			percentDone = inputWorker.percentDone();
			messageLevel2 = inputWorker.statusMessage;
			return ensemble;
		}
		catch (Exception ex) {
			throw ex;
		}


	}


	/** Initializes the iterator. Calls openFirstWorker() if it has not been called yet */
	void ensureInitialized() throws Exception {
		if (!initialized) {

			initialized = true;

			// Prepare the input worker.
			boolean success = openFirstWorker();

			// Check the success flag
			if (!success) {
				throw new Exception(errorMessage);
			}
			else {

				// Set ready flag.
				ready = true;
			}

		}
	}

	@Override
	public void reset() throws Exception {

		// Ensure that the iterator is initialized
		ensureInitialized();

		// Reset to the first ensemble
		this.halt = false;
		this.messageLevel2 = "";
		this.percentDone = 0.0;

		this.inputWorker.resetInputWorker();
	}
}
