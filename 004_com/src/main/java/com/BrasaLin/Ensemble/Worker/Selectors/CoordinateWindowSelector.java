/*
 * Removes from an ensemble every trace whose chosen points fall outside the polygon window that
 * RefractionContext currently holds, and exposes the filtered ensemble as its only output. The
 * editor is three checkboxes, for source, receiver and midpoint, built lazily by editorWidget;
 * clicking one runs applyChecks, which writes all three states into parameters and broadcasts an
 * update. work reads three boolean flags and four coordinate header indices, then walks the traces
 * and deletes those that fail any selected containment test. Because the checkboxes exist only
 * after editorWidget has run, the widget must be built before the listener callbacks can store
 * anything.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class CoordinateWindowSelector extends EnsembleWorker_Base
        implements
            GenericObjectListener.Listener,
            ActionListener,
            IParameterWidgetListener,
            ItemListener {
    /**
     * Table of text used for the title, category, description, id, parameter keys, checkbox
     * labels, broadcast reason and output names, filled once by the static initializer.
     */
    private static final String[] strings;

    // Decodes the XOR-masked string table, read from two encoded blocks
    static {
        String[] decodedStrings = new String[20];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int partLength = 8;
        int key = 29;
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 127;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    case 4:
                        mask = 97;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 10;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decodedStrings[count++] = new String(chars).intern();
            // After each segment, the character at the new position gives the length of the next
            // segment; when the first block runs out, a second block with its own key and starting
            // length is read, and the loop ends after it.
            if ((pos += partLength) < encodedLength) {
                partLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = 3;
            key = 121;
            pos = -1;
            lastBlock = true;
        }
        strings = decodedStrings;
    }

	/**
	 * Assigned by work to the ensemble it filters in place; output 0 returns it and outputValid
	 * reports whether it has been set yet.
	 */
	protected Ensemble ensemble		= null;

	protected LinearLayoutWidget layout;

	/**
	 * Null until editorWidget builds them.
	 */
	protected JCheckBox sourceCheck;
	protected JCheckBox receiverCheck;
	protected JCheckBox midpointCheck;


	public CoordinateWindowSelector() {
		try {
            
			title				= strings[17];
			category			= strings[16];
			description			= strings[12];

            active              = false;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	@Override
	public String uniqueID()	{ return strings[19]; }


	// ================  parameter widget handling
	/////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public void handleGenericObjectListener(Object source, Object reason)	{ }

	@Override
	public void handleParameterWidgetChanged(Object source)	{
		try {
			applyChecks(true);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			applyChecks(true);
		}
		catch (Exception err) { ExceptionMonitor.add(err); }
	}

	@Override
	public void itemStateChanged(final ItemEvent e) { }

	/**
	 * Copies the three checkbox states into parameters; fireUpdateEvent=false lets
	 * getParametersFromWidget sync them without notifying listeners. If the checkboxes were never
	 * built, the NullPointerException is caught and only reported to ExceptionMonitor.
	 */
	protected void applyChecks(boolean fireUpdateEvent) {
		try {
			parameters.bool_put(strings[11], sourceCheck.isSelected());
			parameters.bool_put(strings[6], receiverCheck.isSelected());
			parameters.bool_put(strings[2], midpointCheck.isSelected());

			if (fireUpdateEvent) broadcast(this, strings[8]);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}


	// editor
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void getParametersFromWidget() {
		try {
			// An unbuilt editor has no checkboxes to read, so parameters are left as they are.
			if (layout == null) return;

			applyChecks(false);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void reloadEditorWidgetFromParams() { }

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception { try {
		// Built once; later calls return the same widget, so the checkbox states are loaded from
		// parameters (default false) only on the first call.
		if (layout == null) {
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			sourceCheck		= new JCheckBox(strings[3]);
			receiverCheck	= new JCheckBox(strings[14]);
			midpointCheck	= new JCheckBox(strings[1]);
			sourceCheck.setSelected(parameters.bool_get(strings[11], false));
			receiverCheck.setSelected(parameters.bool_get(strings[6], false));
			midpointCheck.setSelected(parameters.bool_get(strings[2], false));

			// Every click goes through actionPerformed to applyChecks(true), so parameters follow
			// the checkboxes immediately.
			sourceCheck.addActionListener(this);
			receiverCheck.addActionListener(this);
			midpointCheck.addActionListener(this);

			layout.addComponent(sourceCheck, 0);
			layout.addComponent(receiverCheck, 0);
			layout.addComponent(midpointCheck, 0);

			layout.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
		}
		return layout;
	}
	catch (Exception e) { ExceptionMonitor.add(e); throw e; } }


    // worker
	///////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void work(Ensemble in) throws Exception { try {
        String threadName = TraceRangeSelector.getPendingName();

		try { do {
			ensemble = in;

 			boolean sourceSelected=parameters.bool_get(strings[15],false);
	   		boolean receiverSelected=parameters.bool_get(strings[10],false);
   			boolean midpointSelected=parameters.bool_get(strings[18],false);

         	// Grab the current window from Refraction
    		PolygonSet currentWindow=RefractionContext.instance().currentWindow();
         	// With no window, the ensemble is left untouched, but it has already been assigned, so
         	// output 0 still reports valid.
         	if(currentWindow==null)
            	return;

			// Get the map headers to use
			int sourceXHeader=ensemble.dictionary().getEntryIndex(strings[11],strings[9]);
        	int sourceYHeader=ensemble.dictionary().getEntryIndex(strings[11],strings[0]);
			int receiverXHeader=ensemble.dictionary().getEntryIndex(strings[6],strings[4]);
        	int receiverYHeader=ensemble.dictionary().getEntryIndex(strings[6],strings[5]);

			// Remove every trace that fails one of the selected window tests
			for (int i = ensemble.traceCount() - 1; i >= 0; --i) {
			    double tmpx,tmpy;

				// Get the source and receiver coordinates and then the midpoint
				tmpx=ensemble.trace(i).header().getDouble(sourceXHeader);
				tmpy=ensemble.trace(i).header().getDouble(sourceYHeader);
 				double xr,yr;
				xr=ensemble.trace(i).header().getDouble(receiverXHeader);
				yr=ensemble.trace(i).header().getDouble(receiverYHeader);
				double xm,ym;
				// Midpoint is the average of source and receiver; source (100, 200) and receiver
				// (300, 400) give (200, 300).
				xm=0.5*(tmpx+xr);
				ym=0.5*(tmpy+yr);

				// Get the keep values for the source and receiver and midpoint
				boolean sourceKeep=currentWindow.contains(tmpx,tmpy);
				boolean receiverKeep=currentWindow.contains(xr,yr);
				boolean midpointKeep=currentWindow.contains(xm,ym);

				// Now turn these on and off
				boolean keep=true;
				if(threadName == null)
					return;
				if(sourceSelected)
					keep=keep&&sourceKeep;
            	if(receiverSelected)
					keep=keep&&receiverKeep;
                if(midpointSelected)
					keep=keep&&midpointKeep;

				if (!keep)
                	ensemble.removeTrace(i);
			}

			break;
		}
		while(threadName != null); }
		catch (Exception err) {
			// Failures are recorded through workSucceeded and errorMessage instead of being
			// rethrown, so the caller sees a finished but unsuccessful run.
			ExceptionMonitor.add(err);
			workSucceeded	= false;
			errorMessage	= err.getMessage();
		}
	}
	catch (Exception err) { throw err; } }

	// output 1
	///////////////////////////////////////////////////////////////////////////////////////
	@Override public int outputCount()						       { return 1; }

	@Override
	public boolean outputValid(int output) throws Exception { try {
		// Only index 0 exists, and it is valid once work has assigned an ensemble.
		if(output != 0)
			return false;
		return ensemble != null;
	}
	catch (Exception err) { throw err; } }

	@Override
	public String outputName(int output) throws Exception { try {
		// Any index other than 0 gets a separate fixed name from the table.
		if(output == 0)				     { return strings[7]; }
		else 						     { return strings[13]; }
	}
	catch (Exception err) { throw err; } }

	@Override
	public Ensemble output(int output) throws Exception { try {
		if(output == 0)				      { return ensemble; }
		else { return null; }
	}
	catch (Exception err) { throw err; } }
}
