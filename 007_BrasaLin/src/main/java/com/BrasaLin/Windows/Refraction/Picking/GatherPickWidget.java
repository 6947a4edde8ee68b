package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Messenger.Message;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.AxisOrientation;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotMarker;
import com.BrasaLin.Windows.Java2D.PlotObject;
import com.BrasaLin.Windows.Java2D.Paintables.DisplaySettings;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.SparseCmpPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AreaHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CurveInputHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CustomHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.LineHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class GatherPickWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener
{

public Ensemble getSelectedEnsemble()
{
  return selectedEnsemble;
}

public static interface PickListener
{   
 public void onBin3DSelected(int x, int y);
 public void onEnsembleSelected(Ensemble selectedEnsemble);
 public void onBin2DSelected(int x);
 public void onShotTraceSelected(int x, int y);
 public void onShotAreaSelected(double x, double y);
 public void onShotAreaClicked(double x, double y);
 public void onShotSelected(int x);
 public void onReceiverAreaSelected(double x, double y);
 public void onReceiverSelected(int x);
 public void onReceiverAreaClicked(double x, double y);   
}

protected JButton replotButton;
protected ArrayList<WeakReference<PickListener>> pickListeners = new ArrayList<>();
protected CanvasHolder plotPanel;

protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
protected JButton reloadGathersButton;
protected ComboStringListWrapper gatherCombo = new ComboStringListWrapper(STRINGS[9]);
protected ArrayList<String> gatherNames = null;
protected JCheckBox labelsCheck = new JCheckBox(STRINGS[12]);
protected JCheckBox secondaryCheck = new JCheckBox(STRINGS[35]);
protected JCheckBox selectedOnlyCheck = new JCheckBox(STRINGS[24]);
protected JCheckBox traceCheck = new JCheckBox(STRINGS[4]);
protected JCheckBox snapCheck = new JCheckBox(STRINGS[43]);
protected JComboBox<String> modeCombo = new JComboBox();
protected boolean updating = true;
protected JButton clearPolygonButton;
protected PaintableLayer shotPaintable = null;
protected PaintableLayer receiverPaintable = null;
protected boolean useBasemap = false;
protected MouseTracker clickHandler;
protected LineHandler lineHandler;
protected CurveInputHandler polygonHandler;
protected AreaHandler areaHandler;
protected CustomHandler customHandler = null;
protected DisplaySettings displaySettings = new DisplaySettings();
protected Ensemble selectedEnsemble = new Ensemble();
protected ArrayList<PlotMarker> markers = new ArrayList();
private static final String[] STRINGS;

// decodes the encrypted string table
static {
    String[] decoded = new String[44];
    int count = 0;
    String data = "";
    int dataLength = ""
            .length();
    char chunkLength = '\u0012';
    int position = -1;
    outer: while (true) {
        int key = 10;
        position++;
        String chunk = data.substring(position, position + chunkLength);
        int stage = -1;
        while (true) {
            int currentStage = stage;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int index = 0;
            while (true) {
                if (charCount <= index) {
                    String value = new String(chars).intern();
                    switch (currentStage) {
                        case 0:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                break;
                            }
                            STRINGS = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((position += chunkLength) < dataLength) {
                                chunkLength = data.charAt(position);
                                continue outer;
                            }
                            data = "";
                            dataLength = ""
                                    .length();
                            chunkLength = '\u0003';
                            position = -1;
                            break;
                    }
                    key = 25;
                    position++;
                    chunk = data.substring(position, position + chunkLength);
                    stage = 0;
                    break;
                }
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 41;
                        break;
                    case 5:
                        mask = 97;
                        break;
                    default:
                        mask = 78;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
        }
    }
}


public void clearMarkers()
{
  markers.clear();
}

public void addMarker(PlotObject objectToMark, int index)
{
 try
 {
  if (objectToMark == null) return;
  
  PlotMarker m = new PlotMarker();
  m.object = objectToMark;
  m.index = index;
  
  markers.add(m);
 } catch (Exception e) {ExceptionMonitor.add(e);}
    
}

public void setHighlightEnabled(boolean enable)
{  
 try
 {
  displaySettings.highlightEnabled = enable;
 } catch (Exception e) {ExceptionMonitor.add(e);}
}


public void replot(boolean refresh)
{
 try
 {
  {displaySettings.infoPickY = -9999; displaySettings.infoPickX = -9999;}
  
  if (refresh == false)
    getPlotPanel().clearPlot();  

  
  PlotCanvas plt = plotPanel.getCanvas();
  plt.beginUpdate();
 
  for(PlotMarker m : markers)
  {
    plt.addPaintable(m.object, m.index);
    
  }

    
  String sPlotType = STRINGS[19];  
  String sPlotSubtype = STRINGS[3];
  
  String sGatherForSparseCMPPlots = STRINGS[33];
  if( gatherNames != null) sGatherForSparseCMPPlots = gatherCombo.getSelectedString();

  
  {
    displaySettings.plotType = sPlotType;
    displaySettings.plotSubtype = sPlotSubtype;
    useBasemap = (sPlotType.equalsIgnoreCase(STRINGS[15]) && sPlotSubtype.equalsIgnoreCase(STRINGS[30]));
  }
  
  if (useBasemap == true)
  {
    PolygonPaintable bm = RefractionProject.getInstance().getPolygon();
      if( bm.isValid() == true)
          plt.addPaintable(bm, -9999 );

  }

  
     receiverPaintable = null;
     shotPaintable = null;
     
     if (pickPlane == PickPlaneEnum.Sparse)
     { 
       shotPaintable =  createPickPaintable(STRINGS[6], sPlotType, sPlotSubtype,null);
       plt.addPaintable(shotPaintable,-9999);
       
       receiverPaintable =  createPickPaintable(STRINGS[21], sPlotType, sPlotSubtype,null);
       plt.addPaintable(receiverPaintable,-9999);

       SparseCmpGatherManager sc = RefractionProject.getInstance().getSparseCmpGatherManager();
       if(sc.size() > 0)
       {
         SparseCmpPaintable scp = new SparseCmpPaintable(sc);
         plt.addPaintable(scp, -9999);
       }
     }


     
       if( pickPlane == PickPlaneEnum.Bin )
       {
         shotPaintable = createPickPaintable(STRINGS[31], sPlotType, sPlotSubtype, sGatherForSparseCMPPlots);
           plt.addPaintable(shotPaintable,-9999);
           
           // include receiver points
           receiverPaintable = createPickPaintable(STRINGS[23], sPlotType, sPlotSubtype, sGatherForSparseCMPPlots);
           plt.addPaintable(receiverPaintable,-9999);

       }
     
  

  if( pickPlane == PickPlaneEnum.Shot )
  {
    {
          //include receiver points
         if( useBasemap == true && secondaryCheck.isSelected() == true)
         {
           receiverPaintable = createPickPaintable(STRINGS[23], sPlotType, sPlotSubtype, null);
           plt.addPaintable(receiverPaintable,-9999);
         }    

        shotPaintable = createPickPaintable(STRINGS[31], sPlotType, sPlotSubtype, sGatherForSparseCMPPlots);
      	plt.addPaintable(shotPaintable,-9999);

    }
       
  }
  
  if( pickPlane == PickPlaneEnum.Receiver )
  {
    {
      // include shot points
      if (useBasemap == true && secondaryCheck.isSelected()) 
      {   
           shotPaintable = createPickPaintable(STRINGS[31], sPlotType, sPlotSubtype, null);
           plt.addPaintable(shotPaintable,-9999);

      }

      receiverPaintable =  createPickPaintable(STRINGS[23], sPlotType, sPlotSubtype, sGatherForSparseCMPPlots);
        plt.addPaintable(receiverPaintable,-9999);
    }
  }
  
  if( pickPlane == PickPlaneEnum.Offset )
  {
       shotPaintable =  createPickPaintable(STRINGS[31], sPlotType, sPlotSubtype,sGatherForSparseCMPPlots);
        plt.addPaintable(shotPaintable,-9999);
      
       receiverPaintable =  createPickPaintable(STRINGS[23], sPlotType, sPlotSubtype,sGatherForSparseCMPPlots);
        plt.addPaintable(receiverPaintable,-9999);
  } 

  
  displaySettings.pickPlane = pickPlane;
    plt.addPaintable(displaySettings,-9999);
   
  if (useBasemap ) 
    plt.getAxisOrientation().setDirection(AxisOrientation.AxisDirection.Basemap);
  else
    plt.getAxisOrientation().setDirection(AxisOrientation.AxisDirection.Normal);
  
  plotPanel.setPlotType(sPlotType);
  plotPanel.setPlotSubtype(sPlotSubtype);
  plotPanel.setGatherName(sGatherForSparseCMPPlots);
  
    plt.endUpdate();  //done updating plotCanvas object
    
    updatePickHandlers();
 } catch (Exception e) {ExceptionMonitor.add(e);}

  try{
    this.getPlotPanel().refreshPlot();
    }catch(Exception e) {ExceptionMonitor.add(e);}

  
}

public void setOverlayEnabled(boolean yesno)
{
	try
	{
		displaySettings.overlayEnabled = yesno;
	} catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}

public void setUserHandler(CustomHandler usrHandler)
{
	try
	{
		customHandler = usrHandler;
		// reset handlers to add user event handler
		updatePickHandlers();
	} catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}

public void clearPlotView()
{
	try
	{
		getPlotPanel().clearPlot();
	} catch (Exception e)
	{
		;

	}
}

public void refreshPlotView()
{
	try
	{
		this.getPlotPanel().refreshPlot();
	} catch (Exception e)
	{

	}

}


protected Database getDatabase()
{
  try
  {
    return RefractionProject.getInstance().getDatabase();
  } catch (Exception e)
  {
    ExceptionMonitor.add(e);
    return null;
  }
}

protected PaintableLayer createPickPaintable(String shotOrReceiver, String plotType, String plotSubType, String sFilterWhere)
{
 try
 {
  PaintableLayer pick = new PaintableLayer();

  String sLayerName = shotOrReceiver + STRINGS[20];
  
  pick.reset();
  
  pick.traceFlagsEnabled = false;
  
	final RefractionProject currentProject =RefractionProject.getInstance();
	
	boolean hasTraceFlags = false;
	
  if (shotOrReceiver.equalsIgnoreCase(STRINGS[31])) 
    hasTraceFlags = currentProject.shotTable().column_exists(STRINGS[14]);
  
  if (shotOrReceiver.equalsIgnoreCase(STRINGS[23])) 
    hasTraceFlags = currentProject.receiverTable().column_exists(STRINGS[14]);
         

  if (sFilterWhere != null)
  {
        pick.traceFlagsEnabled = (hasTraceFlags && traceCheck.isSelected());
        String sql = "";
        if (pick.traceFlagsEnabled)
        sql = String.format(STRINGS[17],
                            STRINGS[10],STRINGS[38],STRINGS[14],STRINGS[34],plotType,plotSubType, sFilterWhere, sLayerName, shotOrReceiver);
        else
        sql = String.format(STRINGS[37],
                            STRINGS[25],STRINGS[36],plotType,plotSubType, sFilterWhere, sLayerName, shotOrReceiver);
               
      Table_Abstract tt = getDatabase().queryTable(shotOrReceiver,sql,Pecos.queryMode);   
         
      pick.setTable(tt);
      
      pick.setFilter(sFilterWhere);      
      pick.filled =(true);
      pick.symbol = (Java2D_PointSymbol.FilledSquare);
      pick.selectedOnly = selectedOnlyCheck.isSelected();


  } else
  {

    String sql = String.format(STRINGS[32],plotType,plotSubType,sLayerName, shotOrReceiver);
    Table_Abstract tt =  getDatabase().queryTable(shotOrReceiver,sql,Pecos.queryMode);   
        
    pick.setTable(tt);
    
    pick.filled =(false);
    pick.color = (Color.LIGHT_GRAY);
    pick.symbol = (Java2D_PointSymbol.Plus);
    pick.selectedOnly = (false);

  }
      
  pick.setPlotType(plotType);      
  pick.setPlotSubtype(plotSubType);
  
  return pick;
 } catch (Exception e)
 {
  ExceptionMonitor.add(e);
  return null;
 }
}

public void handleInfoPick(int x, int y)
{
 try
 {
 {   displaySettings.infoPickY  = y; displaySettings.infoPickX = x;}
  this.plotPanel.repaint();
 } catch (Exception e) {ExceptionMonitor.add(e);}
}

public void setEnsemble(Ensemble ensemble)
{
 try
 {
  if (areaHandler != null)
        if (areaHandler.ready == true)
          if (areaHandler.selecting == true)
                return; // don't change ensemble when selecting an area
 
  this.displaySettings.ensemble = ensemble;
  plotPanel.repaint();  
 } catch (Exception e) {ExceptionMonitor.add(e);}
  
}

public CanvasHolder getPlotPanel()
{
  return plotPanel;
}


public void onGatherSelectionChanged()
{
     try
     {
        if( gatherNames == null ) return;
      
       String s = gatherCombo.getSelectedString();
       
       if(  s.equalsIgnoreCase(STRINGS[13]) ||
               s.equalsIgnoreCase(STRINGS[11]) ||
               s.startsWith(STRINGS[7]) ||
               s.startsWith(STRINGS[39]))
       {
      
          replot(false);
          return;
       }
     } catch (Exception e) {ExceptionMonitor.add(e);}

}

@Override
public void handleMessenger(Message ntype, Object first, Object second)
{
 try
 {
  boolean repaint = false;
    
  repaint = 
          (ntype == Message.ProjectPolygonModified) ||
          (ntype == Message.ProjectVersionChanged) ||
          (ntype == Message.ReceiverGeometryChanged) ||
          (ntype == Message.ShotGeometryChanged) ||
          (ntype == Message.ShotKilled) ||
          (ntype == Message.ReceiverKilled);
  
  
  if( repaint)
          this.replot(false);
 } catch (Exception e) {ExceptionMonitor.add(e);}
  
}


@Override
public void handleGenericObjectListener(Object ctrlSource , Object obj)
{
 try
 {
  if( ctrlSource == this.gatherCombo )
  {
          replot(false);
          return;
  }
  
  final RefractionProject refrac = RefractionProject.getInstance();


	{	        
                if (ctrlSource == areaHandler)
                {
			if (areaHandler.selecting == true)
			{

					for( WeakReference<PickListener> lp : pickListeners)
					{
					PickListener l = lp.get();
					if( l != null)
					{
						if (pickPlane == PickPlaneEnum.Shot)
							l.onShotAreaSelected(areaHandler.areaStart, areaHandler.areaEnd);
						if (pickPlane == PickPlaneEnum.Receiver)
							l.onReceiverAreaSelected(areaHandler.areaStart, areaHandler.areaEnd);
					}
					}
					return;
			}  	
		 
			if( areaHandler.clickedInside)
			{
				// user mouse-clicked inside the area 
				// --> switch back to the first pick mode
	                        modeCombo.setSelectedIndex(0);					
				for( WeakReference<PickListener> lp : pickListeners)
				{
				PickListener l = lp.get();
				if( l != null)
					{
						if (pickPlane == PickPlaneEnum.Receiver)
							l.onReceiverAreaClicked(areaHandler.areaStart, areaHandler.areaEnd);				
						if (pickPlane == PickPlaneEnum.Shot)
							l.onShotAreaClicked(areaHandler.areaStart, areaHandler.areaEnd);
					}
				}			
			}
			
			
			return;		         
		}
		
		if( ctrlSource == polygonHandler)
		{
                       
		if (polygonHandler.cancelled) return;
                if (polygonHandler.finished == false)
                        return; // ignore unless finished
                
                int nPts = polygonHandler.getPointCount();
                if ( polygonHandler.getPointCount() < 3) return; // ignore unless at least three points
			
		PolygonPaintable bm =RefractionProject.getInstance().getPolygon();
                bm.xPoints = new double[nPts];
                bm.yPoints = new double[nPts];
		for(int i = 0; i < nPts; i++)
		  {
		    bm.xPoints[i] = polygonHandler.getX(i);
		    bm.yPoints[i] = polygonHandler.getY(i);
		  }
		
	
		 RefractionProject.getInstance().updatePolygon();
		 Messenger.broadcast( Message.ProjectPolygonModified, ctrlSource, null);
                 return;		
			              
		}
		
		if (ctrlSource == this.lineHandler)
		{
			if (pickPlane == PickPlaneEnum.Receiver)
			{
				int r1 = lineHandler.pickedIndex;
                                if ( r1 < 0) return;
                                PickListener l = null;
                                for( WeakReference<PickListener> lp : pickListeners)
                                {
                                   l = lp.get();
                                   if( l != null)
                                     if( lineHandler.pairedIndex < 0)
					l.onReceiverSelected(r1);
                                   	
				}
			}			
			
			if (pickPlane == PickPlaneEnum.Shot)
			{
				int r1 = lineHandler.pickedIndex;
                                if ( r1 < 0) return;
                                PickListener l = null;
                                for( WeakReference<PickListener> lp : pickListeners)
                                {
                                   l = lp.get();
                                   if( l != null)
                                   {
                                     if( lineHandler.pairedIndex >= 0)
					l.onShotTraceSelected(r1, lineHandler.pairedIndex);
                                     else
                                        l.onShotSelected(r1);
                                   }       	
				}
			}

		}
		
		if (ctrlSource == this.clickHandler)
		{
			
			if((pickPlane == PickPlaneEnum.Bin) && (useBasemap==true &&   refrac.hasBinGrid2D() )){
			      	int bin = refrac.getBinGrid2D().binAt(clickHandler.worldX, clickHandler.worldY);
        	        if( this.clickHandler.broadcastSelection )
			          	Messenger.broadcastBin2DSelected(this, bin);
                                else
                                    {
                                        PickListener l = null;
                                        for( WeakReference<PickListener> lp : pickListeners)
                                        {
                                            l = lp.get();
                                            if( l != null)
                                                l.onBin2DSelected(bin);
			           	
                                        }
                                    }   
			        
			}

			if (pickPlane == PickPlaneEnum.Sparse)
			{
                      if (useBasemap == true  &&   refrac.hasTraceData() )
                      {
                        final RefractionProject refraction =RefractionProject.getInstance();
                        SparseCmpGatherManager sc = RefractionProject.getInstance().getSparseCmpGatherManager();
                        sc.selectNearestCMP(clickHandler.worldX, clickHandler.worldY, selectedEnsemble);
                        //fill headers and update ensemble calculations			    
                        refraction.getSeismicData().traceTable().fillEnsembleHeaders(selectedEnsemble);
                        refraction.loadEnsemble(selectedEnsemble, true,true);
                        refraction.updateEnsembleStatistics(selectedEnsemble);

                        for( WeakReference<PickListener> lp : pickListeners)
                        {
                           PickListener l = lp.get();
                           if( l != null)
			                l.onEnsembleSelected(selectedEnsemble);
                        }
                      }
			}
			if((pickPlane == PickPlaneEnum.Bin) && (useBasemap==true &&   refrac.hasTraceData())){
	      	{
                      refrac.getBinGrid3D().setWorldLocation(clickHandler.worldX, clickHandler.worldY);
                        int r1 = refrac.getBinGrid3D().inlineIndex; 
                        int r2 = refrac.getBinGrid3D().crosslineIndex;
        	        if( this.clickHandler.broadcastSelection )
                          {
                Messenger.broadcastBin3DSelected(this, r1, r2);
		        }
                        else
                        {
                            PickListener l = null;
                            for( WeakReference<PickListener> lp : pickListeners)
                            {
                               l = lp.get();
                               if( l != null)
			          l.onBin3DSelected(r1, r2);
                               	
                            }
                        }
			}

			}

			
			
			if (pickPlane == PickPlaneEnum.Shot)
			{
				int sp = shotPaintable.findNearest(clickHandler.pixelX, clickHandler.pixelY);
                                if( sp < 0) return;
                                if( this.clickHandler.broadcastSelection )
			           	Messenger.broadcastShotSelected(this, sp);
                                else
                                    {
                                        PickListener l = null;
                                        for( WeakReference<PickListener> lp : pickListeners)
                                        {
                                           l = lp.get();
                                           if( l != null)
			                        l.onShotSelected(sp);
                                           	
                                        }
                                        
                                    }
			}
			if (pickPlane == PickPlaneEnum.Receiver)
			{
				int sp = receiverPaintable.findNearest(clickHandler.pixelX, clickHandler.pixelY);
				if( sp < 0) return;
                                if( this.clickHandler.broadcastSelection )
                                  Messenger.broadcastReceiverSelected(this, sp);
                                else
                                   {
                                        PickListener l = null;
                                        for( WeakReference<PickListener> lp : pickListeners)
                                        {
                                           l = lp.get();
                                           if( l != null)
			                      l.onReceiverSelected(sp);
                                           	
                                        }
                                        
                                    }
			}
		
		}
	

	}
 } catch (Exception e) {ExceptionMonitor.add(e);}
}

public int getPickTraceIndex()
{
  return clickHandler.pixelX;
}

public int getPickSampleIndex()
{
  return clickHandler.pixelY;
}

public double getPickOffsetX()
{
  return clickHandler.worldX;
}
public double getPickOffsetY()
{
  return clickHandler.worldY;
}


public void addPickListener(PickListener p)
{
  try
  {
    if( p == null) return;
    pickListeners.add( new WeakReference(p));
  } catch (Exception e) {ExceptionMonitor.add(e);}
 
}

   /**
     * Event handler for mode changes
     */
    @Override
    public void itemStateChanged(ItemEvent e)
       {       
        try
        {
          if (e.getSource() == this.modeCombo)
          {
              if (updating == true) return;             
              updatePickHandlers();
              return;
          }
        } catch (Exception ex) {ExceptionMonitor.add(ex);}
       } 
    
  @Override
	public void actionPerformed(ActionEvent evt)
	{		
	 try
	 {
                RefractionProject refrac = RefractionProject.getInstance();
		if (evt.getSource() == this.secondaryCheck || evt.getSource() == this.selectedOnlyCheck ||
                        evt.getSource() == this.traceCheck)                              
		{                      
                     replot(false);
                     return;
		}

		if (evt.getSource() == this.snapCheck)
		{
			updatePickHandlers();
			return;
		}
		
		if (evt.getSource() == this.labelsCheck)
		{
                      {displaySettings.labelsEnabled = (this.labelsCheck.isSelected());}
			plotPanel.repaint();
			return;
		}

                if( evt.getSource() == this.reloadGathersButton)
                {
                       reloadGatherList();
                       return;
                }
		
		if (evt.getSource() == this.replotButton)
		{
		
	 		replot(false);
			return;
		}
	
		if (this.clearPolygonButton == evt.getSource())
		{

                        		
			 refrac.getPolygon().clear();
			 refrac.updatePolygon();
			 Messenger.broadcast( Message.ProjectPolygonModified, this, this);
			 
		}	
	 } catch (Exception e) {ExceptionMonitor.add(e);}



	}		
    
protected void updatePickHandlers()
{
  try
  {
    PlotCanvas plt = plotPanel.getCanvas();

    {
            plt.removeUserHandlers();
            plt.resetHandlers();
            
            if (customHandler != null) plt.addUserHandler(customHandler);
    }
 
    
    // we use a single instance of each type of 'user input handler' - 
    // updatePickHandlers() only changes the paintable associated with each handler.
    
        
    {
        
      if ( areaHandler == null)
      {
        areaHandler = new com.BrasaLin.Windows.Java2D.UserEventHandler.AreaHandler();
        areaHandler.addListener(this);
      }
        
      if (lineHandler == null)
      {
        lineHandler = new LineHandler(plt);
        lineHandler.addListener( this);
      }

      lineHandler.snapEnabled = (this.snapCheck.isSelected());
            
      
      if ( clickHandler == null)
      {
            clickHandler = new MouseTracker(1);
            clickHandler.addListener(this);        
      }

                
          if (modeCombo.getSelectedIndex() == 2) //Pick Area
          {
             areaHandler.ready = false; // reset
              if (this.pickPlane == PickPlaneEnum.Shot)
                  areaHandler.configure(displaySettings.ensemble, STRINGS[31]);
              if (this.pickPlane == PickPlaneEnum.Receiver)
                  areaHandler.configure(displaySettings.ensemble, STRINGS[23]);
 
              if( areaHandler.ready)
                      plt.addUserHandler(areaHandler);
              else
                {
                        System.err.println(STRINGS[16]);                        
                        return;                       
                }
              
              return;            
          }
            
          if (modeCombo.getSelectedIndex() == 0) //Pick Traces/Live mapping
          {
                if( (pickPlane == PickPlaneEnum.Bin) ||
                        (pickPlane == PickPlaneEnum.Sparse) )
                {                   
                   plt.addUserHandler(clickHandler);
                   return;
                }             

                if (this.pickPlane == PickPlaneEnum.Receiver)
                {
                  plt.addUserHandler(lineHandler);
                  lineHandler.paintable = receiverPaintable;
                  return;
                }
                
                if (this.pickPlane == PickPlaneEnum.Shot)
                {
                  plt.addUserHandler(lineHandler);
                  lineHandler.paintable = shotPaintable;
                  
                  return;
                }
          }
            
          if (modeCombo.getSelectedIndex() == 1) // Pick Region
          {
            
            if ( polygonHandler == null)
            {
              polygonHandler = new CurveInputHandler();
              polygonHandler.addListener(this);
              polygonHandler.closed = true;
            }
                      
            plt.addUserHandler(polygonHandler);
            
            return;
          }
            
    }
  } catch (Exception e) {ExceptionMonitor.add(e);}

}

	/**
	* Reloads the list of gather names from the database 
	*/
	public void reloadGatherList()
        {
         try
         {
          gatherNames = null;
            
           if( pickPlane == PickPlaneEnum.Shot)
               this.gatherNames = getDatabase().getGatherNames(STRINGS[31]);
           
           if( pickPlane == PickPlaneEnum.Receiver )
               this.gatherNames = getDatabase().getGatherNames(STRINGS[23]);
           
           if( pickPlane == PickPlaneEnum.Bin )
               this.gatherNames = getDatabase().getCombinedGatherNames(STRINGS[23],STRINGS[31]);
           
           if( pickPlane == PickPlaneEnum.Sparse )
               this.gatherNames = getDatabase().getCombinedGatherNames(STRINGS[23],STRINGS[31]);
           
           if( pickPlane == PickPlaneEnum.Offset )
               this.gatherNames = getDatabase().getCombinedGatherNames(STRINGS[23],STRINGS[31]);
           
          
          {
              gatherCombo.removeAllItems();
              gatherCombo.setEnabled(  gatherNames != null);
                 
             if( gatherNames!=  null)
              gatherCombo.setStringArray(gatherNames);      
           }
         } catch (Exception e) {ExceptionMonitor.add(e);}
          
        }
        
	
	/**
	* Sets/Updates the picking plane and rebuilds the mode list, gather list and plot
	* @param pickPlane_ - pick plane
	*/
	public void setPickPlane(PickPlaneEnum pickPlane_)
	{
	 try
	 {

		pickPlane = pickPlane_;
                updating = true;
                int iMode = this.modeCombo.getSelectedIndex();
                this.modeCombo.removeAllItems();
                
                if( pickPlane == PickPlaneEnum.Shot )
                    this.modeCombo.addItem( STRINGS[40]);
                if( pickPlane == PickPlaneEnum.Receiver )
                    this.modeCombo.addItem( STRINGS[41]);
                if( pickPlane == PickPlaneEnum.Bin )
                    this.modeCombo.addItem( STRINGS[1]);
                if( pickPlane == PickPlaneEnum.Sparse)
                    this.modeCombo.addItem( STRINGS[26]);
                
                
                if( pickPlane == PickPlaneEnum.Shot )
                    this.secondaryCheck.setText( STRINGS[42]);
                
                if( pickPlane == PickPlaneEnum.Receiver )
                    this.secondaryCheck.setText( STRINGS[5]);
                
                secondaryCheck.setVisible( pickPlane != PickPlaneEnum.Bin);
                
                modeCombo.addItem( STRINGS[8]);
                modeCombo.setSelectedIndex( iMode);        
            
                if( pickPlane == PickPlaneEnum.Shot )
                    this.modeCombo.addItem( STRINGS[22]);
                
                if( pickPlane == PickPlaneEnum.Receiver )
                    this.modeCombo.addItem( STRINGS[29]);
                
          updating = false;

          reloadGatherList();
	  replot(true);
          updatePickHandlers();
	 } catch (Exception e) {ExceptionMonitor.add(e);}
        
          
             
	}
	/**
	* Creates an empty vertical panel 
	*/
	protected JComponent createPanel()
	{           
	 try
	 {
		LinearLayoutWidget win = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical,0,null);
                return win;
	 } catch (Exception e)
	 {
		ExceptionMonitor.add(e);
		return null;
	 }
              
        }
        

       
    public GatherPickWidget(PickListener listener)
    {
	super(LinearLayoutWidget.Direction.Vertical,0,null);
	try
	{
            pickListeners.add( new WeakReference<>(listener));

              LinearLayoutWidget panel2 = LinearLayoutWidget.horz(0,null);
		panel2.addComponent( labelsCheck, 0);


		panel2.addComponent( secondaryCheck, 0);
		panel2.addComponent( traceCheck, 0);
		panel2.addComponent( selectedOnlyCheck, 10);
                traceCheck.setSelected(true);
		traceCheck.addActionListener(this);
                
		labelsCheck.setSelected(true);
		labelsCheck.addActionListener(this);

		secondaryCheck.setSelected(true);
		secondaryCheck.addActionListener(this);

		selectedOnlyCheck.setSelected(true);
		selectedOnlyCheck.addActionListener(this);
		

		GridLayoutWidget wt = createGridLayoutWidget(0,0);
                               
                int irow = 0;
		replotButton = wt.createButton(STRINGS[28], this, irow,0); 

		wt.addComponent( panel2, irow,1, 0.0,0.0);                  


                        irow++;
                reloadGathersButton = wt.createButton(STRINGS[18], this, irow,0);	        
                wt.addComponent(this.gatherCombo, irow,1, 0,10, 1,2);
                gatherCombo.listener().addListener(this);
                
                        irow++;
                clearPolygonButton = wt.createButton(STRINGS[27], this, irow,0);	        
                wt.addComponent(this.modeCombo, irow,1, 0,10, 1,2);
                modeCombo.addItem( STRINGS[2]);
                modeCombo.addItem( STRINGS[0]);

                
                this.modeCombo.setSelectedIndex(0);
                this.modeCombo.addItemListener(this);
                
                
              
                
                plotPanel = new CanvasHolder(true);

        plotPanel.setScrollBars(false,false);
        plotPanel.setZoomable(true, true);                
		
                snapCheck.setSelected(false);
                snapCheck.addActionListener(this);
                addComponent( snapCheck, 0);
                Tools_FontChanger.changeSizeOfFont(this, -2,null,true);		
		
                 addComponent( plotPanel,10);                 

                 reloadGatherList(); 
                 replot(true);
                 updatePickHandlers();
            

		Messenger.singleton().addListener(this);		
              
	} catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
    }
}
