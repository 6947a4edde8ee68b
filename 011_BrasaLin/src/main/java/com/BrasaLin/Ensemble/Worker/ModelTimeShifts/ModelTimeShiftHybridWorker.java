package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.HybridGLI.HybridGliStore;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/*
 * Applies the time shifts of the hybrid GLI model to the input ensemble.
 * See EnsembleWorker_Base for detailed documentation.
 */
public class ModelTimeShiftHybridWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

	protected LinearLayoutWidget editorWidget = null;
	protected JCheckBox firstCheckBox, secondCheckBox, thirdCheckBox, fourthCheckBox;

	private static final String[] STRINGS;

	// decodes the packed string table
	static
	{
		String[] decoded = new String[21];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0002';
		int position = -1;
		int key = 127;
		boolean secondPart = false;
		while (true)
		{
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 84;
						break;
					case 1:
						mask = 11;
						break;
					case 2:
						mask = 89;
						break;
					case 3:
						mask = 45;
						break;
					case 4:
						mask = 87;
						break;
					case 5:
						mask = 95;
						break;
					default:
						mask = 97;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u001c';
			position = -1;
			key = 92;
			secondPart = true;
		}
		STRINGS = decoded;
	}

	public ModelTimeShiftHybridWorker()
	{
		try
		{
			moduleName = STRINGS[0];
			moduleGroup = STRINGS[7];
			helpFile = STRINGS[10];
			enabled = true;
			available = true;
		}
		catch (Exception e) { ExceptionMonitor.add(e); }
	}


	@Override
	public String uniqueID() { return STRINGS[13]; }


	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getParametersFromWidget();
			broadcast(this, STRINGS[17]);
		}
		catch (Exception e2) { ExceptionMonitor.add(e2); }
	}

	public void handleParameterWidgetChanged(Object source)
	{
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (editorWidget == null)
				return;
			//update parameters using values in editorWidget
			parameters.bool_put(STRINGS[4], firstCheckBox.isSelected());
			parameters.bool_put(STRINGS[5], thirdCheckBox.isSelected());
			parameters.bool_put(STRINGS[11], secondCheckBox.isSelected());
			parameters.bool_put(STRINGS[15], fourthCheckBox.isSelected());
		}
		catch (Exception e2) { ExceptionMonitor.add(e2); }
	}

	//---------------------------------
	protected Ensemble ensemble = null;
	protected float[] shifts = null;

	protected void work(Ensemble inputE) throws Exception
	{
		try
		{
			this.ensemble = inputE;

			if (!RefractionContext.singleton().isModelLoaded())
			{
				return;
			}

			boolean useFirstFlag = parameters.bool_get(STRINGS[20], true);
			boolean useSecondFlag = parameters.bool_get(STRINGS[12], true);
			boolean useThirdFlag = parameters.bool_get(STRINGS[1], true);
			boolean useFourthFlag = parameters.bool_get(STRINGS[18], true);

			HybridGliStore gliStore = RefractionContext.singleton().hybridGliStore();
			gliStore.applyShifts(inputE, useFirstFlag, useSecondFlag, useThirdFlag, useFourthFlag);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			workSucceeded = false;
			errorMessage = e.getMessage();

		}
	}

	public int outputCount() { return 1; }

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0)
				return false;
			return ensemble != null;
		}
		catch (Exception e) { throw(e); }
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return STRINGS[6];
		}
		catch (Exception e) { throw(e); }
		return STRINGS[16];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if (index == 0)
				return ensemble;
			return null;
		}
		catch (Exception e) { throw(e); }
	}


	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorWidget == null)
			{
				editorWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				JLabel label = new JLabel(STRINGS[3]);
				editorWidget.addComponent(label, 0);
				editorWidget.createGapLabel(15);

				label = new JLabel(STRINGS[8]);

				editorWidget.addComponent(label, 0);
				editorWidget.createGapLabel(15);


				// Flags
				boolean flags[] = new boolean[4];
				String labels[] = new String[4];

				flags[1] = parameters.bool_get(STRINGS[11], true);
				flags[2] = parameters.bool_get(STRINGS[5], true);
				flags[0] = parameters.bool_get(STRINGS[4], true);
				flags[3] = parameters.bool_get(STRINGS[15], true);


				// Create checkboxes
				labels[0] = STRINGS[14];
				labels[1] = STRINGS[19];
				labels[2] = STRINGS[9];
				labels[3] = STRINGS[2];




				firstCheckBox = new JCheckBox(labels[0]);
				secondCheckBox = new JCheckBox(labels[1]);
				thirdCheckBox = new JCheckBox(labels[2]);
				fourthCheckBox = new JCheckBox(labels[3]);

				firstCheckBox.setSelected(flags[0]);

				secondCheckBox.setSelected(flags[1]);
				fourthCheckBox.setSelected(flags[3]);
				thirdCheckBox.setSelected(flags[2]);


				editorWidget.addComponent(firstCheckBox, 0);
				editorWidget.addComponent(secondCheckBox, 0);

				editorWidget.addComponent(thirdCheckBox, 0);
				editorWidget.addComponent(fourthCheckBox, 0);

				firstCheckBox.addActionListener(this);
				secondCheckBox.addActionListener(this);

				fourthCheckBox.addActionListener(this);
				thirdCheckBox.addActionListener(this);

				editorWidget.addStretch(10);
			}
			return editorWidget;
		}
		catch (Exception e) { ExceptionMonitor.add(e); throw (e); }
	}

	public void reloadEditorWidgetFromParams()
	{
	}

}
