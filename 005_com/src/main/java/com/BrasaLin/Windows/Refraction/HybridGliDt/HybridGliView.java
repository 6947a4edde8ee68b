/*
 * Builds a horizontal split pane with a tabbed control and settings area on the left and a plot
 * panel on the right, for browsing and building the hybrid GLI model held by the RefractionContext
 * singleton. The constructor creates the widgets, fills the folder list from the model directory,
 * preselects the model's current folder and then fills the layer list. Combo changes arrive
 * through handleGenericObjectListener, and button and checkbox clicks through actionPerformed.
 * Both paths call the same refresh and load helpers. Every method catches its own exceptions and
 * reports them to ExceptionMonitor instead of throwing.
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
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.HybridGLI.GliModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Shared.MultiFieldDialog;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class HybridGliView extends JSplitPane     implements java.awt.event.ActionListener, GenericObjectListener.Listener
{
	protected ComboStringListWrapper folderCombo;
	protected JButton reloadButton, runButton, refreshButton;
	
	protected PlotPanel mapPanel;
	protected ComboStringListWrapper layerCombo;
	protected JButton createButton;
	/**
	 * These initializers read STRINGS, which works because the static block fills the table when
	 * the class initializes, before any instance is built.
	 */
	protected JCheckBox firstOverlayCheck = new JCheckBox(STRINGS[18]), secondOverlayCheck = new JCheckBox(STRINGS[11]);
	protected JButton showButton;
	
	protected HybridGliSettingsPanel settingsPanel = new HybridGliSettingsPanel();
	
	protected MultiFieldDialog inputDialog;
	
	/**
	 * The order matters: folderCombo and layerCombo exist only after createTabs has run, so
	 * refreshing either list earlier would throw and be swallowed by the catch.
	 */
	public HybridGliView()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try
		{
			JComponent 
			leftPanel = createTabs(),
			rightPanel = createMapPanel();
			
			setLeftComponent(leftPanel);
			setRightComponent(rightPanel);
			
			refreshFolderList();
			
			{
				// The preferred selection is set after the folder list is filled, so the model's
				// current folder can be matched against the loaded entries.
				RefractionContext refAppData = RefractionContext.singleton();
					folderCombo.setPreferredSelected(refAppData.hybridGliModel().currentFolder());
			}
			
			refreshLayerList();
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	protected JComponent createTabs()
	{
		try
		{
			JTabbedPane mainTabs = new JTabbedPane();
			
			mainTabs.addTab(STRINGS[2], createControlPanel());
			
			mainTabs.addTab(STRINGS[10], settingsPanel);
			return mainTabs;
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}
	
	protected JComponent createControlPanel()
	{
		try
		{
			// The controls are split into two titled groups. The first picks a folder and holds
			// the run, refresh and new-entry buttons. The second picks a layer and toggles the
			// overlays.
			LinearLayoutWidget controlPanel = LinearLayoutWidget.vert(3, null);
			
			{
				LinearLayoutWidget container = controlPanel.createVertical(0, STRINGS[23] , 0);
				
				folderCombo = new ComboStringListWrapper();
				
				container.addComponent(folderCombo, 0);
				// The view listens to its own combos, so a new selection reaches
				// handleGenericObjectListener.
				folderCombo.listener().addListener(this);
				
				runButton = container.createButton(STRINGS[3], this, 0);
				refreshButton = container.createButton(STRINGS[8], this, 0);
				reloadButton = container.createButton(STRINGS[13], this, 0);
				
			}
			{
				LinearLayoutWidget container = controlPanel.createVertical(0, STRINGS[16], 0);
				
				{
					layerCombo = new ComboStringListWrapper();
					container.addHorzPair(new JLabel(STRINGS[15]), 0, layerCombo, 10);
					layerCombo.listener().addListener(this);
				}
				{
					createButton = container.createButton(STRINGS[12], this, 0);
				}
				container.addHorzPair(firstOverlayCheck, 10, secondOverlayCheck, 10);
				{
					firstOverlayCheck.addActionListener(this);
					secondOverlayCheck.addActionListener(this);
				}
				showButton = container.createButton(STRINGS[24], this, 0);
				
				// Both overlays start enabled, so the first layer shown already carries them.
				firstOverlayCheck.setSelected(true);
				secondOverlayCheck.setSelected(true);
			}
			
			controlPanel.addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(controlPanel, -2, null, true);
			return controlPanel;
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}
	
	protected JComponent createMapPanel()
	{
		try
		{
			mapPanel = new PlotPanel(true);
			
			return mapPanel;
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
			return null;
		}
	}

	/**
	 * A value counts as a message only when it is a String. A model notification therefore
	 * refreshes layers only when it carries that specific text, compared ignoring case.
	 */
	public void handleGenericObjectListener(Object sender, Object value)
	{
		try
		{
			String str = null;
			
			if(value != null && value instanceof String) str = (String) value;
			
			GliModel model = RefractionContext.singleton().hybridGliModel();
			
			if(sender == folderCombo)
			{
				// Selecting a folder opens it in the model with a fixed elevation argument. The
				// layer list is then rebuilt from the newly opened folder.
				model.openFolder(folderCombo.getSelectedString(), -9999.0);
				refreshLayerList();
			}
			else if(sender == layerCombo)
			{
				loadSelectedLayer();
			}
			else if(sender == model && str != null && str.equalsIgnoreCase(STRINGS[17]))
			{
				refreshLayerList();
			}
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}// handleGenericObjectListener
	
	@Override
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		try		
		{
			SharedApplicationData.singleton().getComponentManager();
			
			// A change to either checkbox redraws the current layer, as does the show button, so
			// overlays can be toggled without reselecting.
			if(e.getSource() == firstOverlayCheck || e.getSource() ==  secondOverlayCheck
				|| e.getSource() == showButton
			)
			{
				loadSelectedLayer();
			}
			else if(e.getSource() == createButton)
			{
				refreshLayerList();
			}
			else if(e.getSource() == refreshButton)
			{
				refreshFolderList();
				refreshLayerList();
			}
			else if(e.getSource() == runButton)
			{
				launchAction();
			}
			else if(e.getSource() == reloadButton) createNewEntry();
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	/**
	 * Overlays are only added, never removed here. Callers clear the plot first, or repeated calls
	 * would stack duplicate overlays.
	 */
	protected void applyOverlays()
	{
		try
		{
			if(firstOverlayCheck.isSelected())
			{
				mapPanel.plotArea().addLayer(CheckState.loadOverlay(STRINGS[21], 3, Color.LIGHT_GRAY), -9999);
			}
			
			if(secondOverlayCheck.isSelected())
			{
				mapPanel.plotArea().addLayer(CheckState.loadOverlay(STRINGS[9], 3, Color.LIGHT_GRAY), -9999);
			}
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
		
	protected void loadDefaultLayer()
	{
		try
		{
			mapPanel.plotArea().clearLayers();
			
			DataGrid default_Grid = CheckState.loadGrid(50.0, 50.0, STRINGS[4], true);
			
			if(default_Grid != null) mapPanel.plotArea().addLayer(default_Grid, 0);
			
			applyOverlays();
			
			mapPanel.setTitle(layerCombo.getSelectedString());
			
			mapPanel.plotArea().settings().setDirection(BlendSettings.AxisDirection.Basemap);
			
			mapPanel.plotArea().refresh();
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
		
	/**
	 * The plot is cleared, the selected layer's grid is added at order 0 and then the enabled
	 * overlays are layered on. If the model has no grid for the name, only the overlays are drawn,
	 * still titled with the selected name.
	 */
	protected void loadSelectedLayer()
	{
		try
		{
			mapPanel.plotArea().clearLayers();
			
			GliModel model = RefractionContext.singleton().hybridGliModel();
			
			DataGrid layerGrid = model.layerGrid(layerCombo.getSelectedString());
			
			if(layerGrid != null) mapPanel.plotArea().addLayer(layerGrid, 0);
			
			applyOverlays();
			
			mapPanel.setTitle(layerCombo.getSelectedString());
			
			mapPanel.plotArea().settings().setDirection(BlendSettings.AxisDirection.Basemap);
			
			mapPanel.plotArea().refresh();
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	protected void refreshLayerList()
	{
		try
		{
			GliModel model = RefractionContext.singleton().hybridGliModel();
			
			// The combo is replaced wholesale with the model's current layer names.
			layerCombo.setStringArray(model.layerNames());
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	protected void refreshFolderList()
	{
		try
		{
			// Each subdirectory of the model directory is offered as a selectable folder.
			String path =  RefractionContext.singleton().modelDirectory();
			
			java.util.ArrayList<String> folder_list = com.SoldeBex.Tools.Tools_FileSystem.subdirectories(path, false);
			
			folderCombo.setStringArray(folder_list);
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	protected void launchAction()
	{
		try
		{
			// A fresh LayerAction is built on every run, with two boolean parameters forced off
			// before the context executes it.
			com.BrasaLin.Action.Refraction.HybridGliDt.LayerAction action = new com.BrasaLin.Action.Refraction.HybridGliDt.LayerAction();
			
			action.params.bool_put(STRINGS[5], false);
			action.params.bool_put(STRINGS[19], false);
			
			RefractionContext refAppData = RefractionContext.singleton();
				refAppData.runAction(action);
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
	
	protected void createNewEntry()
	{
		try
		{
			// The dialog is created on first use and then reused by later calls.
			if(inputDialog == null)
			{
				inputDialog = new MultiFieldDialog(null, STRINGS[1] , STRINGS[20] , STRINGS[6] );
			}
			
			inputDialog.displayDialog();
			
			// The name and the elevation are both read once the dialog returns. An empty or
			// missing name aborts before anything is created.
			String newFolderName = inputDialog.getFieldText(0);
			double surfaceElevation = inputDialog.getFieldDouble(1, 3000.0, 500.0, 20000.0);
			
			if(newFolderName == null) return;
			
			if(newFolderName.length() < 1) return;
			
			// Spaces are stripped first, and the name must still have at least two characters
			// left.
			newFolderName = Tools_Strings.removeSpace(newFolderName);
			
			if(newFolderName.length() < 2) return;
			
			RefractionContext refAppData = RefractionContext.singleton();

				String fullNewPath = refAppData.modelDirectory() + "" + newFolderName;
				
				// An existing path with this name is reported in an error dialog and left
				// untouched.
				if(Tools_FileSystem.exists_path(fullNewPath) )
				{
					javax.swing.JOptionPane.showMessageDialog(null, STRINGS[7] , STRINGS[22] , javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
			
			// The new folder is opened in the model with the entered elevation before the action
			// runs, so the action works on that folder.
			RefractionContext.singleton().hybridGliModel().openFolder(newFolderName, surfaceElevation);
			
			com.BrasaLin.Action.Refraction.HybridGliDt.LayerAction action = new com.BrasaLin.Action.Refraction.HybridGliDt.LayerAction();
			
			action.params.bool_put(STRINGS[14], false);
			action.params.bool_put(STRINGS[0], false);
			
			RefractionContext refApp = RefractionContext.singleton();
				refApp.runAction(action);
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err);
		}
	}
		
	private static final String STRINGS[];
	// Decodes the string table from two encoded sources, each split into length-prefixed segments.
	static
	{ String[] L_init = new String[25];

		// This is the next free slot in the 25-entry table, advanced once per decoded segment.
		int i_str = 0;

		String source = "";
		int 
		source_length = source.length(), 
		segment_length = 11,
		position = -1,
		key = 27;
		boolean secondSource = false;

		// Each character is XORed with the source key combined with one of these seven values,
		// picked by the character's index modulo 7.
		int shifts[] = new int[]{
				127, 93, 114, 45, 2, 126, 7,
		};

		loopA: while(true)
		{
			// The position is advanced past the length character that precedes the segment. On the
			// first pass there is none, so it starts at -1.
			position++;
			
			char[] segmentChars = source.substring(position, position + segment_length).toCharArray();
			
			for(int j = 0; j < segmentChars.length; j++)
			{
				segmentChars[j] = (char)(segmentChars[j] ^ (key ^ shifts[j % 7]));
			}
			
			L_init[i_str++] = new String(segmentChars).intern();

			// Once a segment ends, the character at the new position gives the length of the next
			// segment.
			if((position += segment_length) < source_length)
			{
				segment_length = source.charAt(position);
				continue loopA;
			}
			
			// After the second source runs out, decoding stops.
			if(secondSource) break loopA;
			
			// The second source restarts with its own first-segment length and its own key.
			source = ""; source_length = source.length(); 
			segment_length = 22;
			position = -1;
			key = 18;
			secondSource = true;
		}

		STRINGS = L_init;
	};
}
