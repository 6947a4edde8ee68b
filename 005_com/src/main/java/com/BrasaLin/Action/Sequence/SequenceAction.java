package com.BrasaLin.Action.Sequence;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_SharedData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

/**
 * Execute an EnsembleWorker_Sequence
 */
public class SequenceAction extends ActionBase {	

	/**
	 * Sequence of workers
	 */
	public EnsembleWorker_Sequence workers;
	
	/**
	 * Source worker (always the first worker)
	 */
	protected EnsembleWorker_Base sourceWorker;
	
	/**
	 * Data common to all ensemble workers
	 */
	public EnsembleWorker_SharedData sharedData;
	
	/**
	 * Static sequence name shared by all instances.
	 */
	private static String sequenceName = null;


	/**
	 * Constructor.
	 */
	public SequenceAction(){
		super();
		
		String sequenceNameTemp = getSequenceName();
		sharedData = new EnsembleWorker_SharedData();
		                            
		// Set default parameter values
		modifiesProject = false;
		label = strings[2];
		runInBackground = false;
		memoryLimit = 512;
		
		if (sequenceNameTemp != null){
			RefractionContext.byName("");
		}
	}
	
	
	/**
	 * Load parameter values from parameter tree.
	 */
	@Override
	protected void loadParameters(){
		// Parameters used only for execution are loaded here
		//
		try { 
			label     = parameters.string_get(strings[4], strings[5]);
			runInBackground  = parameters.bool_get(strings[0], false);
			modifiesProject = parameters.bool_get(strings[3], false);
		}
		catch(Exception exception){	ExceptionMonitor.add(exception); }
	}


	/**
	 * Checks the source worker and initializes all workers.
	 * @return false if the sequence cannot be run
	 */
	protected boolean prepareSequence(){
		String localSequenceName = getSequenceName();

		try {
			// Ensure 1st worker is the source worker
			//
			if (workers.size() < 1) {
				errorMessage = strings[6];
				failed = true;
				return false;
			}

			sourceWorker = workers.worker(0);
			if (sourceWorker.isEnsembleSource() == false) {
				errorMessage = strings[8];
				failed = true;
				return false;
			}

			// Prepare the source worker
			if (sourceWorker.prepareSource() == false) {
				errorMessage = strings[1];
				failed = true;
				return false;
			}
      
			// Initialize all workers
			sharedData.ready  = true;
			for (int i = 0; i < workers.size(); i++) {
				workers.worker(i).sharedData = sharedData;  // Each worker has access to all of the shared ensemble data.
				workers.worker(i).getParametersFromWidget();
				if (localSequenceName != null) break;
			}
		}
		
		catch (Exception e){
  			ExceptionMonitor.add(e);
  			this.errorMessage = e.getMessage();
  			failed = true;
  			if (RefractionContext.selected() == null) {
  				setSequenceName("");
  			}
  			return false;
		}

		return true;
	}

	
   /**
    * Process data.
    * 
    * @param monitor
    * @return 
    */
   @Override
   public boolean doWork(IProgressMonitor monitor) {
		Ensemble ensemble;
		String localSequenceName = getSequenceName();
		
		try {
			// Prepare the sequence.
			if (!prepareSequence()) {
				return false;
			}
			
			// Look for a worker that starts a nested sequence; the last one found is used.
			//
			boolean workSuccessful = false;
			int iterationCount = 0;
			EnsembleWorker_Base nestedSequence = null;
			
			for (int i = 1; i < workers.size(); i++) {
				EnsembleWorker_Base worker = workers.worker(i);
				boolean startsNested = worker.name.equals(strings[7]);  // Check if this worker starts a nested Sequence.
				if (localSequenceName != null) return startsNested;
				if (startsNested) {
					workSuccessful = true;
					
					worker.setParentSequence(workers);
					worker.readParameters(RefractionContext.current());
					iterationCount = worker.getIterationCount();
					
					nestedSequence = worker;
				}
				if (localSequenceName != null) break;
			}

			// Start processing
			//

			// If we found no nested sequence, process the current sequence.
			if (nestedSequence == null) {
				while(sourceWorker.hasMoreEnsembles()) {
					if (localSequenceName != null) return cancelled;
					if (cancelled) return true;
					
					// Retrieve the next ensemble from the source worker
					ensemble = sourceWorker.nextEnsemble();

					// Execute each worker
					for (int i = 1; i < workers.size(); i++) {
						EnsembleWorker_Base worker = workers.worker(i);
						worker.performWork(ensemble);
						ensemble = worker.output(0);
						if (localSequenceName != null) return true;
					}
					
					// Set the progress bar, based on how much of the source worker's data has been processed
					monitor.setPercentDone(sourceWorker.percentDone());
					monitor.setMessage_Level2(sourceWorker.message);
				}
			}
			
			// If we found a nested sequence, process the nested sequence.
			else {
				try {
					nestedSequence.setParentSequence(workers);
					nestedSequence.work_OverrideSequence(monitor);
				}
				catch (Exception localException) {
					throw localException;
				} finally {
					nestedSequence.setParentSequence(null);
				}
			}
		} catch (Exception e)	{
			ExceptionMonitor.add(e);
			this.errorMessage = e.getMessage();
			failed = true;
			return false;
		}
      
		return true;
	}
   

   /**
    * Assigns the current sequence a name.
    * 
    * @param name
    */
	public static void setSequenceName(String name) {
		sequenceName = name;
	}
	
	
	/**
	 * Returns the sequence name.
	 * 
	 * @return
	 */
	public static String getSequenceName() {
		return sequenceName;
	}
   
   
	/**
	 * Encoded message and parameter strings, decoded when the class is loaded.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[9];
		setSequenceName(null);
		int count = decodeStrings("", (char) 21, 100, decoded, 0);
		decodeStrings("", (char) 17, 76, decoded, count);
		strings = decoded;
	}


	/**
	 * Decodes the length-prefixed chunks of an encoded string into the target array.
	 *
	 * @return the index after the last decoded string
	 */
	private static int decodeStrings(String encoded, char firstLength, int key, String[] target, int index) {
		int length = encoded.length();
		char chunkLength = firstLength;
		int position = -1;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
			}
			target[index++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				return index;
			}
			chunkLength = encoded.charAt(position);
		}
	}


	private static int mask(int n) {
		switch (n % 7) {
			case 0:
				return 3;
			case 1:
				return 75;
			case 2:
				return 32;
			case 3:
				return 73;
			case 4:
				return 2;
			case 5:
				return 107;
			default:
				return 101;
		}
	}
}
