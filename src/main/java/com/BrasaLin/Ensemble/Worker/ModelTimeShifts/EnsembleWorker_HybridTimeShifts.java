/*
 * Applies shifts from the project's hybrid GLI data to an ensemble. Four switches pick the terms
 * that go in: refractor travel time, delay times, residual terms and the uphole correction. work()
 * reads the switches from the parameter tree and passes them with the ensemble to
 * HybridGliData.applyShifts, then hands the same ensemble on as output(0). The editor's checkboxes
 * write the switches back to the tree and broadcast "Modified" on each click.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.HybridGLI.HybridGliData;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

// ============================================================================================================
public class EnsembleWorker_HybridTimeShifts extends EnsembleWorker_Base  implements IParameterWidgetListener, ActionListener
{
	/**
	 * Set by work(); output(0) returns this same object.
	 */
	protected Ensemble    m_inputEnsemble = null;
	protected float[]     m_tempArray     = null;
	
	protected LinearLayoutWidget  m_mainWidget;

	/**
	 * Each checkbox stands for one parameter key and is created only in editorWidget(), so all
	 * four are null until then.
	 */
	protected JCheckBox      m_velCheck;
	protected JCheckBox      m_dtCheck;
	protected JCheckBox      m_residualCheck;
	protected JCheckBox      m_upCheck;

	// ---------------------------------------------------------------------------------------------------------
	public EnsembleWorker_HybridTimeShifts()
	{	try                          
		{ 	Abbreviation					   = "DT"; 
			// Descriptor fields of the base worker: a loaded refraction statics project is
			// required.
			ShortDescription                   = "Apply hybrid GLI model shifts";
			WorkerType                         = "Model/analysis time shifts";
			InteractiveFlowsOkay               = true;
			RequiresRefractionStaticsProject   = true;
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 
	}
		
	// ---------------------------------------------------------------------------------------------------------
	public String uniqueID() { return "EnsembleWorker_HybridTimeShifts"; }

	// ---------------------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{	try
		{	getParametersFromWidget();
			// Every checkbox click copies all four states into the tree and then broadcasts
			// "Modified".
			broadcast(this, "Modified");
		}
		catch (Exception error) { ExceptionMonitor.add(error); }
	}
		
	public void handleParameterWidgetChanged(Object sender) {}
	
	// ---------------------------------------------------------------------------------------------------------	
	public void getParametersFromWidget() 
	{	try                          
		{ 	if (m_mainWidget == null) return;

			// These keys must match those read in editorWidget() and work(); the residual key is
			// "ApplyResidual" in all three places.
			m_parameterTree.bool_put("ApplyVelocities", m_velCheck.isSelected());
			m_parameterTree.bool_put("ApplyResidual", m_residualCheck.isSelected());
			m_parameterTree.bool_put("ApplyDelayTimes", m_dtCheck.isSelected());
			m_parameterTree.bool_put("ApplyUphole", m_upCheck.isSelected());
		}
		catch (Exception error) { ExceptionMonitor.add(error); } 
	}
		
	// ---------------------------------------------------------------------------------------------------------
	public boolean   hasEditorWidget() { return true; }

	// ---------------------------------------------------------------------------------------------------------
	public JComponent editorWidget() throws Exception 
	{ try 
		{
			if (m_mainWidget == null)
			{	m_mainWidget  = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// Informational labels only; they hold no parameter state.
				String s = "<HTML>Traces not assigned to a branch will be given interpolated values</HTML>"; 
				JLabel lbl = new JLabel(s);
				m_mainWidget.addComponent(lbl, 0);
				
				m_mainWidget.createGapLabel(15);
				
				s = "<HTML><font color=\"red\">If no traces in the selected group are assigned to a branch then no shifts will be applied. </font></HTML>"; 
				lbl = new JLabel(s);
				m_mainWidget.addComponent(lbl, 0);
				
				m_mainWidget.createGapLabel(15);
				
				// Defaults of true match those in work(), so unset parameters show as checked and
				// are also applied.
				boolean applyDelayTimes = m_parameterTree.bool_get("ApplyDelayTimes", true);
				boolean applyResiduals  = m_parameterTree.bool_get("ApplyResidual", true);
				boolean applyVelocities = m_parameterTree.bool_get("ApplyVelocities", true);
				boolean applyUphole     = m_parameterTree.bool_get("ApplyUphole", true);

				m_velCheck      = new JCheckBox("Apply refractor travel time");				
				m_dtCheck       = new JCheckBox("Apply computed \"delay times\"");
				m_residualCheck = new JCheckBox("Apply residual (high frequency) terms");
				m_upCheck       = new JCheckBox("Apply uphole correction term");

				m_velCheck.setSelected(applyVelocities);
				m_dtCheck.setSelected(applyDelayTimes);		
				m_upCheck.setSelected(applyUphole);					
				m_residualCheck.setSelected(applyResiduals);
				
				m_mainWidget.addComponent(m_velCheck, 0);				
				m_mainWidget.addComponent(m_dtCheck, 0);
				m_mainWidget.addComponent(m_residualCheck, 0);
				m_mainWidget.addComponent(m_upCheck, 0);
			
				// All four checkboxes report to actionPerformed, which rereads every box rather
				// than just the one clicked.
				m_velCheck.addActionListener(this);
				m_dtCheck.addActionListener(this);
				m_upCheck.addActionListener(this);
				m_residualCheck.addActionListener(this);
				
				m_mainWidget.addStretch(10);
			}
			
			return m_mainWidget;
		} catch (Exception error) { ExceptionMonitor.add(error); throw error; }	
	}
    // ---------------------------------------------------------------------------------------------------------
	public void reloadEditorWidgetFromParams() 
	{
	}
	
	// ---------------------------------------------------------------------------------------------------------
	protected void work(Ensemble ensemble) throws Exception 
	{ 	try         
		{ 																												
			// Stored first, so output(0) hands the ensemble on even if the project is invalid;
			// empty ensembles are not filtered here.
			m_inputEnsemble = ensemble;
						
			// Without a valid project the ensemble passes through with no shifts and Success
			// untouched.
			if (!RefractionStaticsProject.singleton().valid()) return;
			
			boolean applyDelayTimes = m_parameterTree.bool_get("ApplyDelayTimes", true);
			boolean applyVelocities = m_parameterTree.bool_get("ApplyVelocities", true);
			boolean applyUphole     = m_parameterTree.bool_get("ApplyUphole", true);
			boolean applyResiduals  = m_parameterTree.bool_get("ApplyResidual", true);
		
			
			HybridGliData hybrid = RefractionStaticsProject.singleton().hybridGliData();
			
			// The argument order is delay times, velocities, uphole, residuals, which differs from
			// the checkbox order; keep it matching the applyShifts parameter order when editing.
			hybrid.applyShifts(ensemble, applyDelayTimes, applyVelocities, applyUphole, applyResiduals );
			
		}
		catch (Exception error) { ExceptionMonitor.add(error); Success = false; Reason = error.getMessage(); } 
	}

    /**
     * One output, the input ensemble itself.
     */
    public int     outputCount                ()                                 { return 1; }
	
    public boolean outputValid                (int outputIndex) throws Exception { if (outputIndex == 0) return (m_inputEnsemble != null); return false; }
    
	public String outputName                 (int outputIndex) throws Exception { if (outputIndex == 0) return "Default"; return "ERROR"; }
	public Ensemble output                   (int outputIndex) throws Exception { if (outputIndex == 0) return m_inputEnsemble; return null; }

}
