/*
 * Applies travel times from the project's 3D eikonal tomography model to every trace of an
 * ensemble as time shifts. work() reads shot and receiver coordinates from each trace header and
 * computes a travel time, using a straight ray at short offsets and a profile cut from the model
 * otherwise. It can subtract per-source and per-receiver residuals, then stores the time in the
 * TomoTime header and moves the trace's first-sample coordinate back by it. The ensemble is
 * shifted in place and passed on as output(0). A single "Residual" flag in the parameter tree,
 * kept in step with an editor checkbox, switches the residual step.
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
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3D;
import com.BrasaLin.Refraction.Tomography.TomoEikonal3DProfile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

// ============================================================================================================
public class EnsembleWorker_Eikonal3D extends EnsembleWorker_Base  implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
	/**
	 * Set by work() to the ensemble it last processed; output(0) returns this same object, so the
	 * shifts made in place are what the next step sees.
	 */
	protected Ensemble    m_inputEnsemble = null;
	protected float[]     m_tempArray     = null;
	
	/**
	 * Built lazily by editorWidget() and null until then, which getParametersFromWidget relies on
	 * to avoid touching a checkbox that does not exist yet.
	 */
	protected LinearLayoutWidget  m_mainWidget;
	protected JButton             m_btnRun;
	/**
	 * Created together with the widget, so it is null before editorWidget() has run; setResidual
	 * checks for that.
	 */
	protected JCheckBox           m_chkResidual;

	// ---------------------------------------------------------------------------------------------------------
	public EnsembleWorker_Eikonal3D()
	{	try                          
		{ 	RequiresShotOrderedData            = true;
			// Descriptor fields of the base worker: this worker asks for shot-ordered input and a
			// loaded refraction statics project.
			Abbreviation					   = "DT"; 
			ShortDescription                   = "Apply 3D tomography time shifts";
			WorkerType                         = "Model/analysis time shifts";
			InteractiveFlowsOkay               = true;
			RequiresRefractionStaticsProject   = true;
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 
	}
	
	public void handleGenericObjectListener(Object sender, Object data){}
	
	// ---------------------------------------------------------------------------------------------------------
	public String uniqueID() { return "EnsembleWorker_Eikonal3D"; }

	// ---------------------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{	try
		{	getParametersFromWidget();
			// A checkbox click first copies the widget state into the parameter tree, then
			// broadcasts "Modified" so listeners see the new value.
			broadcast(this, "Modified");
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
	
	public void handleMessenger(Messenger.Message message, Object sender, Object data) {}
	public void handleParameterWidgetChanged(Object sender) {}
	
	// ---------------------------------------------------------------------------------------------------------	
	public void getParametersFromWidget() 
	{	try                          
		{ 	if (m_mainWidget == null) return;

			// Written under the same "Residual" key that work() reads with a default of true.
			m_parameterTree.bool_put("Residual", m_chkResidual.isSelected());
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 
	}

	// ---------------------------------------------------------------------------------------------------------	
	public void setResidual(boolean on)
	{	try                          
		{ 	if (m_chkResidual != null) m_chkResidual.setSelected(on);
			// The tree is written even when no checkbox exists yet, so the value is in place when
			// the editor is built later or when work() runs.
			m_parameterTree.bool_put("Residual", on);
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 		
	}
		
	// ---------------------------------------------------------------------------------------------------------
	public boolean   hasEditorWidget() { return true; }

	// ---------------------------------------------------------------------------------------------------------
	public JComponent editorWidget() throws Exception 
	{ try 
		{
			// Built only once; later calls return the same instance, so the checkbox and the
			// Messenger registration below are also created once.
			if (m_mainWidget == null)
			{	m_mainWidget  = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				String s = "<HTML><font color=\"blue\">3D tomography models are created in a separate window! Select the top menu item Tomography, then select Eikonal 3D Tomography </font></HTML>"; 
				JLabel lbl = new JLabel(s);
				m_mainWidget.addComponent(lbl, 0);
				
				m_mainWidget.createGapLabel(15);

				m_btnRun = m_mainWidget.createButton("Apply", this, 0);
				m_chkResidual = new JCheckBox("Include residual error term");
				m_chkResidual.addActionListener(this); 
				
				// The initial state comes from the tree with default true, the same default work()
				// uses, so an unset parameter both shows and behaves as enabled.
				m_chkResidual.setSelected(m_parameterTree.bool_get("Residual", true));
				
				m_mainWidget.addComponent(m_chkResidual, 0);
				
				m_mainWidget.addStretch(10);
				
				// Registers with the Messenger singleton; handleMessenger ignores every message in
				// this worker.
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
			// Stored before the early returns, so output(0) still hands on an empty or unprocessed
			// ensemble unshifted.
			m_inputEnsemble = ensemble;
			  
			// nothing to do with an empty ensemble
			if (m_inputEnsemble.traceCount() < 1) return;
			
			// Without a valid project the traces pass through with no shifts and Success is left
			// as it was.
			if (!RefractionStaticsProject.singleton().valid()) return;
						
			TomoEikonal3D tomo = RefractionStaticsProject.singleton().getEikonal3D();
			
			boolean residual = m_parameterTree.bool_get("Residual", true);
			
			// A missing model is reported as a failure with a reason instead of an exception.
			if (tomo == null) 
			{
				Reason     = "Tomo model not selected";
				Success    = false;
				return;
			}
			
			// using the geometry in the individual traces			
			int indexShotX = m_inputEnsemble.dictionary().getEntryIndex("Shot","Easting");
			int indexShotY = m_inputEnsemble.dictionary().getEntryIndex("Shot","Northing");
			int indexShotZ = m_inputEnsemble.dictionary().getEntryIndex("Shot","Elevation");
			
			int indexShotKilled = m_inputEnsemble.dictionary().getEntryIndex("Shot","Killed");
			
			
			// -9999 marks an optional header entry as absent; the depth, shot ID and receiver ID
			// values are read only when their index is non-negative.
			int indexShotD = -9999;
			if (m_inputEnsemble.dictionary().containsEntry("Shot", "PointDepth"))
			{
				indexShotD = m_inputEnsemble.dictionary().getEntryIndex("Shot", "PointDepth");
			}
				
			int indexShotID = -9999;
			if (m_inputEnsemble.dictionary().containsEntry("Shot", "ShotID"))
			{
				indexShotID = m_inputEnsemble.dictionary().getEntryIndex("Shot", "ShotID");
			}

			int    indexRecX   = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Easting");
			int    indexRecY   = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Northing");
			int    indexRecZ   = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Elevation");
			
			int    indexRecKilled  = m_inputEnsemble.dictionary().getEntryIndex("Receiver","Killed");
			
			int indexRecID = -9999;			
			if (m_inputEnsemble.dictionary().containsEntry("Receiver", "ReceiverID"))
			{
				indexRecID = m_inputEnsemble.dictionary().getEntryIndex("Receiver", "ReceiverID");
			}
	
			// Adds a per-trace double field, and indexShift is where each trace's computed time is
			// stored.
			int indexShift = m_inputEnsemble.dictionary().addEntry("Trace", "TomoTime", DataType.Double);     

			
			int numBad = 0;
			
			// One profile object is created here and repopulated for every trace rather than
			// allocated per trace.
			TomoEikonal3DProfile prof = tomo.createNewProfile();		
			
			// Example: a vertical bin size of 10 gives a crossover of 25, so a trace at offset 20
			// takes the straight ray and one at offset 30 takes the profile.
			double offsetCrossover = tomo.binSizeVert()*2.5; // below this offset a straight-line ray is used instead of the profile
			int crap = 0;
			for (int n=0;n<m_inputEnsemble.traceCount();n++)
			{															
				EnsembleTrace trace = m_inputEnsemble.trace(n);		
				
				double sx     = trace.header().getDouble(indexShotX);
				double sy     = trace.header().getDouble(indexShotY);
				double sz     = trace.header().getDouble(indexShotZ);
				double depth  = 0d;
				
				if (indexShotD >= 0)
				{
					depth = trace.header().getDouble(indexShotD);
				}
				
				double rx     = trace.header().getDouble(indexRecX);
				double ry     = trace.header().getDouble(indexRecY);
				double rz     = trace.header().getDouble(indexRecZ);
				
				double dx = rx - sx;
				double dy = ry - sy;
				// Horizontal distance only; the tiny constant keeps the offset strictly positive
				// when shot and receiver coincide. With dx 3 and dy 4 the offset is about 5.
				double offset = Math.sqrt(1.0E-10 + dx*dx + dy*dy);
				
				// A trace is left untimed if either its shot or its receiver is marked killed, and
				// keeps travelTime 0.
				boolean killed = trace.header().getBool(indexShotKilled) || trace.header().getBool(indexRecKilled);
				
				double travelTime = 0.0;
				if (!killed)
				{ 	try
					{    				
						// Both branches place the source at its elevation minus the point depth;
						// with no PointDepth entry the depth stays 0 and the source sits at its
						// elevation.
						if (offset < offsetCrossover)
						{	tomo.fireStraightLine(sx,sy,sz-depth,rx,ry,rz);
							
							travelTime = tomo.StraightLineTotalTime;
						}
						else
						{													
							if (offset < offsetCrossover + 200.0) crap = 1;
							// The model is sampled along the section from shot to receiver, the
							// shot is fired at source elevation and the time is read at the
							// receiver's elevation.
							tomo.populateProfile(prof, sx,sy,rx,ry);
							prof.fireShot((float)(sz - depth));
							prof.setReceiver((float)rz, 0.0f);
						
							travelTime = prof.ReceiverTime;							
						}						
					}	
					catch (Exception exx)
					{
						// If either ray method throws, this trace gets a time of 0 and the loop
						// carries on with the rest of the ensemble.
						travelTime = 0.0;
					}									
				}		
				
				// Residuals need both the ShotID and ReceiverID headers; an ID missing from its
				// hash adds nothing. Example: a time of 0.30 with receiver residual 0.02 and
				// source residual 0.01 becomes 0.27, each residual rounded to float first.
				if (residual && !killed)
				{						
					if (indexShotID >= 0 && indexRecID >= 0)
					{
						int shotID = trace.header().getInt(indexShotID);
						int recID  = trace.header().getInt(indexRecID);

						if (tomo.ReceiverHash.containsKey(recID))
						{
							TomoEikonal3D.Element element = tomo.ReceiverHash.get(recID);

							travelTime -= (float) element.Residual;
						}

						if (tomo.SourceHash.containsKey(shotID))
						{
							TomoEikonal3D.Element element = tomo.SourceHash.get(shotID);

							travelTime -= (float) element.Residual;
						}
					}					
				}				
			
				// Killed traces and traces whose ray failed get 0 here.
				trace.header().putDouble(indexShift, travelTime); // don't care if killed
																
    			float floatShiftTime = (float)travelTime;
    			// Moving the first-sample coordinate back by the travel time shifts the trace
    			// earlier; a time of 0 leaves it where it was.
    			trace.data().addShiftToFirstSampleCoord(-floatShiftTime);	    					
			}

		}
		catch (Exception error) { ExceptionMonitor.add(error); Success = false; Reason = error.getMessage(); } 
	}

    /**
     * One output, the processed input ensemble itself.
     */
    public int     outputCount                ()                                 { return 1; }
	
    /**
     * True only once work() has stored an ensemble.
     */
    public boolean outputValid                (int outputIndex) throws Exception { if (outputIndex == 0) return (m_inputEnsemble != null); return false; }
    
	public String outputName                 (int outputIndex) throws Exception { if (outputIndex == 0) return "Default"; return "ERROR"; }
	public Ensemble output                   (int outputIndex) throws Exception { if (outputIndex == 0) return m_inputEnsemble; return null; }
}
