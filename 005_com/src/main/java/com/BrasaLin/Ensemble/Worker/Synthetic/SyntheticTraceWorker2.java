package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.NumberSource;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker2  extends EnsembleWorker_Base implements ActionListener
{
    protected                   Ensemble                ensemble           = null;

    protected                   LinearLayoutWidget      editorLayout       = null;
    protected                   ArrayList<JTextField>   velocityFields;
    protected                   ArrayList<JTextField>   spreadFields;
    protected                   ArrayList<JTextField>   anisotropyFields;
    protected                   ArrayList<JTextField>   angleFields;
    protected                   ArrayList<JTextField>   dampingFields;
    protected                   JTextField              lengthField;

    protected static      final int               NUM_ENTRIES        = 5;

    protected                   NumberSource            calculator         = new NumberSource();

    private static        final String[]          STRINGS;

    // Decodes the string table.
    static
    {
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true)
        {
            int key = 74;
            position++;
            String chunk = packed.substring( position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if ( charCount <= index)
                    {
                        String value = new String( chars).intern();
                        switch (mode)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ( (position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt( position);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ( (position += chunkLength) < packedLength)
                                {
                                    chunkLength = packed.charAt( position);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0005';
                                position = -1;
                                break;
                        }
                        key = 5;
                        position++;
                        chunk = packed.substring( position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 98;
                            break;
                        case 1:
                            mask = 65;
                            break;
                        case 2:
                            mask = 44;
                            break;
                        case 3:
                            mask = 23;
                            break;
                        case 4:
                            mask = 30;
                            break;
                        case 5:
                            mask = 121;
                            break;
                        default:
                            mask = 59;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public SyntheticTraceWorker2()
    {
        try
        {
            workerName  = STRINGS[12];
            workerCategory  = STRINGS[4];
            workerAuthor = STRINGS[7];

            active = true;
            hidden  = false;
            locked = false;
        }
        catch (Exception e)
        {
            ExceptionMonitor.add( e);
        }
    }

    public String uniqueID()
    {
        return STRINGS[3];
    }

    public void actionPerformed( ActionEvent ae)
    {
        try {
            updateParameters( true);
        }
        catch( Exception e)
        {
            ExceptionMonitor.add( e);
        }
    }

    public void getParametersFromWidget()
    {
        try {
            updateParameters( false);
        }
        catch( Exception e)
        {
            ExceptionMonitor.add( e);
        }
    }

    public void updateParameters( boolean broadcastChanges)

    {
        int[]                               xguard = ExecutionGuard.getState();
      try
      {
        if ( editorLayout == null)  return;
        parameters.double_put( STRINGS[13], Tools_Widget.extractDouble( lengthField, 3000., 1000., 6000.));

        double  totalTime = 500.0;

        for( int n=0; n<NUM_ENTRIES; n++)
        {
            double   velocity   = Tools_Widget.extractDouble( velocityFields.get( n), totalTime+100., totalTime+10., totalTime+5000.);
            double   spread     = Tools_Widget.extractDouble( spreadFields.get( n), 400.0, 10.0, 5000.0);
            double   anisotropy = Tools_Widget.extractDouble( anisotropyFields.get( n), 0.0, -2.0, 2.0);
            double   angle      = Tools_Widget.extractDouble( angleFields.get( n), 0.0, -360.0, 360.0);
            double   damping    = Tools_Widget.extractDouble( dampingFields.get( n), 0.0, 0.0, 20.0);

            parameters.double_put( ""+Integer.toString( n), velocity);
            parameters.double_put( ""+Integer.toString( n), spread);
            parameters.double_put( ""+Integer.toString( n), anisotropy);
            parameters.double_put( ""+Integer.toString( n), angle);
            parameters.double_put( ""+Integer.toString( n), damping);
            totalTime   = velocity;
            if ( xguard == null)
                return;
        }

        if ( broadcastChanges)
            broadcast( this, STRINGS[14]);
      }
      catch( Exception e)
      {
          ExceptionMonitor.add( e);
      }
    }

    public boolean hasEditorWidget()
    {
        return true;
    }

    public JComponent editorWidget() throws Exception
    {
        int[]                               xguard = ExecutionGuard.getState();
        try
        {
                if ( editorLayout == null) {


                    editorLayout = LinearLayoutWidget.vert( 3, null);

                    double length = parameters.double_get( STRINGS[18], 3000.0);
                    lengthField         = new JTextField( Double.toString( length));
                    lengthField.addActionListener( this);
                    editorLayout.addHorzPair( new JLabel( STRINGS[15]), 0, lengthField, 10);

                    velocityFields = new ArrayList<>();
                    spreadFields   = new ArrayList<>();
                    anisotropyFields  = new ArrayList<>();
                    angleFields  = new ArrayList<>();
                    dampingFields  = new ArrayList<>();

                    for( int n=0; n<NUM_ENTRIES; n++)                     {
                        double  deftVelocity = 5000 + n*500.0,
                                deftRCSpread = 500 +n*300.0;

                        double velocity= parameters.double_get( ""+Integer.toString( n), deftVelocity);
                        double spread    = parameters.double_get( ""+Integer.toString( n), deftRCSpread);

                        velocityFields .add( new JTextField( Double.toString( velocity)));
                        spreadFields .add( new JTextField( Double.toString( spread)));
                        anisotropyFields .add( new JTextField( 0));
                        angleFields  .add( new JTextField( 0));
                        dampingFields  .add( new JTextField( 0));
                        if ( xguard == null)
                            return editorLayout;
                    }

                    GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget( 0, null, 0);

                    int row = 0;
                    gridLayout.addSimple( row++, new JLabel( STRINGS[8]), new JLabel( STRINGS[1]), new JLabel( STRINGS[16]), new JLabel( STRINGS[5]), new JLabel( STRINGS[0]));
                    for( int n=0; n<NUM_ENTRIES; n++)
                    {
                        velocityFields.get( n).addActionListener( this);
                        spreadFields.get( n).addActionListener( this);
                        anisotropyFields.get( n).addActionListener( this);
                        angleFields.get( n).addActionListener( this);
                        dampingFields.get( n).addActionListener( this);
                        gridLayout.addSimple( row++, velocityFields.get( n), spreadFields.get( n), anisotropyFields.get( n), angleFields.get( n), dampingFields.get( n));
                        if ( xguard == null)
                            break;
                    }

                    if ( xguard != null)
                    {
                        editorLayout.addStretch( 10);
                        Tools_FontChanger.changeSizeOfFont( editorLayout, -2, null, true);
                    }

                    getParametersFromWidget();
                }

                return editorLayout;
        }
        catch( Exception e) {
            ExceptionMonitor.add( e);
            throw e;
        }
    }



    protected double computeVelocity( double distance, double offset, double velocity, double anisotropy)
    {
        double      dProp  = 0.000001*distance*distance;
        ExecutionGuard.getState();
        double  oProp  = offset*offset,
                velProp  = velocity*velocity,
                anisoNumerator = 2.0*anisotropy*oProp*oProp,
                anisoDenominator = 1.0e-20 + dProp*velProp + (1.0+2.0*anisotropy)*oProp,
                NMOVelSq = dProp + (oProp - anisoNumerator/anisoDenominator)/velProp;

        if ( NMOVelSq > 0.0)
            return 1000.0*Math.sqrt( NMOVelSq);

        else
        {
            if ( RefractionContext.current() == null) ExecutionGuard.setState( new int[2]);

            return 0.0;
        }
    }

    protected void  work( Ensemble in) throws Exception
    {
        int[]                               xguard = ExecutionGuard.getState();
        try
        {
        ensemble = in;

        if ( in.traceCount() < 1) return;

        updateParameters( false);

        double  length       = parameters.double_get( STRINGS[18], 3000.0);

        double  sampleInterval  = 4.0;
        int     numSamples      = (int) (0.5 + length/sampleInterval);
        float[] data            = new float[ numSamples];
        Random  noise         = new Random();
        int     offsetIndex     = in.dictionary().getEntryIndex( STRINGS[6], STRINGS[11]);
        int     azimuthIndex    = in.dictionary().getEntryIndex( STRINGS[17], STRINGS[2]);


        for( int m= 0; ( m < in.traceCount()) && xguard != null; )
        {
            for( int n=0; n<numSamples; n++)
            {
                data[n] = 0.4f*(0.5f - (float) noise.nextDouble());
                if ( xguard == null)
                    break;
            }

            EnsembleTrace   trace   = in.trace( m);
            double          offset  = (double)  trace.header().getDouble( offsetIndex),
                    azimuth = (double) trace.header().getDouble( azimuthIndex);




            for( int e=0; e<NUM_ENTRIES; e++)
            {
                double  velocity  =  parameters.double_get( "" + Integer.toString( e),5000 + e * 500.0);
                double  spread    =  ( 1e-3*parameters.double_get( "" + Integer.toString( e),  1000.0));
                double  anisotropy =      parameters.double_get( "" + Integer.toString( e),  0.0);
                double  angle =      parameters.double_get( "" + Integer.toString( e),  0.0);
                double  damping =      parameters.double_get( "" + Integer.toString( e),  0.0);

                angle=angle*Math.PI/180.0;
                double fastVelocity = velocity *(1+0.01*damping);
                double slowVelocity = velocity *(1-0.01*damping);

                double cosA = Math.cos(angle - azimuth);
                double  sinA = Math.sin(angle - azimuth);
                double aniso = ((cosA * cosA) /( fastVelocity * fastVelocity) ) + ((sinA * sinA) / ( slowVelocity * slowVelocity));
                velocity = 1.0 / (Math.sqrt( aniso ));
                double nmoVelocity = 1e-3*(computeVelocity( 1000.0*spread, offset, velocity, anisotropy));


                for( int n=0; n<numSamples; n++) {

                    float  lag = (float) ( Math.abs( nmoVelocity - 1e-3*n*sampleInterval) );
                    float  wavelet =    (float) (Math.exp(0-lag/(0.012f))*Math.cos(lag/(0.007f)));

                    data[n] += 5.0f*wavelet;
                    if ( xguard == null)
                        break;
                }
            }

            trace.data().insertArray( data, numSamples);
            trace.data().setSampleInterval( (float) sampleInterval);
            trace.data().setFirstSampleCoord( 0.0f);
            m++;
            if ( xguard == null)
                break;
        }
        }
        catch( Exception e) {
            ExceptionMonitor.add( e);
            success = false;
            errorMessage = e.getMessage();
        }
    }

    public int  outputCount()
    {
        return 1;
    }

    public boolean outputValid( int index) throws Exception
    {
        try
        {
        if ( index != 0)
            return false;

        return ( ensemble != null);
        }
        catch( Exception e) {
            throw e;
        }
    }

    public String  outputName( int index) throws Exception
    {
        try
        {
        if ( index == 0)
            return STRINGS[10];
        }
        catch( Exception e) {
            throw e;
        }
        return STRINGS[9];
    }

    public Ensemble output( int index) throws Exception
    {
        try
        {
        if ( index == 0)
            return ensemble;
        }
        catch( Exception e) {
            throw e;
        }
        return null;
    }

    public void  reloadEditorWidgetFromParams()
    {

    }
}
