/*
 * Runs a processing step that keeps the incoming ensemble as its single output and applies the
 * first stack named in the current refraction context's stack collection to it through a
 * StackWindow. The category, title, ID and output names all come from the static decodedStrings
 * array, which is filled once when the class loads. The editor is an empty vertical layout, and
 * the listener callbacks do nothing. outputValid reports true only after work has stored an
 * ensemble.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackCollection;
import com.BrasaLin.Stack.StackData;
import com.BrasaLin.Stack.StackWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class MuteWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{

	/**
	 * Stays null until work runs, so outputValid and output can tell whether any ensemble has been
	 * processed yet.
	 */
	protected Ensemble ensemble = null;
	protected float [] floatBuffer = null; // not used

	protected LinearLayoutWidget editorLayout;
	protected SliderWidget slider;

	/**
	 * One StackWindow is created per worker and reused by every work call.
	 */
	protected StackWindow stackProcessor = new StackWindow();

	public MuteWorker() 
	{
		super();

		try { 
			// The indices 3, 5 and 0 pick category, subcategory and title; any exception is
			// recorded by ExceptionMonitor instead of escaping the constructor.
			String [] strings = decodedStrings;
			category = strings[3];
			subcategory = strings[5];
			title = strings[0]; 
			allowInFalseEnsemble = true; 
			propagate = true; 
		} 
		catch (Exception e) { ExceptionMonitor.add(e); }

	}

	@Override
	public String uniqueID() { return decodedStrings[1]; }

	public void handleMessenger(Messenger.Message message, Object source, Object data) 
	{

	}

	public void handleParameterWidgetChanged(Object typeOfChange) 
	{

	}

	@Override
	public void actionPerformed(ActionEvent event) 
	{

	}

	@Override
	public void getParametersFromWidget() 
	{
		try {
			// A null layout means editorWidget was never called; even when it exists, the editor
			// holds no parameter widgets to read.
			if(editorLayout == null) { return; }

		} catch (Exception e) { ExceptionMonitor.add(e); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception 
	{
		try {
			if(editorLayout == null) {

				// Built only on the first call and returned unchanged afterwards; the slider field
				// is never assigned here.
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				editorLayout.addStretch(10);

			}
			return editorLayout;
		} catch (Exception e) { ExceptionMonitor.add(e); throw e; }
	}

	protected void work(Ensemble ensemble) throws Exception 
	{
		try {

			// put ensemble here so output() will return it
			this.ensemble = ensemble;

			// The ensemble is already stored before this check, so an empty ensemble returns
			// early, leaves success untouched, and is still output.
			final int traceCount = ensemble.traceCount();
			if(traceCount < 1) { return; }

			int len = ensemble.trace(0).data().length();

			StackCollection stacks = RefractionContext.current().stackCollection();
			// Takes the first stack name; an empty name list makes get(0) throw, which the catch
			// turns into success = false with the exception's message.
			String stackname = (String) stacks.names().get(0);

			StackData stack = stacks.stackByName(stackname);

			// The last two arguments are fixed constants, not values taken from parameters.
			stackProcessor.applyStack(ensemble, stack, 0.0f, 35.0);

		} catch (Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }

	}

	public int outputCount() { return 1; }

	public boolean outputValid(int which) throws Exception 
	{
		try {
			// Only index 0 exists, matching outputCount.
			if(which != 0) { return false; }
			return ensemble != null;
		} catch (Exception e) { throw passThrough(e); }
	}

	public String outputName(int which) throws Exception 
	{
		try {
			// Index 0 gets decodedStrings[2]; every other index falls through to
			// decodedStrings[4].
			if(which == 0) { return decodedStrings[2]; }
		} catch (Exception e) { throw passThrough(e); }
		return decodedStrings[4]; 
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
	 * Shared by all instances and set to null by the static initializer; NormalMoveoutWorker.work
	 * reads it to decide whether to flip the refraction flag.
	 */
	private static String [] stringTable;
    public static void setStringTable(String [] table) { stringTable = table; }
    public static String [] getStringTable() { return stringTable; }
 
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
		// Six slots, one per decoded chunk, read by index in the constructor, uniqueID and
		// outputName.
		String [] strings = new String[6];
		int stringPosition = 0;

		String secureString = "";
		int secureLength = "".length();

		MuteWorker.setStringTable(null);

		// The first block starts with a chunk length of 7 and key 10; the second block uses 5 and
		// 58.
		char chunkLength = 7;
		int position = -1;
		int key = 10;
		boolean lastBlock = false;

		while(true) {
			position++;
			// The pre-increment of position skips the length character that prefixes each chunk
			// after the first.
			char [] decodeChars = secureString.substring(position, position + chunkLength).toCharArray();
			for(int i = 0; i < decodeChars.length; ++i) {
				int mask;
				switch(i % 7) {
					case 0: mask = 32; break;
					case 1: mask = 91; break;
					case 2: mask = 10; break;
					case 3: mask = 82; break;
					case 4: mask = 93; break;
					case 5: mask = 65; break;
					default: mask = 35; break;
				}
				// The XOR value for each character depends on both the block key and the
				// character's offset modulo 7.
				decodeChars[i] = (char) (decodeChars[i] ^ (key ^ mask));
			}
			strings[stringPosition++] = new String(decodeChars).intern();

			// If characters remain, the one just past the chunk gives the next chunk's length.
			if((position += chunkLength) < secureLength) {
				chunkLength = secureString.charAt(position);
				continue;
			}
			// Stops after the second block is used up; otherwise the loop switches to the second
			// block's settings.
			if(lastBlock) { break; }

			secureString = "";
			secureLength = "".length();
			chunkLength = 5;
			position = -1;
			key = 58;
			lastBlock = true;
		}

		decodedStrings = strings;
	}

}
