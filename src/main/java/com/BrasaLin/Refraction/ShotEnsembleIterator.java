package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ResetableIterator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.Import.EnsembleWorker_ScanProjectTraces;

/**
 * Feeds ensembles from the first worker of a sequence through the remaining workers, one ensemble
 * per next().
 */
public class ShotEnsembleIterator implements ResetableIterator<Ensemble> {


    RefractionStaticsProject _project = null;
    Ensemble _ensemble = null;
    boolean _bUseFlow;
    protected EnsembleWorker_Sequence _sequence;
    protected EnsembleWorker_Base _inputWorker;
    boolean _bFailed = false;
    String _sFailureReason;
    String _sMainWorker;
    boolean _bInitialized = false;
    boolean _bInitializeSuccess = false;
    boolean _bHalt = false;
    String _sMessageLevel2 = "";
    double _dPercentDone = 0;


    public ShotEnsembleIterator(RefractionStaticsProject project, boolean bUseFlow, EnsembleWorker_Sequence sequence, String sMainWorker) {
        _project = project;
        _bUseFlow = bUseFlow;
        _sequence = sequence;
        _sMainWorker = sMainWorker;
    }

    protected boolean checkSequence() {
        try {
            //check if the sequence is defined
            if ( _sequence.size() <1 ) { _sFailureReason = "Sequence undefined"; _bFailed = true; return false; }

            //check if the sequence has correct structure
            //first worker must be an ensemble source
            _inputWorker = _sequence.worker( 0 );
            // Worker 0 must be an ensemble source. The later workers are treated as per-ensemble
            // processors.
            String sPlane = _inputWorker.parameterTree().string_get("ScanPlane", EnsembleWorker_ScanProjectTraces.ScanPlaneEnum.Shot.name());
            if ( !_inputWorker.isEnsembleSource() ) { _sFailureReason = "Sequence has incorrect structure"; _bFailed = true; return false; }

        } catch (Exception error) { ExceptionMonitor.add( error); _sFailureReason = error.getMessage(); _bFailed = true; return false; }

        return true;
    }

    public boolean getHalt() {
        return _bHalt;
    }

    public void setHalt( boolean bHalt) {
        _bHalt =bHalt;
    }

    public String getMessageLevel2() {
        return _sMessageLevel2;
    }

    public double getPercentDone() {
        return _dPercentDone;
    }



    /**
     * Returns <tt>true</tt> if the input worker has more ensembles and the
     * iteration has not been halted.
     *
     * @return <tt>true</tt> if the iterator has more elements.
     */
    public boolean hasNext() throws Exception {
        // _inputWorker is set only by checkSequence, which the first hasNext(), next() or reset() runs.
        initialize();
        boolean bHasNext = _inputWorker.hasMoreEnsembles() && !_bHalt;
        return bHasNext;
    }

    /**
     * Returns the next ensemble, passed through the remaining workers of the sequence.
     *
     * @return the next element in the iteration.
     * @throws Exception if the sequence could not be initialized.
     */
    @Override
    public Ensemble next() throws Exception {
        // The first hasNext(), next() or reset() runs the sequence check. A failed check is remembered, so
        // every later next() throws with the same reason.
        initialize();
        if ( !_bInitializeSuccess ) throw new Exception( _sFailureReason );

        //get input ensemble
        Ensemble ensemble = _inputWorker.nextEnsemble();

        //Perform corrections
        for ( int n = 1; n < _sequence.size(); n++ ) {
            // Each worker's output 0 becomes the input of the next worker, so the order of workers
            // in the sequence matters.
            EnsembleWorker_Base w = _sequence.worker( n );
            w.performWork( ensemble );
            ensemble = w.output( 0 );
        }

        _dPercentDone = _inputWorker.percentDone();
        _sMessageLevel2 = _inputWorker.ActionString;
        return ensemble;
    }

    void initialize() throws Exception {
        if ( _bInitialized ) return;
        // This is marked before the check runs, so a failing sequence is not rechecked. next()
        // then relies on _bInitializeSuccess.
        _bInitialized = true;

        //check if the sequence has correct structure
        boolean bCheckSequenceOK = checkSequence();
        if ( !bCheckSequenceOK ) throw new Exception( _sFailureReason );

        _bInitializeSuccess = bCheckSequenceOK;
    }

    /**
     * Resets this iterator
     */
    public void reset() throws Exception {

        initialize();

        // Clears the halt so hasNext can report ensembles again after a halted run.
        _bHalt =false; // this is set when killing generation of pickedTraces results
        _sMessageLevel2 = "";
        _dPercentDone = 0;
        //reset the worker
        _inputWorker.resetInputWorker();
    }
}
