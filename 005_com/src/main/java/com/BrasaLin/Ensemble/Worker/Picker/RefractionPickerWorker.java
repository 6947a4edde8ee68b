package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleBuilder;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.Picking.PickSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class RefractionPickerWorker
	extends EnsembleWorker_Base
	implements
		IParameterWidgetListener,
		ActionListener,
		ItemListener,
		GenericObjectListener.Listener
{
	protected Ensemble outputEnsemble = null;
	protected float[] samples = null;

	protected JTabbedPane tabs;
	protected SliderWidget slider;
	protected JTextField nameField;
	protected PickSelectorWidget pickWidget;
	protected JButton runButton;
	protected JTextField widthField;
	protected JCheckBox secondCheck;
	protected JCheckBox rangeCheck;
	protected JTextField rangeField;
	protected JCheckBox extraCheck;
	protected JTextField maxField;
	protected JTextField minField;
	protected JCheckBox enabledCheck;

	public boolean manualRun;

	//###########################################################################
	protected String title;
	{
		title = strings[29];
	}
	//###########################################################################

	//###########################################################################
	public RefractionPickerWorker()
	{

		this.manualRun = false;
		editable = true;
		runnable = true;
		this.displayName = strings[50];
		this.category = strings[45];
		this.description = strings[58];
		this.visible = true;
	}
	//###########################################################################

	//###########################################################################
	public String uniqueID()
	{
		return strings[12];
	}
	//###########################################################################

	//===========================================================================
	// Implements IParameterWidgetListener.
	public void handleParameterWidgetChanged(Object source)
	{
		storeParameters(true);
	}
	//===========================================================================

	//===========================================================================
	public void getParametersFromWidget()
	{
		try
		{
			if (this.tabs == null) return;
			storeParameters(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean hasEditorWidget()
	{
		return true;
	}

	public JComponent editorWidget()
		throws Exception
	{
		RefractionContext[] sessions = getSessions();

		try
		{
			if (this.tabs == null)
			{
				RefractionContext os = RefractionContext.getInstance();
				boolean isDebug = os.isDebugMode();

				this.tabs = new JTabbedPane();

				LinearLayoutWidget panel = LinearLayoutWidget.vert(3, null);
				this.tabs.addTab(strings[8], panel);
				{
					double sliderValue = this.parameters.double_get(strings[24], 0.8);
					this.slider = new SliderWidget(this, null, strings[24], 0, sliderValue, 0.01, 1.0);
					this.slider.setRangeLocked(false);
					Tools_FontChanger.changeSizeOfFont(this.slider, -1, null, true);
					panel.addComponent(this.slider, 0);
					this.nameField = new JTextField(strings[47]);
					this.nameField.addActionListener(this);
					this.nameField.setEnabled(false);

					this.pickWidget = new PickSelectorWidget();
					this.pickWidget.getChangeListener().addListener(this);

					{
						LinearLayoutWidget inputs = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[20], 0);
						LinearLayoutWidget hpanel = inputs.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
						hpanel.addComponent(new JLabel(strings[0]), 0);
						hpanel.addComponent(this.nameField, 10);
						hpanel.addComponent(new JLabel(strings[33]), 0);
						hpanel.addComponent(this.pickWidget, 0);
					}

					String buttonLabel = "";
					if (isDebug)
					{
						buttonLabel = strings[11];
						if (sessions != null) buttonLabel = strings[17];
					}
					else
						buttonLabel = strings[17];

					this.runButton = panel.createButton(buttonLabel, this, 0);
					panel.addStretch(10);
				}

				if (isDebug)
				{
					panel = LinearLayoutWidget.vert(3, null);
					this.tabs.addTab(strings[2], panel);
					this.secondCheck = new JCheckBox(strings[18]);
					boolean useSecond = this.parameters.bool_get(strings[35], false);
					this.secondCheck.setSelected(useSecond);
					this.secondCheck.addActionListener(this);

					double maxSecondsOffset = this.parameters.double_get(strings[15], 200.0);
					this.widthField = new JTextField(Double.toString(maxSecondsOffset));
					this.widthField.addActionListener(this);
					{
						LinearLayoutWidget wpanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[37], 0);
						wpanel.addComponent(new JLabel(strings[36]), 0);
						wpanel.addComponent(this.widthField, 10);
						wpanel.addComponent(this.secondCheck, 0);
					}

					this.rangeCheck = new JCheckBox(strings[10]);
					this.rangeCheck.addActionListener(this);
					boolean useRange = this.parameters.bool_get(strings[57], false);
					this.rangeCheck.setSelected(useRange);
					this.rangeField = new JTextField();
					this.rangeField.addActionListener(this);
					this.rangeField.setText(strings[55]);
					if (this.parameters.double_exists(strings[14]))
					{
						double range = this.parameters.double_get(strings[14], 100.0);
						this.rangeField.setText(Double.toString(range));
					}

					LinearLayoutWidget wpanel = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[27], 0);
					wpanel.addComponent(this.rangeCheck, 0);
					wpanel.addComponent(this.rangeField, 10);
					this.rangeField.setEditable(this.rangeCheck.isSelected());
					this.rangeField.setEnabled(this.rangeCheck.isSelected());

					{
						LinearLayoutWidget inputs = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[22], 0);
						this.extraCheck = new JCheckBox(strings[30]);
						boolean extraControls = this.parameters.bool_get(strings[54], false);
						this.extraCheck.setSelected(extraControls);
						this.extraCheck.addActionListener(this);
						inputs.addComponent(this.extraCheck, 0);
						inputs.addComponent(new JLabel(strings[43]), 0);
					}

					panel.addStretch(10);
				}


				// Add a tab with the filter range options --------------v
				{
					panel = LinearLayoutWidget.vert(3, null);
					this.tabs.addTab(strings[19], panel);
					GridLayoutWidget layout = panel.createGridLayoutWidget(0, strings[4], 0);
					int r = 0;
					{
						this.enabledCheck = new JCheckBox(strings[31]);
						this.enabledCheck.setSelected(this.parameters.bool_get(strings[44], false));
						layout.addComponent(this.enabledCheck, r, 1, 1.0, 10.0);
						++r;
					}

					this.minField = new JTextField(this.parameters.string_get(strings[52], ""));
					this.maxField = new JTextField(this.parameters.string_get(strings[41], strings[23]));
					layout.addSimple(r++, new JLabel(strings[32]), this.minField);
					layout.addSimple(r++, new JLabel(strings[16]), this.maxField);

					panel.addStretch(10);
				}
				// Add a tab with the filter range options --------------^


				Tools_FontChanger.changeSizeOfFont(this.tabs, -2, null, true);
			}

			return this.tabs;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public void reloadEditorWidgetFromParams()
	{

	}
	//===========================================================================

	//===========================================================================
	public void setRerunFlag()
	{
		try
		{
			parameters.bool_put(strings[38], true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			if (source != this.pickWidget) return;
			if (RefractionSession.getInstance().autoApply)
			{
				this.broadcast(this, strings[53]);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void storeParameters(boolean notify)
	{
		try
		{
			try
			{
				this.parameters.double_put(strings[40], this.slider.getDoubleValue());
				this.parameters.string_put(strings[1], this.nameField.getText());
				this.parameters.bool_put(strings[56], this.enabledCheck.isSelected());
				this.parameters.double_put(strings[6], Tools_Widget.extractDouble(this.minField, 0.0, 0.0, 1e6));
				this.parameters.double_put(strings[13], Tools_Widget.extractDouble(this.maxField, 0.0, 0.0, 1e6));
				if (this.extraCheck != null)
					parameters.bool_put(strings[21], this.extraCheck.isSelected());
			}
			catch (Exception e)
			{
				throw passThrough(e);
			}


			try
			{
				if (this.secondCheck != null)
					parameters.bool_put(strings[9], this.secondCheck.isSelected());
			}
			catch (Exception e)
			{
				throw passThrough(e);
			}


			try
			{
				if (this.widthField != null)
					parameters.double_put(strings[34], Tools_Widget.extractDouble(this.widthField, 200.0, 1.0, 1000.0));
			}
			catch (Exception e)
			{
				throw passThrough(e);
			}


			try
			{
				if (this.rangeCheck != null)
				{
					parameters.bool_put(strings[3], this.rangeCheck.isSelected());
					parameters.double_put(strings[26], Tools_Widget.extractDouble(this.rangeField, 100.0, 0.0, 200000.0));
					this.rangeField.setEditable(this.rangeCheck.isSelected());
					this.rangeField.setEnabled(this.rangeCheck.isSelected());
				}
			}
			catch (Exception e)
			{
				throw passThrough(e);
			}


			try
			{
				if (notify)
					this.broadcast(this, strings[5]);
			}
			catch (Exception e)
			{
				throw passThrough(e);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	//===========================================================================

	//===========================================================================
	public String getColumnName()
	{
		try
		{
			String result = strings[47];
			return result;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return "";
	}

	//===========================================================================
	//  Implements ItemListener
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception e2)
		{
			ExceptionMonitor.add(e2);
		}
	}

	//===========================================================================
	// Implements ActionListener.
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			//-- Manual work and parameter collection.
			if (this.runButton == e.getSource())
			{
				this.manualRun = false;
				storeParameters(false);
				broadcast(this, strings[25]);
				return;
			}

			//-- Automatic work execution.
			storeParameters(true);
		}
		catch (Exception e2)
		{
			ExceptionMonitor.add(e2);
		}
	}


	//===========================================================================
	protected void work(Ensemble ensemble)
		throws Exception
	{
		try
		{
			//-- Perform filtering --------------------------v
			boolean doFilter = false;
			double min = 0.0;
			double max = 100000.0;
			{
				boolean isGeoSpark = getIsRunningInGeoSpark();

				try
				{
					if (this.runOptions != null)
					{
						if (this.runOptions.filterEnabled)
						{
							doFilter = this.parameters.bool_get(strings[44], false);
							min = this.parameters.double_get(strings[52], 0.0);
							max = this.parameters.double_get(strings[41], 0.0);
							try
							{
								if (doFilter)
									ensemble.filter(strings[7], strings[42], min, max);
							}
							catch (Exception e)
							{
								throw passThrough(e);
							}
						}
					}
				}
				catch (Exception e)
				{
					throw passThrough(e);
				}


				//-- Check for debug only options.
				boolean isDebug = false;
				if (!isGeoSpark)
				{
					RefractionContext os = RefractionContext.getInstance();
					isDebug = os.isDebugMode();
				}

				this.outputEnsemble = ensemble;


				boolean doExtraStuff = this.parameters.bool_get(strings[54], false);
				double meters = this.parameters.double_get(strings[24], 0.8);
				meters = Math.max(meters, 0.01);
				meters = Math.min(meters, 0.99);
				String pickName = strings[39];

				String pickWhat = this.parameters.string_get(strings[46], RefractionModel.Peak.name());
				boolean fromIso = this.parameters.bool_get(strings[49], false);

				boolean useSecond = this.parameters.bool_get(strings[35], false);
				double maxSeconds = this.parameters.double_get(strings[15], 200.0);

				RefractionModel rm = RefractionSession.getInstance().getModel();

				try
				{
					EnsembleBuilder.createPicks(ensemble, pickName, rm, (float)meters, useSecond, 0.0f, (float)maxSeconds, doFilter, min, max);
					if (doExtraStuff)
						EnsembleBuilder.refinePicks(ensemble, pickName, rm);
				}
				catch (Exception e)
				{
					throw passThrough(e);
				}


				boolean showRange = this.parameters.bool_get(strings[57], false);
				if (showRange)
				{
					double range = this.parameters.double_get(strings[14], 100.0);
					EnsembleBuilder.limitPicks(ensemble, pickName, 0.0f, (float)range);
				}

				try
				{
					ensemble.pickPlotData().addRequiredPick(pickName);
					if (isDebug == false)
						ensemble.pickPlotData().add(pickName, Color.red, 9, Java2D_PointSymbol.FilledOval);
				}
				catch (Exception e)
				{
					throw passThrough(e);
				}


				this.hasPickOutput = true;
				this.pickOutputName = pickName;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			this.workSucceeded = false;
			this.workErrorMessage = e.getMessage();
		}
	}
	//===========================================================================

	//===========================================================================
	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int i)
		throws Exception
	{
		try
		{
			if (i != 0) return false;
			if (this.outputEnsemble != null) return true;
			return false;
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
	}

	public String outputName(int i)
		throws Exception
	{
		try
		{
			if (i == 0) return strings[51];
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
		return strings[28];
	}

	//= = = =  =  =  =   =   =    =    =     =     =      =      =       =
	public Ensemble output(int i)
		throws Exception
	{
		try
		{
			if (i == 0) return this.outputEnsemble;
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
		return null;
	}
	//===========================================================================

	private static Exception passThrough(Exception e)
	{
		return e;
	}

	private static RefractionContext[] sessions;
	public static void setSessions(RefractionContext[] sessions)
	{
		RefractionPickerWorker.sessions = sessions;
	}
	public static RefractionContext[] getSessions()
	{
		return RefractionPickerWorker.sessions;
	}








	private static final String[] strings;
	private static final int N_STRINGS = 59;
	// Decodes the packed string table: each chunk is prefixed by its length and XOR-masked.
	static {
		String[] decoded = new String[N_STRINGS];
		int count = 0;
		setSessions(null);
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\t';
		int pos = -1;
		outer:
		while (true)
		{
			int key = 26;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int q = 0; q < chars.length; q++)
				{
					int mask;
					switch (q % 7)
					{
					case 0: mask = 123; break;
					case 1: mask = 48; break;
					case 2: mask = 21; break;
					case 3: mask = 29; break;
					case 4: mask = 11; break;
					case 5: mask = 12; break;
					default: mask = 52; break;
					}
					chars[q] = (char) (chars[q] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (mode)
				{
				case 0:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength)
					{
						chunkLength = packed.charAt(pos);
						break;
					}
					strings = decoded;
					break outer;
				default:
					decoded[count++] = value;
					if ((pos += chunkLength) < packedLength)
					{
						chunkLength = packed.charAt(pos);
						continue outer;
					}
					packed = "";
					packedLength = "".length();
					chunkLength = '\u000b';
					pos = -1;
					break;
				}
				key = 124;
				pos++;
				chunk = packed.substring(pos, pos + chunkLength);
				mode = 0;
			}
		}
	}




}
