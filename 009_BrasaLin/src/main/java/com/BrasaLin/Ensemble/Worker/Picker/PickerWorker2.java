/*
 * Runs a delay-time computation on an ensemble passed to work, then adds pick data to that
 * ensemble and offers it as this worker's single output. Options are boolean flags in the
 * inherited topStatusPanel store, and each defaults to true when absent. An editor panel with five
 * check boxes is built on first request. Toggling any box writes all five states back to the store
 * and broadcasts a notification. Labels, store keys and messages all come from a static string
 * table that is filled once when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickerWorker2  extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
/************************************************************************************/
{
    /**
     * Indexed by position throughout the class. It is filled only by the static initializer below
     * and is not written anywhere else in this class.
     */
    static private final String[] strings;
    static
    {
        // Decodes the string table: two segments, each a run of length-prefixed chunks
        String[] ss = new String[27];
        {
            String s = "";
            // A second XOR key applied to every character of the current segment after the
            // position key. It takes a different value for the second segment.
            int len = 12;
            // Length of the chunk about to be read. The first length is fixed here, and each later
            // length is read from the character that follows a chunk.
            char c = 2;
            int i = 0;
            // Starts at -1 because substring pre-increments it, so the first chunk begins at index
            // 0.
            int j = -1;
            boolean secondPart = false;
            char[] charArr = null;
            while (true)
            {
                // Java evaluates arguments left to right, so ++j moves past the length character
                // before j + c is computed. For the first chunk, j goes from -1 to 0 and with c =
                // 2 this reads substring(0, 2).
                String temp = s.substring(++j, j + c);
                charArr = temp.toCharArray();
                int k = 0;
                int count = charArr.length;

                while (count > k)
                {
                    int newC = (int) charArr[k];
                    // The key is picked by the character's position in the chunk modulo 7, so
                    // position 7 reuses the key of position 0.
                    switch (k % 7)
                    {
                        case 0:
                            newC ^= 57;
                            break;
                        case 1:
                            newC ^= 106;
                            break;
                        case 2:
                            newC ^= 96;
                            break;
                        case 3:
                            newC ^= 26;
                            break;
                        case 4:
                            newC ^= 47;
                            break;
                        case 5:
                            newC ^= 118;
                            break;
                        default:
                            newC ^= 121;
                            break;
                    }
                    newC ^= len;
                    charArr[k] = (char) newC;
                    ++k;
                }
                String result = new String(charArr);
                // Interning makes equal decoded entries share one instance.
                result = result.intern();
                ss[i++] = result;
                // Leaves j on the character after the chunk, which holds the next chunk's length.
                j += c;
                if (j < s.length())
                {
                    c = s.charAt(j);
                    continue;
                }
                // When the first segment is used up, the loop restarts on the second with its own
                // first length and key. When the second is used up, the loop ends.
                if (secondPart)
                    break;
                s = "";
                c = 7;
                j = -1;
                len = 60;
                secondPart = true;
            }
        }
        strings = ss;
    }
    /**
     * Null until editorWidget first runs. getParametersFromWidget relies on that null to skip
     * reading check boxes that do not exist yet.
     */
    protected LinearLayoutWidget editorLayout;
    protected JCheckBox firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox, fifthCheckBox;

    /**
     * Set at the start of work, even when work then returns early. Until work has run, output
     * returns null and outputValid returns false.
     */
    protected Ensemble ensemble = null;
    protected float floatValues[] = null;

    /******************************************************************************/
    /************************************************************************************/
    public PickerWorker2()
    /************************************************************************************/
    {
        // Sets inherited settings from the table. Any exception is recorded in ExceptionMonitor
        // instead of propagating, so construction completes.
        try
        {
            labelKey = strings[0];
            EchoPanel = strings[26];
            pickX = strings[20];
            resetButton = true;
            velocityField = true;
        }
        catch (Exception e){ExceptionMonitor.add(e);}
    }
    /************************************************************************************/
    @Override
    public String uniqueID()
    /************************************************************************************/
    {
        // A fixed table entry, so every instance reports the same identifier.
        return strings[12];
    }
    /************************************************************************************/
    @Override
    public void actionPerformed(ActionEvent ae)
    /************************************************************************************/
    {
        try
        {
            // Any single toggle saves all five box states before broadcasting, so listeners see
            // the full current set and not just the box that changed.
            getParametersFromWidget();
            broadcast(this, strings[11]);

        }
        catch (Exception e){ExceptionMonitor.add(e);}
    }
    /************************************************************************************/
    public void handleParameterWidgetChanged(Object key)
    /************************************************************************************/
    {
        //the check boxes report their changes through actionPerformed.
    }
    /************************************************************************************/
    @Override
    public void getParametersFromWidget()
    /************************************************************************************/
    {
        try
        {

            if (editorLayout == null)
                return;

            // The key for each box matches the key editorWidget reads it from: first 6, third 7,
            // second 19, fourth 15, fifth 9. Each box therefore round-trips to the value it was
            // initialized with.
            topStatusPanel.bool_put(strings[6], firstCheckBox.isSelected());
            topStatusPanel.bool_put(strings[7], thirdCheckBox.isSelected());
            topStatusPanel.bool_put(strings[19], secondCheckBox.isSelected());

            topStatusPanel.bool_put(strings[15], fourthCheckBox.isSelected());
            topStatusPanel.bool_put(strings[9], fifthCheckBox.isSelected());
        }
        catch (Exception e){ExceptionMonitor.add(e);}
    }

    /************************************************************************************/
    //---------------- EDITOR WIDGET METHODS ------------------
    /************************************************************************************/
    @Override
    public boolean hasEditorWidget()
    /************************************************************************************/
    { 
        return true;
    }

    /************************************************************************************/
    @Override
    public JComponent editorWidget() throws Exception
    /************************************************************************************/
    {
		  try 
        {
            if (editorLayout == null)
            {

                // Built only once. Later calls return the same panel with the boxes in their
                // current states.
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                editorLayout.addComponent(new JLabel(strings[2]), 0);
                editorLayout.createGapLabel(15);

                editorLayout.addComponent(new JLabel(strings[1]), 0);
                editorLayout.createGapLabel(15);

                boolean bDyn, bMute, bPost, bTaut, bFill;

                // Each read defaults to true when the store has no entry, so a fresh store shows
                // all five boxes checked.
                bDyn = topStatusPanel.bool_get(strings[19], true);
                bPost = topStatusPanel.bool_get(strings[7], true);
                bMute = topStatusPanel.bool_get(strings[6], true);
                bTaut = topStatusPanel.bool_get(strings[15], true);
                bFill = topStatusPanel.bool_get(strings[9], true);

                firstCheckBox = new JCheckBox(strings[14]);
                secondCheckBox = new JCheckBox(strings[10]);
                thirdCheckBox = new JCheckBox(strings[16]);
                fourthCheckBox = new JCheckBox(strings[5]);
                fifthCheckBox = new JCheckBox(strings[4]);

                firstCheckBox.setSelected(bMute);
                secondCheckBox.setSelected(bDyn);
                fourthCheckBox.setSelected(bTaut);
                thirdCheckBox.setSelected(bPost);
                fifthCheckBox.setSelected(bFill);

                editorLayout.addComponent(firstCheckBox, 0);
                editorLayout.addComponent(secondCheckBox, 0);
                editorLayout.addComponent(thirdCheckBox, 0);
                editorLayout.addComponent(fourthCheckBox, 0);
                editorLayout.addComponent(fifthCheckBox, 0);

                // All five boxes share this worker as their listener, so actionPerformed handles
                // every toggle.
                firstCheckBox.addActionListener(this);
                secondCheckBox.addActionListener(this);
                fourthCheckBox.addActionListener(this);
                thirdCheckBox.addActionListener(this);
                fifthCheckBox.addActionListener(this);

                editorLayout.addStretch(10);

            }

            return editorLayout;
        }
		  catch (Exception e)
		  {
			  ExceptionMonitor.add(e);
			  // Unlike the other methods here, this one rethrows after recording, so the caller
			  // learns that no widget was produced.
			  throw e;
		  }
        
    }

    /************************************************************************************/
    protected void work(Ensemble ensemble) throws Exception 
    /************************************************************************************/
    {
        // Any exception is recorded, marks the run as failed, and puts the exception message in
        // sectionPlot.
        try
        {   
            this.ensemble = ensemble;

            // Without a loaded project, work returns without marking failure and without adding
            // pick data.
            if (!RefractionProject.getInstance().isLoaded())
                return;

            DelayTimeModel dtm = RefractionProject.getDelayTimeModel();
            // An empty delay-time model marks the run failed and puts a table message in
            // sectionPlot instead of computing.
            if (dtm.getEntries().getCount() < 1)
            {
                executeSucceeded = false;
                sectionPlot = strings[8];
                return;
            }

            boolean  post,taut,qc,oldEds,mute;

            // These five flags are read under table keys 3, 13, 23, 21 and 17, each defaulting to
            // true when absent.
            post = topStatusPanel.bool_get(strings[3], true);
            taut = topStatusPanel.bool_get(strings[13], true);
            qc = topStatusPanel.bool_get(strings[23], true);
            oldEds = topStatusPanel.bool_get(strings[21], true);
            mute = topStatusPanel.bool_get(strings[17], true);

            // The flags are passed in the order post, taut, qc, oldEds, mute, matching compute's
            // parameter order.
            dtm.compute(ensemble, post, taut, qc, oldEds, mute);

            // Pick data is added only after a successful compute. The series uses colour blue, the
            // value 9 and the X point symbol.
            ensemble.pickPlotData().addRequiredPick(strings[18]);
            ensemble.pickPlotData().add(strings[24], Color.blue, 9, Java2D_PointSymbol.X);

        }
        catch (Exception e)     {ExceptionMonitor.add(e); executeSucceeded = false; sectionPlot = e.getMessage();}
    }

    /**
     * Only index 0 is ever meaningful to the methods below.
     */
    public int outputCount() { 
		return 1;
	}

    /************************************************************************************/
    public boolean outputValid(int index) throws Exception  
    /************************************************************************************/
    {
        try
        {
            // Index 0 is valid once work has stored an ensemble. Every other index is reported
            // invalid.
            if (index == 0) 
                return ensemble != null;
        }
        catch (Exception e){throw e;}

        return false;
    }

    /************************************************************************************/
    public String outputName(int index) throws Exception
    /************************************************************************************/
    {
        try
        {
            if (index == 0) 
                return strings[25];
        }
        catch (Exception e){throw e;}
        // Every index other than 0 gets this one fixed table name.
        return strings[22];
    }
    /************************************************************************************/
    @Override
    public Ensemble output(int index) throws Exception 
    /************************************************************************************/
    { 
        // Any other index returns null instead of throwing.
        if (index == 0) 
            return ensemble;

        return null;
    }  

    /************************************************************************************/
    public void reloadEditorWidgetFromParams()
    /************************************************************************************/
    {
    }
}
