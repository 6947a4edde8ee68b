package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_2D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleQcProcessor;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FftNoiseFilter extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
    public FftNoiseFilter()
    {
        try
        {
            uniform_end_time=true;
            displayName=lookupStrings[9];
            description=lookupStrings[12];
            category=lookupStrings[17];
            configured=true;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public String uniqueID()
    {
        return lookupStrings[21];
    }    
    
    // ***********************************************************************************

    @Override
    public void handleParameterWidgetChanged(Object obj)
    {
        try
        {
            storeParameters(true);
        } catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            if (editorPanel==null) return;
            storeParameters(false);
        } catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }
    
    protected LinearLayoutWidget editorPanel;
    protected SliderWidget topSlider;
    protected SliderWidget bottomSlider;
    protected JTextField velocityField;
    protected JTextField thresholdField;
    protected JTextField startField;
    protected JTextField endField;

    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {

            if (editorPanel==null)
            {
                editorPanel=LinearLayoutWidget.vert(0,null);                                                          
                RefractionModel2.getInstance().update();
                JLabel label=new JLabel(lookupStrings[3]);
                label.setForeground(Color.blue);
                label.setBorder(BorderFactory.createRaisedBevelBorder());
                editorPanel.addComponent(label,0);
                
                int tmpVal;
                tmpVal=(int)parameters.double_get(lookupStrings[7],20.0);
                topSlider=new SliderWidget(this,null,lookupStrings[27],0,tmpVal,1.0,99.0);
                topSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(topSlider,0,null,true);
                editorPanel.addComponent(topSlider,0);
                
                tmpVal=(int)parameters.double_get(lookupStrings[26],20.0);
                bottomSlider=new SliderWidget(this,null,lookupStrings[11],0,tmpVal,1.0,99.0);
                bottomSlider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(bottomSlider,0,null,true);
                editorPanel.addComponent(bottomSlider,0);

                double tmp;
                
                GridLayoutWidget gridPanel;
                gridPanel=editorPanel.createGridLayoutWidget(3,0);
                
                int row;
                row=0;

                tmp=parameters.double_get_range(lookupStrings[1],-300.0,-2000.0,0.0);
                startField=new JTextField(Double.toString(tmp));
                startField.addActionListener(this);
                gridPanel.addComponent(new JLabel(lookupStrings[32]),row,0);
                gridPanel.addComponent(startField,row++,1,0.0,10.0,1,1);

                tmp=parameters.double_get_range(lookupStrings[6],500.0,200.0,2000.0);
                endField=new JTextField(Double.toString(tmp));
                endField.addActionListener(this);
                gridPanel.addComponent(new JLabel(lookupStrings[30]),row,0);
                gridPanel.addComponent(endField,row++,1,0.0,10.0,1,1);
              
                tmp=parameters.double_get_range(lookupStrings[4],200.0,50.0,2000.0);
                velocityField=new JTextField(Double.toString(tmp));
                velocityField.addActionListener(this);
                gridPanel.addComponent(new JLabel(lookupStrings[28]),row,0);
                gridPanel.addComponent(velocityField,row++,1,0.0,10.0,1,1);

                tmp=parameters.double_get_range(lookupStrings[15],0.7,0.01,0.99);
                thresholdField=new JTextField(Double.toString(tmp));
                thresholdField.addActionListener(this);
                gridPanel.addComponent(new JLabel(lookupStrings[23]),row,0);
                gridPanel.addComponent(thresholdField,row++,1,0.0,10.0,1,1);

                editorPanel.addStretch(10);
            }
            
            return editorPanel;
            
        } catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }

    protected void storeParameters(boolean notify)
    {
        try
        {

            parameters.double_put(lookupStrings[26],bottomSlider.getDoubleValue());
            parameters.double_put(lookupStrings[7],topSlider.getDoubleValue());

            double tmp;
            
            tmp=Tools_Widget.extractDouble(startField,-300.0,-2000.0,0.0);
            parameters.double_put(lookupStrings[1],tmp);

            tmp=Tools_Widget.extractDouble(endField,500.0,200.0,2000.0);
            parameters.double_put(lookupStrings[6],tmp);

            tmp=Tools_Widget.extractDouble(velocityField,200.0,50.0,2000.0);
            parameters.double_put(lookupStrings[4],tmp);

            tmp=Tools_Widget.extractDouble(thresholdField,0.2,0.01,0.99);
            parameters.double_put(lookupStrings[15],tmp);
            
            if (notify) broadcast(this,lookupStrings[19]);
            
        } catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    @Override
    public String getColumnName()
    {
        try
        {
            String usedkey=parameters.string_get(lookupStrings[8],"");
            return lookupStrings[10]+usedkey;
        }
        catch(Exception ex) {ExceptionMonitor.add(ex);}
        return "";
    }
    
    @Override
    public void reloadEditorWidgetFromParams()
    {
    }

    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        try
        {
            storeParameters(true);
        } catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        try
        {
            storeParameters(true);
        } catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    
    // ***********************************************************************************

    EnsembleQcProcessor qcWorker=new EnsembleQcProcessor();

// ***********************************************************************************
    
    protected class TraceState
    {
        protected TraceState()
        {
            boolean primed=FilterState.isPrimed();
            
            active=false;
            weight=1.0f;
            taper=1.0f;
            interpolator=new CubicTraceInterpolator();
            if (!primed) RefractionModel2.register(new int[3]);
        }
        
        public boolean active;
        public float sampleInterval;
        public float firstSampleCoord;
        public float noiseLevel;
        public float amplitude;
        public float weight;
        public float taper;
        public CubicTraceInterpolator interpolator;
        public float[] samples;
    }
    
    protected FFT_2D_Wrapper fftWrapper=new FFT_2D_Wrapper();
    protected ArrayRenormalization renormalizer=new ArrayRenormalization();

// ***********************************************************************************
 
    protected ArrayList<TraceState> traceStates=new ArrayList<TraceState>();

    protected Ensemble ensemble=null;
    
    protected float[] sampleBuffer=new float[20];
    
    protected float[] scratch=null;

// ***********************************************************************************
    
    protected int activeTraceCount=0;

    protected void interpolateTraces(Ensemble workingEnsemble)
    {
        boolean halted=FilterState.isHalted();
        try
        {
            
            for (int i=0;i<workingEnsemble.traceCount();++i)
            {
                EnsembleTrace tr=workingEnsemble.trace(i);
                
                TraceState sts=traceStates.get(i);
                
                FloatArrayWrapper usedTraceData=tr.data();

                if (halted) return;

                if (scratch==null) scratch=new float[usedTraceData.length()]; else if (scratch.length!=usedTraceData.length()) scratch=new float[usedTraceData.length()];
                usedTraceData.copyToArray(scratch);
                
                sts.interpolator.prepareInput(sts.samples,(float)startTime,4.0f);
                
                for (int index=0;index<usedTraceData.length();++index)
                {
                    float readCoord=sts.firstSampleCoord+(index*sts.sampleInterval);
                    scratch[index]=sts.interpolator.interpolate(readCoord);
                    if (halted) return;
                }
                
                usedTraceData.insertArray(scratch,scratch.length);
                if (halted) return;
            }

        } catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    int sampleCount=100;
    double windowLength=0.2;
    double noiseThreshold=0.2;

    protected void prepareTraceStates(Ensemble workingEnsemble)
    {
        boolean halted=FilterState.isHalted();
        try
        {
            
            while (traceStates.size()<workingEnsemble.traceCount())
            {
                traceStates.add(new TraceState());
                
                if (halted) return;
            }

            int usedWindowCount=(int)(0.5+(windowLength/4));
            
            activeTraceCount=0;
            
            for (int i=0;i<workingEnsemble.traceCount();++i)
            {
                EnsembleTrace tr=workingEnsemble.trace(i);
                
                TraceState sts=this.traceStates.get(i);
                FloatArrayWrapper usedTraceData=tr.data();

                sts.active=false;
                sts.sampleInterval=usedTraceData.getSampleInterval();
                sts.firstSampleCoord=usedTraceData.getFirstSampleCoord_WithShifts();
                
                sts.noiseLevel=1.0f; sts.amplitude=1.0f; sts.weight=1.0f; sts.taper=1.0f;
                if (halted) return;
                
                if (sts.samples==null) sts.samples=new float[sampleCount]; else if (sts.samples.length!=sampleCount) sts.samples=new float[sampleCount];
                
                if (usedTraceData.length()<=10) continue;
                
                if (tr.traceOkay())
                {
                    activeTraceCount++;
                    sts.active=true;
                } else continue;

                if (sampleBuffer.length<=usedTraceData.length()) sampleBuffer=new float[100+usedTraceData.length()];
                usedTraceData.copyToArray(sampleBuffer);
                
                sts.interpolator.prepareInput(sampleBuffer,sts.firstSampleCoord,sts.sampleInterval);
                for (int index=0;index<sampleCount;++index)
                {
                    float readCoord=(float)(startTime+index*4.0f);
                    sts.samples[index]=sts.interpolator.interpolate(readCoord);
                    if (halted) return;
                }
                
                // **************************************************************************************
                
                sts.noiseLevel=renormalizer.computeNoiseLevel(sts.samples,usedWindowCount);
                

                if (sts.noiseLevel>noiseThreshold)
                {
                    // mute the noisy trace
                    
                    for (int index=0;index<sampleCount;++index)
                    {
                        sts.samples[index]=0.0f;
                        if (halted) return;
                    }
                        
                    // this will insert an empty trace
                }

            }
                
        } catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    double lowPercent=0.2;
    double highPercent=0.2;
    double startTime=0.2;
    double endTime=0.2;
    
    @Override
    protected void work(Ensemble workingEnsemble) throws Exception
    {
        boolean halted=FilterState.isHalted();
        try
        {
            ensemble=workingEnsemble;

            lowPercent=0.01*parameters.double_get(lookupStrings[18],20.0);
            highPercent=0.01*parameters.double_get(lookupStrings[31],35.0);
            startTime=parameters.double_get_range(lookupStrings[16],-300.0,-2000.0,0.0);
            endTime=parameters.double_get_range(lookupStrings[24],500.0,200.0,2000.0);
            sampleCount=(int)(0.5+(endTime/4));
            windowLength=parameters.double_get_range(lookupStrings[25],200.0,50.0,2000.0);
            noiseThreshold=parameters.double_get_range(lookupStrings[20],0.2,0.01,0.99);

            EnsembleGroupManager pgm=new EnsembleGroupManager();
            pgm.setParentEnsemble(ensemble);
            pgm.prepareGroupsBasedOnInteger(lookupStrings[29],lookupStrings[5]);

            for (int i=0;i<pgm.groups.size();++i)
            {
                Ensemble curEnsemble=((EnsembleGroupManager.GroupInfo)pgm.groups.get(i)).ensemble;
                
                curEnsemble.sortInt(0,lookupStrings[13],lookupStrings[22],lookupStrings[13],lookupStrings[2]);
                                

                if (halted) return;
                
                if (curEnsemble.traceCount()<5) continue;
                
                // we need to grab and prepare all traces

                prepareTraceStates(curEnsemble);
                
                // grab all of the traces!
                
                FFT_2D_Wrapper curWrapper=new FFT_2D_Wrapper();

                if (activeTraceCount!=curEnsemble.traceCount()) continue;
                
                curWrapper.setExternalDimensions(sampleCount,activeTraceCount);

                for (int j=0;j<activeTraceCount;++j)
                {
                    TraceState sts=this.traceStates.get(j);
                    curWrapper.insertColumn_Float(j,sts.samples);
                    if (halted) return;
                }
                
// ***********************  now we process the entire damn thing as a group *******************

                curWrapper.forward();
                curWrapper.filter(highPercent,lowPercent);
                curWrapper.inverse();

                // now we obtain all of these traces and put them back into our structs
                
                for (int j=0;j<activeTraceCount;++j)
                {
                    TraceState sts=this.traceStates.get(j);
                    curWrapper.getColumn_Float(j,sts.samples);
                    if (halted) return;
                }
                
                // resample the filtered samples back onto each trace's own sample grid

                interpolateTraces(curEnsemble);
                
            }
            
        } catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            workOkay=false;
            errorMessage=ex.getMessage();
        }
    }
    
// ********************************************************************************
// ********************************************************************************

    public int outputCount()
    {
        return 1;
    }

    @Override
    public boolean outputValid(int index) throws Exception
    {
        try
        {
            if (index==0) return this.ensemble!=null;
            return false;
        }
        catch(Exception ex){throw ex;}
    }

    @Override
    public String outputName(int index) throws Exception
    {
        try
        {
            if (index==0) return lookupStrings[14];
            return lookupStrings[0];
        }
        catch(Exception ex){throw ex;}
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            if (index==0) return ensemble;
            return null;
        }
        catch(Exception ex){throw ex;}
    }

    
    private static final String[] lookupStrings;

    private static String decodeLookupString(String segment)
    {
        char[] chars=segment.toCharArray();
        for (int k=0;k<chars.length;++k)
        {
            int key;
            switch (k%7)
            {
                case 0: key=119; break;
                case 1: key=33; break;
                case 2: key=91; break;
                case 3: key=34; break;
                case 4: key=30; break;
                case 5: key=124; break;
                default: key=40; break;
            }
            chars[k]=(char)(chars[k]^(100^key));
        }
        return new String(chars).intern();
    }

    static
    {
        String[] decoded=new String[33];
        int count=0;

        // two packed blocks; each entry is a length character followed by the encoded text
        String packed="";
        int packedLength=packed.length();
        int entryLength='\u0005';
        int pos=-1;
        boolean lastBlock=false;

        while (true)
        {
            ++pos;
            decoded[count++]=decodeLookupString(packed.substring(pos,pos+entryLength));
            pos+=entryLength;
            if (pos<packedLength)
            {
                entryLength=packed.charAt(pos);
                continue;
            }
            if (lastBlock) break;
            lastBlock=true;
            packed="";
            packedLength=packed.length();
            entryLength='\r';
            pos=-1;
        }
        lookupStrings=decoded;
    }

}
