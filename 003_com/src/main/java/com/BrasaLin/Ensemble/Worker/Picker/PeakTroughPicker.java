/*
 * Lets the user pick peak, trough or no-event markers on an ensemble: a lazily built editor holds
 * a slider from -200 to 200 and a combo box of event types, and every edit goes through
 * saveParameters, which writes both values into parameters and may broadcast a notice. work later
 * reads those same parameter keys, checks the ensemble dictionary, turns the saved name into an
 * EventType and hands it with the slider value to EventPicker.pickEvents. The ensemble given to
 * work is kept as the single output, so outputs become valid only after work has run.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.RefractionSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PeakTroughPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	/**
	 * Set by work before any check and returned as output 0; until work runs it stays null and
	 * outputValid reports false.
	 */
	protected Ensemble ensemble=null;
	protected float[] floatValues = null;
	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JComboBox<String>eventChooser;
	protected JButton actionButton;
	protected String displayName;
	
	public PeakTroughPicker()
	{
		// displayName is set outside the try block, so it is assigned even if a later assignment
		// throws.
		displayName = strings[10];
		try{
			showInMenu = true;
			category = strings[4];
			menuName = strings[17];
			description = strings[14];
			enabled = true;
			
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}

    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
	@Override
	public String uniqueID() 
	
	{
		return strings[1];
	}
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
	public void handleParameterWidgetChanged(Object src) 
	
	{
		// Slider changes save and broadcast, the same path the combo box and non-button actions
		// take.
		try{ saveParameters(true);}catch(Exception e) {ExceptionMonitor.add(e);}	
	}
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget() 
    
    {
        try
        {
        	// saveParameters reads the slider and combo box, which exist only once editorWidget
        	// has built the layout, so this returns early before then.
        	if ( layout==null) return;
            saveParameters(false);
        }
        catch(Exception e) { ExceptionMonitor.add(e);}
    }
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
	@Override
	public JComponent editorWidget()  throws Exception
	{
		try {
			// The editor is built only on the first call; later calls return the same layout with
			// the controls as they were left.
			if ( layout==null)
			{
				RefractionSettings pecos = RefractionSettings.getInstance();
				boolean bSmallFont=pecos.useSmallFont();
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				JLabel label = new JLabel(strings[20]);
				label.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(label, 0);

				//get saved values
				String savedEvent = parameters.string_get(strings[5], EventType.Peak.name());
				double savedSlider = parameters.double_get(strings[2], 0.0);
		
				//allocate and add components to layout
				
				//slider
		        slider = new SliderWidget(this, null, strings[15], 0, savedSlider, -200.0, 200.0);
		        slider.setRangeLocked(false);
			     Tools_FontChanger.changeSizeOfFont (slider, -1, null, true);
			     layout.addComponent(slider, 0);

			     
				//Pick Type Combo
				eventChooser = new JComboBox<String>();

				eventChooser.addItem(EventType.Peak.name());//pick type
				eventChooser.addItem(EventType.Trough.name());//pick type
				eventChooser.addItem(EventType.NoEvent.name());//pick type
				// Matching ignores case, so a saved "trough" selects index 1; any text other than
				// Peak or Trough selects NoEvent at index 2.
				if( savedEvent.equalsIgnoreCase(EventType.Peak.name()))
					eventChooser.setSelectedIndex(0);
				else if( savedEvent.equalsIgnoreCase(EventType.Trough.name()))
					eventChooser.setSelectedIndex(1);

				else
					eventChooser.setSelectedIndex(2);		
				// The listener is added only after the first selection is set, so filling the
				// combo box does not run saveParameters or send a broadcast.
				eventChooser.addItemListener(this);
				

				// add stuff to Layout
				{
					GridLayoutWidget gridWidget = layout.createGridLayoutWidget(3, 0);
					int gridRow=0;
					gridWidget.addSimple(gridRow++, new JLabel(strings[0]),eventChooser);

				}
				
				layout.createGapLabel(20);
				// button label depends on the font setting
			         String strLoadPeaks=strings[18];
			         // With the small-font setting the button gets the other label text, chosen
			         // before the button is created.
			         if (bSmallFont)
			         {
			        	 strLoadPeaks=strings[19];
			         }
				     actionButton =  layout.createButton(strLoadPeaks, this, 0);
				
			     layout.addStretch(10);
				 // Shrinks the fonts of the whole layout after all controls are added, so every
				 // control built above is affected.
				 Tools_FontChanger.changeSizeOfFont (layout, -2, null, true);

				
			}
			return layout;
		} catch (Exception e) {
            ExceptionMonitor.add(e);
            // The exception is handed to ExceptionMonitor and then thrown again, so the caller
            // still sees the failure.
            throw e;
		}
	}
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
	public void reloadEditorWidgetFromParams()
	{
	}
	  /*****************************************************************************************************/
    @Override 
    public void resetState()
    {
    	
    }
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    protected void saveParameters(boolean bSendBroadcast)
    {
    	try{
    	    // Needs the slider and combo box from editorWidget; these keys are the ones work reads
    	    // back.
    	    parameters.double_put(strings[13], slider.getDoubleValue());

	    	parameters.string_put(strings[0] , (String) eventChooser.getSelectedItem());
	    	
	    	// Only the widget, combo box and action handlers ask for a broadcast;
	    	// getParametersFromWidget saves quietly with false.
	    	if (bSendBroadcast)
	    		broadcast(this,strings[3]);	
    	}catch(Exception e) { ExceptionMonitor.add(e);}
    }
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    
    @Override 
    public String getColumnName()
    {
    	try
    	{
    		// The column name is a fixed prefix plus the value saved under this key, which
    		// defaults to empty text; on any exception an empty name is returned.
    		String pickTime = parameters.string_get(strings[21],"");
    		return strings[11] + pickTime;
    	}
    	catch (Exception e )
    	{
    		ExceptionMonitor.add(e);
    		return("");
    	}
    }    
	
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    
	@Override
	public void itemStateChanged(ItemEvent e) 
	
	{
		// Fires on each selection change in the combo box and saves with a broadcast.
		try{ saveParameters(true);}catch(Exception e2) {ExceptionMonitor.add(e2);}	
	}
	
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent ae) {
		try
    	{	// process buttons
			// The button sends its own broadcast and returns without saving, so a press leaves
			// parameters unchanged; any other source saves and broadcasts.
			if( actionButton == ae.getSource())
			{	
		    	this.broadcast(this,strings[9]);	
		    	return;
			}
			else
			{
				saveParameters(true);	
			}

    	}catch (Exception e)  { ExceptionMonitor.add(e);	}
	}
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------
    // -------------------------------------------------------------------------------------------------

    protected void work(Ensemble ensemble) throws Exception
    {
        try
        {
        RefractionSettings pecos = RefractionSettings.getInstance();
        pecos.useSmallFont();

    	// The ensemble is stored before the dictionary check, so it becomes output 0 even when
    	// work stops early below.
    	this.ensemble = ensemble;
    	double sliderValue = parameters.double_get(strings[13], 0.0);
    	String eventType =  parameters.string_get(	strings[0] , EventType.Peak.name());
    	// Without this dictionary entry, work marks itself failed with a fixed message and never
    	// calls pickEvents.
    	if( !this.ensemble.dictionary().containsEntry(strings[8],strings[16]))
    	{
    		this.success = false;
        	this.errorMessage = strings[12];
    		return;
    	}
    	EventType eventT = EventType.Peak; // intentionally assigning some value
    	// Matching ignores case; any saved name other than Trough or NoEvent keeps Peak, so
    	// "NOEVENT" gives NoEvent and unknown text gives Peak.
    	if( eventType.equalsIgnoreCase(EventType.Trough.name()  ))
    		eventT = EventType.Trough;
    	else if( eventType.equalsIgnoreCase(EventType.NoEvent.name()  ))
    		eventT = EventType.NoEvent;
    	
		// The slider value is narrowed from double to float for the picker, so 12.5 is passed as
		// 12.5f.
		com.BrasaLin.Ensemble.EventPicker.pickEvents(ensemble,eventT,(float)sliderValue);
        }catch(Exception e) { ExceptionMonitor.add(e); this.success = false;this.errorMessage=e.getMessage();   }
	}
    // -------------------------------------------------------------------------------------------------

	
	
    // -------------------------------------------------------------------------------------------------
	  /*****************************************************************************************************/
	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(int index) throws Exception {

		// Index 0 is valid only once work has stored an ensemble; every other index is invalid.
		if( index==0 && ensemble!=null) return true;
		return false;
	}

	@Override
	public String outputName(int index) throws Exception {
		if (index==0)
			return strings[6];
		// Every index other than 0 gets the same second name.
		return strings[7];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		// Only index 0 has an ensemble; other indexes give null.
		if (index==0)
			return ensemble;
		return null;
	}
	
	/**
	 * Filled once by the static block below and indexed by position throughout the class, so
	 * reordering entries changes every label, key and message.
	 */
	private static final String[] strings;
    static
    {
         // Holds 22 entries, one per section read; decryptedCount is the next free slot.
         String[] decryptedStrings = new String[22];
         int decryptedCount=0;
         String encrypted = "";
         int encryptedLength = encrypted.length();
         int sectionLength = 5;
         // pos starts at -1 so the pre-increment at the top of the loop reads the first section
         // from 0; after a section pos lands on its length character, which the next pre-increment
         // steps past.
         int pos = -1;
         int key = 75;
         boolean secondPart = false;
         while (true)
         {
            pos++;
            char[] charArray = encrypted.substring(pos, pos + sectionLength).toCharArray();
            int charLen = charArray.length;
            for(int u=0;u<charLen;u++)
            {
               int mask;
               // The mask is chosen by the character's index within the section modulo 7, so the
               // pattern repeats every seven characters.
               switch (u % 7)
               {
                  case 0: mask = 13; break;
                  case 1: mask = 98; break;
                  case 2: mask = 121; break;
                  case 3: mask = 42; break;
                  case 4: mask = 5; break;
                  case 5: mask = 110; break;
                  default: mask = 12; break;
               }
               // Each character is XORed with key XOR mask; XOR with the same value reverses
               // itself, so the table and keys must match the text exactly.
               charArray[u] = (char)(charArray[u] ^ (key ^ mask));
            }
            // Each finished section is interned and stored in the next slot.
            decryptedStrings[decryptedCount++] = (new String(charArray)).intern();

            pos += sectionLength;
            if (pos < encryptedLength)
            {
               // each following section starts with its length
               sectionLength = encrypted.charAt(pos);
               continue;
            }
            // Once the second block is used up the loop ends; after the first block it switches to
            // the second.
            if (secondPart)
               break;
            // continue with the second encrypted block
            encrypted = "";
            encryptedLength = encrypted.length();
            // The second block starts with the character code of '^' as its first section length,
            // a new key of 124, and pos reset to -1.
            sectionLength = '^';
            pos = -1;
            key = 124;
            secondPart = true;
         }
         strings=decryptedStrings;    
    }
}
