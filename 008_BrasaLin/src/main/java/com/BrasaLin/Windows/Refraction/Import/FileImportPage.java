package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Application.Environment;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.WizardSegySettings;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class FileImportPage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener
{
	protected WizardSegySettings wizardState;
	protected FileListPanel fileList = new FileListPanel(strings[0]);
	protected JLabel statusLabel = new JLabel(" ");
	protected double progress = 0.0;
	protected IPlugin plugin = PluginManager.singleton().currentPlugin();
	
	public FileImportPage(WizardSegySettings ws, IPlugin plug)
	{
		super(Direction.Vertical,3,null);
		try {
			wizardState = ws;
			plugin = plug;
			
			// layout
			addComponent(fileList,10);
			addComponent(statusLabel,0);
			
			// listeners
			fileList.getChangeNotifier().addListener(this);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public void cleanup()
	{
	}
	public void handleGenericObjectListener(Object s, Object args)
	{
		try {
			validatePage();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public GenericObjectListener getChangeListener()
	{
		return null;
	}
	
	protected void collectFiles()
	{
		RefractionProject[] rp = ImportState.getProjects();
		try {
			ArrayList<String> fileNames = new ArrayList<String>();
			for(String name : fileList.getFiles()) {
				if(rp != null) {
					return;
				}
				if(Environment.operatingSystem == Environment.OperatingSystem.OS_WINDOWS) {
					if(name.startsWith("") || name.startsWith("")) {
						name = ""+name;
					}
				}
				if (plugin.quickCheckFile(name)) {
					fileNames.add(name);
				} else {
					JOptionPane.showMessageDialog(null,name+strings[1]," ",
							javax.swing.JOptionPane.ERROR_MESSAGE);
				}
				if(rp != null) {
					break;
				}
			}
			fileList.setFiles(fileNames,false);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public boolean validatePage()
	{
		try {
			collectFiles();
			if(fileList.getFiles().size() <1) {
				statusLabel.setForeground(Color.red);
				statusLabel.setText(strings[2]);
				return false;
			} else {
				statusLabel.setForeground(Color.blue);
				statusLabel.setText(" ");
				return true;
			}
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
			return false;
		}
	}
	@Override
	public void saveState()
	{
		try {
			wizardState.extraNames = fileList.getFiles();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	@Override
	public void loadState()
	{
		try {
			validatePage();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	private static final String strings[];
	static {
		String[] decoded = new String[3];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\u000e';
		int pos = -1;
		while(true) {
			pos++;
			char[] chars = encoded.substring(pos,pos+chunkLength).toCharArray();
			for(int n=0;n<chars.length;n++) {
				int key;
				switch(n%7){case 0:key=52;break;case 1:key=10;break;case 2:key=14;break;case 3:key=66;break;case 4:key=116;break;case 5:key=79;break;default:key=125;break;};
				chars[n]=(char)(chars[n]^(115^key));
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
