/*
 * Thins an ensemble by keeping only traces whose index is a multiple of an interval and deleting
 * the rest in place, then exposes the result as its only output. The editor is one text field,
 * built lazily by editorWidget; pressing Enter in it runs applyInterval, which parses the field
 * into an integer parameter and broadcasts an update. work reads the interval (default 10),
 * removes traces from the end toward the start, and afterwards clears the pending name held by
 * TraceRangeSelector when RefractionContext is not active.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceDecimator extends EnsembleWorker_Base
        implements
            GenericObjectListener.Listener,
            ActionListener,
            IParameterWidgetListener,
            ItemListener {
    /**
     * Table of text used for the title, category, description, id, parameter keys, field default,
     * label, broadcast reason and output names, filled once by the static initializer.
     */
    private static final String[] strings;

    // Decodes the XOR-masked string table, read from two encoded blocks
    static {
        String[] decodedStrings = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int partLength = 5;
        int key = 74;
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 116;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 55;
                        break;
                    case 5:
                        mask = 42;
                        break;
                    default:
                        mask = 21;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decodedStrings[count++] = new String(chars).intern();
            // The character at the new position gives the next segment's length; the second block
            // is read with its own key and starting length, and the loop ends after it.
            if ((pos += partLength) < encodedLength) {
                partLength = encoded.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = 8;
            key = 5;
            pos = -1;
            lastBlock = true;
        }
        strings = decodedStrings;
    }

	/**
	 * Assigned by work to the ensemble it thins in place; returned as output 0.
	 */
	protected Ensemble ensemble		= null;

	protected LinearLayoutWidget layout;

	/**
	 * Null until editorWidget builds it.
	 */
	protected JTextField intervalField;


	public TraceDecimator() {
		try {
            
			title				= strings[0];
			category			= strings[3];
			description			= strings[1];

            active              = false;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
	@Override
	public String uniqueID()	{ return strings[9]; }


	// ================  parameter widget handling
	/////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public void handleGenericObjectListener(Object source, Object reason)	{ }
	@Override
	public void handleParameterWidgetChanged(Object source)	{
		try {
			applyInterval(true);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			applyInterval(true);
		}
		catch (Exception err) { ExceptionMonitor.add(err); }
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		try {
			applyInterval(true);
		}
		catch (Exception err) { ExceptionMonitor.add(err); }
	}

	/**
	 * Stores the integer that Tools_Widget.extractInteger takes from the field;
	 * fireUpdateEvent=false lets getParametersFromWidget sync it without notifying listeners. An
	 * unbuilt field makes this throw, and the exception is only reported.
	 */
	protected void applyInterval(boolean fireUpdateEvent) {
		try {
			parameters.int_put(strings[5], Tools_Widget.extractInteger(intervalField, 1, 1, 100));

			if (fireUpdateEvent) broadcast(this, strings[8]);
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}


	// editor
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void getParametersFromWidget() {
		try {
			// Without the editor there is no field to read, so parameters are left as they are.
			if (layout == null) return;

			applyInterval(false);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void reloadEditorWidgetFromParams() { }

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception { try {
		// Built once; later calls return the same widget, so the field's text is loaded from
		// parameters only on the first call.
		if (layout == null) {
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			intervalField = new JTextField(parameters.string_get(strings[6], strings[2]));
			intervalField.addActionListener(this);

			// The label and field are placed as one row of a grid inside the vertical layout.
			GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
			grid.addSimple(0, new JLabel(strings[6]), intervalField);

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

			// Keep every interval-th trace and remove the rest
			final int interval = parameters.int_get(strings[6], 10);
			for (int i = ensemble.traceCount() - 1; i >= 0 && threadName != null; 
                        --i) {
				// With interval 3 and 10 traces, indices 0, 3, 6 and 9 stay and the other six are
				// removed. An interval of 0 throws ArithmeticException here, which the catch below
				// records as a failed run.
				if ((i % interval) != 0) ensemble.removeTrace(i);
			}

			break;
		}
		while(threadName != null); }
		catch (Exception err) {
			// Failures are recorded through workSucceeded and errorMessage instead of being
			// rethrown.
			ExceptionMonitor.add(err);
			workSucceeded	= false;
			errorMessage	= err.getMessage();
		}
        
        // Reset the pending name
		if(!RefractionContext.isActive())
            TraceRangeSelector.setPendingName("");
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
		if(output == 0)				     { return strings[4]; }
		else 						     { return strings[7]; }
	}
	catch (Exception err) { throw err; } }

	@Override
	public Ensemble output(int output) throws Exception { try {
		if(output == 0)				      { return ensemble; }
		else { return null; }
	}
	catch (Exception err) { throw err; } }
}
