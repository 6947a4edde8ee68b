package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticEnsembleWorker2 extends EnsembleWorker_Base
{
    protected class SyntheticPoint
    {
        public int index;
        public double position;
        public double velocity;
        public double slowness;
        public double travelTime;
    };

    protected Ensemble                  outputEnsemble = null;
    protected ArrayList<SyntheticPoint> primaryPoints  = new ArrayList<SyntheticPoint>();
    protected ArrayList<SyntheticPoint> secondaryPoints= new ArrayList<SyntheticPoint>();
    protected int                       pointIndex     = 0;
    protected Ensemble                  resultEnsemble = new Ensemble();
    protected LinearLayoutWidget        editorPanel    = null;
    protected JTextField                rateField;
    protected JTextField                stepField;
    protected JTextField                sizeField;
    protected JTextField                lengthField;
    protected JTextField                frequencyField;
    protected JTextField                widthField;
    protected JTextField                depthField;
    protected JTextField                offsetField;
    protected JTextField[]              amplitudeFields = new JTextField[5];
    protected JTextField[]              bandwidthFields;
    private static final String[]       STRINGS;

    // Decodes the string table: two blocks of length-prefixed entries, each with its own key.

    static
    {
	String[] uu_table  = new String[58];
	int      uu_count  = 0;
	String   uu_source = "";
	int      uu_length = uu_source.length();
	char     uu_size   = '\u000b';
	int      uu_pos    = -1;
	int      uu_key    = 43;
	boolean  uu_last   = false;

	while (true)
	{
	    uu_pos++;
	    char[] uu_chars = uu_source.substring(uu_pos, uu_pos + uu_size).toCharArray();

	    for (int k = 0; k < uu_chars.length; k++)
	    {
		int uu_mask;
		switch (k % 7)
		{
		case 0:
		    uu_mask = 59;
		    break;
		case 1:
		    uu_mask = 105;
		    break;
		case 2:
		    uu_mask = 17;
		    break;
		case 3:
		    uu_mask = 45;
		    break;
		case 4:
		    uu_mask = 2;
		    break;
		case 5:
		    uu_mask = 24;
		    break;
		default:
		    uu_mask = 28;
		    break;
		}
		uu_chars[k] = (char)(uu_chars[k] ^ (uu_key ^ uu_mask));
	    }

	    uu_table[uu_count++] = new String(uu_chars).intern();

	    if ((uu_pos += uu_size) < uu_length)
	    {
		uu_size = uu_source.charAt(uu_pos);
		continue;
	    }

	    if (uu_last)
		break;

	    uu_source = "";
	    uu_length = uu_source.length();
	    uu_size   = '\b';
	    uu_pos    = -1;
	    uu_key    = 76;
	    uu_last   = true;
	}

	STRINGS = uu_table;
    }

    public SyntheticEnsembleWorker2()
    {
	try
	{
	    title        = STRINGS[13];
	    category     = STRINGS[35];
	    description  = STRINGS[49];
	    acceptsInput = false;
	    isSink       = false;
	    isSource     = true;
	}
	catch(Exception e)
	{
	    ExceptionMonitor.add(e);
	}
    }

    @Override
    public String uniqueID()
    {
	return STRINGS[41];
    }

    public double rampValue(double uu_x, double uu_a, double uu_b, double uu_width)
    {
	try
	{
	    double uu_small  = 5000.0;
	    double uu_big    = 6000.0;

	    double uu_small2 = uu_big + uu_width;
	    double uu_big2   = uu_small2 + 1000.0;

	    if ((uu_x >= uu_small) && (uu_x <= uu_big))
		return uu_a + ((uu_b - uu_a) * (uu_x - uu_small)/(uu_big - uu_small));
	    if ((uu_x >= uu_small2) && (uu_x <= uu_big2))
		return uu_b + ((uu_a - uu_b) * (uu_x - uu_small2)/(uu_big2 - uu_small2));
	    if ((uu_x >= uu_big) && (uu_x <= uu_small2))
		return uu_b;
	    return uu_a;
	}
	catch(Exception e)
	{
	    ExceptionMonitor.add(e);
	}

	return 1000.0;
    }

    public double scaledRatio(double uu_denom, double uu_numer)
    {
	return 1000.0 * uu_numer/uu_denom;
    }

    @Override
    public boolean prepareSource()
    {
	try
	{
	    getParametersFromWidget();

	    primaryPoints.clear();
	    secondaryPoints.clear();

	    pointIndex = 0;

	    double uu_xmax = params.double_get(STRINGS[47], 20000.0);
	    double uu_zcon = params.double_get(STRINGS[55], 50.0);
	    double uu_v1   = params.double_get(STRINGS[6], 1300.0);
	    double uu_v2   = params.double_get(STRINGS[8], 1000.0);
	    double uu_width= params.double_get(STRINGS[3], 8000.0);
	    double uu_z    = params.double_get(STRINGS[27], 2000.0);
	    uu_z = Math.max(uu_z, uu_v1 + 200.0);
	    params.double_put(STRINGS[4], uu_z);
	    int    i = 1000;

	    for (double uu_x = 0.0; uu_x <= uu_xmax; uu_x += 50.0)
	    {
		SyntheticPoint uu_p = new SyntheticPoint();

		uu_p.index    = i++;
		uu_p.position = uu_x;
		uu_p.velocity = rampValue(uu_x, uu_v2, uu_v1, uu_width);
		uu_p.slowness = scaledRatio(uu_p.velocity, uu_zcon);
		uu_p.travelTime = uu_zcon * Math.sqrt(uu_z*uu_z - uu_p.velocity*uu_p.velocity)/(uu_z*uu_p.velocity);
		primaryPoints.add(uu_p);
	    }

	    i = 1000;

	    for (double uu_x = 50.0/2.0; uu_x <= uu_xmax; uu_x += 50.0)
	    {
		SyntheticPoint uu_p = new SyntheticPoint();

		uu_p.index    = i++;
		uu_p.position = uu_x;
		uu_p.velocity = rampValue(uu_x, uu_v2, uu_v1, uu_width);
		uu_p.slowness = scaledRatio(uu_p.velocity, uu_zcon);
		uu_p.travelTime = uu_zcon * Math.sqrt(uu_z*uu_z - uu_p.velocity*uu_p.velocity)/(uu_z*uu_p.velocity);
		secondaryPoints.add(uu_p);
	    }
	}
	catch(Exception e)
	{
	    ExceptionMonitor.add(e);
	}

	return true;
    }

    @Override
    public boolean hasMoreEnsembles()
    {
	try
	{
	    if (pointIndex >= secondaryPoints.size())
		return false;

	    if (pointIndex == secondaryPoints.size()/2)
		System.out.println(STRINGS[23]);

	    double uu_range = params.double_get(STRINGS[17], 3000.0);
	    double uu_tmax  = params.double_get(STRINGS[52], 3000.0);

	    SyntheticPoint uu_src = secondaryPoints.get(pointIndex);
	    resultEnsemble.clearTraces(false);

	    int i_0          = resultEnsemble.dictionary().addEntry(STRINGS[33], STRINGS[9], DataType.Int);
	    int i_1          = resultEnsemble.dictionary().addEntry(STRINGS[20], STRINGS[0], DataType.Int);
	    int i_3          = resultEnsemble.dictionary().addEntry(STRINGS[10], STRINGS[24], DataType.Double);
	    int i_4          = resultEnsemble.dictionary().addEntry(STRINGS[10], STRINGS[37], DataType.Double);
	    int i_5          = resultEnsemble.dictionary().addEntry(STRINGS[10], STRINGS[7], DataType.Double);
	    int i_6          = resultEnsemble.dictionary().addEntry(STRINGS[53], STRINGS[29], DataType.Int);
	    int i_7          = resultEnsemble.dictionary().addEntry(STRINGS[56], STRINGS[44], DataType.Double);
	    int i_8          = resultEnsemble.dictionary().addEntry(STRINGS[56], STRINGS[18], DataType.Double);
	    int i_9          = resultEnsemble.dictionary().addEntry(STRINGS[56], STRINGS[38], DataType.Double);

	    int    i         = 0;
	    double uu_width[]= new double[amplitudeFields.length];
	    double uu_amp[]  = new double[amplitudeFields.length];

	    for (i = 0; i < amplitudeFields.length; i++)
	    {
		uu_amp[i]   = params.double_get(STRINGS[57] + Integer.toString(i), 500 + i*200);
		uu_width[i] = params.double_get(STRINGS[12] + Integer.toString(i), 2000 + i*200);
	    }

	    float  uu_dts= 4.0f;
	    int    nsamp = (int)(uu_tmax/uu_dts);
	    float uu_data[]= new float[nsamp]; 

	    double uu_src2op = params.double_get(STRINGS[4], 2000.0);

	    for (Iterator<SyntheticPoint> uu_iter = primaryPoints.iterator(); uu_iter.hasNext(); )
	    {
		SyntheticPoint uu_op     = uu_iter.next();
		double         uu_offset = Math.abs(uu_op.position - uu_src.position);
		if (uu_offset > uu_range) continue;

		EnsembleTrace uu_trace = resultEnsemble.addTrace();
		uu_trace.header().putInt(i_0, 1);
		uu_trace.header().putInt(i_1, uu_src.index);
		uu_trace.header().putDouble(i_3, uu_src.position);
		uu_trace.header().putDouble(i_4, 0.0);
		uu_trace.header().putDouble(i_5, 1000.0);
		uu_trace.header().putInt(i_6, uu_op.index);
		uu_trace.header().putDouble(i_7, uu_op.position);
		uu_trace.header().putDouble(i_8, 0.0);
		uu_trace.header().putDouble(i_9, 1000.0);

		for (int j = 0; j < nsamp; j++)
		    uu_data[j] = 0.0f;

		for (i = 0; i < amplitudeFields.length; i++)
		{
		    double uu_a0  = 0.001f*uu_amp[i];
		    double uu_t0  = uu_offset/uu_width[i];
		    double uu_at0 = Math.sqrt(uu_a0*uu_a0 + uu_t0*uu_t0);

		    // Add in the part due to the velocity.

		    uu_at0 += 0.001*(uu_src.slowness + uu_op.slowness);

		    float uu_peak = 3.0f;
		    float uu_freq = 0.007f;
		    float uu_time = 0.012f;

		    for (int j = 0; j < nsamp; j++)
		    {
			float uu_delay = (float)Math.abs(uu_at0 - 0.001*j*uu_dts);
			float uu_val   = (float)(Math.cos(uu_delay/uu_freq) * Math.exp(-uu_delay/uu_time));
			float uu_scale = (0.5f - (float)Math.random())*0.5f;
			uu_data[j] += (float)(uu_peak*uu_val + uu_scale);
		    }
		}

		// First break arrival time.
		
		double uu_t1   = uu_src.travelTime + uu_op.travelTime + uu_offset/uu_src2op;
		double uu_vavg = 0.5*(uu_op.velocity + uu_src.velocity);
		double uu_t2   = uu_offset/uu_vavg;
		uu_t1 = Math.min(uu_t2, uu_t1);

		for (int j = 0; j < nsamp; j++)
		{
		    float uu_delay = (float)Math.abs(uu_t1 - 0.001*j*uu_dts);
		    float uu_val   = (float)(Math.cos(uu_delay/0.007f) * Math.exp(-uu_delay/0.012f));
		    float uu_peak  = 3.0f;
		    uu_data[j] += (float)(uu_peak*uu_val);
		}

		uu_trace.data().insertArray(uu_data, nsamp);
		uu_trace.data().setSampleInterval(uu_dts);
		uu_trace.data().setFirstSampleCoord(0.0f);
	    }

	    pointIndex++;
	    return true;
	}
	catch(Exception e)
	{
	    ExceptionMonitor.add(e);
	}

	return false;
    }

    @Override
    public double percentDone()
    {
	return 100.0*pointIndex/(0.01 + secondaryPoints.size());
    }

    @Override
    public Ensemble nextEnsemble()
    {
	return resultEnsemble;
    }

    @Override
    public void getParametersFromWidget()
    {
	try
	{
	    if (editorPanel == null) return;

	    for (int i = 0; i < amplitudeFields.length; i++)
	    {
		params.double_put(STRINGS[57] + Integer.toString(i), Tools_Widget.extractDouble(amplitudeFields[i], 500.0, 100.0, 3000.0));
		params.double_put(STRINGS[1] + Integer.toString(i), Tools_Widget.extractDouble(bandwidthFields[i], 2000.0, 500.0, 100000.0));
	    }

	    params.double_put(STRINGS[2], Tools_Widget.extractDouble(stepField, 50.0, 10.0, 200.0));
	    params.double_put(STRINGS[19], Tools_Widget.extractDouble(sizeField, 1000.0, 800.0, 3000.0));
	    params.double_put(STRINGS[5], Tools_Widget.extractDouble(lengthField, 1500.0, 1000.0, 4000.0));
	    params.double_put(STRINGS[46], Tools_Widget.extractDouble(frequencyField, 8000.0, 2000.0, 20000.0));
	    params.double_put(STRINGS[4], Tools_Widget.extractDouble(widthField, 2000.0, 4000.0, 5000.0));
	    params.double_put(STRINGS[43], Tools_Widget.extractDouble(rateField, 40000.0, 10000.0, 100000.0));
	    params.double_put(STRINGS[26], Tools_Widget.extractDouble(depthField, 3000.0, 500.0, 6000.0));
	    params.double_put(STRINGS[57], Tools_Widget.extractDouble(offsetField, 3000.0, 1000.0, 10000.0));
	}
	catch(Exception e)
	{
	    ExceptionMonitor.add(e);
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
	    if (editorPanel == null)
	    {
		int          i       = 0;

		editorPanel = LinearLayoutWidget.vert(3, null);

		stepField   = new JTextField(STRINGS[40]);
		sizeField   = new JTextField(STRINGS[11]);
		lengthField = new JTextField(STRINGS[50]);
		frequencyField=new JTextField(STRINGS[51]);
		widthField  = new JTextField(STRINGS[31]);
		rateField   = new JTextField(STRINGS[25]);
		depthField  = new JTextField(STRINGS[54]);
		offsetField = new JTextField(STRINGS[30]);
		amplitudeFields = new JTextField[5];
		bandwidthFields = new JTextField[5];

		GridLayoutWidget  uu_w = editorPanel.createGridLayoutWidget(3, STRINGS[22], 0);

		i = 0;
		uu_w.addSimple(i++, new JLabel(STRINGS[32]), rateField);
		uu_w.addSimple(i++, new JLabel(STRINGS[21]), stepField);
		uu_w.addSimple(i++, new JLabel(STRINGS[14]), sizeField);
		uu_w.addSimple(i++, new JLabel(STRINGS[42]), lengthField);
		uu_w.addSimple(i++, new JLabel(STRINGS[16]), frequencyField);
		uu_w.addSimple(i++, new JLabel(STRINGS[39]), widthField);
		uu_w.addSimple(i++, new JLabel(STRINGS[28]), depthField);
		uu_w.addSimple(i++, new JLabel(STRINGS[34]), offsetField);

		uu_w = editorPanel.createGridLayoutWidget(3, STRINGS[15], 0);
		for (i = 0; i < amplitudeFields.length; i++)
		{
		    amplitudeFields[i] = new JTextField(Integer.toString(500 + i*500));
		    bandwidthFields[i] = new JTextField(Integer.toString(2000 + i*200));
		    uu_w.addSimple(i, new JLabel(STRINGS[45]), amplitudeFields[i], bandwidthFields[i]);
		}
		editorPanel.addStretch(10);

		getParametersFromWidget();
	    }

	    return editorPanel;
	}
	catch(Exception e)
	{
	    ExceptionMonitor.add(e);
	    throw e;
	}
    }

    protected void work(Ensemble uu_outputEnsemble) throws Exception
    {
	try
	{
	    outputEnsemble = uu_outputEnsemble;
	}
	catch(Exception e)
	{
	    ExceptionMonitor.add(e);
	    uu_success = false;
	    uu_message = e.getMessage();
	}
    }

    public int outputCount()
    {
	return 1;
    }

    public boolean outputValid(int uu_index) throws Exception
    {
	try
	{
	    if (uu_index != 0) return false;
	    return (outputEnsemble != null);
	}
	catch(Exception e)
	{
	    throw e;
	}
    }

    public String outputName(int uu_index) throws Exception
    {
	try
	{
	    if (uu_index == 0) return STRINGS[36];
	}
	catch(Exception e)
	{
	    throw e;
	}

	return STRINGS[48];
    }

    @Override
    public Ensemble output(int uu_index) throws Exception
    {
	try
	{
	    if (uu_index == 0) return outputEnsemble;
	    return null;
	}
	catch(Exception e)
	{
	    throw e;
	}
    }

    public void reloadEditorWidgetFromParams()
    {
    }
}
