/*
 * Configures and runs a pick on an Ensemble, and offers a tabbed Swing editor whose controls are
 * copied into the inherited parameter tree and read back when work runs. editorWidget builds the
 * controls once. applyParameters stores their values and may broadcast a change, and the listener
 * methods send edits to it. work reads the stored parameters, scales the slider value to a
 * fraction, has EnsembleHelper create, enable and optionally limit the pick, and registers it with
 * the ensemble's pick plot data. The ensemble given to work becomes the single output, and all
 * labels and parameter keys are read by index from the strings table.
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
import com.BrasaLin.Refraction.RefractionProject;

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
 * Acts as the listener for the slider, the text fields, the checkboxes and the button, so every
 * control it builds reports back to this one object.
 */
public class PickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
//  FIELDS
    protected Ensemble ensemble = null;
    protected float[] pickValues = null;

//  the UI
    protected JTabbedPane tabs;
    protected SliderWidget slider;
    protected JTextField nameField;
    protected JButton button;
    /**
     * These controls and sizeField, limitCheck and limitField are only created when the project is
     * in advanced mode, so they can be null while tabs is not, which is why applyParameters checks
     * each one.
     */
    protected JCheckBox extraCheck, enableCheck;
    protected JTextField sizeField;
    protected JCheckBox limitCheck;
    protected JTextField limitField;
    protected JCheckBox autoScaleCheck;
    protected JTextField minField, maxField;
//  our versions of those fields
    public boolean autoScale = false;
    public double minValue = 0, maxValue = 0;

    /**
     * Filled once at class load; every label, tab title, parameter key and broadcast message in
     * the class is taken from it by index.
     */
    private static final String[] strings;

    // decodes the string table
    static
        {
        String[] decoded = new String[55];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\t';
        int pos = -1;
        outer:
        while (true)
            {
            // The first chunk of each pass is transformed with this seed and the following chunk
            // with 82 (set near the end of the inner loop), while stage tells the switch which of
            // the two was just produced.
            int seed = 114;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true)
                {
                char[] chars = chunk.toCharArray();
                for (int j = 0; j < chars.length; j++)
                    {
                    int key;
                    // The key cycles through seven values by character position, so characters
                    // seven places apart are combined with the same key.
                    switch (j % 7)
                        {
                        case 0: key = 91; break;
                        case 1: key = 72; break;
                        case 2: key = 52; break;
                        case 3: key = 98; break;
                        case 4: key = 47; break;
                        case 5: key = 114; break;
                        default: key = 78; break;
                        }
                    // XOR with seed ^ key is its own inverse: applying the same seed and key to
                    // the result gives back the original character.
                    chars[j] = (char) (chars[j] ^ (seed ^ key));
                    }
                String value = new String(chars).intern();
                switch (stage)
                    {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength)
                            {
                            chunkLength = packed.charAt(pos);
                            break;
                            }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < packedLength)
                            {
                            chunkLength = packed.charAt(pos);
                            continue outer;
                            }
                        packed = "";
                        packedLength = "".length();
                        chunkLength = '\t';
                        pos = -1;
                        break;
                    }
                seed = 82;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                stage = 0;
                }
            }
        }

	/**
	 * The static block has already run when this instance field is set, so the strings table is
	 * filled at this point.
	 */
	protected String title = strings[19];

/**
 *  THE CONSTRUCTOR
 */
    public PickerWorker()
        {
        try{
        
        // These fields are inherited state that the surrounding framework reads to list and
        // describe this worker; an exception here is logged and the object is still built.
        active = true;
        displayName = strings[0];
        description = strings[49];
        category = strings[10];
        shown = true;
        }catch(Exception e){ExceptionMonitor.add(e);}
        }

    /**
     * Returns a fixed table entry, so every instance reports the same identifier.
     */
    public String uniqueID(){return strings[51];}

    public void getParametersFromWidget()
        {
        try{
        // Before the editor exists there are no widgets to read, so the stored parameters are left
        // unchanged; notify is false, so nothing is broadcast.
        if (tabs == null) return;
        applyParameters(false);
        }catch (Exception E) {ExceptionMonitor.add(E);}
        }

    public boolean hasEditorWidget(){return true;}
    public JComponent editorWidget() throws Exception
        {
        // The mode is read before the widgets exist and is used only to choose the button label
        // when the project is advanced.
        int m = PickerConfig.getMode();
        try{
        // The widgets are built on the first call only; later calls return the same tab pane, so
        // the controls show the values from the first build.
        if( tabs==null  )
            {
            RefractionProject f = RefractionProject.getInstance();
            boolean advanced = f.isAdvanced();
            
            tabs = new JTabbedPane();
            LinearLayoutWidget lay = LinearLayoutWidget.vert( 3, null );
            tabs.addTab( strings[40], lay );
            
            JLabel captionLabel = new JLabel( strings[30] );
            captionLabel.setBorder( BorderFactory.createRaisedBevelBorder() );
            lay.addComponent( captionLabel, 0 );
            
            // The stored value defaults to 20, and the 0.1 and 100 passed alongside it match the
            // clamp that work applies to the same key.
            double d = parameters.double_get( strings[13], 20 );
            slider = new SliderWidget( this, null, strings[11],
                0, d, 0.1, 100 );
            slider.setRangeLocked( true );
            Tools_FontChanger.changeSizeOfFont(slider, -1, null, true );
            lay.addComponent( slider, 0 );
            
            nameField = new JTextField(strings[8]);
            nameField.addActionListener( this );
            nameField.setEnabled( false );
            LinearLayoutWidget nameLayout = lay.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, strings[3], 0 );
            LinearLayoutWidget nlay = nameLayout.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, null, 0 );
            nlay.addComponent( new JLabel( strings[4] ), 0 );
            nlay.addComponent( nameField, 10 );
            
            String s = "";
            // In advanced mode the label depends on PickerConfig's mode (0 chooses one entry, any
            // other value another); otherwise the same label as the non-zero case is always used.
            if (advanced)
                {
                if (m==0) s = strings[17];
                else s = strings[28];
                }
            else
                {
                s = strings[28];
                }
            button = lay.createButton( s, this, 0 );
            
            if( advanced )
                {
                lay = LinearLayoutWidget.vert( 3, null );
                tabs.addTab( strings[36], lay );

                enableCheck = new JCheckBox( strings[1] );
                boolean boolval  = parameters.bool_get( strings[47], false );
                enableCheck.setSelected( boolval );
                enableCheck.addActionListener( this );

                double dval = parameters.double_get( strings[9], 200 );
                sizeField = new JTextField( Double.toString( dval ) );
                sizeField.addActionListener( this );
                LinearLayoutWidget hlay = lay.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, strings[2], 0 );
                hlay.addComponent( new JLabel( strings[41] ), 0 );
                hlay.addComponent( sizeField, 10 );
                hlay.addComponent( enableCheck, 0 );
                
                limitCheck = new JCheckBox( strings[27] );
                limitCheck.addActionListener( this );
                boolval = parameters.bool_get( strings[44], false );
                limitCheck.setSelected( boolval );
                limitField = new JTextField();
                limitField.addActionListener( this );
                limitField.setText(strings[29]);

                // The limit field keeps its default text unless a value was stored earlier, and
                // that stored value replaces the text.
                if( parameters.double_exists( strings[7] ) )
                    {
                    d = parameters.double_get( strings[7], 100 );
                    limitField.setText(Double.toString( d ));
                    }

                hlay = lay.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, strings[23], 0 );
                hlay.addComponent( limitCheck, 0 );
                hlay.addComponent( limitField, 10 );
                // The field can only be edited while the checkbox is ticked; applyParameters
                // repeats these two calls so the field follows each change of the checkbox.
                limitField.setEditable( limitCheck.isSelected() );
                limitField.setEnabled( limitCheck.isSelected() );
                
                nlay = lay.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, strings[45], 0 );

                extraCheck = new JCheckBox( strings[25] );
                boolval = parameters.bool_get( strings[52], false );
                extraCheck.setSelected( boolval );
                extraCheck.addActionListener( this );
                nlay.addComponent( extraCheck, 0 );

                nlay.addComponent( new JLabel( strings[34] ), 0 );
                }

            // This tab is built in both modes, so autoScaleCheck, minField and maxField are never
            // null once tabs exists, and applyParameters uses them without checks.
            lay = LinearLayoutWidget.vert( 3, null );
            tabs.addTab( strings[50], lay );
            
            GridLayoutWidget gridLayout = lay.createGridLayoutWidget( 0, strings[16], 0 );
            int row = 0;
            autoScaleCheck = new JCheckBox( strings[31] );
            autoScaleCheck.setSelected(parameters.bool_get(strings[22], false));
            gridLayout.addComponent( autoScaleCheck, row++, 1, 1.0, 10.0 );
            
            minField = new JTextField( parameters.string_get( strings[26], "" ) );
            // The max field falls back to a table entry rather than an empty string when no value
            // is stored, unlike the min field above it.
            maxField = new JTextField( parameters.string_get( strings[39], strings[48] ) );
            gridLayout.addSimple( row++, new JLabel(strings[32]), minField );
            gridLayout.addSimple( row++, new JLabel(strings[38]), maxField );

            lay.addStretch(10);
            
            Tools_FontChanger.changeSizeOfFont( tabs, -2, null, true );
            }

        
        return (JComponent) tabs;
        }catch(Exception e){ExceptionMonitor.add(e); throw e;}
        }

    public void reloadEditorWidgetFromParams ()
        {
        }
    public void saveSettings()
        {
        try{
        // Only writes a fixed true flag; no widget values are saved here.
        parameters.bool_put(strings[18], true);
        }catch(Exception e){ExceptionMonitor.add(e);}
        }


/**
 * Copies the widget values into the parameter tree.
 *
 * @param notify Set this true to broadcast the change once the parameters are stored.
 */
    protected void applyParameters(boolean notify)
        {
        try{
        // A call made before editorWidget has built the tabs does nothing.
        if (tabs == null) return;
        
        // wrapException returns its argument unchanged, so each inner catch rethrows the same
        // exception. A failure in one group skips every group after it, and the outer catch logs
        // it once.
        try{   
        double d = slider.getDoubleValue();
        parameters.double_put( strings[21], d );
        if( extraCheck != null )
            {
            parameters.bool_put( strings[24], extraCheck.isSelected() );
            }
        }catch(Exception e){throw wrapException(e);}

        try{
        if( enableCheck != null )
            {
            parameters.bool_put( strings[35], enableCheck.isSelected() );
            }
        }catch(Exception e){throw wrapException(e);}

        try{
        if( sizeField != null )
            {
            double dval = Tools_Widget.extractDouble( sizeField, 200.0, 1.0, 1000.0 );
            parameters.double_put( strings[46], dval );
            }
        }catch(Exception e){throw wrapException(e);}

        try{
        if( limitCheck != null )
            {
            parameters.bool_put( strings[12], limitCheck.isSelected() );
   
            double d = Tools_Widget.extractDouble( limitField, 100, 0, 200000 );
            parameters.double_put( strings[5], d );
            limitField.setEditable( limitCheck.isSelected() );
            limitField.setEnabled( limitCheck.isSelected() );
            }
        }catch(Exception e){throw wrapException(e);}
        // No null checks here, because this group's controls are always created with the tabs.
        try{
        parameters.bool_put(strings[6], autoScaleCheck.isSelected());
        
        double d = Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0);
        parameters.double_put(strings[14], d);
        
        d = Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0);
        parameters.double_put(strings[42], d);
        
        // Reads the values back under the keys editorWidget used to fill the widgets, falling back
        // to false, 0.0 and 1000000.0 when a key is absent.
        autoScale = parameters.bool_get(strings[22], false);
        minValue = parameters.double_get(strings[26], 0.0);
        maxValue = parameters.double_get(strings[39], 1000000.0);

        // Only callers that pass true, the listener methods, announce the change;
        // getParametersFromWidget stores silently.
        if (notify) broadcast( this, strings[15] );
        }catch(Exception e){throw wrapException(e);}
        }catch(Exception e){ExceptionMonitor.add(e);}
        }

    // implementation of EnsembleWorker
    public String getColumnName()
        {
        try{
        // This is the same table entry that work uses as the pick name, so the column name matches
        // the pick it creates.
        return strings[54];
        }catch(Exception e){ExceptionMonitor.add(e);return "";}
        }

    public void itemStateChanged( ItemEvent e )
        {
        try{
        applyParameters( true );
        }catch(Exception ex){ExceptionMonitor.add(ex);}
        }

    public void actionPerformed(ActionEvent e)
        {
        try{
        // The button only broadcasts its own message and returns without storing the widget
        // values; Enter in a text field or a checkbox click stores them and broadcasts the change
        // message.
        if( button == e.getSource() )
            {
            broadcast( this, strings[43]);
            return;
            }
        applyParameters( true );
        }catch(Exception ex){ExceptionMonitor.add(ex);}
        }
        
    /**
     * Called back by the slider, which was given this object as its listener.
     */
    public void handleParameterWidgetChanged(Object source)
        {
        try{
        applyParameters(true);
        }catch(Exception ex){ExceptionMonitor.add(ex);}
        }

    /**
     * Performs a pick on the ensemble and registers it for plotting.
     */
    protected void work(Ensemble e3) throws Exception
        {
        try {
        RefractionProject f = RefractionProject.getInstance();
        boolean advanced = f.isAdvanced();

        // Stored before any pick work, so outputValid reports true for slot 0 even if a later step
        // fails.
        ensemble = e3;
        
        boolean autoPickMaxMinValues = parameters.bool_get( strings[52], false );
        
        // The value is clamped to the range 0.1 to 100 before the scaling below; for example 20
        // becomes 0.2, 150 is cut to 100 and gives 1.0, and 0 is raised to 0.1 and gives 0.001.
        double d = parameters.double_get( strings[13], 20 );
        d = Math.max( d, 0.1 );
        d = Math.min( d, 100.0 );

        //  new parameters
        String pickName = strings[54];
        boolean localStore = parameters.bool_get( strings[53], false );
        boolean pickEnabled = parameters.bool_get( strings[47], false );
        double dsca = parameters.double_get( strings[9], 200 );
        
        //  NOTE that slider is in the range 0-100, so convert to a fraction 0-1
        d *= 0.01f;
        
        try{
        
        // The pick is created with the enabled flag and the size value; when enabled, enablePick
        // below is called with the same name and size.
        com.BrasaLin.Ensemble.EnsembleHelper.createPick( e3, pickName, (float) d, pickEnabled, 0.0F, (float) dsca );
        
        if (pickEnabled==true)
            {
            com.BrasaLin.Ensemble.EnsembleHelper.enablePick(e3, pickName, (float)dsca);
            }    
        }catch(Exception ex) {throw wrapException(ex);}

        // The limit is applied only when its checkbox was stored as ticked, with 0 and the stored
        // limit (default 100) as the bounds passed.
        boolean limitEnabled = parameters.bool_get(strings[44], false);
        if (limitEnabled)
            {
            double limit = parameters.double_get(strings[7], 100.0);
            com.BrasaLin.Ensemble.EnsembleHelper.limitPick(e3, pickName, 0.0F, (float)limit);
            }
        
        
        try{
        
		// The pick is always registered as required, but a plot entry (red filled ovals of size 9)
		// is added here only in non-advanced mode.
		e3.pickPlotData().addRequiredPick( pickName );
        if( !advanced  )
            {
            e3.pickPlotData().add( pickName, Color.red, 9, Java2D_PointSymbol.FilledOval );
            }
            
        }catch(Exception ex) {throw wrapException(ex);}


        //  all done
        workDone = true;
        resultName = pickName;
        }
    catch (Exception ex)
        {
        // On any failure the error is logged and the worker is marked unsuccessful with the
        // exception's message, and workDone and resultName are not set.
        ExceptionMonitor.add(ex);
        workSucceeded = false;
        errorMessage = ex.getMessage();
        }
        }

    public int outputCount() {return 1;}

    public boolean outputValid( int spot ) throws Exception
        {
        try {
        // Only slot 0 exists, and it is valid once work has stored an ensemble.
        if( spot != 0 ) return false;
        return ensemble != null;
        }catch(Exception e){throw wrapException(e);}
        }

    public String outputName( int spot ) throws Exception
        {
        try {
        // Slot 0 gets its own name; any other index gets a fallback name instead of an error.
        if( spot == 0 ) return strings[20];
        }catch(Exception e){throw wrapException(e);}
        return strings[33];
        }

    public Ensemble output( int spot )  throws Exception
        {
        try{
        // Any slot other than 0 yields null rather than throwing.
        return (spot==0)? ensemble : null ;  
        }catch(Exception e){throw wrapException(e);}
        }

private static Exception wrapException(Exception e)
{
        // Returns the same exception object, so rethrown exceptions keep their type and stack
        // trace.
        return e;
}
}
