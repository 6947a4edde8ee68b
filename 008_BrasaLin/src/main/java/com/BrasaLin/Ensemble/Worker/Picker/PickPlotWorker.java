/*
 * Worker that, when a refraction project is active and its delay-time analysis has at least one
 * layer, applies that analysis's corrections to the incoming ensemble and adds pick-plot entries
 * to it, then exposes the same ensemble as its single output. Five check boxes in an editor panel,
 * built on first request, choose the correction flags. Clicking any box copies all five states
 * into the parameter store and broadcasts a change, and work() reads those stored flags back,
 * defaulting to true. Every label, parameter key and message comes from the strings table, which
 * the static initializer fills when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAnalysis;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickPlotWorker extends EnsembleWorker_Base implements
		IParameterWidgetListener, ActionListener {
		

	// input variables
	protected Ensemble ensemble = null;
	protected float[] samples = null;



	// editor widget
	protected LinearLayoutWidget editorPanel;
	/**
	 * These stay null until editorWidget() has run, so any code reading them must first check that
	 * editorPanel exists.
	 */
	protected JCheckBox checkOne, checkTwo, checkThree, checkFour, checkFive; 


	  public PickPlotWorker() {
	 	  
		  // Worker metadata is taken from the strings table, and any exception is logged instead
		  // of thrown, so construction itself does not fail.
		  try {
			  
			  	category = strings[1];
			  	description = strings[5];
			  	name = strings[10];
			  	enabled = true;
			  	visible = true;

			    
			} catch (Exception e) {
				
				ExceptionMonitor.add(e);
			}
	  }

	
	  


	  /**
	   * The identifier is table entry 17.
	   */
	  public String uniqueID() {
		  
		  return strings[17];
		  
	  }	  




    @Override
    public void actionPerformed(ActionEvent e)  {

    	try {
    	
        	// All five box states are stored before the broadcast, so listeners reacting to the
        	// change read the current selection.
        	getParametersFromWidget();
        		
        	broadcast(this,strings[6]);//raise change
        	
    	} catch (Exception ex) {
    		
    		ExceptionMonitor.add(ex);
    	}
    	
    }



	public void handleParameterWidgetChanged(Object v)  {
		
		//nothing here, but required by IParameterWidgeListener


	}

	public void getParametersFromWidget()  {
		
		try {
			
			// The boxes are created only inside editorWidget(), so before the panel exists there
			// is nothing to read and the stored parameters are left as they are.
			if (editorPanel == null)  {
				
				return;
				
			}
			
			
			parameters.bool_put(strings[3],
									this.checkOne.isSelected());
			

			parameters.bool_put(strings[2],
										this.checkThree.isSelected());
			

			parameters.bool_put(strings[9],
									this.checkTwo.isSelected());
			
			parameters.bool_put(strings[21],
								this.checkFour.isSelected());
			
			parameters.bool_put(strings[0],
									this.checkFive.isSelected());

		} catch (Exception e)  {
			
			ExceptionMonitor.add(e);
		}
		

	}
	

	
	public boolean hasEditorWidget() {
		
		return true;
		
	}
	
    
    public JComponent editorWidget() throws Exception {
    	
    	try {
    		
        	// The panel is built once, and later calls return the same panel and the same boxes.
        	if (editorPanel == null)  {
        		
        		editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
  			  

        		JLabel label;
        		
        		String kb = strings[4];
        		
    			label = new JLabel(kb);
    			
    			editorPanel.addComponent(label, 0);
    			
    			editorPanel.createGapLabel(15);
    			
    			kb = strings[19];
    			
    			label = new JLabel(kb);
    			
    			editorPanel.addComponent(label, 0);  
    			
    			editorPanel.createGapLabel(15);

    			
        		
    			// get current editor parameters
                
                boolean checkTwoSelected = parameters.bool_get(strings[7],
                		true);
                
                // Each initial box state comes from the parameter store and defaults to true when
                // absent, so a new worker shows every box ticked.
                boolean checkThreeSelected = parameters.bool_get(strings[18],
    	 				true);
                
                boolean checkOneSelected = parameters.bool_get(strings[25],
		 				true);
                
                boolean checkFourSelected = parameters.bool_get(strings[13],
		 				true);
                
                boolean checkFiveSelected = parameters.bool_get(strings[26],
    	 				true);

                // create the child widgets
                
                this.checkOne = new JCheckBox(strings[11]);
                
                this.checkTwo = new JCheckBox(strings[23]);
                
                this.checkThree = new JCheckBox(strings[22]);
                
                this.checkFour = new JCheckBox(strings[20]);
                
                this.checkFive = new JCheckBox(strings[16]);
                
                
                this.checkOne.setSelected(checkOneSelected);

                this.checkTwo.setSelected(checkTwoSelected);

                this.checkFour.setSelected(checkFourSelected);
                
                this.checkThree.setSelected(checkThreeSelected);
                
                this.checkFive.setSelected(checkFiveSelected);

                editorPanel.addComponent(this.checkOne, 0);
                
                editorPanel.addComponent(this.checkTwo, 0);
                
                editorPanel.addComponent(this.checkThree, 0);
                
                editorPanel.addComponent(this.checkFour, 0);
                
                editorPanel.addComponent(this.checkFive, 0);
                
                // hook up the child widgets
                
            	this.checkOne.addActionListener(this);

                this.checkTwo.addActionListener(this);

                this.checkFour.addActionListener(this);
                
                this.checkThree.addActionListener(this);

                this.checkFive.addActionListener(this);



                editorPanel.addStretch(10);

      
        	}
        	
            return editorPanel;
        	
    	} catch (Exception e)  {
    		
    		// The failure is logged and then rethrown, so the caller still sees that no panel was
    		// produced.
    		ExceptionMonitor.add(e);
    		
    		throw e;
    		
    	}
    }
    
	/**
	 * Actual worker method
	 * 
	 * @throws Exception
	 */
	protected void work(Ensemble ensembleIn) throws Exception {
		

		  try {


			  // The input is stored before any check, so output 0 returns it even when work()
			  // returns early below.
			  ensemble = ensembleIn;
			  
			  // With no active project, the method returns without changing success or
			  // errorMessage.
			  if(!RefractionProject.getState().isActive())  {
				  
				  return;
				  
			  }
			  
			  DelayTimeAnalysis analysis = RefractionProject.getDelayTimeAnalysis();
			  
			  // A layer count below one marks the run failed, with table entry 14 as the message,
			  // and no corrections are applied.
			  if (analysis.getSettings().getLayerCount() < 1)  {
				  
				  success = false;
				  errorMessage = strings[14];
				  
				  return;
			  }
			  

			  // The keys match those written by getParametersFromWidget(). Any flag never stored
			  // defaults to true, so all corrections apply until the user clears a box.
			  boolean checkTwoSelected = parameters.bool_get(strings[9],
					  								true);
              boolean checkOneSelected = parameters.bool_get(strings[3],
 												true);
              boolean checkFourSelected = parameters.bool_get(strings[21],
												true);
              boolean checkThreeSelected = parameters.bool_get(strings[2],
		 												true);
              boolean checkFiveSelected = parameters.bool_get(strings[0],
 												true);



			  // The flags are passed in the order checkTwo, checkOne, checkFour, checkThree,
			  // checkFive. Reordering them changes which box controls which argument.
			  analysis.applyCorrections(ensembleIn, checkTwoSelected, checkOneSelected, 
					  						checkFourSelected, checkThreeSelected, checkFiveSelected);
			  
		      

			  // These pick-plot entries are added only after the corrections return normally. One
			  // is a required pick, and the other is drawn as blue X symbols at size 9.
			  ensembleIn.pickPlotData().addRequiredPick(strings[15]);
			  
			  ensembleIn.pickPlotData().add(strings[24],
					  						Color.blue, 9, Java2D_PointSymbol.X); 
							  
			  
		  } catch (Exception e)  {
			  
			  // Failures are reported through success and errorMessage instead of being thrown to
			  // the caller.
			  ExceptionMonitor.add(e);
			  
			  success = false;
			  errorMessage = e.getMessage();
			  
		  }



	}

	
	/**
	 * Output count is always one
	 */
	public int outputCount() {
		
		return 1;
		
	}

	/**
	 * Returns boolean validity for a given output
	 */
	public boolean outputValid(int index) throws Exception {
		
		try {
			
			// Only index 0 exists, and it is valid once work() has stored a non-null ensemble.
			if (index != 0) {
				
				return false;
			}
	
			boolean result = ensemble != null;
			
			return result;
			
		} catch (Exception e) {
			
			throw wrapException(e);
		}
	}
	
	/**
	 * Returns name for a given output
	 */
	public String outputName(int index) throws Exception {
		
		try {
			if (index == 0) {
				
				return strings[12];
			}
		} catch (Exception e) {
			
			throw wrapException(e);
		}
		
		// Any index other than 0 gets the fallback name from table entry 8.
		return strings[8];
	}

	/**
	 * Returns a Ensemble for a given output
	 */
	public Ensemble output(int index) throws Exception {
		
		try {
			if (index == 0) {
				
				return ensemble;
			}
			// Any index other than 0 yields null instead of an exception.
			return null;
		} catch (Exception e) {
			
			throw wrapException(e);
		}
	}


	@Override
	public void reloadEditorWidgetFromParams() {
				
	}
	

 	
 	/**
 	 * The exception is returned unchanged, so callers rethrow the original.
 	 */
 	private static Exception wrapException(Exception e)  {
 		
 		return e;
 		
 	}
	
 	
  	/**
  	 * The array is filled once at class load, and indices 0 to 26 are read throughout the class.
  	 */
  	private static final String[] strings; 
  	static 
   	{
	  	// The count runs across both passes, so the second block's strings are placed after the
	  	// first block's.
	  	String[] decrypted = new String[27];
	  	int count = 0;

	  	// two encoded blocks of length-prefixed segments, each with its own key
	  	String[] sources = { "", "" };
	  	// Only the first segment's length in each block is given here. Every later length is read
	  	// from the block itself.
	  	int[] firstLengths = { 16, 15 };
	  	int[] keys = { 63, 21 };

	  	for (int pass = 0; pass < 2; pass++)
	  	{
	  		String source = sources[pass];
	  		int length = source.length();
	  		int segmentLength = firstLengths[pass];
	  		int key = keys[pass];
	  		int offset = 0;

	  		while (true)
	  		{
	  			char[] chars = source.substring(offset, offset + segmentLength).toCharArray();

	  			for (int k = 0; k < chars.length; k++)
	  			{
	  				int mask;

	  				// The mask cycles through seven values by position within the segment, and
	  				// each char is XORed with key ^ mask. For example, in pass 0 (key 63) position
	  				// 0 uses 63 ^ 32 = 31, and position 7 reuses mask 32.
	  				switch (k % 7)
	  				{
	  					case 0:
	  						mask = 32;
	  						break;
	  					case 1:
	  						mask = 71;
	  						break;
	  					case 2:
	  						mask = 4;
	  						break;
	  					case 3:
	  						mask = 2;
	  						break;
	  					case 4:
	  						mask = 66;
	  						break;
	  					case 5:
	  						mask = 65;
	  						break;
	  					default:
	  						mask = 102;
	  						break;
	  				}

	  				chars[k] = (char) (chars[k] ^ (key ^ mask));
	  			}

	  			// Interning makes equal strings share one instance.
	  			decrypted[count++] = new String(chars).intern();

	  			offset += segmentLength;

	  			// An offset at or past the end of the block finishes that pass.
	  			if (offset >= length)
	  			{
	  				break;
	  			}

	  			// The char right after a segment holds the next segment's length and is skipped
	  			// before that segment is read.
	  			segmentLength = source.charAt(offset);
	  			offset++;
	  		}
	  	}

	  	strings = decrypted;
	  
	}
	


}
