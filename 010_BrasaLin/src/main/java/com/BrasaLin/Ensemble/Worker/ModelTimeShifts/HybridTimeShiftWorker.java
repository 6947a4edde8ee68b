/*
 * Applies hybrid GLI model time shifts to an ensemble, controlled by four boolean options set
 * through check boxes. editorWidget builds its layout once and seeds each box from the parameters,
 * with true as the default. A click on any box reaches actionPerformed, which copies the box
 * states into the parameters and broadcasts the change. work() reads the four flags from the
 * parameters and passes them, with the ensemble, to the current refraction model's hybrid GLI
 * model, which applies the shifts; the kept ensemble is the single output.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.HybridGLI.HybridGliModel;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

// *********************************************************************
// HybridTimeShiftWorker implementation class
// *********************************************************************
public class HybridTimeShiftWorker extends EnsembleWorker_Base implements
	IParameterWidgetListener, ActionListener
{
	// Protected instance variables
	protected Ensemble ensemble = null;
	protected float [] shiftValues = null;
	protected LinearLayoutWidget editorLayout;
	
	/**
	 * These boxes stay null until editorWidget builds them together with editorLayout.
	 */
	protected JCheckBox firstOptionBox;
	protected JCheckBox secondOptionBox;
	protected JCheckBox thirdOptionBox;
	protected JCheckBox fourthOptionBox;
	
	// Private constants
	private static final String [] STRINGS;
	
	// Decodes two encoded blocks; each chunk after the first is preceded by its length
	static {
		// Holds 21 slots, filled one per decoded chunk across both blocks.
		String[] decodedStrings = new String[21];
		int stringCounter = 0;
		String encodedString = "";
		int encodedLength = encodedString.length();
		int chunkSize = 8;
		int keyByte = 42;
		int index = -1;
		boolean secondBlock = false;
		while (true) {
			index++;
			char[] charChunk = encodedString.substring(index, index + chunkSize).toCharArray();
			for (int j = 0; charChunk.length > j; j++) {
				// Same scheme as the GLI worker: keyByte combined with a constant chosen by j%7,
				// so the mask repeats every seven characters.
				charChunk[j] ^= (char) (keyByte ^ (j%7 != 0? j%7 != 1? j%7 != 2? j%7 != 3? j%7 != 4? j%7 != 5? 91 : 82 : 38 : 53 : 101 : 104 : 97));
			}
			decodedStrings[stringCounter++] = new String(charChunk).intern();
			index += chunkSize;
			if (index < encodedLength) {
				// The character after each chunk gives the next chunk's length; index++ at the top
				// of the loop then steps past it.
				chunkSize = encodedString.charAt(index);
				continue;
			}
			if (secondBlock)
				break;
			secondBlock = true;
			encodedString = "";
			encodedLength = encodedString.length();
			// The second block starts with its own first chunk length and key.
			chunkSize = 11;
			keyByte = 85;
			index = -1;
		}
		STRINGS = decodedStrings;
	}

	// Constructors
	public HybridTimeShiftWorker()
	{
		try
		{
			super.title = STRINGS[16];
			super.category = STRINGS[14];
			
			super.description = STRINGS[20];
			
			super.enabled = true;
			super.interactive = true;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	// Overridden Methods
	@Override
	public String uniqueID() { return STRINGS[15]; }

	// Implementation of java.awt.event.ActionListener 
	@Override
	public void actionPerformed(ActionEvent a)
	{
		try
		{
			// Box states are written to the parameters first, so any listener reacting to the
			// broadcast reads the new options.
			this.getParametersFromWidget();
			this.broadcast(this, STRINGS[0]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	// Implementation of IParameterWidgetListener
	public void handleParameterWidgetChanged(Object sender) { }
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// The null test on editorLayout also protects the box reads, since both are created in
			// the same step.
			if (editorLayout == null)
				return;
			parameters.bool_put(STRINGS[8], this.firstOptionBox.isSelected());
			parameters.bool_put(STRINGS[12], this.thirdOptionBox.isSelected());
			parameters.bool_put(STRINGS[1], this.secondOptionBox.isSelected());
			parameters.bool_put(STRINGS[9], this.fourthOptionBox.isSelected());
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (editorLayout == null)
			{
				// Two labels, then the option check boxes
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				JLabel sep = new JLabel(STRINGS[13]);
				editorLayout.addComponent(sep, 0);
				// Gaps of 15 separate the two labels, and the labels from the boxes.
				editorLayout.createGapLabel(15);
				sep = new JLabel(STRINGS[3]);
				editorLayout.addComponent(sep, 0);
				
				editorLayout.createGapLabel(15);
				
				// An absent key reads as true, so a fresh worker shows all four boxes checked.
				boolean b_Gli = parameters.bool_get(STRINGS[18], true);
				boolean s_Gli = parameters.bool_get(STRINGS[11], true);
				boolean b_Refl = parameters.bool_get(STRINGS[19], true);
				boolean s_Refl = parameters.bool_get(STRINGS[17], true);
				this.firstOptionBox = new JCheckBox(STRINGS[10]);
				this.secondOptionBox = new JCheckBox(STRINGS[5]);
				this.thirdOptionBox = new JCheckBox(STRINGS[4]);
				this.fourthOptionBox = new JCheckBox(STRINGS[6]);
				firstOptionBox.setSelected(s_Gli);
				secondOptionBox.setSelected(b_Gli);
				fourthOptionBox.setSelected(b_Refl);
				thirdOptionBox.setSelected(s_Refl);
				editorLayout.addComponent(firstOptionBox, 0);
				editorLayout.addComponent(secondOptionBox, 0);
				editorLayout.addComponent(thirdOptionBox, 0);
				editorLayout.addComponent(fourthOptionBox, 0);
				// All four boxes report to this worker, so a click on any of them triggers the
				// same refresh and broadcast.
				firstOptionBox.addActionListener(this);
				secondOptionBox.addActionListener(this);
				fourthOptionBox.addActionListener(this);
				thirdOptionBox.addActionListener(this);
				
				// The stretch keeps the controls packed at the top of the layout.
				editorLayout.addStretch(10);
			}
			
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		return editorLayout;
	}
	
	// Protected instance methods
	protected void work(Ensemble ensemble) throws Exception
	{
		// Any failure is logged, the worker is marked unsuccessful, and the exception message
		// becomes the error text.
		try
		{
			this.ensemble = ensemble;
			// With no refraction model the ensemble is returned unchanged, yet it still counts as
			// a valid output.
			if (!RefractionModel.current().hasModel())
				return;
			
			// The flags come from the parameters rather than the boxes, so work() runs with the
			// defaults even if the editor was never opened.
			boolean b_Gli = parameters.bool_get(STRINGS[18], true);
			boolean s_Gli = parameters.bool_get(STRINGS[11], true);
			boolean b_Refl = parameters.bool_get(STRINGS[19], true);
			boolean s_Refl = parameters.bool_get(STRINGS[17], true);
			
			// Retrieve the model
			HybridGliModel model = RefractionModel.current().hybridGliModel();
			
			// The model receives the flags in the order b_Gli, s_Gli, b_Refl, s_Refl and changes
			// the ensemble in place.
			model.applyTimeShifts(ensemble, b_Gli, s_Gli, b_Refl, s_Refl);
			
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); this.succeeded=false; this.errorMessage=ex.getMessage(); }
	}

	// Output provider implementation
	public int outputCount() { return 1; }
	/**
	 * Index 0 is valid only once work() has stored an ensemble; all other indexes are invalid.
	 */
	public boolean outputValid(int index) throws Exception
	{
		try
		{
			switch(index)
			{
				case 0: return this.ensemble != null;
				default:return false;
			}
		}
		catch(Exception ex) { throw ex; }
	}
	public String outputName(int index) throws Exception
	{
		try
		{
			switch(index)
			{
				case 0:
					return STRINGS[2];
				default:
					// Indexes other than 0 get a separate fallback name.
					return STRINGS[7];
			}	
		}
		catch(Exception ex) { throw ex; }
	}
	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			switch(index)
			{
				case 0:
					return this.ensemble;
				default:
					return null;
			}
		}
		catch(Exception ex) { throw ex; }
	}
	
	public void reloadEditorWidgetFromParams() {
	}
}
