/*
 * A picker that tags an ensemble with a peak, trough or no-event pick at a threshold, then passes
 * that same ensemble on as its only output. The editor panel holds a threshold slider and an
 * event-type combo. Changes from either go through saveParameters, which writes both values into
 * topStatusPanel and broadcasts an update. work later reads those same two keys back, checks the
 * ensemble dictionary for a required entry and calls EnsembleEvents.setEvent. The send button
 * broadcasts a separate message instead of saving.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleEvents;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PeakTroughPicker extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener, ItemListener
{
	protected Ensemble pickedEnsemble = null;
	protected float[] samples = null;
	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JComboBox<String> eventCombo;
	protected JButton sendButton;
	protected String title;
	private static final String[] strings;

	// Decodes the string table: two encoded blocks of length-prefixed chunks, each XOR-ed with its own key.
	static
	{
		// Filled in order, one slot per decoded chunk; the rest of the class reads indices 0 to
		// 21.
		String[] decoded = new String[22];
		int index = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 5;
		int key = 2;
		// Starts one before the block because each pass increments pos before cutting the chunk;
		// this skips the length character that precedes every later chunk.
		int pos = -1;
		boolean lastBlock = false;
		while ( true ) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for ( int i = 0; i < chars.length; i++ ) {
				int mask;
				// The mask repeats every seven characters within a chunk and is combined with the
				// current block's key, so the same character decodes differently by position and
				// by block.
				switch ( i % 7 ) {
					case 0: mask = 93; break;
					case 1: mask = 33; break;
					case 2: mask = 66; break;
					case 3: mask = 84; break;
					case 4: mask = 111; break;
					case 5: mask = 46; break;
					default: mask = 118; break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Interning makes equal decoded strings share one instance.
			decoded[index++] = new String(chars).intern();
			pos += chunkLength;
			// While the block has data left, the character at pos gives the length of the next
			// chunk.
			if ( pos < dataLength ) {
				chunkLength = data.charAt(pos);
				continue;
			}
			// After the first block runs out, the loop switches to the second block with its own
			// key and starting chunk length, and stops when that block runs out.
			if ( lastBlock ) break;
			data = "";
			dataLength = data.length();
			chunkLength = 8;
			key = 116;
			pos = -1;
			lastBlock = true;
		}
		strings = decoded;
	}

	public PeakTroughPicker()
	{

		title = strings[16];

		// Sets inherited display flags and labels; any failure is logged and construction still
		// completes.
		try {
			overlayPaintable = true;
			outputLabel = strings[14];
			EchoPanel = strings[3];
			pickX = strings[17];
			resetButton = true;
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); }
	}


	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* Returns a unique id
 	*
 	*/
	@Override
	public String uniqueID()
	{
		return strings[13];
	}

	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* Called when a widget custom to this search has changed.
 	*
 	*/
	public void handleParameterWidgetChanged( Object parameterWidget )
	{
		try {
			saveParameters( true );
		}
		catch ( Exception exception ) { ExceptionMonitor.add(exception); }
	}


	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* TParameterWidgetListener: Tear off parameters widget to get new params from it.
 	*
 	*/
	@Override
	public void getParametersFromWidget()
	{
		try {
			// Until editorWidget has built the panel, slider and eventCombo are null, so there is
			// nothing to read.
			if ( layout == null ) return;
			saveParameters( false );
		}
		catch ( Exception exception ) { ExceptionMonitor.add(exception); }
	}

	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* Returns true.
 	*
 	*/
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}



	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* Create the widget for editing on control panel
 	*
 	*/
	@Override
	public JComponent editorWidget() throws Exception
	{
		// st is read before the try; a non-null cache only changes the button label, and only when
		// a project is loaded.
		String [] st = statusLabel.getStringsCache(); try {
			// The panel is built once and cached; later calls return the same instance.
			if ( layout == null ) {
				RefractionProject rp = RefractionProject.getInstance();
				boolean project_loaded = rp.isReady();

				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				JLabel labelEventType = new JLabel(strings[8]);
				labelEventType.setBorder( BorderFactory.createRaisedBevelBorder() );
				layout.addComponent(labelEventType, 0);

				// Initial values come from keys strings[0] and strings[15], defaulting to Peak and
				// 0.
				String event_name = topStatusPanel.string_get(strings[0], EventType.Peak.name());
				double event_threshold = topStatusPanel.double_get(strings[15], 0);
				slider = new SliderWidget( this, null, strings[6],0, event_threshold, -200, 200);
				slider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont( slider, -1, null, true);
				layout.addComponent(slider, 0);

				eventCombo = new JComboBox<>();
				eventCombo.addItem(EventType.Peak.name());
				eventCombo.addItem(EventType.Trough.name());
				eventCombo.addItem(EventType.NoEvent.name());
				{
					// Matching ignores case; a stored "trough" selects index 1, and any
					// unrecognised name selects NoEvent at index 2.
					if(event_name.equalsIgnoreCase(EventType.Peak.name())) eventCombo.setSelectedIndex( 0 );
					else if(event_name.equalsIgnoreCase(EventType.Trough.name())) eventCombo.setSelectedIndex( 1 );
					else eventCombo.setSelectedIndex( 2 );
				};
				// The listener is attached after the initial selection, so presetting the combo
				// does not fire saveParameters.
				eventCombo.addItemListener(this);

				GridLayoutWidget gridLayoutWidget4 = layout.createGridLayoutWidget(3, 0);
				{
					gridLayoutWidget4.addSimple(0, new JLabel(strings[10]), eventCombo );
				}

				int gap_pixels = 20;
				layout.createGapLabel(gap_pixels);

				String button_text = "";
				if ( project_loaded ) button_text = st!= null ? strings[4] : strings[18];
				else button_text = strings[18];
				// The picker is the button's ActionListener; actionPerformed tells this button
				// apart by event source.
				sendButton = layout.createButton(button_text, this, 0);

				layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont( layout, -2, null, true);
			}
			return layout;
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); throw e; }
	}


	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* Reset
 	*
 	*/
	public void reset() {}

//------------------------------------------------------------------------------------------------
/**
 *
 * Reloads the editor widget from the parameters.
 *
 */
	public void reloadEditorWidgetFromParams()
	{

	}


	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* save parameters
 	*
 	*/
	protected void saveParameters( boolean update )
	{
		try {
			// Requires editorWidget to have run first: with a null slider or combo the exception
			// is logged and nothing is stored or broadcast.
			topStatusPanel.double_put(strings[9], slider.getDoubleValue());
			topStatusPanel.string_put(strings[10], (String)eventCombo.getSelectedItem());

			// With update false, as from getParametersFromWidget, the values are stored without
			// notifying anyone.
			if ( update ) broadcast(this, strings[1]);
		}
		catch ( Exception exception ) { ExceptionMonitor.add(exception); }
	}


	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* getColumnName
 	*
 	*/
	@Override
	public String getColumnName()
	{
		try {
			// Prefix plus the stored value; an empty string is returned if the lookup fails.
			return strings[21] + topStatusPanel.string_get(strings[7], "");
		}
		catch ( Exception e ) { ExceptionMonitor.add(e); return ""; }
	}


  //----------------------------------------------------------------------------------------------------
  /**
 	*
 	*
 	* ItemListener::itemStateChanged
 	*
 	*/
  	@Override
	public void itemStateChanged( ItemEvent itemEvent )
	{
		try {
			saveParameters( true );
		}
		catch( Exception exception ) { ExceptionMonitor.add(exception); }
	}


  //----------------------------------------------------------------------------------------------------
  /**
 	*
 	* ActionListener:: Called on user selection of button.
 	*
 	*/
	@Override
	public void actionPerformed( ActionEvent event )
	{
		try {
			// The send button only broadcasts its own message; any other action source saves the
			// parameters and broadcasts an update.
			if ( sendButton == event.getSource() ) broadcast(this, strings[5] );
			else saveParameters( true );
		}
		catch( Exception e ) { ExceptionMonitor.add(e); }
	}


	//----------------------------------------------------------------------------------------------------
	/**
 	*
 	* Work. Get parameters and create the event.
 	*
 	*/
	protected void work( Ensemble ensemble ) throws Exception
	{
		String [] st = statusLabel.getStringsCache(); try {
			RefractionProject rp = RefractionProject.getInstance();
			rp.isReady();

			// Stored before the dictionary check, so outputValid and output still return this
			// ensemble even when it is rejected below.
			pickedEnsemble = ensemble;

			double threshold = topStatusPanel.double_get(strings[9], 0);
			String event_type_string = topStatusPanel.string_get(strings[10], EventType.Peak.name());

			// If the entry is missing, the picker marks itself non-interactive, sets
			// backgroundColor and returns without setting an event.
			if ( !pickedEnsemble.dictionary().containsEntry(
						 strings[12],
						 strings[20] ))
				{
				isInteractive = false;
				backgroundColor = strings[2];
				return;
			}

			// Any stored name other than Trough or NoEvent, in any case, yields Peak, whereas the
			// combo maps unknown names to NoEvent.
			EventType eventType = EventType.Peak;
			if(event_type_string.equalsIgnoreCase(EventType.Trough.name()))
			{
				eventType = EventType.Trough;
			} else if(event_type_string.equalsIgnoreCase(EventType.NoEvent.name()))
			{
				eventType = EventType.NoEvent;
			}

			// The threshold is narrowed from double to float here.
			EnsembleEvents.setEvent(ensemble, eventType ,(float) threshold );
		}
		catch( Exception e ) { ExceptionMonitor.add(e); isInteractive = false; backgroundColor = e.getMessage(); }
	}

	/**
	 * Exactly one output, at index 0.
	 */
	public int outputCount() { return 1; }

	public boolean outputValid(int output) throws Exception
	{
		// Valid only once work has stored an ensemble.
		return( output == 0 && this.pickedEnsemble != null );
	}

	/**
	 * Index 0 gets its own name; every other index shares a second name.
	 */
	public String outputName(int output) throws Exception { return( output == 0? strings[19] : strings[11] ); }

	@Override
	public Ensemble output(int output) throws Exception {
			// Passes through the same ensemble work received; other indices give null.
			return(output == 0? pickedEnsemble : null);
	}
}
