/*
 * Implements a configurable ensemble worker that edits pick settings in a tabbed Swing editor,
 * keeps them in the inherited parameters store, and applies them to an ensemble in work. The
 * editor is built lazily by editorWidget, and whether the session is new at that moment decides
 * which check boxes and fields exist. Widget events go through saveParameters, which copies widget
 * values into parameters and can broadcast a change. The work method reads those parameters,
 * passes them to PickTools to adjust a named pick, registers that pick for plotting and exposes
 * the ensemble as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.PickTools;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The worker is its own listener: the slider reports through IParameterWidgetListener, and the
 * text fields, check boxes and button report through ActionListener.
 */
public class PickerWorker
    extends EnsembleWorker_Base
    implements IParameterWidgetListener, ActionListener, ItemListener {

    /**
     * Set at the start of work and returned as output 0, so outputValid(0) is true once work has
     * run, even if later steps in work failed.
     */
    protected Ensemble ensemble = null;
    protected float[] samples = null;
    /**
     * Root of the lazily built editor; while it is null, getParametersFromWidget and
     * saveParameters return without touching parameters.
     */
    protected JTabbedPane tabPane;
    protected SliderWidget sliderWidget;
    protected JTextField pickNameField;
    protected JButton actionButton;
    /**
     * This field and the four after it are created only when the session was new at editor build
     * time, so they may stay null and saveParameters checks each before use.
     */
    protected JCheckBox secondaryCheckBox;
    protected JCheckBox enabledCheckBox;
    protected JTextField thresholdField;
    protected JCheckBox rangeCheckBox;
    protected JTextField rangeField;
    protected JCheckBox visibleCheckBox;
    protected JTextField minField;
    protected JTextField maxField;
    /**
     * These three public values are refreshed at the end of saveParameters by reading back from
     * parameters, so they hold the stored values, not the raw field text.
     */
    public boolean visibleFlag = false;
    public double minValue = 0;
    public double maxValue = 0;
    protected String caption;
    /**
     * Filled once by the static initializer; every label, parameter key and broadcast message in
     * the class is an index into this table of 55 slots.
     */
    private static final String[] STRINGS;

    //
    // Decodes the encoded string table in two passes with different keys.
    //
    static {
        // Both passes write into this one array through the shared count, so together they must
        // produce no more than 55 chunks or the store throws.
        String[] decoded = new String[55];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Each chunk is preceded by a character whose value is its length, except the first, whose
        // length is this initial value (10 for the first pass); after a chunk the position lands
        // on the next length character and the loop's increment steps past it. Example: the first
        // chunk spans indexes 0 to 9, pos becomes 10, the char at 10 gives the next length L, and
        // that chunk spans 11 to 10+L.
        char chunkLength = '\n';
        int pos = -1;
        while( true ) {
            pos++;
            decoded[count++] = decode( data.substring( pos, pos + chunkLength ), 118 );
            pos += chunkLength;
            // Stops once the position reaches or passes the end, so the last chunk needs no
            // trailing length character.
            if( pos >= dataLength ) break;
            chunkLength = data.charAt( pos );
        }
        data = "";
        dataLength = data.length();
        // The second pass uses the same length-prefixed layout, with 44 as the first chunk length
        // and 57 as the key.
        chunkLength = ',';
        pos = -1;
        while( true ) {
            pos++;
            decoded[count++] = decode( data.substring( pos, pos + chunkLength ), 57 );
            pos += chunkLength;
            if( pos >= dataLength ) break;
            chunkLength = data.charAt( pos );
        }
        STRINGS = decoded;
    }

    /**
     * Each char is XORed with key^mask, where mask cycles through seven values by index modulo 7,
     * so the same key applied twice restores the input. Example: with key 118 the char at index 8
     * uses mask 19 (8 % 7 = 1), giving 118 ^ 19 = 101. The result is interned, so equal strings
     * share one instance.
     */
    private static String decode( String chunk, int key ) {
        char[] chars = chunk.toCharArray();
        for( int index = 0; index < chars.length; index++ ) {
            int mask;
            switch( index % 7 ) {
            case 0:    mask = 114; break;
            case 1:    mask = 19; break;
            case 2:    mask = 74; break;
            case 3:    mask = 126; break;
            case 4:    mask = 47; break;
            case 5:    mask = 71; break;
            default:   mask = 123; break;
            }
            chars[index] = (char)( chars[index] ^ ( key ^ mask ) );
        }
        return new String( chars ).intern();
    }

    /**
     * Sets the base-class flags and texts; any exception is logged to ExceptionMonitor and not
     * rethrown, so construction does not fail here.
     */
    public PickerWorker() {
        caption = STRINGS[18];
        try {
            configurable = true;
            workerTitle = STRINGS[21];
            workerCategory = STRINGS[40];
            workerDescription = STRINGS[27];
            selectable = true;
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() { return STRINGS[15]; }

    /**
     * Slider changes save and broadcast, the same path as other widget events.
     */
    public void handleParameterWidgetChanged( Object changeKey ) {
        try {
            saveParameters( true );
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if(tabPane == null) return;
            saveParameters( false );
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() { return true; }

    @Override
    public JComponent editorWidget() throws Exception {
        // Read before the try block, so a failure here is not logged to ExceptionMonitor by this
        // method.
        String workerName = editorHost.getEditorKey();
        try {
            if(tabPane == null) {
                RefractionSession session = RefractionSession.getInstance();
                boolean isNewSession = session.isNewSession();
                //
                // Create Editor Widget
                //
                tabPane = new JTabbedPane();
                LinearLayoutWidget tabWidget = LinearLayoutWidget.vert( 3, null);
                tabPane.addTab( STRINGS[3], tabWidget );
                String displayText = STRINGS[31];
                JLabel label = new JLabel( displayText );
                label.setBorder( BorderFactory.createRaisedBevelBorder() );
                tabWidget.addComponent( label, 0 );
                // The slider starts from the stored value or 20, runs from 0.1 to 100, and has its
                // range locked.
                double defaultValue = parameters.double_get( STRINGS[44],
                                                             20. );
                sliderWidget = new SliderWidget( this,
                                                 null, STRINGS[1], 0,
                                                 defaultValue, 0.1, 100.0 );
                sliderWidget.setRangeLocked( true );
                Tools_FontChanger.changeSizeOfFont( sliderWidget, -1, null, true );
                tabWidget.addComponent( sliderWidget, 0 );
                //
                // Pick name
                //
                String pickName = STRINGS[24];
                pickNameField = new JTextField( pickName );
                pickNameField.addActionListener( this );
                // The field is disabled and shows the fixed pick name, the same table entry that
                // work uses as the pick name.
                pickNameField.setEnabled( false );
                LinearLayoutWidget horzWidget = tabWidget.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical,
                                                     0, STRINGS[23], 0 );
                LinearLayoutWidget pickNameWidget = horzWidget.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal,
                                                          0, null, 0 );
                pickNameWidget.addComponent( new JLabel( STRINGS[28] ), 0 );
                pickNameWidget.addComponent( pickNameField, 10 );
                String s = "";
                // In a new session the button label depends on whether the editor has a key;
                // outside a new session the second label is always used.
                if( isNewSession ) {
                    s = STRINGS[53];
                    if( workerName != null ) s = STRINGS[14];
                }
                else { s = STRINGS[14]; }
                actionButton = tabWidget.createButton( s, this, 0 );
                //
                // Tabs shown only for a new session
                //
                if( isNewSession ) {
                    tabWidget = LinearLayoutWidget.vert( 3, null );
                    tabPane.addTab( STRINGS[9], tabWidget );
                    enabledCheckBox = new JCheckBox( STRINGS[50] );
                    boolean isChecked = parameters.bool_get( STRINGS[41], false );
                    enabledCheckBox.setSelected( isChecked );
                    enabledCheckBox.addActionListener( this );
                    double threshold = parameters.double_get( STRINGS[11], 200. );
                    thresholdField = new JTextField( Double.toString( threshold ) );
                    thresholdField.addActionListener( this );
                    horzWidget = tabWidget.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal,
                                                          0, STRINGS[6], 0 );
                    horzWidget.addComponent( new JLabel( STRINGS[46] ), 0 );
                    horzWidget.addComponent( thresholdField, 10 );
                    horzWidget.addComponent( enabledCheckBox, 0 );
                    //
                    // Range
                    //
                    rangeCheckBox = new JCheckBox( STRINGS[13] );
                    rangeCheckBox.addActionListener( this );
                    boolean rangeChecked = parameters.bool_get( STRINGS[51], false );
                    rangeCheckBox.setSelected( rangeChecked );
                    rangeField = new JTextField();
                    rangeField.addActionListener( this );
                    rangeField.setText( STRINGS[45] );
                    // The range field keeps its default text unless a stored double exists under
                    // the key checked here.
                    if( parameters.double_exists( STRINGS[33] ) ) {
                        double range = parameters.double_get( STRINGS[38], 100. );
                        rangeField.setText( Double.toString( range ) );
                    }
                    horzWidget = tabWidget.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal,
                                                          0, STRINGS[47], 0 );
                    horzWidget.addComponent( rangeCheckBox, 0 );
                    horzWidget.addComponent( rangeField, 10 );
                    // Editability follows the check box now, and saveParameters repeats this after
                    // every change.
                    rangeField.setEditable( rangeCheckBox.isSelected() );
                    rangeField.setEnabled( rangeCheckBox.isSelected() );
                    //
                    // Secondary
                    //
                    horzWidget = tabWidget.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical,
                                                                     0, STRINGS[10], 0 );
                    secondaryCheckBox = new JCheckBox( STRINGS[29] );
                    boolean isSecondaryChecked = parameters.bool_get( STRINGS[2], false );
                    secondaryCheckBox.setSelected( isSecondaryChecked );
                    secondaryCheckBox.addActionListener( this );
                    horzWidget.addComponent( secondaryCheckBox, 0 );
                    horzWidget.addComponent( new JLabel( STRINGS[19] ), 0 );
                }
                //
                // Visibility and min/max tab
                //
                tabWidget = LinearLayoutWidget.vert( 3, null);
                tabPane.addTab( STRINGS[35], tabWidget );
                GridLayoutWidget grid = tabWidget.createGridLayoutWidget( 0, STRINGS[16], 0 );
                int col =0;
                visibleCheckBox = new JCheckBox( STRINGS[7] );
                visibleCheckBox.setSelected( parameters.bool_get( STRINGS[34] ,false ) );
                grid.addComponent( visibleCheckBox, col, 1, 1.0, 10.0 );
                col++;
                String minStr = parameters.string_get( STRINGS[39], "" );
                minField = new JTextField( minStr );
                String maxStr = parameters.string_get( STRINGS[54], STRINGS[8] );
                maxField = new JTextField( maxStr );
                grid.addSimple( col++, new JLabel( STRINGS[0] ), minField );
                grid.addSimple( col++, new JLabel( STRINGS[37] ), maxField );
                tabWidget.addStretch( 10 );
                //
                // Set Fonts
                //
                Tools_FontChanger.changeSizeOfFont( tabPane, -2, null, true );
            }
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
        return tabPane;
    }

    /**
     * Stores a fixed true flag; failures are only logged.
     */
    public void markCompleted() {
        try {
            parameters.bool_put( STRINGS[43], true );
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Saves in a fixed order (slider and secondary, enabled, threshold, range, visibility with min
     * and max), then refreshes the public fields and broadcasts last, so listeners see stored
     * values. Each inner catch rethrows, so one failure skips all later groups and ends in the
     * single log call below.
     */
    protected void saveParameters( boolean broadcastFlag ) {
        try {
            if(tabPane == null) return;
            try {
                parameters.double_put( STRINGS[49],
                              sliderWidget.getDoubleValue() );
                if( secondaryCheckBox != null ) {
                    parameters.bool_put( STRINGS[30], secondaryCheckBox.isSelected() );
                }
            } catch( Exception ex ) {
                throw ex;
            }
            try {
                if( enabledCheckBox != null ) {
                    parameters.bool_put( STRINGS[36], enabledCheckBox.isSelected() );
                }
            } catch( Exception ex ) {
                throw ex;
            }
            try {
                if( thresholdField != null ) {
                    // The threshold is read with 200 as the default and 1 to 1000 as the bounds
                    // passed to extractDouble.
                    parameters.double_put( STRINGS[25], Tools_Widget.extractDouble( thresholdField, 200., 1., 1000. ) );
                }
            } catch( Exception ex ) {
                throw ex;
            }
            try {
                if( rangeCheckBox != null ) {
                    parameters.bool_put( STRINGS[52], rangeCheckBox.isSelected() );
                    // The range value is stored whether or not the check box is selected; only its
                    // use in work depends on the flag.
                    parameters.double_put( STRINGS[38], Tools_Widget.extractDouble( rangeField, 100., 0., 200000. ) );
                    rangeField.setEditable( rangeCheckBox.isSelected() );
                    rangeField.setEnabled( rangeCheckBox.isSelected() );
                }
            } catch( Exception ex ) {
                throw ex;
            }
            try {
                parameters.bool_put( STRINGS[12],
                            visibleCheckBox.isSelected() );
                parameters.double_put( STRINGS[5],
                        Tools_Widget.extractDouble( minField, 0., 0., 1000000. ) );
                parameters.double_put( STRINGS[20],
                        Tools_Widget.extractDouble( maxField, 0., 0., 1000000. ) );
                // Reading back after the puts makes the public fields match what parameters now
                // holds; when the max key is absent the fallback here is 1000000.
                visibleFlag = parameters.bool_get( STRINGS[12],
                                          false );
                minValue = parameters.double_get( STRINGS[5],
                                         0. );
                maxValue = parameters.double_get( STRINGS[20],
                                         1000000. );
                // Only widget-driven calls broadcast; getParametersFromWidget passes false.
                if( broadcastFlag ) broadcast( this, STRINGS[4] );
            } catch( Exception ex ) {
                throw ex;
            }
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String getColumnName() {
        try {
            return STRINGS[42];
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
        return "";
    }

    @Override
    public void itemStateChanged( ItemEvent e ) {
        try {
            saveParameters( true );
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        try {
            if( actionButton == e.getSource() ) {
                //
                // Notify listeners that the action button was pressed.
                //
                broadcast( this, STRINGS[48] );
                return;
            }
            saveParameters( true );
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Applies stored settings to the named pick, then registers it for plotting. Any exception is
     * logged and turns into workSucceeded false with its message, and the pick output fields are
     * then left unset.
     */
    protected void work( Ensemble ensemble1 ) throws Exception {
        try {
            RefractionSession session = RefractionSession.getInstance();
            boolean isSessionNew = session.isNewSession();
            ensemble = ensemble1;
            parameters.bool_get( STRINGS[30], false );
            double thickness = parameters.double_get( STRINGS[49], 20. );
            // Clamps to 0.1–100 before scaling by 0.01; for example a stored 250 becomes 100 and
            // is passed as 1.0, and the default 20 is passed as 0.2.
            thickness = Math.max( thickness, 0.1 );
            thickness = Math.min( thickness, 100. );
            // Pick name
            String pickName = STRINGS[24];
            parameters.bool_get( STRINGS[32], false );
            boolean enabled_ = parameters.bool_get( STRINGS[36], false );
            double delta = parameters.double_get( STRINGS[25], 200. );
            try {
                // The threshold value is always passed to applyThickness, but applyDelta runs only
                // when the enabled flag is stored as true.
                PickTools.applyThickness( ensemble1, pickName, (float)(thickness*0.01f), enabled_, 0f, (float)delta );
                if( enabled_ ) {
                    PickTools.applyDelta( ensemble1, pickName, (float)delta );
                }
            } catch( Exception ex ) {
                throw ex;
            }
            // 
            // Restrict range.
            //
            boolean rangeFlag = parameters.bool_get( STRINGS[52], false );
            // The range restriction runs only when its flag is set, and uses 0 up to the stored
            // range, default 100.
            if( rangeFlag ) {
                double range = parameters.double_get( STRINGS[38], 100. );
                PickTools.restrictRange( ensemble1, pickName, 0f, (float)range );
            }
            try {
                ensemble1.pickPlotData().addRequiredPick( pickName );
                // The pick is always marked required; the red filled-oval plot entry is added only
                // outside a new session.
                if( !isSessionNew ) {
                    ensemble1.pickPlotData().add( pickName, Color.red, 9, Java2D_PointSymbol.FilledOval );
                }
            } catch( Exception ex ) {
                throw ex;
            }
            // Reached only after every step succeeded.
            hasPickOutput = true;
            pickOutputName = pickName;
        } catch( Exception ex ) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            workErrorMessage = ex.getMessage();
        }
    }

    /**
     * The worker always reports one output, at index 0.
     */
    public int outputCount() { return 1; }

    /**
     * Index 0 is valid once work has stored an ensemble; every other index is invalid.
     */
    public boolean outputValid( int index ) throws Exception {
        try{
            switch( index ) {
            case 0:    return ensemble != null;
            default:    return false;
            }
        } catch( Exception ex ) {
            throw ex;
        }
    }

    /**
     * Index 0 gets its own table name; every other index shares a second name.
     */
    public String outputName( int index ) throws Exception{
        try{
            switch( index ) {
            case 0:    return STRINGS[26];
            default:    return STRINGS[17];
            }
        } catch( Exception ex ) {
            throw ex;
        }
    }

    @Override
    public Ensemble output( int index ) throws Exception {
        try{
            switch( index ) {
            case 0:
                return ensemble;
            default:
                return null;
            }
        } catch( Exception ex ) {
            throw ex;
        }
    }
    
    public void reloadEditorWidgetFromParams() {   
    }

}
