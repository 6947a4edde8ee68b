/*
 * Applies travel times from the project's GLI model to every live trace of an ensemble as time
 * shifts. work() makes sure the model is initialized and runs computeSRTimes for each layer. It
 * then ray traces each trace by its shot and receiver IDs and moves the first-sample coordinate
 * back by the result scaled by 1000. The ensemble is shifted in place and returned through
 * output(0). The editor holds no controls, so "Residual" is set only through setResidual.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

// ============================================================================================================
public class EnsembleWorker_GLI extends EnsembleWorker_Base  implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	/**
	 * Set by work(); output(0) returns this same object with its traces shifted in place.
	 */
	protected Ensemble    m_inputEnsemble = null;
	protected float[]     m_tempArray     = null;
	
	/**
	 * An empty vertical layout, built once by editorWidget().
	 */
	protected LinearLayoutWidget  m_mainWidget;

	// ---------------------------------------------------------------------------------------------------------
	public EnsembleWorker_GLI()
	{	try                          
		{ 	RequiresShotOrderedData            = true;
			// Descriptor fields of the base worker: shot-ordered input and a loaded refraction
			// statics project are required.
			Abbreviation					   = "DT"; 
			ShortDescription                   = "Apply GLI model time shifts";
			WorkerType                         = "Model/analysis time shifts";
			InteractiveFlowsOkay               = true;
			RequiresRefractionStaticsProject   = true;
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 
	}
	
	public void handleGenericObjectListener(Object sender, Object data){}
	
	// ---------------------------------------------------------------------------------------------------------
	public String uniqueID() { return "EnsembleWorker_GLI"; }

	// ---------------------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{	try
		{	getParametersFromWidget();
			// Broadcasts "Modified" after any action so listeners pick up parameter changes.
			broadcast(this, "Modified");
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	public void handleMessenger(Messenger.Message message, Object sender, Object data) {}
	public void handleParameterWidgetChanged(Object sender) {}
	
	// ---------------------------------------------------------------------------------------------------------	
	public void getParametersFromWidget() 
	{	try                          
		{ 	
			if (m_mainWidget != null) return;
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 
	}

	// ---------------------------------------------------------------------------------------------------------	
	public void setResidual(boolean on)
	{	try                          
		{ 	m_parameterTree.bool_put("Residual", on);
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 		
	}
		
	// ---------------------------------------------------------------------------------------------------------
	public boolean   hasEditorWidget() { return true; }

	// ---------------------------------------------------------------------------------------------------------
	public JComponent editorWidget() throws Exception 
	{ try 
		{
			// Built only once, so the Messenger registration also happens once; handleMessenger
			// ignores all messages.
			if (m_mainWidget == null)
			{	m_mainWidget  = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				Messenger.singleton().addListener(this);
			}
			
			return m_mainWidget;
		} catch (Exception error) { ExceptionMonitor.add(error); throw error; }	
	}
    // ---------------------------------------------------------------------------------------------------------
	public void reloadEditorWidgetFromParams() 
	{
	}	
	protected int m_currentID = -9999;
	// ---------------------------------------------------------------------------------------------------------
	protected void work(Ensemble ensemble) throws Exception 
	{ 	try         
		{ 																												
			// Stored before the early returns, so output(0) still hands the ensemble on unshifted
			// when nothing can be done.
			m_inputEnsemble = ensemble;
			  
			// nothing to do with an empty ensemble
			if (m_inputEnsemble.traceCount() < 1) return;
			
			
			// nothing to do without a valid refraction statics project
			if (!RefractionStaticsProject.singleton().valid()) return; 
						
			//Gets current Model
			GliModel model = RefractionStaticsProject.singleton().getGliModel();
			
			// A missing model is reported as a failure with a reason instead of an exception.
			if (model == null) 
			{
				Reason     = "Model not selected";
				Success    = false;
				return;
			}
			
			// run the GLI forward model now if it hasn't been initialized yet
			if (!model.initialized())
			{
				// testNewModel runs only when the model reports itself uninitialized, so later
				// ensembles reuse the same setup.
				model.testNewModel();
			}
			
			// Layers are numbered from 1 through LayerCount inclusive, and this runs again for
			// every ensemble processed.
			for (int layer = 1; layer <= model.LayerCount();layer++)
			{
				model.computeSRTimes(layer);
			}
			
			boolean residual = m_parameterTree.bool_get("Residual", true);
			
			// using the geometry in the individual traces			
			
			int indexShotKilled   = m_inputEnsemble.dictionary().getEntryIndex("Shot","Killed");
				
			int indexShotID = -9999;
			if (m_inputEnsemble.dictionary().containsEntry("Shot", "ShotID"))
			{
				indexShotID = m_inputEnsemble.dictionary().getEntryIndex("Shot", "ShotID");
			}

			int    indexRecKilled   = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Killed");
			
			int indexRecID = -9999;			
			if (m_inputEnsemble.dictionary().containsEntry("Receiver", "ReceiverID"))
			{
				indexRecID = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
			}
	
			// Adds two per-trace double header fields; their indices are not kept.
			m_inputEnsemble.dictionary().addEntry("Trace", "TomoTime", DataType.Double);     
			m_inputEnsemble.dictionary().addEntry("Trace", "MaxRayDepth", DataType.Double);
			
			int numBad = 0;
			
			
			int crap = 0;
			for (int n=0;n<m_inputEnsemble.traceCount();n++)
			{															
				EnsembleTrace trace = m_inputEnsemble.trace(n);	
				
				// A trace is skipped if either its shot or its receiver is marked killed, and
				// keeps its timing.
				boolean killed = trace.header().getBool(indexShotKilled) || trace.header().getBool(indexRecKilled);
				
				int shotID = trace.header().getInt(indexShotID);
				int receiverID = trace.header().getInt(indexRecID);
				
				float travelTime = 0.0f;
				float maxDepth = 0.0f;
				
				if (!killed)
				{ 	try
					{    				
						// The ray-trace result is scaled by 1000 and narrowed to float; for
						// example, 0.125 becomes a shift of 125.0.
						travelTime = 1000.0f*(float)model.rayTrace_ensembleWorker(shotID, receiverID);

						// The shift sits inside the try after the ray trace, so a trace whose ray
						// trace throws is left unshifted.
						trace.data().addShiftToFirstSampleCoord(-travelTime);
					}	
					catch (Exception exx)
					{
						travelTime = 0.0f;
					}									
				}		
			}

		}
		catch (Exception error) { ExceptionMonitor.add(error); Success = false; Reason = error.getMessage(); } 
	}

    /**
     * One output, the processed input ensemble itself.
     */
    public int     outputCount                ()                                 { return 1; }
	
    public boolean outputValid                (int outputIndex) throws Exception { if (outputIndex == 0) return (m_inputEnsemble != null); return false; }
    
	public String outputName                 (int outputIndex) throws Exception { if (outputIndex == 0) return "Default"; return "ERROR"; }
	public Ensemble output                   (int outputIndex) throws Exception { if (outputIndex == 0) return m_inputEnsemble; return null; }

}
