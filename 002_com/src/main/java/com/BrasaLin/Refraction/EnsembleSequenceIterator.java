package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.ImportWorker;

/** 
 * An iterator that runs a sequence to produce output ensembles
 * <P>
 * The first worker of the sequence is the ensemble source. It has controls for halting and reporting %.
 */
public class EnsembleSequenceIterator implements ResetableIterator<Ensemble>
{



RefractionSession	owner;

Ensemble			currentEnsemble;
boolean				repeat;				// Whether to use only the cache

/** The worker sequence */
protected EnsembleWorker_Sequence	sequence;

/** The input worker, first of the sequence. */
protected EnsembleWorker_Base		inputWorker;

boolean								failed;

String								errorMessage;

/**
 * Name of the source.
 */
String							sourceName;




/**
 * Inner flag - whether initialized (T/F).
 * <br>
 * Not to be read directly. Use ensureInitialized()
 */
boolean								initialized		= false;

/**
 * Inner flag - whether ready (T/F)
 * <br>
 * Not to be read directly. Use ensureInitialized()
 */
boolean							ready			= false;

/**
 * Control - can halt the seq
 */
boolean								halted			= false;



/**
 * Latest message of the input worker.
 */
String		message	= "";



/**
 * Latest percent done of the input worker.
 */
double			percent;


/**
 * Create one such.
 */
public EnsembleSequenceIterator(RefractionSession refSess, boolean useOnlyCache,
		EnsembleWorker_Sequence seq, String srcName)
{
	owner = refSess;
	repeat = useOnlyCache;
	sequence = seq;
	sourceName = srcName;
}



// /////////////////////////////////////////////////////
//
// INIT-TIME
//
// //////////////////////////////////


/**
 * Takes the first worker of the sequence and checks that it is an ensemble source.
 */
protected boolean initWorker()
{
	try
	{
		if (sequence.size() < 1)
		{
			failed = true;
			errorMessage = strings[0];
			return false;

		}

		inputWorker = sequence.worker(0);

		ParameterTree pt = inputWorker.parameterTree();

		String _default = ImportWorker.SourceType.Shot.name();

		@SuppressWarnings("unused")
		String sourceType = pt.string_get(strings[1], _default);
			
		if (inputWorker.isEnsembleSource())
		{			return true;
		}

		
		else
		{
			errorMessage = strings[2];
			failed = true;
			return false;
		}
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
		errorMessage = e.getMessage();
		failed = true;
		return false;
	}
}



// /////////////////////////////////////////////////////
//
// RUN-TIME
//
// //////////////////////////////////


/**
 * See whether halted
 */
public boolean getHalt()
{
	return halted;
}



/**
 * Control - halt
 */
public void setHalt(boolean b)
{
	halted = b;
}



/**
 * The latest message, what the current task is
 */
public String getMessageLevel2()
{
	return message;
}



/**
 * The latest percent done
 */
public double getPercentDone()
{
	return percent;
}



/**
 * Whether more ensembles remain and the iterator is not halted
 */
public boolean hasNext() throws Exception
{
	ensureInitialized();
	try
	{
		boolean hasMore;
		{

			if (inputWorker.hasMoreEnsembles() == false || halted)
			{
				hasMore = false;
			}
			else
			{
				hasMore = true;
			}
			return hasMore;
		}
	}
	catch (Exception e)
	{
		throw e;
	}

}



/**
 * Gets next
 */
@Override
public Ensemble next() throws Exception
{
	int flag = LoopControl.flag();
	ensureInitialized();

	if (!ready)
	{
		throw new Exception(errorMessage);
	}

	Ensemble data = inputWorker.nextEnsemble();

	for (int worker = 1; worker < sequence.size(); worker++)
	{
		EnsembleWorker_Base w = sequence.worker(worker);
		
		// Here the ens inputs and outputs happen
		//
		w.performWork(data);

		data = w.output(0);
		if (flag != 0) return data;
	}

	percent = inputWorker.percentDone();
	message = inputWorker.statusMessage;

	return data;
}



/**
 * 
 * Ensures that the worker
 * initialization occurs only once
 * @throws Exception
 * 
 */
void ensureInitialized() throws Exception
{
	if (initialized == false)
	{
		initialized = true;

		boolean ok = initWorker();

		if (!ok)
		{
			throw new Exception(errorMessage);
		}

		ready = ok;
	}
}



/**
 * Resets controls and the input worker.
 */
@Override
public void reset() throws Exception
{
	ensureInitialized();

	halted = false;
	message = "";
	percent = 0.0;

	inputWorker.resetInputWorker();

}

private final static String[] strings;

static
{
	String[] decoded = new String[3];
	int count = 0;
	String data = "";
	int length = data.length();
	char partLength = '\u0012';
	int pos = -1;
	int key = 47;
	while (true)
	{
		pos++;
		char[] chars = data.substring(pos, pos + partLength).toCharArray();
		for (int o = 0; o < chars.length; o++)
		{
			int mask;
			switch (o % 7)
			{
				case 0:
					mask = 115;
					break;
				case 1:
					mask = 66;
					break;
				case 2:
					mask = 89;
					break;
				case 3:
					mask = 42;
					break;
				case 4:
					mask = 9;
					break;
				case 5:
					mask = 88;
					break;
				default:
					mask = 14;
					break;
			}
			chars[o] = (char) (chars[o] ^ (key ^ mask));
		}
		decoded[count++] = new String(chars).intern();
		if ((pos += partLength) < length)
		{
			partLength = data.charAt(pos);
			continue;
		}
		break;
	}
	strings = decoded;
}
}
