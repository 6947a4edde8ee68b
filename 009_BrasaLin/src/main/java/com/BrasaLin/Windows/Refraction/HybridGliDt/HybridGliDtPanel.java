package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliDtAction;
import com.BrasaLin.Refraction.RefractionGeometry;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Shared.InputDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class HybridGliDtPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener  {
	protected ComboStringListWrapper folderCombo;
	protected JButton createButton;
	protected JButton startButton;
	protected JButton refreshButton;
	protected MapPanel mapPanel;
	protected ComboStringListWrapper layerCombo;
	protected JButton updateButton;
	protected JCheckBox labelsCheckBox;
	protected JCheckBox gridCheckBox;
	protected JButton loadButton;
	protected InfoPanel infoPanel;
	protected InputDialog inputDialog;
	
	public HybridGliDtPanel(){
		super(JSplitPane.HORIZONTAL_SPLIT);
		labelsCheckBox = new JCheckBox(STRINGS[18]);
		gridCheckBox = new JCheckBox(STRINGS[1]);
		infoPanel = new InfoPanel();
		
		try{
			setLeftComponent(createTabbedPane());
			setRightComponent(createMapPanel());
			refreshFolderList();
			
			com.BrasaLin.Refraction.RefractionProject project = com.BrasaLin.Refraction.RefractionProject.instance();
			folderCombo.setPreferredSelected(project.hybridGli().currentName());
			
			refreshLayerList();
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
	protected JComponent createTabbedPane(){
		try{
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(STRINGS[0], createControlPanel());
			tabs.addTab(STRINGS[23], infoPanel);
			return tabs;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); return null; }		
	}
	protected JComponent createControlPanel(){
		try{
			LinearLayoutWidget root = LinearLayoutWidget.vert(3, null);
			
			LinearLayoutWidget section = root.createVertical(0, STRINGS[20], 0);
			folderCombo = new ComboStringListWrapper();
			section.addComponent(folderCombo, 0);
			folderCombo.listener().addListener(this);
			startButton = section.createButton(STRINGS[15], this, 0);
			refreshButton = section.createButton(STRINGS[10], this, 0);
			createButton = section.createButton(STRINGS[6], this, 0);
						
			section = root.createVertical(0, STRINGS[4], 0);
			layerCombo = new ComboStringListWrapper();
			section.addHorzPair(new JLabel(STRINGS[13]), 0, layerCombo, 10);
			layerCombo.listener().addListener(this);
			updateButton = section.createButton(STRINGS[9], this, 0);	
			section.addHorzPair(labelsCheckBox, 10, gridCheckBox, 10);
			labelsCheckBox.addActionListener(this);
			gridCheckBox.addActionListener(this);
			loadButton = section.createButton(STRINGS[24], this, 0);
			labelsCheckBox.setSelected(true);
			gridCheckBox.setSelected(true);
			
			root.addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(root, -2, null, true);
			return root;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); return null; }		
	}
	
	protected JComponent createMapPanel(){
		try{
			mapPanel = new MapPanel(true);
			return mapPanel;
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); return null; }		
	}
	public void handleGenericObjectListener(Object sender, Object p3){
		try{
			String tag = null;
			if ((p3 != null) && (p3 instanceof String)){
				tag = (String)p3;
			}
			
			com.BrasaLin.Refraction.RefractionProject proj = com.BrasaLin.Refraction.RefractionProject.instance();
			com.BrasaLin.Refraction.HybridGLI.HybridGliModel data = proj.hybridGli();
			
			if (sender == folderCombo){
				data.select(folderCombo.getSelectedString(), -9999);
				refreshLayerList();
			}
			else if (sender == layerCombo){
				loadSelectedLayer();
			}
			else if (sender == data){
				if (tag != null){
					if (tag.equalsIgnoreCase(STRINGS[17])){
						refreshLayerList();
					}
				}
			}
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
	}
    public void actionPerformed(ActionEvent arg){
		try{
			SharedApplicationData.singleton().getComponentManager();
			
			if (arg.getSource() == labelsCheckBox){
				loadSelectedLayer();
			}
			else if (arg.getSource() == gridCheckBox){
				loadSelectedLayer();
			}
			else if (arg.getSource() == loadButton){
				loadSelectedLayer();
			}
			else if (arg.getSource() == updateButton){
				refreshLayerList();
			}
			else if (arg.getSource() == refreshButton){
				refreshFolderList();
				refreshLayerList();
			}
			else if (arg.getSource() == startButton){
				runAction();
			}
			else if (arg.getSource() == createButton){
				createEntry();
			}
		}
		catch(Exception ex){ ExceptionMonitor.add(ex); }
    }
    protected void applyLayerOptions(){
    	try{
    		if (labelsCheckBox.isSelected()){
    			com.BrasaLin.Math.Shape temp = RefractionGeometry.overlay(STRINGS[16], 3, Color.LIGHT_GRAY);
    			mapPanel.view().addShape(temp, -9999);
    		}
    		if (gridCheckBox.isSelected()){
    			com.BrasaLin.Math.Shape temp = RefractionGeometry.overlay(STRINGS[8], 3, Color.LIGHT_GRAY);
    			mapPanel.view().addShape(temp, -9999);
    		}
    	}
    	catch(Exception ex){ ExceptionMonitor.add(ex); }
    }
    protected void loadDefaultLayer(){
    	try{
    		mapPanel.view().clear();
			com.BrasaLin.Math.Shape temp = null;
			temp = RefractionGeometry.create(50, 50, STRINGS[2], true);
			if (temp != null){
				mapPanel.view().addShape(temp, 0);
			}
			
			applyLayerOptions();
			
			mapPanel.setTitle(layerCombo.getSelectedString());
			mapPanel.view().settings().setBase(MapView.Layer.Basemap);
			mapPanel.view().refresh();

    	}
    	catch(Exception ex){ ExceptionMonitor.add(ex); }
    }
    protected void loadSelectedLayer(){
    	try{
    		mapPanel.view().clear();
    		
			com.BrasaLin.Refraction.RefractionProject project = com.BrasaLin.Refraction.RefractionProject.instance();
			com.BrasaLin.Refraction.HybridGLI.HybridGliModel temp_data = project.hybridGli();
			com.BrasaLin.Math.Shape temp = null;
						
        	temp = temp_data.shape(layerCombo.getSelectedString());
			if (temp != null){
				mapPanel.view().addShape(temp, 0);
			}

			applyLayerOptions();
			
			mapPanel.setTitle(layerCombo.getSelectedString());
			mapPanel.view().settings().setBase(MapView.Layer.Basemap);
			mapPanel.view().refresh();

    	}
    	catch(Exception ex){ ExceptionMonitor.add(ex); }
    }
    protected void refreshLayerList(){
    	try{    		
			com.BrasaLin.Refraction.RefractionProject project = com.BrasaLin.Refraction.RefractionProject.instance();
			com.BrasaLin.Refraction.HybridGLI.HybridGliModel temp_data = project.hybridGli();

			layerCombo.setStringArray(temp_data.names());
    	}
    	catch(Exception ex){ ExceptionMonitor.add(ex); }
    }
    protected void refreshFolderList(){
    	try{
			String rootPath = com.BrasaLin.Refraction.RefractionProject.instance().rootPath();
			ArrayList<String> data = Tools_FileSystem.subdirectories(rootPath, false);
			folderCombo.setStringArray(data);
    	}
    	catch(Exception ex){ ExceptionMonitor.add(ex); }
    }
    protected void runAction(){
    	try{
    		HybridGliDtAction action = new HybridGliDtAction();
    		action.parameters.bool_put(STRINGS[14], false);
    		action.parameters.bool_put(STRINGS[21], false);
    		
			com.BrasaLin.Refraction.RefractionProject project = com.BrasaLin.Refraction.RefractionProject.instance();
			project.run(action);
    	}
    	catch(Exception ex){ ExceptionMonitor.add(ex); }
    }
    protected void createEntry(){
    	try{
    		if (inputDialog == null){
    			inputDialog = new InputDialog(null, STRINGS[7], STRINGS[11], STRINGS[5]);
    		}
    		inputDialog.showDialog();
    		
			String fieldName = inputDialog.text(0);
			double baseFreq = inputDialog.number(1, 3000, 500, 20000);
    		
    		if (fieldName == null){ return; }
    		if (fieldName.length() < 1){ return; }
    		fieldName = Tools_Strings.removeSpace(fieldName);
			if (fieldName.length() < 2){ return; }
			
    		com.BrasaLin.Refraction.RefractionProject proj = com.BrasaLin.Refraction.RefractionProject.instance();
			String serviceRoot = proj.rootPath();
			serviceRoot += fieldName;
			if (Tools_FileSystem.exists_path(serviceRoot)){
				JOptionPane.showMessageDialog(null, STRINGS[22], STRINGS[12], JOptionPane.ERROR_MESSAGE);
				return;
			}
			
    		proj.hybridGli().select(fieldName, baseFreq);
    		HybridGliDtAction action = new HybridGliDtAction();
    		action.parameters.bool_put(STRINGS[3], false);
    		action.parameters.bool_put(STRINGS[19], false);
    		
			proj.run(action);
    	}
    	catch(Exception ex){ ExceptionMonitor.add(ex); }
    }

	// START STRINGS_BLOCK
	private static final String[] STRINGS;
	static {
		String[] decoded = new String[25];
		int count = 0;
		String data = "";
		int length = "".length();
		char chunk = '\u0005';
		int pos = -1;
		outer: while (true) {
			int key = 122;
			pos++;
			String part = data.substring(pos, pos + chunk);
			int stage = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunk) < length) {
									chunk = data.charAt(pos);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunk) < length) {
									chunk = data.charAt(pos);
									continue outer;
								}
								data = "";
								length = "".length();
								chunk = '\u0007';
								pos = -1;
								break;
						}
						key = 37;
						pos++;
						part = data.substring(pos, pos + chunk);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 71;
							break;
						case 1:
							mask = 38;
							break;
						case 2:
							mask = 51;
							break;
						case 3:
							mask = 110;
							break;
						case 4:
							mask = 98;
							break;
						case 5:
							mask = 125;
							break;
						default:
							mask = 41;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	// END STRINGS_BLOCK
}
