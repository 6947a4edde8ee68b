/*
 * An ensemble worker that hands its input ensemble to a stack processor, using the first entry of
 * the shared stack catalog, and then republishes that same ensemble object as its one output. work
 * stores the ensemble before doing anything else, so outputValid and output report it even when
 * stacking fails. Failures are recorded in success and errorMessage rather than thrown. The editor
 * panel is built lazily and holds only a stretch. A static selectedStack value is shared by every
 * instance and by other workers through the static accessors.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackCatalog;
import com.BrasaLin.Stack.StackInfo;
import com.BrasaLin.Stack.StackProcessor2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class MoveoutStackWorker extends EnsembleWorker_Base implements 
	IParameterWidgetListener,
	Messenger.Listener,
	ActionListener
{
	/**
	 * Set at the start of work and returned as output 0; while it is null, outputValid(0) is
	 * false.
	 */
	protected Ensemble inputEnsemble = null;
	protected float [] samples = null;

	/**
	 * Created lazily by editorWidget; getParametersFromWidget treats null here as an editor that
	 * was never built.
	 */
	protected LinearLayoutWidget editorPanel = null;
	protected SliderWidget slider;
	
	/**
	 * One processor per worker instance, reused by every call to work.
	 */
	protected StackProcessor2 stacker = new StackProcessor2();
	
	/**
	 * Static, so a value set through setSelectedStack is seen by every instance and by other
	 * workers; it starts out null.
	 */
	private static String selectedStack = null;
	
	/**
	 * Filled once by the static initializer below and indexed at fixed positions by the
	 * constructor, uniqueID and outputName.
	 */
	private static final String[] strings;
	
	// Decodes the string table
	static {
		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Sets the length of the first part; the length of each later part is read from the
		// encoded text, one char before that part.
		char partLength = 9;
		int index = -1;
		outer:
		while (true) {
			int key = 2;
			index++;
			String part = encoded.substring(index, index + partLength);
			int mode = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					// Each char is XORed with key ^ mask, and the mask cycles by the char's
					// position modulo 7.
					switch (j % 7) {
						case 0:
							mask = 6;
							break;
						case 1:
							mask = 99;
							break;
						case 2:
							mask = 117;
							break;
						case 3:
							mask = 81;
							break;
						case 4:
							mask = 109;
							break;
						case 5:
							mask = 7;
							break;
						default:
							mask = 102;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				// The first source runs with mode -1; once it is used up, the loop moves to a
				// second source with key 7 and mode 0, where reaching the end publishes the table
				// and exits.
				switch (mode) {
					case 0:
						decoded[count++] = value;
						if ((index += partLength) < encodedLength) {
							partLength = encoded.charAt(index);
							break;
						}
						strings = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((index += partLength) < encodedLength) {
							partLength = encoded.charAt(index);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						partLength = 7;
						index = -1;
						break;
				}
				key = 7;
				index++;
				part = encoded.substring(index, index + partLength);
				mode = 0;
			}
		}
	}

	/** Constructor */
	public MoveoutStackWorker() {
		super();
		// Any exception raised while setting the names is reported to ExceptionMonitor and
		// swallowed, so construction goes on.
		try {
			shortName = strings[2];
			description = strings[0];
			longName = strings[1];
				
			// Inherited flags that mark this worker as taking parameters and listening for
			// Messenger messages.
			usesParameters = true;
			listensToMessages = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Return a unique ID for the this worker */
	@Override
	public String uniqueID() {
		return strings[5];
	}

	@Override
	public void handleMessenger(Messenger.Message message, Object param1, Object param2){
		// Do nothing
	}

	public void handleParameterWidgetChanged(Object widget) {
		// Do nothing
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Do nothing
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (editorPanel == null) {
				return;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget()
	throws Exception
	{
		JComponent widget = null;
		try {
			// The panel is built only on the first call, and later calls return that same panel.
			if (editorPanel == null) {
				editorPanel = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical,
					0,
					null
				);
		
				editorPanel.addStretch(10);
			}
			widget = editorPanel;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			// The exception is both logged and rethrown, so the caller sees the failure too.
			throw e;
		}
		return widget;
	}
	public void reloadEditorWidgetFromParams() { }
	
	/**
	 * There is no validation, so null or an empty string is stored as given; NormalMoveoutWorker
	 * sets it to "" when there is no session.
	 */
	public static void setSelectedStack(String stackType) {
		selectedStack = stackType;
	}
	
	public static String getSelectedStack() {
		return selectedStack;
	}

	/** This does all the work. */
	protected void work(Ensemble ensemble) throws Exception {
		try {
			// Stored before the checks, so output 0 is this ensemble even when the ensemble is
			// empty or stacking fails.
			this.inputEnsemble = ensemble;
			// An empty ensemble passes through unchanged and success is left untouched.
			if (this.inputEnsemble.traceCount() < 1) return;
			// The result is discarded; any exception raised here is caught below and marks the run
			// as failed.
			this.inputEnsemble.trace(0).data().length();
		
			StackCatalog catalog = RefractionContext.instance().stackCatalog();
			// Always uses the first catalog name; selectedStack is not consulted here.
			String name = (String) catalog.names().get(0);
			StackInfo stackInfo = catalog.find(name);
			
			// The fixed arguments 0.0F and 35.0 are passed on every run, and output 0 stays the
			// same ensemble object that was passed in.
			stacker.stack(this.inputEnsemble, stackInfo, 0.0F, 35.0);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			// The failure is reported through inherited fields instead of being thrown to the
			// caller.
			success = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	public boolean outputValid(int index)
	throws Exception
	{
		try {
			// Index 0 is the only valid output, and it counts as valid once work has stored an
			// ensemble, even after a failed run.
			if (index == 0) {
				return inputEnsemble != null;
			}
			return false;
		} catch (Exception e) {
			throw e;
		}
	}

	public String outputName(int index)
	throws Exception
	{
		try {
			if (index == 0) {
				return strings[4];
			}
			// Every index other than 0 gets the same fallback name.
			return strings[3];
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public Ensemble output(int index)
	throws Exception
	{
		try {
			if (index == 0) {
				// This is the input ensemble object itself; every other index yields null.
				return inputEnsemble;
			}

			return null;
		} catch (Exception e) {
			throw e;
		}
	}

}
