/*
 * Lets the user pick an echo survey by name and directory and confirms it exists under the main
 * echo directory. On save, it copies the pick into the shared EchosImportState and opens the
 * survey only when the pick changed. validatePage clears the red message label, rejects an empty
 * name or directory, and then asks XtParadigmSurvey whether the combined name exists. saveState
 * also drops any earlier file selection, so the next page starts from an empty selection on the
 * newly opened survey.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardEchos;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Echos.EchosPaths;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Echos.EchoSurveySelector;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class EchoSurveyNamePage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener {
	protected EchoSurveySelector nameInput;
	protected EchosImportState state;
	protected JLabel messageLabel;	
	
	public EchoSurveyNamePage(EchosImportState s)
	{
		super(Direction.Vertical,3,null);
		try {
			state = s;
			nameInput = new EchoSurveySelector();
			messageLabel = new JLabel();
			
			addComponent(nameInput,0);
			addComponent(messageLabel,0);
			messageLabel.setForeground(Color.red);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	@Override
	public void saveState()
	{
		try {
			// A reload is needed when the name, directory or index differs from what the state
			// holds, or when no survey has been opened yet. On a first visit survey is still null,
			// so a survey is opened even if the selector happens to match the state's defaults of
			// an empty name and index -1.
			boolean doLoad = false;
			if(!state.surveyName.equals(nameInput.getSurveyName()))
				doLoad = true;
			if(!state.surveyDirectory.equals(nameInput.getSurveyDirectory()))
				doLoad=true;
			if(state.surveyIndex != nameInput.getSurveyIndex())
				doLoad=true;
			if(state.survey == null)
				doLoad=true;
			if(doLoad)
			{
				state.surveyName = nameInput.getSurveyName();
				state.surveyDirectory = nameInput.getSurveyDirectory();
				state.surveyIndex = nameInput.getSurveyIndex();
				// openSurvey's result replaces any survey opened on an earlier visit. The name,
				// directory and index assigned just above are its inputs, so they must be set
				// first.
				state.survey = EchosLibrary.openSurvey(state.surveyName, state.surveyDirectory, state.surveyIndex);
				
				// reset the selection for the newly opened survey
				state.selectedIndices = null;
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public void loadState()
	{
		// Only clears the message. The selector is not refilled from the state's saved name,
		// directory or index.
		messageLabel.setText("");
	}
	@Override
	public boolean validatePage()
	{
		try {
			messageLabel.setText("");
			String name = nameInput.getSurveyName();
			String dir = nameInput.getSurveyDirectory();
			// Both fields must be non-empty before the existence check runs. Either one empty
			// shows strings[1] and blocks the page.
			if(name.length()==0||dir.length()==0) {
				messageLabel.setText(strings[1]);
				return false;
			}
			String maindir = EchosPaths.getMainDirectory();
			// fullname is built from the name followed by the directory. The same value is checked
			// against maindir and shown in the error text.
			String fullname = name+""+dir;
			if(!XtParadigmSurvey.exists(fullname,maindir)) {
				messageLabel.setText(strings[0]+fullname+strings[2]+maindir+"");
				return false;
			}
			return true;
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return true;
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
			// handleGenericObjectListener has an empty body, so action events currently leave the
			// page unchanged.
			handleGenericObjectListener(null,null);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	public void handleGenericObjectListener(Object s, Object args)
	{

	}
	/**
	 * Message table indexed by validatePage. Each run of characters is XORed with a key that
	 * cycles through seven values, and the character right after a run gives the next run's
	 * length.
	 */
	private static final String strings[];
	static {
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\b';
		int pos = -1;
		while(true) {
			pos++;
			char[] chars = encoded.substring(pos,pos+chunkLength).toCharArray();
			for(int n=0;n<chars.length;n++) {
				int m;
				switch(n%7) {
				case 0:m=126;break;
				case 1:m=93;break;
				case 2:m=51;break;
				case 3:m=110;break;
				case 4:m=20;break;
				case 5:m=34;break;
				default:m=107;break;
				};
				chars[n]=(char)(chars[n]^(3^m));
			}
			decoded[count++]=new String(chars).intern();
			if((pos+=chunkLength) < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			break;
		}
		strings = decoded;
	}
}
