package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EchosValueType extends EnsembleWorker_Base implements ActionListener {
   protected Ensemble  inputEnsemble  = null;
   protected Ensemble  scratchEnsemble = new Ensemble();

   protected LinearLayoutWidget layoutWidget = null;

   protected JTextField  startValueField;
   protected JTextField  endValueField;
   protected JTextField  firstStepField;
   protected JTextField  firstOffsetField;
   protected JTextField  secondStepField;
   protected JTextField  secondOffsetField;
   protected JTextField  thirdStepField;
   protected JTextField  fourthStepField;
   protected JTextField  durationField;
   protected JTextField  delayField;

   protected double  startValue;
   protected double  endValue;
   protected double  firstStep;
   protected double  firstOffset;
   protected double  secondStep;
   protected double  secondOffset;
   protected double  thirdStep;
   protected double  fourthStep;
   protected double  duration;
   protected double  delay;

   public EchosValueType() {
      super();
      try {
         workerName             = strings[6];
         workerShortDescription = strings[9];
         workerLongDescription  = strings[39];
         percentDoneEnabled     = false;
         acceptsInputEnsembles  = false;
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   public String uniqueID() {
      return strings[46];
   }

   /**
    * Returns true if additional input ensembles need to be read, 
    * otherwise returns false. 
    */
   public boolean hasMoreEnsembles() {
      return false;
   }

   /**
    * Returns a value indicating how far this worker has progressed.
    */
   public double percentDone() {
      return 0.0;
   }

   /**
    * Returns a new output ensemble or null if no more output ensembles 
    * exist.
    */
   public Ensemble nextEnsemble() {
      return null;
   }

   /**
    * This method should get parameters from the editor widget. 
    */
   public void getParametersFromWidget() {
      try {
         if (layoutWidget == null) {
            return;
         }

         startValue = Tools_Widget.extractDouble (startValueField, 100.0,
            10.0, 500.0);

         endValue = Tools_Widget.extractDouble (endValueField, startValue+100.0,
            startValue+10.0, startValue+1000.0);

          params.double_put(strings[29], startValue);
          params.double_put(strings[45], endValue);

           firstStep = Tools_Widget.extractDouble (firstStepField, 3000.0,
                        1000.0, 5000.0);
          params.double_put(strings[13], firstStep);

           secondStep = Tools_Widget.extractDouble (secondStepField,
                        firstStep+2000.0, firstStep+500.0, firstStep+5000.0);

           firstOffset = Tools_Widget.extractDouble (firstOffsetField, 200.0,
                        100.0, 3000.0);

          params.double_put(strings[0], secondStep);
          params.double_put(strings[2], firstOffset);

           thirdStep = Tools_Widget.extractDouble (thirdStepField,
                        secondStep+2000.0, secondStep+500.0, secondStep+5000.0);

           secondOffset = Tools_Widget.extractDouble (secondOffsetField, 200.0,
                        100.0, 3000.0);

          params.double_put(strings[22], thirdStep);
          params.double_put(strings[47], secondOffset);

           fourthStep = Tools_Widget.extractDouble (fourthStepField,
                        thirdStep+2000.0, thirdStep+500.0, thirdStep+5000.0);

          params.double_put(strings[14], fourthStep);

         delay = Tools_Widget.extractDouble(delayField, 1000.0, 300.0, 2000.0);
         duration = Tools_Widget.extractDouble(durationField, 3000.0,
                                               2000.0,5000.0);
         params.double_put(strings[33], delay);
         params.double_put(strings[8], duration);
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }

   /**
    * Returns true if this worker wants to generate an editor widget.
    */
   public boolean hasEditorWidget() {
      return true;
   }

   /**
    * If this worker generates an editor widget, this method should 
    * return it, otherwise it should return null. 
    */
   public JComponent editorWidget() throws Exception {
      try {
         if (layoutWidget == null) {
            layoutWidget = LinearLayoutWidget.vert(3, null);

            startValueField = new JTextField(strings[50]);
            endValueField = new JTextField(strings[27]);
            firstStepField = new JTextField(strings[52]);
            firstOffsetField = new JTextField(strings[40]);
            secondStepField = new JTextField(strings[42]);
            secondOffsetField = new JTextField(strings[35]);
            thirdStepField = new JTextField(strings[16]);
            fourthStepField = new JTextField(strings[16]);
            durationField = new JTextField(strings[16]);
            delayField = new JTextField(strings[16]);

            startValueField.addActionListener(this);
            endValueField.addActionListener(this);
            firstStepField.addActionListener(this);
            firstOffsetField.addActionListener(this);
            secondStepField.addActionListener(this);
            secondOffsetField.addActionListener(this);
            thirdStepField.addActionListener(this);
            fourthStepField.addActionListener(this);
            durationField.addActionListener(this);
            delayField.addActionListener(this);

          params.double_get(startValueField,  strings[29], 100.0);
          params.double_get(endValueField,    strings[45],  400.0);
          params.double_get(durationField,    strings[8], 3000.0);
          params.double_get(delayField ,     strings[33], 1500.0);
          params.double_get(firstStepField,   strings[13], 3000.0);
          params.double_get(secondStepField,  strings[0], 5000.0);
          params.double_get(firstOffsetField, strings[2], 500.0);
          params.double_get(thirdStepField,   strings[22], 7000.0);
          params.double_get(secondOffsetField,strings[47], 500.0);
          params.double_get(fourthStepField,  strings[14], 10000.0);

            GridLayoutWidget grid = layoutWidget.createGridLayoutWidget(3, 0);

            int kGrid = 0;

            grid.addSimple (kGrid++, new JLabel(strings[41]), startValueField);
            grid.addSimple (kGrid++, new JLabel(strings[11]),     endValueField);
            grid.addSimple (kGrid++, new JLabel(strings[30]),    firstStepField);
            grid.addSimple (kGrid++, new JLabel(strings[5]),  firstOffsetField);
            grid.addSimple (kGrid++, new JLabel(strings[3]),   secondStepField);
            grid.addSimple (kGrid++, new JLabel(strings[18]), secondOffsetField);
            grid.addSimple (kGrid++, new JLabel(strings[48]),    thirdStepField);
            grid.addSimple (kGrid++, new JLabel(strings[28]),   fourthStepField);
            grid.addSimple (kGrid++, new JLabel(strings[36]),     durationField);
            grid.addSimple (kGrid++, new JLabel(strings[25]),        delayField);
            layoutWidget.addStretch(10);

            getParametersFromWidget();
         }

         return layoutWidget;
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);
         throw e;
      }
   }

   /**
    * This method should reload parameters from the params tree into
    * an already existing editor widget. 
    */
   public void reloadEditorWidgetFromParams() {
   }

   /**
    * This method is called by the framework to initiate work on an input
    * ensemble. The result should be made available via the output() method. 
    */
   protected void work(Ensemble inputEnsemble_) throws Exception {
      try {
         inputEnsemble = inputEnsemble_;
         getParametersFromWidget();

         startValue              = params.double_get(strings[4], 100.0);
         endValue                = params.double_get(strings[51], 400.0);
         duration                = params.double_get(strings[7], 3000.0);
         delay                   = params.double_get(strings[43], 1500.0);
         firstStep               = params.double_get(strings[24], 3000.0);
         secondStep              = params.double_get(strings[31], 5000.0);
         firstOffset             = params.double_get(strings[37], 500.0);
         thirdStep               = params.double_get(strings[19], 7000.0);
         secondOffset            = params.double_get(strings[10], 500.0);
         fourthStep              = params.double_get(strings[26], 10000.0);

                            // generate an array to hold the samples.
         double sampleInterval = 4.0;
         int numSamples = (int)(0.5+duration/sampleInterval);
         float samples[] = new float[numSamples];

                            // index the header word names that we need.
         int sourcecoordHeaderIndex =
            inputEnsemble.dictionary().
            getEntryIndex(strings[49], strings[21]);

         int sourceHeaderIndex      = inputEnsemble.dictionary().
            getEntryIndex(strings[12], strings[1]);

         int updatedSourceHeaderIndex      = inputEnsemble.dictionary().
            getEntryIndex(strings[12], strings[32]);

         int  receivercoordHeaderIndex =
            inputEnsemble.dictionary().
            getEntryIndex(strings[44], strings[15]);

         int  receiverHeaderIndex      = inputEnsemble.dictionary().
            getEntryIndex(strings[17], strings[38]);

         int  updatedReceiverHeaderIndex      = inputEnsemble.dictionary().
            getEntryIndex(strings[17], strings[53]);

      for (int kTrace = 0; kTrace < inputEnsemble.traceCount(); kTrace++) {
         EnsembleTrace trace = inputEnsemble.trace(kTrace);

	 for (int k = 0; k < samples.length; k++) {
	    samples[k] = 0;
	 }

	 double sourcex = trace.header().getDouble(sourcecoordHeaderIndex);
	 double sourcey = trace.header().getDouble(sourceHeaderIndex);
	 double receiverx = trace.header().getDouble(receivercoordHeaderIndex);
	 double receivery = trace.header().getDouble(receiverHeaderIndex);
	 double distance2 = ((receiverx-sourcex)*(receiverx-sourcex) +
			     (receivery-sourcey)*(receivery-sourcey));
	 double distance = Math.sqrt(distance2);
	 double sourceDelay = startValueAt(sourcex, sourcey);
	 double receiverDelay = startValueAt(receiverx, receivery);

	 trace.header().putDouble(updatedSourceHeaderIndex,
				  sourceDelay+5000);
	 trace.header().putDouble(updatedReceiverHeaderIndex,
				  receiverDelay+5000);

	 // The first echo depends only on the first velocity and the distance
	 addWavelet(samples, (float)sampleInterval,
		    (float)(1000*distance/firstStep),
		    100.0f);
	      
	 // The second echo has a second velocity term
	 double factor = secondStageTerm(sourceDelay) +
	    secondStageTerm(receiverDelay);
	 addWavelet(samples, (float)sampleInterval,
		    (float)(factor+1000*distance/secondStep),
		    100.0f);
	 // The third echo has a third velocity term
	 factor = thirdStageTerm(sourceDelay) +
	    thirdStageTerm(receiverDelay);
	 addWavelet(samples, (float)sampleInterval,
		    (float)(factor+1000*distance/thirdStep),
		    100.0f);
	 // The fourth echo has a fourth velocity term
	 factor = fourthStageTerm(sourceDelay) +
	    fourthStageTerm(receiverDelay);
	 addWavelet(samples, (float)sampleInterval,
		    (float)(factor+1000*distance/fourthStep),
		    100.0f);

         // modify the trace.
	   trace.data().insertArray (samples, samples.length);
         trace.data().setFirstSampleCoord(0);
	 trace.data().setSampleInterval((float)sampleInterval);
      }
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);
         success = false;
         errorMessage = e.getMessage();
      }
   }

   /**
    * Adds a damped cosine wavelet centred at the arrival time (in
    * milliseconds) to the samples.
    **/
   protected void addWavelet(float[] addArray, float sampleInterval,
			     float arrivalTime, float amplitude) {
      try {
	 for (int i = 0; i < addArray.length; i++) {
	    float sampleTime = (float)Math.abs(0.001*(arrivalTime-i*sampleInterval));
	    float waveletValue = (float)(Math.cos(sampleTime/.007f)*
					 Math.exp(-sampleTime/.012f));
	    float value = amplitude*waveletValue;
	    addArray[i] += value;
	 }
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);
      }
   }
   
   protected double startValueAt(double x, double y) {
      try {
	 // in our simple model, the value of the "earth" doesn't depend on
	 // the coordinates of the source or receiver.
	 return startValue;
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);

         return 400;
      }
   }

   protected double travelTimeFor(double x) {
      try {
	 // Sum of the delays through the layers: the given thickness in the
	 // first layer plus the two offsets in the following layers.
	 return 1000*(x/firstStep + firstOffset/secondStep + secondOffset/thirdStep);
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);

         return 0;
      }
   }

   protected double secondStageTerm(double x) {
      try {
	 // using a simple constant velocity formula.
	 return 1000*x*Math.sqrt(secondStep*secondStep-firstStep*firstStep)/
	    (secondStep*firstStep);
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);

         return 20;
      }
   }

   protected double thirdStageTerm(double x) {
      try {
	 // using a simple constant velocity formula.
	 double term1 = 1000*x*Math.sqrt(thirdStep*thirdStep-firstStep*firstStep)/
	    (thirdStep*firstStep);
	 double term2 =
	    1000*firstOffset*Math.sqrt(thirdStep*thirdStep-secondStep*secondStep)/
	    (thirdStep*secondStep);
	 return term1+term2;
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);

         return 20;
      }
   }

   protected double fourthStageTerm(double x) {
      try {
	 // using a simple constant velocity formula.
	 double term1 = 1000*x*Math.sqrt(fourthStep*fourthStep-firstStep*firstStep)/
	    (fourthStep*firstStep);
	 double term2 =
	    1000*firstOffset*Math.sqrt(fourthStep*fourthStep-secondStep*secondStep)/
	    (fourthStep*secondStep);
	 double term3 =
	    1000*secondOffset*Math.sqrt(fourthStep*fourthStep-thirdStep*thirdStep)/
	    (fourthStep*thirdStep);
	 return term1+term2+term3;
      }

      catch (Exception e) {
         ExceptionMonitor.add(e);

         return 20;
      }
   }

   /**
    * This is a method to get events from the GUI.
    */
   public void actionPerformed (ActionEvent e) {
      try {
         getParametersFromWidget();
         broadcast (this, strings[23]);
      }

      catch (Exception x) {
         ExceptionMonitor.add(x);
      }
   }

   /**
    * Returns the number of output ensembles that this worker is able to 
    * generate. 
    */
   public int outputCount() {
      return 1;
   }

   /**
    * Returns true if a particular output ensemble would be valid if
    * generated. 
    * @param N The index of the output. For workers that have only a
    *        single output N is usually zero.
    */
   public boolean outputValid(int N) throws Exception {
      try {
         if (N != 0) {
            return false;
         }

         return inputEnsemble != null;
      }

      catch (Exception e) {
         throw rethrow(e);
      }
   }

   /**
    * Returns the name of a particular output ensemble. 
    */
   public String outputName(int N) throws Exception {
      try {
         if (N == 0) {
            return strings[20];
         }

         return strings[34];
      }

      catch (Exception e) {
         throw rethrow(e);
      }
   }

   /**
    * Returns a particular output.
    * @param N The index of the output.
    */
   public Ensemble output(int N) throws Exception {
      try {
         if (N == 0) {
            return inputEnsemble;
         }

         return null;
      }

      catch (Exception e) {
         throw rethrow(e);
      }
   }
   
   private static Exception rethrow(Exception c) { return c; }


    private final static String[] strings;
    static {
      String decoded[] = new String[54];
      int count = 0;
      String s = "";
      int length = s.length();
      int chunk = 2;
      int mask = 70;
      boolean lastBlock = false;

      // each block is a run of length-prefixed entries, xor-masked per character
      for (int i = -1;;) {
        i++;
        char[] cs = s.substring(i, i + chunk).toCharArray();
        for (int b = 0; b < cs.length; b++) {
          int key;
          switch (b % 7) {
            case 0: key = 26;
              break;

            case 1: key = 36;
              break;

            case 2: key = 59;
              break;

            case 3: key = 127;
              break;

            case 4: key = 95;
              break;

            case 5: key = 105;
              break;

            default: key = 11;
              break;
          }
          cs[b] = (char)(cs[b] ^ (mask ^ key));
        }

        decoded[count++] = new String(cs).intern();
        if ((i += chunk) < length) {
          chunk = s.charAt(i);
          continue;
        }

        if (lastBlock) {
          break;
        }

        // the remaining entries come from a second block with its own mask
        lastBlock = true;
        s = "";
        length = s.length();
        chunk = 4;
        mask = 114;
        i = -1;
      }

      strings = decoded;
    }
}
