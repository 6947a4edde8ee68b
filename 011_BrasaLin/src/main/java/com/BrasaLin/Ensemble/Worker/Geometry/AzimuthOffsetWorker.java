/*
 * Computes azimuth and offset for an ensemble through Tools_Ensemble.computeAzimuthAndOffset and
 * passes the same ensemble on as its one output. It has no editor: hasEditorWidget returns false,
 * editorWidget throws, and the parameter callbacks do nothing. work stores the ensemble before
 * computing, so outputValid reports true for index 0 after any run. A false result or an exception
 * sets the inherited D to false and puts a message in E.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

public class AzimuthOffsetWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{

    /**
     * Set by work to the input ensemble; read by outputValid and output.
     */
    protected Ensemble currentEnsemble=null;
    /**
     * Filled once by the static block, from two blocks, into eight slots.
     */
    private static final String[] stringTable;

    static
    {
        // Decode the packed string table.
        String[] table=new String[8];
        // The count returned by the first block places the second block's strings right after it.
        int count=decodeBlock("",38,42,table,0);
        decodeBlock("",7,51,table,count);
        stringTable=table;
    }

    // Each block holds length-prefixed segments; the first segment's length is passed in.
    private static int decodeBlock(String block,int firstLength,int key,String[] table,int count)
    {
        // Segments are read in sequence: each one after the first is prefixed by one char holding
        // its length, and the updated count is returned.
        int length=block.length();
        int segmentLength=firstLength;
        int pos=0;
        while (true)
        {
            char[] chars=block.substring(pos,pos+segmentLength).toCharArray();
            for(int j=0;j<chars.length;j++)
                chars[j]=(char)(chars[j]^(key^maskFor(j%7)));
            table[count++]=new String(chars).intern();
            pos+=segmentLength;
            if (pos>=length) return count;
            segmentLength=block.charAt(pos);
            pos++;
        }
    }

    /**
     * Position j%7 selects one of seven values; position 6 takes the default.
     */
    private static int maskFor(int index)
    {
        switch(index)
        {
            case 0: return 49;
            case 1: return 60;
            case 2: return 34;
            case 3: return 76;
            case 4: return 3;
            case 5: return 45;
            default: return 117;
        }
    }

    /**
     * Sets the inherited l_2, m, n_2 and s; a failure is recorded rather than thrown.
     */
    public AzimuthOffsetWorker()
    {
        try
        {
            l_2=stringTable[1];
            m=stringTable[3];
            n_2=stringTable[2];
            s=true;
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
        }
    }

    public String uniqueID()
    {
        return stringTable[0];
    }

    /**
     * Nothing to do, since this worker has no widgets.
     */
    public void handleParameterWidgetChanged(Object caller)
    {
    }

    public void getParametersFromWidget()
    {        
    }

    public boolean hasEditorWidget()
    {
        return false;
    }

    /**
     * Always throws after recording, so a caller that skips the hasEditorWidget check gets an
     * exception.
     */
    public JComponent editorWidget() throws Exception
    {
        try
        {
            throw new Exception(stringTable[4]);
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            throw err;
        }
    }

    protected void work(Ensemble input) throws Exception
    {
        GeometrySearchWorker.getRefractions();
        try
        {
            // Stored before the computation, so the ensemble is still the output when
            // computeAzimuthAndOffset returns false or throws.
            currentEnsemble=input;
            boolean ok=Tools_Ensemble.computeAzimuthAndOffset(input);
            try
            {
                // A false result does not throw; D is cleared and E gets a fixed message from the
                // table.
                if (!ok)
                {
                    D=false;
                    E=stringTable[7];
                }
            }
            catch(Exception err)
            {
                throw err;
            }
        }
        catch(Exception err)
        {
            ExceptionMonitor.add(err);
            // An exception, unlike a false result, puts the exception's own message in E.
            D=false;
            E=err.getMessage();
        }
        try
        {
            if (RefractionContext.current()!=null) 
            	GeometrySearchWorker.setRefractions(new RefractionContext[3]);
        }
        catch(Exception err)
        {
            throw err;
        }
    }

    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            // Only index 0 exists, and it is valid only once work has stored an ensemble.
            if (index!=0) return false;
            return currentEnsemble!=null;
        }
        catch(Exception err)
        {
            throw err;
        }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            if (index==0) return stringTable[6];
        }
        catch(Exception err)
        {
            throw err;
        }
        // Any index other than 0 gets this other table entry.
        return stringTable[5];
    }

    public Ensemble output(int index) throws Exception
    {
        try
        {
            // Returns the stored input ensemble, the same object that was passed to work.
            if (index==0) return currentEnsemble;
            return null;
        }
        catch(Exception err)
        {
            throw err;
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() 
    {
    }

}
