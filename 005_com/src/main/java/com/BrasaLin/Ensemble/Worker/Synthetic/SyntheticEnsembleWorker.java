package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//
//  SyntheticEnsembleWorker -- this work file generates a synthetic seismic shot gather
//


public class SyntheticEnsembleWorker 	extends     EnsembleWorker_Base
	implements 		ItemListener,
					ActionListener,
					DocumentListener
	{
	
	//
	// General instance variables.
	//

	protected  JTabbedPane      editorTabs = null;
	protected  Ensemble 		outputEnsemble = null;
	protected  Ensemble 		ensemble = new Ensemble();
	
	
	protected  JLabel 			tracesLabel,
								samplesLabel,
								receiversLabel,
								sourceSpacingMinLabel,
								sourceSpacingMaxLabel,
								receiverSpacingMinLabel,
								receiverSpacingMaxLabel,
								offsetMinLabel,
								offsetMaxLabel,
								velocityMinLabel,
								velocityMidLabel,
								velocityMaxLabel,
								depthLabel,
								depthStepLabel,
								timeLabel,
								timeStepLabel,
								spacerLabel;

	protected  JTextField		tracesField,
								samplesField,
								receiversField,
								sourceSpacingMinField,
								sourceSpacingMaxField,
								receiverSpacingMinField,
								receiverSpacingMaxField,
								offsetMinField,
								offsetMaxField,
								velocityMinField,
								velocityMidField,
								velocityMaxField,
								depthField,
								depthStepField,
								timeField,
								timeStepField,
								velocityAngleField;
			
			
	//
	// Instance variables that control the shot ensemble generation.
	//

	protected long              unusedStamp;
	protected int               shotIndex = 0;
	protected JCheckBox         selectedCheckBox = new JCheckBox();
	protected SyntheticCreator  creator = null;

	// ********************
	// *    Constructor   *
	// ********************

	public SyntheticEnsembleWorker()
		{
		//
		// Set up the labels and the default field values.
		//
		
		tracesLabel = new JLabel(labelStrings[7]);
		samplesLabel = new JLabel(labelStrings[40]);
		receiversLabel = new JLabel(labelStrings[47]);
		sourceSpacingMinLabel = new JLabel(labelStrings[15]);
		sourceSpacingMaxLabel = new JLabel(labelStrings[57]);
		receiverSpacingMinLabel = new JLabel(labelStrings[19]);
		receiverSpacingMaxLabel = new JLabel(labelStrings[53]);
		offsetMinLabel = new JLabel(labelStrings[51]);
		offsetMaxLabel = new JLabel(labelStrings[62]);
		velocityMinLabel = new JLabel(labelStrings[30]);
		velocityMidLabel = new JLabel(labelStrings[21]);
		velocityMaxLabel = new JLabel(labelStrings[14]);
		depthLabel = new JLabel(labelStrings[11]);
		depthStepLabel = new JLabel(labelStrings[48]);
		timeLabel = new JLabel(labelStrings[22]);
		timeStepLabel = new JLabel(labelStrings[17]);
		spacerLabel = new JLabel(" ");
		
		tracesField = new JTextField(Integer.toString(1000));
		samplesField = new JTextField(Integer.toString(2000));
		receiversField = new JTextField(Integer.toString(500));
		sourceSpacingMinField = new JTextField(Double.toString(100.0));
		sourceSpacingMaxField = new JTextField(Double.toString(800.0));
		receiverSpacingMinField = new JTextField(Double.toString(100.0));
		receiverSpacingMaxField = new JTextField(Double.toString(800.0));
		offsetMinField = new JTextField(Double.toString(100000.0));
		offsetMaxField = new JTextField(Double.toString(100000.0));
		velocityMinField = new JTextField(Double.toString(300.0));
		velocityMidField = new JTextField(Double.toString(300.0));
		velocityMaxField = new JTextField(Double.toString(300.0));
		depthField = new JTextField(Double.toString(3000.0));
		depthStepField = new JTextField(Double.toString(5000.0));
		timeField = new JTextField(Double.toString(7000.0));
		timeStepField = new JTextField(Double.toString(9000.0));
		
		//
		// Describe this worker.
		//
		
		try 
			{
			title = labelStrings[28];
			category = labelStrings[33];
			description = labelStrings[37];
			acceptsInput = false;
			isTerminal = false;
			isSource = true;
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		
		}
	
	/**
	* Return the name under which we want this work file to be recognized.
	**/
	 
	@Override
	public String uniqueID()
		{ return labelStrings[41]; }

	/**	
	* Reset the shot counter before a run.
	**/
	
	@Override
	public boolean prepareSource()
		{
		try
			{
			shotIndex = 0;
			return true;
			}
		catch (Exception e) { ExceptionMonitor.add(e); } 
		
		return false;
		}

	
	/**
	* This method will announce if we have any more ensembles to generate,
	**/

	@Override
	public boolean hasMoreEnsembles()
		{
		try
			{
			//
			// Create the synthetic creator if we do not have one yet.
			//
			
			if (creator == null) creator = new SyntheticCreator();
			
			//
			// On the first shot, build the geometry and the velocity model.
			//

			if (shotIndex == 0)
				{
				creator.createGeometry(parameters);
				creator.setVelocityModel(parameters);
				}
			
			//
			// If the shotIndex is out of range, then return false.
			//
			
			if (shotIndex >= creator.shotCount()) return false;
			
			//
			// We do still have some ensembles left. Find the ensemble
			// number and build the ensemble. The ensemble numbers start
			// at 1000 and then increment up from there.
			//
			
			int ensembleNumber = 1000 + shotIndex;
			ensemble.clearTraces(false);
			applyParameters(false);
			creator.createEnsemble(ensemble, ensembleNumber, selectedCheckBox.isSelected());
			
			//
			// Increment the shotIndex now.
			//
			
			shotIndex++;
			
			return true;
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		
		return false;
		}
	
	/**
	* Return the ensemble built by hasMoreEnsembles.
	**/
	
	@Override
	public Ensemble nextEnsemble()
		{
		try
			{
			return ensemble;
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		
		return null;
		}
	
	/**
	* When the state of the item changes, we just read the parameters
	* from the widget.
	**/
	
	@Override
	public void itemStateChanged(ItemEvent e)
		{
		try { getParametersFromWidget(); }
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	// ******************************
	// *    Editor Methods          *
	// ******************************

	/**
	* We do have an editor widget. Tell the outside world.
	**/

	@Override
	public boolean hasEditorWidget()
		{ return true; }

	/**
	* Build the editor widget with the recording and velocity model tabs.
	**/
	@Override
	public JComponent editorWidget()
			throws Exception
		{
		int[] flags = SyntheticFlags.current();
		JTabbedPane pane;
		
		try
			{
			//
			// Load the fields from the parameters, using the defaults where needed.
			//
			
			parameters.int_get(tracesField, labelStrings[52], 1000);
			parameters.int_get(samplesField, labelStrings[16], 2000);
			parameters.int_get(receiversField, labelStrings[43], 500);
			parameters.double_get(sourceSpacingMinField, labelStrings[29], 100.0);
			parameters.double_get(sourceSpacingMaxField, labelStrings[38], 800.0);
			parameters.double_get(receiverSpacingMinField, labelStrings[5], 100.0);
			parameters.double_get(receiverSpacingMaxField, labelStrings[8], 800.0);
			parameters.double_get(offsetMinField, labelStrings[31], 100000.0);
			parameters.double_get(offsetMaxField, labelStrings[18], 100000.0);
			
			parameters.double_get(velocityMinField, labelStrings[46], 300.0);
			parameters.double_get(velocityMidField, labelStrings[13], 300.0);
			parameters.double_get(velocityMaxField, labelStrings[61], 300.0);
			parameters.double_get(depthField, labelStrings[27], 3000.0);
			parameters.double_get(depthStepField, labelStrings[45], 5000.0);
			parameters.double_get(timeField, labelStrings[44], 7000.0);
			parameters.double_get(timeStepField, labelStrings[2], 9000.0);
			
			//
			// Allocate the tabbed parent widget. Then define the controls for the
			// recording parameters.
			//
			
			JTabbedPane container = editorTabs = new JTabbedPane();
			GridLayoutWidget paramsWidget = new GridLayoutWidget(3, null);
			int index = 0;
			
			paramsWidget.addSimple(index++, tracesLabel, tracesField);
			paramsWidget.addSimple(index++, samplesLabel, samplesField);
			paramsWidget.addSimple(index++, receiversLabel, receiversField);
			paramsWidget.addSimple(index++, sourceSpacingMinLabel, sourceSpacingMinField);
			paramsWidget.addSimple(index++, sourceSpacingMaxLabel, sourceSpacingMaxField);
			paramsWidget.addSimple(index++, receiverSpacingMinLabel, receiverSpacingMinField);
			paramsWidget.addSimple(index++, receiverSpacingMaxLabel, receiverSpacingMaxField);
			paramsWidget.addSimple(index++, spacerLabel, spacerLabel);
			paramsWidget.addSimple(index++, offsetMinLabel, offsetMinField);
			paramsWidget.addSimple(index++, offsetMaxLabel, offsetMaxField);
			
			container.add(paramsWidget, labelStrings[35]);
			
			//
			// Add in the velocity modeling tab.
			//
			
			LinearLayoutWidget geologyLayout = LinearLayoutWidget.vert(3, null);
			
			selectedCheckBox.setSelected(parameters.bool_get(labelStrings[63]));
			double angle = parameters.double_get(labelStrings[1], 2000.0);
			velocityAngleField = new JTextField(Double.toString(angle));
			velocityAngleField.addActionListener(this);
			
			geologyLayout.addHorzPair(selectedCheckBox, 0, new JLabel(labelStrings[6]), 10);
			geologyLayout.addHorzPair(new JLabel(labelStrings[36]), 0, velocityAngleField, 10);
			
			GridLayoutWidget modelingGrid = geologyLayout.createGridLayoutWidget(0, null, 0);
			index = 0;
			modelingGrid.addSimple(index++, velocityMinLabel, velocityMinField);
			modelingGrid.addSimple(index++, velocityMidLabel, velocityMidField);
			modelingGrid.addSimple(index++, velocityMaxLabel, velocityMaxField);
			 modelingGrid.addSimple(index++, spacerLabel, spacerLabel);
			modelingGrid.addSimple(index++, depthLabel, depthField);
			modelingGrid.addSimple(index++, depthStepLabel, depthStepField);
			modelingGrid.addSimple(index++, timeLabel, timeField);
			modelingGrid.addSimple(index++, timeStepLabel, timeStepField);
			
			container.add(geologyLayout, labelStrings[58]);
			
			pane = container;
			}
		catch (Exception e) { ExceptionMonitor.add(e); throw e; }
		
		if (flags == null) RefractionContext.check("");
		
		return pane;
		}
	
	/**
	* Scan the settings in the widget and load them into the parameters.
	**/
	
	@Override
	public void getParametersFromWidget()
		{
		try { applyParameters(false); }
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	// **********************
	// *   Helper Methods   *
	// **********************
	
	/**
	* Return the amount of work that we have completed.
	**/
	
	@Override
	public double percentDone()
		{
		double percent = 0.0;
		if (creator != null) percent = 100.0 * shotIndex / (0.01 + creator.shotCount());
		return percent;
		}
	
	/**
	* Pass the input ensemble straight to the output.
	**/
	
	protected void work(Ensemble in)
			throws Exception
		{
		try
			{
			//
			// Pass the input through as the output.
			//
			
			outputEnsemble = in;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
			}
		
		}

	/**
	* We have one output.
	**/
	
	public int outputCount()
		{ return 1; }

	/**
	* We have exactly one output, so this is easy.
	**/
	
	public boolean outputValid(int which)
			throws Exception
		{
		try
			{
			//
			// We only have one possible output. So the only valid slot
			// is zero.
			//
			
			if (which != 0) return false;
			
			//
			// If the output is null, then return false.
			//
			
			return (!(outputEnsemble == null));
			}
		catch (Exception e) { throw wrapException(e); }
		}
	
	/**
	* Get the name of the output.
	**/
	
	public String outputName(int which)
			throws Exception
		{
		try
			{
			if (which == 0) return labelStrings[55];
			}
		catch (Exception e) { throw wrapException(e); }
		
		return labelStrings[39];
		}

	/**
	* We have exactly one output, so this is easy.
	**/
	
	@Override
	public Ensemble output(int which)
			throws Exception
		{
		try
			{
			//
			// We only have one possible output. So the only valid slot
			// is zero.
			//
			
			if (which != 0) return null;
			
			//
			// Return the output ensemble.
			//
			
			return outputEnsemble;
			}
		catch (Exception e) { throw wrapException(e); }
		}
	
	public void reloadEditorWidgetFromParams()
		{ }
	
	// ********************
	// *    Events        *
	// ********************
	
	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			getParametersFromWidget();
			broadcast(this, labelStrings[24]);
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	@Override
	public void insertUpdate(DocumentEvent e)
		{
		try { applyParameters(false); }
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}

	@Override
	public void removeUpdate(DocumentEvent e)
		{
		try { applyParameters(false); }
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	@Override
	public void changedUpdate(DocumentEvent e)
		{
		try { applyParameters(false); }
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	// ******************************
	// *     Parameter Methods      *
	// ******************************
	
	public void applyParameters(boolean broadcast)
		{
		try
			{
			//
			// If we do not have an editor widget, then do not bother.
			//
			
			if (editorTabs == null) return;
			
			//
			// Scan the various widgets and extract the parameter values.
			//
			
			int traces = Tools_Widget.extractInteger(tracesField, 1000, 1, 1000000);
			int samples = Tools_Widget.extractInteger(samplesField, 2000, 1, 3000000);
			int receivers = Tools_Widget.extractInteger(receiversField, 500, 1, 10000000);
			double sourceSpaceMin = Tools_Widget.extractDouble(sourceSpacingMinField, 100.0, 1.0, 1000.0);
			double sourceSpaceMax = Tools_Widget.extractDouble(sourceSpacingMaxField, 800.0, 1.0, 10000.0);
			double receiverSpaceMin = Tools_Widget.extractDouble(receiverSpacingMinField, 100.0, 1.0, 1000.0);
			double receiverSpaceMax = Tools_Widget.extractDouble(receiverSpacingMaxField, 800.0, 1.0, 10000.0);
			double offsetMin = Tools_Widget.extractDouble(offsetMinField, 100000.0, 0.0, Double.MAX_VALUE);
			double offsetMax = Tools_Widget.extractDouble(offsetMaxField, 100000.0, 0.0, Double.MAX_VALUE);
			
			double velocityMin = Tools_Widget.extractDouble(velocityMinField, 300.0, 1.0, 100000000.0);
			double velocityMid = Tools_Widget.extractDouble(velocityMidField, 300.0, 1.0, 100000000.0);
			double velocityMax = Tools_Widget.extractDouble(velocityMaxField, 300.0, 1.0, 100000000.0);
			double depth = Tools_Widget.extractDouble(depthField, 3000.0, 50.0, 1000000.0);
			double depthStep = Tools_Widget.extractDouble(depthStepField, 5000.0, depth + 1.0, 1000000.0);
			double timeValue = Tools_Widget.extractDouble(timeField, 7000.0, depthStep + 1.0, 1000000.0);
			double timeStep = Tools_Widget.extractDouble(timeStepField, 9000.0, timeValue + 1.0, 1000000.0);
			
			parameters.int_put(labelStrings[59], traces);
			parameters.int_put(labelStrings[34], samples);
			parameters.int_put(labelStrings[49], receivers);
			parameters.double_put(labelStrings[0], sourceSpaceMin);
			parameters.double_put(labelStrings[20], sourceSpaceMax);
			parameters.double_put(labelStrings[60], receiverSpaceMin);
			parameters.double_put(labelStrings[25], receiverSpaceMax);
			parameters.double_put(labelStrings[4], offsetMin);
			parameters.double_put(labelStrings[32], offsetMax);
			boolean randomize = selectedCheckBox.isSelected();
			parameters.bool_put(labelStrings[54], randomize);
			
			//
			// Update all of the parameters.
			//

			double velocityAngle = Tools_Widget.extractDouble(velocityAngleField, 2000.0, 0.0, 20000.0);
			try
				{
				parameters.double_put(labelStrings[9], velocityAngle);
				parameters.double_put(labelStrings[3], velocityMin);
				parameters.double_put(labelStrings[56], velocityMid);
				parameters.double_put(labelStrings[23], velocityMax);
				parameters.double_put(labelStrings[10], depth);
				parameters.double_put(labelStrings[12], depthStep);
				parameters.double_put(labelStrings[26], timeValue);
				parameters.double_put(labelStrings[50], timeStep);
				
				//
				// Update completed.
				//
				
				if (broadcast) broadcast(this, labelStrings[42]);
				}
			catch (Exception e) { throw wrapException(e); }
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	private static Exception wrapException(Exception e)
		{ return e; }
	

	private static final String [] labelStrings;
	
	//
	// Decode the string table. Each chunk is XORed with a running seed
	// and a seven entry key; the chunk lengths are stored in the data.
	//
	
	static
		{
		String[] decoded = new String[64];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u000b';
		int pos = -1;
		int seed = 103;
		boolean lastBlock = false;
		
		while (true)
			{
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			
			for (int k = 0; k < chars.length; k++)
				{
				int mask;
				switch (k % 7)
					{
					case 0:  mask = 55;  break;
					case 1:  mask = 65;  break;
					case 2:  mask = 2;   break;
					case 3:  mask = 101; break;
					case 4:  mask = 69;  break;
					case 5:  mask = 105; break;
					default: mask = 41;  break;
					}
				chars[k] = (char) (chars[k] ^ (seed ^ mask));
				}
			
			decoded[count++] = new String(chars).intern();
			
			if ((pos += chunkLength) < dataLength)
				{
				chunkLength = data.charAt(pos);
				continue;
				}
			
			if (lastBlock) break;
			
			data = "";
			dataLength = "".length();
			chunkLength = '\u0011';
			pos = -1;
			seed = 124;
			lastBlock = true;
			}
		
		labelStrings = decoded;
		}
	}
