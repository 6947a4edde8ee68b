package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

// Select traces by whether their positions lie within a region.
public class TraceRegionFilter extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
  protected Ensemble ensemble = null;

  // Widgets
  protected LinearLayoutWidget editorPanel;
  protected JCheckBox flagBox1;
  protected JCheckBox flagBox2;
  protected JCheckBox flagBox3;

  // Required by interface
  @Override
  public String uniqueID() { return strings[5]; }

  // Constructor
  public TraceRegionFilter()
  {
  try
  {
  workerName = strings[16]; workerCategory = strings[6]; workerDescription = strings[18]; workerFlag = false;
  }
  catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
  }

  protected void storeParameters(boolean flag_)
  {
  try
  {
  parameters.bool_put(strings[10], flagBox1.isSelected());
  parameters.bool_put(strings[19], flagBox2.isSelected());
  parameters.bool_put(strings[14], flagBox3.isSelected());
  if(flag_)broadcast(this, strings[1]);
  }
  catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
  }

  // interface IParameterWidgetListener
  public void handleParameterWidgetChanged(Object w) { try{storeParameters(true);}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);} }

  // interface generic object listener
  public void handleGenericObjectListener(Object listenedTo, Object payload) { }

  // interface item listener
  @Override
  public void itemStateChanged(ItemEvent ev) { }

  // interface actionlistener
  @Override
  public void actionPerformed(ActionEvent e) { try{storeParameters(true);}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);} }

  @Override
  public void getParametersFromWidget()
  {
  try
  {
  if(editorPanel == null)return;
  storeParameters(false);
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
  if(editorPanel == null)
  {
  // Combined panel
  editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

  // Flags
  flagBox1 = new JCheckBox(strings[0]);
  flagBox2 = new JCheckBox(strings[7]);
  flagBox3 = new JCheckBox(strings[12]);
  flagBox1.setSelected(parameters.bool_get(strings[10], false));
  flagBox2.setSelected(parameters.bool_get(strings[19], false));
  flagBox3.setSelected(parameters.bool_get(strings[14], false));

  // Listen
  flagBox1.addActionListener(this);
  flagBox2.addActionListener(this);
  flagBox3.addActionListener(this);

  // Add
  editorPanel.addComponent(flagBox1, 0);
  editorPanel.addComponent(flagBox2, 0);
  editorPanel.addComponent(flagBox3, 0);
  editorPanel.addStretch(10);

  // Font
  Tools_FontChanger.changeSizeOfFont(editorPanel, -2, null, true);
  }

  // Done
  return editorPanel;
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

  // Recall flags
  boolean flag = parameters.bool_get(strings[11], false);
  boolean flag2 = parameters.bool_get(strings[9], false);
  boolean flag3 = parameters.bool_get(strings[3], false);

  // Get the region
  PolygonPaintable region = RefractionProject.current().region();
  if(region == null)return;

  // Indices
  EnsembleHeaderDictionary dictionary = ensemble.dictionary();
  int sourceIndexX = dictionary.getEntryIndex(strings[10], strings[2]);
  int sourceIndexY = ensemble.dictionary().getEntryIndex(strings[10], strings[4]);
  int receiverIndexX = ensemble.dictionary().getEntryIndex(strings[19], strings[17]);
  int receiverIndexY = ensemble.dictionary().getEntryIndex(strings[19], strings[13]);

  // Go through all traces.
  for(int i = ensemble.traceCount() - 1; i >= 0; --i)
  {
  // Source?
  double sx = ensemble.trace(i).header().getDouble(sourceIndexX);
  double sy = ensemble.trace(i).header().getDouble(sourceIndexY);

  // Receiver?
  double rx = ensemble.trace(i).header().getDouble(receiverIndexX);
  double ry = ensemble.trace(i).header().getDouble(receiverIndexY);

  // Compute midpoint.
  double mx = 0.5 * (sx + rx);
  double my = 0.5 * (sy + ry);

  // Evaluate.
  boolean sourceOK = region.contains(sx, sy);
  boolean receiverOK = region.contains(rx, ry);
  boolean midOK = region.contains(mx, my);

  if(stopFlags != null)return;

  // Match.
  boolean match = true;

  // Criteria
  if(flag)match = (match && sourceOK);
  if(flag2)match = (match && receiverOK);
  if(flag3)match = (match && midOK);

  // Remove traces that do not match
  if(!match)ensemble.removeTrace(i);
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
  if(output == 0)return strings[8];
  }
  catch(Exception ex){throw passException(ex);}
  return strings[15];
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
  String[] decoded = new String[20];
  int count = 0;
  String packed = "";
  int packedLength = ""
    .length();
  char chunkLength = '\'';
  int position = -1;

outer:
  while(true)
  {
  int seed = 121;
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
  seed = 108;
  position++;
  chunk = packed.substring(position, position + chunkLength);
  stage = 0;
  break;
  }
  int key;
  switch(index % 7)
  {
  case 0: key = 99; break;
  case 1: key = 81; break;
  case 2: key = 49; break;
  case 3: key = 37; break;
  case 4: key = 42; break;
  case 5: key = 5; break;
  default: key = 118;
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
