/*
 * Builds a split pane with a tabbed control area on the left and a map canvas on the right, for
 * browsing the layers of the current HybridGliModel that RefractionContext holds. The pane listens
 * to its own buttons and check boxes through actionPerformed, and to its two combo lists and the
 * model through handleGenericObjectListener, and routes each event to a refresh, redraw, open or
 * create step. Picking a directory opens that model and reloads the layer list. Picking a layer
 * clears the canvas and redraws it with the chosen grid plus any checked outline overlays. The
 * builder methods fill the widget fields during construction, so the refresh and draw methods rely
 * on that having run first, and each instance method catches its own exceptions and hands them to
 * ExceptionMonitor instead of throwing.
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
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliCreateAction;
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.HybridGLI.HybridGliModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Shared.OffsetDialog;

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


/**
 * Acts as its own listener for both Swing action events and GenericObjectListener notifications,
 * and tells sources apart by identity against its fields, so a field must be the exact object that
 * was registered for its branch to fire.
 */
public class HybridGliManagerPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener {
    
    
    //------------------------------------------------------------------------------------------------------------------
    //- - - - - Static Variables - - - - -
    //================================
    //==== Language Stuff ========================================================================================
    //================================
    private static final String[] resourceStrings;
    
    static {
        // Holds 25 slots that the two decode calls below share. The count returned by the first
        // call tells the second where to continue, so the parts of both encoded strings together
        // must fit in the array.
        String[] decodedStrings = new String[25];
        int decodedCount = 0;
        decodedCount = decodeResourceStrings("", '\u0017', 50, decodedStrings, decodedCount);
        decodeResourceStrings("", '\u0010', 25, decodedStrings, decodedCount);
        // Assigned only after both passes, so the final field never exposes a half-filled array.
        resourceStrings = decodedStrings;
    }
    
    
    //------------------------------------------------------------------------------------------------------------------
    //- - - - - Variables - - - - -
    
    //- - - - - Directory Group - - - - -
    protected ComboStringListWrapper directoryList;
    /**
     * Asks for a name and cell size and creates a new model through createNewFile.
     */
    protected JButton newFileButton;
    /**
     * Runs the configuration action on the current model through runFileAction.
     */
    protected JButton configureButton;
    /**
     * Reloads both the directory list and the layer list.
     */
    protected JButton refreshButton;
    
    //- - - - - Layer Group - - - - -
    protected CanvasHolder mapPanel;
    /**
     * Names of the current model's layers; selecting one redraws the map through
     * showSelectedLayer.
     */
    protected ComboStringListWrapper layerList;
    /**
     * Reloads the layer names from the model without touching the directory list.
     */
    protected JButton updateButton;
    /**
     * Both check boxes start selected, and each one toggles one outline overlay added by
     * updateLayerOverlays; toggling either redraws at once.
     */
    protected JCheckBox primaryCheckBox;
    protected JCheckBox secondaryCheckBox;
    /**
     * Redraws the selected layer without reloading any list.
     */
    protected JButton redrawButton;
    /**
     * Created in the constructor rather than in buildLeftPane, so the field exists even if
     * building the tabs fails.
     */
    protected OptionsPanel optionsPanel;
    
    //================================
    //==== Dialog Stuff ========================================================================================
    //================================
    protected OffsetDialog nameDialog;
    
    
    //------------------------------------------------------------------------------------------------------------------
    //- - - - - Constructors - - - - -
    public HybridGliManagerPane() {
        // Splits the pane with the controls on the left and the map on the right.
        super(HORIZONTAL_SPLIT);
        
        //================================
        //==== Check Box Stuff ========================================================================================
        //================================
        primaryCheckBox = new JCheckBox(resourceStrings[11]);
        // The check boxes and the options panel are made before the builders run, because
        // buildControlPanel places the check boxes and buildLeftPane adds the options panel as a
        // tab.
        secondaryCheckBox = new JCheckBox(resourceStrings[7]);
        optionsPanel = new OptionsPanel();
        
        // Order matters here: the builders create directoryList, layerList and mapPanel, which the
        // refresh calls below use. A failure anywhere skips the remaining steps and only reaches
        // ExceptionMonitor.
        try {
            
            //- - - - - Control Group - - - - -
            setLeftComponent(buildLeftPane());
            
            //- - - - - Map Group - - - - -
            setRightComponent(buildMapPanel());
            
            //- - - - - Directory List - - - - -
            refreshDirectoryList();
            RefractionContext tempContext = RefractionContext.getInstance();
            // Runs after refreshDirectoryList, so the list already holds the directory names when
            // the current model's name is offered as the preferred choice.
            directoryList.setPreferredSelected(tempContext.getHybridGliModel().getModelName());
            
            //- - - - - Layer List - - - - -
            refreshLayerList();
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
      }
    
    
    //------------------------------------------------------------------------------------------------------------------
    //- - - - - Panel Builders - - - - -
    //================================
    //==== Left Side Building Steps ========================================================================================
    //================================
    protected JComponent buildLeftPane() {
        
        try {
            JTabbedPane tabbedPane = new JTabbedPane();
            tabbedPane.addTab(resourceStrings[8], buildControlPanel());
            tabbedPane.addTab(resourceStrings[10], optionsPanel);
            return tabbedPane;
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
            return null;
          }
      }
    
    
    protected JComponent buildControlPanel() {
        
        try {
            // A vertical layout whose controls are added top to bottom in two titled groups.
            LinearLayoutWidget controlPanel = LinearLayoutWidget.vert(3, null);
            
            //- - - - - Directory Group - - - - -
            LinearLayoutWidget groupPanel = controlPanel.createVertical(0, resourceStrings[20], 0);
            directoryList = new ComboStringListWrapper();
            groupPanel.addComponent(directoryList, 0);
            // Registering this pane lets directory picks reach handleGenericObjectListener, which
            // opens the chosen model.
            directoryList.listener().addListener(this);
            configureButton = groupPanel.createButton(resourceStrings[9], this, 0);
            refreshButton = groupPanel.createButton(resourceStrings[19], this, 0);
            newFileButton = groupPanel.createButton(resourceStrings[5], this, 0);
            
            //- - - - - Layer Group - - - - -
            groupPanel = controlPanel.createVertical(0, resourceStrings[4], 0);
            layerList = new ComboStringListWrapper();
            groupPanel.addHorzPair(new JLabel(resourceStrings[17]), 0, layerList, 10);
            layerList.listener().addListener(this);
            updateButton = groupPanel.createButton(resourceStrings[18], this, 0);
            groupPanel.addHorzPair(primaryCheckBox, 10, secondaryCheckBox, 10);
            primaryCheckBox.addActionListener(this);
            secondaryCheckBox.addActionListener(this);
            redrawButton = groupPanel.createButton(resourceStrings[22], this, 0);
            // Set after the action listeners are attached, but JCheckBox.setSelected does not fire
            // action events, so no redraw runs while the panel is still being built.
            primaryCheckBox.setSelected(true);
            secondaryCheckBox.setSelected(true);
            
            // The stretch keeps the groups packed at the top. The font size change of -2 is
            // applied only after all controls have been added to the panel.
            controlPanel.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(controlPanel, -2, null, true);
            
            //- - - - - Return Value - - - - -
            return controlPanel;
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
            return null;
          }
      }
    
    
    protected JComponent buildMapPanel() {
        
        try {
            // Kept in a field because every draw method reaches the canvas through it.
            mapPanel = new CanvasHolder(true);
            
            //- - - - - Return Value - - - - -
            return mapPanel;
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
            return null;
          }
      }
    
    
    //------------------------------------------------------------------------------------------------------------------
    //- - - - - Object Participation - - - - -
    public void handleGenericObjectListener(Object sender, Object data) {
        
        try {
            String tempString;
            
            tempString = null;
            // Non-String data leaves tempString null, so such a notification can only match the
            // directory or layer branches.
            if ((data != null) && (data instanceof String)) {
              tempString = (String) data;} //end if
            
            //- - - - - Read Current Model - - - - -
            HybridGliModel currentModel = RefractionContext.getInstance().getHybridGliModel();
            
            // A directory pick opens that model name with -9999d as the cell size, while
            // createNewFile passes the entered cell size. The layer list is then reloaded from the
            // newly opened model.
            if (sender == directoryList) {
              currentModel.openModel(directoryList.getSelectedString(), -9999d);
              refreshLayerList();
              return;} //end if directory list
            
            if (sender == layerList) {
              showSelectedLayer();
              return;} //end if layer list
            
            //- - - - - Respond to Model Signals - - - - -
            if (sender == currentModel) {
              if ((tempString != null) && (tempString.equalsIgnoreCase(resourceStrings[21]))) {
                refreshLayerList();
                return;} //end if matching signal
            }//end if source was model
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    /**
     * Each branch returns after handling its source, so one event triggers at most one response;
     * sources not listed fall through with no effect.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        
        try {
            SharedApplicationData singularData = SharedApplicationData.singleton();
            singularData.getComponentManager();
            
            //- - - - - Check Boxes and Redraw - - - - -
            if ((event.getSource() == primaryCheckBox) || (event.getSource() == secondaryCheckBox) ||
                (event.getSource() == redrawButton)) {
              showSelectedLayer();
              return;} //end if check box
            
            if (event.getSource() == updateButton) {
              refreshLayerList();
              return;} //end if update layer list button
            
            // Refreshes both lists. The layer list always comes from the context's current model,
            // not from whatever the directory list now shows.
            if (event.getSource() == refreshButton) {
              refreshDirectoryList();
              refreshLayerList();
              return;} //end if refresh button
            
            if (event.getSource() == configureButton) {
              runFileAction();
              return;} //end if configure button
            
            if (event.getSource() == newFileButton) {
              createNewFile();
              return;} //end if new file button
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    //------------------------------------------------------------------------------------------------------------------
    //- - - - - Custom Methods - - - - -
    //================================
    //==== Map Display ========================================================================================
    //================================
    protected void updateLayerOverlays() {
        
        // Adds outlines on top of whatever the canvas already holds, so callers clear the canvas
        // and add the base grid first. With both boxes unchecked, nothing is added.
        try {
            //- - - - - Draw Primary Overlay - - - - -
            if (primaryCheckBox.isSelected()) {
              // Each overlay goes in with -9999 as the second addLayer argument, where the base
              // grid uses 0.
              mapPanel.getCanvas().addLayer(ExecutionFlags.createOutline(resourceStrings[13], 3, Color.LIGHT_GRAY), -9999);} //end if primary selected
            
            //- - - - - Draw Secondary Overlay - - - - -
            if (secondaryCheckBox.isSelected()) {
              mapPanel.getCanvas().addLayer(ExecutionFlags.createOutline(resourceStrings[1], 3, Color.LIGHT_GRAY), -9999);} //end if secondary selected
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    protected void showBasemap() {
        
        try {
            //- - - - - Set Up Canvas - - - - -
            mapPanel.getCanvas().clear();
            
            //- - - - - Draw Basemap - - - - -
            ContourGrid basemap = ExecutionFlags.createGrid(50d, 50d, resourceStrings[12], true);
            
            if (basemap != null) {
              mapPanel.getCanvas().addLayer(basemap, 0);} //end if basemap is valid
            
            //- - - - - Draw Overlays - - - - -
            updateLayerOverlays();
            
            //- - - - - Draw Title - - - - -
            mapPanel.setTitle(layerList.getSelectedString());
            
            //- - - - - Refresh Canvas - - - - -
            mapPanel.getCanvas().getAxisSettings().setDirection(AxisSettings.AxisDirection.Basemap);
            mapPanel.getCanvas().refresh();
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    /**
     * Redraws the map from scratch: it clears the canvas, adds the grid named by the layer list's
     * selection, adds the overlays, sets the title and refreshes last, so the canvas paints with
     * every layer present. If the model returns null for that name, only the overlays and the
     * title are drawn.
     */
    protected void showSelectedLayer() {
        
        try {
            //- - - - - Set Up Canvas - - - - -
            mapPanel.getCanvas().clear();
            
            //- - - - - Draw Selected Layer - - - - -
            HybridGliModel currentModel = RefractionContext.getInstance().getHybridGliModel();
            
            ContourGrid selectedLayer = currentModel.getLayer(layerList.getSelectedString());
            if (selectedLayer != null) {
              mapPanel.getCanvas().addLayer(selectedLayer, 0);} //end if valid layer
            
            //- - - - - Draw Overlays - - - - -
            updateLayerOverlays();
            
            //- - - - - Draw Title - - - - -
            mapPanel.setTitle(layerList.getSelectedString());
            
            //- - - - - Refresh Canvas - - - - -
            mapPanel.getCanvas().getAxisSettings().setDirection(AxisSettings.AxisDirection.Basemap);
            mapPanel.getCanvas().refresh();
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    //================================
    //==== Model Info ========================================================================================
    //================================
    protected void refreshLayerList() {
        
        // Replaces the layer choices with the names from whatever model the context currently
        // holds; it does not open or reload the model itself.
        try {
            //- - - - - Connect Model - - - - -
            HybridGliModel currentModel = RefractionContext.getInstance().getHybridGliModel();
            
            //- - - - - Update List - - - - -
            layerList.setStringArray(currentModel.getLayerNames());
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    /**
     * Lists the subdirectories of the context's model directory as the available models; a chosen
     * entry is later passed to openModel as a model name.
     */
    protected void refreshDirectoryList() {
        
        try {
            //- - - - - Get Base Directory - - - - -
            String baseDirectory = RefractionContext.getInstance().getModelDirectory();
            
            //- - - - - Get Contents - - - - -
            ArrayList<String> childDirectories = Tools_FileSystem.subdirectories(baseDirectory, false);
            
            //- - - - - Update List - - - - -
            directoryList.setStringArray(childDirectories);
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    //================================
    //==== Configuration/File Actions ========================================================================================
    //================================
    protected void runFileAction() {
        
        // Both flags are set to false before the context runs the action. createNewFile uses the
        // same action with a different pair of parameter keys.
        try {
            //- - - - - Create Action - - - - -
            HybridGliCreateAction tempAction = new HybridGliCreateAction();
            tempAction.parameters.bool_put(resourceStrings[23], false);
            tempAction.parameters.bool_put(resourceStrings[24], false);
            RefractionContext.getInstance().runAction(tempAction);
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
        
    }
    
    
    /**
     * Collects a name and a cell size, rejects unusable names, and only then opens a new model and
     * runs the configuration action.
     */
    protected void createNewFile() {
        
        try {
            //- - - - - Ask for Name - - - - -
            if (nameDialog == null) {
              // Built once and reused, so later calls show the same dialog instance.
              nameDialog = new OffsetDialog(null, resourceStrings[0], resourceStrings[15], resourceStrings[16]);
            } //end if need to create dialog
            
            nameDialog.showDialog();
            String fileName = nameDialog.getText(0);
            // Field 1 is read as a double, with three extra numeric arguments passed to the
            // dialog; the value is used only if the name passes validation.
            double cellSize = nameDialog.getDouble(1, 3000d, 500d, 20000d);
            
            //- - - - - Validate - - - - -
            if (fileName == null) {
              return;} //end if invalid
            
            if (fileName.length() < 1) {
              return;} //end if empty
            
            // The name must still have at least two characters after Tools_Strings.removeSpace.
            // Shorter results return without any message, unlike the existing-path case below.
            fileName = Tools_Strings.removeSpace(fileName);
            if (fileName.length() < 2) {
              return;} //end if too short
            
            RefractionContext currentContext = RefractionContext.getInstance();
            String fullFileName = currentContext.getModelDirectory() + "" + fileName;
            // If a path with that name already exists under the model directory, creation stops
            // with an error message, so an existing model is never reopened from here.
            if (Tools_FileSystem.exists_path(fullFileName)) {
              JOptionPane.showMessageDialog(null, resourceStrings[2],
                  resourceStrings[6], JOptionPane.ERROR_MESSAGE);
              return;} //end if already exists
            
            //- - - - - Create Model - - - - -
            RefractionContext.getInstance().getHybridGliModel().openModel(fileName, cellSize);
            
            //- - - - - Configure - - - - -
            HybridGliCreateAction tempAction = new HybridGliCreateAction();
            // The configuration action runs only after openModel has been called with the new name
            // and cell size.
            tempAction.parameters.bool_put(resourceStrings[3], false);
            tempAction.parameters.bool_put(resourceStrings[14], false);
            RefractionContext.getInstance().runAction(tempAction);
        }
        catch (Exception errorException) {
            ExceptionMonitor.add(errorException);
          }
    }
    
    
    //------------------------------------------------------------------------------------------------------------------
    //- - - - - Resource Strings - - - - -
    //Decodes length-prefixed encoded parts into the target array and returns the new count
    private static int decodeResourceStrings(String encoded, int firstLength, int key, String[] target, int count) {
        
        // The first part's length comes from firstLength; the length of every later part is the
        // character stored right after the previous part.
        int encodedLength = encoded.length();
        int partLength = firstLength;
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first part
        // and step past the length character for each later part. For example, with firstLength 3
        // the first part is characters 0 to 2, position becomes 3 where the next length is read,
        // and the next pass starts that part at 4.
        int position = -1;
        
        while (true) {
            position++;
            char[] partChars = encoded.substring(position, position + partLength).toCharArray();
            
            for (int index = 0; index < partChars.length; index++) {
                int mask;
                // Each character is XORed with key combined with one of seven masks chosen by its
                // index within the part, so the mask cycle restarts with every part.
                switch (index % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 67;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 17;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                partChars[index] = (char) (partChars[index] ^ (key ^ mask));
            } //end for each character
            
            // Decoded parts are interned and stored in order, and count advances once per part.
            target[count++] = new String(partChars).intern();
            
            position += partLength;
            // Decoding stops when the position after a part reaches the end of the encoded text.
            // The returned count lets a second call append its parts after the first call's.
            if (position >= encodedLength) {
              return count;} //end if all parts read
            
            partLength = encoded.charAt(position);
        }
    }
    
    
}
