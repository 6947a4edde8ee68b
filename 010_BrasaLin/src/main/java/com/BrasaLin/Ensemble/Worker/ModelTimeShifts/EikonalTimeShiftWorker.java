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
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.Eikonal2D.EikonalModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EikonalTimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener,
        ActionListener, GenericObjectListener.Listener, Messenger.Listener {
	//	class data
	private final static String[] strings;
	//	internal data
	protected Ensemble ensemble = null;
	protected float[] floatBuffer = null;
	//	interface items
	protected LinearLayoutWidget layout;
	protected ComboStringListWrapper directoryCombo;
	protected JButton button;

	//	eikonal
	protected EikonalModel eikonal;
	protected boolean ignoreEvents = true; // ignore processing events during initialization
	protected int shotIndex =  -9999;

	static {
		String[] decoded = new String[ 27 ];
		int count = decodeStrings ( "", '\u0019', 107, decoded, 0 );
		decodeStrings ( "", '\u0007', 105, decoded, count );
		strings = decoded;
	}

	/**
	 *	Decode the length-prefixed chunks of an encoded string into target, starting at count.
	 *	Returns the number of entries filled afterwards.
	 */
	private static int decodeStrings ( String encoded, int firstLength, int key, String[] target, int count ) {
		int length = encoded.length ( );
		int chunkLength = firstLength;
		int position = -1;
		while ( true ) {
			position ++;
			char[] chars = encoded.substring ( position, position + chunkLength ).toCharArray ( );
			for ( int index = 0; index < chars.length; index ++ ) {
				int mask;
				switch ( index % 7 ) {
					case 0:
						mask = 110;
						break;
					case 1:
						mask = 88;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 71;
						break;
					case 4:
						mask = 31;
						break;
					case 5:
						mask = 39;
						break;
					default:
						mask = 2;
						break;
				}
				chars[ index ] = ( char ) ( chars[ index ] ^ ( key ^ mask ) );
			}
			target[ count ++ ] = new String ( chars ).intern ( );
			if ( ( position += chunkLength ) >= length ) return count;
			chunkLength = encoded.charAt ( position );
		}
	}

	/**
	 * Class Constructor
	 */
	public EikonalTimeShiftWorker ( ) {
		try {
			m_workFlag = true;
			//	component specific
			m_helpURL = strings[ 20 ];
			m_descriptionTitle = strings[ 23 ];
			m_description = strings[ 3 ];
			m_requiresEditorWidgetFlag = true;
			m_requiresHelpFlag = true;
		} catch ( Exception z ) {
			ExceptionMonitor.add( z );
		}
	}

	public void handleMessenger ( Messenger.Message message, Object sender, Object context ) { }

	/**
	 *	Handle events from listener.
	 */
	public void handleGenericObjectListener ( Object sender, Object context ) {
		try {
			if ( sender == directoryCombo ) {
				if ( ! ignoreEvents ) {
					String directory = directoryCombo.getSelectedString ( );
					parameters.string_put ( strings[ 21 ], directory );
					loadModel ( );
					broadcast ( this, strings[ 9 ] );
				}
			}
		} catch ( Exception z ) {
			ExceptionMonitor.add ( z );
		}
	}

	public String uniqueID ( ) {
		return ( strings[ 13 ] );
	}

	protected void refreshDirectories ( ) {
		try {
			//	ignore combo events while the list is rebuilt
			ignoreEvents = true;
			//	get model store directory 
			RefractionModel model = RefractionModel.instance ( );
			String directory = model.storagePath ( strings[ 10 ] );
			//	get list of subdirectories
			ArrayList < String > directories = Tools_FileSystem.subdirectories ( directory, false );
			directoryCombo.setStringArray ( directories );
			//	select current directory
			String current = parameters.string_get ( strings[ 21 ], "" );
			if ( current.length ( ) > 1 ) {
				directoryCombo.setPreferredSelected ( current );
			}
			if ( directoryCombo.getItemCount ( ) >= 1 ) {
				if ( eikonal == null ) {
					current = directoryCombo.getSelectedString ( );
					parameters.string_put ( strings[ 21 ], current );
					loadModel ( );
					broadcast ( this, strings[ 8 ] );
				}
			}
			ignoreEvents = false;
		} catch ( Exception z ) {
			ExceptionMonitor.add ( z );
		}
	}

	protected void loadModel ( ) {
		try {
			eikonal = null;
			shotIndex = -9999;
			String directory = parameters.string_get ( strings[ 21 ], "" );
			if ( directory.length ( ) < 1 ) return;
			eikonal = new EikonalModel ( directory );
			if ( ! eikonal.load ( ) ) eikonal = null;
		} catch ( Exception z ) {
			ExceptionMonitor.add ( z );
		}
	}

	public void actionPerformed ( ActionEvent event ) {
		try {
			refreshDirectories ( );
		} catch ( Exception z ) {
			ExceptionMonitor.add ( z );
		}
	}

	public void handleParameterWidgetChanged ( Object sender ) { }

	public void getParametersFromWidget ( ) {
		try {
			if ( layout == null ) return;
			if ( directoryCombo.getItemCount ( ) < 1 ) return;
			String name = directoryCombo.getSelectedString ( );
			parameters.string_put ( strings[ 12 ], name );
		} catch ( Exception z ) {
			ExceptionMonitor.add ( z );
			return;
		}
	}

	public boolean hasEditorWidget ( ) {
		return ( true );
	}

	public JComponent editorWidget ( ) throws Exception {
		try {
			if ( layout == null ) {
				//	create base layout manager
				layout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );
				//	== directory
				directoryCombo = new ComboStringListWrapper ( );
				directoryCombo.listener ( ).addListener ( this );
				JLabel label;
				label = new JLabel ( strings[ 17 ] );
				layout.addComponent ( label, 0 );
				layout.createGapLabel ( 15 );
				layout.addComponent ( directoryCombo, 0 );
				button = layout.createButton ( strings[ 4 ], this, 0 );
				//	add stretch
				layout.addStretch ( 10 );
				//	select directory from list of directories
				refreshDirectories ( );
				//	load eikonal model from directory selection
				loadModel ( );
				//	register for message broadcasts
				Messenger.singleton ( ).addListener ( this );
			}
			return ( layout );
		} catch ( Exception z ) {
			ExceptionMonitor.add ( z );
			throw z;
		}
	}

	protected void work ( Ensemble ensembleInput ) throws Exception {
		int k;
		double storedwaterDepth, storedWaterVelocity, storedLayerThickness;
		double sourceDepth, receiverDepth, offset;
		double y;
		float timeShift;
		int storedIndex;
		int [ ] sI;
		int rI;
		int [ ] gI;
		EnsembleHeaderDictionary dictionary;
		EnsembleTrace trace;
		String blockReason = ProcessingGate.blockReason ( );

		try {
			ensemble = ensembleInput;
			//	validate input ensemble has traces
			if ( ensemble.traceCount ( ) < 1 ) return;
			//	validate refraction model
			if (!RefractionModel.instance ( ).isReady() )return;
			//	validate eikonal workspace exists
			if ( eikonal == null ) loadModel ( );
			if ( eikonal == null ) {
				error = strings[ 0 ];
				valid = false;
				return;
			}
			//	validate ensemble is a shot ensemble
			k = Tools_Ensemble.isShotEnsemble ( ensembleInput );
			if ( k < 0 ) {
				error = strings[ 15 ];
				valid = false;
				return;
			}
			//	look up header indices
			dictionary = ensemble.dictionary ( );
			storedIndex = dictionary.getEntryIndex ( strings[ 6 ], strings[ 16 ] );
			//	source header
			sI = new int[ 3 ];
			sI[ 0 ] = ensemble.dictionary ( ).getEntryIndex ( strings[ 19 ], strings[ 2 ] );
			sI[ 1 ] = ensemble.dictionary ( ).getEntryIndex ( strings[ 19 ], strings[ 18 ] );
			if ( ensemble.dictionary ( ).containsEntry ( strings[ 19 ], strings[ 5 ] ) ) {
				sI[ 2 ] = ensemble.dictionary ( ).getEntryIndex ( strings[ 19 ], strings[ 22 ] );
			} else sI[ 2 ] = -9999;
			//	receiver header
			rI = ensemble.dictionary ( ).getEntryIndex ( strings[ 24 ], strings[ 25 ] );
			//	geometry header
			gI = new int[ 2 ];
			gI[ 0 ] = ensemble.dictionary ( ).getEntryIndex ( strings[ 1 ], strings[ 11 ] );
			gI[ 1 ] = ensemble.dictionary ( ).getEntryIndex ( strings[ 1 ], strings[ 7 ] );

			//	get values from first trace
			storedwaterDepth = ensemble.trace ( 0 ).header ().getDouble ( storedIndex );
			storedWaterVelocity = ensemble.trace ( 0 ).header ( ).getDouble ( sI[ 0 ] );
			storedLayerThickness = ensemble.trace ( 0 ).header ( ).getDouble ( sI[ 1 ] );
			y = 0.0;
			if ( sI[ 2 ] >= 0 )  y = ensemble.trace ( 0 ).header ( ).getDouble ( sI[ 2 ] );
			//	get maximum offset
			offset = Tools_Ensemble.maximumOffset ( ensemble );
			//	pass first trace values and maximum offset to the model
			eikonal.prepare ( -9999, storedwaterDepth, storedWaterVelocity, storedLayerThickness, y, offset );
			if ( k != shotIndex ) shotIndex = k;
			//	process each trace
			k = 0;
			do {
				if ( k >= ensemble.traceCount ( ) ) return;
				//	get trace
				trace = ensemble.trace ( k );
				//	get trace values
				sourceDepth = trace.header ( ).getDouble ( rI );
				receiverDepth = trace.header ( ).getDouble ( gI[ 0 ] );
				offset = trace.header ( ).getDouble ( gI[ 1 ] );
				//	calculate time shift
				timeShift = eikonal.timeShift ( -9999, sourceDepth, receiverDepth, offset );
				//	apply time shift to current trace
				if ( blockReason != null ) return;
				if ( timeShift < 20000.0f ) trace.data ( ).addShiftToFirstSampleCoord ( - timeShift );
				k ++;
			} while ( blockReason == null );
			//	update counter
			int count = RefractionModel.workCount ( );
			count ++;
			RefractionModel.setWorkCount ( count );
		} catch ( Exception z ) {
			ExceptionMonitor.add ( z );
			valid = false;
			error = z.getMessage ( );
		}
	}

	//	override default implementation since our processing will generate one output
	public int outputCount ( ) {
		return ( 1 );
	}

	public boolean outputValid ( int index ) throws Exception {
		if ( index != 0 ) return false;
		if ( ensemble == null ) return false;
		return ( true );
	}

	public String outputName ( int index ) throws Exception {
		if ( index == 0 ) {
			return strings[ 14 ];
		}
		return ( strings[ 26 ] );
	}

	public Ensemble output ( int index ) throws Exception {
		if ( index == 0 ) {
			return ensemble;
		}
		return null;
	}

	public void reloadEditorWidgetFromParams ( ) { }
}
