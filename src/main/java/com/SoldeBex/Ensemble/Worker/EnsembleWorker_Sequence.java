/*
 * Keeps an ordered list of ensemble workers and runs them over an ensemble, passing each enabled
 * worker's valid output on to the next worker. Interactive sequences run through work or
 * workInPlace, and Processing sequences run through runSequenceInProcessMode, which needs an
 * ensemble source worker at index 0 and SharedData.InputEnsemble set first. Every added worker
 * gets the one SharedData object and the stored pick plane, and this sequence registers as its
 * listener. Worker string messages are relayed to this sequence's own listeners as typed messages
 * through one reused MessageDataStruct. A selection index and a dirty flag support editing:
 * selecting, toggling, moving and removing workers.
 */
package com.SoldeBex.Ensemble.Worker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Refraction.IRefractionStaticsProject;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Broadcasts through its GenericObjectListener base and also listens to its workers, so worker
 * events come back in through handleGenericObjectListener.
 */
public class EnsembleWorker_Sequence extends GenericObjectListener implements
		GenericObjectListener.Listener, Serializable 
{

	public EnsembleWorker_Sequence(SequenceType type) 
	{
		m_type = type;
	}   
	
	/**
	 * Copies each worker with cloneWithParameterTree, dropping switched-off workers when mustBeOn
	 * is true. Copies go through add, so a source moves to index 0, each copy shares the new
	 * SharedData and the copy is marked dirty. Returns null if any step throws.
	 */
	public EnsembleWorker_Sequence newClone(boolean mustBeOn) 
	{
		try 
		{
			EnsembleWorker_Sequence copy = new EnsembleWorker_Sequence(m_type);

			for(EnsembleWorker_Base worker : m_sequence)
			{
				if( !worker.WorkerTurnedOn && mustBeOn )
					continue;
				
				copy.add( worker.cloneWithParameterTree() );
			}
			
			return copy;
		} 
		catch (Exception ex) 
		{
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	/**
	 * Only workers held now get the units, since add does not set DistanceUnits. If one worker
	 * throws, the exception is logged and the rest of the loop is skipped.
	 */
	public void setDistanceUnits (String sUnits)
	{
		try
		{
			for(EnsembleWorker_Base worker : m_sequence)
			{
				worker.DistanceUnits = sUnits;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setRefractionStaticsProject (IRefractionStaticsProject project)
	{
		try
		{
			for(EnsembleWorker_Base worker : m_sequence)
			{
				worker.setRefractionStaticsProject(project);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setInteractiveMode (boolean bInteractive)
	{
		try
		{
			for(EnsembleWorker_Base worker : m_sequence)
			{
				worker.InteractiveMode = bInteractive;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public enum SequenceType {
		Interactive, Processing
	};

	/**
	 * Set only by the constructor. It decides which run method is allowed and whether add accepts
	 * a source worker.
	 */
	protected SequenceType m_type = SequenceType.Interactive;

	public SequenceType getType() {
		return m_type;
	}

	/**
	 * add copies this onto each new worker; setIsInputSequence also updates the workers already
	 * held.
	 */
	public boolean IsInputSequence = false;
	
	public void setIsInputSequence (boolean bIsInput)
	{
		try
		{
			IsInputSequence = bIsInput;
			for(EnsembleWorker_Base worker : m_sequence)
			{
				worker.BelongsToInputSequence = IsInputSequence;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Set by add, remove, moves, toggles and worker string messages; only setDirty clears it.
	 */
	protected boolean m_bIsDirty = false;
	
	public boolean isDirty ()
	{
		return m_bIsDirty;
	}
	
	public void setDirty (boolean bDirty)
	{
		m_bIsDirty = bDirty;
	}
	
	public enum MessageType {
		SelectedChanged, JustProcessed, SequenceModified, MessageFromWorker
	};

	/**
	 * One instance is reused for every broadcast, so each emit overwrites what the previous
	 * listeners saw. After emit, exactly one of the four booleans is true, matching Type.
	 */
	public class MessageDataStruct 
	{
		public MessageType Type = MessageType.SequenceModified;
		public Object ExtraData = null;
		
		public boolean SelectedChanged;
		public boolean JustProcessed;
		public boolean SequenceModified;
		public boolean MessageFromWorker;
	};
	public MessageDataStruct MessageData = new MessageDataStruct();
	
	/**
	 * While true, emit returns at once, so selection, modification and processing messages are all
	 * silenced.
	 */
	public boolean DoNotEmitMessages = false;
	
	/**
	 * Example: emit(SelectedChanged, null) sets Type and SelectedChanged, clears the other three
	 * booleans and ExtraData, then broadcasts with this sequence as sender. Errors are logged, not
	 * thrown.
	 */
	public void emit(MessageType message, Object extraData) 
	{
		try
		{
			if( DoNotEmitMessages )
				return;
			
			MessageData.Type = message;
			MessageData.ExtraData = extraData;
			MessageData.SelectedChanged = MessageData.Type == MessageType.SelectedChanged;
			MessageData.JustProcessed = MessageData.Type == MessageType.JustProcessed;
			MessageData.SequenceModified = MessageData.Type == MessageType.SequenceModified;
			MessageData.MessageFromWorker = MessageData.Type == MessageType.MessageFromWorker;
			this.broadcast(this, MessageData);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * add assigns this same object to every worker, so workers read the InputEnsemble set by the
	 * run methods and share entries through Extra.
	 */
	public EnsembleWorker_SharedData SharedData = new EnsembleWorker_SharedData();

	protected ArrayList<EnsembleWorker_Base> m_sequence = new ArrayList<>();
	public boolean ErrorOccurred = false;
	/**
	 * -1 means nothing is selected; readers check the range before indexing.
	 */
	protected int m_selectedIndex = -1;

	public int getSelectedIndex() {
		return m_selectedIndex;
	}

	/**
	 * Clamps the index to [0, size-1] and always emits SelectedChanged, even when the value is
	 * unchanged. Example: with 3 workers, 7 becomes 2 and -4 becomes 0. With an empty list, max
	 * gives 0 and min(0, -1) gives -1.
	 */
	public void setSelectedIndex(int id) 
	{
		try
		{
			m_selectedIndex = Math.max(id, 0);
			m_selectedIndex = Math.min(m_selectedIndex, this.size() - 1);
			emit(MessageType.SelectedChanged, null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
	}

	/**
	 * The three applied flags are reset at the start of each run. Each is set when an enabled
	 * worker with the matching uniqueID runs, compared without case, and stays true for the rest
	 * of that run.
	 */
	protected boolean m_wasLMOApplied = false;

	public boolean wasLMOApplied() {
		return m_wasLMOApplied;
	}
	
	protected boolean m_wasMoveoutTrendApplied = false;

	public boolean wasMoveoutTrendApplied() {
		return m_wasMoveoutTrendApplied;
	}

	protected boolean m_wasDelayTimeModelApplied = false;

	/**
	 * Kept so that add can hand the current pick plane to workers added later; it stays null until
	 * setPickPlane is called.
	 */
	protected PickPlaneEnum m_pickPlane;
	protected double m_sparseCmpX;
	protected double m_sparseCmpY;
	
	public boolean wasDelayTimeModelApplied() {
		return m_wasDelayTimeModelApplied;
	}

	/**
	 * Workers are asked in list order; an exception is logged and the workers after it are
	 * skipped.
	 */
	public void getParametersFromWidgets () {
		try
		{
			for(EnsembleWorker_Base worker : m_sequence)
				worker.getParametersFromWidget();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Returns null when nothing valid is selected.
	 */
	public EnsembleWorker_Base getSelectedWorker() {
		try
		{
			if (m_selectedIndex < 0 || m_selectedIndex >= m_sequence.size()) {
				return null;
			}
			return m_sequence.get(m_selectedIndex);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}
	

	/**
	 * Quietly does nothing when the list is empty, worker 0 is not a source, or no input ensemble
	 * is set. A wrong type throws, and the exception is logged rather than rethrown. Work starts
	 * from InputEnsemble.clone(), not the stored reference.
	 */
	public void runSequenceInProcessMode() {
		try
		{
			if (m_type != SequenceType.Processing)
				throw new Exception("Type != SequenceType.Processing");

			if (m_sequence.size() < 1)
				return;

			EnsembleWorker_Base firstWorker = m_sequence.get(0);
			if (firstWorker.isEnsembleSource() == false) {
				return;
			}

			if (SharedData.InputEnsemble == null) {
				return;
			}

			SharedData.Type = SequenceType.Processing;

			Ensemble ensemble = SharedData.InputEnsemble.clone();

			m_wasLMOApplied = false;
			m_wasDelayTimeModelApplied = false;
			m_wasMoveoutTrendApplied = false;
			
			// the source worker at index 0 is skipped
			for (int n = 1; n < m_sequence.size(); n++) {
				EnsembleWorker_Base worker = m_sequence.get(n);

				if (worker.WorkerTurnedOn) {
					worker.performWork(ensemble);

					// Only a valid output 0 replaces the ensemble passed on. Example: A (on, valid
					// output), B (off), C (on, no valid output): C works on A's output, and A's
					// output becomes OutputEnsemble.
					if (worker.outputValid(0)) {
						ensemble = worker.output(0);
					}
					m_wasLMOApplied = m_wasLMOApplied || worker.uniqueID().equalsIgnoreCase("EnsembleWorker_ApplyLinearMoveout");
					m_wasMoveoutTrendApplied = m_wasMoveoutTrendApplied || worker.uniqueID().equalsIgnoreCase("EnsembleWorker_ApplyMoveoutTrend");
					m_wasDelayTimeModelApplied = m_wasDelayTimeModelApplied || worker.uniqueID().equalsIgnoreCase("EnsembleWorker_DelayTimeShifts");
				}
			}
			// JustProcessed goes out before OutputEnsemble is assigned, so a listener reading
			// SharedData.OutputEnsemble during this message still sees the previous run's value.
			emit(MessageType.JustProcessed, null);
			SharedData.OutputEnsemble = ensemble;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * In Processing mode any notification reruns the whole sequence, whatever its sender or data.
	 * In Interactive mode only strings from a held worker count: "Modified" becomes
	 * SequenceModified, "SendMessageToOwner" becomes MessageFromWorker carrying that worker, and
	 * any string marks the sequence dirty.
	 */
	@Override
	public void handleGenericObjectListener(Object sender,Object data) 
	{
		try
		{
			if( m_type==SequenceType.Processing )
			{
				this.runSequenceInProcessMode();
				return;
			}
			
			if (m_type == SequenceType.Interactive) 
			{
				for(EnsembleWorker_Base worker : this.m_sequence)
				{
					if( sender == worker )
					{
						if( data != null )
						{
							if( data instanceof String )
							{
								String dataS = (String)data;
								if( dataS.equalsIgnoreCase("Modified") )
									emit(MessageType.SequenceModified, null);
								if( dataS.equalsIgnoreCase("SendMessageToOwner") )
									emit(MessageType.MessageFromWorker, worker);
								m_bIsDirty=true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Leaves the selection index and dirty flag unchanged and emits nothing.
	 */
	public void clear() {
		m_sequence.clear();
	}

	/**
	 * Flips every worker that is not toggle-locked, so on and off workers swap states. It emits
	 * and marks dirty only if at least one worker flipped.
	 */
	public void toggle_unlocked() {
		try 
		{
			boolean modified = false;
			
			for( int n=0; n<m_sequence.size(); n++) 
			{
				EnsembleWorker_Base worker = m_sequence.get(n);
				if( worker.WorkerToggleLocked==false )
				{
					worker.WorkerTurnedOn = ! worker.WorkerTurnedOn;
					modified = true;
				}
			}
			
			m_bIsDirty = m_bIsDirty || modified;
			
			if( modified )
				emit(MessageType.SequenceModified, null);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * The first-break picking worker's uniqueID is passed as extra data so that listeners can tell
	 * this toggle apart. This match is case-sensitive, unlike the checks in the run methods.
	 */
	public void toggleSelected() 
	{
		try {
			if (m_selectedIndex < 0 || m_selectedIndex >= m_sequence.size()) {
				return;
			}
			EnsembleWorker_Base worker = m_sequence.get(m_selectedIndex);
			worker.WorkerTurnedOn = !worker.WorkerTurnedOn;
			if( worker.uniqueID().equals("EnsembleWorker_shot_correl_fb_pick") )
				emit(MessageType.SequenceModified, "EnsembleWorker_shot_correl_fb_pick");
			else
				emit(MessageType.SequenceModified, null);
			m_bIsDirty=true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Swaps the selected worker with the one before it. Index 0 is refused, and so is index 1 when
	 * a source sits at 0, so the source stays first. Example: with 4 workers and selection 2, the
	 * worker moves to index 1 and the selection becomes 1.
	 */
	public void moveEarlier() 
	{
		try 
		{
			if (m_selectedIndex < 1 || m_selectedIndex >= m_sequence.size() ) 
			{
				return;
			}
			
			if(  (m_selectedIndex == 1) && (m_sequence.get(0).isEnsembleSource()) )
				return;
				
			EnsembleWorker_Base worker = m_sequence.remove(m_selectedIndex);
			m_sequence.add(m_selectedIndex - 1, worker);
			// setSelectedIndex already emits SelectedChanged, so a move sends SelectedChanged and
			// then SequenceModified.
			this.setSelectedIndex(m_selectedIndex - 1);
			emit(MessageType.SequenceModified, null);
			m_bIsDirty = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Refuses the last index, and refuses index 0 when it holds a source, so a source never leaves
	 * the front.
	 */
	public void moveLater() 
	{
		try 
		{
			if (m_selectedIndex < 0 || m_selectedIndex >= m_sequence.size() - 1 ) 
			{
				return;
			}

			if(  (m_selectedIndex == 0) && (m_sequence.get(0).isEnsembleSource()) )
				return;
			
			EnsembleWorker_Base worker = m_sequence.remove(m_selectedIndex);
			m_sequence.add(m_selectedIndex + 1, worker);
			this.setSelectedIndex(m_selectedIndex + 1);
			emit(MessageType.SequenceModified, null);
			m_bIsDirty = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public int size() {
		return m_sequence.size();
	}

	/**
	 * Has no range check, so a bad index throws to the caller instead of being logged.
	 */
	public EnsembleWorker_Base worker(int i) {
		return m_sequence.get(i);
	}

	/**
	 * Even when nothing valid was selected, it resets the selection to 0 (or -1 once the list is
	 * empty), emits both messages and marks the sequence dirty.
	 */
	public void remove() 
	{
		try 
		{
			if (m_selectedIndex >= 0 && m_selectedIndex < m_sequence.size())
				m_sequence.remove(m_selectedIndex);
			this.setSelectedIndex(0);
			emit(MessageType.SequenceModified, null);
			m_bIsDirty = true;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public boolean hasEnsembleSource() {
		try 
		{
			for(EnsembleWorker_Base worker : m_sequence)
			{
				if( worker.isEnsembleSource() )
					return true;
			}
			return false;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
		return false;
	}

	/**
	 * Appends and connects the worker without the source checks, selection, pick plane,
	 * input-sequence flag, message or dirty flag that add applies.
	 */
	protected void addBasic(EnsembleWorker_Base worker) {
		try {
			m_sequence.add(worker);
			worker.SharedData = SharedData;
			worker.addListener(this);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	public void add(EnsembleWorker_Base worker, boolean emitSignal) {
		try {
			add(worker, emitSignal, true);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Ignores null. Shows an error dialog and refuses a source worker in an Interactive sequence
	 * or when a source already exists. A source is inserted at index 0 and selected; any other
	 * worker is appended and selected, and that selection emits SelectedChanged even when
	 * emitSignal is false.
	 */
	public void add(EnsembleWorker_Base worker, boolean emitSignal,boolean connectWorkerListener) 
	{
		try 
		{
			if( worker==null )
				return;
			
			worker.BelongsToInputSequence = this.IsInputSequence;
			
			if( worker.isEnsembleSource() && (m_type == SequenceType.Interactive) )
			{
				JOptionPane.showMessageDialog(null, "Sequence cannot have an ensemble source", "Cannot add worker", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if( worker.isEnsembleSource() && this.hasEnsembleSource() )
			{
				JOptionPane.showMessageDialog(null, "Sequence already has a source", "Cannot add worker", JOptionPane.ERROR_MESSAGE);
				return;
			}
				
			if( worker.isEnsembleSource() && (m_type == SequenceType.Interactive) )
			{
				JOptionPane.showMessageDialog(null, "Sequence cannot have an ensemble source", "Cannot add worker", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// an ensemble source always goes first
			if( worker.isEnsembleSource() )
			{
				// Both branches put the source at index 0, because an empty list's end is index 0.
				if( m_sequence.size()>=1 )
					m_sequence.add(0, worker);
				else
					m_sequence.add(worker);
				this.setSelectedIndex(0);
			}
			else
			{
				m_sequence.add(worker);
				this.setSelectedIndex(this.size()-1);
			}
				
			worker.SharedData = SharedData;
			
			if( connectWorkerListener )
				worker.addListener(this);
			
			worker.setPickPlane(m_pickPlane);
				
			if (emitSignal == true) 
				emit(MessageType.SequenceModified, null);
			
			m_bIsDirty=true;
		} 
		catch (Exception error) 
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Emits SequenceModified and connects this sequence as the worker's listener.
	 */
	public void add(EnsembleWorker_Base worker) {
		try {
			add(worker, true);
			worker.SharedData = SharedData;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Only enabled workers are asked.
	 */
	public boolean requiresTraceTableColumns()
	{
		try
		{
			for(EnsembleWorker_Base worker : this.m_sequence)
			{
				if( worker.WorkerTurnedOn && worker.requiresTraceTableColumns() )
				{
					return true;
				}
			}
			return false;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return false;
	}
	
	/**
	 * Interactive only. Every enabled worker works on the same ensemble object, no output is read
	 * and no message is emitted. The applied flags are reset but not set here, so all three read
	 * false afterwards. Errors are logged and rethrown.
	 */
	public void workInPlace(Ensemble ensemble) throws Exception {
		try {
			if (m_type != SequenceType.Interactive)
				throw new Exception("Type != SequenceType.Interactive");

			SharedData.InputEnsemble = ensemble;

			SharedData.Type = SequenceType.Interactive;

			m_wasLMOApplied = false;
			m_wasDelayTimeModelApplied = false;
			m_wasMoveoutTrendApplied = false;
			
			for(EnsembleWorker_Base worker : m_sequence)
			{
				if (worker.WorkerTurnedOn)
					worker.performWork(ensemble);
			}
		} 
		catch (Exception error) 
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	/**
	 * Chains outputs as in runSequenceInProcessMode, but it stores the caller's ensemble as
	 * InputEnsemble, starts from worker 0 and returns the final ensemble. Errors are logged and
	 * rethrown.
	 */
	public Ensemble work(Ensemble ensemble) throws Exception 
	{
		try {
			if (m_type != SequenceType.Interactive)
				throw new Exception("Type != SequenceType.Interactive");

			SharedData.InputEnsemble = ensemble;

			SharedData.Type = SequenceType.Interactive;

			m_wasLMOApplied = false;
			m_wasDelayTimeModelApplied = false;
			m_wasMoveoutTrendApplied = false;
			
			for(EnsembleWorker_Base worker : m_sequence)
			{
				if (worker.WorkerTurnedOn) 
				{
					worker.performWork(ensemble);

					if (worker.outputValid(0)) {
						ensemble = worker.output(0);
					}
					m_wasLMOApplied = m_wasLMOApplied || worker.uniqueID().equalsIgnoreCase("EnsembleWorker_ApplyLinearMoveout");
					m_wasMoveoutTrendApplied = m_wasMoveoutTrendApplied || worker.uniqueID().equalsIgnoreCase("EnsembleWorker_ApplyMoveoutTrend");
					m_wasDelayTimeModelApplied = m_wasDelayTimeModelApplied || worker.uniqueID().equalsIgnoreCase("EnsembleWorker_DelayTimeShifts");
				}
			}

			emit(MessageType.JustProcessed, null);

			SharedData.OutputEnsemble = ensemble;
			return ensemble;
		} 
		catch (Exception error) 
		{
			ExceptionMonitor.add(error);
			throw error;
		}
	}

	public void setPickPlane (PickPlaneEnum pickPlane)
	{
		try
		{
			m_pickPlane = pickPlane;
			System.out.println("EnsembleWorker_Sequence setPickPlane(): "+pickPlane);
			for(EnsembleWorker_Base worker : this.m_sequence)
				worker.setPickPlane(pickPlane);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * The value is pushed only to workers held now; add does not pass it to later workers.
	 */
	public void setSparseCmpX (double x)
	{
		try
		{
			m_sparseCmpX = x;
			for(EnsembleWorker_Base worker : this.m_sequence)
				worker.setSparseCmpX(x);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public void setSparseCmpY (double y)
	{
		try
		{
			m_sparseCmpY = y;
			for(EnsembleWorker_Base worker : this.m_sequence)
				worker.setSparseCmpY(y);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
