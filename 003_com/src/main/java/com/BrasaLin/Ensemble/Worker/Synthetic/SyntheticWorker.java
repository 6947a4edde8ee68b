package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SyntheticWorker extends EnsembleWorker_Base implements ItemListener, ActionListener, DocumentListener {

   private static final String[] strings;

   protected Ensemble outputEnsemble = null;
   protected Ensemble ensembleBuffer = new Ensemble();

   protected int shotIndex;
   protected SyntheticCreator creator;

   protected long elapsedTime;

   public SyntheticWorker() {
      try{
         prefKeyWord = strings[5];

         uniqueID_Text = strings[6];
         uniqueID_Int = strings[13];

         hasInputEnsembles = false;
         inputRequired = false;
         hasOutputEnsembles = true;
      }catch(Exception e){
         ExceptionMonitor.add(e);
      }
   }

   @Override
   public String uniqueID(){
      return strings[4];
   }

   @Override
   public boolean prepareSource(){
      try {
         shotIndex = 0;
         return true;
      }catch(Exception e){ ExceptionMonitor.add(e);  }
      return false;
   }


   @Override
   public boolean hasMoreEnsembles(){
      try {
         if (null == creator) creator = new SyntheticCreator();
         if (0 == shotIndex) {
            creator.createGeometry(parameters);
            creator.setVelocityModel(parameters);
         }
         if (shotIndex >= creator.shotCount()) return false;
         int si = shotIndex + 1000;
         ensembleBuffer.clearTraces(false);
         updateParameters(false);
         creator.createEnsemble(ensembleBuffer, si, optionCheckBox.isSelected());
         shotIndex++;
         return true;
      }catch(Exception e){
         ExceptionMonitor.add(e);
      }
      return false;
   }

   @Override
   public Ensemble nextEnsemble(){
      try{
         return ensembleBuffer;
      }catch(Exception e){
         ExceptionMonitor.add(e);
      }
      return null;
   }

   @Override
   public boolean hasEditorWidget(){
      return true;
   }


   protected JTabbedPane tabs = null;

   @Override
   public JComponent editorWidget() throws Exception {
      String[] flags = SyntheticFlags.activeFlags();
      JTabbedPane pane;
      try{
         parameters.int_get(sampleCountField, strings[2], 1000);
         parameters.int_get(traceLimitField, strings[50], 2000);
         parameters.int_get(recordLengthField, strings[10], 500);
         parameters.double_get(minFrequencyField, strings[35], 100);
         parameters.double_get(maxFrequencyField, strings[53], 800);
         parameters.double_get(minVelocityField, strings[36], 100);
         parameters.double_get(maxVelocityField, strings[54], 800);
         parameters.double_get(minOffsetField, strings[22], 100000);
         parameters.double_get(maxOffsetField, strings[55], 100000);
         parameters.double_get(sourceDepthField, strings[20], 300);
         parameters.double_get(receiverDepthField, strings[52], 300);
         parameters.double_get(waterDepthField, strings[21], 300);
         parameters.double_get(minTimeField, strings[47], 3000);
         parameters.double_get(timeStepField, strings[24], 5000);
         parameters.double_get(maxTimeField, strings[42], 7000);
         parameters.double_get(endTimeField, strings[46], 9000);

         tabs = new JTabbedPane();

         GridLayoutWidget surveyGrid = new GridLayoutWidget(3, null);
         int row = 0;
         surveyGrid.addSimple(row++, sampleCountLabel, sampleCountField);
         surveyGrid.addSimple(row++, traceLimitLabel, traceLimitField);
         surveyGrid.addSimple(row++, recordLengthLabel, recordLengthField);
         surveyGrid.addSimple(row++, minFrequencyLabel, minFrequencyField);
         surveyGrid.addSimple(row++, maxFrequencyLabel, maxFrequencyField);
         surveyGrid.addSimple(row++, minVelocityLabel, minVelocityField);
         surveyGrid.addSimple(row++, maxVelocityLabel, maxVelocityField);
         surveyGrid.addSimple(row++, spacerLabel, spacerLabel);
         surveyGrid.addSimple(row++, minOffsetLabel, minOffsetField);
         surveyGrid.addSimple(row++, maxOffsetLabel, maxOffsetField);
         tabs.add(surveyGrid, strings[30]);

         LinearLayoutWidget modelLayout = LinearLayoutWidget.vert(3, null);
         optionCheckBox.setSelected(parameters.bool_get(strings[14]));
         double maxDelay = parameters.double_get(strings[38], 2000);
         maxOffsetDelayField = new JTextField(Double.toString(maxDelay));
         maxOffsetDelayField.addActionListener(this);
         modelLayout.addHorzPair(optionCheckBox, 0, new JLabel(strings[7]), 10);
         modelLayout.addHorzPair(new JLabel(strings[60]), 0, maxOffsetDelayField, 10);

         GridLayoutWidget modelGrid = modelLayout.createGridLayoutWidget(0, null, 0);
         int modelRow = 0;
         modelGrid.addSimple(modelRow++, sourceDepthLabel, sourceDepthField);
         modelGrid.addSimple(modelRow++, receiverDepthLabel, receiverDepthField);
         modelGrid.addSimple(modelRow++, waterDepthLabel, waterDepthField);
         modelGrid.addSimple(modelRow++, spacerLabel, spacerLabel);
         modelGrid.addSimple(modelRow++, minTimeLabel, minTimeField);
         modelGrid.addSimple(modelRow++, timeStepLabel, timeStepField);
         modelGrid.addSimple(modelRow++, maxTimeLabel, maxTimeField);
         modelGrid.addSimple(modelRow++, endTimeLabel, endTimeField);
         tabs.add(modelLayout, strings[39]);

         pane = tabs;
      }catch(Exception e){
         ExceptionMonitor.add(e);
         throw e;
      }
      if (flags != null) {
         RefractionContext.prepare(new RefractionContext[5]);
      }
      return pane;
   }

   @Override
   public void getParametersFromWidget(){
      try{
         updateParameters(false);
      }catch(Exception e){
         ExceptionMonitor.add(e);
      }
   }


   @Override
   public double percentDone(){
      if (null != creator) {
         return 100. * shotIndex / (0.01 + creator.shotCount());
      }
      return 0.;
   }

   protected void work(Ensemble input)
           throws Exception {
      try {
         outputEnsemble = input;
      } catch (Exception e) {
         ExceptionMonitor.add(e);
         requestStop = false;
         workError = e.getMessage();
      }
   }


   public int outputCount(){
      return 1;
   }

   public boolean outputValid(int outNum) throws Exception {
      try{
         if(outNum!=0) return(false);
         return( null!=outputEnsemble );
      }catch(Exception e){
         throw(e);
      }
   }

   public String outputName(int outNum) throws Exception {
      try{
         if(0==outNum) return strings[33];
      }catch(Exception e){
         throw(e);
      }
      return strings[17];
   }

   @Override
   public Ensemble output(int outNum) throws Exception {
      try{

         if(outNum==0) return(outputEnsemble);
         else          return(null);

      }catch(Exception e){
         throw(e);
      }
   }


   @Override
   public void itemStateChanged(ItemEvent e) {
      try{
         getParametersFromWidget();
      }catch(Exception ee){
         ExceptionMonitor.add(ee);
      }
   }

   public void reloadEditorWidgetFromParams() {

   }

   @Override
   public void actionPerformed(ActionEvent e){
      try{
         getParametersFromWidget();
         broadcast (this, strings[28]);
      }catch(Exception ee){
         ExceptionMonitor.add(ee);
      }
   }

   @Override
   public void insertUpdate(DocumentEvent e) {
      try{
         updateParameters(false);
      }catch(Exception ee){
         ExceptionMonitor.add(ee);
      }
   }

   @Override
   public void removeUpdate(DocumentEvent e) {
      try{
         updateParameters(false);
      }catch(Exception ee){
         ExceptionMonitor.add(ee);
      }
   }

   @Override
   public void changedUpdate(DocumentEvent e) {
      try{
         updateParameters(false);
      }catch(Exception ee){
         ExceptionMonitor.add(ee);
      }
   }


   public void updateParameters( boolean info ) {
      try{
         if( null==tabs ) return;

         int sampleCount = Tools_Widget.extractInteger(sampleCountField, 1000, 1, 1000000);
         int traceLimit = Tools_Widget.extractInteger(traceLimitField, 2000, 1, 3000000);
         int recordLength = Tools_Widget.extractInteger(recordLengthField, 500, 1, 10000000);
         double minFrequency = Tools_Widget.extractDouble(minFrequencyField, 100, 1, 1000);
         double maxFrequency = Tools_Widget.extractDouble(maxFrequencyField, 800, 1, 10000);
         double minVelocity = Tools_Widget.extractDouble(minVelocityField, 100, 1, 1000);
         double maxVelocity = Tools_Widget.extractDouble(maxVelocityField, 800, 1, 10000);

         double minOffset = Tools_Widget.extractDouble(minOffsetField, 100000, 0, Double.MAX_VALUE);
         double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 100000, 0, Double.MAX_VALUE);

         double sourceDepth = Tools_Widget.extractDouble(sourceDepthField, 300, 1, 1.e8);
         double receiverDepth = Tools_Widget.extractDouble(receiverDepthField, 300, 1, 1.e8);
         double waterDepth = Tools_Widget.extractDouble(waterDepthField, 300, 1, 1.e8);

         double minTime = Tools_Widget.extractDouble(minTimeField, 3000, 50, 1.e6);
         double timeStep = Tools_Widget.extractDouble(timeStepField, 5000, minTime+1, 1.e6);
         double maxTime = Tools_Widget.extractDouble(maxTimeField, 7000, timeStep+1, 1.e6);
         double endTime = Tools_Widget.extractDouble(endTimeField, 9000, maxTime+1, 1.e6);


         parameters.int_put(strings[23], sampleCount);
         parameters.int_put(strings[11], traceLimit);
         parameters.int_put(strings[56], recordLength);

         parameters.double_put(strings[62], minFrequency);
         parameters.double_put(strings[15], maxFrequency);
         parameters.double_put(strings[0], minVelocity);
         parameters.double_put(strings[40], maxVelocity);

         parameters.double_put(strings[26], minOffset);
         parameters.double_put(strings[63], maxOffset);

         boolean option = optionCheckBox.isSelected();
         parameters.bool_put(strings[12], option);

         double maxDelay = Tools_Widget.extractDouble(maxOffsetDelayField, 2000, 0, 20000);

         parameters.double_put(strings[59], maxDelay);

         parameters.double_put(strings[31], sourceDepth);
         parameters.double_put(strings[16], receiverDepth);
         parameters.double_put(strings[43], waterDepth);

         parameters.double_put(strings[1], minTime);
         parameters.double_put(strings[32], timeStep);
         parameters.double_put(strings[18], maxTime);
         parameters.double_put(strings[3], endTime);


         if (info) {
            broadcast(this, strings[61]);
         }
      }catch(Exception e){
         ExceptionMonitor.add(e);
      }
   }   // end updateParameters()




   /// GUI Building ///


   protected JLabel sampleCountLabel = new JLabel(strings[27]);
   protected JLabel traceLimitLabel = new JLabel(strings[25]);
   protected JLabel recordLengthLabel = new JLabel(strings[8]);
   protected JLabel minFrequencyLabel = new JLabel(strings[29]);
   protected JLabel maxFrequencyLabel = new JLabel(strings[9]);
   protected JLabel minVelocityLabel = new JLabel(strings[49]);
   protected JLabel maxVelocityLabel = new JLabel(strings[37]);
   protected JLabel minOffsetLabel = new JLabel(strings[58]);
   protected JLabel maxOffsetLabel = new JLabel(strings[44]);
   protected JLabel sourceDepthLabel = new JLabel(strings[41]);
   protected JLabel receiverDepthLabel = new JLabel(strings[51]);
   protected JLabel waterDepthLabel = new JLabel(strings[19]);
   protected JLabel minTimeLabel = new JLabel(strings[57]);
   protected JLabel timeStepLabel = new JLabel(strings[48]);
   protected JLabel maxTimeLabel = new JLabel(strings[34]);
   protected JLabel endTimeLabel = new JLabel(strings[45]);

   protected JLabel spacerLabel = new JLabel(" ");

   protected JTextField sampleCountField = new JTextField(Integer.toString(1000));
   protected JTextField traceLimitField = new JTextField(Integer.toString(2000));
   protected JTextField recordLengthField = new JTextField(Integer.toString(500));
   protected JTextField minFrequencyField = new JTextField(Double.toString(100));
   protected JTextField maxFrequencyField = new JTextField(Double.toString(800));
   protected JTextField minVelocityField = new JTextField(Double.toString(100));
   protected JTextField maxVelocityField = new JTextField(Double.toString(800));
   protected JTextField minOffsetField = new JTextField(Double.toString(100000));
   protected JTextField maxOffsetField = new JTextField(Double.toString(100000));
   protected JTextField sourceDepthField = new JTextField(Double.toString(300));
   protected JTextField receiverDepthField = new JTextField(Double.toString(300));
   protected JTextField waterDepthField = new JTextField(Double.toString(300));
   protected JTextField minTimeField = new JTextField(Double.toString(3000));
   protected JTextField timeStepField = new JTextField(Double.toString(5000));
   protected JTextField maxTimeField = new JTextField(Double.toString(7000));
   protected JTextField endTimeField = new JTextField(Double.toString(9000));

   protected JCheckBox optionCheckBox = new JCheckBox();

   protected JTextField maxOffsetDelayField;


   // The worker's texts are unpacked from two packed blocks once, when the class loads.
   static {
      String[] decoded = new String[64];
      int count = unpackStrings("", '\u000f', 38, decoded, 0);
      unpackStrings("", '\u000b', 99, decoded, count);
      strings = decoded;
   }

   // Each chunk after the first is preceded by a char holding its length.
   private static int unpackStrings(String packed, int firstLength, int seed, String[] target, int count) {
      int length = packed.length();
      int chunkLength = firstLength;
      int pos = 0;
      while (true) {
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (chars[k] ^ (seed ^ mask(k % 7)));
         }
         target[count++] = new String(chars).intern();
         pos += chunkLength;
         if (pos >= length) {
            return count;
         }
         chunkLength = packed.charAt(pos);
         pos++;
      }
   }

   private static int mask(int index) {
      switch (index) {
         case 0:
            return 117;
         case 1:
            return 38;
         case 2:
            return 49;
         case 3:
            return 68;
         case 4:
            return 82;
         case 5:
            return 116;
         default:
            return 71;
      }
   }

}
