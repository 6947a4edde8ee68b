/*
 * A modal dialog applies a chosen operation, flipping polarity or killing, to the traces of one
 * ensemble that are flagged SelectedUsingControlPoints. showDialog counts the selected traces and
 * those that are also visible, writes the counts into the label and blocks while the dialog is
 * shown. Choosing an entry in the list switches the card panel to the matching options. The OK
 * button dispatches to the chosen operation, which gathers TraceIndex header values through
 * getIndices and passes them to the project singleton. getIndices relies on the ensemble and
 * counts that showDialog stored, so showDialog must run first.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectedTraceOperationsDialog 
	extends JDialog
	implements ActionListener, ListSelectionListener
	{
	//---------------------------------------------------------------------------------------------
	// Constructors
	
	public SelectedTraceOperationsDialog()
		{
		// Any exception while building the layout is reported to ExceptionMonitor, and the dialog
		// is left only partly built.
		try
			{
			Container mainPanel = this.getContentPane();
			mainPanel.setLayout(new BorderLayout());
			
			// getIndices depends on this order: choice 0 means visible traces only and choice 1
			// means all selected traces.
			m_radio = new RadioPanel(LinearLayoutWidget.Direction.Vertical, " ", "Apply the selected operation only to the visible traces", "Apply the selected operation to all traces");
			
			LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			
			m_lbl.setForeground(Color.blue);
			middle.addComponent(m_lbl, 0);
			Tools_FontChanger.changeSizeOfFont(m_lbl,+2);
			
			middle.addComponent(m_radio, 0);
			
			// The two option strings serve as list entries, as card names and as the keys compared
			// in actionPerformed, so all three stay linked.
			DefaultListModel<String> model = new DefaultListModel<String>();
			model.addElement(m_optionFlipPolarity);
			model.addElement(m_optionKill);
			// Single selection means getSelectedValue names exactly one card.
			m_list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			m_list.getSelectionModel().addListSelectionListener(this);
			m_list.setModel(model);
			middle.addComponent(new JScrollPane(m_list),0);
			
			// fill the card-panel with options
			m_mainPanel.setLayout(m_cardLayout);
			m_mainPanel.add(createPolarityPanel(), m_optionFlipPolarity);
			m_mainPanel.add(new JPanel(), m_optionKill);
			// The cards must be added before this call, because selecting index 0 fires
			// valueChanged, which shows the polarity card.
			m_list.setSelectedIndex(0);
			middle.addComponent(m_mainPanel, 10);
			
			// bottom row
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			bottom.addStretch(10);
		
			// main elements
			getContentPane().add(middle, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);
					
			// With application modality, setVisible in showDialog does not return until the dialog
			// is disposed or hidden.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			// Grows the packed size by 100 pixels in each direction.
			setSize(getSize().width + 100, 100 + getSize().height);
			setTitle("Perform operation");
			setLocationRelativeTo(null);		
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);		
			}
		}

	/**
	 * Puts three grouped radio buttons in a titled panel and selects the per-trace choice by
	 * default. It returns null if building fails.
	 */
	protected JComponent createPolarityPanel()
		{
		try
			{
			LinearLayoutWidget p = LinearLayoutWidget.vert(3, "Polarity options");
			m_groupPol.add(m_radPolJustTraces);
			m_groupPol.add(m_radPolRecs);
			m_groupPol.add(m_radPolShots);
			p.addComponent(m_radPolJustTraces,0);
			p.addComponent(m_radPolRecs,0);
			p.addComponent(m_radPolShots,0);
			m_radPolJustTraces.setSelected(true);
			m_radPolRecs.setEnabled(false);
			m_radPolShots.setEnabled(false);
			p.addStretch(4);
			return p;
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);
			return null;		
			}
		}	
	
	//---------------------------------------------------------------------------------------------
	// Member functions
	
	public void showDialog(Ensemble ensemble)
		{
		try
			{
			// Resets the per-call state so that counts from a previous ensemble do not carry over.
			NumModified=0;
			m_ensemble=ensemble;
			// A non-negative result is treated as meaning the ensemble is of that kind; the value
			// is kept for the checks below.
			m_shotID = Tools_Ensemble.isShotEnsemble(ensemble);
			m_recID = Tools_Ensemble.isReceiverEnsemble(ensemble);
			m_numSelected=0;
			m_numVisible=0;
			// m_numVisible counts only traces that are both selected and visible, so it never
			// exceeds m_numSelected. For example, 10 selected traces of which 4 are visible give
			// 10 and 4, and these become the array sizes in getIndices.
			for(int k=0; k<m_ensemble.traceCount(); k++)
				{
				if(m_ensemble.trace(k).SelectedUsingControlPoints)
					{
					m_numSelected++;
					if(m_ensemble.trace(k).PlotData.Visible)
						m_numVisible++;
					}
				}
			String prefix = "";
			m_radPolRecs.setEnabled(false);
			m_radPolShots.setEnabled(false);
			// If both checks pass, the receiver prefix wins because it is assigned last.
			if(m_shotID>=0)
				{
				if(m_radPolShots.isSelected())
					m_radPolJustTraces.setSelected(true);
				m_radPolShots.setEnabled(false);
				prefix = "Shot ensemble, ";
				}
			if(m_recID>=0)
				{
				if(m_radPolRecs.isSelected())
					m_radPolJustTraces.setSelected(true);				
				m_radPolRecs.setEnabled(false);
				prefix = "Receiver ensemble, ";
				}
			String label = String.format("%s %d traces selected (%d visible)",prefix,m_numSelected,m_numVisible);
			m_lbl.setText(label);
			m_radPolRecs.setEnabled(false);
			m_radPolShots.setEnabled(false);
			// This blocks until OK, Cancel or close, because the dialog is modal.
			setVisible(true);
			requestFocus();
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);	
			}
		}
				
	/**
	 * Shows the card whose name equals the selected list string.
	 */
	public void valueChanged(ListSelectionEvent e)
		{
		try
			{
			// list selection has changed...show the specific card
			String method = m_list.getSelectedValue();
			m_cardLayout.show(m_mainPanel, method);
			}
		catch(Exception f)
			{
			ExceptionMonitor.add(f);
			}
		}
				
	/**
	 * getIndices(true) also marks the traces killed in the ensemble itself before the project is
	 * told to kill them.
	 */
	protected void kill()
		{
		try
			{
			long[] indices = getIndices(true);
			if(indices==null)
				return;
			RefractionStaticsProject.singleton().killTraces(indices);
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);	
			}		
		}
	
	
	/**
	 * Returns the TraceIndex header value of each selected trace, or of only the visible ones when
	 * radio choice 0 is set. It returns null if the dictionary has no TraceIndex entry or if
	 * anything throws. It also records each trace's ensemble position in ModifiedIndex. When kill
	 * is true and a Killed header exists, each collected trace gets TraceKilled and a 1 in that
	 * header.
	 */
	protected long[] getIndices(boolean kill)
		{
		try
			{
			NumModified=0;
			// The buffer grows with 200 spare slots. For example, 1500 traces with the default
			// 1000 slots gives a new array of 1700.
			if(ModifiedIndex.length<m_ensemble.traceCount())
				ModifiedIndex = new int[m_ensemble.traceCount()+200];
			long[] indices = null;
			int n=0;
			if(!m_ensemble.dictionary().containsEntry("Trace", "TraceIndex"))
				return null;
			int headerIndex = m_ensemble.dictionary().getEntryIndex("Trace", "TraceIndex");
			// -9999 means no Killed header will be written; the code tests for it with >=0.
			int indexKilled = -9999;
			if(kill && m_ensemble.dictionary().containsEntry("Trace", "Killed"))
				indexKilled = m_ensemble.dictionary().getEntryIndex("Trace", "Killed");
			if(m_radio.getSelectedIndex()==0)
				{
				// The size comes from the count made in showDialog, so selection and visibility
				// must not change between showDialog and OK.
				indices = new long[m_numVisible];
				for(int k=0; k<m_ensemble.traceCount(); k++)
					{
					if(m_ensemble.trace(k).SelectedUsingControlPoints)
						{
						if(m_ensemble.trace(k).PlotData.Visible)
							{
							indices[n]=m_ensemble.trace(k).header().getLong(headerIndex);
							ModifiedIndex[NumModified]=k;
							NumModified++;
							n++;
							if(indexKilled>=0)
								{
								m_ensemble.trace(k).TraceKilled=true;
								m_ensemble.trace(k).header().putInt(indexKilled,1);
								}
							}
						}
					}	
				}
			else
				{
				indices = new long[m_numSelected];
				for(int k=0; k<m_ensemble.traceCount(); k++)
					{
					if(m_ensemble.trace(k).SelectedUsingControlPoints)
						{
						indices[n]=m_ensemble.trace(k).header().getLong(headerIndex);
						ModifiedIndex[NumModified]=k;
						NumModified++;
						n++;
						if(indexKilled>=0)
							{
							m_ensemble.trace(k).TraceKilled=true;
							m_ensemble.trace(k).header().putInt(indexKilled,1);
							}
						}
					}	
				}
			return indices;
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);	
			return null;
			}		
		}

	/**
	 * Sends the collected TraceIndex values to the project's polarity flip without changing kill
	 * flags.
	 */
	protected void flipPolarity_Traces()
		{
		try
			{
			long[] indices = getIndices(false);
			if(indices==null)
				return;
			RefractionStaticsProject.singleton().flipTracePolarity(indices);
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);	
			}		
		}

	protected void flipPolarity_Shots()
		{
		try
			{
			long[] indices = getIndices(false);
			if(indices==null)
				return;
			}
		catch(Exception e)
			{
			ExceptionMonitor.add(e);	
			}		
		}

	protected void flipPolarity_Recs()
		{
		}
		
	//---------------------------------------------------------------------------------------------
	// Overridden ActionListener methods
	
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			// perform the selected operation
			if(e.getSource() == m_btnOK)
				{
				// Each operation is checked separately, and the dialog is disposed after OK
				// whatever was chosen.
				String method = m_list.getSelectedValue();
				if(method.equalsIgnoreCase(m_optionFlipPolarity))
					{
					if(m_radPolJustTraces.isSelected())
						flipPolarity_Traces();
					if(m_radPolRecs.isSelected())
						flipPolarity_Recs();
					if(m_radPolShots.isSelected())
						flipPolarity_Shots();				
					}
				if(method.equalsIgnoreCase(m_optionKill))
					kill();
				// Disposing ends the modal wait in showDialog.
				dispose();
				}
			
			// cancel
			if (e.getSource() == m_btnCancel) {dispose(); }
			
		
			}
		catch(Exception f)
			{
			ExceptionMonitor.add(f);
			}
		}	
	
	//---------------------------------------------------------------------------------------------
	// Public data
	
	public int NumModified=0;
	/**
	 * Holds the ensemble positions of the traces handled by the last getIndices call. Only the
	 * first NumModified entries are current.
	 */
	public int[] ModifiedIndex = new int[1000];
	
	
	//---------------------------------------------------------------------------------------------
	// PROTECTED METHODS/DATA

	protected int			m_recID;
	protected int			m_shotID;
	protected int			m_numSelected;
	protected int			m_numVisible;
	protected Ensemble		m_ensemble;
	protected JList<String> m_list = new JList<String>();
	protected JButton 		m_btnOK = new JButton("Perform operation");
	protected JButton 		m_btnCancel = new JButton("Cancel");
	protected JLabel 		m_lbl = new JLabel("",SwingConstants.CENTER);
	protected RadioPanel	m_radio;
	/**
	 * These strings are also the CardLayout keys, so changing one changes both the list text and
	 * the lookup.
	 */
	protected String		m_optionFlipPolarity = "Flip the polarity";
	protected String		m_optionKill = "Kill";
	protected JPanel		m_mainPanel = new JPanel();
	protected CardLayout	m_cardLayout = new CardLayout();
	protected JRadioButton	m_radPolJustTraces = new JRadioButton("Flip the polarity of the traces");
	protected JRadioButton	m_radPolRecs = new JRadioButton("Flip the polarity of receivers");
	protected JRadioButton	m_radPolShots = new JRadioButton("Flip the polarity of the shots");
	protected ButtonGroup	m_groupPol = new ButtonGroup();
	}
