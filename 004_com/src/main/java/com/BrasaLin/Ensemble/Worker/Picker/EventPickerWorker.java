package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.ConfigSnapshot;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * EventPickerWorker
 *
 * Applies the selected event type (peak, trough or no event) together with
 * the slider value to the input ensemble.
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class EventPickerWorker
        extends EnsembleWorker_Base
        implements IParameterWidgetListener,
        ActionListener,
        ItemListener
{

    static private final String[] strings;

    static {
        // Decodes the length-prefixed string table in two segments.
        String[] decoded = new String[22];
        int count = 0;
        count = decodeSegment( "", '\u0018', 21, decoded, count );
        decodeSegment( "", '\u0005', 48, decoded, count );
        strings = decoded;
    }

    private static int decodeSegment( String data, char firstLength, int key, String[] out, int index ) {
        int length = firstLength;
        int pos = 0;
        while ( true ) {
            char[] chars = data.substring( pos, pos + length ).toCharArray();
            for ( int i = 0; i < chars.length; i++ ) {
                chars[i] = (char) ( chars[i] ^ ( key ^ mask( i ) ) );
            }
            out[index++] = new String( chars ).intern();
            pos += length;
            if ( pos >= data.length() ) return index;
            length = data.charAt( pos );
            pos++;
        }
    }

    private static int mask( int position ) {
        switch ( position % 7 ) {
            case 0: return 39;
            case 1: return 106;
            case 2: return 17;
            case 3: return 67;
            case 4: return 33;
            case 5: return 106;
            default: return 112;
        }
    }

    protected Ensemble ensemble = null;
    protected float[] values = null;
    protected LinearLayoutWidget layout;
    protected SliderWidget slider;
    protected JComboBox<String> eventSelector;
    protected JButton broadcastButton;
    protected String label = strings[6];
    private static final String GUID  = strings[8];
    private static final String GUID2 = strings[10];
    private static final String GUID3 = strings[21];
    private static final boolean DISPLAY = true;


    public EventPickerWorker() {
        try {
            visible = DISPLAY;
            secondaryId = GUID2;
            primaryId = GUID;
            tertiaryId = GUID3;
            enabled = true;
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
        }
    }


    @Override
    public String uniqueID() {
        return strings[17];
    }


    public void handleParameterWidgetChanged( Object source ) {
        try {
            saveParameters( true );
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
        }

    }

    @Override
    public void getParametersFromWidget() {
        try {
            if ( layout == null ) return;
            saveParameters( false );
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        boolean showing_details = PickerMode.isEditorMode();
        try {
            if ( layout == null ) {
                RefractionContext rc = RefractionContext.getInstance();
                boolean refraction_available = rc.isAvailable();

                layout = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );
                JLabel title_txt = new JLabel( strings[9] );
                title_txt.setBorder( BorderFactory.createRaisedBevelBorder() );
                layout.addComponent( title_txt, 0 );

                String sel_event = parameters.string_get( strings[20], ConfigSnapshot.Peak.name() );
                double min_event = parameters.double_get(strings[11], 0.0);

                slider = new SliderWidget( this, null, strings[0], 0, min_event, -200.0, 200.0 );
                slider.setRangeLocked( false );
                Tools_FontChanger.changeSizeOfFont( slider, -1, null, true );
                layout.addComponent( slider, 0 );

                eventSelector = new JComboBox<>(  );
                eventSelector.addItem( ConfigSnapshot.Peak.name() );
                eventSelector.addItem( ConfigSnapshot.Trough.name() );
                eventSelector.addItem( ConfigSnapshot.NoEvent.name() );

                selection: {
                    if ( sel_event.equalsIgnoreCase( ConfigSnapshot.Peak.name() ) ) {
                        eventSelector.setSelectedIndex(0);
                        if ( !showing_details ) break selection;
                    }
                    if ( sel_event.equalsIgnoreCase( ConfigSnapshot.Trough.name() ) ) {
                        eventSelector.setSelectedIndex(1);
                        if ( !showing_details ) break selection;
                    }
                    eventSelector.setSelectedIndex(2);
                }

                eventSelector.addItemListener( this );

                GridLayoutWidget grid = layout.createGridLayoutWidget( 3, 0 );
                int row = 0;
                grid.addSimple( row++, new JLabel( strings[20] ), eventSelector );

                layout.createGapLabel( 20 );

                String button_txt = "";
                if ( refraction_available ) {
                    button_txt = strings[18];
                    if ( showing_details ) button_txt = strings[16];
                }else{
                    button_txt = strings[16];
                }

                broadcastButton = layout.createButton( button_txt, this, 0 );
                layout.addStretch( 10 );

                Tools_FontChanger.changeSizeOfFont( layout, -2, null, true );
            }
            return layout;
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
            throw e;
        }
    }



    public void releaseEditor() {

    }

    protected void saveParameters(boolean now) {
        try {
            parameters.double_put( strings[5], slider.getDoubleValue() );
            parameters.string_put( strings[12], (String) eventSelector.getSelectedItem() );
            if ( now ) broadcast( this, strings[15] );
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
        }
    }

    @Override
    public String getColumnName() {
        try {
            return strings[7] + parameters.string_get(strings[1], "");
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
            return "";
        }
    }

    @Override
    public void itemStateChanged( ItemEvent evt ) {
        try {
            saveParameters( true );
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
        }
    }

    @Override
    public void actionPerformed( ActionEvent evt ) {
        try {
            if ( broadcastButton == evt.getSource() ) broadcast( this, strings[14] );
            else saveParameters( true );
        }catch ( Exception e ){
            ExceptionMonitor.add( e );
        }
    }


    protected void work( Ensemble input ) throws Exception {
        PickerMode.isNotEditorMode();
        try {
            RefractionContext refraction_context = RefractionContext.getInstance();
            refraction_context.isAvailable();

            ensemble = input;

            double min_event      = parameters.double_get(strings[11], 0.0);
            String sel_event_type = parameters.string_get(strings[20], ConfigSnapshot.Peak.name());

            if ( !ensemble.dictionary().containsEntry( strings[4], strings[13] ) ) {
                workSucceeded = false;
                errorMessage = strings[19];
                return;
            }


            ConfigSnapshot sel_event = ConfigSnapshot.Peak;
            if ( sel_event_type.equalsIgnoreCase( ConfigSnapshot.Trough.name() ) ) sel_event = ConfigSnapshot.Trough;
            else if( sel_event_type.equalsIgnoreCase( ConfigSnapshot.NoEvent.name() ) ) sel_event = ConfigSnapshot.NoEvent;



            EnsembleHelper.applyEvent(
                    input,
                    sel_event,
                    (float) min_event
            );

        }catch ( Exception e ) {
            ExceptionMonitor.add( e );
            workSucceeded = false;
            errorMessage = e.getMessage();
        }
    }



    public int outputCount() {
        return 1;
    }

    public boolean outputValid( int port ) throws Exception{
        if ( port != 0   ) return false;
        if ( ensemble == null ) return false;
        return true;
    }


    public String outputName( int port ) throws Exception {
        if ( port == 0 ) return strings[2];
        return strings[3];
    }


    @Override
    public Ensemble output( int port ) throws Exception{
        if ( port == 0 ) return ensemble;
        return null;
    }


    public void reloadEditorWidgetFromParams() {

    }
}
