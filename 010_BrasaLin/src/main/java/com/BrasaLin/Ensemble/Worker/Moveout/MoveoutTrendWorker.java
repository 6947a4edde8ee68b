/*
 * Applies the moveout trend held by the RefractionModel singleton to each ensemble given to work
 * and exposes that ensemble as its only output. The worker listens on the Messenger and broadcasts
 * when the moveout trend is modified, and it also broadcasts after its enable box is clicked. Its
 * editor is a vertical layout holding only a stretch, so enableBox and slider stay null in the
 * shown code. Strings come from an index table built once at class load, in the same manner as in
 * the linear moveout worker.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener
{

  protected Ensemble ensemble = null;
  protected float[] values = null;

  protected LinearLayoutWidget layout;
  protected JCheckBox enableBox;
  protected SliderWidget slider;

  private static final String[] STRINGS = decodeStrings();

  // builds the string table from two XOR-encoded segments
  private static String[] decodeStrings()
  {
    String[] strings = new String[10];
    int count = decodeSegment("", 5, 8, strings, 0);
    decodeSegment("", 3, 66, strings, count);
    return strings;
  }

  // each chunk is followed by a char holding the length of the next chunk
  private static int decodeSegment(String data, int chunkLength, int key, String[] strings, int count)
  {
    int length = data.length();
    int pos = 0;
    while (true) {
      strings[count++] = decodeChunk(data.substring(pos, pos + chunkLength), key);
      pos += chunkLength;
      if (pos >= length)
        return count;
      chunkLength = data.charAt(pos);
      pos++;
    }
  }

  private static String decodeChunk(String chunk, int key)
  {
    int[] mask = {74, 25, 49, 42, 43, 19, 122};
    char[] chars = chunk.toCharArray();
    for (int j = 0; j < chars.length; j++)
      chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
    return new String(chars).intern();
  }

  private static String SID(int index)
  {
    return STRINGS[index];
  }

  private static Exception SW(Exception e)
  {
    return e;
  }

  public MoveoutTrendWorker()
  {
    try {
      title = SID(8);
      category = SID(6);
      description = SID(9);
      configurable = true;
      messengerListener = true;
    } catch (Exception e) {
      {
        ExceptionMonitor.add(e);
      }
    }
  }

  @Override
  public String uniqueID()
  {
    return SID(3);
  }


  public void handleMessenger(Messenger.Message msg, Object source, Object data)
  {
    try {
      // Only MoveoutTrendModified leads to a broadcast; every other message is ignored.
      if(msg == Messenger.Message.MoveoutTrendModified)
        broadcast(this,SID(2));
    } catch (Exception e) {
      {
        ExceptionMonitor.add(e);
      }
    }
  }
  public void handleParameterWidgetChanged(Object sender)
  {
  }


  @Override
  public void actionPerformed(ActionEvent e)
  {
    try {
      // Compares against the enableBox field, so a click can only match once that box has been
      // created and has this worker as its listener.
      if(e.getSource() == enableBox) {
        this.getParametersFromWidget();
        broadcast(this,SID(5));
      }
    } catch (Exception ee) {
      {
        ExceptionMonitor.add(ee);
      }
    }
  }



  @Override
  public void getParametersFromWidget()
  {
    try {
      if(this.layout == null)
        return;
      // The null check covers the layout that editorWidget builds, which has no enable box, so in
      // that case nothing is stored.
      if(this.enableBox != null)
        params.bool_put(SID(1), this.enableBox.isSelected());
    } catch (Exception e) {
      {
        ExceptionMonitor.add(e);
      }
    }
  }



  @Override
  public boolean hasEditorWidget() { return true; }


  @Override
  public JComponent editorWidget() throws Exception
  {try{
    try {
      // Built on the first call only; later calls return the same layout object.
      if(this.layout == null) {
        this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0, null);
        this.layout.addStretch(10);
      }
    } catch (Exception e) {
      throw SW(e);
    }
    return this.layout;
  }catch(Exception ex){ExceptionMonitor.add( ex); throw ex;}}



  public void reloadEditorWidgetFromParams() { }

  protected void work(Ensemble e) throws Exception
  {
    // The returned stacks are discarded, and since this call sits outside the try, an exception
    // from it leaves work without being logged here.
    StackMoveoutWorker.getStacks();
    try {
      this.ensemble = e;
      params.bool_get(SID(4), false);
      RefractionModel m = RefractionModel.getInstance();

      // Reads the trend from the singleton model at run time, so changes made to that model
      // elsewhere affect the next call to work.
      m.getMoveoutTrend().apply(this.ensemble,true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
      workOk = false;
      workMessage = ex.getMessage();
    }


    try {
      // Runs even when applying the trend failed, because the first catch does not rethrow; when
      // no models exist, the stacks become an array of four null slots.
      if(RefractionModel.getModelCount() == 0) {
        StackMoveoutWorker.setStacks(new RefractionModel[4]);
      }
    } catch (Exception ee) {
      throw SW(ee);
    }
  }


  public int outputCount() { return 1; }


  /**
   * Output 0 becomes valid once work has stored an ensemble; any other index is never valid.
   */
  public boolean outputValid(int index) throws Exception
  {try{
    switch(index) {
      case 0:
        return this.ensemble != null;
      default:
        return false;
    }
  }catch(Exception ex){throw SW(ex);}}


  /**
   * Every index other than 0 gets the same fallback name.
   */
  public String outputName(int index) throws Exception
  {try{
    switch(index) {
      case 0:
        return SID(7);
      default:
        return SID(0);
    }
  }catch(Exception ex){throw SW(ex);}}


  public Ensemble output(int index) throws Exception
  {try{
    switch(index) {
      case 0:
        return this.ensemble;
      default:
        return null;
    }
  }catch(Exception ex){throw SW(ex);}}

}
