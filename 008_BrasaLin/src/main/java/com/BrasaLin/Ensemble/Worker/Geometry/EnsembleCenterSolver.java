package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;

public class EnsembleCenterSolver extends EnsembleWorker_Base
implements IParameterWidgetListener
  {
  // constructor
  public EnsembleCenterSolver()
    {
    try
      {
      name =                strings[10];
      description =         strings[19];
      version =             strings[8];
      enabled =             true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    } 
  
  // register our widget with SoldeBex's registry of parameter interface objects
  @Override
  public String uniqueID()
    { return strings[20]; }
  public void handleParameterWidgetChanged(Object source)
    {
    }
  @Override
  public void getParametersFromWidget()
    {
    }
  @Override
  public boolean hasEditorWidget()
    { return false; }
  @Override
  public JComponent editorWidget() throws Exception
    {
    try 
      { 
      throw new Exception(strings[16]);
      }
    catch (Exception ex) 
      { 
      ExceptionMonitor.add(ex);
      throw ex;
      }
    }
  public void reloadEditorWidgetFromParams()
    {
    }
    
  public boolean execute(Ensemble ensemble)
    {
    try 
      {
      work(ensemble);
      return succeeded;
      }
    catch (Exception ex) 
      { return false; }
    }
    
  protected void work(Ensemble ensemble) throws Exception
    {
    try 
      {
      succeeded = false;
      ensemble.centerSolved = false;
      currentEnsemble = ensemble;
      if (currentEnsemble.traceCount() < 1)
        {
        succeeded = false;
        statusMessage = strings[1];
        return;
        }

      // we also need ensemble azimuth and distance from midpoint information
      boolean res = Tools_Ensemble.computeAzimuthAndOffset(currentEnsemble);
      if (res == false)
        {
        succeeded = false;
        statusMessage = strings[25];
        return;
        }

      // compute trace energy
      Tools_Ensemble.computeEnergy(currentEnsemble, strings[9], 200.0f);
      int eid = -1;
      int rid = -1;
      eid = Tools_Ensemble.isShotEnsemble(currentEnsemble);
      rid = Tools_Ensemble.isReceiverEnsemble(currentEnsemble);
      if (rid >= 0) // receivers
        {
        // we can only interrogate for already known header entries
        centerXKey = currentEnsemble.dictionary().getEntryIndex(strings[28], strings[27]);
        centerYKey = currentEnsemble.dictionary().getEntryIndex(strings[5], strings[0]);
        pointXKey = currentEnsemble.dictionary().getEntryIndex(strings[12], strings[26]);
        pointYKey = currentEnsemble.dictionary().getEntryIndex(strings[4], strings[17]);
        }
      else if (eid >= 0) // shots
        {
        // we can only interrogate for already known header entries
        pointXKey = currentEnsemble.dictionary().getEntryIndex(strings[5], strings[26]);
        pointYKey = currentEnsemble.dictionary().getEntryIndex(strings[5], strings[17]);
        centerXKey = currentEnsemble.dictionary().getEntryIndex(strings[4], strings[26]);
        centerYKey = currentEnsemble.dictionary().getEntryIndex(strings[4], strings[17]);
        }
      else
        {
        succeeded = false;
        statusMessage = strings[13];
        return;
        }
      
      // get the original center
      originalX  = currentEnsemble.trace(0).header().getDouble(centerXKey);
      originalY  = currentEnsemble.trace(0).header().getDouble(centerYKey);
      bestCenterX = originalX;
      bestCenterY = originalY;
      
      // evaluate correlation at this point
      initialScore = evaluateCenter(currentEnsemble, originalX, originalY);
      bestScore = initialScore;
      System.out.println(strings[11] + Double.toString(bestScore));
      
      // iterative solution for best center location
      RefractionProject refproj = RefractionProject.getInstance();
      double ushift = 5000.0;
      if (refproj.units_feet())
        {
        ushift = 6000.0;
        distanceScale = 200.0;
        gridStep = 400.0;
        }
      else
        {
        ushift = 2000.0;
        distanceScale = 10.0;
        gridStep = 100.0;
        }
      int units = (int) (0.5 + ushift / gridStep);
      
      double CX, CY;
      double BX = bestCenterX;
      double BY = bestCenterY;
      // search grid that shrinks with every pass
      for (int j=0; j<6; j++)
        {
        for (int ku=-units; ku<=units; ku++)
          {
          for (int kv=-units; kv<=units; kv++)
            {
            CX = bestCenterX + ku * gridStep;
            CY = bestCenterY + kv * gridStep;
            double score = evaluateCenter(currentEnsemble, CX, CY);
            if (score > bestScore)
              {
              bestScore = score;
              BX = CX;
              BY = CY;
              }
            }
          }
        System.out.println(String.format(strings[2], j, (float) gridStep, (float) bestScore));
        bestCenterX = BX;
        bestCenterY = BY;
        gridStep *= 0.6;
        }
        
      // distance between original and solved center
      double goffs = (bestCenterX-originalX) * (bestCenterX-originalX) + (bestCenterY-originalY) * (bestCenterY-originalY);
      goffs += 0.000001;
      goffs = Math.sqrt(goffs);
      // azimuth of the center shift in radians
      double gazim = Math.atan2(bestCenterY-originalY, bestCenterX-originalX);
      
      System.err.println(String.format(strings[18], (float) goffs));
      
      // restore the original center on all traces
      for (int i=0; i<ensemble.traceCount(); i++)
        {
        EnsembleTrace trace = ensemble.trace(i);

        trace.header().putDouble(centerXKey, originalX);
        trace.header().putDouble(centerYKey, originalY);
        }

      // also compute azimuth for successful resolve
      Tools_Ensemble.computeAzimuthAndOffset(ensemble);

        
      ensemble.centerSolved = true;
      ensemble.centerAzimuth = gazim;
      ensemble.centerOffset = goffs;
      ensemble.centerX = bestCenterX;
      ensemble.centerY = bestCenterY;

      succeeded = true;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      succeeded = false;
      statusMessage = ex.getMessage();
      }
    if (RefractionProject.getLastError() == null)
      setLastError("");
    }

  protected double evaluateCenter(Ensemble ensemble, double test_x, double test_y)
    {
    try
      {
      int i;
      for (i=0; i<ensemble.traceCount(); i++)
        {
        EnsembleTrace trace = ensemble.trace(i);

        trace.header().putDouble(centerXKey, test_x);
        trace.header().putDouble(centerYKey, test_y);
        }

      // compute azimuth and offset for the ensemble
      Tools_Ensemble.computeAzimuthAndOffset(ensemble);

      // refit the picks for this center location
      RefractionProject refproj = RefractionProject.getInstance();
      refproj.pickFitter().refit(ensemble, picksHeader, false);

      // compute correlation from grand stack for this center location
      double corr = 0.0;
      int stackkey = ensemble.dictionary().addEntry(strings[22], strings[6],
        DataType.Double);
      ensemble.dictionary().getEntryIndex(strings[15], picksHeader);
      ensemble.dictionary().getEntryIndex(strings[15], strings[7]);
      int rawrecx = ensemble.dictionary().getEntryIndex(strings[4], strings[21]);
      int rawsrcx = ensemble.dictionary().getEntryIndex(strings[5], strings[14]);
      int rawoffs = -9999;
      if (ensemble.dictionary().containsEntry(strings[15], strings[14]))
        rawoffs = ensemble.dictionary().getEntryIndex(strings[15], strings[14]);
      for (i=0; i<ensemble.traceCount(); i++)
        {
        // skip killed or excluded traces
        EnsembleTrace trace = ensemble.trace(i);
        boolean reg_status = trace.regKilled;
        boolean src_status = trace.srcKilled;
        boolean dead_status = trace.dead;
        if (reg_status || src_status || dead_status
            || trace.header().getBool(rawrecx) || trace.header().getBool(rawsrcx))
          {
          continue;
          }

        double regval;
        double offs, fob;

        // offset dependent regularization 
        offs = trace.header().getDouble(pointXKey);
        offs -= test_x;
        fob = trace.header().getDouble(pointYKey);
        fob -= test_y;
        offs = Math.sqrt(0.0001 + offs * offs + fob * fob);
        regval = distanceScale / (distanceScale + offs);

        double tot = trace.header().getDouble(stackkey);
        corr += tot * regval;
        }

      return corr;
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      return 0.0;
      }
    }
  
  public int outputCount()
    { return 1; }
  public boolean outputValid(int index) throws Exception
    {
    try 
      {
      if (index != 0)
        return false;
      return currentEnsemble != null;
      }
    catch (Exception ex) 
      { throw ex; }
    }
  public String outputName(int index) throws Exception
    {
    try 
      {
      if (index == 0)
        return strings[3];
      }
    catch (Exception ex) { throw ex; }
    return strings[24];
    }
  @Override
  public Ensemble output(int index) throws Exception
    {
    try
      {
      if (index == 0)
        return currentEnsemble;
      }
    catch (Exception ex) { throw ex; }
    return null;
    }
    
  ///////////////// protected member data
  // i/o ensembles
  protected Ensemble currentEnsemble = null;
  
  // key header variables
  protected int centerXKey, centerYKey, pointXKey, pointYKey;
  
  // solution parameters
  protected double originalX, originalY, bestCenterX, bestCenterY, bestScore, initialScore;
  protected double distanceScale = 100.0;
  protected double gridStep = 1000.0;


  ///////////////// possible user adjusted variables 
  protected String picksHeader = strings[23]; // corrected picks header
  protected float windowLength = 30.0f;
  protected double lowerLimit = 0.0; 
  protected double upperLimit = 3000.0; 
  private static String lastError;
  
  public static void setLastError(String error) 
  { lastError = error; }
  public static String getLastError() 
  { return lastError; }

  private static final String[] strings;
  static
    {
    String[] decoded = new String[29];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char segmentLength = '\b';
    int position = -1;
    int key = 16;
    boolean secondPart = false;
    setLastError(null);
    while (true)
      {
      position++;
      char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      for (int k = 0; k < chars.length; k++)
        {
        int mask;
        switch (k % 7)
          {
          case 0: mask = 79; break;
          case 1: mask = 67; break;
          case 2: mask = 38; break;
          case 3: mask = 86; break;
          case 4: mask = 112; break;
          case 5: mask = 39; break;
          default: mask = 95; break;
          }
        chars[k] = (char) (chars[k] ^ (key ^ mask));
        }
      decoded[count++] = new String(chars).intern();
      position += segmentLength;
      if (position < packedLength)
        {
        segmentLength = packed.charAt(position);
        continue;
        }
      if (secondPart)
        break;
      // continue with the second packed block
      packed = "";
      packedLength = "".length();
      segmentLength = '\u0007';
      position = -1;
      key = 73;
      secondPart = true;
      }
    strings = decoded;
    }
  
  };
