package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.Eikonal2D.Eikonal2DSolver;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class TimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
    protected Ensemble ensemble = null;
    protected float[] shiftTable = null;

    //--------------------------------------------------
    //   UI related
    //--------------------------------------------------
    protected LinearLayoutWidget layoutWidget;
    protected ComboStringListWrapper folderList;
    protected JButton   runButton;
    protected Eikonal2DSolver solver;               //loaded from the selected folder, cached...
    protected boolean ignoreChanges = true;      //not valid until directory list is set-up...
    protected int     lastShotIndex = -9999;


    public TimeShiftWorker()
    {
        try
        {
            enabled = true;
            workerId = decodedStrings[3];
            displayName = decodedStrings[8];
            helpText = decodedStrings[24];
            selectable = true;
            editable = true;
        }
        catch (Exception err){ ExceptionMonitor.add(err);  }
    }

    //---------------------------------------------
    //---------------------------------------------
    public void handleMessenger(Messenger.Message kind, Object sender, Object data)
    {
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public void handleGenericObjectListener(Object sender, Object notesObject)
    {
        try
        {
            if (sender == folderList)
            {
                if (ignoreChanges) return;
                String item = folderList.getSelectedString();
                parameters.string_put(decodedStrings[6], item);
                loadSolver();
                broadcast(this, decodedStrings[11]);
            }
        }
        catch(Exception err){ ExceptionMonitor.add(err); }
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public String uniqueID()
    {
        return decodedStrings[13];
    }

    //---------------------------------------------
    //---------------------------------------------
    protected void refreshFolderList()
    {
        try
        {
            ignoreChanges = true;

            RefractionContext context = RefractionContext.instance();
            String directory =  context.getDirectory(decodedStrings[12]);
            ArrayList<String> subs = Tools_FileSystem.subdirectories(directory, false);
            folderList.setStringArray(subs);
            String current = parameters.string_get(decodedStrings[17], "");
            if (current.length()  > 1) { folderList.setPreferredSelected(current); }
            if (folderList.getItemCount() >= 1 && solver == null)
            {
                String item = folderList.getSelectedString();
                parameters.string_put(decodedStrings[17], item);
                loadSolver();
                broadcast(this, decodedStrings[22]);
            }
            ignoreChanges = false;
        }
        catch(Exception err){ ExceptionMonitor.add(err); }
    }

    //---------------------------------------------
    //---------------------------------------------
    protected void loadSolver()
    {
        try
        {
            solver = null;
            lastShotIndex = -9999;
            String folder = parameters.string_get(decodedStrings[17], "");
            if (folder.length() < 1) return;
            solver  = new Eikonal2DSolver(folder);
            if (solver.isValid() == false)
            {
                solver = null;
            }
        }
        catch(Exception err){ ExceptionMonitor.add(err); }
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            refreshFolderList();
        }
        catch(Exception err){ ExceptionMonitor.add(err); }
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public void handleParameterWidgetChanged(Object sender)
    {
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            //this takes the parameters and stuffs
            //them into the parameter tree....
            if (layoutWidget == null) return;
            if (folderList.getItemCount() < 1) return;
            String item = folderList.getSelectedString();
            parameters.string_put(decodedStrings[17], item);
        }
        catch(Exception err){ ExceptionMonitor.add(err); }
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if (layoutWidget == null)
            {
                int groupTag = 0;
                int tag = 0; //for labels

                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, groupTag, null);


                folderList = new ComboStringListWrapper();
                folderList.listener().addListener(this);
                String label = decodedStrings[15];
                JLabel comp1 = new JLabel(label);
                layoutWidget.addComponent(comp1, tag);
                layoutWidget.createGapLabel(15);
                layoutWidget.addComponent(folderList, tag);

                //--------------------------------------------------------------------
                //button...
                runButton = layoutWidget.createButton(decodedStrings[5], this, tag);
                layoutWidget.addStretch(10);

                refreshFolderList();
                loadSolver();
                Messenger.singleton().addListener(this);
            }
            return layoutWidget;
        }
        catch(Exception err){ ExceptionMonitor.add(err); throw err; }
    }


    //---------------------------------------------
    //---------------------------------------------
    @Override
    protected void work(Ensemble ens) throws Exception
    {
        boolean cancel = TableSource.isCancelled();            // checked to break out of the trace loop
        try
        {
            ensemble = ens;
            if (ensemble.traceCount() < 1) return;

            if (RefractionContext.instance().isReady() == false) return;

            //load the model if it is there
            if (solver == null) { loadSolver(); }
            if (solver == null)
            {
                errorMessage = decodedStrings[14];
                valid=false;
                return;
            }

            //make sure it is shot gather...
            int shotIndex = Tools_Ensemble.isShotEnsemble(ens);
            if (shotIndex < 0)
            {
                errorMessage = decodedStrings[25];
                valid = false;
                return;
            }

            //------------------------------------------------------------------------
            //Get the sourceX, Y and Z from the trace 0 header
            //------------------------------------------------------------------------
            int sourceXIndex = ensemble.dictionary().getEntryIndex(decodedStrings[26], decodedStrings[10]);       //same for all traces
            int sourceYIndex = ensemble.dictionary().getEntryIndex(decodedStrings[0], decodedStrings[1]);
            int sourceZIndex = ensemble.dictionary().getEntryIndex(decodedStrings[0], decodedStrings[2]);
            int sourceDepthIndex = -9999;
            if ( ensemble.dictionary().containsEntry(decodedStrings[0], decodedStrings[16]) )
            {
                sourceDepthIndex = ensemble.dictionary().getEntryIndex(decodedStrings[0], decodedStrings[23]);
            }

            //------------------------------------------------------------------------
            //Get the receiver coordinates from all the traces
            //------------------------------------------------------------------------
            int recieverXIndex = ensemble.dictionary().getEntryIndex(decodedStrings[21], decodedStrings[4]);       //same for all traces
            int recieverYIndex = ensemble.dictionary().getEntryIndex(decodedStrings[20], decodedStrings[9]);
            int recieverZIndex = ensemble.dictionary().getEntryIndex(decodedStrings[20], decodedStrings[19]);

            double sourceX = ensemble.trace(0).header().getDouble(sourceXIndex);
            double sourceY = ensemble.trace(0).header().getDouble(sourceYIndex);
            double sourceZ = ensemble.trace(0).header().getDouble(sourceZIndex);

            double sourceDepth = 0.0;
            if (sourceDepthIndex >= 0)
            {
                sourceDepth = ensemble.trace(0).header().getDouble(sourceDepthIndex);
            }

            double maxOffset = Tools_Ensemble.maximumOffset(ensemble);

            //----------------------------------------
            // setup shot
            //----------------------------------------
            solver.setup(-9999, sourceX, sourceY, sourceZ, sourceDepth, maxOffset);
            if (shotIndex != lastShotIndex)  {  lastShotIndex = shotIndex;  }


            //----------------------------------------
            // compute delays for traces
            //----------------------------------------
            for (int k=0; k<ensemble.traceCount(); k++)
            {
                EnsembleTrace trace = ensemble.trace(k);
                double x = trace.header().getDouble(recieverXIndex);
                double y = trace.header().getDouble(recieverYIndex);
                double z = trace.header().getDouble(recieverZIndex);

                float delay = solver.computeDelay(-9999, x, y, z);

                if (cancel) return;
                if (delay < 20000) trace.data().addShiftToFirstSampleCoord(-delay);

                if (cancel) return;
            }
        }
        catch (Exception err)
        {
            ExceptionMonitor.add(err);
            valid = false;
            errorMessage = err.getMessage();
        }
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public int outputCount() { return 1; }

    //---------------------------------------------
    //---------------------------------------------
    public boolean outputValid(int index) throws Exception
    {
        try
        {
            if (index != 0) return false;
            if (ensemble != null) return true;
        }
        catch (Exception err) { throw(err); }
        return false;
    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public String outputName(int index) throws Exception
    {
        try
        {
            if (index == 0) return decodedStrings[18];
        }
        catch (Exception err) { throw(err); }
        return decodedStrings[7];

    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            if (index == 0) return ensemble;
        }
        catch (Exception err) { throw(err); }
        return null;

    }

    //---------------------------------------------
    //---------------------------------------------
    @Override
    public void reloadEditorWidgetFromParams()
    {
    }


    private static final String[] decodedStrings;

    // decodes the packed string table; each chunk is prefixed by its length
    static {
        String[] strings = new String[27];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0004';
        int pos = -1;
        outer:
        while (true) {
            int key = 3;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 43;
                            break;
                        case 1:
                            mask = 120;
                            break;
                        case 2:
                            mask = 60;
                            break;
                        case 3:
                            mask = 107;
                            break;
                        case 4:
                            mask = 98;
                            break;
                        case 5:
                            mask = 66;
                            break;
                        default:
                            mask = 11;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (key ^ mask));
                }
                String s = new String(chars).intern();
                if (phase == 0) {
                    strings[count++] = s;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                    } else {
                        decodedStrings = strings;
                        break outer;
                    }
                } else {
                    strings[count++] = s;
                    if ((pos += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(pos);
                        continue outer;
                    }
                    packed = "";
                    packedLength = packed.length();
                    chunkLength = '\u0017';
                    pos = -1;
                }
                key = 108;
                pos++;
                chunk = packed.substring(pos, pos + chunkLength);
                phase = 0;
            }
        }
    }
}
