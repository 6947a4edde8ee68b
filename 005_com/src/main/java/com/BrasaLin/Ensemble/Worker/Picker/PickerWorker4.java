/*
 * Pick-based ensemble worker: it builds a Swing editor whose combo boxes, check boxes and text
 * fields mirror entries in the inherited parameters store, and it writes widget changes back
 * through saveParameters, optionally broadcasting to listeners. The work method applies an
 * optional min-max range filter, pick mutes and an optional fold limit to the input ensemble, then
 * registers the chosen pick for plotting. The editor is built lazily on the first editorWidget
 * call, and saveParameters and getParametersFromWidget return early until then. The updating flag
 * is raised while refreshColumns repopulates the pick combo so that item events fired by that
 * rebuild do not save parameters. All keys and labels come from the static string table through s.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleBuilder;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.Picking.PickSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickerWorker4 
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener,
ItemListener, GenericObjectListener.Listener
{

	// worker outputs
	protected Ensemble ensemble = null;
	protected float[] values = null;
	
	/**
	 * Root editor layout; it stays null until editorWidget first runs, and the save paths treat
	 * null as no editor yet.
	 */
	protected LinearLayoutWidget layout;
	protected JComboBox pickCombo;
	/**
	 * Column names last read from the trace table by refreshColumns.
	 */
	protected ArrayList<String> columnNames;
	protected JTextField valueField;
	protected PickSelectorWidget pickSelector;
	protected JButton refreshButton;
	protected JCheckBox filterCheck;
	protected JComboBox<String> filterCombo;

	protected JCheckBox limitCheck;
	protected JTextField limitField;
	
	protected JButton actionButton;
	protected JCheckBox includeCheck;

    // Filter
	protected JCheckBox filterEnabledCheck;
	protected JTextField filterMinField;
	protected JTextField filterMaxField;
	
	/**
	 * True only while refreshColumns rebuilds pickCombo; itemStateChanged and actionPerformed
	 * return at once while it is set.
	 */
	protected boolean updating;
	protected String label;

	/**
	 * A failure while setting the descriptive members is recorded with ExceptionMonitor, not
	 * thrown, so construction still completes.
	 */
	public PickerWorker4() {
		super();
		
        // init worker state
		updating = false;
		
		// init required worker members
		label = s(40);
        try
        {
        	active = true;
        	category = s(25);
            title = s(29);
            description = s(33);
			selectable = true;		
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}	
	
	@Override
	public String uniqueID() {
		return s(9);
	}
	
    /**
     * Called by parameter editor widgets; it saves all widget values and notifies listeners.
     */
    public void handleParameterWidgetChanged(Object source) {
		try { 
			// visible editor widget changed
			saveParameters(true); 
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
    }

    /**
     * Pulls widget values into parameters without broadcasting.
     */
    @Override
    public void getParametersFromWidget() {
		try { 
			// get layout
			if ( layout == null ) return;
			
			// request from layout to parameters
			saveParameters(false); 
			
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
    }

    @Override
    public boolean hasEditorWidget() {
    	return true;
	}	
    
    @Override
    public JComponent editorWidget() throws Exception {
    	// get current session list
		RefractionContext[] contexts = RefractionPickerWorker.getSessions();
    	
    	try {
    		// create layout on first request
    		if ( layout == null ) {
    			
    			// check context
    			RefractionContext context = RefractionContext.getInstance();
    			boolean contextExists = context.exists();
    			
    			// create layout
    			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
    			
    			// create header
    			String text = s(13);
    		    JLabel label = new JLabel(text);
    		    label.setBorder(BorderFactory.createRaisedBevelBorder());        		
    			
    		    // add pick combo box
    		    pickCombo = new JComboBox();
    		    pickCombo.addItemListener(this);
    			
    		    // add value field
    			double value = parameters.double_get(s(34), 0.0);
    			valueField = new JTextField(Double.toString(value));
    			valueField.addActionListener(this);
    			
    			// add pick selector
    			pickSelector = new PickSelectorWidget();
    			pickSelector.getNotifier().addListener(this);
    			
    			// add filter checkbox
    			filterCheck = new JCheckBox(s(24));
    			filterCheck.addActionListener(this);
    			
    			// add filter combo box
    			filterCombo = new JComboBox<String>();
    			filterCombo.addItem(s(48));
    			// When contexts is null this adds nine entries formatted with i = 1..9, giving ten
    			// in total; otherwise the break stops after i = 1.
    			for ( int i = 1; i < 10; i ++ ) {
    				filterCombo.addItem(String.format(s(1), i));
    				if ( contexts != null )
    					break;
    			}
    			if ( contexts == null ) {
    				// The stored index is clamped to 0..6, so a stored 8 selects entry 6 and a
    				// stored -3 selects entry 0.
    				int index = parameters.int_get(s(6), 0);
    				index = Math.max(index, 0);
    				index = Math.min(index, 6);
    				filterCombo.setSelectedIndex(index);
    				// The listener is attached after setSelectedIndex, so restoring the stored
    				// selection does not trigger a save.
    				filterCombo.addItemListener(this);
    			}
    			boolean enabled = parameters.bool_get(s(39), false);
    			filterCheck.setSelected(enabled);

    			// add limit checkbox and field
    			limitCheck = new JCheckBox(s(17));
    			limitCheck.addActionListener(this);
    			enabled = parameters.bool_get(s(51), false);
    			limitCheck.setSelected(enabled);
    			limitField = new JTextField();
    			limitField.addActionListener(this);
    			limitField.setText(s(31));
    			// When parameters reports a double under s(47), the field shows the double stored
    			// under s(49), or 100.0 if that is absent.
    			if ( parameters.double_exists(s(47)) ) {
    				double limit = parameters.double_get(s(49), 100.0);
    				limitField.setText(Double.toString(limit));
    			}
    			
    			// add input and other components
    			GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
    			int row = 0;
    			grid.addSimple(row, new JLabel(s(53)), pickCombo);
    			// row++ runs after addSimple already used row 0, so the refresh button shares the
    			// pick combo's row in column 2.
    			refreshButton = grid.createButton(s(46), this, row ++, 2);
    			grid.addSimple(row ++, new JLabel(s(27)), pickSelector);
    			grid.addSimple(row ++, new JLabel(s(18)), valueField);
    			boolean include = parameters.bool_get(s(28), true);
    			includeCheck = new JCheckBox(s(44));
    			layout.addComponent(includeCheck, 0);
    			includeCheck.setSelected(include);
    			includeCheck.addActionListener(this);
    			layout.addHorzPair(filterCheck, 0, filterCombo, 10);
				// Dependent controls start enabled only when their check box is ticked;
				// saveParameters repeats this sync on every save.
				filterCombo.setEnabled(filterCheck.isSelected());
    			layout.addHorzPair(limitCheck, 0, limitField, 10);
    			limitField.setEditable(limitCheck.isSelected());
    			limitField.setEnabled(limitCheck.isSelected());
    			
    			// add space
    			layout.createGapLabel(20);
    			
    			// add filter container
    			grid = layout.createGridLayoutWidget(
    				0, s(21), 0);
    			row = 0;
    			
    			// create filter enabled checkbox
    			filterEnabledCheck = new JCheckBox(s(0));
    			enabled = parameters.bool_get(s(5), false);
    			filterEnabledCheck.setSelected(enabled);
    			grid.addComponent(filterEnabledCheck, row++, 1, 1.0, 10.0); 
    			
    			// create min filter text field
    			filterMinField = new JTextField(parameters.string_get(s(4), ""));
    			
    			// create max filter text field
    			filterMaxField = new JTextField(parameters.string_get(s(11), s(35)));
    			
    			// create filter values grid
    			grid.addSimple(row ++, new JLabel(s(50)), filterMinField);
    			grid.addSimple(row ++, new JLabel(s(8)), filterMaxField);   			
    			
    			// choose button text from context state
    			String  buttonText = "";
    			// The text is s(52) only when a context exists and contexts is null; every other
    			// case uses s(36).
    			if ( contextExists ) {
    				
    				buttonText = s(52);
    				if ( contexts != null ) 
    					buttonText = s(36);
    				
    			} else {
    				
    				buttonText = s(36);
    			}			

    			// add action button
    			actionButton = layout.createButton( buttonText, this, 0);
    			
    			// add stretch to layout
    			layout.addStretch(10);  
    			
    			// decrease font for all components
    			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
    			
    			// update column list
    			refreshColumns();
    		}
    		
    		// return layout
    		return layout;

    	} catch ( Exception ex ) {
			// The exception is recorded and then rethrown, so the caller still sees the failure.
			ExceptionMonitor.add(ex);
			throw ex;
		}
    }

    /**
     * Repopulates pickCombo from the trace table and reselects the column matching the stored pick
     * name, ignoring case; if nothing matches, index 0 is selected.
     */
    protected void refreshColumns() {
    	// get current session list
		RefractionContext[] contexts = RefractionPickerWorker.getSessions();
    	
        // updating is set inside the try but cleared after the catch, so even a failed column read
        // re-enables saves.
        try {
        	// disable param updates
        	updating = true;
        	
        	// get current pick name parameter
        	String selected = parameters.string_get(s(15), s(43));
        	
        	// get column names from trace table
			RefractionContext context = RefractionContext.getInstance();
			columnNames = context.getData().traceTable().columns(
				s(38));
			pickCombo.removeAllItems();
			
			// add column names to combo box
			int index = 0;
			for ( String column: columnNames ) {
				pickCombo.addItem(column);
				// When a session list is present, only the first column is added and no selection
				// is set.
				if ( contexts != null )
					break;
				// index keeps the position of the last match; for columns A, B, b and a stored
				// name b, both B and b match, so index ends at 2.
				if ( column.equalsIgnoreCase(selected) )
					index = pickCombo.getItemCount() - 1;
			}
			
			// select matching column
			if ( contexts == null )
				pickCombo.setSelectedIndex(index);
			
        } catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}

		// enable param updates
		updating = false;
    }
    
    /**
     * Handles notices from the pick selector only; it broadcasts once the session has loaded and
     * ignores every other source.
     */
    public void handleGenericObjectListener(
		Object source,
		Object object)
    {
		try {
			// handle supported objects
			if ( source == pickSelector ) {
				
				// do nothing if session not loaded
				if ( !RefractionSession.getInstance().loaded )
					return;
				
				// send broadcast
				broadcast(
					this,
					s(45));
			}
			
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}		
    }
     
    /**
     * Sets one boolean parameter to true without touching any widget.
     */
    public void enableFlag() {
		try { 
			parameters.bool_put(s(12), true);
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}
    
    /**
     * Copies every editor widget into parameters and keeps the enabled state of the filter combo
     * and limit field in step with their check boxes; notify decides whether listeners get a
     * broadcast. Failures are recorded and not rethrown.
     */
    protected void saveParameters(boolean notify) {
		try {
			// get layout
			if ( layout == null ) return;
			
			// save selected index
			String value = pickCombo.getSelectedItem().toString();
			parameters.string_put(s(37), value );
			
			// process value field
			double pick = Tools_Widget.extractDouble(valueField, 0.0, -200000.0, 200000.0);
			// work reads this key back as the pick value passed to the mutes and the fold limit.
			parameters.double_put(s(2), pick);
	    	
	    	// save checkbox state
			parameters.bool_put(s(14), includeCheck.isSelected());
	    	parameters.bool_put(s(19), filterCheck.isSelected());
	    	// work reads this index back as the filter-across-picks index.
	    	parameters.int_put(s(54), filterCombo.getSelectedIndex());
	    	filterCombo.setEnabled(filterCheck.isSelected());
	    	
	    	// process limit field
			double limit = Tools_Widget.extractDouble(limitField, 100.0, 0.0, 200000.0);

			// Failures here go through passThrough to the outer catch, so they are recorded once
			// and the broadcast is skipped.
			try {
				parameters.bool_put(s(16), limitCheck.isSelected());
		    	parameters.double_put(s(49), limit);
		    	limitField.setEditable(limitCheck.isSelected());
		    	limitField.setEnabled(limitCheck.isSelected());
				// These three values are read by work only when the settings report a range filter
				// as available.
				parameters.bool_put(s(41), filterEnabledCheck.isSelected());
				parameters.double_put(s(23), Tools_Widget.extractDouble(filterMinField, 0.0, 0.0, 1E06));
				parameters.double_put(s(26), Tools_Widget.extractDouble(filterMaxField, 0.0, 0.0, 1E06));

				// optionally notify listeners
				if ( notify ) {				
					broadcast(
						this, 
						s(30));
	    		}

			} catch ( Exception e2 ) {
				throw passThrough(e2);
			}
			
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}    	
	}

    /**
     * Returns the stored pick name with s(43) as the default, or an empty string on failure.
     */
    @Override
    public String getColumnName() {
		try { 
			return parameters.string_get(s(15), s(43) );
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
			return "";
		}    	
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		try { 
			// ignore if updating
	    	if ( updating ) return;
	    	
			saveParameters(true); 

		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Routes button and field events: refresh rebuilds the columns, the action button broadcasts,
	 * and any other source saves with notification.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try { 
	    	// ignore if updating
	    	if ( updating ) return;
	    	
			// check source
	    	if ( e.getSource() == refreshButton ) { 
	    		
	    		// refresh column names in pick combo box
	    		refreshColumns();
	    		
	    	} else { 
	    	
		    	if ( actionButton == e.getSource() ) {
		    		
		    		// send broadcast
		    		broadcast( 
		    			this,
		    			s(42));
		    		
		    	} else {
		    		saveParameters(true); 
		    	}
	    	}
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
		}
	}
    
	/**
	 * Modifies input in place and keeps it as the single output, applying in order the optional
	 * range filter, pick mutes, the optional fold limit and pick plot registration. An error sets
	 * workSuccess to false and stores the exception message.
	 */
	protected void work(Ensemble input) throws Exception {
		try {
			// Get current filter parameters
			boolean lastFilter = false;
	    	double lastMin = 0;
	    	// These defaults apply only when no range filter is available, and lastFilter then
	    	// stays false, so they never reach input.filter.
	    	double lastMax = 100000;
	    	if ( settings.rangeFilterAvailable ) {
	    		
	    		// get min-max values
		    	lastFilter = parameters.bool_get(s(41), false);
		    	lastMin = parameters.double_get(s(23), 0);
		    	lastMax = parameters.double_get(s(26), 0);

		    	// do min-max
		    	try {
					if ( lastFilter )
						input.filter(
							s(32),
							s(20),
							lastMin,
							lastMax);

		    	} catch ( Exception e2 ) {
		    		throw passThrough(e2);
		    	}
	    	}

	    	// check if context exists
			RefractionContext context = RefractionContext.getInstance();
			boolean contextExists = context.exists();
	    	
			// keep ensemble
			this.ensemble = input;
			
			// get parameters
			double pickValue = parameters.double_get(s(2), 0);
			String pickName = parameters.string_get(s(15), s(3) );
			parameters.bool_get(s(22), false);
			boolean filterAcrossPicks = parameters.bool_get(s(19), false);
			int filterAcrossPickIndex = parameters.int_get(s(54), 0);
			boolean includeTracesWithoutPicks = parameters.bool_get(s(14), true);

			// apply pick mutes
			RefractionModel model = RefractionSession.getInstance().getModel();
			EnsembleBuilder.applyPickMutes(
				input, 
				pickName, 
				model,
				(float)pickValue, 
				filterAcrossPicks,
				filterAcrossPickIndex, 
				includeTracesWithoutPicks);

			// apply fold limit
			boolean limitEnabled = parameters.bool_get(
				s(16), false);
			if ( limitEnabled ) {
				double maxFoldAllowed = parameters.double_get(
					s(49), 100.0);
				
				// The limit is applied after the mutes and uses the same pick name and pick value.
				EnsembleBuilder.applyFoldLimit( 
					input, 
					pickName, 
					(float)pickValue,
					(float)maxFoldAllowed);
			}
			
			try {
				// register required pick
				input.pickPlotData().addRequiredPick(pickName);
				
				// check if context exists
				if ( !contextExists ) {
						
					// register pick plot on the fly
					input.pickPlotData().add(
						pickName, 
						Color.red, 
						9,
						Java2D_PointSymbol.FilledOval);
				}
				
			} catch ( Exception e2 ) {
				throw passThrough(e2);
			}

        	// set status success message
        	hasStatus = true;
        	// On success the status line shows the pick name that was used.
        	statusText = pickName;
			
		} catch ( Exception ex ) {
			ExceptionMonitor.add(ex);
        	workSuccess = false;
        	workMessage = ex.getMessage();
		}
	}	
	
	public int outputCount() {
		return 1;
	}
	
	/**
	 * Only index 0 is valid, and only after work has stored an ensemble.
	 */
	public boolean outputValid(int index) throws Exception {
		try {
			// check index
			if ( index != 0 ) return false;

			// check ensemble
			return ensemble != null; 
		} catch ( Exception ex ) {
			throw passThrough(ex); 
		}
	}
	
	public String outputName(int index) throws Exception {
		try {
			// check index
			if ( index == 0 )
				return s(10);
			
		} catch ( Exception ex ) {
			throw passThrough(ex);
		}

		// Any index other than 0 gets the name s(7).
		return s(7);
	}
	
	@Override
	public Ensemble output(int index) throws Exception {
		try {
			// check index
			if ( index == 0 )
				return ensemble;
			
		} catch ( Exception ex ) {
			throw passThrough(ex);
		}

		// Any index other than 0 yields null.
		return null; 
	}

	public void reloadEditorWidgetFromParams() {
		// do nothing 
	}	

    /**
     * Filled once by the static initializer; s returns its entries by index.
     */
    private final static String[] strings;
    
    // decodes the encoded string table in two parts
    static {
        // The table is built in two passes, each over its own data string with its own first chunk
        // length and key; each chunk becomes one interned entry.
        String[] decoded = new String[55];
        int decodedIndex = 0;
        String data = "";
        int length = data.length();
        int chunkLength = 19;
        int key = 75;
        boolean secondPart = false;
        int position = -1;
        while ( true ) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for ( int j = 0; j < chars.length; j++ ) {
                int mask;
                // The mask cycles every seven characters within a chunk, so positions 0 and 7
                // share mask 41.
                switch ( j % 7 ) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 55;
                    break;
                case 4:
                    mask = 12;
                    break;
                case 5:
                    mask = 89;
                    break;
                default:
                    mask = 85;
                    break;
                }
                // Each character is XORed with key XOR mask; in the first pass, position 0 uses 75
                // ^ 41 = 98.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[decodedIndex++] = new String(chars).intern();
            position += chunkLength;
            if ( position < length ) {
                // The character right after a chunk is read as the next chunk's length, and the
                // pre-increment at the top of the loop steps past it.
                chunkLength = data.charAt(position);
                continue;
            }
            // The loop ends only after the second pass has consumed its data.
            if ( secondPart )
                break;
            data = "";
            length = data.length();
            // Switches to the second data string with first chunk length 16 and key 76.
            chunkLength = 16;
            position = -1;
            key = 76;
            secondPart = true;
        }

        strings = decoded;
    }

    private static String s(int index)
    {
        return strings[index];
    }
	
    /**
     * Returns the same exception, so callers can write throw passThrough(e) and rethrow the
     * original unchanged.
     */
    private static Exception passThrough(Exception exception)
    {
        return exception;
    }
    
}
