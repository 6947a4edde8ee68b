/*
 * Wraps a delay-time correction step as an ensemble worker. Its checkbox editor stores each choice
 * as a boolean parameter, and when run the worker reads those parameters and hands the ensemble to
 * the shared delay-time module. A checkbox click goes through actionPerformed, which copies every
 * box into params and broadcasts a change notice. work keeps the last ensemble it was given and
 * exposes it as the single output. A static pending tag is shared by all instances: editorWidget
 * sets it to an empty string while a refraction state is active, and the next work call then
 * invokes RefractionContext.applyState.
 */
package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModule;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class DelayTimeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/**
	 * Set by work before the enabled check, so it is kept even when the module is disabled or no
	 * table is loaded; outputValid and output depend on it.
	 */
	protected Ensemble ensemble;
	
	protected float [] samples;
	
	/**
	 * Built lazily on the first editorWidget call and reused afterwards; getParametersFromWidget
	 * does nothing while it is null.
	 */
	protected LinearLayoutWidget layoutWidget;
	
	/**
	 * Created together with layoutWidget, so they are non-null exactly when layoutWidget is.
	 */
	protected JCheckBox firstCheckBox;
	protected JCheckBox secondCheckBox;
	protected JCheckBox thirdCheckBox;
	protected JCheckBox fourthCheckBox;
	protected JCheckBox fifthCheckBox;
	
	public DelayTimeWorker()
	{
		ensemble = null;
		samples = null;
		
		// Any failure while reading the string table is recorded rather than thrown, so
		// construction still succeeds.
		try
		{
		this.nameText = stringTable[22];
		this.groupText = stringTable[6];
		this.descriptionText = stringTable[23];
		this.supportsHighlightColorInTreeDisplays_override = true;
		this.supportsMoveInTreeDisplays_override = true;
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return stringTable[19];
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
		// Parameters are refreshed before the broadcast, so listeners see the new checkbox states.
		getParametersFromWidget();
		this.broadcast(this, stringTable[3]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}

	public void handleParameterWidgetChanged(Object flag)
	{

	}
		
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(layoutWidget == null)
				return;
		
			// Each box's state is written under its own key; the boxes are not written in display
			// order.
			params.bool_put(stringTable[4], firstCheckBox.isSelected());  
			params.bool_put(stringTable[15], thirdCheckBox.isSelected());
			params.bool_put(stringTable[13], secondCheckBox.isSelected());
			params.bool_put(stringTable[24], fourthCheckBox.isSelected());
			params.bool_put(stringTable[14], fifthCheckBox.isSelected());
			
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}	
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		// The return value is discarded here.
		getPendingTag();
		LinearLayoutWidget widget;
		try
		{
			// Later calls return the cached layout without re-reading params, so parameter changes
			// made elsewhere do not reach existing checkboxes.
			if(layoutWidget == null)
			{
				layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				layoutWidget.addComponent(new JLabel(stringTable[11]), 0);  
				layoutWidget.createGapLabel(15);
				layoutWidget.addComponent(new JLabel(stringTable[2]), 0); 
				layoutWidget.createGapLabel(15);
			
				// Each option defaults to true when its key is absent, so a new worker starts with
				// every box ticked.
				boolean usingNoise  = params.bool_get(stringTable[10], true); 
				boolean usingUphole = params.bool_get(stringTable[9], true);  
				boolean usingStatic = params.bool_get(stringTable[16], true);  
				boolean usingField = params.bool_get(stringTable[5], true); 
				boolean usingMute = params.bool_get(stringTable[21], true); 
				
				firstCheckBox = new JCheckBox(stringTable[12]);
				secondCheckBox = new JCheckBox(stringTable[1]);
				thirdCheckBox = new JCheckBox(stringTable[8]);
				fourthCheckBox = new JCheckBox(stringTable[18]);
				fifthCheckBox = new JCheckBox(stringTable[17]);
				
				firstCheckBox.setSelected(usingStatic);
				secondCheckBox.setSelected(usingNoise);
				fourthCheckBox.setSelected(usingField);
				thirdCheckBox.setSelected(usingUphole);
				fifthCheckBox.setSelected(usingMute);
				
				layoutWidget.addComponent(firstCheckBox,0);
				layoutWidget.addComponent(secondCheckBox,0);
				layoutWidget.addComponent(thirdCheckBox,0);
				layoutWidget.addComponent(fourthCheckBox,0);
				layoutWidget.addComponent(fifthCheckBox,0);
				
				firstCheckBox.addActionListener(this);
				secondCheckBox.addActionListener(this);
				fourthCheckBox.addActionListener(this);
				thirdCheckBox.addActionListener(this);
				fifthCheckBox.addActionListener(this);
				
				layoutWidget.addStretch(10);
			}
		
			widget = layoutWidget;
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			throw e;
		}
		
		// An empty string, not null, marks the tag as pending, because work tests only for null.
		if( RefractionContext.getActiveState() != null )
			setPendingTag("");
		
		return widget;
	}

	public void reloadEditorWidgetFromParams()
	{
				
	}	
	
	protected void work(Ensemble ens) throws Exception
	{
		// The tag is read before any processing, so a state change during apply does not affect
		// this run.
		String tag = getPendingTag();
		try
		{
			ensemble = ens;
			
			// When disabled, the ensemble is still kept and the output remains valid.
			if(!RefractionContext.getSettings().isEnabled())
				return;
			
			DelayTimeModule dtm = RefractionContext.getDelayTimeModule();
			int tableSourcePageCount = dtm.getTableSource().getPageCount();
			
			//Make sure we have a table loaded and selected before proceeding
			if( tableSourcePageCount < 1 )
			{
				this.hasError = false;
				this.errorMessage = stringTable[20];
				return;
			}			

			boolean usingNoise = params.bool_get(stringTable[10], true); 
			boolean usingStatic = params.bool_get(stringTable[16], true);  
			boolean usingField = params.bool_get(stringTable[5], true);
			boolean usingUphole = params.bool_get(stringTable[9], true);  
			boolean usingMute = params.bool_get(stringTable[21], true);  
			// Defaults match the editor's, so unset options count as selected.
			dtm.apply(ens, usingNoise, usingStatic, usingField, usingUphole, usingMute);
			
		} catch (Exception e)
		{
			ExceptionMonitor.add(e);
			
			this.hasError = false;
			this.errorMessage = e.getMessage();
		}		
		
		try
		{
			// Runs even when the try block above returned early or caught an error.
			if( tag != null )
				RefractionContext.applyState(new int[2]);
		} catch (Exception e)
		{
			throw passThrough(e);
		}
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	/**
	 * Only index 0 exists; for example, outputValid(0) is false until work has run once, and
	 * outputValid(1) is always false.
	 */
	public boolean outputValid(int output) throws Exception
	{
		try
		{
			if( output != 0 )
				return false;
			else
				return ensemble != null;
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
	}
	
	/**
	 * Any index other than 0 gets a fallback name instead of an error.
	 */
	public String outputName(int output) throws Exception
	{
		try
		{
			if( output == 0 )
				return stringTable[0];
			else
				return stringTable[7]; 
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
	}
	
	@Override
	public Ensemble output(int output) throws Exception
	{
		try
		{
			if( output == 0 )
				return ensemble;
			else
				return null;
		}
		catch (Exception e)
		{
			throw passThrough(e);
		}
	}	

	
	//-----------------------------------------------------------------
    //  String Table
	//-----------------------------------------------------------------
	private static String pendingTag = null;	
	
	/**
	 * Static, so every instance of this worker reads and writes the same tag.
	 */
	public static void setPendingTag(String p){ pendingTag = p; }
	public static String getPendingTag(){ return pendingTag; }
	
	private static Exception passThrough( final Exception ex ){ return ex; }
	
	private static final String stringTable[];
	static
	{
		// Holds 25 entries, filled in order from two blocks.
		String[] t = new String[25];
		int t_i = 0;
	
		setPendingTag( null );
 
		// Two masked blocks; each entry after the first of a block is preceded by its length.
		String st = "";
		int stl = st.length();
		// Length of the first entry of the current block; each later length is read from the block
		// itself.
		int codeLength = 7;
		int st_i = -1;
		int key = 36;
		boolean lastBlock = false;
		
		while( true )
		{
			st_i++;
			// st_i starts at -1 so the first entry begins at index 0; after that, the increment
			// skips past the length character.
			char[] work = st.substring( st_i, st_i + codeLength ).toCharArray();
			
			for(int w_i = 0; w_i < work.length; w_i++)
			{
				int mask;
				switch( w_i % 7 )
				{
					case 0: mask = 64; break;
					case 1: mask = 63; break;
					case 2: mask = 35; break;
					case 3: mask = 49; break;
					case 4: mask = 49; break;
					case 5: mask = 13; break;
					default: mask = 83; break;
				}
				// Each character is XORed with the block key combined with a mask chosen by its
				// position modulo 7.
				work[w_i] = (char)(work[w_i] ^ (key ^ mask));
			}
				
			t[t_i++] = new String( work ).intern();

			// This moves st_i onto the length character of the next entry; with a first length of
			// 7, the entry occupies indices 0 to 6, the length sits at 7, and the next entry
			// starts at 8.
			st_i += codeLength;
			if( st_i < stl )
			{
				codeLength = st.charAt( st_i );
				continue;
			}
			
			// The second block ends the loop; after the first block, the state is reset with a new
			// key and first length.
			if( lastBlock )
				break;
			
			lastBlock = true;
			st = "";
			stl = st.length();
			codeLength = 26;
			st_i = -1;
			key = 42;
		}
		
		stringTable = t;
	}	
}
