/*
 * Applies the shared moveout trend held by RefractionContext to each ensemble it receives, as a
 * single-output pipeline worker. The constructor turns on message listening. When a
 * MoveoutTrendModified message arrives, the worker broadcasts so that downstream steps can
 * refresh. Its editor holds only a stretch, so there are no parameters to edit. After each work()
 * call, the WorkCounter value is bumped whenever a refraction context is active.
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

public class MoveoutTrend extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {

	protected Ensemble ensemble = null;
	protected float[] floats = null;
	protected LinearLayoutWidget layout;

	/**
	 * Only compared and null-checked in this class; the editor built below never assigns it.
	 */
	protected JCheckBox enabledBox;
	protected SliderWidget slider;

	private static final String[] strings;

	// Decodes the string table: two blobs of length-prefixed segments, each XOR-masked with its own key.
	static {
		String[] u = new String[10];
		int k = 0;
		String blob = "";
		int blobLength = "".length();
		int segmentLength = '$';
		int key = 48;
		int pos = -1;
		boolean secondBlob = false;
		while (true) {
			pos++;
			char[] x = blob.substring(pos, pos + segmentLength).toCharArray();
			for (int z = 0; z < x.length; z++) {
				int mask;
				switch (z % 7) {
					case 0: mask = 50; break;
					case 1: mask = 92; break;
					case 2: mask = 102; break;
					case 3: mask = 116; break;
					case 4: mask = 35; break;
					case 5: mask = 72; break;
					default: mask = 44; break;
				}
				x[z] = (char) (x[z] ^ (key ^ mask));
			}
			u[k++] = new String(x).intern();
			pos += segmentLength;
			if (pos < blobLength) {
				segmentLength = blob.charAt(pos);
				continue;
			}
			if (secondBlob) break;
			blob = "";
			blobLength = "".length();
			segmentLength = '\b';
			pos = -1;
			key = 87;
			secondBlob = true;
		}
		strings = u;
	}

	public MoveoutTrend() {
		try {

			default_UID = strings[2];
			default_Name = strings[9];
			default_Description = strings[1];

			usesOutputWidget = true;
			listensToMessages = true;

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public String uniqueID() { return strings[0]; }

	public void handleMessenger(Messenger.Message m, Object sender, Object obj) {
		try {

			// Every other message type is ignored.
			if(m == Messenger.Message.MoveoutTrendModified)
				broadcast(this, strings[6]);

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	/**
	 * Left empty because the editor has no parameter widgets to read from.
	 */
	public void handleParameterWidgetChanged(Object o) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			if(e.getSource() == enabledBox) {

				getParametersFromWidget();
				broadcast(this, strings[5]);
			}

		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget() {
		try {

			if(layout == null) return;

			// The null check keeps this a no-op while the editor lacks the check box, which is the
			// case for the layout built in this class.
			if(enabledBox != null)
				params.bool_put(strings[8], enabledBox.isSelected());

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception {
		try {

			if(layout == null) {

				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// The layout holds only stretch space, giving an empty but valid editor panel.
				layout.addStretch(10);
			}

			return layout;

		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	protected void work(Ensemble ens8) throws Exception {
		// Captured before processing, so the counter can be stepped from this starting value
		// afterwards.
		int _mark = WorkCounter.getValue();

		try {

			ensemble = ens8;

			params.bool_get(strings[4], false);

			// The true argument is passed into the context's trend apply call; the ensemble is
			// changed in place and then returned as output 0.
			RefractionContext.getInstance().getMoveoutTrend().apply(ensemble, true);

		} catch (Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }

		// This sits outside the try block, so the counter still advances when apply throws, as
		// long as a context is active. For example, a starting value of 4 becomes 5.
		if(RefractionContext.getActive() != null) {
			_mark++;
			WorkCounter.setValue(_mark);
		}
	}

	public int outputCount() { return 1; }

	public boolean outputValid(int iii) throws Exception {

		if(iii == 0)
			return ensemble != null;

		return false;
	}

	public String outputName (int iii) throws Exception {

		// Index 0 gets the real output name, and every other index gets a shared fallback.
		if(iii == 0) return strings[7];

		return strings[3];
	}

	@Override
	public Ensemble output(int iii) throws Exception {

		if(iii == 0)
			return ensemble;

		return null;
	}

	public void reloadEditorWidgetFromParams() {
	}

}
