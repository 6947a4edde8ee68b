package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Processes an ensemble. The output ensemble is the same as the input ensemble,
 * but each trace has had its data updated. The updated data within each trace
 * has had its amplitude renormalized by a local average normalization using
 * a moving window.
 */
public class MovingAverageNormalizer
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener
{
	///////////////////////////////////////////////////////////////////////////
	//////// PRIVATE //////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	protected Ensemble ensemble	= null;
	protected float[] input = null;
	protected float[] scratch = null;

	///////////////////////////////////////////////////////////////////////////
	//////// CONSTRUCTORS /////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs the module.
	 */
	public MovingAverageNormalizer()
	{
		try{
			parameterPath = STRINGS[6];				//parameter path
			menuName = STRINGS[7];				//menu name
			shortHelp = STRINGS[2];				//short help
			hasParameters = true;			//has parameters
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	////////// UNIQUE ID /////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/**
	 * Provides a unique ID for this worker class.
	 */
	@Override
	public String uniqueID(){ return STRINGS[4]; }

	/**
	 * Handles parameter changes.
	 */
	public void handleParameterWidgetChanged(Object o){
		try{
			saveSettings(true);
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e){
		try{
			if(e.getSource() == exponentField){
				saveSettings(true);
			}
		}catch(Exception e2){
			ExceptionMonitor.add(e2);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	////////// SPECIAL GUI FUNCTIONS /////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/**
	 * When activated, saves settings from the widget to the parameter tree. If
	 * the save is successful, may also broadcast that parameters have changed.
	 */
	protected void saveSettings(boolean broadcast){
		try{
			if(layout == null)return;
			int exponent = Tools_Widget.extractInteger(exponentField, 2, 1, 20);
			try{
				params.int_put(STRINGS[12], exponent);
				params.double_put(STRINGS[5], lengthSlider.getDoubleValue());
				if(broadcast)this.broadcast(this, STRINGS[8]);
			}catch(Exception e){
				throw unwrap(e);
			}
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Gets the most recent set of parameters from the widget handled
	 * by this class, and stores them within the parameter tree.
	 */
	@Override
	public void getParametersFromWidget(){
		try{
			if(layout == null) return;
			saveSettings(false);
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	////////// WIDGET CREATION ///////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	/** Stores a reference to the primary editing widget. */
	protected LinearLayoutWidget layout;

	/** Slider for length of the window. */
	protected SliderWidget lengthSlider;

	/** Exponent text field. */
	protected JTextField exponentField;

	@Override
	public boolean hasEditorWidget(){ return true; }

	@Override
	public JComponent editorWidget()throws Exception{
		try{

		//create the overall layout
		if(layout == null){
			layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			double length = params.double_get(STRINGS[5],50.0);
			lengthSlider = new SliderWidget(this, null, STRINGS[0], 0, length,1.0,500.0);
			lengthSlider.setRangeLocked(false);
			Tools_FontChanger.changeSizeOfFont(lengthSlider, -1, null, true);
			layout.addComponent(lengthSlider, 0);
			GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
			int exponent = params.int_get(STRINGS[12], 2);
			exponentField = new JTextField(Integer.toString(exponent));
			exponentField.addActionListener(this);
			grid.addSimple(1, new JLabel(STRINGS[10]), exponentField);
			layout.addStretch(10);
		}

		return layout;

		}catch(Exception e){
			ExceptionMonitor.add(e);
			throw e;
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
			int exponent = params.int_get(STRINGS[1],2);
			double length = params.double_get(STRINGS[11], 50.0);

			//for each trace
			for(int i = 0; i < inEn.traceCount(); i++){

				//get/verify trace
				EnsembleTrace trc = inEn.trace(i);
				if(t == null)break;
				if(!trc.hasData())continue;

				//get copy of data
				FloatArrayWrapper data = trc.data();
				if(input == null)input = new float[data.length()];
				if(input.length != data.length())input = new float[data.length()];
				if(scratch == null)scratch = new float[data.length()];
				if(scratch.length != data.length())scratch = new float[data.length()];
				data.copyToArray(input);

				// get the window
				int halfWin = (int)(length / data.getSampleInterval());
				halfWin = Math.max(2, halfWin);

				// zero the lead-in, then take the absolutes of the rest
				for(int k=0; k<2*halfWin; k++){
					scratch[k] = 0;
					if(t == null)break;
				}
				if(t != null)for(int k=2*halfWin; k<input.length; k++){
					scratch[k] = (float)Math.abs(input[k]);
					if(t == null)break;
				}

				// compute the moving window average
				double avg = 0;
				double sum = 1e-40;
				if(t != null)for(int k=0; k<halfWin; k++){
					avg += scratch[k];
					sum += scratch[k];
					if(t == null)break;
				}
				if(t != null)for(int k=halfWin; k<input.length; k++){
					avg -= scratch[k-halfWin];
					avg += scratch[k];
					sum += scratch[k];
					double ratio = avg / sum;
					double correction = Math.pow(ratio, exponent);
					correction = Math.max(correction, 0.2);
					input[k] = input[k] * (float)correction;
					if(t == null)break;
				}

				//update the trace in the ensemble
				data.insertArray(input, input.length);

			}

		}catch(Exception e){
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e. getMessage();
		}
		try{
			if(RefractionContext.current() != null){
				RmsNormalizeWorker.setToken("");
			}
		}catch(Exception e){
			throw unwrap(e);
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
			if(index == 0)return STRINGS[9];
		}catch(Exception e){
			throw unwrap(e);
		}
		return STRINGS[3];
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
		String[] decoded = new String[13];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = ' ';
		int offset = -1;
		int key = 97;
		boolean secondPart = false;
		while(true){
			offset++;
			char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
			for(int k = 0; k < chars.length; k++){
				int mask;
				switch(k % 7){
					case 0: mask = 28; break;
					case 1: mask = 100; break;
					case 2: mask = 123; break;
					case 3: mask = 28; break;
					case 4: mask = 98; break;
					case 5: mask = 115; break;
					default: mask = 127; break;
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
			chunkLength = '\u0006';
			offset = -1;
			key = 127;
			secondPart = true;
		}
		STRINGS = decoded;
	}
}
