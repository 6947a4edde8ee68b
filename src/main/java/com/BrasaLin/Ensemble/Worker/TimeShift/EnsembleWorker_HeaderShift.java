/*
 * Applies up to four header-driven time shifts to every trace of an ensemble, changing it in place
 * and passing it on as the single output. Each slot n has its own parameter keys, from Table0,
 * Column0, Scalar0 and On0 to the slot-3 set. Once the editor is built, each slot also has a tab
 * whose selector, scalar field and On box sit at index n of the widget lists. For every enabled
 * slot whose table and column exist in the ensemble's dictionary, work adds scalar times the
 * header value to each trace's first-sample coordinate, so shifts from several slots add up.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.TableColumnSelectorWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

//////////////////////////////////////////////////////////////////////////
// This worker shifts T0 by scaled header values, one per active tab
//////////////////////////////////////////////////////////////////////////

public class EnsembleWorker_HeaderShift extends EnsembleWorker_Base implements
		GenericObjectListener.Listener, ActionListener, Messenger.Listener {

	public EnsembleWorker_HeaderShift(){
		
		try{
			
			//	Set base class properties
	
			Abbreviation = "Header shift";
				
			ShortDescription = "Shift T0 using headers";
			
			WorkerType = "Shift T0";
	
			InteractiveFlowsOkay = true;
			
			// Fixes the slot count at four. editorWidget, requiresTraceTableColumns and work all
			// loop over these key lists, so this loop alone sets how many tabs and shifts there
			// are.
			for(int n = 0; n < 4; n++){
				
				m_tableKeyList.add("Table" + Integer.toString(n));
				
				m_columnKeyList.add("Column" + Integer.toString(n));
				
				m_scalarKeyList.add("Scalar" + Integer.toString(n));
				
				m_onKeyList.add("On" + Integer.toString(n));
			
			}
			
	    }
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override public String uniqueID(){
		
		return "EnsembleWorker_HeaderShift";
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////

	protected Ensemble m_inputEnsemble = null;
	
	/**
	 * Null until editorWidget runs, and it also signals that the three widget lists exist.
	 */
	protected JTabbedPane m_tabs;
	
	/**
	 * The widget lists are filled in slot order, so index n here and in the key lists refers to
	 * the same slot.
	 */
	protected ArrayList<TableColumnSelectorWidget> m_comboList;
	protected ArrayList<JCheckBox> m_checkList;
	protected ArrayList<JTextField> m_textList;
	
	protected ArrayList<String> m_tableKeyList = new ArrayList<String>();
	protected ArrayList<String> m_columnKeyList = new ArrayList<String>();
	protected ArrayList<String> m_scalarKeyList = new ArrayList<String>();
	protected ArrayList<String> m_onKeyList = new ArrayList<String>();
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is from the Messenger.Listener interface
	//////////////////////////////////////////////////////////////////////////
	
	public	void handleMessenger(Messenger.Message message, Object sender, Object data){
		
		try	{

			// Only column changes and project version changes trigger a reload; other messages are
			// ignored.
			if(message == Messenger.Message.ColumnsModified || message == Messenger.Message.ProjectVersionChanged ){
			
				reloadCombo();
			
			}
			
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
				
	}

	//////////////////////////////////////////////////////////////////////////
	//	This function is from the	GenericObjectListener.Listener interface
	//////////////////////////////////////////////////////////////////////////
	
	public void	handleGenericObjectListener(Object	sender,	Object	data){
		
		try	{
			
			RefractionStaticsProject.singleton();
			
			broadcast(this, "Modified");
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try	{
			
			// The event source is matched against each slot's box and field to find which slot
			// changed, and only that value is written.
			for(int n = 0; n < m_comboList.size(); n++){
			
				if(e.getSource() == m_checkList.get(n)){
				
					m_parameterTree.bool_put(m_onKeyList.get(n), m_checkList.get(n).isSelected());
				
				}
				
				// A text field sends its action when Enter is pressed, so typing alone does not
				// store the scalar.
				if(e.getSource() == m_textList.get(n)){
				
					// A scalar that does not parse as a number throws here, and the Modified
					// broadcast below is then skipped.
					m_parameterTree.double_put(m_scalarKeyList.get(n), Double.parseDouble(m_textList.get(n).getText()));
				
				}
				
			}
		
			broadcast(this, "Modified");

		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}		
		
	}

	//////////////////////////////////////////////////////////////////////////
	//	Copies the check box and scalar values into the parameter tree
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	void getParametersFromWidget(){
		
		try	{
			
			// Before the editor exists there are no widgets, and the stored values stay as they
			// are.
			if(m_tabs ==	null){
				
				return;
				
			}
			
			RefractionStaticsProject.singleton();
			
			// Only the On flags and scalars are copied here, not the table and column choices. A
			// scalar that fails to parse ends the loop at that slot and leaves later slots
			// unwritten.
			for(int n = 0; n < m_comboList.size(); n++){
				
				m_parameterTree.bool_put(m_onKeyList.get(n), m_checkList.get(n).isSelected());
				m_parameterTree.double_put(m_scalarKeyList.get(n), Double.parseDouble(m_textList.get(n).getText()));
			
			}

		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	boolean hasEditorWidget(){
		
		return true;
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	Returns the widget that	the user	can access.
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	JComponent editorWidget()	throws	Exception {
		

		try	{
			
			// Built once, and later calls return the same tab pane.
			if	(m_tabs	==	null)	{
					
				m_tabs = new JTabbedPane();
				
				m_checkList = new ArrayList<JCheckBox>();
				
				m_textList = new ArrayList<JTextField>();
				
				m_comboList = new ArrayList<TableColumnSelectorWidget>();
				
				for(int n = 0; n < m_tableKeyList.size(); n++){
				
					LinearLayoutWidget page = LinearLayoutWidget.vert(0, null);
					
					// Tabs are labelled from 1 while slot keys count from 0, so tab Hdr 1 uses
					// Table0 and Column0.
					m_tabs.addTab(String.format("Hdr %d", n+1), page);

					TableColumnSelectorWidget selWidget =	new	TableColumnSelectorWidget(null,0,m_parameterTree, this, m_tableKeyList.get(n), m_columnKeyList.get(n), "Shot", "Elevation");

					JCheckBox chk = new JCheckBox("On");
					chk.addActionListener(this);
					m_checkList.add(chk);
					
					// The initial text of 1.0 is replaced below by the stored scalar, whose
					// default is also 1.0.
					JTextField txt = new JTextField("1.0");
					txt.addActionListener(this);
					m_textList.add(txt);
					
					m_comboList.add(selWidget);
					
					selWidget.addSimple(2, new JLabel("Scalar:"), txt);
					selWidget.addSimple(3, new JLabel(" "), chk);
					
					page.addComponent(selWidget, 0);
					
					double scalar = m_parameterTree.double_get(m_scalarKeyList.get(n), 1.0);
					
					txt.setText(Double.toString(scalar));
					
					// Slots start disabled unless the tree says otherwise, so a fresh worker
					// shifts nothing.
					boolean on = m_parameterTree.bool_get(m_onKeyList.get(n), false);
					
					chk.setSelected(on);
					
					page.addStretch(10);
					
				}
				
				reloadCombo();
				
				Tools_FontChanger.changeSizeOfFont(m_tabs, -2, null, true);
				
				// This registration happens only once, when the editor is first built.
				Messenger.singleton().addListener(this);
					
			}
			
			return	m_tabs;
			
		}
		
		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
			throw	A;
			
		}
		
	}

	protected void reloadCombo(){
		
	}

	//////////////////////////////////////////////////////////////////////////
	//	Trace table columns are needed only when an active header
	//	comes from the Trace table
	//////////////////////////////////////////////////////////////////////////
	
	public boolean requiresTraceTableColumns(){
		
		try {
			
			for(int n = 0; n < m_tableKeyList.size(); n++) {
				
				// The default Unused never equals Trace, so a slot without a chosen table does not
				// count; any exception is logged and answered with false.
				String table = m_parameterTree.string_get(m_tableKeyList.get(n), "Unused");
				
				boolean on = m_parameterTree.bool_get(m_onKeyList.get(n), false);
				
				if(on && table.equalsIgnoreCase("Trace")) {
					
					return true;
					
				}
				
			}
			
			return false;
			
		}
		
		catch(Exception A) {
			
			ExceptionMonitor.add(A);
			
			return false;
			
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	//	This function is called to actually do the work of the worker
	//////////////////////////////////////////////////////////////////////////
	
	protected	void work(Ensemble input)	throws	Exception {
		
		try	{
			
			m_inputEnsemble = input;
			
			// When the editor is built, every scalar field is re-read, so values typed without
			// pressing Enter still apply; On flags are not re-read here. A field that does not
			// parse aborts the whole run.
			if(m_tabs != null) {
				
				for(int n = 0; n < m_scalarKeyList.size(); n++){
					
					m_parameterTree.double_put(m_scalarKeyList.get(n), Double.parseDouble(m_textList.get(n).getText()));
				
				}
				
			}

			
			for(int n = 0; n < m_tableKeyList.size(); n++){
			
				String table = m_parameterTree.string_get(m_tableKeyList.get(n), "Unused");
				
				String column = m_parameterTree.string_get(m_columnKeyList.get(n), "Unused");
				
				double scalar = m_parameterTree.double_get(m_scalarKeyList.get(n), 1.0);
				
				boolean on = m_parameterTree.bool_get(m_onKeyList.get(n), false);
				
				// A disabled slot, or one whose table and column are not in this ensemble's
				// dictionary, is skipped without error.
				if(on && m_inputEnsemble.dictionary().containsEntry(table, column)){
				
					int index = m_inputEnsemble.dictionary().getEntryIndex(table, column); 
				
					for(int k = 0; k < m_inputEnsemble.traceCount(); k++){
						
						EnsembleTrace trace = m_inputEnsemble.trace(k);
						
						// Example: scalar 0.5 and header value 40 give 20, and a second enabled
						// slot adds its own shift on top.
						double shift = scalar*trace.header().getDouble(index);
						
						trace.data().addShiftToFirstSampleCoord((float)shift);
					
					}
				
				}
			
			}
			
		}			

		catch(Exception	A){
			
			ExceptionMonitor.add(A);
			
			// Errors are reported through Success and Reason, and slots applied before the error
			// keep their shifts.
			Success	= false;
			
			Reason = A.getMessage();
			
		}
	
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	int outputCount(){
		
		// There is one output, the input ensemble after shifting.
		return 1;
		
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	boolean outputValid(int	i) throws	Exception {
		
		if(i == 0){
			
			// True once work has stored an ensemble.
			return m_inputEnsemble !=	null;
			
		}
		
		return false;
		
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public	String outputName(int	i) throws	Exception {
		
		if(i == 0){
			
			return "Default";
			
		}
		
		return "ERROR";
		
	}

	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public	Ensemble output(int	i) throws	Exception {

		if(i	==	0){
			
			return m_inputEnsemble;
			
		}
		
		return	null;
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////
	
	public void	reloadEditorWidgetFromParams(){
		
	}	

}
