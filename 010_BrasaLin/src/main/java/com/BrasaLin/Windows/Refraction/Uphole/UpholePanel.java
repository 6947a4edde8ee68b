package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.UpholeSolver;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.ProfileWidget;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.Paintables.HighlightStyle;
import com.BrasaLin.Windows.Java2D.Paintables.SelectionOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.TableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.UpholeResultsLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Shared.FilterBar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UpholePanel extends JSplitPane implements ActionListener,GenericObjectListener.Listener,ItemListener,Messenger.Listener,FilterBar.FilterListener,ApplicationFrame,ChangeListener {
    /// Events
        @Override
        public void stateChanged(ChangeEvent _event) {}

        @Override
        public void onFilterChanged(FilterBar _filter_bar,String _filter) {}
    ////Events

    /// Messages
        public void handleMessenger(Messenger.Message _message,Object _parameter,Object _sender) {
        }
    ////Messages


    //// Information Methods
         @Override
         public String getHelpText() {
            return strings[3];
         }

         @Override
         public String getTitle() {
            return strings[42];
         }

         @Override
         public String getSubtitle() {
            return strings[21];
         }


         @Override
         public boolean isClosable() {
            return true;
         }
    ////Information Methods


    public UpholePanel() {
        super(JSplitPane.HORIZONTAL_SPLIT);
        openButton = new JButton(strings[41]);
        saveButton = new JButton(strings[24]);
        importButton = new JButton(strings[9]);
        overlayCheckBox = new JCheckBox(strings[11]);
        secondOverlayCheckBox = new JCheckBox(strings[26]);
        applyButton = new JButton(strings[25]);
        modeComboBox = new JComboBox<>();
        depthField = new JTextField(strings[28]);
        maxOffsetField = new JTextField(strings[32]);
        spacingField = new JTextField(strings[18]);
        methodComboBox = new JComboBox<>();
        computeButton = new JButton(strings[31]);
        selectionOverlay = new SelectionOverlay();
        try {
            upholeModel = RefractionModel.getInstance().getUpholeModel();
            pointHandler = new PointPicker(1);
            pointHandler.addListener(this);
            dragHandler = new DragHandler();
            dragHandler.addListener(this);
            rectangleHandler = new AngleWidget();
            rectangleHandler.addListener(this);
            setLeftComponent(buildMainPanel());
            setRightComponent(buildTabs());
            {
                var model = RefractionModel.getInstance();
                double depth;
                var parameter_tree = model.getParameters();
                parameter_tree = parameter_tree.ParameterTree_get(strings[1]);
                depth = parameter_tree.double_get(strings[40],20);
                depthField.setText(Double.toString(depth));
            }
            depthField.getText();
            applySettings();
        } catch(Exception e) {e.printStackTrace();}
    }

   //// Canvasses
       //// ActionLister
           @Override
           public void actionPerformed(ActionEvent _event) {
              try {
                 if(_event.getSource() == computeButton || _event.getSource() == spacingField|| _event.getSource() == maxOffsetField || _event.getSource() == methodComboBox) {
                    computeResults();
                 }
                 if(_event.getSource() == modeComboBox) {
                    refreshLayers();
                 }
                 if(_event.getSource() == depthField) {
                    applySettings();
                    updateSelection();
                 }
                 if(_event.getSource() == applyButton || _event.getSource() == secondOverlayCheckBox || _event.getSource() == overlayCheckBox) {
                    drawMap();
                 }
                 if(_event.getSource() == importButton) {
                    importFile();
                 }
                 if(_event.getSource() == openButton) {
                    openFile();
                 }
                 if(_event.getSource() == saveButton) {
                    saveFile();
                 }
              } catch(Exception e) {ExceptionMonitor.add(e);}
           }
       //// ActionLister

           protected JComponent buildControls() {
              try {
                 var top_down = LinearLayoutWidget.vert(0,null);
                 top_down.addComponent(openButton,0);
                 top_down.addComponent(saveButton,0);
                 top_down.addComponent(importButton,0);
                 importButton.addActionListener(this);
                 openButton.addActionListener(this);
                 saveButton.addActionListener(this);
                 {
                    top_down.addHorzPair(new JLabel(strings[12]),1,depthField,8);
                    depthField.addActionListener(this);
                 }
                 top_down.addStretch(10);
                 {
                    var left_right = LinearLayoutWidget.horz(0,null);
                    left_right.addComponent(overlayCheckBox,0);
                    left_right.addComponent(secondOverlayCheckBox,0);
                    left_right.addComponent(applyButton,0);
                    left_right.addStretch(10);
                    top_down.addComponent(left_right,0);
                 }
                 overlayCheckBox.addActionListener(this);
                 secondOverlayCheckBox.addActionListener(this);
                 applyButton.addActionListener(this);
                 {
                    var left_right = LinearLayoutWidget.horz(0,null);
                    left_right.addComponent(new JLabel(strings[2]),0);
                    left_right.addComponent(modeComboBox,0);
                    modeComboBox.addItem(strings[33]);
                    modeComboBox.addItem(strings[38]);
                    modeComboBox.addActionListener(this);
                    left_right.addStretch(10);
                    top_down.addComponent(left_right,0);
                 }
                 return top_down;
              } catch(Exception e) {e.printStackTrace();}
              return null;
           }

           protected JComponent buildMapPanel() {
              try {
                 mapPanel = new Canvas2D(true);
                 mapPanel.setZoomable(true,true);
                 mapPanel.setScrollable(true,true);
                 mapPanel.getGraphView().initialize();
                 return mapPanel;
              } catch(Exception e) {e.printStackTrace();}
              return null;
           }

           protected void refreshLayers() {
              try {
                 var graph_view = mapPanel.getGraphView();
                 graph_view.beginUpdate();
                 var results_view = resultsPanel.getGraphView();
                 results_view.beginUpdate();
                 if(upholeModel.entries.size() < 1)
                    return;
                 if(modeComboBox.getSelectedIndex() == 0) {
                    graph_view.addHandler(pointHandler);
                    graph_view.addHandler(dragHandler);
                    results_view.addHandler(pointHandler);
                    results_view.addHandler(dragHandler);
                 } else {
                    graph_view.addHandler(rectangleHandler);
                    results_view.addHandler(rectangleHandler);
                 }
              } catch(Exception e) {e.printStackTrace();}
           }

           protected void drawMap() {
              try {
                 var graph_view = mapPanel.getGraphView();
                 graph_view.clear();
                 graph_view.beginUpdate();
                 try {
                    if(overlayCheckBox.isSelected()) {
                       graph_view.addLayer(createLayer(strings[15]),0);
                    }
                 } catch(Exception e) {throw e;}
                 // Second layer
                 try {
                    if(secondOverlayCheckBox.isSelected()) {
                       graph_view.addLayer(createLayer(strings[43]),0);
                    }
                 } catch(Exception e) {throw e;}
                 graph_view.addLayer(upholeModel,0);
                 graph_view.addLayer(selectionOverlay,1000);
                 graph_view.getRenderMode().setLayerType(RenderMode.PlotLayerType.Basemap);
                 graph_view.endUpdate();
                 refreshLayers();
              } catch(Exception e) {e.printStackTrace();}
           }

           protected TableLayer createLayer(String _string) {
              try {
                 TableLayer result = new TableLayer();
                 String name = _string + strings[37];
                 result.clear();
                 result.visible = false;
                 RefractionModel refraction_model = RefractionModel.getInstance();
                 try {
                    if(_string == strings[20]) {
                       result.setTable(refraction_model.receiverTable());
                       result.symbol = Java2D_PointSymbol.Plus;
                    }
                 } catch(Exception e) {throw e;}
                 try {
                    if(_string == strings[27]) {
                       result.setTable(refraction_model.shotTable());
                       result.symbol = Java2D_PointSymbol.HollowSquare;
                    }
                 } catch(Exception e) {throw e;}
                 result.showLabels = false;
                 result.color = Color.LIGHT_GRAY;
                 result.interactive = false;
                 result.setTitle(strings[34]);
                 result.setDescription(strings[36]);
                 return result;
              } catch(Exception e) {
                 ExceptionMonitor.add(e);
                 return null;
              }
           }

           protected JComponent buildMainPanel() {
              try {
                 JSplitPane top_down = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                 top_down.setTopComponent(buildControls());
                 top_down.setBottomComponent(buildMapPanel());
                 return top_down;
              } catch(Exception e) {e.printStackTrace();}
              return null;
           }

           protected void computeResults() {
              try {
                 var result_canvas = resultsPanel.getGraphView();
                 result_canvas.clear();
                 result_canvas.beginUpdate();
                 if(upholeModel.entries.size() >= 1) {
                    double max_offset = Tools_Widget.extractDouble(maxOffsetField,0,0,2000);
                    double spacing = Tools_Widget.extractDouble(spacingField,100,5,1000);
                    boolean method;
                    try {
                       method = methodComboBox.getSelectedIndex() == 0;
                    } catch(Exception e) {throw e;}
                    UpholeSolver solver = new UpholeSolver(upholeModel,spacing,method,max_offset);
                    result_canvas.addLayer(solver,0);
                    result_canvas.addLayer(selectionOverlay,1000);
                 }
                 result_canvas.addLayer(upholeModel,2000);
                 result_canvas.getRenderMode().setLayerType(RenderMode.PlotLayerType.Basemap);
                 result_canvas.endUpdate();
                 refreshLayers();
              } catch(Exception e) {e.printStackTrace();}
           }

           protected void updateDisplays() {
              try {
                 var right_view = rightPanel.getGraphView();
                 right_view.clear();
                 right_view.beginUpdate();
                 var left_view = leftPanel.getGraphView();
                 left_view.clear();
                 left_view.beginUpdate();
                 if(upholeModel.profile == null)
                     return;
                 left_view.addLayer(upholeModel,4001);
                 right_view.addLayer(upholeModel,4000);
                 left_view.addLayer(upholeModel.profile,1000);
                 right_view.addLayer(upholeModel.profile,2000);
                 HighlightStyle s = new HighlightStyle();
                 s.filled = true;
                 s.outlined = true;
                 left_view.addLayer(s,1000);
                 left_view.addLayer(upholeModel.profile,1000);
                 s = new HighlightStyle();
                 s.filled = true;
                 s.outlined = true;
                 right_view.addLayer(s,1000);
                 right_view.addLayer(upholeModel.profile,2000);
                 left_view.getRenderMode().setLayerType(RenderMode.PlotLayerType.Inverted);
                 right_view.getRenderMode().setLayerType(RenderMode.PlotLayerType.Inverted);
                 leftPanel.setTitle(strings[0]);
                 leftPanel.setYLabel(strings[35]);
                 rightPanel.setTitle(strings[7]);
                 rightPanel.setYLabel(strings[5]);
                 left_view.endUpdate();
                 right_view.endUpdate();
              } catch(Exception e) {e.printStackTrace();}
           }

           protected JComponent buildProfilePanel() {
              try {
                 LinearLayoutWidget top_down = LinearLayoutWidget.vert(0,null);
                 LinearLayoutWidget left_right = LinearLayoutWidget.horz(0,null);
                 profilePanel = new ProfileWidget(2);
                 left_right.addStretch(10);
                 top_down.addComponent(left_right,0);
                 top_down.addComponent(profilePanel,10);
                 return top_down;
              } catch(Exception e) {e.printStackTrace();}
              return null;
           }

           protected JComponent buildInputPanel() {
              try {
                 LinearLayoutWidget top_down = LinearLayoutWidget.vert(0,null);
                 resultsPanel = new Canvas2D(false);
                 resultsPanel.setZoomable(true,true);
                 resultsPanel.setScrollable(true,true);
                 resultsPanel.getGraphView().initialize();
                 {
                    LinearLayoutWidget left_right = LinearLayoutWidget.horz(0,null);
                    methodComboBox.addItem(strings[16]);
                    methodComboBox.addItem(strings[4]);
                    left_right.addComponent(methodComboBox,1);
                    {
                       left_right.addComponent(new JLabel(strings[14]),0);
                       left_right.addComponent(maxOffsetField,1);
                       methodComboBox.addActionListener(this);
                       maxOffsetField.addActionListener(this);
                    }
                    left_right.addComponent(new JLabel(strings[39]),0);
                    left_right.addComponent(spacingField,1);
                    spacingField.addActionListener(this);
                    left_right.addComponent(computeButton,1);
                    computeButton.addActionListener(this);
                    left_right.addStretch(10);
                    top_down.addComponent(left_right,0);
                    top_down.addComponent(resultsPanel,10);
                 }
                 return top_down;
              } catch(Exception e) {e.printStackTrace();}
              return null;
           }

           protected JComponent buildTabs() {
              try {
                 JTabbedPane result = new JTabbedPane();
                 JSplitPane top_down = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
                 rightPanel = new Canvas2D(false);
                 rightPanel.setZoomable(true,true);
                 rightPanel.setAxesVisible(false);
                 rightPanel.setScrollable(true,true);
                 rightPanel.getGraphView().initialize();
                 leftPanel = new Canvas2D(false);
                 leftPanel.setZoomable(true,true);
                 leftPanel.setAxesVisible(false);
                 leftPanel.setScrollable(true,true);
                 leftPanel.getGraphView().initialize();
                 rightPanel.setMinimumSize(new Dimension(300,300));
                 leftPanel.setMinimumSize(new Dimension(300,300));
                 top_down.setLeftComponent(leftPanel);
                 top_down.setRightComponent(rightPanel);
                 result.add(strings[22],top_down);
                 result.add(strings[8],buildInputPanel());
                 result.add(strings[29],buildProfilePanel());
                 return result;
              } catch(Exception e) {e.printStackTrace();}
              return null;
           }
           @Override
           public void itemStateChanged(ItemEvent _event) {
           }
    //// Canvasses

    //// Profile
        protected void updateSelection() {
           try {
              profilePanel.clearViews();
              if(selectionOverlay.left < -9999)
                 return;
              selectionOverlay.hatched = false;
              selectionOverlay.visible = true;
              selectionOverlay.lineWidth = 0;
              selectionOverlay.color = Color.BLACK;
              var model = RefractionModel.getInstance();
              if(upholeModel.entries.size() < 1)
                 return;
              UpholeResultsLayer upholeResultsLayer = new UpholeResultsLayer(strings[17],selectionOverlay.left,selectionOverlay.top,selectionOverlay.right,selectionOverlay.bottom,200);
              upholeResultsLayer.setModel(upholeModel);
              profilePanel.getView(0).addLayer(upholeResultsLayer,2000);
              profilePanel.getView(1).addLayer(upholeResultsLayer,2001);
              HighlightStyle s = new HighlightStyle();
              s.filled = true;
              s.outlined = false;
              profilePanel.getView(0).addLayer(s,1000);
              profilePanel.getView(1).addLayer(s,1000);
              profilePanel.setPlotType(RenderMode.PlotLayerType.Normal);
              profilePanel.redraw();
              mapPanel.getGraphView().endUpdate();
              resultsPanel.getGraphView().endUpdate();
           } catch(Exception e) {ExceptionMonitor.add(e);}
        }
    //// Profile

    //// GenericObjectListener
       public void handleGenericObjectListener(Object _source,Object _sender_parameter) {
          try {
             if(_source == rectangleHandler) {
                if(rectangleHandler.busy)
                   return;
                if(upholeModel.entries.size() < 1)
                   return;
                selectionOverlay.left = rectangleHandler.left;
                selectionOverlay.top = rectangleHandler.top;
                selectionOverlay.right = rectangleHandler.right;
                selectionOverlay.bottom = rectangleHandler.bottom;
                updateSelection();
                return;
             }

             try {
                if(_source == dragHandler) {
                   try {
                      if(upholeModel.entries.size() < 1)
                         return;
                      upholeModel.setShift(dragHandler.dx,dragHandler.dy);
                      rightPanel.getGraphView().endUpdate();
                      leftPanel.getGraphView().endUpdate();
                      return;
                   } catch(Exception e) {throw e;}
                }
             } catch(Exception e) {throw e;}

             try {
                if(_source == pointHandler) {
                   upholeModel.setPoint(pointHandler.x,pointHandler.y);
                   resultsPanel.getGraphView().endUpdate();
                   mapPanel.getGraphView().endUpdate();
                   updateDisplays();
                }
             } catch(Exception e) {throw e;}
          } catch(Exception e) {
             ExceptionMonitor.add(e);
          }
       }
    //// GenericObjectListener

    //// File
        protected void openFile() {
           try {
              String file_name = Tools_Chooser.getFileName();
              RefractionModel model = RefractionModel.getInstance();
              model.getUpholeModel().load(file_name);
              computeAverages();
              model.refresh();
              applySettings();
           } catch(Exception e) {ExceptionMonitor.add(e);}
        }

        protected void saveFile() {
           try {
              String file_name = Tools_Chooser.getFileName();
              RefractionModel model = RefractionModel.getInstance();
              model.getUpholeModel().save(file_name);
              model.refresh();
              applySettings();
           } catch(Exception e) {ExceptionMonitor.add(e);}
        }

        protected void importFile() {
           try {
              String file_name = Tools_Chooser.getFileName();
              RefractionModel model = RefractionModel.getInstance();
              model.getUpholeModel().importData(file_name);
              computeAverages();
              model.refresh();
              applySettings();
           } catch(Exception e) {ExceptionMonitor.add(e);}
        }

        public void computeAverages() {
           try {
              var refraction_model = RefractionModel.getInstance();
              var uphole_model = refraction_model.getUpholeModel();
              for(var entry:uphole_model.entries) {
                 double time_sum = 0;
                 double weight_sum = 1e-20;
                 // Pass 0 uses the shot table, pass 1 the receiver table.
                 for(int pass = 0;pass <= 1;pass++) {
                    var table = refraction_model.shotTable();
                    if(pass == 1)
                       table = refraction_model.receiverTable();
                    int index_x = table.column_indexOfColumn(strings[6]);
                    int index_y = table.column_indexOfColumn(strings[19]);
                    int index_t = table.column_indexOfColumn(strings[30]);
                    int index_d = table.column_indexOfColumn(strings[10]);
                    for(int row = 0;row < table.row_count();row++) {
                       boolean disabled = table.getBool(row,index_d);
                       if(disabled)
                          continue;
                       double x = table.getDouble(row,index_x);
                       double y = table.getDouble(row,index_y);
                       double t = table.getDouble(row,index_t);
                       double dx = x - entry.x;
                       double dy = y - entry.y;
                       double distance_squared = dx * dx + dy * dy;
                       double weight_value = 1e6 / (1e6 + distance_squared * distance_squared);
                       time_sum += t * weight_value;
                       weight_sum += weight_value;
                    }
                 }
                 entry.time = time_sum / weight_sum;
              }
           } catch(Exception e) {
              ExceptionMonitor.add(e);
           }
        }
    ////File

    //// Misc
        protected void applySettings() {
           try {
              String value = depthField.getText();
              double depth = Tools_Widget.extractDouble(depthField,10,3,100);
              upholeModel.clear();
              upholeModel.setParameter(150,depth);
              drawMap();
              updateDisplays();
              {
                 var model = RefractionModel.getInstance();
                 var parameter_tree = model.getParameters();
                 parameter_tree = parameter_tree.ParameterTree_get(strings[13]);
                 parameter_tree.double_put(strings[23],depth);
                 model.persist();
              }

           } catch(Exception e) {ExceptionMonitor.add(e);}
        }
    //// Misc


    //// Properties
        protected JButton openButton;
        protected JButton saveButton;
        protected JButton importButton;
        protected JCheckBox overlayCheckBox;
        protected JCheckBox secondOverlayCheckBox;
        protected JButton applyButton;
        protected JComboBox modeComboBox;
        protected UpholeModel upholeModel;
        protected Canvas2D mapPanel;
        protected PointPicker pointHandler;
        protected DragHandler dragHandler;
        protected AngleWidget rectangleHandler;
        protected JTextField depthField;
        protected Canvas2D resultsPanel;
        protected JTextField maxOffsetField;
        protected JTextField spacingField;
        protected JComboBox methodComboBox;
        protected JButton computeButton;
        protected Canvas2D rightPanel;
        protected Canvas2D leftPanel;
        protected ProfileWidget profilePanel;
        public SelectionOverlay selectionOverlay;
    //// Properties


    private static final String[] strings;

    // Decodes the packed string table once at class load.
    static {
        String[] decoded = new String[44];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char partLength = '\u0004';
        int position = -1;
        decode: while (true) {
            int key = 70;
            position++;
            String part = packed.substring(position, position + partLength);
            int stage = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += partLength) < packedLength) {
                                    partLength = packed.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break decode;
                            default:
                                decoded[count++] = value;
                                if ((position += partLength) < packedLength) {
                                    partLength = packed.charAt(position);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                partLength = ',';
                                position = -1;
                                break;
                        }
                        key = 127;
                        position++;
                        part = packed.substring(position, position + partLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 48;
                            break;
                        case 1:
                            mask = 15;
                            break;
                        case 2:
                            mask = 35;
                            break;
                        case 3:
                            mask = 110;
                            break;
                        case 4:
                            mask = 78;
                            break;
                        case 5:
                            mask = 90;
                            break;
                        default:
                            mask = 86;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
