package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.BinLocator;
import com.BrasaLin.Math.DataGrid;
import com.BrasaLin.Math.LinearFit;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickEventHandler;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

//-----------------------------------------------------------------------
public class RefractionPanel extends JPanel implements ActionListener, GenericObjectListener.Listener 
  {
  //===========
  // internals
  protected PlotPanel           plotPanel    = new PlotPanel( false ) ;
  protected ClickEventHandler   eventHandler = new ClickEventHandler() ;
  protected Paintable           shotPaintable = new Paintable(), receiverPaintable = new Paintable() ;
  protected JButton             rebinButton, cancelButton, modelButton, velocityButton ;
  protected JProgressBar        progressBar = new JProgressBar() ;
  protected boolean             standalone;
  protected boolean             hasRefraction ;
  protected Grid3D_Conversion   binGrid ;
  protected BinLocator          velocityModel ;

  protected Timer 		timer = new Timer( 300, this ) ;	
  protected int			tickCount = 0 ;

  private static final String[] strings ;

	public interface Listener {
		void onComplete(RefractionPanel panel);

		void onCancel(RefractionPanel panel);
	}

	protected WeakReference<Listener> listener;

  // decodes the string table
  static
    {
    String[] decoded = new String[43] ;
    int count = 0 ;
    String packed = "" ;
    int packedLength = "".length() ;
    char chunkLength = '\u0006' ;
    int pos = -1 ;
    chunks: while ( true )
      {
      int key = 35 ;
      pos++ ;
      String chunk = packed.substring( pos, pos + chunkLength ) ;
      int pass = -1 ;
      while ( true )
        {
        char[] chars = chunk.toCharArray() ;
        for ( int idx=0; idx<chars.length; idx++ )
          {
          int mask ;
          switch ( idx % 7 )
            {
            case 0:
              mask = 76 ;
              break ;
            case 1:
              mask = 53 ;
              break ;
            case 2:
              mask = 38 ;
              break ;
            case 3:
              mask = 41 ;
              break ;
            case 4:
              mask = 76 ;
              break ;
            case 5:
              mask = 113 ;
              break ;
            default:
              mask = 39 ;
              break ;
            }
          chars[idx] = (char) (chars[idx] ^ (key ^ mask)) ;
          }
        String value = new String( chars ).intern() ;
        switch ( pass )
          {
          case 0:
            decoded[count++] = value ;
            if ( (pos += chunkLength) < packedLength )
              {
              chunkLength = packed.charAt( pos ) ;
              break ;
              }
            break chunks ;
          default:
            decoded[count++] = value ;
            if ( (pos += chunkLength) < packedLength )
              {
              chunkLength = packed.charAt( pos ) ;
              continue chunks ;
              }
            packed = "" ;
            packedLength = "".length() ;
            chunkLength = '\u0011' ;
            pos = -1 ;
            break ;
          }
        key = 3 ;
        pos++ ;
        chunk = packed.substring( pos, pos + chunkLength ) ;
        pass = 0 ;
        }
      }
    strings = decoded ;
    }
  
  //=========================================================
  public RefractionPanel(boolean standalone, Listener listener, boolean autoStart) {
		try {
			if (listener != null) {
				this.listener = new WeakReference<>(listener);
			}
			hasRefraction = RefractionContext.instance().hasRefraction() ;
			this.standalone = standalone;
			 
			plotPanel.setFitToWidth( false );			// false: no fit to width
			
			binGrid = CheckState.currentGrid().clone() ;
			CheckState.storeGrid( binGrid ) ;
			
			// refraction realted data:
			velocityModel = RefractionContext.instance().velocityModel().clone() ;
			// buttons at the bottom
			LinearLayoutWidget buttonPane = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null ) ;
			//---------
			// cancel button
			if (this.standalone) {
				cancelButton = buttonPane.createButton(strings[1], this, 0);
			}
			if (RefractionContext.instance().hasRefraction()) {
				modelButton = buttonPane.createButton(strings[38], this, 0);
				velocityButton = buttonPane.createButton(strings[23], this, 0);
			}
			//---------
			// rebin button
			rebinButton = buttonPane.createButton(strings[11], this, 0);
			//---------
			// progress bar
			buttonPane.addComponent(progressBar, 10);
			// top part: just a label
			final JLabel label = new JLabel(strings[34], 0); // CENTER
			label.setBorder(BorderFactory.createRaisedBevelBorder());
			// add the components
			setLayout(new BorderLayout());
			add(label, strings[33]);
			add(plotPanel, strings[21]);
			add(buttonPane, strings[6]);
			RefractionContext rc = RefractionContext.instance() ;
			// -- shot paintable
			shotPaintable.setTable(rc.shotTable() );
			shotPaintable.showLabels = false ;
			shotPaintable.symbolSize = 3 ;
			shotPaintable.color = Color.RED ;
			shotPaintable.symbol = Java2D_PointSymbol.X ;
			shotPaintable.setXColumn(strings[7]);
			shotPaintable.setYColumn(strings[39]);
			// -- receiver paintable
			receiverPaintable.setTable(rc.receiverTable() );
			receiverPaintable.showLabels = false ;
			receiverPaintable.symbolSize = 3 ;
			receiverPaintable.color = Color.BLUE ;
			receiverPaintable.symbol = Java2D_PointSymbol.Plus ;
			receiverPaintable.setXColumn(strings[7]);
			receiverPaintable.setYColumn(strings[39]);
			// refresh the Refraction plot
			plotPanel.canvas().clearUserEventHandlers() ;
			plotPanel.canvas().addUserEventHandler( eventHandler ) ;
			eventHandler.addListener(this);
			refreshPlot();
			if (autoStart) {
				timer.start();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
  }

  //=================
  protected void refreshPlot()
    {
    try
      {
      PlotCanvas plotCanvas = plotPanel.canvas() ;
      plotCanvas.clearPaintables() ;
      // draw the grid itself
      if ( hasRefraction )
        {
        DataGrid dataGrid = new DataGrid( binGrid ) ;
        dataGrid.drawCells = false ;
        dataGrid.drawOutline = true ;
        plotCanvas.addPaintable( dataGrid, -9999 ) ;
        }
      // draw the stations
      plotCanvas.addPaintable( receiverPaintable, -9999 ) ;
      plotCanvas.addPaintable( shotPaintable, -9999 ) ;
      plotCanvas.blendSettings().setAxisDirection(BlendSettings.AxisDirection.Basemap);
      plotCanvas.refresh() ;
      }
    catch ( Exception e )
      {
      ExceptionMonitor.add(e);
      }
    }
  //=============================================================
  @Override
  public void handleGenericObjectListener(Object sender, Object info)
    {
    try
      {
      if ( sender != eventHandler ) return ;
      int line = (int) eventHandler.crossline ;
      double angle = eventHandler.angle * 180 / Math.PI; // convert to degrees
      if ( eventHandler.moving ) return ;
      plotPanel.canvas().repaint();
      if ( eventHandler.dragging ) return ;
      if ( RefractionContext.instance().hasRefraction() )
        {
        new SqlTypeMapper( binGrid, angle, eventHandler.anchorX, eventHandler.anchorY );
        CheckState.storeGrid( binGrid ) ;
        } 
      else if ( velocityModel instanceof LinearFit )
        {
        new DatabaseSession( binGrid, (LinearFit) velocityModel, angle, eventHandler.anchorX, eventHandler.anchorY );
        }
      refreshPlot();
      }
    catch ( Exception e )
      {
      ExceptionMonitor.add(e);
      }
    }
  //===============================================
  public void applyStatics() {
	  try {
		  new StaticsModel( binGrid, true );
		  CheckState.storeGrid( binGrid ) ;
		  refreshPlot();
	  } catch (Exception e) {
		  ExceptionMonitor.add(e);
		  try {
			  JOptionPane.showMessageDialog(null, strings[17], strings[27], JOptionPane.ERROR_MESSAGE);
		  } catch (Exception dialogException) {
			  ExceptionMonitor.add(dialogException);
		  }
	  }
  }

  //=========================
  public void rebin( boolean dialog )
    {
    try
    {
    RefractionContext rc = RefractionContext.instance() ;
    // refresh statics
    rc.refreshStatics() ;
    boolean useVelocity = rc.useVelocityModel() ;
    BinLocator vmodel = rc.velocityModel() ;
    // Figure out what grid we are binning to
    Grid3D_Conversion refractionGrid = rc.refractionGrid() ;
    if ( useVelocity )
      {
      rc.setVelocityModel( velocityModel ) ;
      vmodel = rc.velocityModel() ;
      }  
    refractionGrid.setBinSize( binGrid.inlineBinSize(), binGrid.crosslineBinSize() ) ;
    refractionGrid.setOrigin( binGrid.originX(), binGrid.originY() ) ;
    refractionGrid.setInlineAngle( binGrid.inlineAngle() ) ;
    refractionGrid.setCrosslineAtOrigin( binGrid.crosslineAtOrigin() ) ;
    refractionGrid.setInlineAtOrigin( binGrid.inlineAtOrigin() ) ;

    CheckState.storeGrid( refractionGrid ) ;
    rc.updateCheckGrid() ;
    DataGrid check = rc.checkGrid() ;
    check.setAll( 0 ) ;			// clear it
    float[][] checkFloat = check.values();		// actual grid values
    
    int nErr = 0 ;
    ITraceTable traceTable = rc.seismicData().traceTable() ;
    progressBar.setMaximum( (int) (traceTable.rowCount() / 1000) );
    int gridX = traceTable.column_indexOfColumn( strings[0] );
    int gridY = traceTable.column_indexOfColumn( strings[13] ) ;
    int shotId = traceTable.column_indexOfColumn( strings[22] ) ;
    int recordCode = traceTable.column_indexOfColumn( strings[28] ) ;
    int binColumn = -9999 ;
    if ( useVelocity ) binColumn = traceTable.column_append(strings[15], DataType.Int);
    // shot and receiver tables
    Table_Abstract shotTable = rc.shotTable() ;
    HashMap_Integer shotMap = rc.shotIndex() ;
    int sN = shotTable.column_indexOfColumn( strings[8] ) ;
    int sE = shotTable.column_indexOfColumn( strings[4] ) ;
    int sLive = shotTable.column_indexOfColumn( strings[24] ) ;
    Table_Abstract receiverTable = rc.receiverTable() ;
    HashMap_Integer receiverMap = rc.receiverIndex() ;
    int rN = receiverTable.column_indexOfColumn( strings[7] ) ;
    int rE = receiverTable.column_indexOfColumn( strings[39] ) ;
    int rLive = receiverTable.column_indexOfColumn( strings[14] ) ;
    //--------------
    int offsetMax = 0 ;
    int offsetMin = Integer.MAX_VALUE ;
    for ( long row=0; row<traceTable.rowCount(); row++ )
      {
      int sid = traceTable.getInt( row, shotId ) ;
      int rid = traceTable.getInt( row, recordCode ) ;
      if ( ! shotMap.containsKey(sid) || ! receiverMap.containsKey(rid) ) continue ;
      // these are the rows
      int sRow = shotMap.get( sid ) ;
      int rRow = receiverMap.get( rid ) ;
      double sNorth = shotTable.getDouble( sRow, sN ) ;
      double sEast = shotTable.getDouble( sRow, sE ) ;
      boolean shotLiveFlag = shotTable.getBool( sRow, sLive ) ;
      // receiver info
      double rNorth = receiverTable.getDouble( rRow, rN ) ;
      double rEast = receiverTable.getDouble( rRow, rE ) ;
      boolean recLiveFlag = receiverTable.getBool( rRow, rLive ) ;
      // cdp location
      double cdpNorth = 0.5 * (sNorth + rNorth ) ;
      double cdpEast = 0.5 * (sEast + rEast ) ;
      // max, min offsets
      double dRow = sNorth - rNorth;
      double dCol = sEast - rEast;
      int offset = (int) Math.sqrt( 0.001 + dRow * dRow + dCol * dCol) ;
      offsetMax = Math.max( offsetMax, offset ) ;
      offsetMin = Math.min( offsetMin, offset ) ;
      //-------------
      boolean dead = false ;
      try
        {
        refractionGrid.setWorldLocation( cdpNorth, cdpEast );
        traceTable.putInt( row, gridX, refractionGrid.P );
        traceTable.putInt( row, gridY, refractionGrid.Q );
        dead = shotLiveFlag || recLiveFlag ;
        }
      catch ( Exception e )
        {
        throw e ;
        }
      // update the grid
      if ( ! dead ) try
        {
        check.setWorldLocation( cdpNorth, cdpEast ) ;
        checkFloat[check.R][check.S]++ ;
        } catch ( Exception e )
        {
        if (++nErr < 10) e.printStackTrace();
        }
      if ( useVelocity )
        {
        int bin = vmodel.binAt( cdpNorth, cdpEast ) ;
        traceTable.putInt( row, binColumn, bin ) ;
        }
      if ( row % 100000 == 0 )
        {
        progressBar.setValue( (int) (row / 1000) );
        progressBar.paintImmediately( 0, 0, 1200, 25) ;
        }
      }
    progressBar.setValue( 0 );
    traceTable.saveCurrentSection() ;
    // min and max offsets
    rc.parameters().string_put( strings[26], Integer.toString(offsetMax) ) ;
    rc.parameters().string_put( strings[29], Integer.toString(offsetMin) ) ;
    rc.saveParameters() ;
    //----------------
    // write the fold coverage report
    //--------------
    double binArea = refractionGrid.inlineBinSize() / 1000.0 * ( refractionGrid.crosslineBinSize() / 1000.0 ) ;
    if ( rc.units_feet() )
      binArea =   ( refractionGrid.inlineBinSize() / 5280.0 ) * ( refractionGrid.crosslineBinSize() / 5280.0 ) ;
    //------------
    BufferedWriter file = null ;
    String fileName = rc.projectPath() + strings[9] ;
    try
      {
      file = new BufferedWriter( new FileWriter(fileName) );
      file.write( strings[37] ) ;
      file.write( Integer.toString( shotTable.row_count() ) ) ;
      file.newLine() ;
      file.write( strings[41] );
      file.write( Integer.toString( receiverTable.row_count() ) ) ;
      file.newLine() ;
      file.write( strings[35] ) ;
      file.newLine() ;
      //----------------------------------------------------
      boolean okay = true ;
      int order = 1 ;
      while ( okay )
        {
        int nLive = 0 ;
        float tooFew = order - 0.5f ;
        for ( int row=0; row<checkFloat.length; row++ )
        for ( int col=0; col<checkFloat[row].length; col++ ) if ( checkFloat[row][col] > tooFew ) nLive++ ;
        // area
        double area = nLive * binArea ;
        // line out
        String line = String.format( strings[2], order, nLive, (float) area ) ;
        file.write( line ) ;
        file.newLine();
        if ( order == 1 )
          {
          // round to three decimals
          double betterArea = 1000.0 * area ;
          int db3 = (int) betterArea  ;
          area = db3 / 1000.0 ;
          rc.parameters().string_put( strings[12], Double.toString(area) ) ;
          rc.saveParameters() ;
          }
        order++;
        okay = nLive >= 1 ;
        }
      }
    catch( Exception e )
      {
      e.printStackTrace();
      }
    try
      {
      if (file != null)
        {
        file.flush() ;
        file.close() ;
        }
      } catch ( Exception e )
      {
      ExceptionMonitor.add(e);
      }
    try
      {
      if (dialog)
        JOptionPane.showMessageDialog(null, strings[36], " ", JOptionPane.INFORMATION_MESSAGE);
      } catch (Exception e) {
			throw e;
    }
    // done
	  try {
		  if (listener != null) {
			  listener.get().onComplete(this);
		  }
	  } catch (Exception e) {
		  throw e;
	  }
	  listener = null;
    }
    catch ( Exception e )
    {
    ExceptionMonitor.add(e);
    }
  }

  
  //===========================================
  protected void computeVelocity()
    {
    try
    {
    // database contexts
    Database db = RefractionContext.instance().database() ;
    //  get DataSet from Database
    String query = strings[18] ;
    Table_Abstract set = db.query( strings[20], query, Pecos.B ) ;
    System.out.println( strings[31] + set.row_count() ) ;
    // columns
    int group = set.column_indexOfColumn( strings[30] ) ;
    int sample = set.column_indexOfColumn( strings[42] ) ;
    int time = set.column_indexOfColumn( strings[7] ) ;
    int space = set.column_indexOfColumn( strings[39] ) ;
    double vSpaceSum = 0 ;
    double vTimeSum = 0 ;
    double nSum = 1.0e-20 ;
    for ( int row=0; row<set.row_count(); row++ )
      {
      double s0 = set.getDouble(row, space) ;
      double t0 = set.getDouble(row, time) ;
      double group0 = set.getInt(row, group) ;
      int sample0 = set.getInt(row, sample) ;
      int row2 = Math.min( row+10, set.row_count()-1 ) ;
      for ( int r2=row+1; r2<=row2; r2++ )
        {
        double group2 = set.getInt(r2, group) ;
        if ( group0 != group2 ) continue ;
        int sample2 = set.getInt(r2, sample) ; 
        if ( sample2-sample0 < 1 ) continue ;
        if ( sample2-sample0 >= 10 ) continue ;
        double vSpace = ( set.getDouble(r2, space)-s0 ) / (sample2-sample0) ;
        double vTime = ( set.getDouble(r2, time)-t0 ) / (sample2-sample0) ;
        vSpaceSum += vSpace ;
        vTimeSum += vTime ;
        nSum += 1.0 ;
        }
      }
    // average velocity
    vTimeSum /= nSum ;
    vSpaceSum /= nSum ;
    System.out.println( strings[32] + vTimeSum ) ;
    System.out.println( strings[3] + vSpaceSum ) ;
    double modVelocity = Math.sqrt( vTimeSum*vTimeSum + vSpaceSum*vSpaceSum ) ;
    System.out.println( strings[25] + modVelocity ) ;
    // use the average to filter outliers
    double maxUt = 0.20 * Math.abs( vTimeSum ) ;
    double maxUs = 0.20 * Math.abs( vSpaceSum ) ;
    double vTimeMean = vTimeSum ;
    double vSpaceMean = vSpaceSum ;
    vSpaceSum = 0 ;
    vTimeSum = 0 ;
    nSum = 1.0e-20 ;
    for ( int row=0; row<set.row_count(); row++ )
      {
      double s0 = set.getDouble(row, space) ;
      double t0 = set.getDouble(row, time) ;
      double group0 = set.getInt(row, group) ;
      int sample0 = set.getInt(row, sample) ;
      int row2 = Math.min( row+10, set.row_count()-1 ) ;
      for ( int r2=row+1; r2<=row2; r2++ )
        {
        double group2 = set.getInt(r2, group) ;
        if ( group0 != group2 ) continue ;
        int sample2 = set.getInt(r2, sample) ; 
        if ( sample2-sample0 < 1 ) continue ;
        if ( sample2-sample0 >= 10 ) continue ;
        double vSpace = ( set.getDouble(r2, space)-s0 ) / (sample2-sample0) ;
        double vTime = ( set.getDouble(r2, time)-t0 ) / (sample2-sample0) ;
        double uSpace = Math.abs( vSpace-vSpaceMean ) ;
        double uTime = Math.abs( vTime-vTimeMean ) ;
        if ( uTime < maxUt && uSpace < maxUs )
          {
          vSpaceSum += vSpace ;
          vTimeSum += vTime ;
          nSum += 1.0 ;
          }
        }
      }
    // average velocity
    vTimeSum /= nSum ;
    vSpaceSum /= nSum ;
    System.out.println( strings[19] + vTimeSum ) ;
    System.out.println( strings[16] + vSpaceSum ) ;
    modVelocity = Math.sqrt( vTimeSum*vTimeSum + vSpaceSum*vSpaceSum ) ;
    System.out.println( strings[10] + modVelocity ) ;
    Math.atan2( vSpaceSum, vTimeSum ) ;
    }
    catch ( Exception e )
    {
    ExceptionMonitor.add(e);
    }
    }
    
  //==========================================
  @Override
  public void actionPerformed( ActionEvent event )
    {
    try
    {
    if ( event.getSource() == timer )	
      {
      System.out.println( strings[5] ) ;
      tickCount++ ;
      if ( tickCount == 2 ) 
        {
        timer.stop() ;
        System.out.println( strings[40] ) ;
        rebin( false ) ;
        }
      }
    // commands
    else if ( event.getSource() == velocityButton )
      {
      computeVelocity();
      }
    else if ( event.getSource() == modelButton )
      {
      applyStatics();
      }
    else if ( event.getSource() == rebinButton )
      {
      rebin( true );
      if ( standalone ) Messenger.broadcast(Messenger.Message.Rebinned, null, null);
      }
    else if ( event.getSource() == cancelButton )
      {
	      try {
		      if (listener != null) {
			      listener.get().onCancel(this);
		      }
	      } catch (Exception e) {
		      throw e;
	      }
      }
    }
    catch ( Exception e )
    {
    ExceptionMonitor.add(e);
    }
    }
  //===========================================

  }
