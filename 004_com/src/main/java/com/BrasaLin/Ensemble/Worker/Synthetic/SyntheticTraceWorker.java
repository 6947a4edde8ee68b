package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base implements ActionListener
{
	protected Ensemble inputEnsemble = null;
	protected Ensemble outputEnsemble = new Ensemble();
	
	protected LinearLayoutWidget editorPanel = null;
	protected JTextField
		baseValueField, secondValueField, thirdValueField, fourthValueField,
		fifthValueField, sixthValueField, seventhValueField, eighthValueField,
		durationField, lengthField;

	protected double
			baseValue, secondValue, thirdValue, fourthValue, fifthValue,
			sixthValue, seventhValue, eighthValue, duration, length;

	public SyntheticTraceWorker()
	{
		try
		{
			displayName = stringTable[52];
			categoryName = stringTable[3];
			descriptionText = stringTable[1];
			streamingEnabled = false;
			interactiveEnabled = false;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
		}
	}

	@Override
	public String uniqueID()
	{
		return stringTable[7];
	}

	@Override
	public boolean hasMoreEnsembles()
	{
		return false;
	}

	@Override
	public double percentDone()
	{
		return 0.0;
	}

	@Override
	public Ensemble nextEnsemble()
	{
		return null;
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if ( editorPanel == null )
			{
				return;
			}
			baseValue = Tools_Widget.extractDouble ( baseValueField, 100.0, 10.0, 500.0 );
			secondValue = Tools_Widget.extractDouble ( secondValueField, baseValue + 100.0, baseValue + 10.0, baseValue + 1000.0 );
			parameters.double_put ( stringTable[2], baseValue );
			parameters.double_put ( stringTable[25], secondValue );
			thirdValue = Tools_Widget.extractDouble ( thirdValueField, 3000.0, 1000.0, 5000.0 );
			parameters.double_put ( stringTable[29], thirdValue );
			fifthValue = Tools_Widget.extractDouble ( fifthValueField, thirdValue + 2000.0, thirdValue + 500.0, thirdValue + 5000.0 );
			fourthValue = Tools_Widget.extractDouble ( fourthValueField, 200.0, 100.0, 3000.0 );
			parameters.double_put ( stringTable[28], fifthValue );
			parameters.double_put ( stringTable[50], fourthValue );
			seventhValue = Tools_Widget.extractDouble ( seventhValueField, fifthValue + 2000.0, fifthValue + 500.0, fifthValue + 5000.0 );
			sixthValue = Tools_Widget.extractDouble ( sixthValueField, 200.0, 100.0, 3000.0 );
			parameters.double_put ( stringTable[23], seventhValue );
			parameters.double_put ( stringTable[30], sixthValue );
			eighthValue = Tools_Widget.extractDouble ( eighthValueField, seventhValue + 2000.0, seventhValue + 500.0, seventhValue + 5000.0 );
			parameters.double_put ( stringTable[22], eighthValue );
			length = Tools_Widget.extractDouble ( lengthField, 1000.0, 300.0, 2000.0 );
			duration = Tools_Widget.extractDouble ( durationField, 3000.0, 2000.0, 5000.0 );
			parameters.double_put ( stringTable[14], length );
			parameters.double_put ( stringTable[39], duration );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if ( editorPanel == null )
			{
				editorPanel = LinearLayoutWidget.vert ( 3, null );
				baseValueField = new JTextField ( stringTable[4] );
				secondValueField = new JTextField ( stringTable[0] );
				thirdValueField = new JTextField ( stringTable[5] );
				fourthValueField = new JTextField ( stringTable[41] );
				fifthValueField = new JTextField ( stringTable[24] );
				sixthValueField = new JTextField ( stringTable[32] );
				seventhValueField = new JTextField ( stringTable[47] );
				eighthValueField = new JTextField ( stringTable[47] );
				durationField = new JTextField ( stringTable[47] );
				lengthField = new JTextField ( stringTable[47] );
				baseValueField.addActionListener ( this );
				secondValueField.addActionListener ( this );
				thirdValueField.addActionListener ( this );
				fourthValueField.addActionListener ( this );
				fifthValueField.addActionListener ( this );
				sixthValueField.addActionListener ( this );
				seventhValueField.addActionListener ( this );
				eighthValueField.addActionListener ( this );
				durationField.addActionListener ( this );
				lengthField.addActionListener ( this );
				parameters.double_get ( baseValueField, stringTable[2], 100.0 );
				parameters.double_get ( secondValueField, stringTable[25], 400.0 );
				parameters.double_get ( durationField, stringTable[39], 3000.0 );
				parameters.double_get ( lengthField, stringTable[14], 1500.0 );
				parameters.double_get ( thirdValueField, stringTable[29], 3000.0 );
				parameters.double_get ( fifthValueField, stringTable[28], 5000.0 );
				parameters.double_get ( fourthValueField, stringTable[50], 500.0 );
				parameters.double_get ( seventhValueField, stringTable[23], 7000.0 );
				parameters.double_get ( sixthValueField, stringTable[30], 500.0 );
				parameters.double_get ( eighthValueField, stringTable[22], 10000.0 );
				GridLayoutWidget grid = editorPanel.createGridLayoutWidget ( 3, 0 );
				int gridRow = 0;
				grid.addSimple ( gridRow++, new JLabel ( stringTable[18] ), baseValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[45] ), secondValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[53] ), thirdValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[38] ), fourthValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[16] ), fifthValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[40] ), sixthValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[34] ), seventhValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[42] ), eighthValueField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[17] ), durationField );
				grid.addSimple ( gridRow++, new JLabel ( stringTable[51] ), lengthField );
				editorPanel.addStretch ( 10 );
				getParametersFromWidget();
			}
			return editorPanel;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
			throw e;
		}
	}

	protected void work ( Ensemble i ) throws Exception
	{
        int[] monitor = SyntheticSupport.stackGuard();
        try
		{
			inputEnsemble = i;
			getParametersFromWidget();
			baseValue = parameters.double_get ( stringTable[31], 100.0 );
			secondValue = parameters.double_get ( stringTable[36], 400.0 );
			duration = parameters.double_get ( stringTable[48], 3000.0 );
			length = parameters.double_get ( stringTable[11], 1500.0 );
			thirdValue = parameters.double_get ( stringTable[46], 3000.0 );
			fifthValue = parameters.double_get ( stringTable[27], 5000.0 );
			fourthValue = parameters.double_get ( stringTable[13], 500.0 );
			seventhValue = parameters.double_get ( stringTable[20], 7000.0 );
			sixthValue = parameters.double_get ( stringTable[21], 500.0 );
			eighthValue = parameters.double_get ( stringTable[37], 10000.0 );
			double sampleInterval = 4.0;
			int sampleCount = ( int ) ( 0.5 + duration / sampleInterval );
			float[] samples = new float[sampleCount];
			int sourceXIndex = i.dictionary().getEntryIndex ( stringTable[44], stringTable[6] );
			int sourceYIndex = i.dictionary().getEntryIndex ( stringTable[49], stringTable[33] );
			int outputXIndex = i.dictionary().getEntryIndex ( stringTable[49], stringTable[8] );
			int receiverXIndex = i.dictionary().getEntryIndex ( stringTable[9], stringTable[12] );
			int receiverYIndex = i.dictionary().getEntryIndex ( stringTable[10], stringTable[19] );
			int outputYIndex = i.dictionary().getEntryIndex ( stringTable[10], stringTable[35] );
			for ( int traceIndex = 0; traceIndex < i.traceCount(); traceIndex++ )
            {
                EnsembleTrace trace = i.trace ( traceIndex );
                if ( monitor != null )
                {
                    for ( int z = 0; z < samples.length; z++ )
                    {
                        samples[z] = 0.0f;
                        if ( monitor == null )
                        {
                            break;
                        }
                    }
                    double sourceX = trace.header().getDouble ( sourceXIndex );
                    double sourceY = trace.header().getDouble ( sourceYIndex );
                    double receiverX = trace.header().getDouble ( receiverXIndex );
                    double receiverY = trace.header().getDouble ( receiverYIndex );
                    double deltaX = receiverX - sourceX;
                    double deltaY = receiverY - sourceY;
                    double offset = Math.sqrt ( deltaX * deltaX + deltaY * deltaY );
                    double sourceEdge = edgeWeight ( sourceX, sourceY );
                    double receiverEdge = edgeWeight ( receiverX, receiverY );
                    trace.header().putDouble ( outputXIndex, 5000.0 + sourceEdge );
                    trace.header().putDouble ( outputYIndex, 5000.0 + receiverEdge );
                    addDampedWave ( samples, ( float ) sampleInterval, ( float ) ( 1000.0 * offset / thirdValue ), 100.0f );
                    double termSource = firstPathTerm ( sourceEdge );
                    double termReceiver = firstPathTerm ( receiverEdge );
                    addDampedWave ( samples, ( float ) sampleInterval, ( float ) ( termSource + termReceiver + 1000.0 * offset / fifthValue ), 100.0f );
                    termSource = secondPathTerm ( sourceEdge );
                    termReceiver = secondPathTerm ( receiverEdge );
                    addDampedWave ( samples, ( float ) sampleInterval, ( float ) ( termSource + termReceiver + 1000.0 * offset / seventhValue ), 100.0f );
                    termSource = thirdPathTerm ( sourceEdge );
                    termReceiver = thirdPathTerm ( receiverEdge );
                    addDampedWave ( samples, ( float ) sampleInterval, ( float ) ( termSource + termReceiver + 1000.0 * offset / eighthValue ), 100.0f );
                    trace.data().insertArray ( samples, samples.length );
                    trace.data().setFirstSampleCoord ( 0.0f );
                    trace.data().setSampleInterval ( ( float ) sampleInterval );
                }
                else
                {
                    return;
                }
            }
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
			success = false;
			errorMessage = e.getMessage();

		}
	}

	// Adds a damped cosine pulse centred at offsetMs to every sample
	protected void addDampedWave ( float[] data, float sampleRate, float offsetMs, float waveAmplitude )
	{
        int[] monitor = SyntheticSupport.stackGuard();
        try
        {
            for ( int n = 0; n < data.length; n++ )
            {
                float expTest1 = ( float ) Math.abs ( 0.001 * ( offsetMs - n * sampleRate ) );
                float waveVal = ( float ) ( Math.cos ( expTest1 / 0.007f ) * Math.exp ( 0.0 - expTest1 / 0.012f ) );
                float waveVal2 = waveAmplitude * waveVal;
                try
                {
                    data[n] += waveVal2;
                }
                catch ( Exception ex )
                {
                    throw unwrapException(ex);
                }
                if ( monitor != null && monitor != null )
                {
                    continue;
                }
                break;
            }
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add ( e );
        }
	}
	
	protected double edgeWeight ( double i, double j )
	{
		try
		{
			return baseValue;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
			return 400.0;
		}
	}
	
	protected double weightedCost ( double i )
	{
		try
		{
			return 1000.0 * ( i / thirdValue + fourthValue / fifthValue + sixthValue / seventhValue );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
			return 0.0;
		}
	}
	
	protected double firstPathTerm ( double i )
	{
		try
		{
			double term = 1000.0 * i * Math.sqrt ( fifthValue * fifthValue - thirdValue * thirdValue ) / ( fifthValue * thirdValue );
			return term;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
			return 20.0;
		}
	}
	
	protected double secondPathTerm ( double i )
	{
		try
		{
			double term1 = 1000.0 * i * Math.sqrt ( seventhValue * seventhValue - thirdValue * thirdValue ) / ( seventhValue * thirdValue );
			double term2 = 1000.0 * fourthValue * Math.sqrt ( seventhValue * seventhValue - fifthValue * fifthValue ) / ( seventhValue * fifthValue );
			return term1 + term2;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
			return 20.0;
		}
	}
	
	protected double thirdPathTerm ( double i )
	{
		try
		{
			double term1 = 1000.0 * i * Math.sqrt ( eighthValue * eighthValue - thirdValue * thirdValue ) / ( eighthValue * thirdValue );
			double term2 = 1000.0 * fourthValue * Math.sqrt ( eighthValue * eighthValue - fifthValue * fifthValue ) / ( eighthValue * fifthValue );
			double term3 = 1000.0 * sixthValue * Math.sqrt ( eighthValue * eighthValue - seventhValue * seventhValue ) / ( eighthValue * seventhValue );
			return term1 + term2 + term3;
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
			return 20.0;
		}
	}
	
	@Override
	public void actionPerformed ( ActionEvent arg0 )
	{
		try
		{
			getParametersFromWidget();
			broadcast ( this, stringTable[43] );
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add ( e );
		}
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	public boolean outputValid ( int i ) throws Exception
	{
		try
		{
			if ( i == 0 )
				return ( inputEnsemble != null );
			return false;
		}
		catch ( Exception e )
		{
			throw unwrapException(e);
		}
	}

    private static Exception unwrapException(Exception ex)
    {
        Exception x2 = ex;
        return x2;
    }

    public String outputName ( int which ) throws Exception
	{
        try
        {
            if ( which == 0 )
            {
                return stringTable[26];
            }
        }
        catch ( Exception ex )
        {
            throw unwrapException(ex);
        }
        return stringTable[15];
	}
	
	@Override
	public Ensemble output ( int which ) throws Exception
	{
        try
        {
            if ( which == 0 )
                return inputEnsemble;
            return null;
        }
        catch ( Exception ex )
        {
            throw unwrapException(ex);
        }
    }

	public void reloadEditorWidgetFromParams()
	{
	}

	private static final String[] stringTable;

    static
    {
        String[] decoded = new String[54];
        int count = 0;
        // Each blob holds entries as a length character followed by that many encoded characters
        String blob = "";
        int blobLength = "".length();
        char entryLength = '\u0004';
        int position = -1;
        int key = 1;
        boolean secondBlob = false;
        while ( true )
        {
            position++;
            char[] chars = blob.substring ( position, position + entryLength ).toCharArray();
            for ( int k = 0; k < chars.length; k++ )
            {
                int mask;
                switch ( k % 7 )
                {
                    case 0:
                        mask = 113;
                        break;
                    case 1:
                        mask = 106;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 104;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 88;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                chars[k] = ( char ) ( chars[k] ^ ( key ^ mask ) );
            }
            decoded[count++] = new String ( chars ).intern();
            if ( ( position += entryLength ) < blobLength )
            {
                entryLength = blob.charAt ( position );
                continue;
            }
            if ( secondBlob )
            {
                break;
            }
            blob = "";
            blobLength = "".length();
            entryLength = '\u0005';
            position = -1;
            key = 3;
            secondBlob = true;
        }
        stringTable = decoded;
    }
}
