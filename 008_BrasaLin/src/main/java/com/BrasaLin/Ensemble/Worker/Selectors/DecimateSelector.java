/*
 * Keeps every Nth trace of an ensemble and removes the rest, with N read from the worker's
 * parameters. A static block fills a string table once, and the display fields, parameter keys,
 * broadcast message and output names are all read from it by index. The editor holds one text
 * field. Enter in that field, a parameter-widget event or an item event runs updateParameters,
 * which stores the field's integer in params and broadcasts a change. work reads the interval back
 * from params, prunes the input ensemble in place and keeps it in the ensemble field that output
 * hands back.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DecimateSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
  
  /**
   * Set by work to its input; outputValid reports no output while it is still null.
   */
  protected Ensemble ensemble = null;
  protected LinearLayoutWidget widget;
  protected JTextField intervalField;
  
  /**
   * Filled once by the static block below; every use reads it by fixed index, so the decoded entry
   * order must match those indices.
   */
  static private final String[] strings;
  // Decodes the string table.
  static {
    String chunk;
    int charIndex;
    // Holds at most ten entries; a source with more chunks would throw
    // ArrayIndexOutOfBoundsException during class initialization.
    String[] stringBuffer = new String[10];
    int stringIndex = 0;
    String compilerGenString = "";
    int sourceLength = compilerGenString.length();
    char chunkLength = 5;
    int startLocation = -1;
    // Each pass takes one chunk whose length is the initial value or the char just before it in
    // the source, then XORs every char with the current offset and one of seven keys chosen by
    // position mod 7.
    outer:
    while(true){
      int offset = 36;
      startLocation++;
      chunk = compilerGenString.substring(startLocation, startLocation + chunkLength);
      int cipherMethod = -1;
      while(true){
        char[] charArray = chunk.toCharArray();
        int charCount = charArray.length;
        for (charIndex = 0; charIndex < charCount; charIndex++){
          switch (charIndex % 7){
            case 0:
              charArray[charIndex] = (char)(charArray[charIndex] ^ offset ^ (49));
              break;
            case 1:
              charArray[charIndex] = (char)(charArray[charIndex] ^ offset ^ (34));
              break;
            case 2:
              charArray[charIndex] = (char)(charArray[charIndex] ^ offset ^ (70));
              break;
            case 3:
              charArray[charIndex] = (char)(charArray[charIndex] ^ offset ^ (112));
              break;
            case 4:
              charArray[charIndex] = (char)(charArray[charIndex] ^ offset ^ (36));
              break;
            case 5:
              charArray[charIndex] = (char)(charArray[charIndex] ^ offset ^ (106));
              break;
            default:
              charArray[charIndex] = (char)(charArray[charIndex] ^ offset ^ (88));
          }
        }
        chunk = new String(charArray).intern();
        int cipherProcess = cipherMethod;
        // In the first source (cipherMethod -1) each chunk loops back to outer with offset 36.
        // Once that source is used up, reading moves to the second source with offset 20 and a
        // first length of 26. In the second source (cipherMethod 0) reading stays in the inner
        // loop until it runs out, then publishes the buffer and leaves both loops.
        switch(cipherProcess){
          case 0:
            stringBuffer[stringIndex++] = chunk;
            startLocation += chunkLength;
            if(startLocation < sourceLength){
              chunkLength = compilerGenString.charAt(startLocation);
              break;
            }
            strings = stringBuffer;
            break outer;
          default:
            stringBuffer[stringIndex++] = chunk;
            startLocation += chunkLength;
            if(startLocation < sourceLength){
              chunkLength = compilerGenString.charAt(startLocation);
              continue outer;
            }
            compilerGenString = "";
            sourceLength = compilerGenString.length();
            chunkLength = 26;
            startLocation = -1;
            break;
        }
        offset = 20;
        startLocation++;
        chunk = compilerGenString.substring(startLocation, startLocation + chunkLength);
        cipherMethod = 0;
      }
    }
  }
  
  /**
   * Any exception here is logged rather than thrown, so later assignments in the block may be
   * skipped.
   */
  public DecimateSelector()
  {
    try {
      displayName = strings[0];
      category = strings[8];
      description = strings[1];
      active = false;
    } catch(Exception e) {ExceptionMonitor.add(e);}
  }
  
  @Override
  public String uniqueID() { return strings[5];   }
  
  @Override
  public void handleParameterWidgetChanged(Object widget){
    try {
      updateParameters(true);
    } catch(Exception e) {ExceptionMonitor.add(e);}
  }
  
  /**
   * applyNotify false stores silently; getParametersFromWidget uses that. true also broadcasts.
   * Before editorWidget runs, intervalField is null and the failure is only logged.
   */
  protected void updateParameters(boolean applyNotify){
    try {
      params.int_put(strings[7], Tools_Widget.extractInteger(intervalField, 1, 1, 100));
      if (applyNotify) {broadcast(this, strings[9]);}
    } catch(Exception e) {ExceptionMonitor.add(e);}
  }
  
  @Override
  public void handleGenericObjectListener(Object src, Object info)
  {
  }
  
  @Override
  public void itemStateChanged(ItemEvent e){
    try {
      updateParameters(true);
    } catch(Exception ee) {ExceptionMonitor.add(ee);}
  }
  
  @Override
  public void actionPerformed(ActionEvent e){
    try {
      updateParameters(true);
    } catch(Exception ee) {ExceptionMonitor.add(ee);}
  }
  
  @Override
  public void getParametersFromWidget(){
    try {
      if (null == widget) {return;}
      updateParameters(false);
    } catch(Exception e) {ExceptionMonitor.add(e);}
  }
  
  @Override
  public boolean hasEditorWidget() { return true;  }
  
  @Override
  public JComponent editorWidget() throws Exception {
    try {
      if (null==widget) {
        // Built only on the first call; since reloadEditorWidgetFromParams does nothing, the field
        // keeps the params value from that first call.
        widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
        String
          text = params.string_get(strings[7], strings[3]);
        intervalField = new JTextField(text);
        intervalField.addActionListener(this);
        GridLayoutWidget g = widget.createGridLayoutWidget(3, 0);
        g.addSimple(0, new JLabel(strings[7]), intervalField);
        widget.addStretch(10);
        Tools_FontChanger.changeSizeOfFont(widget, -2, null, true);
      }
      
      return widget;
    } catch(Exception ex) {ExceptionMonitor.add(ex); throw ex;}
  }
  
  @Override
  protected void work(Ensemble input) throws Exception
  {
    // The loop runs only while this holder is non-null; a null holder leaves the ensemble
    // untouched and still counts as success.
    int[] useless = TraceRangeSelector.getIntHolder();
    try {
      ensemble = input;
      // Default interval is 10. An interval of zero makes i % interval throw ArithmeticException,
      // which the catch turns into a failed run.
      int interval = params.int_get(strings[6], 10);
      // Walks downward so a removal shifts only traces already visited. Example: 25 traces with
      // interval 10 keep indices 0, 10 and 20 and drop the other 22.
      int i = ensemble.traceCount() - 1;
      while(i >= 0 && useless != null){
        if (0 != (i % interval)) {ensemble.removeTrace(i);}
        i--;
      }
    } catch(Exception ex) { ExceptionMonitor.add(ex);
      workSucceeded = false; errorMessage = ex.getMessage();
    }
    
  }
  
  @Override
  public int outputCount()  { return 1;  }
  
  @Override
  public boolean outputValid(int index) throws Exception {
    try {
      if (index != 0) { return false; }
      // Only output 0 exists, and it is valid once work has stored an ensemble.
      return ensemble != null;
    }catch(Exception eee) {throw passThrough(eee);}
  }
  
  @Override
  public String outputName(int index) throws Exception {
    try {
      switch (index) {
        case 0: return strings[2];
        default: return strings[4];
      }
    }catch(Exception eee) {throw passThrough(eee);}
  }
  
  @Override
  public Ensemble output(int index) throws Exception {
    try {
      switch (index) {
        case 0: return ensemble;
        default: return null;
      }
    }catch(Exception eee) {throw passThrough(eee);}
  }
  
  @Override
  public void reloadEditorWidgetFromParams() {
  }
  
  /**
   * Returns its argument unchanged, so each catch rethrows the exception it caught.
   */
  static private Exception passThrough(Exception e) {return e;}
  
}
