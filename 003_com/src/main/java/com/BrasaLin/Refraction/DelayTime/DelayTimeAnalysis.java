package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JOptionPane;

public class DelayTimeAnalysis
{
  /** Instance of this class. ******************************************************************************************/
  protected static DelayTimeAnalysis instance = null;
  
  /** The weighted sum of trace errors. ********************************************************************************/
  protected double[] weightedError = new double[10];

  /** The weighted sum of positive delay times. ************************************************************************/
  protected double[] weightedPositive = new double[10];

  /** The sum of trace weights. ****************************************************************************************/
  protected double[] weightSum = new double[10];




  /** Constructor ******************************************************************************************************/
  protected DelayTimeAnalysis()
  {
  // Do nothing
  }




  /** Returns an instance of this class. *******************************************************************************/
  public static DelayTimeAnalysis getInstance()
  {
    try
    {
      if(instance == null)
        instance = new DelayTimeAnalysis();
    }

    catch(Exception e) { ExceptionMonitor.add(e); return null; }
    return instance;
  }




  /** Swaps two columns. ***********************************************************************************************/
  public void swapColumns(int c0, int c)
  {
    try
    {
      RefractionContext context = RefractionContext.getInstance();
      DelayTimeModel model = context.getDelayTimeModel();

      DelayTimeSettings settings = model.getSettings();
      int count = settings.getColumnCount();
      if(c  < 1 || c  > count) return;
      if(c0 < 1 || c0 > count) return;
      if(c == c0) return;

      // Confirm the swap
      String s = String.format(stringTable[6], c, c0) + stringTable[19];
      int response = JOptionPane.showConfirmDialog(null, s, stringTable[0], JOptionPane.YES_NO_OPTION);
      if(response != JOptionPane.YES_OPTION) return;

      // Are we swapping the last column?
      boolean bLastColumn = (c0 == count);

      // Swap
      settings.swapColumns(c0, c);
      model.refresh();

      // Copy the delay times
      copyColumn(Pecos.getColNameDT(c0), Pecos.getColNameDT(c));

      // Copy the delay time anisotropic azimuths
      copyColumn(Pecos.getColNameDtAnisAz(c0), Pecos.getColNameDtAnisAz(c));

      // Copy the delay time anisotropic magnitudes
      copyColumn(Pecos.getColNameDtAnisMag(c0), Pecos.getColNameDtAnisMag(c));

      // Copy the weathering elevations
      copyColumn(Pecos.getColNameElev(c0), Pecos.getColNameElev(c));

      // Copy the delay time errors
      copyColumn(Pecos.getColNameError(c0), Pecos.getColNameError(c));

      // Copy weathering velocities
      copyColumn(Pecos.getColNameVel(c0), Pecos.getColNameVel(c));

      if(bLastColumn)
      {
        // Clear the last column's delay times
        context.getHistory().clearColumn(stringTable[24], Pecos.getColNameDT(c0));

        // Clear the last column's delay time anisotropic azimuths
        context.getHistory().clearColumn(stringTable[24], Pecos.getColNameDtAnisAz(c0));

        // Clear the last column's delay time anisotropic magnitudes
        context.getHistory().clearColumn(stringTable[24], Pecos.getColNameDtAnisMag(c0));

        // Clear the last column's weathering elevations
        context.getHistory().clearColumn(stringTable[24], Pecos.getColNameElev(c0));

        // Clear the last column's delay time errors
        context.getHistory().clearColumn(stringTable[24], Pecos.getColNameError(c0));

        // Clear the last column's weathering velocities
        context.getHistory().clearColumn(stringTable[24], Pecos.getColNameVel(c0));

        // Clear the last column's delay times
        context.getHistory().clearColumn(stringTable[12], Pecos.getColNameDT(c0));

        // Clear the last column's delay time anisotropic azimuths
        context.getHistory().clearColumn(stringTable[12], Pecos.getColNameDtAnisAz(c0));

        // Clear the last column's delay time anisotropic magnitudes
        context.getHistory().clearColumn(stringTable[12], Pecos.getColNameDtAnisMag(c0));

        // Clear the last column's weathering elevations
        context.getHistory().clearColumn(stringTable[12], Pecos.getColNameElev(c0));

        // Clear the last column's delay time errors
        context.getHistory().clearColumn(stringTable[12], Pecos.getColNameError(c0));

        // Clear the last column's weathering velocities
        context.getHistory().clearColumn(stringTable[12], Pecos.getColNameVel(c0));
      }

      context.update();
      Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
    }

    catch(Exception e) { ExceptionMonitor.add(e); return; }
  }




  /** Copies a column. *************************************************************************************************/
  protected void copyColumn(String fromColumn, String toColumn)
  {
    try
    {
      System.out.println(stringTable[9] + fromColumn + stringTable[5] + toColumn);
      RefractionContext context = RefractionContext.getInstance();

      if(context.receiverTable().column_exists(fromColumn))
      {
        context.receiverTable().column_copy_double(fromColumn, toColumn);
        context.getHistory().columnChanged(context.receiverTable(), toColumn);
      }

      if(context.shotTable().column_exists(fromColumn))
      {
        context.shotTable().column_copy_double(fromColumn, toColumn);
        context.getHistory().columnChanged(context.shotTable(), toColumn);
      }
    }

    catch(Exception e) { ExceptionMonitor.add(e); return; }
  }




  /** Computes per-trace refraction-based pick errors. ****************************************************************/
  public void computePickErrors(Ensemble ensemble)
  {
    try
    {
      RefractionContext context = RefractionContext.getInstance();
      DelayTimeModel model = context.getDelayTimeModel();
      if(ensemble == null) return;
      int columnCount = model.getSettings().getColumnCount();
      if(columnCount < 1) return;

      // Initialize
      EnsemblePreparer.getInstance().prepare(ensemble);
      EnsembleHeaderDictionary dictionary = ensemble.dictionary();
      int entryIndex_datum_delay = dictionary.getEntryIndex(stringTable[22], stringTable[8]);
      DelayTimeMode.getInstance().update(ensemble);
      int entryIndex_topBool = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[15]);
      int entryIndex_receiverID = ensemble.dictionary().getEntryIndex(stringTable[22], stringTable[2]);
      int entryIndex_pickTime = ensemble.dictionary().getEntryIndex(stringTable[22], stringTable[17]);
      int entryIndex_shotX = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[18]);
      int entryIndex_shotY = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[14]);
      int entryIndex_receiverX = ensemble.dictionary().getEntryIndex(stringTable[24], stringTable[18]);
      int entryIndex_receiverY = ensemble.dictionary().getEntryIndex(stringTable[24], stringTable[14]);
      ensemble.prepDelayTimeAnalysisIndices();

      // Process each trace
      for(int t=0; t<ensemble.traceCount(); t++)
      {
        // Initialize
        Column_Abstract header = ensemble.trace(t).header();
        EnsembleTrace.DelayTimePickError error = ensemble.trace(t).delayTimePickErrorData();
        error.column = header.getInt(entryIndex_receiverID);
        error.value = -9999.0f;
        float pickTime = header.getFloat(entryIndex_pickTime);
        if(error.column < 1 || !(pickTime > 0.1f)) continue; // Requires a column number and a pick time
        if(ensemble.trace(t).dead) continue; // Skip dead traces

        // Compute the trace length modeled by refraction analysis
        double sx = header.getDouble(entryIndex_shotX);
        double sy = header.getDouble(entryIndex_shotY);
        double gx = header.getDouble(entryIndex_receiverX);
        double gy = header.getDouble(entryIndex_receiverY);
        double dx = gx - sx;
        double dy = gy - sy;
        float traceLength = (float) Math.sqrt(dx*dx + dy*dy + 1.0E-40);

        // Get the mean ray path velocity
        float shotVelocity = header.getFloat(ensemble.shotVelocityIndices[error.column]);
        float receiverVelocity = header.getFloat(ensemble.receiverVelocityIndices[error.column]);
        float v = 0.5f*(shotVelocity + receiverVelocity); // m/s

        // Convert propagation time from seconds to milliseconds
        float traceTime = 1000.0f*traceLength/v; // ms

        // Get shot and receiver delay times
        float shotLayerDelay = (float) header.getDouble(ensemble.shotDelayIndices[error.column]);
        float receiverLayerDelay = (float) header.getDouble(ensemble.receiverDelayIndices[error.column]);

        // Add the header time corrections to the pick time
        float datum_delay = header.getFloat(entryIndex_datum_delay);
        float staticCard = header.getFloat(entryIndex_topBool);
        pickTime = pickTime + staticCard + datum_delay;

        // Compute the error: corrected pick time minus the modeled traveltime
        float pickError = pickTime - (traceTime + shotLayerDelay + receiverLayerDelay);
        error.value = Math.abs(pickError); // ms
      }
    }

    catch(Exception e) { ExceptionMonitor.add(e); return; }
  }




  /** Computes delay time and weighted error at the receivers. *********************************************************/
  public boolean updateReceiverDelays(Ensemble ensemble, boolean bCopyToTableColumns)
  {
    try
    {
      RefractionContext context = RefractionContext.getInstance();
      DelayTimeModel model = context.getDelayTimeModel();
      if(ensemble == null) return false;
      int columnCount = model.getSettings().getColumnCount();
      if(columnCount < 1) return false;
      int ensembleID = Tools_Ensemble.isReceiverEnsemble(ensemble);
      if(ensembleID < 1) return false;

      // Clear sums
      for(int i=0; i<weightedPositive.length; i++)
      {
        weightedError[i] = 0.0;
        weightedPositive[i] = 0.0;
        weightSum[i] = 1.0E-40;
      }

      // Initialize
      EnsemblePreparer.getInstance().prepare(ensemble);
      EnsembleHeaderDictionary dictionary = ensemble.dictionary();
      int entryIndex_receiver_delay = dictionary.getEntryIndex(stringTable[16], stringTable[1]);
      DelayTimeMode.getInstance().update(ensemble);
      int entryIndex_shot_delay = ensemble.dictionary().getEntryIndex(stringTable[10], stringTable[7]);
      int entryIndex_receiverID = ensemble.dictionary().getEntryIndex(stringTable[22], stringTable[21]);
      int entryIndex_shotID = ensemble.dictionary().getEntryIndex(stringTable[22], stringTable[20]);
      int entryIndex_shotX = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[11]);
      int entryIndex_shotY = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[25]);
      int entryIndex_receiverX = ensemble.dictionary().getEntryIndex(stringTable[13], stringTable[18]);
      int entryIndex_receiverY = ensemble.dictionary().getEntryIndex(stringTable[24], stringTable[14]);
      ensemble.prepDelayTimeAnalysisIndices();

      // Process each trace
      for(int t=0; t<ensemble.traceCount(); t++)
      {
        // Initialize
        Column_Abstract header = ensemble.trace(t).header();
        int receiverID = header.getInt(entryIndex_receiverID);
        float time = header.getFloat(entryIndex_shotID);
        if(receiverID < 1 || !(time > 0.1f)) continue; // pick time
        if(ensemble.trace(t).dead) continue; // Skip dead traces

        // Compute the trace length modeled by refraction analysis
        double sx = header.getDouble(entryIndex_shotX);
        double sy = header.getDouble(entryIndex_shotY);
        double gx = header.getDouble(entryIndex_receiverX);
        double gy = header.getDouble(entryIndex_receiverY);
        double dx = gx - sx;
        double dy = gy - sy;
        float distance = (float) Math.sqrt(dx*dx + dy*dy + 1.0E-40);

        // Get the mean ray path velocity
        float shotVelocity = header.getFloat(ensemble.shotVelocityIndices[receiverID]);
        float receiverVelocity = header.getFloat(ensemble.receiverVelocityIndices[receiverID]);
        float refractionVelocity = 0.5f*(shotVelocity + receiverVelocity); // m/s

        // Convert propagation time from seconds to milliseconds
        float timeExpected = 1000.0f*distance/refractionVelocity; // ms

        // Get shot and receiver delay times
        float shotLayerDelay = (float) header.getDouble(ensemble.shotDelayIndices[receiverID]);
        float receiverLayerDelay = (float) header.getDouble(ensemble.receiverDelayIndices[receiverID]);

        // Add the header time corrections to the pick time
        float dt_shot = header.getFloat(entryIndex_shot_delay);
        float dt_receiver = header.getFloat(entryIndex_receiver_delay);
        time = time + dt_shot + dt_receiver;

        // Compute the error: corrected pick time minus the modeled traveltime
        float error = time - (timeExpected + shotLayerDelay + receiverLayerDelay);

        // Scale the error
        float scaledError = Math.abs(error)/20.0f;

        // Function of error
        double funcError = 1.0/(1.0+scaledError*scaledError);

        // Receiver delay time implied by this trace
        float modeledTime = time - timeExpected - shotLayerDelay;

        // Omit negatives
        modeledTime = Math.max(modeledTime, 0.0f);

        // Accumulate summation
        weightedError[receiverID] += Math.abs(error)*funcError;
        weightedPositive[receiverID] += modeledTime*funcError;
        weightSum[receiverID] += funcError;
      }

      // Assign columns to file
      boolean bChanged = false;
      for(int receiverID=0; receiverID<weightedPositive.length; receiverID++)
      {
        // Sum of weights is large enough?
        if(weightSum[receiverID] > 0.5)
        {
          bChanged = true;
          double delayTime = weightedPositive[receiverID] / weightSum[receiverID];
          double errorSmooth = weightedError[receiverID] / weightSum[receiverID];

          // Update all traces of the ensemble
          String columnName = Pecos.getColNameError(receiverID);
          int entryIndex_error = ensemble.dictionary().getEntryIndex(stringTable[24], columnName);
          for(int t=0; t<ensemble.traceCount(); t++)
          {
            Column_Abstract header = ensemble.trace(t).header();
            header.putDouble(ensemble.receiverDelayIndices[receiverID], delayTime);
            header.putDouble(entryIndex_error, errorSmooth);
          }

          // Update table column
          if(bCopyToTableColumns)
          {
            // Delay times
            columnName = Pecos.getColNameDT(receiverID);
            int rowIndex = context.getReceiverRowMap().get(ensembleID);
            int columnIndex = context.receiverTable().column_indexOfColumn(columnName);
            context.receiverTable().putDouble(rowIndex, columnIndex, delayTime);
            String text = String.format(stringTable[23], columnName, delayTime, ensembleID);
            context.getHistory().log(text);

            // Errors
            columnName = Pecos.getColNameError(receiverID);
            columnIndex = context.receiverTable().column_indexOfColumn(columnName);
            context.receiverTable().putDouble(rowIndex, columnIndex, errorSmooth);
            text = String.format(stringTable[26], columnName, errorSmooth, ensembleID);
            context.getHistory().log(text);
          }
        }
      }

      return bChanged;
    }

    catch(Exception e) { ExceptionMonitor.add(e); return false; }
  }




  /** Computes delay time and weighted error at the shot points. *******************************************************/
  public boolean updateShotDelays(Ensemble ensemble, boolean bCopyToTableColumns)
  {
    try
    {
      RefractionContext context = RefractionContext.getInstance();
      DelayTimeModel model = context.getDelayTimeModel();
      if(ensemble == null) return false;
      int columnCount = model.getSettings().getColumnCount();
      if(columnCount < 1) return false;
      int ensembleID = Tools_Ensemble.isShotEnsemble(ensemble);
      if(ensembleID < 1) return false;

      // Clear sums
      for(int i=0; i<weightedPositive.length; i++)
      {
        weightedError[i] = 0.0;
        weightedPositive[i] = 0.0;
        weightSum[i] = 1.0E-40;
      }

      // Initialize
      EnsemblePreparer.getInstance().prepare(ensemble);
      EnsembleHeaderDictionary dictionary = ensemble.dictionary();
      int entryIndex_shot_delay = dictionary.getEntryIndex(stringTable[22], stringTable[8]);
      DelayTimeMode.getInstance().update(ensemble);
      int entryIndex_receiver_delay = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[15]);
      int entryIndex_receiverID = ensemble.dictionary().getEntryIndex(stringTable[22], stringTable[2]);
      int entryIndex_shotID = ensemble.dictionary().getEntryIndex(stringTable[22], stringTable[17]);
      int entryIndex_shotX = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[18]);
      int entryIndex_shotY = ensemble.dictionary().getEntryIndex(stringTable[12], stringTable[14]);
      int entryIndex_receiverX = ensemble.dictionary().getEntryIndex(stringTable[24], stringTable[18]);
      int entryIndex_receiverY = ensemble.dictionary().getEntryIndex(stringTable[24], stringTable[14]);
      ensemble.prepDelayTimeAnalysisIndices();

      // Process each trace
      for(int t=0; t<ensemble.traceCount(); t++)
      {
        // Initialize
        Column_Abstract header = ensemble.trace(t).header();
        int receiverID = header.getInt(entryIndex_receiverID);
        float time = header.getFloat(entryIndex_shotID);
        if(receiverID < 1 || !(time > 0.1f)) continue; // pick time
        if(ensemble.trace(t).dead) continue; // Skip dead traces

        // Compute the trace length modeled by refraction analysis
        double sx = header.getDouble(entryIndex_shotX);
        double sy = header.getDouble(entryIndex_shotY);
        double gx = header.getDouble(entryIndex_receiverX);
        double gy = header.getDouble(entryIndex_receiverY);
        double dx = gx - sx;
        double dy = gy - sy;
        float distance = (float) Math.sqrt(dx*dx + dy*dy + 1.0E-40);

        // Get the mean ray path velocity
        float shotVelocity = header.getFloat(ensemble.shotVelocityIndices[receiverID]);
        float receiverVelocity = header.getFloat(ensemble.receiverVelocityIndices[receiverID]);
        float refractionVelocity = 0.5f*(shotVelocity + receiverVelocity); // m/s

        // Convert propagation time from seconds to milliseconds
        float timeExpected = 1000.0f*distance/refractionVelocity; // ms

        // Get shot and receiver delay times
        float shotLayerDelay = (float) header.getDouble(ensemble.shotDelayIndices[receiverID]);
        float receiverLayerDelay = (float) header.getDouble(ensemble.receiverDelayIndices[receiverID]);

        // Add the header time corrections to the pick time
        float dt_receiver = header.getFloat(entryIndex_receiver_delay);
        float dt_shot = header.getFloat(entryIndex_shot_delay);
        time = time + dt_receiver + dt_shot;

        // Compute the error: corrected pick time minus the modeled traveltime
        float error = time - (timeExpected + shotLayerDelay + receiverLayerDelay);

        // Scale the error
        float scaledError = Math.abs(error)/60.0f;

        // Function of error
        double funcError = 1.0/(1.0+scaledError*scaledError);

        // Shot delay time implied by this trace
        float modeledTime = time-timeExpected-receiverLayerDelay;

        // Omit negatives
        modeledTime = Math.max(modeledTime, 0.0f);

        // Accumulate summation
        weightedError[receiverID] += Math.abs(error)*funcError;
        weightedPositive[receiverID] += modeledTime*funcError;
        weightSum[receiverID] += funcError;
      }

      // Assign columns to file
      boolean bChanged = false;
      for(int receiverID=0; receiverID<weightedPositive.length; receiverID++)
      {
        // Sum of weights is large enough?
        if(weightSum[receiverID] > 0.5)
        {
          bChanged = true;
          double delayTime = weightedPositive[receiverID] / weightSum[receiverID];
          double errorSmooth = weightedError[receiverID] / weightSum[receiverID];

          // Update all traces of the ensemble
          String columnName = Pecos.getColNameError(receiverID);
          int entryIndex_error = ensemble.dictionary().getEntryIndex(stringTable[12], columnName);
          for(int t=0; t<ensemble.traceCount(); t++)
          {
            Column_Abstract header = ensemble.trace(t).header();
            header.putDouble(ensemble.shotDelayIndices[receiverID], delayTime);
            header.putDouble(entryIndex_error, errorSmooth);
          }

          // Update table column
          if(bCopyToTableColumns)
          {
            // Delay times
            columnName = Pecos.getColNameDT(receiverID);
            int rowIndex = context.getShotRowMap().get(ensembleID);
            int columnIndex = context.shotTable().column_indexOfColumn(columnName);
            context.shotTable().putDouble(rowIndex, columnIndex, delayTime);
            String text = String.format(stringTable[3], columnName, delayTime, ensembleID);
            context.getHistory().log(text);

            // Errors
            columnName = Pecos.getColNameError(receiverID);
            columnIndex = context.shotTable().column_indexOfColumn(columnName);
            context.shotTable().putDouble(rowIndex, columnIndex, errorSmooth);
            text = String.format(stringTable[4], columnName, errorSmooth, ensembleID);
            context.getHistory().log(text);
          }
        }
      }

      return bChanged;
    }

    catch(Exception e) { ExceptionMonitor.add(e); return false; }
  }




  /** Decoded string table. ********************************************************************************************/
  private static final String[] stringTable;

  static
  {
    String[] strings = new String[27];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = ' ';
    int position = -1;
    int key = 72;
    boolean secondBlock = false;

    // Each block holds length-prefixed chunks, each decoded with the block's key
    while(true)
    {
      position++;
      strings[count++] = decode(packed.substring(position, position + chunkLength), key);
      if((position += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(position);
        continue;
      }
      if(secondBlock) break;

      packed = "";
      packedLength = packed.length();
      chunkLength = '\b';
      position = -1;
      key = 39;
      secondBlock = true;
    }

    stringTable = strings;
  }




  /** Decodes one string of the table. *********************************************************************************/
  private static String decode(String encoded, int key)
  {
    char[] chars = encoded.toCharArray();
    for(int i=0; i<chars.length; i++)
      chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
    return new String(chars).intern();
  }




  /** Returns the mask for a character position. ***********************************************************************/
  private static int mask(int position)
  {
    switch(position % 7)
    {
      case 0: return 106;
      case 1: return 60;
      case 2: return 66;
      case 3: return 51;
      case 4: return 69;
      case 5: return 65;
      default: return 83;
    }
  }
}
