/*
 * Provides a Swing split pane for browsing and launching hybrid GLI projects, with tabbed controls
 * on the left and a Canvas2D map on the right. Choosing a folder sets it on the shared
 * HybridGliModel and refills the basemap list. Choosing a basemap, ticking an overlay box or
 * pressing apply clears the canvas and rebuilds it from the model's grid plus the optional
 * overlays. Run and create each build a HybridGliAction with two boolean parameters and pass it to
 * RefractionModel. All visible text comes from a static string table filled at class load, and
 * every exception is routed to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliAction;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.HybridGLI.HybridGliModel;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Canvas2D;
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

@SuppressWarnings({ "serial", "unchecked", "unchecked", "unchecked" })
public class HybridGliSettingsPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener {

	// Holds the subdirectory names of the GLI directory; selecting one is reported through its
	// listener to handleGenericObjectListener.
	protected ComboStringListWrapper folderCombo;
	protected JButton createButton;
	protected JButton runButton;
	protected JButton refreshButton;
	
	protected Canvas2D mapPanel;
	// Holds the names returned by the model's getBasemapNames; a selection triggers
	// loadSelectedMap.
	protected ComboStringListWrapper basemapCombo;
	protected JButton addButton;
	// Field initializers run after the static block, so the string table is already filled when
	// these boxes are labelled.
	protected JCheckBox firstLayerCheckBox = new JCheckBox(strings[9]);
	protected JCheckBox secondLayerCheckBox = new JCheckBox(strings[2]);
	protected JButton applyButton;
	
	// Built during field initialization, before the constructor body runs, so createTabs can add
	// it as the second tab.
	protected SettingsPanel settingsPanel = new SettingsPanel();
	
	// Created on the first createProject call and reused afterwards.
	protected InputDialog nameDialog;
	
	public HybridGliSettingsPane() {
		super(HORIZONTAL_SPLIT);
		
		try {
			// create gui
			
			setLeftComponent(createTabs());
			// The canvas must exist before the combos are filled, because loadSelectedMap, which
			// the combo listeners can reach, dereferences mapPanel.
			setRightComponent(createMapPanel());
			
			// The folder list is filled before the model's current folder is preselected, since
			// setPreferredSelected can only match an entry that is already listed.
			refreshFolderList();
			RefractionModel m = RefractionModel.singleton();
			HybridGliModel model = m.getHybridGliModel();
			folderCombo.setPreferredSelected(model.getFolderName());
			refreshBasemapList();
		}
		catch (Exception e) {ExceptionMonitor.add(e);}		
	}
	
	protected JComponent createTabs() {
		try {
			JTabbedPane p = new JTabbedPane();
			
			p.addTab(strings[22], createControlPanel());
			p.addTab(strings[13], settingsPanel);
			
			return p;
		}
		catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	
	protected JComponent createControlPanel() {
		try {
			LinearLayoutWidget v = LinearLayoutWidget.vert(3, null);
			
			LinearLayoutWidget w = v.createVertical(0, strings[4], 0);
				folderCombo = new ComboStringListWrapper();
				w.addComponent(folderCombo, 0);
				folderCombo.listener().addListener(this);
				
				runButton = w.createButton(strings[16], this, 0);
				refreshButton = w.createButton(strings[6], this, 0);
				createButton = w.createButton(strings[21], this, 0);
				
			w = v.createVertical(0, strings[10], 0);
				basemapCombo = new ComboStringListWrapper();
				w.addHorzPair(new JLabel(strings[7]), 0, basemapCombo, 10);
				basemapCombo.listener().addListener(this);
				
				addButton = w.createButton(strings[14], this, 0);
				
				w.addHorzPair(firstLayerCheckBox, 10, secondLayerCheckBox, 10);
				firstLayerCheckBox.addActionListener(this);
				secondLayerCheckBox.addActionListener(this);
				
				applyButton = w.createButton(strings[15], this, 0);
			
				firstLayerCheckBox.setSelected(true);
				secondLayerCheckBox.setSelected(true);
			
			v.addStretch(10);
		
			Tools_FontChanger.changeSizeOfFont(v, -2, null, true);
		
			return v;
		}
		catch (Exception e) {ExceptionMonitor.add(e); return null;}
	}
	
	protected JComponent createMapPanel() {
		try {
			mapPanel = new Canvas2D(true);
			
			return mapPanel;
		}
		catch (Exception e) {ExceptionMonitor.add(e); return null;}		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public void handleGenericObjectListener(Object source, Object o) {try {
		// s is non-null only when the event payload is a String; other payloads leave it null so
		// the model branch ignores them.
		String s; if ((o != null) && (o instanceof String)) s = (String) o; else s = null;
		
		HybridGliModel model = RefractionModel.singleton().getHybridGliModel();
		
		if (source == folderCombo) {
			// auto refresh basemap list
			model.setFolder(folderCombo.getSelectedString(), -9999.0);
			refreshBasemapList();
		}
		else if (source == basemapCombo) {
			// load map
			loadSelectedMap();
		}
		else if (source == model)
			if ((s != null) && s.equalsIgnoreCase(strings[17]))
				refreshBasemapList();
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }

	///////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override public void actionPerformed(ActionEvent arg0) {try {
		SharedApplicationData.singleton().getComponentManager();
		
		// The checkboxes and the apply button all reload the whole map, because loadSelectedMap
		// clears every layer and re-adds only the overlays that are ticked; unticking a box
		// removes that overlay this way.
		if ((arg0.getSource() == firstLayerCheckBox) ||
			(arg0.getSource() == secondLayerCheckBox) ||
			(arg0.getSource() == applyButton)
			)
			loadSelectedMap();
		else if (arg0.getSource() == addButton)
			refreshBasemapList();
		else if (arg0.getSource() == refreshButton) {
			refreshFolderList();
			refreshBasemapList();
		}
		else if (arg0.getSource() == runButton)
			launchProject();
		else if (arg0.getSource() == createButton)
			createProject();
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	protected void updateLayers() {try {
		// Fresh overlay layers are created on each call, so callers clear the plot first to avoid
		// stacking duplicate overlays.
		if (firstLayerCheckBox.isSelected())
			mapPanel.getPlot().addLayer(ContextRegistry.createOverlay(strings[24], 3, Color.LIGHT_GRAY), -9999);
		
		if (secondLayerCheckBox.isSelected())
			mapPanel.getPlot().addLayer(ContextRegistry.createOverlay(strings[8], 3, Color.LIGHT_GRAY), -9999);
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	// Builds the map like loadSelectedMap, but takes its grid from ContextRegistry.createGrid
	// instead of the model.
	protected void loadDefaultMap() {try {
		mapPanel.getPlot().clearLayers();
		
		InterpolationGrid vd = ContextRegistry.createGrid(50.0, 50.0, strings[0], true);
		
		if (vd != null)
			mapPanel.getPlot().addLayer(vd, 0);
		
		updateLayers();
		
		mapPanel.setBasemap(basemapCombo.getSelectedString());

		// make sure basemap at front
		mapPanel.getPlot().getLayerOrder().bringToFront(RenderMode.PlotLayerType.Basemap);
		
		mapPanel.getPlot().refresh();
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	protected void loadSelectedMap() {try {
		mapPanel.getPlot().clearLayers();
		
		RefractionModel m = RefractionModel.singleton();
		HybridGliModel model = m.getHybridGliModel();
		
		// A null grid, when the model has nothing for the selected name, leaves only overlays and
		// basemap on the canvas.
		InterpolationGrid vd = model.loadBasemap(basemapCombo.getSelectedString());
		
		if (vd != null)
			mapPanel.getPlot().addLayer(vd, 0);
		
		updateLayers();
		
		mapPanel.setBasemap(basemapCombo.getSelectedString());

		// make sure basemap at front
		mapPanel.getPlot().getLayerOrder().bringToFront(RenderMode.PlotLayerType.Basemap);
		
		mapPanel.getPlot().refresh();
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Populates the basemap list.
	 */
	protected void refreshBasemapList() {try {
		RefractionModel m = RefractionModel.singleton();
		HybridGliModel model = m.getHybridGliModel();
		basemapCombo.setStringArray(model.getBasemapNames());
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	/**
	 * Updates the GLI folders list.
	 */
	protected void refreshFolderList() {try {
		RefractionModel m = RefractionModel.singleton();		
		String g = m.getGliDirectory();
		// Only subdirectories of the configured GLI directory become project folders; files in it
		// are not listed.
		ArrayList<String> a = Tools_FileSystem.subdirectories(g, false);
		folderCombo.setStringArray(a);
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	protected void launchProject() {try {
		HybridGliAction action = new HybridGliAction();
		// Runs the project with two boolean parameters set to false; these keys differ from the
		// pair createProject sets.
		action.params.bool_put(strings[18], false);
		action.params.bool_put(strings[12], false);
		RefractionModel.singleton().runAction(action);
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	protected void createProject() {try {
		// The dialog is built once and shown again on later calls.
		if (nameDialog == null)
			nameDialog = new InputDialog(null, strings[23], strings[1], strings[20]);
		
		nameDialog.showDialog();
		
		String path = nameDialog.getString(0);
		double res = nameDialog.getDouble(1, 3000.0, 500.0, 20000.0);
		
		// Any name that is null, empty, or shorter than two characters after
		// Tools_Strings.removeSpace aborts silently; for example, a one-letter name is rejected at
		// the second length check.
		if (path == null)
			return;
		if (path.length() < 1)
			return;
		
		path = Tools_Strings.removeSpace(path);
		if (path.length() < 2)
			return;
		
		RefractionModel m = RefractionModel.singleton();
		// No separator is inserted, so the GLI directory string must already end with one for the
		// existence check to look inside it.
		String fullPath = m.getGliDirectory() + "" + path;
		
		// An existing path shows an error dialog and stops before the model or any action is
		// touched.
		if (Tools_FileSystem.exists_path(fullPath)) {
			JOptionPane.showMessageDialog(null, strings[11], strings[19], JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// The model's folder and resolution are set before the action is run.
		RefractionModel.singleton().getHybridGliModel().setFolder(path, res);
	
		HybridGliAction action = new HybridGliAction();
		action.params.bool_put(strings[3], false);
		action.params.bool_put(strings[5], false);
		RefractionModel.singleton().runAction(action);		
	}
	catch (Exception e) {ExceptionMonitor.add(e);} }
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String[] strings;
	
	static {
		// the strings are XOR-encoded in two packed blocks; every entry is preceded by
		// its length character, except the first entry of a block whose length is fixed
		String[] decoded = new String[25];
		// count runs across both blocks, so entries of the second block continue the numbering
		// after the first.
		int count = 0;
		String[] blocks = { "", "" };
		// Gives the length of the first entry of each block, since that entry has no length
		// character in front of it.
		char[] firstLengths = { '\t', '\u0017' };
		int[] keys = { 24, 114 };
		int[] mask = { 125, 37, 65, 51, 2, 109, 6 };
		
		for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
			String block = blocks[blockIndex];
			int length = block.length();
			char entryLength = firstLengths[blockIndex];
			int pos = 0;
			
			while (true) {
				// Takes the next entryLength characters as one entry; the entry's length and the
				// block content decide where the next entry starts.
				char[] chars = block.substring(pos, pos + entryLength).toCharArray();
				for (int j = 0; j < chars.length; j++)
					chars[j] = (char) (chars[j] ^ (keys[blockIndex] ^ mask[j % 7]));
				// Interning lets the decoded labels be compared by reference with equal string
				// literals.
				decoded[count++] = new String(chars).intern();
				
				pos += entryLength;
				if (pos >= length)
					break;
				// After an entry, the next character is read as the length of the following entry
				// and skipped; reaching the block end stops the loop.
				entryLength = block.charAt(pos);
				pos++;
			}
		}
		
		strings = decoded;
	}
}
