package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Seismic.SeismicModel;
import com.BrasaLin.Stack.StackProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class SeismicRunDialog extends JDialog implements ActionListener
{
  protected JTextField traceSpacingField = new JTextField(labels[ 4]);
  protected JTextField timeSampleField = new JTextField(labels[23]);
  protected JProgressBar progressBar = new JProgressBar();
  protected JButton runButton = new JButton(labels[14]);
  protected JButton cancelButton;
  protected JTextField minOffsetField = new JTextField("");
  protected JTextField maxOffsetField = new JTextField(labels[16]);
  protected JCheckBox flagCheckBox = new JCheckBox(labels[17]);
  protected double startX;
  protected double startY;
  protected double endX;
  protected double endY;
  protected boolean singleMode;
  protected double lateralSpacing = 0.0;
  protected int traceCount;
  public SeismicModel result = null;
  private static final String[] labels;

  // Decodes the packed text table used by the dialog.
  static
  {
    String[] decoded = new String[25];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0005';
    int position = -1;
    int key = 20;
    boolean secondPart = false;
    while (true)
    {
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      char[] chars = chunk.toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int mask;
        switch (index % 7)
        {
          case 0:
            mask = 27;
            break;
          case 1:
            mask = 101;
            break;
          case 2:
            mask = 52;
            break;
          case 3:
            mask = 51;
            break;
          case 4:
            mask = 88;
            break;
          case 5:
            mask = 6;
            break;
          default:
            mask = 97;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packedLength)
      {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (secondPart)
        break;
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0002';
      position = -1;
      key = 25;
      secondPart = true;
    }
    labels = decoded;
  }

  public SeismicRunDialog(double startX, double startY, double endX, double endY, boolean singleMode, double lateralSpacing, int traceCount)
  {
    try
    {
      this.singleMode = singleMode;
      this.lateralSpacing = lateralSpacing;
      this.traceCount = traceCount;
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      GridLayoutWidget controlPanel = layout.createGridLayoutWidget(3, 0);
      ParameterTree tree = RefractionContext.getInstance().getParameters();
      traceSpacingField.setText(tree.string_get(labels[19],labels[23]));
      timeSampleField.setText(tree.string_get(labels[21],labels[23]));
      minOffsetField.setText(tree.string_get(labels[2],""));
      maxOffsetField.setText(tree.string_get(labels[22],labels[0]));
      controlPanel.addSimple(0, new JLabel(labels[15]), traceSpacingField);
      controlPanel.addSimple(1, new JLabel(labels[18]), timeSampleField);
      controlPanel.addSimple(2, new JLabel(labels[13]), minOffsetField);
      controlPanel.addSimple(3, new JLabel(labels[5]), maxOffsetField);
      if (!singleMode)
      {
        if (RefractionContext.getInstance().isFlagAvailable())
          layout.addComponent(flagCheckBox, 0);
      }
      runButton.addActionListener(this);
      layout.addComponent(runButton, 0);
      layout.addComponent(progressBar, 0);
      LinearLayoutWidget model = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      model.addStretch(10);
      cancelButton = model.createButton(labels[8], this, 0);
      model.addStretch(10);
      getContentPane().add(layout, labels[12]);
      getContentPane().add(model, labels[9]);
      setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      pack();
      setTitle(labels[24]);
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  protected void runSingleModel()
  {
    int[] allowStop = StackFlags.get();
    boolean stopSet = false;
    try {

          StackProject stackProject = RefractionContext.getInstance().getStackProject();

          stopSet = RefractionContext.getInstance().isUpdateEnabled();
          RefractionContext.getInstance().setUpdateEnabled(false);

          String modelName = stackProject.nextModelName();

          if (! stackProject.acceptModelName(modelName)) {
            RefractionContext.getInstance().setUpdateEnabled(stopSet);
            return;
          }

          double meters = Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY) + 1.0);
          double minCellDimension = meters / 400.0;
          double maxCellDimension = meters / 40.0;

          double sourceSpacing =
            Tools_Widget.extractDouble(traceSpacingField,
                                       100.0,
                                       minCellDimension,
                                       maxCellDimension);

          double recordSampleScan =
                  Tools_Widget.extractDouble(timeSampleField,
                  100.0,
                  10.0,
                  1000.0);

          double minimumOffset =
            Tools_Widget.extractDouble(minOffsetField,
                                       0.0,
                                       0.0,
                                       1000000.0);

          double maximumOffset =
                  Tools_Widget.extractDouble(maxOffsetField,
                          50000.0,
                          minimumOffset + 1.0,
                          minimumOffset + 1000000.0);

          RefractionContext context = RefractionContext.getInstance();
          ParameterTree tree = context.getParameters();
          tree.string_put(labels[1], traceSpacingField.getText());
          tree.string_put( labels[10], timeSampleField.getText());
          tree.string_put( labels[3], minOffsetField.getText());
          tree.string_put( labels[20], maxOffsetField.getText());

          context.saveParameters();
          ITraceTable array = context.getTraceData().traceTable();
          long totalTraceCount = array.rowCount();
          progressBar.setMaximum( (int) (totalTraceCount / 10L));

          long ensembleInterval = 5000;
          Ensemble ensemble = new Ensemble();

          String projectPath = Tools_FileSystem.confirmSubDirectoryExists(stackProject.getDirectory(), modelName);

          SeismicModel model = new SeismicModel(
                  projectPath,
                  startX,
                  startY,
                  endX,
                  endY,
                  sourceSpacing,
                  recordSampleScan);

          model.minimumOffset = minimumOffset;
          model.maximumOffset = maximumOffset;
          model.modelSettings = RefractionContext.getInstance().getModelSettings();
          model.flag = flagCheckBox.isSelected();

          int progressHeight = progressBar.getSize().height;
          int progressWidth = progressBar.getSize().width;

          RefractionContext.getInstance().beginProcessing();

          for (long firstTraceOrdinal = 0; firstTraceOrdinal < totalTraceCount; )
          {
            progressBar.setValue((int) (firstTraceOrdinal / 10L));
            progressBar.paintImmediately(0, 0, progressWidth, progressHeight);

            context.readEnsemble(ensemble, firstTraceOrdinal, 5000, true);
            model.addEnsemble(ensemble);

            firstTraceOrdinal += ensembleInterval;

            if (allowStop != null)
              break;

            if ((int) (firstTraceOrdinal / ensembleInterval) % 20 == 0)
            {
              double percentDone = 100.0 * firstTraceOrdinal / totalTraceCount;
              System.out.println(labels[6] + Double.toString(percentDone));
            }
            if (allowStop != null)
              break;
          }
          model.finish();

          stackProject.refreshModels();

          RefractionContext.getInstance().endProcessing();

          result = model;

          dispose();
        }
        catch (Exception ex) {
          ExceptionMonitor.add(ex);
        }
        try {
          RefractionContext.getInstance().setUpdateEnabled(stopSet);
          dispose();
        }
        catch (Exception ex) {
          ExceptionMonitor.add(ex);
        }
        try {
          RefractionContext.getInstance().endProcessing();
          dispose();
        }
        catch (Exception ex) {
          ExceptionMonitor.add(ex); } }

  protected void runMultipleModels() {
    int[] allowStop = StackFlags.get();
    boolean stopSet = false;
    try {
      StackProject stackProject = RefractionContext.getInstance().getStackProject();

      stopSet = RefractionContext.getInstance().isUpdateEnabled();
      RefractionContext.getInstance().setUpdateEnabled(false);

      int autoID = stackProject.nextModelId();

      traceCount = Math.max(traceCount, 3);
      if (traceCount % 2 == 0) {
        traceCount += 1;
      }
      int centralGather = traceCount / 2;
      double meters = Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY) + 1.0);
      double minCellDimension = meters / 400.0;
      double maxCellDimension = meters / 40.0;

      double sourceSpacing =
              Tools_Widget.extractDouble(traceSpacingField,
                      100.0,
                      minCellDimension,
                      maxCellDimension);

      double recordSampleScan =
              Tools_Widget.extractDouble(timeSampleField,
                      100.0,
                      10.0,
                      1000.0);

      double minimumOffset =
              Tools_Widget.extractDouble(minOffsetField,
                      0.0,
                      0.0,
                      1000000.0);

      double maximumOffset =
              Tools_Widget.extractDouble(maxOffsetField,
                      50000.0,
                      minimumOffset + 1.0,
                      minimumOffset + 1000000.0);

      double radians = Math.atan2(endY - startY, endX - startX);
      radians += Math.PI / 2.0;
      double dx = lateralSpacing * Math.cos(radians);
      double dy = lateralSpacing * Math.sin(radians);

      ArrayList<SeismicModel> models = new ArrayList<>();

      for (int i = -centralGather; i <= centralGather; i++) {

        int id = autoID + i + centralGather;
        String modelName = labels[7] + Integer.toString(id);
        String projectPath = stackProject.getDirectory() + "" + modelName;

        if (allowStop != null)
          return;

        if (! stackProject.acceptModelName(modelName)) {
          RefractionContext.getInstance().setUpdateEnabled(stopSet);
          return;
        }

        double offset_startX = startX + (double) i * dx;
        double offset_startY = startY + (double) i * dy;
        double offset_endX = endX + (double) i * dx;
        double offset_endY = endY + (double) i * dy;

        SeismicModel model = new SeismicModel(
                projectPath,
                offset_startX,
                offset_startY,
                offset_endX,
                offset_endY,
                sourceSpacing,
                recordSampleScan);

        model.minimumOffset = minimumOffset;
        model.maximumOffset = maximumOffset;
        model.modelSettings = RefractionContext.getInstance().getModelSettings();
        model.flag = false;

        models.add(model);

        if (allowStop != null)
          break;
      }
      RefractionContext context = RefractionContext.getInstance();

      ITraceTable array = context.getTraceData().traceTable();
      long totalTraceCount = array.rowCount();
      progressBar.setMaximum( (int) (totalTraceCount / 100L));

      long ensembleInterval = 5000;
      Ensemble ensemble = new Ensemble();

      int progressHeight = progressBar.getSize().height;
      int progressWidth = progressBar.getSize().width;

      for (long firstTraceOrdinal = 0; firstTraceOrdinal < totalTraceCount; )
      {
        progressBar.setValue( (int)(firstTraceOrdinal / 100L));
        progressBar.paintImmediately(0, 0, progressWidth, progressHeight);

        context.readEnsemble(ensemble, firstTraceOrdinal, 5000, true);

        if (allowStop != null)
          break;

        for (SeismicModel model : models) {
          model.addEnsemble(ensemble);

          if (allowStop != null)
            break;
        }

        firstTraceOrdinal += ensembleInterval;

        if ((int) (firstTraceOrdinal / ensembleInterval) % 20 == 0)
        {
          double percentDone = 100.0 * firstTraceOrdinal / totalTraceCount;
          System.out.println(labels[11] + Double.toString(percentDone));
        }
        if (allowStop != null)
          break;
      }
      for (SeismicModel model : models) {
        model.finish();
        if (allowStop != null)
          break;
      }

      stackProject.refreshModels();

      result = models.get(centralGather);
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
    try {
      RefractionContext.getInstance().setUpdateEnabled(stopSet);
      dispose();
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex); } }

  @Override
  public void actionPerformed(ActionEvent evt) {
    int[] allowStop = StackFlags.get();
    try {
      Object source = evt.getSource();
      if (source == runButton)
      {
        if (!singleMode) {
          runSingleModel();
          if (allowStop != null)
            runMultipleModels();
        }
        else {
          runMultipleModels();
        }
      }
      else if (source == cancelButton)
      {
        dispose();
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
}
