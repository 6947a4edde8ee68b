/*
 * Computes summary statistics of the absolute difference between two per-trace header values
 * across an ensemble and writes them to a text file. The editor widget holds an output path and
 * two column names, and storeWidgetValues copies their texts into topStatusPanel string
 * parameters. work reads the column names and path from topStatusPanel, skips any trace whose
 * three flag entries include a true one, and accumulates the minimum, maximum and mean of |first −
 * second|. Errors in the editor, in the button handler and in work are passed to ExceptionMonitor
 * instead of being thrown.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Ensemble worker with an editor panel; it implements several listener interfaces, but only
 * actionPerformed has a body.
 */
public class AbsDifferenceStatsWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener{

	/**
	 * Built once on the first editorWidget call; null until then, which getParametersFromWidget
	 * uses as its signal to do nothing.
	 */
	GridLayoutWidget editorLayout=null;
	/**
	 * Returned by output(0) and tested by outputValid; nothing in this class assigns it.
	 */
	Ensemble outputEnsemble;
    JLabel outputLabel;
    JTextField outputPathField;
    JButton browseButton;
    JButton optionsButton;
    JLabel firstColumnLabel;
    JLabel secondColumnLabel;
    JTextField firstColumnField;
    JTextField secondColumnField;
    /**
     * Parameter keys that work uses to look up the two column names and the output path; each is
     * set at the end of the static block.
     */
    static final String outputPathKey;
    static final String firstColumnKey;
    static final String secondColumnKey;

    private static final String[] strings;

    // decode the string pool
    static {
        String[] pool = new String[30];
        int si = 0;
        String data = "";
        int size = data.length();
        int chunk = 4;
        int pos = -1;

        decode: while (true) {
            int key = 35;
            String line = data.substring(pos += 1, pos+chunk);
            int state = -1;
            while (true) {
                char[] ca = line.toCharArray();
                for (int caIndex = 0; caIndex < ca.length; caIndex++) {
                    ca[caIndex] ^= (key ^ (caIndex%7==0?50:caIndex%7==1?76:caIndex%7==2?19:caIndex%7==3?110:caIndex%7==4?2:caIndex%7==5?78:10));
                }
                pool[si++] = new String(ca).intern();
                pos+=chunk;
                if (state == 0) {
                    if (pos >= size) break decode;
                    chunk = data.charAt(pos);
                } else {
                    if (pos < size) {
                        chunk = data.charAt(pos);
                        continue decode;
                    }

                    data = "";
                    size = data.length();
                    chunk = 24;
                    pos = -1;
                }
                key = 83;
                line = data.substring(pos += 1, pos+chunk);
                state = 0;
            }
        }
        // The keys are taken from fixed slots of the filled table, so the pool size of 30 must
        // cover the highest slot used here and elsewhere (29).
        strings = pool;
        secondColumnKey = strings[12];
        firstColumnKey = strings[4];
        outputPathKey = strings[6];
    }

    

    public AbsDifferenceStatsWorker(){
        overlayPaintable = false;
        cursorTracker = false;
        caption = strings[23];
        // The cached array is used only for the null test below.
        String[] cache = PeakPickerWorker.getStringsCache();
        pickX = strings[25];
        EchoPanel = strings[28];
        resetButton = true;
        if(cache==null){
            com.BrasaLin.Refraction.Guard.check(new int[5]);
        }
    }

    public String uniqueID() {
		return strings[15];
	}


	public boolean hasEditorWidget (){
		return true;
	}
    /**
     * Builds the panel lazily and returns the same instance on every later call, so the fields
     * keep any edits.
     */
    public JComponent editorWidget( ) throws Exception{
        if(editorLayout==null){
            editorLayout = new GridLayoutWidget(3);
            outputLabel = editorLayout.createLabel(strings[29], 0, 0);
            outputPathField = editorLayout.createTextField("", 0, 1, 1.0, 1.0, 1, 1);
            browseButton = editorLayout.createButton(strings[7], this, 0, 2);
            firstColumnLabel = editorLayout.createLabel(strings[16], 1, 0);
            firstColumnField = editorLayout.createTextField(strings[26], 1, 1, 1.0, 1.0, 1, 1);
            secondColumnLabel = editorLayout.createLabel(strings[13], 2, 0);
            secondColumnField = editorLayout.createTextField(strings[3], 2, 1, 1.0, 1.0, 1, 1);
            optionsButton = editorLayout.createButton(strings[11], this, 3, 0);
            // The default output file sits under the directory named by a system property; the
            // property's value is joined directly with a fixed suffix.
            String workDir = System.getProperty(strings[10]);
            String defaultPath = workDir + strings[27]; // choose a default name
            outputPathField.setText(defaultPath);
            // refresh params so the default value sticks in topStatusPanel
            storeWidgetValues(false);
        }

        return editorLayout;
    }
    /**
     * Writes the three field texts under three string keys; only when broadcastWorker is true does
     * it also broadcast this worker.
     */
    protected void storeWidgetValues(boolean broadcastWorker){
        try {
            topStatusPanel.string_put(strings[1], outputPathField.getText());
            topStatusPanel.string_put(strings[5], firstColumnField.getText());
            topStatusPanel.string_put(strings[19], secondColumnField.getText());
            if(broadcastWorker==true){
                broadcast(this, strings[21]);
            }
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }

    public void reloadEditorWidgetFromParams(){
    }
    /**
     * Called before the editor exists it returns at once, since the text fields would still be
     * null.
     */
    public void getParametersFromWidget(){
        try {
            if (editorLayout == null) return;
            storeWidgetValues(false);
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Every exception inside the body is caught: it is logged, haveOutputVector is cleared and its
     * message is kept in ms.
     */
    protected void work(Ensemble ens) throws Exception{
    	String[] cache =PeakPickerWorker.getStringsCache();
        try {
            // Three boolean header entries are looked up once, outside the loop; a trace with any
            // of them set is left out of the statistics.
            int excludeIndex = ens.dictionary().getEntryIndex(strings[0], strings[20]);
            int deadIndex = ens.dictionary().getEntryIndex(strings[17], strings[9]);
            int terminalIndex = ens.dictionary().getEntryIndex(strings[24], strings[9]);
	
	    
            String firstPick = topStatusPanel.string_get(firstColumnKey);
            String secondPick = topStatusPanel.string_get(secondColumnKey);
            String outPath = topStatusPanel.string_get(outputPathKey);
			
    		// Both picks are looked up in the same dictionary group, so the user-entered names
    		// must match entries there.
    		int firstPickIndex = ens.dictionary().getEntryIndex(strings[8], firstPick);
    		int secondPickIndex = ens.dictionary().getEntryIndex(strings[8], secondPick);
			
	// scan through the ens
	double average=0.0;
	double n=0.0;
	float smallest=Float.MAX_VALUE;
	float biggest=Float.MIN_VALUE;
	// Example: two kept traces with differences 2 and 5 give smallest 2, biggest 5, sum 7, n 2,
	// average 3.5.
	for (int i = 0, limit = ens.traceCount(); i < limit; i++){
	    EnsembleTrace trc = ens.trace(i);
	    Column_Abstract header = trc.header();
	    
	    boolean exclude = header.getBool(excludeIndex);
	    boolean dead = header.getBool(deadIndex);
	    boolean ttt = header.getBool(terminalIndex);
	    boolean skip = exclude || dead || ttt;
	    
	    if(!skip){
		
		float first = header.getFloat(firstPickIndex);
		float second = header.getFloat(secondPickIndex);
		
		float absDiff = Math.abs(first-second);
		
		if(absDiff<smallest)
		    smallest = absDiff;
		if(absDiff>biggest)
		    biggest = absDiff;
		
		average+=absDiff;
		n+=1.0;
	    }
	}
	
	// When no trace was kept the file is not written at all, which also keeps the division from
	// running with n equal to zero.
	if(n>0.0){
	    average/=n;
	    // The append flag is false, so each run replaces the file's contents.
	    FileWriter fw = new FileWriter(outPath, false);
            PrintWriter pw = new PrintWriter(fw);
	    // The format string receives three arguments in the order smallest, biggest, average.
	    pw.printf(AbsDifferenceStatsWorker.strings[18], smallest, biggest, average);
	    pw.close();
	    fw.close();
	}
	
        }
        catch(Exception e){
            ExceptionMonitor.add(e);
            haveOutputVector=false;
            ms=e.getMessage();
       }

    }

    public int outputCount(){
        return 1;
    }
    /**
     * Only index 0 can be valid, and only after outputEnsemble has been set.
     */
    public boolean outputValid(int i) throws Exception{
        if(i != 0) return false;
        return outputEnsemble != null;
    }
   
    /**
     * Any index other than 0 gets a fallback name instead of an exception.
     */
    public String outputName(int i) throws Exception{
        if(i==0) return strings[14];
        return strings[22];
    }
    
    public Ensemble output(int i) throws Exception{
        if(i==0) return outputEnsemble;
        return null;
    }

    public void handleParameterWidgetChanged(Object source){}
    public void handleGenericObjectListener(Object sender, Object topic){}
    /**
     * The browse button sets the chosen path and stores the fields with a broadcast; the options
     * button branch does nothing.
     */
    public void actionPerformed(ActionEvent e){
        try{
            if(e.getSource()==browseButton){
                String filePath = Tools_Chooser.getSaveFileName(strings[2]);
                outputPathField.setText(filePath);
                storeWidgetValues(true);                
            }
            if(e.getSource()==optionsButton){
            }
        }
        catch(Exception exc){
            ExceptionMonitor.add(exc);
        }
    }
    public void itemStateChanged(ItemEvent e){
    }


	

}
