/*
 * Turns each trace of an incoming ensemble into a synthetic trace of damped cosine pulses, timed
 * from header values and from offset and velocity parameters. The editor widget holds three text
 * fields, and pushWidgetValues stores their values in the parameter tree, broadcasting only when a
 * field fires an action. work reads its parameters back, computes two arrival times per trace and
 * overwrites trace samples in place. The same ensemble object is kept in inputEnsemble and handed
 * out as the single output, so output and outputValid give results only after work has run.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base implements ActionListener
{
	/**
	 * Set at the start of work, before the empty check, so an ensemble with no traces still makes
	 * output 0 valid; output(0) returns it unchanged.
	 */
	protected Ensemble            inputEnsemble = null;

	/**
	 * Null until editorWidget builds it; pushWidgetValues returns early while it is null, so the
	 * text fields are never read before they exist.
	 */
	protected LinearLayoutWidget  editorLayout  = null;
	protected JTextField          extraField;
	protected JTextField          offsetField;
	protected JTextField          nearVelocityField;
	protected JTextField          farVelocityField;

	private static final String[] STRINGS;

	// decodes the packed string table used by this class
	static
	{
		String[] decoded = new String[19];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\t';
		int position = -1;
		outer: while (true)
		{
			// Each character is XORed with key ^ mask, where mask cycles through seven values by
			// character position; each segment's length is the character just before it in the
			// packed text, and key 63 replaces 98 once the first packed text is used up.
			int key = 98;
			position++;
			String part = packed.substring(position, position + partLength);
			int pass = -1;
			while (true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (pass)
						{
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								partLength = '\t';
								position = -1;
								break;
						}
						key = 63;
						position++;
						part = packed.substring(position, position + partLength);
						pass = 0;
						break;
					}
					char current = chars[index];
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 107;
							break;
						case 1:
							mask = 99;
							break;
						case 2:
							mask = 97;
							break;
						case 3:
							mask = 82;
							break;
						case 4:
							mask = 71;
							break;
						case 5:
							mask = 41;
							break;
						default:
							mask = 35;
							break;
					}
					chars[index] = (char) (current ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	/**
	 * Fills the base-class identity fields from the table and marks the worker enabled, visible
	 * and not experimental; any failure is only reported to ExceptionMonitor.
	 */
	public SyntheticTraceWorker()
	{
		try
		{
			workerName        = STRINGS[18];
			workerGroup       = STRINGS[0];
			workerDescription = STRINGS[17];
			enabled           = true;
			hidden            = false;
			experimental      = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID()
	{
		return STRINGS[4];
	}

	/**
	 * Fires from any of the three fields, because editorWidget registers this object on each;
	 * unlike getParametersFromWidget, it broadcasts the change.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			pushWidgetValues(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			pushWidgetValues(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Stores the three fields in the parameter tree; reportChange true adds a broadcast so
	 * listeners react, while editorWidget and work pass false to store values silently.
	 */
	public void pushWidgetValues(boolean reportChange)
	{
		try
		{
			if (editorLayout == null)
				return;

			// read field values and place into parameter tree

			parameters.double_put(STRINGS[16], Tools_Widget.extractDouble(offsetField, 50.0, -9000.0, 9000.0));
			parameters.double_put(STRINGS[8], Tools_Widget.extractDouble(nearVelocityField, 2500.0, 600.0, 9000.0));
			parameters.double_put(STRINGS[6], Tools_Widget.extractDouble(farVelocityField, 6000.0, 1000.0, 25000.0));

			if (reportChange)
				broadcast(this,STRINGS[7]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	/**
	 * Built once and cached in editorLayout; later calls return the same component without
	 * touching the field values.
	 */
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorLayout != null)
				return editorLayout;

			editorLayout = LinearLayoutWidget.vert(3, null);

			double   nearVelocity = parameters.double_get(STRINGS[2], 2400.0);
			double   farVelocity  = parameters.double_get(STRINGS[13], 6000.0);
			double   offset       = parameters.double_get(STRINGS[10], 0.0);

			offsetField       = new JTextField(Double.toString(offset));
			nearVelocityField = new JTextField(Double.toString(nearVelocity));
			farVelocityField  = new JTextField(Double.toString(farVelocity));

			offsetField.addActionListener(this);
			nearVelocityField.addActionListener(this);
			farVelocityField.addActionListener(this);

			GridLayoutWidget g = editorLayout.createGridLayoutWidget(3, STRINGS[3], 0);

			int i = 0;
			g.addSimple(i++,new JLabel(STRINGS[11]),offsetField);
			g.addSimple(i++,new JLabel(STRINGS[2]),nearVelocityField);
			g.addSimple(i++,new JLabel(STRINGS[13]),farVelocityField);

			editorLayout.addStretch(10);

			// Stores the freshly created fields' values in the parameter tree without
			// broadcasting.
			getParametersFromWidget();
			return editorLayout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// Rethrown after logging, so the caller learns that no widget was produced.
			throw e;
		}
	}

	/**
	 * Replaces trace samples with synthetic pulses; failures are caught, logged and recorded in
	 * workSucceeded and errorMessage instead of being thrown.
	 */
	protected void work(Ensemble newInputEnsemble) throws Exception
	{
		// Captured once; if it is 0, the loop returns during the first trace, before any samples
		// are written.
		int probeState = EditorStateProbe.currentState();
		try
		{
			inputEnsemble = newInputEnsemble;

			if (inputEnsemble.traceCount() < 1)
				return;

			pushWidgetValues(false);

			double   nearVelocity       = parameters.double_get(STRINGS[2], 2400.0);
			double   farVelocity        = parameters.double_get(STRINGS[13], 6000.0);
			double   offset             = parameters.double_get(STRINGS[10], 0.0);

			// Needs farVelocity >= nearVelocity, or Math.sqrt gives NaN, the second arrival time
			// becomes NaN and its pulse is never added. Example: near 2400 and far 6000 give
			// sqrt(36e6 - 5.76e6) = 5499.1, divided by 14.4e6, about 3.819e-4 per unit of offset.
			double slownessRateOfChange = Math.sqrt((farVelocity * farVelocity) - 
			                                        (nearVelocity * nearVelocity)) / 
			                              (farVelocity * nearVelocity);

			int nearOffsetIndex = inputEnsemble.dictionary().getEntryIndex(
			   STRINGS[1],
			   STRINGS[10]);

			int farOffsetIndex  = inputEnsemble.dictionary().getEntryIndex(
			   STRINGS[12],
			   STRINGS[10]);

			int twoWayIndex     = inputEnsemble.dictionary().getEntryIndex(
			   STRINGS[14],
			   STRINGS[15]);

			// Sample i sits at i * 0.001 * 4, so the 400 samples span 0 to 1.596 in the same units
			// as twoWay.
			int                    sampleCount   = 400;
			float                  sampleInterval =  4.f;

			double                 time;
			EnsembleTrace          inputTrace;
			EnsembleTrace          outputTrace;
			double                 nearOffset;
			double                 farOffset;
			double                 nearClippedOffset;
			double                 farClippedOffset;
			double                 nearTwoWay;
			double                 farTwoWay;
			double                 twoWay;
			double                 twoWayOffset;
			// One buffer is refilled for each trace, which is why the inner loop zeroes each
			// sample first.
			float[]                data = new float[sampleCount];

			for (int traceIndex = 0 ; traceIndex < inputEnsemble.traceCount() ; 
			     traceIndex++)
			{
				inputTrace = inputEnsemble.trace(traceIndex);

				nearOffset = inputTrace.header().getDouble(nearOffsetIndex);
				farOffset  = inputTrace.header().getDouble(farOffsetIndex);

				time = inputTrace.header().getDouble(twoWayIndex);

				// The parameter offset is subtracted and the result held at no less than 1, so a
				// trace at or inside that offset still gets a small positive term; for example,
				// offset 50 and header 30 give 1.
				nearClippedOffset = Math.max(1,nearOffset - offset); 
				farClippedOffset  = Math.max(1,farOffset  - offset); 

				nearTwoWay        = nearClippedOffset  * slownessRateOfChange;
				farTwoWay         = farClippedOffset   * slownessRateOfChange;

				// Worked numbers: time 1200, velocities 2400 and 6000, and offsets 500 and 1000
				// give twoWay 0.5 and twoWayOffset 0.2 + 0.191 + 0.382 = 0.773.
				twoWay            = time               / nearVelocity;
				twoWayOffset      = time               / farVelocity + nearTwoWay +
				                                                   farTwoWay;

				if (probeState == 0)
					return;

				for (int i = 0 ; i < sampleCount ; ++i)
				{
					data[i] = 0;
				
					// damped cosine pulse centred on twoWay
					float delay = (float)(Math.abs(twoWay - ((double)i * .001 * 
					                                                              sampleInterval)));
					// The peak is 3 at delay 0; the exp envelope falls to about 3/e ≈ 1.10 by
					// delay 0.012, while the cosine completes a cycle every 2π·0.007 ≈ 0.044.
					data[i] += 3.f *
					            (float)(Math.cos(delay / 0.007f) * 
					            Math.exp(-delay / 0.012f)); 

					// The second pulse is added only when it arrives before the first; in the
					// worked example 0.773 > 0.5, so that trace gets one pulse.
					if (twoWayOffset < twoWay)
					{
						delay = (float)(Math.abs(twoWayOffset - ((double)i * .001 * 
						                                         sampleInterval)));
						data[i] += 3.f * 
						            (float)(Math.cos(delay / 0.007f) * 
						            Math.exp(-delay / 0.012f)); 
					}
				}

				// The input trace object itself is modified, so output(0) returns the input
				// ensemble carrying the new samples, with its sample axis starting at 0.
				outputTrace = inputTrace;
				outputTrace.data().insertArray(data,sampleCount);
				outputTrace.data().setFirstSampleCoord(0);
				outputTrace.data().setSampleInterval(sampleInterval);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount()
	{
		return 1;
	}

	/**
	 * True only for index 0, once work has stored an ensemble.
	 */
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0)
				return false;

			return inputEnsemble != null;
		}
		catch (Exception e)
		{
			throw identityException(e);
		}
	}

	/**
	 * Index 0 gets its own name; any other index falls through to the second name after the try
	 * block.
	 */
	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return STRINGS[9];
		}
		catch (Exception e)
		{
			throw identityException(e);
		}

		return STRINGS[5];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return inputEnsemble;

			return null;
		}
		catch (Exception e)
		{
			throw identityException(e);
		}
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	/**
	 * Returns its argument unchanged, so the rethrown exception keeps its original type and stack
	 * trace.
	 */
	private static Exception identityException(Exception e)
	{
		return e;
	}
}
