package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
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

// Decimates traces by only keeping one in every 'n' traces.
public class TraceDecimator extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
  protected Ensemble ensemble = null;

  // Widgets
  protected LinearLayoutWidget layoutWidget;
  protected JTextField valueField;

  // Required by interface
  @Override
  public String uniqueID() { return strings[0]; }

  // Constructor
  public TraceDecimator()
  {
  try
  {
  workerName = strings[5]; workerCategory = strings[6]; workerDescription = strings[8]; workerFlag = false;
  }
  catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
  }

  protected void storeParameter(boolean flag_)
  {
  try
  {
  parameters.int_put(strings[1], Tools_Widget.extractInteger(valueField, 1, 1, 100));
  if(flag_)broadcast(this, strings[2]);
  }
  catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
  }

  // interface IParameterWidgetListener
  public void handleParameterWidgetChanged(Object w) { try{storeParameter(true);}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);} }

  // interface generic object listener
  public void handleGenericObjectListener(Object listenedTo, Object payload) { }

  // interface item listener
  @Override
  public void itemStateChanged(ItemEvent ev) { try{storeParameter(true);}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);} }

  // interface actionlistener
  @Override
  public void actionPerformed(ActionEvent e) { try{storeParameter(true);}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);} }

  @Override
  public void getParametersFromWidget()
  {
  try
  {
  if(layoutWidget == null)return;
  storeParameter(false);
  }
  catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
  }

  // Editor widget
  @Override
  public boolean hasEditorWidget() { return true; }
  public void reloadEditorWidgetFromParams() { }
  @Override
  public JComponent editorWidget() throws Exception
  {
  try
  {
  if(layoutWidget == null)
  {
  // Create layout
  layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

  // value field
  valueField = new JTextField(parameters.string_get(strings[9], strings[7]));
  valueField.addActionListener(this);

  // gadgets
  GridLayoutWidget gadgets = layoutWidget.createGridLayoutWidget(3, 0);
  gadgets.addSimple(0, new JLabel(strings[9]), valueField);
  layoutWidget.addStretch(10);

  // Make text small.
  Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
  }
  return layoutWidget;
  }
  catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex); throw ex;}
  }

  // Do the work
  protected void work(Ensemble e) throws Exception
  {
  // Work stops early when these flags are set
  String[] stopFlags = SelectorState.stopFlags();
  try
  {
  // Store ensemble
  ensemble = e;

  // Value
  int value = parameters.int_get(strings[9], 10);

  // Go through all traces.
  for(int i = ensemble.traceCount() - 1; i >= 0; --i)
  {
  if(stopFlags != null)return;

  // Is this decimated?
  boolean deci = ((i % value) != 0);

  // Decimated?
  if(deci)ensemble.removeTrace(i);
  }
  }
  catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex); workSucceeded = false; errorMessage = ex.getMessage();}
  }

  // Implementation of routing
  public int outputCount() { return 1; }
  public boolean outputValid(int output) throws Exception
  {
  try
  {
  if(output == 0)return(ensemble != null);
  return false;
  }
  catch(Exception ex){throw passException(ex);}
  }
  public String outputName(int output) throws Exception
  {
  try
  {
  if(output == 0)return strings[3];
  }
  catch(Exception ex){throw passException(ex);}
  return strings[4];
  }
  @Override
  public Ensemble output(int output) throws Exception
  {
  try
  {
  if(output == 0)return ensemble;
  }
  catch(Exception ex){throw passException(ex);}
  return null;
  }

  private static final String[] strings;

  // Decode static strings
  static
  {
  String[] decoded = new String[10];
  int count = 0;
  String packed = "";
  int packedLength = ""
    .length();
  char chunkLength = '\u0018';
  int position = -1;

outer:
  while(true)
  {
  int seed = 120;
  position++;
  String chunk = packed.substring(position, position + chunkLength);
  int stage = -1;
  while(true)
  {
  char[] chars = chunk.toCharArray();
  int charCount = chars.length;
  int index = 0;
  while(true)
  {
  if(charCount <= index)
  {
  String value = new String(chars).intern();
  switch(stage)
  {
  case 0:
  decoded[count++] = value;
  if((position += chunkLength) < packedLength)
  {
  chunkLength = packed.charAt(position);
  break;
  }
  break outer;
  default:
  decoded[count++] = value;
  if((position += chunkLength) < packedLength)
  {
  chunkLength = packed.charAt(position);
  continue outer;
  }
  packed = "";
  packedLength = "".length();
  chunkLength = '\u000f';
  position = -1;
  break;
  }
  seed = 27;
  position++;
  chunk = packed.substring(position, position + chunkLength);
  stage = 0;
  break;
  }
  int key;
  switch(index % 7)
  {
  case 0: key = 13; break;
  case 1: key = 104; break;
  case 2: key = 29; break;
  case 3: key = 43; break;
  case 4: key = 4; break;
  case 5: key = 97; break;
  default: key = 41;
  }
  chars[index] = (char)(chars[index] ^ (seed ^ key));
  index++;
  }
  }
  }

  strings = decoded;
  }

  private static Exception passException(Exception ex) { return ex; }
}
