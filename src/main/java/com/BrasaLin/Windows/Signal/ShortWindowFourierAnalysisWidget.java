/*
 * Runs a short-window FFT on the first trace of an ensemble and paints the results as linked views
 * in one Swing panel. compute() copies the trace into a reused buffer, runs the analyzer and sets
 * m_valid. paintComponent reads the analyzer's results, works out a fixed layout and linear time
 * and frequency mappings, and redraws cached images. mouseMoved records the hovered point of the
 * main area, and the next paint uses it to pick a time row for the spectrum strip. m_plotOK ties
 * the two together: hover positions are accepted only after a paint has finished and filled in the
 * layout fields. Exceptions go to ExceptionMonitor and are not rethrown.
 */
package com.BrasaLin.Windows.Signal;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisImage;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/*
Shows a short window Fourier analysis of the first trace of an ensemble: the
input trace on the left, the FFT amplitude over time and frequency in the main
image, and, while the mouse hovers the main image, the amplitude spectrum at
the hovered time at the top.
*/

public class ShortWindowFourierAnalysisWidget extends JPanel implements MouseMotionListener, MouseListener {
  //constructor
  public ShortWindowFourierAnalysisWidget() {
    try {
      m_frequencyAxisImage.setTitle("Frequency");
      
      // Builds a black, green, yellow, red ramp. With 100 colors, index1 is 33 and index2 is 66,
      // so the anchors sit at 0, 33, 66 and 99.
      int numColors = 100;
      m_colorArray = new Java2D_ColorArrayWrapper(numColors);
      int index1 = m_colorArray.colorCount() / 3;
      int index2 = 2 * index1;
      m_colorArray.setColor(0, Color.black);
      m_colorArray.setColor(index1, Color.green);
      m_colorArray.setColor(index2, Color.yellow);
      m_colorArray.setColor(numColors - 1, Color.red);
      
      // Fills each segment between two anchors that were set above, so these calls come after the
      // setColor calls. Neighbouring segments share their end index.
      m_colorArray.interpolateColors(0, index1);
      m_colorArray.interpolateColors(index1, index2);
      m_colorArray.interpolateColors(index2, numColors - 1);
      
      addMouseMotionListener(this);
      addMouseListener(this);
    }
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }
  
  //...Object
  protected Java2D_YAxisImage
    m_timeAxisImage = new Java2D_YAxisImage();
  /**
   * The axis objects return labelled images on demand for a given size and value range. The
   * frequency axis is drawn along the top and the time axis down the left.
   */
  protected Java2D_XAxisImage
    m_frequencyAxisImage = new Java2D_XAxisImage();
 
  /**
   * These images are cached between paints and are re-created only when their size no longer
   * matches the current layout.
   */
  protected BufferedImage
    m_imageTrace = null,
    m_imageMain = null,
    m_imageResponse = null;

  public FFT_ShortWindowAnalysis
    analyzer() { return m_analyzer; } 
  protected FFT_ShortWindowAnalysis
    m_analyzer = new FFT_ShortWindowAnalysis();
  protected Ensemble
    m_ensemble = null;
  /**
   * Scratch copy of the trace samples. The two-element start value is always replaced, because
   * compute() needs at least 10 samples before it copies anything.
   */
  protected float[]
    m_inputData = new float[2];
  
 //...Settings
  //...Short window settings (settable).
  public float
    WindowLength = 120.0f, 
    TaperLength = 16.0f;
  /**
   * These settings, with WindowLength and TaperLength, are read only by compute(). A change shows
   * only after compute() runs again.
   */
  public boolean
    ApplyTaper = true;
  
  //...State
  protected boolean
    m_valid = false;
  
  //...Color scale
  protected Java2D_ColorArrayWrapper
    m_colorArray = null;
  
  public void compute() {
    try {

      // Cleared first, so an early return or an exception leaves paintComponent drawing only the
      // background.
      m_valid = false;
      if(m_ensemble == null)
        return;
      if(m_ensemble.traceCount() < 1)
        return;

      // Only trace 0 is analysed; any other traces are ignored.
      EnsembleTrace trace = m_ensemble.trace(0);
      FloatArrayWrapper data = trace.data();

      if(data.length() < 10)
        return;

      // Reallocates only when the trace length changes, otherwise the old buffer is overwritten.
      if(m_inputData.length != data.length())
        m_inputData = new float[data.length()];
      data.copyToArray(m_inputData);

      //...Analyze and calculate.
      m_analyzer.insertTraceData(m_inputData, data.getFirstSampleCoord_WithShifts(),
        data.getSampleInterval());
      // The analyzer steps run in this order: insert, resample, compute. m_valid becomes true only
      // if all of them return without throwing.
      m_analyzer.computeResampledTrace();
      m_analyzer.computeAllData(WindowLength, TaperLength, ApplyTaper);
      m_valid = true;
      
      repaint();
    }
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }
    
  public void setEnsemble(Ensemble ensemble) {
    try {
      // A null ensemble is accepted; compute() then returns early and the panel shows only its
      // background.
      m_ensemble = ensemble;
      compute();
      repaint();
    }
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }


  //...JComponent
  protected boolean
    m_plotOK = false;
  /**
   * Written on every full paint and read by mouseMoved to turn event coordinates into main-area
   * pixels.
   */
  protected int
    m_numFrequencySamples,
    m_mainLeft, m_mainWidth, m_mainTop, m_mainHeight, m_responseHeight, m_responseTop,
    m_traceWidth,
    m_axisWidth, m_axisHeight;
  
  /**
   * Each axis maps value to pixel as value * scale + shift, and the hover code inverts this.
   */
  protected double
    m_minTime, m_maxTime, m_scaleTime, m_shiftTime,
    m_minFreq, m_maxFreq, m_scaleFreq, m_shiftFreq;
  
  protected boolean
    JustPaintResponse = false;

  @Override public void paintComponent(Graphics g) {
    try {

      m_plotOK = false;
      // With no valid analysis, the superclass only clears the panel.
      if(m_valid == false || m_analyzer.computedValid() == false) {
        super.paintComponent(g);
        return;
      }

      Dimension size = getSize();
      Graphics2D g2d = (Graphics2D) g;

      //...Set layout boundaries.
      m_axisWidth = 60;
      // Fixed layout: a 60 px time axis, then an 80 px trace strip, then the main image; a 50 px
      // frequency axis on top, then the 100 px response strip. For a 600x500 panel the main area
      // starts at x 140 and y 150 and is 460x350.
      m_axisHeight = 50;
      m_traceWidth = 80;
      m_responseHeight = 100;
      m_responseTop = m_axisHeight;
      m_mainLeft = m_axisWidth + m_traceWidth;
      m_mainWidth = size.width - m_mainLeft;
      m_mainTop = m_responseHeight + m_axisHeight;
      m_mainHeight = size.height - m_mainTop;
      // Too small to draw: returns with m_plotOK false, so hover events are ignored.
      if(m_mainHeight < 20 || m_mainWidth < 20)
        return;

      //...Fetch FFT amp.
      float[][] amp = m_analyzer.fftAmp();

      //...Compute min and max frequency and scale values.
      float nyquist = 1.0f / (0.002f * m_analyzer.inputSampleInterval());
      double freqInterval = m_analyzer.frequencyIncrement();
      // For a sample interval of 4, nyquist is 1/0.008 = 125; with a frequency increment of 1,
      // this gives 125 bins. The range from -0.5 to 124.5 centres each bin on its own frequency.
      int numFreqSamples = (int)(0.5 + nyquist / freqInterval);
      m_minFreq = 0.0 - 0.5 * freqInterval;
      m_maxFreq = m_minFreq + freqInterval * numFreqSamples;
      m_scaleFreq = m_mainWidth / (m_maxFreq - m_minFreq);
      m_shiftFreq = 0.0 - m_minFreq * m_scaleFreq;
      
      //...Compute min and max time and scale values.
      double sampleInterval = m_analyzer.inputSampleInterval();
      // Time is padded by half a sample on each side, like frequency. For 500 samples at 4 the
      // range is -2 to 1998, and a 350 px height gives a scale of 0.175 and a shift of 0.35.
      m_minTime = 0.0 - 0.5 * sampleInterval;
      m_maxTime = m_minTime + sampleInterval * m_analyzer.inputTrace().length;
      m_scaleTime = m_mainHeight / (m_maxTime - m_minTime);
      m_shiftTime = 0.0 - m_minTime * m_scaleTime;
      
      
      //...Draw the amplitude response at the top.
      //   Start by creating the image, if necessary.
      if(m_imageResponse == null)
        m_imageResponse = new BufferedImage(m_mainWidth, m_responseHeight,
          BufferedImage.TYPE_INT_ARGB);
      // Re-created when the panel size changes the main width.
      if(m_imageResponse.getWidth() != m_mainWidth ||
         m_imageResponse.getHeight() != m_responseHeight)
        m_imageResponse = new BufferedImage(m_mainWidth, m_responseHeight,
          BufferedImage.TYPE_INT_ARGB);        
      // Cleared on every paint, so the strip stays blank unless the mouse is in the main area.
      Graphics2D g2dResp = m_imageResponse.createGraphics();
      g2dResp.setColor(Color.LIGHT_GRAY);
      g2dResp.fillRect(0, 0, m_mainWidth, m_responseHeight);
      
      if(m_mouseInMain == true) {
        //...Calculate the index along time
        double timeMain = (m_mouseMainPixelY - m_shiftTime) / m_scaleTime;
        int timeIndex = (int)(0.5 + timeMain / sampleInterval);
        timeIndex = Math.max(0, timeIndex);
        timeIndex = Math.min(amp.length - 1, timeIndex);
        
        // maxAmplitude fills the full strip height; y is subtracted from the height because image
        // y grows downward.
        double scaleY = (double)m_responseHeight / m_analyzer.maxAmplitude();
        
        //...Draw the response.
        g2dResp.setColor(Color.DARK_GRAY);
        // Starts at 1 so each segment joins bin freqIndex - 1 to bin freqIndex.
        for(int freqIndex = 1; freqIndex < numFreqSamples; freqIndex++) {
          double freq1 = (freqIndex - 1) * freqInterval;
          double freq2 = (freqIndex) * freqInterval;
          int x1 = (int)(freq1 * m_scaleFreq + m_shiftFreq);
          int y1 = m_responseHeight - (int)(amp[timeIndex][freqIndex - 1] * scaleY);
          int x2 = (int)(freq2 * m_scaleFreq + m_shiftFreq);
          int y2 = m_responseHeight - (int)(amp[timeIndex][freqIndex] * scaleY);
          g2dResp.drawLine(x1, y1, x2, y2);
        }
        
        //...Draw the red dots.
        g2dResp.setColor(Color.RED);
        // One 5 px dot centred on each bin, drawn over the line.
        for(int freqIndex = 0; freqIndex < numFreqSamples; freqIndex++) {
          double freq = freqIndex * freqInterval;
          int x = (int)(freq * m_scaleFreq + m_shiftFreq);
          int y = m_responseHeight - (int)(amp[timeIndex][freqIndex] * scaleY);
          g2dResp.fillOval(x - 2, y - 2, 5, 5);  
        }
      }
      g2d.drawImage(m_imageResponse, m_mainLeft, m_responseTop, null);
            
      //...Draw the x axis.
      BufferedImage image = m_frequencyAxisImage.image(m_mainWidth, m_axisHeight, m_minFreq, m_maxFreq);
      // The frequency axis fills the top band, above the response strip.
      g2d.drawImage(image, m_mainLeft, 0, null);
             
      //...Draw the y axis.
      image = m_timeAxisImage.image(m_axisWidth, m_mainHeight, m_minTime, m_maxTime);
      g2d.drawImage(image, 0, m_mainTop, null);
      
      //...Draw the main image.
      //   Start by creating the image, if necessary.
      if(m_imageMain == null)
        m_imageMain = new BufferedImage(m_mainWidth, m_mainHeight, BufferedImage.TYPE_INT_ARGB);
      if(m_imageMain.getWidth() != m_mainWidth || 
         m_imageMain.getHeight() != m_mainHeight)
        m_imageMain = new BufferedImage(m_mainWidth, m_mainHeight, BufferedImage.TYPE_INT_ARGB);
      
      //...Set the color array.
      float max = Math.max(1.0E-5f, m_analyzer.maxAmplitude());
      // The floor keeps the range above zero when every amplitude is zero. The extra 1e-6 puts the
      // top just above the largest amplitude.
      m_colorArray.setColorScaleRange(0.0, max + 1.0E-6f);
            
      //...Determine pixel sizes for each amp component.
      double pixPerTime = m_mainHeight / (double)m_analyzer.inputTrace().length;
      // Each cell is rounded up by one pixel so neighbouring cells overlap instead of leaving
      // gaps. For example, 350/500 = 0.7 gives 1 px rows, and 460/125 = 3.68 gives 4 px columns.
      int pixY = 1 + (int)pixPerTime;
      
      double pixPerFreq = m_mainWidth / (double)numFreqSamples;
      int pixX = 1 + (int)pixPerFreq;

      Graphics2D g2dMain = m_imageMain.createGraphics();      
      // Rows of amp use the input trace's row height, so row i lines up with input sample i.
      for(int timeIndex = 0; timeIndex < amp.length; timeIndex++) {
        int y = (int)(timeIndex * pixPerTime);
        for(int freqIndex = 0; freqIndex < numFreqSamples; freqIndex++) {
          int x = (int)(freqIndex * pixPerFreq);
          Color c = m_colorArray.colorUsingValue(amp[timeIndex][freqIndex]);
          g2dMain.setColor(c);
          g2dMain.fillRect(x, y, pixX, pixY);
        }
      }
      g2d.drawImage(m_imageMain, m_mainLeft, m_mainTop, null);
      
      //...Draw the trace.
      //   Start by creating the image, if necessary.
      if(m_imageTrace == null)
        m_imageTrace = new BufferedImage(m_traceWidth, m_mainHeight, BufferedImage.TYPE_INT_ARGB);
      if(m_imageTrace.getWidth() != m_traceWidth || 
         m_imageTrace.getHeight() != m_mainHeight)
        m_imageTrace = new BufferedImage(m_traceWidth, m_mainHeight, BufferedImage.TYPE_INT_ARGB);
      
      float[] input = m_analyzer.inputTrace();
      float inputMax = 1.0E-6f;
      for(int i = 0; i < input.length; i++)
        inputMax = Math.max(inputMax, Math.abs(input[i]));
      // The largest absolute sample reaches the strip edge: with a peak of 2.0 and width 80 the
      // scalar is 20, so ±2 maps to x 0 and x 80 around the centre line at 40. The 1e-6 floor
      // avoids dividing by zero on an all-zero trace.
      float traceScalar = (float)(0.5 * m_traceWidth / inputMax);
      
      Graphics2D g2dTrace = m_imageTrace.createGraphics();
      g2dTrace.setColor(Color.white);
      g2dTrace.fillRect(0, 0, m_traceWidth, m_mainHeight);
            
      g2dTrace.setColor(Color.black);
      for(int timeIndex = 1; timeIndex < input.length; timeIndex++) {
        int y1 = (int)((float)(timeIndex - 1) * pixPerTime);
        // Uses the same pixPerTime as the main image so the trace lines up with its rows.
        int y2 = (int)((float)(timeIndex) * pixPerTime);
        int x1 = m_traceWidth / 2 + (int)(input[timeIndex - 1] * traceScalar);
        int x2 = m_traceWidth / 2 + (int)(input[timeIndex] * traceScalar);
        g2dTrace.drawLine(x1, y1, x2, y2);
      }
      g2d.drawImage(m_imageTrace, m_axisWidth, m_mainTop, null);
          
      // Set only after every view is drawn; mouseMoved relies on it.
      m_plotOK = true;
    }
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }
  
  //...Mouse
  protected boolean
    m_mouseInMain = false;
  protected int
    m_mouseMainPixelX, m_mouseMainPixelY;
  
  @Override public void mouseDragged(MouseEvent event) {
  }

  @Override public void mouseMoved(MouseEvent event) {
    try {

      // Cleared first so a rejected event does not keep a stale hover point.
      m_mouseInMain = false;
      if(m_plotOK == false)
        return;

      //...Check if we're inside the main plot area.
      int x = event.getX();
      int y = event.getY();
      // The main area reaches the panel's right and bottom edges, so only the left and top bounds
      // are tested.
      if(x < m_mainLeft || y < m_mainTop)
        return;

      m_mouseMainPixelX = x - m_mainLeft;
      m_mouseMainPixelY = y - m_mainTop;
      m_mouseInMain = true;
      // Repaints so the response strip shows the row under the new position.
      repaint();
    }
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  @Override public void mouseClicked(MouseEvent event) {
  }

  @Override public void mouseEntered(MouseEvent event) {
    try {
      // Takes keyboard focus whenever the pointer enters the panel.
      requestFocus();
    }
    catch(Exception error) {
      ExceptionMonitor.add(error);
    }
  }

  @Override public void mouseExited(MouseEvent event) {
  }

  @Override public void mousePressed(MouseEvent me) {
  }

  @Override public void mouseReleased(MouseEvent me) {
  }
}
