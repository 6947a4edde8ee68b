/*
 * Applies GLI refraction-model time shifts to the traces of an ensemble as one worker in an
 * ensemble pipeline. work() keeps the ensemble and makes sure the current refraction model's GLI
 * model and its sockets are computed. It then looks up header columns in the ensemble dictionary
 * and, for each trace not flagged in two boolean header columns, asks the model for a shift and
 * moves the trace's first-sample coordinate by it. The output methods expose the kept ensemble as
 * the single output, while the editor is an empty vertical layout built on demand. Titles, keys
 * and names all come from the table decoded in the static block.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

// *********************************************************************
// GliTimeShiftWorker implementation class
// *********************************************************************
public class GliTimeShiftWorker extends EnsembleWorker_Base implements
	IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	// Protected instance variables
	protected Ensemble ensemble = null;
	protected float [] shiftValues = null;
	protected LinearLayoutWidget editorLayout;
	protected int undefinedIndex = -9999;
	
	// Private constants
	private static final String [] STRINGS;
	
	// Decodes two encoded blocks; each chunk after the first is preceded by its length
	static {
		// Holds 24 slots and each decoded chunk fills the next one, so together the two blocks
		// must yield at most 24 chunks.
		String[] decodedStrings = new String[24];
		int stringCounter = 0;
		String encodedString = "";
		int encodedLength = encodedString.length();
		int chunkSize = 8;
		int keyByte = 115;
		int index = -1;
		boolean secondBlock = false;
		while (true) {
			index++;
			// The first chunk's length comes from the starting chunkSize, and each later length is
			// the character that follows the previous chunk.
			char[] charChunk = encodedString.substring(index, index + chunkSize).toCharArray();
			for (int j = 0; charChunk.length > j; j++) {
				// Each character is XORed with keyByte combined with a constant picked by j%7, so
				// the mask repeats every seven characters within a chunk.
				charChunk[j] ^= (char) (keyByte ^ (j%7 != 0? j%7 != 1? j%7 != 2? j%7 != 3? j%7 != 4? j%7 != 5? 2 : 5 : 114 : 100 : 19 : 47 : 114));
			}
			decodedStrings[stringCounter++] = new String(charChunk).intern();
			// Trace: index goes from -1 to 0, chunk 0..7 is read, and index becomes 8. charAt(8)
			// gives the next length L, and after index++ the next chunk is read from 9 to 9+L,
			// which skips the length character.
			index += chunkSize;
			if (index < encodedLength) {
				chunkSize = encodedString.charAt(index);
				continue;
			}
			// Once the first block runs out, the same loop runs once more with its own string,
			// first length and key, and stops when the second block ends.
			if (secondBlock)
				break;
			secondBlock = true;
			encodedString = "";
			encodedLength = encodedString.length();
			chunkSize = 4;
			keyByte = 11;
			index = -1;
		}
		STRINGS = decodedStrings;
	}

	// Constructors
	public GliTimeShiftWorker()
	{
		try
		{
			// Set only in this worker; the Messenger registration happens in editorWidget.
			super.hasListeners = true;
			
			super.title = STRINGS[2];
			super.category = STRINGS[3];
			
			super.description = STRINGS[5];
			
			super.enabled = true;
			super.interactive = true;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	// Overridden Methods
	public void handleMessenger(Messenger.Message message, Object sender, Object args) {
	}
	
	public void handleGenericObjectListener(Object sender, Object args) 
	{
	}
	
	@Override
	public String uniqueID() { return STRINGS[20]; }

	// Implementation of java.awt.event.ActionListener 
	@Override
	public void actionPerformed(ActionEvent a)
	{
		try
		{
			// Parameters are refreshed before the broadcast so listeners see the current values;
			// here the refresh returns without storing anything.
			this.getParametersFromWidget();
			this.broadcast(this, STRINGS[23]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	// Implementation of IParameterWidgetListener
	public void handleParameterWidgetChanged(Object sender) { }
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (editorLayout == null)
				return;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void setBoolParameter(boolean b)
	{
		try
		{
			parameters.bool_put(STRINGS[6], b);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorLayout == null)
			{
				// The layout and the Messenger registration happen only on the first call, so
				// later calls return the same layout without registering again.
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				Messenger.singleton().addListener(this);
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		return editorLayout;
	}
	
	// Protected instance methods
	protected void work(Ensemble ensemble) throws Exception
	{
		// The interrupt message is read once here, and both the socket loop and the trace loop
		// test this copy.
		String interruptMessage = WorkerState.interruptMessage();
		try
		{
			this.ensemble = ensemble;
			// For an empty ensemble the method returns early; the ensemble is still stored, so
			// outputValid(0) reports true.
			if (this.ensemble.traceCount() < 1)
				return;
			
			if (!RefractionModel.current().hasModel())
				return;
			
			// Make sure the GLI model has been computed
			GliModel gli = RefractionModel.current().gliModel();
			// The model is computed only once; any failure reaches the outer catch, which marks
			// the worker as failed and keeps the message.
			if (gli.isComputed() == false)
			{
				try
				{
					gli.compute();
				}
				catch(Exception ex) { throw ex; }
			}
			
			// Compute results for all sockets (using the gli model)
			boolean interrupted = false;
			// Socket numbers run from 1 up to and including socketCount.
			for(int indexSocket = 1; indexSocket <= gli.socketCount(); indexSocket++)
			{
				gli.computeSocket(indexSocket);
				
				if (interruptMessage != null)
				{
					interrupted = true;
					break;
				}
			}
			if (!interrupted)
				parameters.bool_get(STRINGS[16], true);
			if (gli == null)
			{
				this.errorMessage = STRINGS[1];
				this.succeeded = false;
				return;
			}
		
			// Header column indexes used below
			int sElevColIndex, sTimeColIndex;
			int rElevColIndex, rTimeColIndex;
			
			// The time column indexes stay -9999 unless the dictionary has the matching entry.
			sElevColIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[22], STRINGS[18]);
			sTimeColIndex = -9999;
			if (this.ensemble.dictionary().containsEntry(STRINGS[14], STRINGS[21]))
				sTimeColIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[14], STRINGS[7]);
			rElevColIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[19], STRINGS[13]);
			rTimeColIndex = -9999;
			if (this.ensemble.dictionary().containsEntry(STRINGS[0], STRINGS[4]))
				rTimeColIndex = this.ensemble.dictionary().getEntryIndex(STRINGS[0], STRINGS[17]);
			// Add two time columns to the ensemble dictionary
			this.ensemble.dictionary().addEntry(STRINGS[8], STRINGS[11], DataType.Double);
			this.ensemble.dictionary().addEntry(STRINGS[12], STRINGS[15], DataType.Double);
			
			// Loop through traces and apply static times
			int tmpTimeShiftRecalc = 0, tmpTimeShiftApplied = 0;
			for (int i = 0; i < this.ensemble.traceCount(); i++) 
			{
				EnsembleTrace trace = this.ensemble.trace(i);				
				
				if (interruptMessage != null)
					return;
				
				// Traces flagged in either header column get no shift
				boolean isIgnored = trace.header().getBool(sElevColIndex) || trace.header().getBool(rElevColIndex);
				
				int sEl = trace.header().getInt(sTimeColIndex);
				int rEl = trace.header().getInt(rTimeColIndex);
				float sShift = 0.0f;
				float rShift = 0.0f;
				if (!isIgnored)
				{
					try
					{
						// The model's value is scaled by 1000, so 0.012 becomes 12.0, and the
						// coordinate then moves by -12.0.
						sShift = 1000.0f * (float)gli.timeShift(sEl, rEl);
						// The shift is applied to the time axis with the opposite sign
						trace.data().addShiftToFirstSampleCoord(-sShift);
					}
					catch(Exception iex) 
					{ 
						// A failure on one trace leaves that trace unshifted, and the loop
						// continues with the next trace.
						sShift = 0.0f;
					}
				}
				
				if (interruptMessage != null)
					return;
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); this.succeeded=false; this.errorMessage=e.getMessage(); }
	}

	// Output provider implementation
	public int outputCount() { return 1; }
	/**
	 * Only index 0 is valid, and only after work() has stored an ensemble.
	 */
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			switch(index)
			{
				case 0: return this.ensemble != null;
				default:return false;
			}
		}
		catch(Exception ex) { throw ex; }
	}
	public String outputName(int index) throws Exception
	{
		try
		{
			switch(index)
			{
				case 0:
					return STRINGS[9];
				default:
					// Any index other than 0 gets a separate fallback name.
					return STRINGS[10];
			}	
		}
		catch(Exception ex) { throw ex; }
	}
	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			switch(index)
			{
				case 0:
					return this.ensemble;
				default:
					return null;
			}
		}
		catch(Exception ex) { throw ex; }
	}
	
	public void reloadEditorWidgetFromParams() {
	}
}
