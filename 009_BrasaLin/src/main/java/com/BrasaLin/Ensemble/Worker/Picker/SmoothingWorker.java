package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SmoothingWorker
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener, ItemListener,
	           ChangeListener, GenericObjectListener.Listener
{
	// Data Members
	protected Ensemble ensemble = null;
	protected float[] data = new float[10];
	protected float[] prefixSums = new float[10];
	protected float[] squares = new float[10];
	protected float[] smoothed = new float[10];

	// Editor
	protected LinearLayoutWidget layout;
	protected ModeSelectorWidget modeSelector;
	protected SpinnerNumberModel spinnerModel;
	protected JSpinner spinner;

	// Static Data Members
	private static final String[] strings;

	// Decodes the string table
	static
	{
		String[] table = new String[17];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0006';
		int pos = -1;
		outer: while(true)
		{
			int key = 113;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int stage = -1;
			while(true)
			{
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while(true)
				{
					if(charCount <= index)
					{
						String decoded = new String(chars).intern();
						switch(currentStage)
						{
							case 0:
								table[count++] = decoded;
								if((pos += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(pos);
									break;
								}
								strings = table;
								break outer;
							default:
								table[count++] = decoded;
								if((pos += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(pos);
									continue outer;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\u001c';
								pos = -1;
								break;
						}
						key = 26;
						pos++;
						chunk = encoded.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 62;
							break;
						case 1:
							mask = 116;
							break;
						case 2:
							mask = 8;
							break;
						case 3:
							mask = 79;
							break;
						case 4:
							mask = 2;
							break;
						case 5:
							mask = 26;
							break;
						default:
							mask = 97;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}


	// Constructor
	public SmoothingWorker()
	{
		try
		{
			overlayPaintable = true;
			title            = strings[5];
			category         = strings[6];
			description      = strings[16];
			resetButton      = true;
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	// GenericObjectListener.Listener Implementation
	public void handleGenericObjectListener(Object source, Object param)
	{
		try
		{
			pushParameters(true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	// Identification Implementation
	@Override
	public String uniqueID()
	{ return strings[8]; }


	//---------------------- IParameterWidgetListener--------------------------

	// OnHandleParameterWidgetChanged
	public void handleParameterWidgetChanged(Object param)
	{
		try
		{ pushParameters(true); }
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	// OnGetParametersFromWidget
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(layout == null)
				return; // no editor yet
			pushParameters(false);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	//---------------------- Editor ----------------------------

	// HasEditorWidgets
	@Override
	public boolean hasEditorWidget()
	{ return true; }


	// EditorWidget
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			// Create Editor Widget
			if(layout == null)
			{
				RefractionProject proj = RefractionProject.getInstance();
				proj.initialize();

				layout = new LinearLayoutWidget(
					LinearLayoutWidget.Direction.Vertical, 0, null);

				// Mode Selector
				modeSelector = new ModeSelectorWidget(
					LinearLayoutWidget.Direction.Horizontal, 
					strings[2], strings[3], strings[10], strings[13]);
				layout.addComponent(modeSelector, 0);
				modeSelector.getSelectionEvents().addListener(this);

				// Half-Width Spinner
				spinnerModel = new SpinnerNumberModel(1, 1, 20, 1);
				spinner = new JSpinner(spinnerModel);
				layout.addHorzPair(new JLabel(strings[15]), 2, spinner, 2);
				spinner.addChangeListener(this);

				// Stretch and apply fonts
				layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}
			return layout;
		}
		catch(Exception e) { ExceptionMonitor.add(e); throw(e); }
	}

	public void writeFlag()
	{
		try
		{ topStatusPanel.bool_put(strings[4], true); }
		catch(Exception e)
		{ ExceptionMonitor.add(e); }
	}



	//---------------------- Parameters ----------------------

	// Push parameters from the editor into the parameter tree
	protected void pushParameters(boolean recompute)
	{
		try
		{
			if(layout == null)
				return; // no editor yet

			ParameterTree top = topStatusPanel;

			// From ui
			top.int_put(strings[2], modeSelector.getSelectedMode());
			topStatusPanel.int_put(strings[7], spinnerModel.getNumber().intValue());

			if(recompute)
				broadcast(this, strings[14]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}


	// ChangeListener Implementation
	//---------------------- javax.swing.event.ChangeListener ------------------------------

	@Override
	public void stateChanged(ChangeEvent e)
	{
		try
		{ pushParameters(true); }
		catch(Exception e2) { ExceptionMonitor.add(e2); }
	}


	// Column Name
	@Override
	public String getColumnName()
	{
		try
		{ return strings[12]; }
		catch(Exception e) { ExceptionMonitor.add(e); return ""; }
	}



	//---------------------- java.awt.event.ItemListener --------------------------------------
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{ pushParameters(true); }
		catch(Exception e2) { ExceptionMonitor.add(e2); }
	}

	//---------------------- java.awt.event.ActionListener ------------------------------------
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{ pushParameters(true); }
		catch(Exception e2) { ExceptionMonitor.add(e2); }
	}


	// Work
	protected void work(Ensemble in)
	throws Exception
	{
		String[] statusLabel = this.statusLabel.getStringsCache();

		try
		{
			RefractionProject proj = RefractionProject.getInstance();
			proj.initialize();

			// Save and Init
			ensemble = in;

			// Get parameters
			int mode = topStatusPanel.int_get(strings[0], 0);
			int halfWidth = topStatusPanel.int_get(strings[9], 0);

			// Do the work
			for(int t = 0; t < ensemble.traceCount(); t++)
			{
				// Load trace
				EnsembleTrace trace = ensemble.trace(t);
				int ns = trace.data().length(); if(statusLabel == null) return;
				if(ns > data.length)
				{
					data = new float[ns + 100];
					prefixSums = new float[ns + 100];
					squares = new float[ns + 100];
					smoothed = new float[ns + 100];
				}
				trace.data().copyToArray(data);

				// Accumulated squares
				prefixSums[0] = data[0] * data[0];
				for(int ch = 1; ch < ns; ch++)
				{
					prefixSums[ch] = prefixSums[ch - 1] + data[ch] * data[ch];
					if(statusLabel == null) return;
				}
				for(int ch = 0; ch < ns; ch++)
				{
					squares[ch] = data[ch] * data[ch];
					if(statusLabel == null) return;
				}

				// Set the start and end points to zero
				for(int ch = 0; ch <= halfWidth; ch++)
				{
					smoothed[ch] = 0;
					smoothed[ns - 1 - ch] = 0;
					if(statusLabel == null) return;
				}

				// Smooth each of the remaining points
				for(int ch = halfWidth + 1; ch < ns - 1 - halfWidth; ch++)
				{
					// Smooth with surrounding points
					float squareSum = 0;
					for(int lag = 1; lag <= halfWidth; lag++)
					{
						float hpSquareSum = (squares[ch + lag] - squares[ch - lag]) / (2 * lag);
						squareSum += hpSquareSum;
						if(statusLabel == null) return;
					}
					smoothed[ch] = squareSum / halfWidth;
					if(statusLabel == null) return;
				}

				// Replace trace with squared trace
				if(mode == 1) trace.data().insertArray(squares, ns);

				// Replace trace with smoothed trace
				if(mode == 2) trace.data().insertArray(smoothed, ns);
				if(statusLabel == null) return;
			}
		}
		catch(Exception e)
		{
			// Log
			ExceptionMonitor.add(e);
			bottomStatusPanel = false;
			sectionPlot = e.getMessage();
		}
	}

	// Output Ensemble Count
	public int outputCount()
	{ return 1; }

	// IsOutputValid
	public boolean outputValid(int out) throws Exception
	{
		try
		{
			if(out != 0) return false;
			return ensemble != null;
		}
		catch(Exception e) { throw(e); }
	}

	// OutputName
	public String outputName(int out) throws Exception
	{
		try
		{
			if(out == 0)
				return strings[11];
		}
		catch(Exception e) { throw(e); }

		return strings[1];
	}

	// GetOutputEnsemble
	@Override
	public Ensemble output(int out) throws Exception
	{
		try
		{
			if(out == 0)
				return ensemble;
			return null;
		}
		catch(Exception e) { throw(e); }
	}

	// Reload editor from parameters (nothing to do)
	public void reloadEditorWidgetFromParams()
	{
	}
}
