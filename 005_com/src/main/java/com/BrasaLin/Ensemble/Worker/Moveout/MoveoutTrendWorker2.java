/*
 * An ensemble worker that runs its input through the trend corrector held by RefractionContext and
 * republishes the same ensemble as its one output. It answers MoveoutTrendModified messages and
 * check box events by broadcasting notices in this worker's name. Before a check box broadcast,
 * getParametersFromWidget saves the check box state as a boolean parameter. The editor panel is
 * built lazily and holds only a stretch; this class never creates trendCheckBox, so the save step
 * is guarded. Failures in work are recorded in success and errorMessage instead of being thrown.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker2 extends EnsembleWorker_Base implements 
	IParameterWidgetListener,
	Messenger.Listener,
	ActionListener
{
	/**
	 * Set at the start of work and returned as output 0; outputValid(0) is false until then.
	 */
	protected Ensemble inputEnsemble = null;
	protected float [] samples = null;

	protected LinearLayoutWidget editorPanel = null;
	/**
	 * Never assigned in this class; actionPerformed matches against it by identity, and
	 * getParametersFromWidget checks it for null.
	 */
	protected JCheckBox trendCheckBox;
	protected SliderWidget slider;
	
	/**
	 * Filled once by the static initializer with the same length-prefixed, XOR-based scheme as
	 * MoveoutStackWorker, using this class's own keys and masks.
	 */
	private static final String[] strings;
	
	// Decodes the string table
	static {
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = 8;
		int index = -1;
		outer:
		while (true) {
			int key = 116;
			index++;
			String part = encoded.substring(index, index + partLength);
			int mode = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 9;
							break;
						case 1:
							mask = 27;
							break;
						case 2:
							mask = 115;
							break;
						case 3:
							mask = 106;
							break;
						case 4:
							mask = 124;
							break;
						case 5:
							mask = 95;
							break;
						default:
							mask = 46;
							break;
					}
					// The mask cycles by the char's position modulo 7, combined with the current
					// key.
					chars[j] = (char) (chars[j] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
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
				key = 5;
				index++;
				part = encoded.substring(index, index + partLength);
				mode = 0;
			}
		}
	}
	
	/** Constructor */
	public MoveoutTrendWorker2() {
		super();
		try {
			// Any exception from these assignments is logged and swallowed.
			shortName = strings[7];
			description = strings[2];
			longName = strings[8];
				
			usesParameters = true;
			listensToMessages = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/** Return a unique ID for the this worker */
	@Override
	public String uniqueID() {
		return strings[4];
	}

	@Override
	public void handleMessenger(Messenger.Message message, Object param1, Object param2){
		try {
			// Compared by identity with the enum constant; every other message is ignored.
			if (message == Messenger.Message.MoveoutTrendModified) {
				// The notice is sent in this worker's name through the inherited broadcast.
				broadcast(this, strings[6]);
			}   
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void handleParameterWidgetChanged(Object widget) {
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			Object o = e.getSource();
			// Only events from the trend check box count; the parameter is stored before the
			// broadcast, so listeners that read parameters see the new state.
			if (o == trendCheckBox){
				getParametersFromWidget();
				broadcast(this, strings[1]);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			// Without an editor nothing is read, and the parameters keep their earlier values.
			if (editorPanel == null) {
				return;
			}
			// This guard is needed because editorWidget never builds the check box.
			if (trendCheckBox != null) {
				parameters.bool_put(
					strings[5],
					trendCheckBox.isSelected()
				);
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
			// Built on the first call only, and later calls return the same panel.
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
			// The exception is logged and then rethrown so the caller also sees it.
			throw e;
		}
		return widget;
	}
	public void reloadEditorWidgetFromParams() { }

	/** This does all the work. */
	protected void work(Ensemble ensemble) throws Exception {
		try {
			// Stored first, so output 0 is this ensemble even if the correction throws.
			this.inputEnsemble = ensemble;
			parameters.bool_get(strings[0], false);
			// The context's trend corrector is applied to the ensemble, and that same object is
			// then published as output 0.
			RefractionContext.instance().trendCorrector().apply(inputEnsemble, false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			// The failure is kept in inherited fields rather than propagated.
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
			// Only index 0 exists, and it is valid once work has stored an ensemble.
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
				return strings[9];
			}
			// Every index other than 0 shares one fallback name.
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
				// Returns the input object itself; every other index returns null.
				return inputEnsemble;
			}

			return null;
		} catch (Exception e) {
			throw e;
		}
	}

}
