package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.NumericHelper;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker2 extends EnsembleWorker_Base
	implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
	protected Ensemble outputEnsemble = null;

	// graphical widgets -- created in editorWidget()
	protected LinearLayoutWidget editorPanel  = null;
	protected ModeSelectorWidget modeSelector;
    protected JTextField mode1FirstField,mode1SecondField,mode2SecondField,mode2FirstField,percentField,traceLengthField,mode0Field;
    protected ComboStringListWrapper primaryCombo,secondaryCombo;
    protected JTextField maxOffsetField,maxNoiseField;
    
    protected Range_Double mode1Range = null;
    protected Range_Double mode2Range = null;
    protected NumericHelper numericHelper = new NumericHelper();
    
    private static final String[] lookupStrings;
    // decodes the obfuscated string table
    static {
    	String[] strings = new String[63];
    	int index = 0;
    	String data = "";
    	int dataLength = data.length();
    	char chunkLength = '\u0006';
    	int pos = -1;
    	int key = 126;
    	boolean lastPart = false;

    	while (true) {
    		pos++;
    		char[] chArr = data.substring(pos, pos + chunkLength).toCharArray();
    		for (int charPos = 0; charPos < chArr.length; charPos++) {
    			int mask;
    			switch (charPos % 7) {
    			case 0:
    				mask = 43;
    				break;
    			case 1:
    				mask = 35;
    				break;
    			case 2:
    				mask = 80;
    				break;
    			case 3:
    				mask = 121;
    				break;
    			case 4:
    				mask = 17;
    				break;
    			case 5:
    				mask = 25;
    				break;
    			default:
    				mask = 102;
    				break;
    			}
    			chArr[charPos] = (char)(chArr[charPos] ^ (key ^ mask));
    		}
    		strings[index++] = new String(chArr).intern();
    		if ((pos += chunkLength) < dataLength) {
    			chunkLength = data.charAt(pos);
    			continue;
    		}
    		if (lastPart) break;
    		data = "";
    		dataLength = data.length();
    		chunkLength = '\u0004';
    		pos = -1;
    		key = 63;
    		lastPart = true;
    	}
    	lookupStrings = strings;
    }


    /**
     * Class constructor.
     */
    public SyntheticTraceWorker2()
    {
        try
        {
            workerName = lookupStrings[44];
            ensembleName = lookupStrings[19];
            inputEnsembleName = lookupStrings[36];
            active = true;
            listedAsWorker = false;
            threaded = false;
        }
	    catch(Exception e)
	    {
	    	ExceptionMonitor.add(e);
	    }
    }

    /**
     * @return A unique (found only here) string identifying this class.
     */
    @Override
    public String uniqueID()
    {
        return lookupStrings[31];        
    }

    @Override
    public void handleMessenger(Messenger.Message msg, Object origin, Object detail)
    {
    	try {
    		if ( msg == Messenger.Message.ColumnsModified ||
    		     msg == Messenger.Message.ProjectVersionChanged)
    		{
    			refreshLists();
    		}
    	} catch(Exception e) {
    		ExceptionMonitor.add(e);
    	}
    }
    
    @Override
    public void handleGenericObjectListener(Object origin, Object detail) {
		try
		{
			storeParameters(true);

			String s1=primaryCombo.getSelectedString();
			String s2 = secondaryCombo.getSelectedString();
			int mode = modeSelector.getMode();

			mode1FirstField.setEnabled(mode==1);
			mode1SecondField.setEnabled(mode==1);
			mode2FirstField.setEnabled(mode==2);
			mode2SecondField.setEnabled(mode==2);
			percentField.setEnabled(mode==1 || mode==2);
			mode0Field.setEnabled(mode==0);

			parameters.string_put(lookupStrings[20],s1);
			parameters.string_put(lookupStrings[49],s2);
			broadcast(this, lookupStrings[40]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}

    }
    
    protected void refreshLists()
    {
		try
		{
			RefractionContext.refresh();
			if (editorPanel == null) return;
			ArrayList<String> list = new ArrayList<String>();
			if (AppType.isRefraction())
				list = ExecutionFlags.listValues(lookupStrings[54]);

			Collections.sort(list);
			primaryCombo.setStringArray(list);
			list = ExecutionFlags.listAllValues();
			secondaryCombo.setStringArray(list);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
    }
    
	@Override
	public void actionPerformed(ActionEvent arg0) {
		try
		{
			storeParameters(true);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
   
    @Override
    public void getParametersFromWidget() {
		try
		{
			storeParameters(false);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
    }


    public void storeParameters(boolean notify)
    {
		try
		{
	        if (editorPanel == null) return;
	       
	        String s1=primaryCombo.getSelectedString();
			String s2 = secondaryCombo.getSelectedString();
	        
            parameters.int_put(lookupStrings[26],modeSelector.getMode());
	        parameters.string_put(lookupStrings[0],s1);
	        parameters.string_put(lookupStrings[42],s2);
	        
	        parameters.double_put(lookupStrings[60],Tools_Widget.extractDouble(mode2SecondField, 500, 200, 1000));
	        parameters.double_put(lookupStrings[25],Tools_Widget.extractDouble(mode2FirstField, 500, 200, 3000));

	        parameters.double_put(lookupStrings[50],Tools_Widget.extractDouble(mode1FirstField, 500, 200, 1000));
	        parameters.double_put(lookupStrings[16],Tools_Widget.extractDouble(mode1SecondField, 500, 200, 3000));

	        
	        parameters.double_put(lookupStrings[53],Tools_Widget.extractDouble(percentField, 50, 5, 90));
	        parameters.double_put(lookupStrings[61],Tools_Widget.extractDouble(mode0Field, 500, 200,1000));
	        parameters.double_put(lookupStrings[23],Tools_Widget.extractDouble(traceLengthField, 1000, 1000, 3000));
	               
	        parameters.double_put(lookupStrings[24],Tools_Widget.extractDouble(maxOffsetField, 5000, 1000, 30000));
	        parameters.double_put(lookupStrings[35],Tools_Widget.extractDouble(maxNoiseField, 10, 0, 100));

	        if (notify) broadcast(this, lookupStrings[62]);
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
    public void reloadEditorWidgetFromParams()
    {
    	
    }

    /**
     * @return the editor widget, created on the first call and kept in editorPanel.
     */
    @Override
    public JComponent editorWidget() throws Exception
    {
		try
		{
	        if (editorPanel == null)
	        {
	            editorPanel = LinearLayoutWidget.vert(3, null);
	            
	            double t = parameters.double_get(lookupStrings[23],1000);
		        traceLengthField = new JTextField(Double.toString(t));
		        traceLengthField.addActionListener(this);
		        editorPanel.addHorzPair(new JLabel(lookupStrings[46]),0,traceLengthField,10);
		        
		        int mode = parameters.int_get(lookupStrings[26],0);
		        modeSelector = new ModeSelectorWidget(LinearLayoutWidget.Direction.Horizontal,
		        		lookupStrings[13], lookupStrings[59],lookupStrings[7],lookupStrings[14]);
		        modeSelector.setMode(mode);
		        editorPanel.addComponent(modeSelector, 0);
		        modeSelector.listener().addListener(this);
		        mode = modeSelector.getMode();
		        
		     GridLayoutWidget glw = editorPanel.createGridLayoutWidget(0, 0);
		     int ir = 0;
		       
		        double dv = parameters.double_get(lookupStrings[50],500);
		        mode1FirstField = new JTextField(Double.toString(dv));
		        mode1FirstField.addActionListener(this);
		        mode1FirstField.setEnabled(mode==1);
		        
		        dv = parameters.double_get(lookupStrings[16],500);
		        mode1SecondField = new JTextField(Double.toString(dv));
		        mode1SecondField.addActionListener(this);
		        mode1SecondField.setEnabled(mode==1);
		        
		        dv = parameters.double_get(lookupStrings[25],500);
		        mode2FirstField = new JTextField(Double.toString(dv));
		        mode2FirstField.addActionListener(this);
		        mode2FirstField.setEnabled(mode==2);
		        
		        dv = parameters.double_get(lookupStrings[60],500);
		        mode2SecondField = new JTextField(Double.toString(dv));
		        mode2SecondField.addActionListener(this);
		        mode2SecondField.setEnabled(mode==2);
		        
		        dv = parameters.double_get(lookupStrings[53],50);
		        percentField = new JTextField(Double.toString(dv));
		        percentField.addActionListener(this);
		        percentField.setEnabled(mode==1 || mode == 2);

		        glw.addSimple(ir++, new JLabel(lookupStrings[12]), mode1FirstField);
		        glw.addSimple(ir++, new JLabel(lookupStrings[41]), mode1SecondField);
		        glw.addSimple(ir++, new JLabel(lookupStrings[6]), mode2FirstField);
		        glw.addSimple(ir++, new JLabel(lookupStrings[2]), mode2SecondField);

		        glw.addSimple(ir++, new JLabel(lookupStrings[47]), percentField);

		        
		        dv = parameters.double_get(lookupStrings[61],500);
		        mode0Field = new JTextField(Double.toString(dv));
		        mode0Field.addActionListener(this);
		        mode0Field.setEnabled(mode==0);
		        glw.addSimple(ir++, new JLabel(lookupStrings[8]), mode0Field);
		        
		        String s1 = parameters.string_get(lookupStrings[0],
		        		lookupStrings[10]);
		        String s2 = parameters.string_get(lookupStrings[42],
		        		lookupStrings[10]);
		        primaryCombo = new ComboStringListWrapper();
		        primaryCombo.listener().addListener(this);
		        primaryCombo.setPreferredSelected(s1);
	
		        secondaryCombo = new ComboStringListWrapper();
		        secondaryCombo.listener().addListener(this);
		        secondaryCombo.setPreferredSelected(s2);
		        glw.addSimple(ir++, new JLabel(lookupStrings[27]), primaryCombo);
		        
		        glw.addSimple(ir++, new JLabel(lookupStrings[4]), secondaryCombo);
		      
		        double offset = parameters.double_get(lookupStrings[24],5000);
		        double noise = parameters.double_get(lookupStrings[35],0);
		        maxOffsetField = new JTextField(Double.toString(offset));
		        maxNoiseField = new JTextField(Double.toString(noise));
		        maxOffsetField.addActionListener(this);
		        maxNoiseField.addActionListener(this);

		        
		        glw.addSimple(ir++, new JLabel(lookupStrings[29]), maxOffsetField);
		        glw.addSimple(ir++, new JLabel(lookupStrings[28]), maxNoiseField);
		        
		        refreshLists();
		        
		        editorPanel.addStretch(10);
		        
   
		        Tools_FontChanger.changeSizeOfFont(editorPanel,-2,null,true);

		        Messenger.singleton().addListener(this);
		        
		        getParametersFromWidget();  // get parameters from the widget
	        }
	
	        return editorPanel;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
    }

	
	
	/**
	 * Fills every trace of the given ensemble with synthetic data and keeps it as the output.
	 */
	@Override
	protected void work(Ensemble l) throws Exception
	{
		int tt[]=SyntheticSupport.selectedTraces();
		
		try
		{
			outputEnsemble = l;

			if (l.traceCount() < 1) return;
			try
			{
				storeParameters(false);
				if (mode1Range == null) {
					mode1Range = ExecutionFlags.rangeFor(lookupStrings[5],
							true, true);
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			
			try
			{
				if (mode2Range == null)
					mode2Range = ExecutionFlags.rangeFor(lookupStrings[38],
							true, true);
			}
			catch(Exception e)
			{
				throw e;
			}
			
			int mode = parameters.int_get(lookupStrings[56],0);

			double U1=parameters.double_get(lookupStrings[45],500);
			double L1=parameters.double_get(lookupStrings[9],500);
			double U2=parameters.double_get(lookupStrings[22],500);
			double L2=parameters.double_get(lookupStrings[48],500);
			double pct=parameters.double_get(lookupStrings[33],50);
			
			pct=Math.max(0.1,0.01*pct);
			pct=Math.min(pct,0.9);
			
			double tv=mode1Range.range();
			double cl=pct*tv;
			double a=(tv-cl)/2;
			
			double p1v=mode1Range.rangeMin()+a;
			double p2v=mode1Range.rangeMax()-a;
			
			double m=(L2-U2)/(p2v-p1v);
			double b=U2 - m*p1v;
			
			double p1=0,p2=0;
			
			if (mode==2)
			{
				tv = mode2Range.range();
				cl=pct*tv;
				a=(tv-cl)/2;
				p1 = mode2Range.rangeMin()+a;
				p2 = mode2Range.rangeMax()-a;
				m=(U1-L1)/(p2-p1);
				b=L1 - m*p1;
			}
			
			int iv = outputEnsemble.dictionary().getEntryIndex(lookupStrings[18],
					lookupStrings[51]);
					
			int ic = outputEnsemble.dictionary().getEntryIndex(lookupStrings[57],
					lookupStrings[15]);
					
			int ip1 = outputEnsemble.dictionary().getEntryIndex(lookupStrings[21],
					lookupStrings[43]);
					
			int ip2 = outputEnsemble.dictionary().getEntryIndex(lookupStrings[32],
					lookupStrings[17]);
					
			int ir1 = outputEnsemble.dictionary().getEntryIndex(lookupStrings[58],
					lookupStrings[43]);
			int ir2 = outputEnsemble.dictionary().getEntryIndex(lookupStrings[3],
					lookupStrings[17]);
	
			double v1,v2,center;
	
			for(int i=0;i<l.traceCount();i++)
			{
				EnsembleTrace t = l.trace(i);
				v2=t.header().getDouble(ip2); v1=t.header().getDouble(ir2);
				center=0.5*(v1+v2);
				t.header().putDouble(ic, center);
				
				v2=t.header().getDouble(ip1); v1=t.header().getDouble(ir1);
				center=0.5*(v1+v2);
				try
				{
					t.header().putDouble(iv, center);
					if (tt==null) return;
				}
				catch(Exception e)
				{
					throw e;
				}
			}
			
			double P1 = parameters.double_get(lookupStrings[30],1000);
			double V1 = parameters.double_get(lookupStrings[52],500);
			double si = 4;
			double kt = P1/si;
			int sampleCount = (int)(0.5+kt);
			
			double maxoff = parameters.double_get(lookupStrings[55],5000);
			double maxnoise = parameters.double_get(lookupStrings[39],0);
			double noisemod = (maxnoise)/(maxoff*maxoff);
			
			String pname = parameters.string_get(lookupStrings[0],"");
			String sname = parameters.string_get(lookupStrings[42],lookupStrings[34]);

			float f[] = new float[sampleCount];
			double perp1 = 0.001;
			double vmod = 0.001;
			
			int ia = outputEnsemble.dictionary().getEntryIndex(lookupStrings[3], pname);
			int ib = outputEnsemble.dictionary().getEntryIndex(lookupStrings[32], pname);
			int ic1 = outputEnsemble.dictionary().getEntryIndex(lookupStrings[3], sname);
			int id1 = outputEnsemble.dictionary().getEntryIndex(lookupStrings[32], sname);
			
			int io = outputEnsemble.dictionary().getEntryIndex(lookupStrings[57],
					lookupStrings[37]);
	
			
			for(int i=0;i<l.traceCount();i++)
			{
				EnsembleTrace t = l.trace(i);

				double first = t.header().getDouble(ia);
				double second = t.header().getDouble(ib);
				
				double TMP = t.header().getDouble(id1);
				double secondary = t.header().getDouble(ic1);
				double offset = t.header().getDouble(io);
				
				double noise = noisemod * offset * offset;
				
				try
				{
					if (tt==null) return;
				}
				catch(Exception e)
				{
					throw e;
				}
			
				if (mode==2)
				{
					double freq = t.header().getDouble(iv);
					if (freq<=p1) V1=L1;
					if (freq>=p2) V1=U1;
					try
					{
						if (freq>=p1 && freq<=p2) V1=m*freq+b;
					}
					catch(Exception e)
					{
						throw e;
					}
				}
				
				if (mode==1)
				{
					center = t.header().getDouble(ic);
					if (center<=p1v) V1=U2;
					if (center>=p2v) V1=L2;
					try
					{
						if (center>=p1v && center<=p2v) V1=m*center+b;
					}
					catch(Exception e)
					{
						throw e;
					}
				}
	
				for(int j=0;j<sampleCount;j++)
				{
					f[j]=0;
					
					double sum = V1+first+second+noise;
					float xv=(float)Math.abs(vmod*sum - j*perp1*si);
					float v = (float)(Math.cos(xv/0.007F)*Math.exp(0.0-xv/0.012F));
					float amp = (float)(TMP+secondary);
					float rnd = amp*2.0F*(0.5F-(float)Math.random());
				
					try
					{
						f[j]+=100.0F*(v+rnd);
					}
					catch(Exception e)
					{
						throw e;
					}
				}
				
				t.data().insertArray(f,sampleCount);
				t.data().setFirstSampleCoord(0);
				t.data().setSampleInterval((float)si);
			}
	  		
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded  = false;
			errorMessage  = e.getMessage();
		}
	}

	/**
	 * @return The # of output ensembles 
	 */
	@Override
	public int outputCount()
	{
		return(1);
	}
	@Override
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index!=0) return(false);
			if (outputEnsemble!=null) return(true);
			return(false);
		}
		catch(Exception e) {throw WRAPEXCEPTION(e);}
	}
	/**
	 * @return The display name of the ensemble produced by this worker
	 */
	@Override
	public String outputName(int index) throws Exception
	{
		try
		{
			switch(index)
			{
			case 0: return(lookupStrings[1]);
			}
		}
		catch(Exception e) {throw WRAPEXCEPTION(e);}
		return(lookupStrings[11]);
	}
	/**
	 * Provides the output ensemble generated by this worker
	 */
	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index==0) return(outputEnsemble);
			return(null);
		}
		catch(Exception e) {throw WRAPEXCEPTION(e);}
	}

	private static Exception WRAPEXCEPTION(Exception e)
	{
		return(e);
	}

}
