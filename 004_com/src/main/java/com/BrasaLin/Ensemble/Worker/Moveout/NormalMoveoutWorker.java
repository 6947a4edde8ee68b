/*
 * Applies normal moveout to an ensemble using a velocity and a time read from the worker's
 * parameters. Two sliders in a lazily built editor write their values into parameters, and a
 * broadcast follows each change. work rejects a velocity that is effectively zero, calls
 * Tools_Ensemble.applyNormalMoveout, and records failure through success and errorMessage. After
 * that, work inverts the shared RefractionContext flag whenever MuteWorker's static string table
 * is non-null. All keys and labels come from the static decodedStrings array.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JComponent;

public class NormalMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{

	protected Ensemble ensemble = null;
	protected float [] floatBuffer = null; // not used

	protected LinearLayoutWidget editorLayout;

	/**
	 * Both sliders are created together with editorLayout, so a non-null layout means both can be
	 * read.
	 */
	protected SliderWidget velocitySlider;
	protected SliderWidget timeSlider;

	public NormalMoveoutWorker() {
		super();

		try { 
			String [] strings = decodedStrings;
			// The indices 7, 6 and 11 pick category, subcategory and title.
			category = strings[7];
			subcategory = strings[6];
			title = strings[11]; 
			allowInFalseEnsemble = true; 
		} 
		catch (Exception e) { ExceptionMonitor.add(e); }

	}

	@Override
	public String uniqueID() { return decodedStrings[1]; }

	public void handleParameterWidgetChanged(Object typeOfChange) 
	{
		try {
			// The parameters are updated before the broadcast, so listeners see the new slider
			// values.
			getParametersFromWidget();

			broadcast(this, decodedStrings[4]);

		} catch (Exception e) { ExceptionMonitor.add(e); }

	}

	@Override
	public void getParametersFromWidget() 
	{
		try {
			if(editorLayout == null) { return; }

			// Velocity is stored under key index 7 and time under index 13, the same keys that
			// work reads.
			parameters.double_put(decodedStrings[7], velocitySlider.getDoubleValue());
			parameters.double_put(decodedStrings[13], timeSlider.getDoubleValue() );

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception 
	{
		try {
			if(editorLayout == null) {

				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// Both initial slider values default to 2000.0 when the parameter is absent.
				double vel = parameters.double_get(decodedStrings[8], 2000.0);

				double time = parameters.double_get(decodedStrings[5], 2000.0);

				velocitySlider= new SliderWidget(this, null, decodedStrings[10], 0, vel, 100.0, 30e3);
				timeSlider    = new SliderWidget(this, null, decodedStrings[3], 0, time, 0.0, 10e3);

				// The range lock is released only on the velocity slider.
				velocitySlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
				Tools_FontChanger.changeSizeOfFont(timeSlider, -1, null, true);

				editorLayout.addComponent(velocitySlider, 0);
				editorLayout.addComponent(timeSlider, 0);
				editorLayout.addStretch(10);

			}
			return editorLayout;
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	protected void work(Ensemble ensemble) throws Exception 
	{
    	// Read before the try, so the flag toggle below still runs after a rejected velocity, a
    	// failed moveout or a caught exception.
    	String [] table = MuteWorker.getStringTable();

    	try {

    		// put ensemble here so output() will return it
    		this.ensemble = ensemble;
    		// Velocity defaults to 0.0, so an unset velocity always fails the check below; time
    		// defaults to 2000.0.
    		double vel  = parameters.double_get(decodedStrings[7], 0.0);
    		double time = parameters.double_get(decodedStrings[13], 2000.0);

    		// For example, a velocity of 0.0005 gives 0.0005 < 0.001, so it is rejected with
    		// decodedStrings[2], and the early return skips the flag toggle.
    		if(Math.abs(vel) < 1.e-3) { 

    			success = false; 
    			errorMessage = decodedStrings[2];

    			return; 
    		}

    		// A false result marks failure with decodedStrings[0], but the ensemble stays stored
    		// and is still returned by output(0).
    		boolean shot = Tools_Ensemble.applyNormalMoveout(ensemble, vel, time);

    		if(!shot) { success = false; errorMessage = decodedStrings[0]; }

    	} catch (Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }
    	
    	// MuteWorker's static initializer sets the table to null, so the toggle happens only after
    	// some caller passes a non-null array to setStringTable.
    	if(table == null) { return; }

    	// flip the shared refraction flag
    	RefractionContext.setToggled(!RefractionContext.isToggled());

	}

	public int outputCount() { return 1; }

	public boolean outputValid(int which) throws Exception 
	{
		try {
			if(which != 0) { return false; }
			return ensemble != null;
		} catch (Exception e) { throw passThrough(e); }
	}

	public String outputName(int which) throws Exception 
	{
		try {
			// Index 0 gets decodedStrings[12]; every other index gets decodedStrings[9].
			if(which == 0) { return decodedStrings[12]; }
		} catch (Exception e) { throw passThrough(e); }
		return decodedStrings[9]; 
	}

	@Override
	public Ensemble output(int which) throws Exception 
	{
		try {
			if(which == 0) { return ensemble; }
			return null;
		} catch (Exception e) { throw passThrough(e); }
	}

	public void reloadEditorWidgetFromParams() 
	{

	}

	/**
	 * Returns the exception unchanged so catch blocks can write throw passThrough(e).
	 */
	private static Exception passThrough(Exception e) 
	{ 
		return e; 
	}

	private static final String [] decodedStrings;

	// decodes the string table: two blocks of length-prefixed chunks,
	// each XORed with a per-block key and a mask repeating every 7 chars
	static
	{
		// Fourteen slots, one per decoded chunk, read by index throughout the class.
		String [] strings = new String[14];
		int stringPosition = 0;

		String secureString = "";
		int secureLength = "".length();

		// The first block starts with a chunk length of 29 and key 61; the second block uses 7 and
		// 23.
		char chunkLength = 29;
		int position = -1;
		int key = 61;
		boolean lastBlock = false;

		while(true) {
			position++;
			char [] decodeChars = secureString.substring(position, position + chunkLength).toCharArray();
			for(int i = 0; i < decodeChars.length; ++i) {
				int mask;
				switch(i % 7) {
					case 0: mask = 6; break;
					case 1: mask = 31; break;
					case 2: mask = 22; break;
					case 3: mask = 10; break;
					case 4: mask = 7; break;
					case 5: mask = 95; break;
					default: mask = 84; break;
				}
				decodeChars[i] = (char) (decodeChars[i] ^ (key ^ mask));
			}
			strings[stringPosition++] = new String(decodeChars).intern();

			// As in MuteWorker, the character right after a chunk gives the next chunk's length,
			// and the next position++ skips it.
			if((position += chunkLength) < secureLength) {
				chunkLength = secureString.charAt(position);
				continue;
			}
			// Stops after the second block is used up; otherwise the loop resets its settings for
			// the second block.
			if(lastBlock) { break; }

			secureString = "";
			secureLength = "".length();
			chunkLength = 7;
			position = -1;
			key = 23;
			lastBlock = true;
		}

		decodedStrings = strings;
	}

}
