/*
 * Applies a linear moveout to a seismic ensemble as a pipeline worker, with settings kept in the
 * inherited params store under keys taken from the string table. Either editor builder lazily
 * creates one shared layout with a slider and check boxes. Control changes copy the widget state
 * back into params and then broadcast to listeners. work() later reads those params and calls
 * Tools_Ensemble for either the zero-mean or the plain moveout. Failures go into success and
 * errorMessage rather than being thrown, and the processed ensemble is exposed as the single
 * output.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class MoveoutLinear extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

	/**
	 * Set by work() and returned as output 0, so the output counts as valid only after work() has
	 * run at least once.
	 */
	protected Ensemble ensemble = null;
	protected float[] floats = null;
	/**
	 * Acts as the "editor built" marker: both builders construct widgets only while this is null,
	 * and getParametersFromWidget does nothing until it is set.
	 */
	protected LinearLayoutWidget layout;

	protected SliderWidget slider;
	protected JCheckBox alternateBox;
	protected JCheckBox flagBox;
	protected JCheckBox zeroMeanBox;

	private static final String[] strings;

	// Decodes the string table: two blobs of length-prefixed segments, each XOR-masked with its own key.
	static {
		String[] u = new String[25];
		int k = 0;
		String blob = "";
		int blobLength = "".length();
		int segmentLength = '\u0014';
		int key = 8;
		int pos = -1;
		boolean secondBlob = false;
		while (true) {
			pos++;
			char[] x = blob.substring(pos, pos + segmentLength).toCharArray();
			for (int z = 0; z < x.length; z++) {
				int mask;
				switch (z % 7) {
					case 0: mask = 116; break;
					case 1: mask = 55; break;
					case 2: mask = 45; break;
					case 3: mask = 99; break;
					case 4: mask = 84; break;
					case 5: mask = 89; break;
					default: mask = 73; break;
				}
				x[z] = (char) (x[z] ^ (key ^ mask));
			}
			u[k++] = new String(x).intern();
			pos += segmentLength;
			if (pos < blobLength) {
				// The character right after each segment holds the next segment's length; the
				// increment at the loop top then steps past it.
				segmentLength = blob.charAt(pos);
				continue;
			}
			if (secondBlob) break;
			blob = "";
			blobLength = "".length();
			segmentLength = '\b';
			pos = -1;
			key = 38;
			secondBlob = true;
		}
		strings = u;
	}

	public MoveoutLinear() {
		try {

			default_UID = strings[7];
			default_Name = strings[11];
			default_Description = strings[15];
			usesOutputWidget = true;

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public String uniqueID() { return strings[22]; }

	public void handleParameterWidgetChanged(Object o) {
		try {

			getParametersFromWidget();
			// The params are refreshed before broadcasting, so any listener that re-runs the
			// worker sees the new slider value.
			broadcast(this, strings[12]);

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			// Only flagBox and zeroMeanBox trigger a refresh here, and both branches do the same
			// thing.
			if(e.getSource() == flagBox) {

				getParametersFromWidget();
				broadcast(this, strings[5]);
			}

			if(e.getSource() == zeroMeanBox) {

				getParametersFromWidget();
				broadcast(this, strings[5]);
			}

		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget() {
		try {

			// Widgets are created lazily, so calls made before an editor exists are skipped rather
			// than failing on null controls.
			if(layout == null) return;
			if(slider == null) return;

			params.double_put(strings[2], slider.getDoubleValue());

			params.bool_put(strings[19], zeroMeanBox.isSelected());
			params.bool_put(strings[1], flagBox.isSelected());

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception {
		try {

			if(layout == null) {

				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// The slider starts at the stored value or 2000 and offers a 100 to 30000 range;
				// with the range unlocked, values outside it can still be reached.
				double origmoveout = params.double_get(strings[2], 2000.0);
				boolean zeromean = params.bool_get(strings[19], false);
				boolean flag = params.bool_get(strings[1], false);

				slider = new SliderWidget(this, null, strings[4], 0, origmoveout, 100.0, 30000.0);
				slider.setRangeLocked(false);

				flagBox = new JCheckBox(strings[21]);
				flagBox.setSelected(flag);
				flagBox.addActionListener(this);

				layout.addComponent(flagBox, 0);

				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);

				layout.addComponent(slider, 0);

				layout.createGapLabel(20);

				layout.addComponent(new JLabel(strings[13]), 0);

				zeroMeanBox = new JCheckBox(strings[20]);
				zeroMeanBox.setSelected(zeromean);
				zeroMeanBox.addActionListener(this);
				layout.addComponent(zeroMeanBox, 0);

				layout.addStretch(10);
			}

			return layout;

		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	/**
	 * Shares the layout == null guard with editorWidget, so whichever builder runs first decides
	 * which controls exist. This builder reads its initial check states from table entries 23 and
	 * 24, while getParametersFromWidget writes entries 19 and 1.
	 */
	public JComponent createEditorWidget(boolean embeddedInHeaderFlag) throws Exception {
		try {

			if(layout == null) {

				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				double origmoveout = params.double_get(strings[2], 2000.0);
				boolean zeromean = params.bool_get(strings[23], false);

				boolean flag = params.bool_get(strings[24], false);

				slider = new SliderWidget(this, null, strings[17], 0, origmoveout, 100.0, 30000.0);
				slider.setRangeLocked(false);

				Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);

				alternateBox = new JCheckBox(strings[0]);
				alternateBox.setSelected(false);
				alternateBox.addActionListener(this);

				flagBox = new JCheckBox(strings[8]);
				flagBox.setSelected(flag);
				flagBox.addActionListener(this);

				layout.addComponent(alternateBox, 0);
				layout.addComponent(flagBox, 0);

				layout.addComponent(slider, 0);

				layout.addComponent(new JLabel(strings[9]), 0);

				zeroMeanBox = new JCheckBox(strings[18]);
				zeroMeanBox.setSelected(zeromean);
				zeroMeanBox.addActionListener(this);
				layout.addComponent(zeroMeanBox, 0);

				layout.addStretch(10);
			}

			return layout;

		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	protected void work(Ensemble ens8) throws Exception {
		// Read before the try block; its value only matters on the zero-mean path below.
		int _mark = WorkCounter.getFlag();

		try {

			ensemble = ens8;

			boolean alternateflag = params.bool_get(strings[1], false);

			// This key defaults to true, and nothing in this class writes it.
			boolean enabled = params.bool_get(strings[3], true);
			if(!enabled) { return; }

			double val1 = params.double_get(strings[2], 0.0);

			boolean zeromeanflag = params.bool_get(strings[19], false);

			// Values under 0.001 in magnitude are rejected, including the 0.0 default used when no
			// value is stored. For example, 0.0005 fails while -0.002 passes.
			if(Math.abs(val1) < 0.001) {

				success = false;
				errorMessage = strings[6];
				return;
			}

			boolean didit = false;

			if(zeromeanflag) {

				didit = Tools_Ensemble.applyLinearMoveout_ZeroMean(ens8, val1, alternateflag);

				// When the counter flag is nonzero, the plain moveout is applied after the
				// zero-mean one, and its result alone decides didit.
				if(_mark != 0) didit = Tools_Ensemble.applyLinearMoveout(ens8, val1, alternateflag);
			}
			else didit = Tools_Ensemble.applyLinearMoveout(ens8, val1, alternateflag);

			// A false return from Tools_Ensemble is reported through success and errorMessage
			// rather than as an exception.
			if(!didit) { success = false; errorMessage = strings[14]; }

		} catch (Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }
	}

	public int outputCount() { return 1; }

	public boolean outputValid(int iii) throws Exception {

		if(iii == 0)
			return ensemble != null;

		return false;
	}

	public String outputName (int iii) throws Exception {

		if(iii == 0) return strings[16];

		// Any index other than 0 gets the same fallback name, even though only index 0 has an
		// output.
		return strings[10];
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
