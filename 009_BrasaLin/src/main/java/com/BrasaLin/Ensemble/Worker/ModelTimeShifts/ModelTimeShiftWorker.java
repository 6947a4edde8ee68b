/*
 * Shifts every trace of a shot ensemble earlier in time by the travel time that a loaded
 * EikonalModel predicts from the shot to each receiver. The editor widget lists the subdirectories
 * of a project folder in a combo box. The chosen name is stored in topStatusPanel, and loadModel
 * reads it there to build and load the model. work reads source and receiver coordinates from the
 * trace headers, prepares the model for the shot and subtracts each travel time from the trace's
 * first-sample coordinate. The shifted ensemble is then exposed as the single output. The
 * suppressEvents flag stops combo changes from reloading the model while the list is being
 * rebuilt.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Eikonal2D.EikonalModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The worker is its own listener for combo notifications, action events, parameter-widget changes
 * and Messenger broadcasts, so every callback reaches the fields declared below.
 */
public class ModelTimeShiftWorker
		extends
			EnsembleWorker_Base
		implements
			IParameterWidgetListener,
			ActionListener,
			GenericObjectListener.Listener,
			Messenger.Listener
{

	//  CONSTRUCTOR
	//------------------------------------------------------------------------------
	public ModelTimeShiftWorker()
	{
		super() ;

		// An exception while setting the inherited configuration fields is recorded with
		// ExceptionMonitor rather than thrown, so construction always completes.
		try { //construct

			cursorTracker = true ;

			workerName    =  stringTable[  9] ;
			EchoPanel  =  stringTable[ 19] ;
			pickX      =  stringTable[  4] ;
			resetButton  =  true ;
			velocityField  =  true ;

		} catch (Exception e) { ExceptionMonitor.add(e) ; } }

	//  UNIQUE ID
	//------------------------------------------------------------------------------
	//  each worker has unique ID string to differentiate it from other workers

	@Override
	public String uniqueID() {
		return(stringTable[0]) ; }

	//  SHARED MEMBERS
	//------------------------------------------------------------------------------
	protected Ensemble                               ensemble = null ;
	protected float[]                                timeShifts = null ;
	protected LinearLayoutWidget                     editorLayout ;
	protected ComboStringListWrapper                 directoryCombo ;
	protected JButton                                applyButton ;
	protected EikonalModel                   eikonalModel ;
	/**
	 * Starts true, so combo events that arrive before the first refreshDirectories finishes are
	 * ignored; it stays true if a refresh throws before its last step.
	 */
	protected boolean                           suppressEvents = true ;
	/**
	 * Is -9999 until work has prepared a shot, and is reset to -9999 on every loadModel, so it
	 * marks the shot ensemble the current model was last prepared for.
	 */
	protected int                              shotIndex = -9999 ;

	//  BROADCAST RECEIVER
	//------------------------------------------------------------------------------
	//  no messages are handled

	public void handleMessenger(Messenger.Message message, Object from, Object to) {

	} // handleMessenger

	//  WIDGET CALLBACKS
	//------------------------------------------------------------------------------
	//  our contained widget (associated with editorWidget()) broadcasts this
	//  message when its value changes.

	public void handleParameterWidgetChanged(Object sender) { } // NO-OP

	//  directoryCombo changed
	//------------------------------------------------------------------------------
	public void handleGenericObjectListener(Object sender, Object object) {

		try { // handleGenericObjectListener

			if (sender != directoryCombo) { return ; }
			// Selection changes fired while refreshDirectories repopulates the list are dropped
			// here, so rebuilding the list does not reload the model.
			if (suppressEvents) { return ; }

			String stemName = directoryCombo.getSelectedString() ;
			// The name is stored under the key that loadModel reads, so this must happen before
			// the load.
			topStatusPanel.string_put(stringTable[23], stemName) ;
			loadModel() ;
			broadcast(this, stringTable[ 5]) ;

		} catch(Exception e) { ExceptionMonitor.add(e) ; } }

	//  REFRESH DIRECTORIES button clicked
	//------------------------------------------------------------------------------
	protected void refreshDirectories() {

		try { // refreshDirectories

			suppressEvents = true ;

			RefractionProject project = RefractionProject.getInstance() ;
			String subdirectoryPath = project.projectPath(stringTable[15]) ;
			ArrayList<String> subdirectoryNames = Tools_FileSystem.subdirectories(subdirectoryPath, false) ;
			directoryCombo.setStringArray(subdirectoryNames) ;

			// A remembered selection is reapplied only when it is longer than one character, so
			// the default empty string leaves the combo's own selection.
			String selectedName = topStatusPanel.string_get(stringTable[21], "") ;
			try { if (selectedName.length() > 1)
				{ directoryCombo.setPreferredSelected(selectedName) ; }
			} catch (Exception e) { throw(e) ; }

			// load the selected model only if none is loaded yet
			try { if ((directoryCombo.getItemCount() >= 1)&&(eikonalModel == null)) {
				// The model is loaded here only on the first fill; later refreshes keep the loaded
				// model even when the list changes.
				selectedName = directoryCombo.getSelectedString() ;
				topStatusPanel.string_put(stringTable[23], selectedName) ;
				loadModel() ;
				broadcast(this, stringTable[24]) ; }
			} catch (Exception e) { throw(e) ; }

			// Events are re-enabled only when every step above succeeded.
			suppressEvents = false ;

		} catch (Exception e) { ExceptionMonitor.add(e) ; } }

	//  LOAD MODEL
	//------------------------------------------------------------------------------
	protected void loadModel() {

		try { // loadModel

			// Clearing the model and shotIndex first means that an empty name, a failed load or an
			// exception all leave eikonalModel null, which work reports instead of using an old
			// model.
			eikonalModel = null ;
			shotIndex    = -9999 ;

			String stemName = topStatusPanel.string_get(stringTable[23], "") ;
			if (stemName.length() < 1) { return ; }

			eikonalModel = new EikonalModel(stemName) ;
			// When load() returns false, the partly built model is discarded.
			if (!eikonalModel.load()) { eikonalModel = null ; } // IF

		} catch (Exception e) { ExceptionMonitor.add(e) ; } }

	//  refresh directory list
	//------------------------------------------------------------------------------
	@Override // ActionListener
	public void actionPerformed(ActionEvent anEvent) {

		try { // actionPerformed

			// Any ActionEvent delivered to this worker rescans the project folder and refills the
			// combo.
			refreshDirectories() ;

		} catch (Exception e) { ExceptionMonitor.add(e) ; } }

	//  export parameters (widgets to params)
	//------------------------------------------------------------------------------
	@Override
	public void getParametersFromWidget() {

		try { // getParametersFromWidget

			// Before editorWidget has built the layout the combo does not exist, so nothing is
			// stored; an empty combo also leaves the stored name unchanged.
			if (editorLayout == null)               { return ; }
			if (directoryCombo.getItemCount() < 1) { return ; }

			String stemName = directoryCombo.getSelectedString() ;
			// Only the name is stored; the model is reloaded later, when work finds it null or
			// through the combo callback.
			topStatusPanel.string_put(stringTable[23], stemName) ;

		} catch (Exception e) { ExceptionMonitor.add(e) ; } }

	//  EDITOR WIDGET
	//------------------------------------------------------------------------------
	@Override
	public boolean hasEditorWidget() { return(true) ; }

	@Override
	public JComponent editorWidget() throws Exception {

		try { // editorWidget

			// The layout is built once; later calls return the same instance.
			if (editorLayout == null) {

				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null) ;

				// The combo must exist before refreshDirectories, which fills it.
				directoryCombo = new ComboStringListWrapper() ;
				directoryCombo.listener().addListener(this) ;
				String comboLabel = stringTable[11] ;
				JLabel label = new JLabel(comboLabel) ;
				editorLayout.addComponent(label, 0) ;
				editorLayout.createGapLabel(15) ;
				editorLayout.addComponent(directoryCombo, 0) ;

				applyButton = editorLayout.createButton(stringTable[17], this, 0) ;

				editorLayout.addStretch(10) ;

				refreshDirectories() ;
				// refreshDirectories may already have loaded a model, but loading again here makes
				// the model match the stored name.
				loadModel() ;

				// The Messenger registration happens once, together with the first build.
				Messenger.singleton().addListener(this) ; }

			return(editorLayout) ;

		} catch (Exception e) { ExceptionMonitor.add(e) ; throw(e) ; } }

	//  PROCESS (Ensemble -> Ensemble), sets worker's status
	//------------------------------------------------------------------------------
	protected void work(Ensemble ensemble)  throws Exception {

		// The cancellation flag is read once on entry, and the same value is checked for every
		// trace.
		boolean isCancelled = RefractionTableProvider.isCancelled() ;

		try {

			// The ensemble is kept before any check, so output(0) returns it even when processing
			// stops early.
			this.ensemble = ensemble ;
			if (this.ensemble.traceCount() < 1) { return ; }  //ERROR no traces in ensemble

			RefractionProject project = RefractionProject.getInstance() ;
			if (!project.isReady()) { return ; }

			try { if (eikonalModel == null) { loadModel() ; }
			} catch (Exception e) { throw(e) ; }

			// Without a model the ensemble passes through unshifted, and the message goes into
			// sectionPlot.
			if (eikonalModel == null)
					{ sectionPlot = stringTable[6] ;
						bottomStatusPanel = false ;
						return ; }

			//  need shot

			int ecid = Tools_Ensemble.isShotEnsemble(ensemble) ;
			// A negative id means the ensemble is not a shot gather, so its traces are left
			// unshifted.
			if (ecid < 0) {
				sectionPlot = stringTable[22] ;
				bottomStatusPanel = false ;
				return ; } // ERROR not a shot ensemble

			//  header word indices

			EnsembleHeaderDictionary dictionary = this.ensemble.dictionary() ;

			// Source and receiver coordinate indices are looked up once per call; igzIdx keeps
			// -9999 unless its dictionary entry exists.
			int isx    = dictionary.getEntryIndex(  stringTable[ 3], stringTable[13]) ;
			int isy    = this.ensemble.dictionary().getEntryIndex(  stringTable[ 1], stringTable[25]) ;
			int isz    = this.ensemble.dictionary().getEntryIndex(  stringTable[ 1], stringTable[14]) ;
			int igzIdx = -9999 ;
			if (this.ensemble.dictionary().containsEntry(stringTable[ 1], stringTable[16]))
				{ igzIdx = this.ensemble.dictionary().getEntryIndex(  stringTable[ 1], stringTable[12]) ; }
			int igx    = this.ensemble.dictionary().getEntryIndex(  stringTable[ 2], stringTable[20]) ;
			int igy    = this.ensemble.dictionary().getEntryIndex(  stringTable[26], stringTable[ 7]) ;
			int igz    = this.ensemble.dictionary().getEntryIndex(  stringTable[26], stringTable[10]) ;

			//  prepare model for this shot

			double xshot = this.ensemble.trace(0).header().getDouble(isx) ;
			// Shot coordinates come only from trace 0; zgeo stays 0 when the elevation entry is
			// missing.
			double yshot = this.ensemble.trace(0).header().getDouble(isy) ;
			double zshot = this.ensemble.trace(0).header().getDouble(isz) ;
			double zgeo  = 0 ;
			if (igzIdx >= 0) { zgeo = this.ensemble.trace(0).header().getDouble(igzIdx) ; }
			double maxoff = Tools_Ensemble.maximumOffset(this.ensemble) ;

			try {
				eikonalModel.prepareShot(-9999, xshot, yshot, zshot, zgeo, maxoff) ;
				// shotIndex records the ensemble id only after prepareShot has returned without
				// error.
				if (ecid != shotIndex) { shotIndex = ecid ; }
			} catch (Exception e) { throw(e) ; }

			//  apply shift to each trace

			for (int i = 0; i < this.ensemble.traceCount(); i++) {

				EnsembleTrace trace = this.ensemble.trace(i) ;

				double xgeo = trace.header().getDouble(igx) ;
				double ygeo = trace.header().getDouble(igy) ;
							 // zgeo is overwritten for each trace with that receiver's elevation;
							 // the value read from trace 0 was only for prepareShot.
							 zgeo = trace.header().getDouble(igz) ;

				float shift = eikonalModel.travelTime(-9999, xgeo, ygeo, zgeo) ;

				// Because isCancelled does not change inside work, a true value returns at the
				// first trace before any shift is applied.
				try { if (isCancelled) { return ; }
					// Only times below 20000 are applied. For example, a travel time of 35.5 moves
					// the first-sample coordinate by -35.5, while 20000 or more leaves the trace
					// as it is.
					try { if (shift < 20000)
								{ trace.data().addShiftToFirstSampleCoord(-shift) ; } // IF
					} catch (Exception e) { throw(e) ; }
				} catch (Exception e) { throw(e) ; }

				if (isCancelled) { return ; }
			}
		} catch(Exception e) { ExceptionMonitor.add(e) ;
			// A failure is recorded and its message shown in sectionPlot; traces shifted before
			// the failure keep their shift.
			bottomStatusPanel = false ;
			sectionPlot = e.getMessage() ; } }

	//  OUTPUT INTERFACE
	//------------------------------------------------------------------------------
	public int outputCount() { return(1) ; }

	public boolean outputValid(int index) throws Exception {
		// Only index 0 exists, and it is valid only once work has stored an ensemble.
		try { if (index != 0) { return(false) ; } // IF bad index
			return(ensemble != null) ;
		} catch (Exception e) { throw(e) ; } }

	public String outputName(int index) throws Exception {
		try { if (index == 0)
				{ return(stringTable[18]) ; }
		} catch (Exception e) { throw(e) ; }
			// Any index other than 0 gets a different table entry as its name.
			return(stringTable[ 8]) ; }

	@Override
	public Ensemble output(int index) throws Exception {
		// The output is the same ensemble object that work received, shifted in place.
		try { if (index == 0) { return(ensemble) ; } // IF ensemble
		} catch (Exception e) { throw(e) ; }
		return(null) ; }

	public void reloadEditorWidgetFromParams() { } // NO-OP

	//  STRING KEY TABLE
	//------------------------------------------------------------------------------
	//  encoded string table, decoded once when the class is loaded

	private static final String[] stringTable ;

	static {

		// Holds 27 entries, filled in order from two encoded blocks.
		String[] table         = new String[27] ;
		int      count         = 0 ;
		String   encoded       = "" ;
		int      encodedLength = "".length() ;
		// The first chunk has a fixed length; each later chunk's length is the code of the
		// character just before it.
		int      chunkLength   = 24 ;
		int      position      = -1 ;
		int      key           = 67 ;
		boolean  secondPart    = false ;

		while (true) {

			// The increment skips the length character so the chunk starts just after it; on the
			// first pass it moves position from -1 to 0.
			position++ ;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray() ;

			for (int k = 0; k < chars.length; k++) {
				int mask ;
				// Each character is XORed with key ^ mask, and the mask repeats every seven
				// characters; for example, index 0 in the first block uses 67 ^ 45 = 110.
				switch (k % 7) {
					case 0 :  mask = 45 ; break ;
					case 1 :  mask =  3 ; break ;
					case 2 :  mask = 114 ; break ;
					case 3 :  mask =  7 ; break ;
					case 4 :  mask = 80 ; break ;
					case 5 :  mask = 58 ; break ;
					default : mask = 94 ; break ; }
				chars[k] = (char)(chars[k] ^ (key ^ mask)) ; }

			table[count++] = new String(chars).intern() ;

			// position now points at the length character of the next chunk.
			position += chunkLength ;
			if (position < encodedLength) { chunkLength = encoded.charAt(position) ; continue ; }
			// The loop ends once the second block is used up.
			if (secondPart) { break ; }

			// continue with the second encoded block
			secondPart    = true ;
			encoded       = "" ;
			encodedLength = "".length() ;
			chunkLength   = 8 ;
			position      = -1 ;
			key           = 125 ;
		}

		stringTable = table ;
	}
}
