/*
 * A pipeline worker that runs a pick step on an ensemble and hands that ensemble on as its one
 * output. Its editor is a panel of five checkboxes, built on first request. Each toggle copies all
 * five states into the parameter tree and broadcasts a change. work stores the ensemble, asks the
 * delay-time model to pick with five boolean options, and adds pick plot layers. The output
 * methods read the stored ensemble, so they return it only after work has run.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickPointWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

	/**
	 * Failures while setting labels are recorded rather than thrown, so construction still
	 * completes.
	 */
	public PickPointWorker() {
		super();
		try {
			this.workerName = strings[14];
			this.workerDescription = strings[3];
			this.displayName = strings[22];
			this.active = true;
			this.enabled = true;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	@Override
	public String uniqueID() {
		return strings[7];
	}

	/**
	 * Set at the start of work and read by outputValid and output.
	 */
	protected Ensemble ensemble = null;
	protected float[] pickValues = null;

	/**
	 * Stays null until editorWidget is first called; getParametersFromWidget uses this to tell
	 * whether the checkboxes exist yet.
	 */
	protected LinearLayoutWidget editorLayout;

	protected JCheckBox firstCheckBox;
	protected JCheckBox secondCheckBox;
	protected JCheckBox thirdCheckBox;
	protected JCheckBox fourthCheckBox;
	protected JCheckBox fifthCheckBox;

	/**
	 * Any checkbox toggle lands here, so one click rewrites all five stored flags before listeners
	 * are notified.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
			this.getParametersFromWidget();
			super.broadcast(this, strings[2]);  // defined in base class
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void handleParameterWidgetChanged(Object sender) {
	}

	@Override
	public void getParametersFromWidget() {
		try {
			// Before the editor exists the checkbox fields are null, so returning here avoids a
			// NullPointerException and leaves the stored parameters untouched.
			if (editorLayout == null)
				return;
			ParameterTree tree = parameters;
			tree.bool_put(strings[6], firstCheckBox.isSelected());
			parameters.bool_put(strings[16], thirdCheckBox.isSelected());
			parameters.bool_put(strings[26], secondCheckBox.isSelected());
			parameters.bool_put(strings[24], fourthCheckBox.isSelected());
			parameters.bool_put(strings[0], fifthCheckBox.isSelected());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			// Built only once; later calls return the same panel, so the checkboxes take their
			// states from the parameters only at first build.
			if (editorLayout == null) {
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				String title = strings[9];
				JLabel label = new JLabel(title);
				this.editorLayout.addComponent(label, 0);
				this.editorLayout.createGapLabel(15);

				title  = strings[19];
				label = new JLabel(title);
				this.editorLayout.addComponent(label, 0);
				this.editorLayout.createGapLabel(15);

				// Missing keys default to true, so a fresh worker shows every box checked.
				boolean p2 = parameters.bool_get(strings[26], true);
				boolean p3 = parameters.bool_get(strings[16], true);
				boolean p1 = parameters.bool_get(strings[6], true);
				boolean p4 = parameters.bool_get(strings[24], true);
				boolean p5 = parameters.bool_get(strings[0], true);
				firstCheckBox = new JCheckBox(strings[12]);
				secondCheckBox = new JCheckBox(strings[1]);
				thirdCheckBox = new JCheckBox(strings[15]);
				fourthCheckBox = new JCheckBox(strings[4]);
				fifthCheckBox = new JCheckBox(strings[23]);
				firstCheckBox.setSelected(p1);
				secondCheckBox.setSelected(p2);
				fourthCheckBox.setSelected(p4);
				thirdCheckBox.setSelected(p3);
				fifthCheckBox.setSelected(p5);
				editorLayout.addComponent(firstCheckBox, 0);
				editorLayout.addComponent(secondCheckBox, 0);
				editorLayout.addComponent(thirdCheckBox, 0);
				editorLayout.addComponent(fourthCheckBox, 0);
				editorLayout.addComponent(fifthCheckBox, 0);
				// Listeners are attached after the initial setSelected calls, and setSelected
				// fires no action event, so only user clicks reach actionPerformed.
				firstCheckBox.addActionListener(this);
				secondCheckBox.addActionListener(this);
				fourthCheckBox.addActionListener(this);
				thirdCheckBox.addActionListener(this);
				fifthCheckBox.addActionListener(this);

				this.editorLayout.addStretch(10);
			}
			return this.editorLayout;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			// Unlike the other handlers, this one rethrows after recording, so the caller sees the
			// failure.
			throw e;
		}
	}

	protected void work(Ensemble e) throws Exception {
		try {
			// Stored before the readiness check, so outputValid reports true even when work
			// returns early without picking.
			ensemble = e;

			// Returns without touching workSucceeded or workMessage.
			if (!RefractionContext.current().isReady()) {
				return;
			}

			DelayTimeModel dt = RefractionContext.delayTimeModel();
			// With no picks in the model, the run is marked failed and given a message.
			if (dt.picks().count() < 1) {
				workSucceeded = false;
				workMessage = strings[11];
				return;
			}

			ParameterTree tree = parameters;
			// Each flag defaults to true, and the five are passed to pick by position.
			boolean p1 = tree.bool_get(strings[18], true);
			boolean p2 = parameters.bool_get(strings[5], true);
			boolean p3 = parameters.bool_get(strings[20], true);
			boolean p4 = parameters.bool_get(strings[17], true);
			boolean p5 = parameters.bool_get(strings[25], true);

			dt.pick(e, p1, p2, p3, p4, p5);

			e.pickPlotData().addRequiredPick(strings[13]);
			e.pickPlotData().add(strings[10], Color.blue, 9, Java2D_PointSymbol.X);

		} catch (Exception exception) {
			// The exception's own message becomes the work message.
			ExceptionMonitor.add(exception);
			workSucceeded = false;
			workMessage = exception.getMessage();
		}
	}

	public int outputCount() {
		return 1;
	}

	/**
	 * Only index 0 can be valid, and only once work has stored an ensemble.
	 */
	public boolean outputValid(int i) throws Exception {
		try {
			if (i != 0)
				return false;
			return (this.ensemble != null);
		} catch (Exception e) {
			throw passThrough(e);
		}
	}

	public String outputName(int i) throws Exception {
		try {
			// Index 0 gets one name, and every other index shares a second one.
			return (i == 0) ? strings[8] : strings[21];
		} catch (Exception e) {
			throw passThrough(e);
		}
	}

	@Override
	public Ensemble output(int i) throws Exception {
		try {
			return (i == 0) ? this.ensemble : null;
		} catch (Exception e) {
			throw passThrough(e);
		}
	}

	public void reloadEditorWidgetFromParams() {

	}

// BEGIN: Obfuscated String Functions
private static final String[] strings;
static {

// The 27 slots are filled in order across both blocks through one running index.
String[] s = new String[27];
int index = 0;

// two encoded blocks, each a run of length-prefixed chunks
String[] blocks = { "", "" };
for (String g : blocks) {
  int totLength = g.length();
  // The first chunk is 16 characters long; each later chunk's length is the character just before
  // it.
  int length = 16;
  int pos = -1;
  while(true) {
    // pos starts at -1, so the first chunk starts at 0. For example, chars 0 to 15 form the first
    // chunk, pos then moves to 16, charAt(16) gives the next length, and the next chunk starts at
    // 17.
    pos += 1;
    char[] buff = g.substring(pos, pos + length).toCharArray();
    for (int k = 0; k < buff.length; k++) {
      int key;
      // The key repeats every seven characters, counted from the start of each chunk.
      switch(k % 7) {
        case 0:
          key = 11;
          break;
        case 1:
          key = 54;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 16;
          break;
        case 4:
          key = 102;
          break;
        case 5:
          key = 28;
          break;
        default:
          key = 38;
          break;
      }
      // Each character is XORed with 89 ^ key, and applying the same XOR again restores it.
      buff[k] = (char) (buff[k] ^ (89 ^ key));
    }

    // Interning makes equal strings share one instance.
    String newString = new String(buff).intern();
    s[index++] = newString;

    pos += length;
    // The loop stops once pos reaches the end of the block.
    if (pos < totLength) {
      length = g.charAt(pos);
    }
    else
      break;
  }
}
strings = s;
}
// END: Obfuscated String Functions

private static Exception passThrough(Exception e) {
    // Returns the exception unchanged, so throw passThrough(e) rethrows the original.
    return e;
}

}
