package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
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

/**
 * Processes an ensemble. The output ensemble is the same as the input ensemble,
 * but each trace has had its data updated. The updated data within each trace
 * has had its amplitude renormalized.
 */
public class AmplitudeRenormalizer
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener
{
	///////////////////////////////////////////////////////////////////////////
	//////// ALGORITHM ////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	protected ArrayRenormalization renormalizer = new ArrayRenormalization();

	///////////////////////////////////////////////////////////////////////////
	//////// PRIVATE //////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	protected Ensemble ensemble	= null;
	protected float[] samples = null;

	///////////////////////////////////////////////////////////////////////////
	//////// CONSTRUCTORS /////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs the module.
	 */
	public AmplitudeRenormalizer()
	{
		try{
			parameterPath = STRINGS[2];	//parameter path
			menuName = STRINGS[1];	//menu name
			shortHelp = STRINGS[11];	//short help
			hasParameters = true;	//whether has params

			//set default information
			params.double_put(STRINGS[7], 50.0);
			params.double_put(STRINGS[6], 2.0);

			//flags
			params.bool_put(STRINGS[19], false);
			params.bool_put(STRINGS[16], false);
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////// PUBLIC CONTROL ///////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Provides a unique ID for this worker class.
	 */
	@Override
	public String uniqueID(){ return STRINGS[8]; }

	/**
	 * Sets the window length to the desired value. Values
	 * below 20 will be automatically forced up to 20.
	 */
	public void setWindowLength(double ms)
	{
		try{
			ms = Math.max(20, ms);
			params.double_put(STRINGS[17], ms);
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	public void handleParameterWidgetChanged(Object o){
		try{
			getParametersFromWidget();
			broadcast(this, STRINGS[0]);
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Handles action events.
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		try{
			getParametersFromWidget();
			broadcast(this, STRINGS[9]);
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Returns whether or not this worker has a special GUI.
	 */
	@Override
	public boolean hasEditorWidget(){ return true; }

	/** Stores a reference to the primary editing widget. */
	protected LinearLayoutWidget layout;

	/** Slider for length of the window. */
	protected SliderWidget lengthSlider;

	/** Slider for the exponent. */
	protected SliderWidget exponentSlider;

	/** Checkbox for activating reverse renormalization. */
	protected JCheckBox reverseBox;

	/** Checkbox for making a zero-phase version of the input. */
	protected JCheckBox zeroPhaseBox;

	/**
	 * Returns the special editor GUI for this worker.
	 */
	@Override
	public JComponent editorWidget()throws Exception{
		try{

		//create the overall layout
		if(layout == null){
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			double startLength = params.double_get(STRINGS[17],50.0);
			lengthSlider = new SliderWidget(this, null, STRINGS[18], 0, startLength, 12.0, 400.0);
			lengthSlider.setRangeLocked(false);
			Tools_FontChanger.changeSizeOfFont(lengthSlider, -1, null, true);
			double startExpo = params.double_get(STRINGS[3],2.0);
			exponentSlider = new SliderWidget(this, null, STRINGS[3], 0, startExpo, 1.0, 50.0);
			exponentSlider.setRangeLocked(true);
			Tools_FontChanger.changeSizeOfFont(exponentSlider, -1, null, true);
			reverseBox = new JCheckBox(STRINGS[10]);
			reverseBox.addActionListener(this);
			reverseBox.setSelected(params.bool_get(STRINGS[15],false));
			zeroPhaseBox = new JCheckBox(STRINGS[14]);
			zeroPhaseBox.addActionListener(this);
			zeroPhaseBox.setSelected(params.bool_get(STRINGS[4],false));
			layout.addComponent(lengthSlider, 0);
			layout.addComponent(exponentSlider, 0);
			layout.addComponent(reverseBox, 0);
			layout.addComponent(zeroPhaseBox, 0);
			layout.addStretch(10);
		}

		return layout;

		}catch(Exception e){
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	/**
	 * Gets the most recent set of parameters from the widget handled
	 * by this class, and stores them within the parameter tree.
	 */
	@Override
	public void getParametersFromWidget()
	{
		try{
			if(layout == null) return;
			params.double_put(STRINGS[17], lengthSlider.getDoubleValue());
			params.double_put(STRINGS[3], exponentSlider.getDoubleValue());
			params.bool_put(STRINGS[15], reverseBox.isSelected());
			params.bool_put(STRINGS[4], zeroPhaseBox.isSelected());
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////// PROCESSING ///////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Performs the main task of the module: renormalizing the amplitude
	 * of the data for this ensemble.
	 */
	protected void work(Ensemble inEn)throws Exception{
		String t = RmsNormalizeWorker.getToken();
		try{
			//store ensemble
			ensemble = inEn;

			//get parameters
			double length = params.double_get(STRINGS[17], 200.0);
			float expo = (float)params.double_get(STRINGS[3], 2.0);
			boolean reverse = params.bool_get(STRINGS[15], false);
			boolean zero = params.bool_get(STRINGS[4], false);
			expo = 0.01F * expo;

			//verify length
			if(Math.abs(length) < 4){
				success = false;
				errorMessage = STRINGS[12];
				return;
			}

			//for each trace
			for(int i = 0; i < inEn.traceCount(); i++){

				//get/verify trace
				EnsembleTrace trc = inEn.trace(i);
				if(t == null)return;
				if(!trc.hasData())continue;

				//get copy of data
				FloatArrayWrapper data = trc.data();
				if(samples == null)samples = new float[data.length()];
				if(samples.length != data.length())samples=new float[data.length()];
				data.copyToArray(samples);

				//apply renormalization algorithm
				int overlapRad = (int)(length / data.getSampleInterval());
				renormalizer.applyPrePost(samples, expo, overlapRad, !reverse, zero);

				//update the trace in the ensemble
				data.insertArray(samples, samples.length);

			}

		}catch(Exception e){
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e. getMessage();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////// INTERFACEABLE IMPLEMENTATION /////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/** Returns the number of available outputs. */
	public int outputCount(){
		return 1;
	}

	/**
	 * Returns whether or not the given output is valid.
	 */
	public boolean outputValid(int index)throws Exception{
		try{
			if(index != 0)return false;
			if(ensemble == null)return false;
			return true;
		}catch(Exception e){
			throw unwrap(e);
		}
	}

	/**
	 * Returns the name of the given output stream.
	 */
	public String outputName(int index)throws Exception{
		try{
			if(index == 0)return STRINGS[5];
		}catch(Exception e){
			throw unwrap(e);
		}
		return STRINGS[13];
	}

	/**
	 * Returns the indicated output ensemble.
	 */
	@Override
	public Ensemble output(int index)throws Exception{
		try{
			if(index == 0)return ensemble;
			return null;
		}catch(Exception e){
			throw unwrap(e);
		}
	}

	public void reloadEditorWidgetFromParams(){
	}

	private static Exception unwrap(Exception e){
		return e;
	}

	private static final String[] STRINGS;

	// decodes the encoded string table
	static{
		String[] decoded = new String[20];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\b';
		int offset = -1;
		int key = 94;
		boolean secondPart = false;
		while(true){
			offset++;
			char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++){
				int mask;
				switch(k % 7){
					case 0: mask = 110; break;
					case 1: mask = 32; break;
					case 2: mask = 95; break;
					case 3: mask = 38; break;
					case 4: mask = 86; break;
					case 5: mask = 73; break;
					default: mask = 36; break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if((offset += chunkLength) < sourceLength){
				chunkLength = source.charAt(offset);
				continue;
			}
			if(secondPart)break;
			source = "";
			sourceLength = "".length();
			chunkLength = '\u001b';
			offset = -1;
			key = 44;
			secondPart = true;
		}
		STRINGS = decoded;
	}
}
