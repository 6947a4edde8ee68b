package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeAnalysis;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.HybridGLI.HybridGLIProject;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.EnsembleSelectorWidget;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener {
  
  // Encoded string table, decoded once when the class loads.
  private static final String[] STRINGS;
  
  static {
    String[] decoded = new String[30];
    int count = 0;
    for (int pass = 0; pass < 2; pass++) {
      String source = pass == 0 ? "" : "";
      int seed = pass == 0 ? 60 : 10;
      int chunkLength = pass == 0 ? 5 : 13;
      int pos = 0;
      while (true) {
        char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
        for (int x = 0; x < chars.length; x++) {
          int mask;
          switch (x % 7) {
            case 0: mask = 72; break;
            case 1: mask = 20; break;
            case 2: mask = 120; break;
            case 3: mask = 59; break;
            case 4: mask = 67; break;
            case 5: mask = 101; break;
            default: mask = 96; break;
          }
          chars[x] = (char) (chars[x] ^ (seed ^ mask));
        }
        decoded[count++] = new String(chars).intern();
        pos += chunkLength;
        if (pos >= source.length())
          break;
        // Each following chunk is prefixed by its length.
        chunkLength = source.charAt(pos);
        pos++;
      }
    }
    STRINGS = decoded;
  }
  
  // GUI controls.
  protected JRadioButton shotRadio = new JRadioButton(STRINGS[16]);
  protected JRadioButton rangeRadio = new JRadioButton(STRINGS[5]);
  protected JRadioButton indexRadio = new JRadioButton(STRINGS[21]);
  protected JRadioButton sequenceRadio = new JRadioButton(STRINGS[2]);
  protected ButtonGroup radioGroup = new ButtonGroup();
  protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
  protected LinearLayoutWidget indexRow;
  protected JComboBox<String> indexCombo = new JComboBox<>();
  protected LinearLayoutWidget sequenceRow;
  protected JComboBox<String> sequenceCombo = new JComboBox<>();
  protected LinearLayoutWidget rangeRow;
  protected EnsembleSelectorWidget headerSelector;
  protected JTextField minField = new JTextField("");
  protected JTextField maxField = new JTextField(STRINGS[0]);
  protected ParameterBinder formBuilder = new ParameterBinder();
  
  // Events.
  protected GenericObjectListener changeBroadcaster = new GenericObjectListener();
  
  // State information.
  protected boolean updatingFromCode = false;
  
  public PickingWidget(String title) {
    super(Direction.Vertical, 3, title);
    
    try {
      headerSelector = new EnsembleSelectorWidget(3, STRINGS[17]);
      headerSelector.getChangeBroadcaster().addListener(this);
      radioGroup.add(shotRadio);
      radioGroup.add(rangeRadio);
      radioGroup.add(indexRadio);
      radioGroup.add(sequenceRadio);
      minField.addActionListener(this);
      maxField.addActionListener(this);
      shotRadio.addActionListener(this);
      rangeRadio.addActionListener(this);
      indexRadio.addActionListener(this);
      sequenceRadio.addActionListener(this);
      addComponent(shotRadio, 0);
      shotRadio.setSelected(true);
      createGapLabel(20);
      addComponent(indexRadio, 0);
      indexRow = createHorizontal(0, null, 0);
      indexRow.addComponent(new JLabel(STRINGS[10]), 0);
      indexRow.addComponent(indexCombo, 10);
      indexCombo.addItem(STRINGS[13]);
      for (int x = 1; x < 10; x++)
        indexCombo.addItem(String.format(STRINGS[11], x));
      indexCombo.setSelectedIndex(0);
      indexCombo.addItemListener(this);
      createGapLabel(20);
      addComponent(sequenceRadio, 0);
      sequenceRow = createHorizontal(0, null, 0);
      sequenceRow.addComponent(new JLabel(STRINGS[20]), 0);
      sequenceRow.addComponent(sequenceCombo, 10);
      sequenceCombo.addItem(STRINGS[24]);
      for (int x = 1; x < 10; x++)
        sequenceCombo.addItem(String.format(STRINGS[12], x));
      sequenceCombo.setSelectedIndex(0);
      sequenceCombo.addItemListener(this);            
      createGapLabel(20);
      addComponent(rangeRadio, 0);
      rangeRow = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);      
      rangeRow.addComponent(headerSelector, 0);
      LinearLayoutWidget row = rangeRow.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
      row.addComponent(new JLabel(STRINGS[6]), 0);
      row.addComponent(minField, 10);
      row.addComponent(new JLabel(STRINGS[14]), 0);
      row.addComponent(maxField, 10);
      rangeRow.setEnabled(rangeRadio.isSelected());
      
      addStretch(10);
      
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      
      formBuilder.bindComboBox(STRINGS[9], indexCombo, 0);
      formBuilder.bindComboBox(STRINGS[19], sequenceCombo, 0);
      formBuilder.bindInteger(STRINGS[27], 0);
      formBuilder.bindRadioButton(STRINGS[25], shotRadio);
      formBuilder.bindRadioButton(STRINGS[25], indexRadio);
      formBuilder.bindRadioButton(STRINGS[25], sequenceRadio);
      formBuilder.bindRadioButton(STRINGS[25], rangeRadio);
      formBuilder.bindHeaderSelector(STRINGS[1], headerSelector, STRINGS[18], STRINGS[15]);
      formBuilder.bindTextField(STRINGS[23], minField, "");
      formBuilder.bindTextField(STRINGS[29], maxField, STRINGS[22]);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Gets whether index mode is currently selected.
   * @return true if index mode is selected for filtering ensembles by, else false.
   */
  public boolean isIndexMode() {
    return indexRadio.isSelected();
  }
  
  /**
   * Sets a filter from serialized filter information.
   * @param parameters Serialized filter information.
   */
  public void setParameters(ParameterTree parameters) {
    try {
      formBuilder.loadParameters(parameters.ParameterTree_get(STRINGS[28]));

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Resets all form fields on this widget.
   */
  public void resetForm() {
    try {
      formBuilder.reset();

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Counts the number of matching traces in the ensemble that match the selected criteria.
   * 
   * @param ensemble Target ensemble.
   * @return Count of number of matching traces.
   */
  public int countMatchingTraces(Ensemble ensemble) {
    try {
      if (ensemble == null)
        return 0;
      else if (shotRadio.isSelected())
        return ensemble.traceCount();
            
      else if (sequenceRadio.isSelected()) {
        
        // Get the current project.
        HybridGLIProject project = RefractionProject.getCurrent().getHybridGLIProject();
        
        // Check if no delay time analysis is found.
        if (project.getDelayTimeSettings().getEntryCount() < 1)
          return 0;
        
        // Let the delay time settings prepare the ensemble headers.
        DelayTimeSettings analysis = project.getDelayTimeSettings();
        analysis.assignHeaders(ensemble, STRINGS[7]);
        
        // If the header entry does not exist for the ensemble, do not consider any traces.
        if (!ensemble.dictionary().containsEntry(STRINGS[3], STRINGS[26]))
          return 0;
        
        // Loop through the traces to count the number of traces.
        int targetSequence = sequenceCombo.getSelectedIndex();
        int sequenceIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[26]);
        int count = 0;
        for (int x = 0; x < ensemble.traceCount(); x++) {
          EnsembleTrace trace = ensemble.trace(x);      
          int sequence = trace.header().getInt(sequenceIndex);
          trace.paintInfo.visible = false;
          if (sequence >= 1 && (sequence == targetSequence || targetSequence == 0))
            count++;
        }
        
        return count;
      }
      
      // Handle counting traces when selecting by index.
      else if (indexRadio.isSelected()) {
        
        // Check if no delay time analysis is found.
        DelayTimeAnalysis project = RefractionProject.getDelayTimeAnalysis();
        if (project.getSettings().getEntryCount() < 1)
          return 0;
        
        // Check if the ensemble lacks the index header entry.
        if (!ensemble.dictionary().containsEntry(STRINGS[18], STRINGS[8])) 
          return 0;          

        // Loop through the traces to count the number of traces.
        int targetIndex = indexCombo.getSelectedIndex();
        int indexIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[4]);
        int count = 0;
        for (int x = 0; x < ensemble.traceCount(); x++) {
          EnsembleTrace trace = ensemble.trace(x);          
          int sequence = trace.header().getInt(indexIndex);
          trace.paintInfo.visible = false;
          trace.paintInfo.enabled = false;
          if (sequence >= 1 && (sequence == targetIndex || targetIndex == 0)) {
            count++;
            trace.paintInfo.enabled = true;
          }
        }
      
        return count;
      }
      
      // Handle counting traces when selecting by range.
      else if (rangeRadio.isSelected()) {
        String plane = headerSelector.getSelectedPlane();
        String key = headerSelector.getSelectedEntry();
        if (!ensemble.dictionary().containsEntry(plane, key)) 
          return 0;
        
        // Read the pick range from the text fields.
        int index = ensemble.dictionary().getEntryIndex(plane, key);
        double min = Tools_Widget.extractDouble(minField, 0.0, -1E30D, 1E30D);
        double max = Tools_Widget.extractDouble(maxField, 0.0, -1E30D, 1E30D);
        int count = 0;
        for (int x = 0; x < ensemble.traceCount(); x++) {
          EnsembleTrace trace = ensemble.trace(x);
          double value = trace.header().getDouble(index);
          if (value >= min && value <= max) 
            count++;
        }
      
        return count;
      }
      
      return 0;
    
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      return 0;
    }
  }
  
  /**
   * Applies a filter to the ensemble.
   * 
   * @param ensemble Ensemble to apply filter to.
   */
  public void applyFilter(Ensemble ensemble) {
    try {
      if (ensemble == null)
        return;
      
      // First, reset the paint flags of all traces.
      for (int x = 0; x < ensemble.traceCount(); x++) {
        EnsembleTrace trace = ensemble.trace(x);      
        trace.paintInfo.visible = true;
        trace.paintInfo.enabled = true;
      }
      
      // Then, check for the filter option.
      if (sequenceRadio.isSelected()) {
        
        // First, check for delay time settings in the current HybridGLI project.
        HybridGLIProject project = RefractionProject.getCurrent().getHybridGLIProject();
        if (project.getDelayTimeSettings().getEntryCount() < 1) {
          shotRadio.setSelected(true);
          return;
        }
        
        // Second, let the delay time settings prepare the ensemble headers.
        DelayTimeSettings analysis = project.getDelayTimeSettings();
        analysis.assignHeaders(ensemble, STRINGS[26]);
        
        // If the header entry does not exist for the ensemble, do not consider any traces.
        if (!ensemble.dictionary().containsEntry(STRINGS[18], STRINGS[26]))
          return;
        
        // Third, mark the traces that match the selected sequence.
        int targetSequence = sequenceCombo.getSelectedIndex();
        int sequenceIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[26]);
        for (int x = 0; x < ensemble.traceCount(); x++) {
          EnsembleTrace trace = ensemble.trace(x);
          int sequence = trace.header().getInt(sequenceIndex);
          trace.paintInfo.visible = false;
          if (sequence >= 1 && (sequence == targetSequence || targetSequence == 0))
            trace.paintInfo.visible = true;
        }
      }
      
      // Fourth, handle filters when selecting by index.
      else if (indexRadio.isSelected()) {        
        // Check if no delay time analysis is found.
        DelayTimeAnalysis project = RefractionProject.getDelayTimeAnalysis();
        if (project.getSettings().getEntryCount() < 1) {
          shotRadio.setSelected(true);
          return;
        }
        
        // Check if the ensemble lacks the index header entry.
        if (!ensemble.dictionary().containsEntry(STRINGS[18], STRINGS[4])) 
          return;          

        // Mark the traces that match the selected index.
        int targetIndex = indexCombo.getSelectedIndex();
        int indexIndex = ensemble.dictionary().getEntryIndex(STRINGS[18], STRINGS[4]);
        for (int x = 0; x < ensemble.traceCount(); x++) {
          EnsembleTrace trace = ensemble.trace(x);
          int sequence = trace.header().getInt(indexIndex);
          trace.paintInfo.visible = false;
          trace.paintInfo.enabled = false;
          if (sequence >= 1 && (sequence == targetIndex || targetIndex == 0)) {
            trace.paintInfo.visible = true;
            trace.paintInfo.enabled = true;
          }
        }
      }
      
      // Fifth, apply filter by range.
      else if (rangeRadio.isSelected()) {
        String plane = headerSelector.getSelectedPlane();
        String key = headerSelector.getSelectedEntry();
        if (!ensemble.dictionary().containsEntry(plane, key)) 
          return;

        // Read the pick range from the text fields.
        int index = ensemble.dictionary().getEntryIndex(plane, key);
        double min = Tools_Widget.extractDouble(minField, 0.0, -1E30D, 1E30D);
        double max = Tools_Widget.extractDouble(maxField, 0.0, -1E30D, 1E30D);
        for (int x = 0; x < ensemble.traceCount(); x++) {
          EnsembleTrace trace = ensemble.trace(x);
          double value = trace.header().getDouble(index);
          trace.paintInfo.visible = value >= min && value <= max;
        }
      }
      
      return;
    
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Mouse events are not used.
   */
  @Override public void mouseClicked(MouseEvent me) { }
  @Override public void mouseEntered(MouseEvent me) { }
  @Override public void mouseExited(MouseEvent me) { }
  @Override public void mousePressed(MouseEvent me) { }
  @Override public void mouseReleased(MouseEvent me) { }
  
  public void setHeaderDictionary(EnsembleHeaderDictionary dictionary) {
    
    try {
      headerSelector.setDictionary(dictionary);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  public GenericObjectListener getChangeBroadcaster() {
    return changeBroadcaster;
  }
  
  /**
   * Helper method that selects the form fields that fits the given index.
   * @param index Selected index to change picking filter options.
   */
  public void setSelectedIndex(int index) {
    
    try {
      if (index < 0 || index >= indexCombo.getItemCount())
        return;
      
      indexCombo.setSelectedIndex(index);
      sequenceCombo.setSelectedIndex(index);
      
    } catch (Exception ex) {
     ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Sets the pick plane and passes it on to the header selector.
   * @param plane Plane to use.
   */
  public void setPickPlane(PickPlaneEnum plane) {
    
    try {
      pickPlane = plane;
      headerSelector.setPickPlane(plane);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
  
  public void setHeaderRange(String plane, String key, double min, double max, boolean notify) {
    
    try {
      updatingFromCode = true;
      
      headerSelector.setSelection(plane, key);
      minField.setText(Double.toString(min));
      maxField.setText(Double.toString(max));
      rangeRadio.setSelected(true);
      if (notify) 
        changeBroadcaster.broadcast(this, null);      
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      
    } finally {
      updatingFromCode = false;
      
    }
  }
  
  /**
   * Sets this widget to pick traces using traditional shot mode.
   * @param notify If true, then changeBroadcaster is notified of a change in state.
   */
  public void selectShot(boolean notify) {
    
    try {
      updatingFromCode = true;
      
      shotRadio.setSelected(true);
      if (notify)
        changeBroadcaster.broadcast(this, null);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      
    } finally {
      updatingFromCode = false;
      
    }
  }
  
  /**
   * Sets this widget to pick index mode.
   * @param notify If true, then changeBroadcaster is notified of a change in state.
   */
  public void selectIndexMode(boolean notify) {
    
    try {
      updatingFromCode = true;
      
      indexRadio.setSelected(true);
      indexCombo.setSelectedIndex(0);
      if (notify)
        changeBroadcaster.broadcast(this, null);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      
    } finally {
      updatingFromCode = false;
      
    }
  }
  
  /********** Event handlers **********/ 

  @Override public void actionPerformed(ActionEvent ae) {
    
    try {
      rangeRow.setEnabled(rangeRadio.isSelected());
      changeBroadcaster.broadcast(this, null);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override public void handleGenericObjectListener(Object owner, Object userParameter) {
    
    try {
      changeBroadcaster.broadcast(this, null);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override public void itemStateChanged(ItemEvent ie) {
    
    try {
      if (updatingFromCode)
        return;
      changeBroadcaster.broadcast(this, null);
      
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
}
