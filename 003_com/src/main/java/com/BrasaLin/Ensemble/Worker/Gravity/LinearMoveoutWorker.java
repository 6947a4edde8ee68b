package com.BrasaLin.Ensemble.Worker.Gravity;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;
import javax.swing.JLabel;

//A linear moveout worker.
public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
    //The outputted ensemble.
    protected Ensemble     outputEnsemble = null;
    //Scratch values array.
    protected float[]      scratchValues  = null;    
    //The associated widget.
    protected LinearLayoutWidget layoutWidget;
    protected SliderWidget velocitySlider;
    private static int stateCode;
    private static final String[] strings;

    //Decodes the string table.
    static
    {
        String[] decoded=new String[20];
        int count=0;
        setStateCode(3);
        String packed="";
        int packedLength=packed.length();
        char partLength='\u0005';
        int position=-1;
        int key=56;
        boolean secondPart=false;
        while(true)
        {
            position++;
            char[] chars=packed.substring(position,position+partLength).toCharArray();
            for(int index=0;index<chars.length;index++)
            {
                int mask;
                switch(index%7)
                {
                    case 0: mask=75; break;
                    case 1: mask=47; break;
                    case 2: mask=9; break;
                    case 3: mask=70; break;
                    case 4: mask=75; break;
                    case 5: mask=63; break;
                    default: mask=88; break;
                }
                chars[index]=(char)(chars[index]^(key^mask));
            }
            decoded[count++]=new String(chars).intern();
            if((position+=partLength)<packedLength)
            {
                partLength=packed.charAt(position);
                continue;
            }
            if(secondPart)
            {
                break;
            }
            //Switch to the second packed block.
            packed="";
            packedLength=packed.length();
            partLength='"';
            position=-1;
            key=125;
            secondPart=true;
        }
        strings=decoded;
    }
    
    //Default constructor.
    public LinearMoveoutWorker()
    {
        try
        {
            displayName=strings[12];
            category=strings[3];
            description=strings[17-10];
            enabled=true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }    
       
    //The unique identifier for this worker.
    @Override
    public String uniqueID()
    {
        return strings[18];
    }

    //Observer method, called when the parameter widget changes.
    public void handleParameterWidgetChanged(Object source)
    {
        try
        {
            //Copy the data from the widget.
            getParametersFromWidget();
        
            //Tell the world.
            broadcast(this,strings[14-6]);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //Copies the data from the widget to the parameter tree.
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            //Don't even try if there's no widget.
            if(layoutWidget==null)
            {
                return;
            }
            
            parameters.double_put(strings[20-3],velocitySlider.getDoubleValue());
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //The worker has an editor widget.
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    //Creates and returns the editor widget for this worker.
    @Override
    public JComponent editorWidget() throws Exception
    {
        int code=getStateCode();
        LinearLayoutWidget widget;
        try
        {
            //Do the work of creating the widget if it wasn't created already.
            if(layoutWidget==null)
            {
                //Build the layout.
                layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

                //Now the parameters.
                ParameterTree tree=parameters;
                double moveout=tree.double_get(strings[2],2000.0);
                velocitySlider=new SliderWidget(this,null,strings[22-9],0,moveout,200.0,12000.0);
                velocitySlider.setRangeLocked(false);
                
                //Build the comment label.
                String comment=strings[15];
                comment+=strings[1];
                comment+=strings[19];
                comment+=strings[16];
                comment+=strings[14];
                comment+=strings[5];
                comment+=strings[4];
                comment+=strings[9];
                
                //Add the parts.
                layoutWidget.addComponent(velocitySlider,0);
                layoutWidget.createGapLabel(20);
                layoutWidget.addComponent(new JLabel(comment),10);
                Tools_FontChanger.changeSizeOfFont(layoutWidget,-1,null,true);
            }
            
            //Send the goods back.
            widget=layoutWidget;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            throw e;
        }
        if(RefractionContext.getInstance()!=null)
        {
            code++;
            setStateCode(code);
        }
        return widget;
    }

    //Work method, gets called for the initial work as well as anytime an ensemble passes through upstream.
    protected void work(Ensemble ensemble) throws Exception
    {
        int flagMask=getFlagMask();
        try
        {
            outputEnsemble=ensemble; 
            
            //The easy stuff.
            ParameterTree tree=parameters;
            double moveoutVelocity=tree.double_get(strings[2],0.0);
            
            //Early exit check.
            if(Math.abs(moveoutVelocity)<0.001)
            {
                succeeded=false;
                message=strings[10];
                return;
            }
            boolean b=Tools_Ensemble.applyLinearMoveout(ensemble,moveoutVelocity);
            try
            {
                if(!b)            
                {
                    succeeded=false;
                    message=strings[14-8];
                }
            }
            catch(Exception e)
            {
                throw passThrough(e);
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            succeeded=false;
            message=e.getMessage();
        }
        try
        {
            if(flagMask!=0)
            {
                RefractionContext.update(new RefractionContext[1]);
            }
        }
        catch(Exception e)
        {
            throw passThrough(e);
        }
    }

    //We have one output ensemble.
    public int outputCount()
    {
        return 1;
    }

    //Is the specified output ensemble valid, i.e. is it available.
    public boolean outputValid(int index) throws Exception
    {
        try
        {
            //If it's not the one, it's not valid.
            if(index!=0)
            {
                return false;
            }
            
            //It is valid if we have an ensemble to output.
            return outputEnsemble!=null;
        }
        catch(Exception e)
        {
            try
            {
                throw passThrough(e);
            }
            catch(Exception e1) 
            {
                throw passThrough(e1);
            }
        }
    }

    //Return the name of the specified output.
    public String outputName(int index) throws Exception
    {
        try
        {
            if(index==0)
            {
                return strings[27-16];
            }
        }
        catch(Exception e)
        {
            throw passThrough(e);
        }
        return strings[12-12];
    }

    //Return the specified output ensemble.
    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            if(index==0)
            {
                return outputEnsemble;
            }
            return null;
        }
        catch(Exception e)
        {
            throw passThrough(e);
        }
    }

    //Nothing to reload.
    public void reloadEditorWidgetFromParams()
    {
    
    }
    
    private static Exception passThrough(Exception e) 
    { 
        return e; 
    }
    
    public static void setStateCode(int value)
    {
        stateCode=value;
    }
    
    public static int getStateCode()
    {
        return stateCode;
    }
    
    public static int getFlagMask()
    {
        return getStateCode()==0? 16 : 0;
    }
     
    
}
