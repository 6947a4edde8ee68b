/*
 * Lists the files of the survey opened on the previous page and lets the user select some of them.
 * Each selection is turned into a trace-header XML string, which is opened once to check that it
 * reads and is not too long before it is stored in EchosImportState.extraNames. loadState hands
 * the state's survey to the list and validates. After that, every property change from the list
 * runs validatePage again, so extraNames follows the current selection. saveState records only the
 * raw selected indices.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.TraceXmlCodec;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Seismic.Echos.Reporter;
import com.BrasaLin.Windows.Echos.EchoSurveyList;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JLabel;

public class EchoSurveyPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener, PropertyChangeListener
{
	protected EchoSurveyList surveyList;
	protected EchosImportState state;
	protected JLabel messageLabel;	
	
	public EchoSurveyPage(EchosImportState s)
	{
		super(Direction.Vertical,3,null);
		try {
			state = s;
			surveyList = new EchoSurveyList();
			messageLabel = new JLabel("");
			messageLabel.setForeground(Color.RED);
			surveyList = new EchoSurveyList();
			
			addComponent(surveyList,0);
			addComponent(messageLabel,10);
			
			// Property changes from the list are the page's only trigger for revalidation, through
			// propertyChange.
			surveyList.addPropertyChangeListener(this);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public void saveState()
	{
		try {
			int[] selection = surveyList.getSelectedIndices();
			state.selectedIndices = selection;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public void loadState()
	{
		try {
			String name = state.surveyName;
			String dir = state.surveyDirectory;
			int start = state.surveyIndex;
			// The survey must be set before validating, because validation reads file names, trace
			// counts and file indices from the list.
			surveyList.setSurvey(state.survey);
			validatePage();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public boolean validatePage()
	{
		int[] shared = EchosImportState.getSharedIndices();
		try {
			int[] selindices = surveyList.getSelectedIndices();
			// A null selection and an empty selection show different messages (strings[4] and
			// strings[0]), and both block the page.
			if(selindices == null) {
				messageLabel.setText(strings[4]);
				return false;
			}
			if(selindices.length == 0) {
				messageLabel.setText(strings[0]);
				return false;
			}
			if(state.extraNames == null)
				state.extraNames = new ArrayList<String>();
			// extraNames is reused and cleared on every validation. If a later file fails, only
			// the entries added before the failure remain.
			state.extraNames.clear();
			// The limit is Integer.MAX_VALUE held as a long, so the comparison with traceLen
			// cannot overflow. For example, a length of 2,147,483,648 is rejected and
			// 2,147,483,647 is accepted.
			long maxSize = Integer.MAX_VALUE;
			for(int index : selindices) {
				String fname = surveyList.getFileName(index);
				long nt = surveyList.getTraceCount(index);
				int index2 = surveyList.getFileIndex(index);
				// The header XML identifies one file by its trace count, file name, list file
				// index, and the survey directory, name and index. It serves both as the loader
				// input and as the stored extraNames entry.
				String xml = TraceXmlCodec.createHeaderXml(nt,fname,state.surveyDirectory,state.surveyName,index2,state.surveyIndex);
				
				// activeSurvey is overwritten on each pass, so after the loop it holds the gather
				// of the last selected file.
				state.activeSurvey = TraceXmlCodec.loadTraceFromXml(xml,new Reporter(strings[5],true));
				boolean valid = state.activeSurvey.getReader().open();
				// When shared indices are set, the method returns whether the first selected file
				// opened, before anything is added to extraNames.
				if(shared != null)
					return valid;
				if(!valid) {
					state.activeSurvey.getReader().close();
					// The reader is closed first. The catch then puts this message and the XML
					// into the red label.
					throw new Exception(strings[2]+xml);
				}
				
				// The length must be read while the reader is still open, before the close on the
				// next line.
				long traceLen = state.activeSurvey.getReader().getLength();
				state.activeSurvey.getReader().close();
				if(traceLen > maxSize) {
					throw new Exception(strings[3]+Long.toString(traceLen)+strings[1]+Long.toString(maxSize));
				}
				
				state.extraNames.add(xml);
				if(shared != null)
					break;
			}
			messageLabel.setText("");
			return true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// Any failure, including the open and length checks above, is shown in the label. If
			// no shared projects are registered, shared indices are also set to a new four-element
			// array, which sends later validations through the early return inside the loop.
			messageLabel.setText(ex.getMessage());
			if(RefractionProject.getSharedProjects()==null)
				EchosImportState.setSharedIndices(new int[4]);
			return false;
		}
	}
	@Override
	public void cleanup()
	{
		
	}
	@Override
	public GenericObjectListener getChangeListener()
	{
		return null;
	}
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
			handleGenericObjectListener(null,null);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	public void handleGenericObjectListener(Object s, Object args)
	{

	}
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		try {
			validatePage();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	/**
	 * Message table for validatePage. It is filled from two encoded sources in turn, each XORed
	 * with its own base key combined with a seven-value cycle.
	 */
	private static final String strings[];
	static {
		String[] decoded = new String[6];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u0014';
		int pos = -1;
		int key = 2;
		boolean secondPart = false;
		while(true) {
			pos++;
			char[] chars = encoded.substring(pos,pos+chunkLength).toCharArray();
			for(int n=0;n<chars.length;n++) {
				int m;
				switch(n%7) {
				case 0:m=16;break;
				case 1:m=72;break;
				case 2:m=117;break;
				case 3:m=68;break;
				case 4:m=53;break;
				case 5:m=62;break;
				default:m=114;break;
				};
				chars[n]=(char)(chars[n]^(key^m));
			}
			decoded[count++]=new String(chars).intern();
			if((pos+=chunkLength) < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if(secondPart)
				break;
			// the remaining entries come from a second table with another key
			encoded = "";
			length = encoded.length();
			chunkLength = '\u0014';
			pos = -1;
			key = 60;
			secondPart = true;
		}
		strings = decoded;
	}
}
