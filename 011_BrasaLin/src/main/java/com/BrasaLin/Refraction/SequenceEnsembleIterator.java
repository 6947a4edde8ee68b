/*
 * Runs ensembles through a worker sequence: the first worker supplies each ensemble, and next()
 * passes it through every later worker in order, returning the last output. Setup is lazy. The
 * first next() or reset() calls initialize(), which uses checkSource() to confirm that a first
 * worker exists and is an ensemble source, and records an error message if not. inputWorker is
 * assigned only there, so reset() or next() must run before hasNext(). setHalt(true) makes
 * hasNext() report no more ensembles, and percent and messageLevel are refreshed after each full
 * pass.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.ImportStage;

public class SequenceEnsembleIterator implements ResetableIterator<Ensemble>
{

    private static final String[] strings;

    // decode the string table
    static
    {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\t';
        int position = -1;
        // Each pass XORs one chunk's characters with 9 and a mask picked by index modulo 7, then
        // interns the result. The next chunk's length is read from the character right after the
        // current chunk, and the loop ends once the position reaches the packed length.
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++)
            {
                int mask;
                switch (n % 7)
                {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 123;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 44;
                        break;
                    case 5:
                        mask = 123;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (9 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }

    public SequenceEnsembleIterator(RefractionContext o, boolean ss, EnsembleWorker_Sequence seq, String sourceName)
    {
        owner = o;
        singleStep = ss;
        sequence = seq;
        this.sourceName = sourceName;
    }

    /** perform real initailization */
    protected boolean checkSource()
    {
        try
        {
        	// An empty sequence has no input worker, so it fails here with strings[1] as the
        	// error.
        	if(sequence.size() < 1)
        	{
        		errorMessage = strings[1];
        		failed = true;
        		return false;
        	}
        	
        	inputWorker = sequence.worker(0);
        	ParameterTree pt = inputWorker.parameterTree();
        	String source = pt.string_get(strings[0], ImportStage.SourceType.Shot.name());
        	
        	
        	// Only a first worker that can supply ensembles is accepted; any other kind records
        	// strings[2] as the error.
        	if(inputWorker.isEnsembleSource())
        		return true;
        	
        	errorMessage = strings[2];
        	failed = true;
        	return false;
        	
        }
        catch(Exception ex)
        {
        	// The exception is logged, and its message becomes the error that initialize() later
        	// throws.
        	ExceptionMonitor.add(ex);
        	errorMessage = ex.getMessage();
        	failed = true;
        	return false;
        }
    }

    public boolean getHalt()
    {
    	return halted;
    }
    public void setHalt(boolean h)
    {
    	halted = h;
    }
    public String getMessageLevel2()
    {
    	return messageLevel;
    }
    public double getPercentDone() 
    { 
    	return percent; 
    }

    public boolean hasNext() throws Exception
    {
    	try
    	{
	    	return (inputWorker.hasMoreEnsembles() && !halted);
		}
		catch(Exception ex)
		{
			throw wrapException(ex);
		}
    }

    @Override
    public Ensemble next() throws Exception 
    { 
    	// This local shadows the singleStep field set by the constructor, so only the global
    	// setting decides single stepping here.
    	boolean singleStep = GraphicsUtils.isSingleStep();

        initialize();					                                        // Do pre-processing the first time you call next

        try
        {
        	if(!ready)
        		throw new Exception(errorMessage);
        }
        catch(Exception ex)
        {
        	throw wrapException(ex);
        }
		
        Ensemble ensy = inputWorker.nextEnsemble();					// Get the next Ensemble in the Pipeline

		
		// Level 0 is the input worker, so processing starts at 1, and each worker's first output
		// becomes the next worker's input. With a one-worker sequence the loop is skipped and the
		// input ensemble is returned as is.
		for(int level = 1; level < sequence.size(); ++level)
		{
			EnsembleWorker_Base worker = sequence.worker(level);
			worker.performWork(ensy);
			ensy = worker.output(0);
			
			try
			{
				// In single-step mode the ensemble is returned after worker 1 alone, so later
				// workers are skipped and percent and messageLevel keep their previous values.
				if(singleStep)
					return ensy; //while singleStep
			}
			catch(Exception ex)
			{
				throw wrapException(ex);
			}
		}
		
		
		percent = inputWorker.percentDone();							// Computes value to report to user
        messageLevel = inputWorker.progressMessage;
		

        return ensy;
    }

    void initialize() throws Exception 
    { 
    	if(initialized) return;
    	
        // The flag is set before checkSource(), so a failed check is not retried. Later calls
        // return quietly, and next() then throws the stored errorMessage because ready stays
        // false.
        initialized = true;
        boolean wasOK = checkSource();
        
        try
        {
        	if(!wasOK)
        		throw new Exception(errorMessage);
        }
		catch(Exception ex)
		{
			throw wrapException(ex);
		}       
        
        ready = wasOK;
    }

    public void reset() throws Exception
    { 
        // A failed source check throws here, so reset stops before the input worker is rewound.
        initialize();
        halted = false;
        messageLevel = "";
        percent = 0;
        inputWorker.resetInputWorker();
    }

    RefractionContext owner;
    Ensemble currentEnsemble;
    boolean singleStep;
    protected EnsembleWorker_Sequence sequence;
    protected EnsembleWorker_Base inputWorker;				// Stage that gets input to the entire Pipeline

    boolean failed;
    String errorMessage;
    boolean initialized = false;
    boolean ready = false;

    boolean halted = false;
    String messageLevel = "";
    double percent;							// Percent of work done

    String sourceName;


	/**
	 * Returns the same exception unchanged, so callers rethrow the original.
	 */
	private static Exception wrapException(Exception ex)
	{
		return ex;
	}
}
