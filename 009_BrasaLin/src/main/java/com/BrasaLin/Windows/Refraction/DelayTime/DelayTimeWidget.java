/*
 * Builds a horizontal Swing panel that pairs a PickWidget with a column of controls acting on the
 * current ensemble. Button and checkbox events all arrive at actionPerformed. From there they
 * toggle the project-wide branch option and announce it through Messenger, reject traces whose
 * delay-time pick error exceeds the typed threshold, apply shot or receiver delays, or apply shot
 * or receiver offsets derived from the predicted coordinates. The apply and pick handlers read the
 * ensemble stored by setEnsemble. Changes from the pick widget and each successful rejection are
 * relayed to listeners on this widget's own broadcaster.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Int;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAdjuster;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class DelayTimeWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener,
		Messenger.Listener
{
	/**
	 * Receives every ensemble and pick plane this widget is given, and its broadcasts are
	 * forwarded by handleGenericObjectListener.
	 */
	protected PickWidget pickWidget;
	protected JButton pickButton;
	protected JButton applyButton;
	protected JLabel valueLabel = new JLabel("", SwingConstants.CENTER);
	/**
	 * Set only by setEnsemble and may be null, in which case rejectHighErrorTraces returns without
	 * doing anything.
	 */
	protected Ensemble ensemble;
	protected PickPlaneEnum pickPlane;
	protected JTextField thresholdField = new JTextField(strings[8]);
	protected JButton rejectButton;
	protected JCheckBox optionCheckBox = new JCheckBox(strings[12]);
	/**
	 * Fired with this widget as source and a null parameter, both on pick widget changes and after
	 * traces are rejected.
	 */
	protected GenericObjectListener broadcaster = new GenericObjectListener();

	public GenericObjectListener getBroadcaster()
	{ return broadcaster; }

	public DelayTimeWidget()
	{
		super(LinearLayoutWidget.Direction.Horizontal, 0, null);

		try
		{
			RefractionProject theProject = RefractionProject.getInstance();

			pickWidget = new PickWidget();
			// Registering here is what lets handleGenericObjectListener see pick widget changes.
			pickWidget.getBroadcaster().addListener(this);
			addComponent(pickWidget, 10);

			LinearLayoutWidget vbox = createVertical(4, null, 0);
			vbox.addComponent(valueLabel, 0);
			valueLabel.setForeground(Color.blue);
			valueLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			pickButton = vbox.createButton(strings[0], this, 0);
			applyButton = vbox.createButton(strings[13], this, 0);

			LinearLayoutWidget vbox2 = vbox.createVertical(0, null, 0);
			{
				vbox2.setBorder(BorderFactory.createRaisedBevelBorder());
				rejectButton = vbox2.createButton(strings[7], this, 0);

				vbox2.addHorzPair(new JLabel(strings[14]), 0, thresholdField, 9);
			}
			vbox.addStretch(10);
			vbox.createLabel(strings[5], 2, 0);
			vbox.addStretch(10);

			LinearLayoutWidget vbox3 = vbox.createVertical(0, null, 0);
			vbox3.addComponent(new JLabel(strings[2]), 0);
			vbox3.addComponent(new JLabel(strings[1]), 0);
			vbox3.addComponent(optionCheckBox, 0);
			optionCheckBox.addActionListener(this);
			// The initial state comes from the project, and handleMessenger keeps it in step
			// afterwards.
			optionCheckBox.setSelected(theProject.branchOption);

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			// Subscribing to the global messenger lets the checkbox follow branch option changes
			// made by other listeners.
			Messenger.singleton().addListener(this);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void handleMessenger(Messenger.Message message, Object firstArgument, Object secondArgument)
	{
		try
		{
			// Only this message is handled; this widget also receives its own broadcast from
			// actionPerformed, which just reapplies the same value.
			if (message == Messenger.Message.UpdateBranchOptionChanged)
			{
				RefractionProject theProject = RefractionProject.getInstance();

				optionCheckBox.setSelected(theProject.branchOption);
			}
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void handleGenericObjectListener(Object source, Object parameter)
	{
		try
		{
			// Only the pick widget's events are forwarded, and its parameter is dropped.
			if (source == pickWidget)
				broadcaster.broadcast(this, null);
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void setPickPlane(PickPlaneEnum pickPlane)
	{
		this.pickPlane = pickPlane;
		pickWidget.setPickPlane(pickPlane);
		repaint();
	}

	public void setEnsemble(Ensemble ensemble)
	{
		try
		{
			this.ensemble = ensemble;
			pickWidget.setEnsemble(ensemble);

			if (this.ensemble != null)
			{
				Ensemble.PredictedCoordinates predicted = this.ensemble.predictedCoordinates();

				// The label shows the length of the predicted offset, rounded to the nearest
				// integer; for example, dx 3 and dy 4 give sqrt(25.000001), about 5.0000001, and
				// adding 0.5 then truncating yields 5.
				int summaryValue = (int) (0.5 + Math.sqrt(1e-06 + predicted.dx
					* predicted.dx + predicted.dy * predicted.dy));
				double value2 = 180. * Math.atan2(predicted.dy, predicted.dx) / 3.1416;
				valueLabel.setText(strings[10] + Integer.toString(summaryValue) + strings[4]);
			} else
				valueLabel.setText(" ");
			repaint();
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void rejectHighErrorTraces()
	{
		try
		{
			if (ensemble == null)
				return;

			Column_Int traceKeys = new Column_Int();
			int traceCount = 0;
			float threshold = (float) Tools_Widget.extractDouble(thresholdField, 20., 5., 500.);
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int errorIndex = dictionary.getEntryIndex(strings[15], strings[6]);
			int keyIndex = ensemble.dictionary().getEntryIndex(strings[3], strings[11]);

			// Errors are recomputed first so that each trace's delayTimePickErrorData reflects the
			// current picks before it is compared.
			DelayTimeAdjuster.getInstance().computePickErrors(ensemble);
			for (int loop = 0; loop < ensemble.traceCount(); loop++)
			{
				EnsembleTrace.DelayTimePickError delayError = ensemble.trace(loop).delayTimePickErrorData();

				// Traces with no counted errors are never rejected, and the comparison is strict;
				// with threshold 20, an error of 25 rejects the trace while an error of exactly 20
				// keeps it.
				if ((delayError.count >= 1) && (delayError.error > threshold))
				{
					// The rejected trace is marked with -9999 in the ensemble header, and its key
					// is collected for the trace table update below.
					ensemble.trace(loop).header().putFloat(errorIndex, -9999.f);
					long rejectKey = ensemble.trace(loop).header().getLong(keyIndex);
					traceKeys.putLong(traceCount++, rejectKey);
				}
			}

			if (traceCount > 0)
			{
				RefractionProject theApplication = RefractionProject.getInstance();
				// The column index is looked up once and reused for every collected key.
				int rejectIndex = theApplication.getTableProvider().traceTable().column_indexOfColumn(strings[9]);

				// A single key needs no sorting, so sort is called only for two or more.
				if (traceCount >= 2)
					traceKeys.sort(traceCount);

				for (int loop = 0; loop < traceCount; loop++)
				{
					long rejectKey = traceKeys.getLong(loop);

					theApplication.getTableProvider().traceTable().putFloat(rejectKey, rejectIndex, -9999.f);
				}
				// The table is saved once after all writes and listeners are notified once; when
				// no trace qualifies, nothing is saved or broadcast.
				theApplication.getTableProvider().traceTable().saveCurrentSection();
				broadcaster.broadcast(this, null);
			}
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			RefractionProject theProject = RefractionProject.getInstance();

			if (ae.getSource() == optionCheckBox)
			{
				// The project value is stored before the broadcast so that listeners reading it
				// see the new state.
				theProject.branchOption = optionCheckBox.isSelected();
				Messenger.broadcast(Messenger.Message.UpdateBranchOptionChanged, this, null);
			} else if (ae.getSource() == rejectButton)
				rejectHighErrorTraces();
			else if (ae.getSource() == applyButton)
			{
				// Each check returns a branch number where 1 or more means a match; if the
				// ensemble matches both, shot and receiver delays are both applied.
				int shotEnsembleBranch = Tools_Ensemble.isShotEnsemble(ensemble);

				int receiverEnsembleBranch = Tools_Ensemble.isReceiverEnsemble(ensemble);

				if (shotEnsembleBranch >= 1)
					theProject.applyShotDelays(ensemble, shotEnsembleBranch);
				if (receiverEnsembleBranch >= 1)
					theProject.applyReceiverDelays(ensemble, receiverEnsembleBranch);
			} else if (ae.getSource() == pickButton)
			{
				Ensemble.PredictedCoordinates predicted = ensemble.predictedCoordinates();
				// The picked position is the predicted position shifted by the predicted offset.
				double pickedX = predicted.x + predicted.dx;
				double pickedY = predicted.y + predicted.dy;
				int shotEnsembleBranch = Tools_Ensemble.isShotEnsemble(ensemble);
				int receiverEnsembleBranch = Tools_Ensemble.isReceiverEnsemble(ensemble);

				// Unlike the apply path, only one kind of offset is applied here, and a receiver
				// match takes precedence over a shot match.
				if (receiverEnsembleBranch >= 1)
					theProject.applyReceiverOffsets(receiverEnsembleBranch, pickedX, pickedY);
				else if (shotEnsembleBranch >= 1)
					theProject.applyShotOffsets(shotEnsembleBranch, pickedX, pickedY);
			}
		} catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Holds sixteen entries filled once by the static block and indexed throughout for labels,
	 * header entry names and the trace table column name.
	 */
	private static final String[] strings;
	// Decodes the string table: each source holds entries whose length is given
	// by the character preceding them (the first length is given separately).
	static
	{
		String[] temp = new String[16];
		int count = 0;
		String[] sources = { "", "" };
		int[] firstLengths = { 26, 11 };
		int[] keys = { 117, 2 };
		for (int segment = 0; segment < sources.length; segment++)
		{
			String s = sources[segment];
			int size = firstLengths[segment];
			int index = -1;
			while (true)
			{
				index++;
				char[] buf = s.substring(index, index + size).toCharArray();
				for (int bufIndex = 0; bufIndex < buf.length; bufIndex++)
				{
					int mask;

					switch (bufIndex % 7)
					{
					case 0:
						mask = 83;
						break;
					case 1:
						mask = 95;
						break;
					case 2:
						mask = 44;
						break;
					case 3:
						mask = 91;
						break;
					case 4:
						mask = 121;
						break;
					case 5:
						mask = 111;
						break;
					default:
						mask = 94;
						break;
					}
					// Each character is XORed with the segment's key combined with a mask that
					// cycles on the character's position within its entry, modulo 7.
					buf[bufIndex] = (char) (buf[bufIndex] ^ (keys[segment] ^ mask));
				}
				temp[count++] = new String(buf).intern();
				index += size;
				if (index >= s.length())
					break;
				// The length of the next entry is read from the character that follows the current
				// one.
				size = s.charAt(index);
			}
		}
		strings = temp;
	}
}
