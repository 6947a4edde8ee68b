/*
 * Builds a panel for drawing lines on a shot and receiver map and showing, for each line, a
 * layered cross-section of the refractor model interpolated from the shot and receiver tables. The
 * left side holds options and a basemap. A finished line drawn on the basemap reaches
 * handleGenericObjectListener, which calls loadMapProfile; that fills the next ProfileLine slot
 * with createProfile and then rebuilds the basemap. StackedComposites on the right stacks one plot
 * per slot. The same ProfileLine objects are painted in those plots as colored layers and on the
 * basemap as their map lines, so both views share one computed state. Slots are filled in turn and
 * wrap to the first once past the visible count.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * A horizontal split pane with the option column and basemap on the left and the stacked profile
 * plots on the right; it listens to the line tool, the column combo, buttons, radios and the
 * plot-count combo.
 */
public class DelayTimeModelProfileWidget extends JSplitPane implements GenericObjectListener.Listener, ActionListener, ItemListener, ISaveableFrame {
  //ISaveableFrame data
  public String TAB_NAME(){return "com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget";} 
  /**
   * The tab label and description are display text; TAB_UNIQUE returning true marks this frame as
   * one that should exist once.
   */
  public String TAB_LABEL(){return "DT model profiles";}
  public String TAB_DESCRIPTION(){return "Delay time model profiles";}
  public boolean TAB_UNIQUE(){return true;}

  /**
   * Holds one profile: the map line, the sampled layer elevations and velocities along it, and
   * their ranges. It paints either the map line or the layered section, chosen by the
   * supplementalData code it was registered with.
   */
  public static class ProfileLine implements Java2D_PaintableInterface {

    /**
     * These codes are passed as supplementalData when the object is added to a widget; PlotLine
     * selects the basemap line, and any other code selects the cross-section.
     */
    public static int PlotProfile=1000;
    public static int PlotLine=1001;

    public Color ProfileLineColor=Color.BLACK;
  
    /**
     * Stays false until a profile is fully computed, and is reset at the start of each attempt;
     * painting and range queries do nothing while it is false.
     */
    public boolean Valid=false;
    /**
     * Set by StackedComposites to the slot number; this class does not read it.
     */
    public int LineIndex=-999;
    public double X1;
    public double Y1;
    public double X2;
    public double Y2;
    /**
     * After createProfile these hold the world step between neighbouring samples, not the full
     * line delta.
     */
    public double DX;
    public double DY;
    /**
     * Full line length in world units; the section's horizontal axis runs from 0 to this value
     * instead of using map coordinates.
     */
    public double Length;
    
    /**
     * Number of samples along the line, so there are NumPoints-1 equal segments.
     */
    public int NumPoints=500;
    
    /**
     * Indexed [layer][sample] with ten layer rows. A dry profile uses rows 0 through
     * NumRefractors+1, and a wet profile uses one more row.
     */
    public float [][] Velocity;
    public float [][] Elevation;
    
    /**
     * Per-layer extremes gathered while sampling; they feed the vertical plot range and the color
     * range.
     */
    public float [] MaxVelocity=new float[10];
    public float [] MaxElevation=new float[10];
    public float [] MinVelocity=new float[10];
    public float [] MinElevation=new float[10];
    /**
     * Vertical limits of the section, with a 10% margin added above the top surface and below the
     * deepest surface.
     */
    public float PlotMaxY;
    public float PlotMinY;
    
    /**
     * Count of refractor layers taken from the branch assignment. After a wet profile it also
     * counts the water layer.
     */
    public int NumRefractors=0;
  
    public ProfileLine() {
      try {
        Velocity=new float[10][NumPoints];
        Elevation=new float[10][NumPoints];
      }
      catch(Exception ex) {ExceptionMonitor.add(ex);}
    }
    
    /**
     * Returns the index of the WaterDepth column only if the column exists and some live row has a
     * depth above 1.0; otherwise it returns -9999. For example, live depths 0.5 and 0.8 give
     * -9999, and the table is treated as dry.
     */
    protected int checkWaterDepth(Table_Abstract tbl) {
      try {
        int indexDepth=-9999;
        
        if(!tbl.column_exists("WaterDepth")) return -9999;
        indexDepth=tbl.column_indexOfColumn("WaterDepth");
        
        int indexDead=tbl.column_indexOfColumn("Killed");
        
        // Starting at 0 means negative depths never raise the maximum.
        double maxDepth=0;
        for(int n=0; n<tbl.row_count(); n++) {
          if(tbl.getBool(n,indexDead)) continue;
          double depth=tbl.getDouble(n,indexDepth);
          maxDepth=Math.max(depth,maxDepth);
        }
        
        // A depth of exactly 1.0 still counts as dry.
        if(maxDepth<=1.0) return -9999;
        
        return indexDepth;
      }
      catch(Exception ex) { ExceptionMonitor.add(ex);}; return -9999;
    }
    
    /**
     * Samples NumPoints positions from (x1,y1) to (x2,y2). At each position every live shot and
     * receiver row contributes its surface and refractor elevations and velocities with a distance
     * weight, and each layer gets the weighted mean. When both tables hold real water depths, the
     * work passes to createProfileWithWater instead. Any exception leaves Valid false.
     */
    public void createProfile(double x1, double y1, double x2, double y2, boolean inverseFourth, double radius) {
      try {
        Valid=false;
        
        RefractionStaticsProject project=RefractionStaticsProject.singleton();
        
        // With no refractor branch assigned there is nothing to plot, and Valid stays false.
        NumRefractors=RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
        if(NumRefractors<1) {
          return;
        }
        
        Table_Abstract shotTable=RefractionStaticsProject.singleton().shotTable();
        Table_Abstract recTable=RefractionStaticsProject.singleton().receiverTable();
        // Velocity column 0 must exist in the shot table; otherwise the profile is left invalid.
        if(!shotTable.column_exists(Pecos.getColNameVel(0))) return;
        
        int shotIndexWaterDepth=checkWaterDepth(shotTable);
        int recIndexWaterDepth=checkWaterDepth(recTable);
        // Water mode needs a usable depth column in both tables; one wet table alone keeps the dry
        // path.
        boolean isWet=shotIndexWaterDepth>=0 && recIndexWaterDepth>=0;
        
        if(isWet) {
          createProfileWithWater(x1,y1,x2,y2,inverseFourth,radius);
          return;
        }
        
        // Slot 0 holds the surface Elevation column and the velocity column of name index 0, and
        // slots 1 through NumRefractors hold each refractor's velocity and elevation columns.
        int [] shotIndexVel=new int[20];
        int [] shotIndexElev=new int[20];
        
        int shotIndexX=shotTable.column_indexOfColumn("Easting");
        int shotIndexY=shotTable.column_indexOfColumn("Northing");
        int shotIndexDead=shotTable.column_indexOfColumn("Killed");
        
        shotIndexElev[0]=shotTable.column_indexOfColumn("Elevation");
        shotIndexVel[0]=shotTable.column_indexOfColumn(Pecos.getColNameVel(0));
        
        for(int n=1; n<=NumRefractors; n++) {
          shotIndexVel[n]=shotTable.column_indexOfColumn(Pecos.getColNameVel(n));
          shotIndexElev[n]=shotTable.column_indexOfColumn(Pecos.getColNameElev(n));
        }
        
        int [] recIndexVel=new int[20];
        int [] recIndexElev=new int[20];
        
        int recIndexX=recTable.column_indexOfColumn("Easting");
        int recIndexY=recTable.column_indexOfColumn("Northing");
        int recIndexDead=recTable.column_indexOfColumn("Killed");
        
        recIndexElev[0]=recTable.column_indexOfColumn("Elevation");
        recIndexVel[0]=recTable.column_indexOfColumn(Pecos.getColNameVel(0));
        
        for(int n=1; n<=NumRefractors; n++) {
          recIndexVel[n]=recTable.column_indexOfColumn(Pecos.getColNameVel(n));
          recIndexElev[n]=recTable.column_indexOfColumn(Pecos.getColNameElev(n));
        }
        
        double radiusSquared=radius*radius;
        
        // Extremes start inverted so the first sample always replaces them.
        for(int z=0; z<=NumRefractors; z++) {
          MaxVelocity[z]=-Float.MAX_VALUE;
          MinVelocity[z]=Float.MAX_VALUE;
          MaxElevation[z]=-Float.MAX_VALUE;
          MinElevation[z]=Float.MAX_VALUE;
        }
        // Weighted numerators (sum1) and weight totals (sum2) per layer, reset for every sample.
        double [] sum1z=new double[20];
        double [] sum2z=new double[20];
        double [] sum1v=new double[20];
        double [] sum2v=new double[20];
        
        // The line end points are stored for PlotLine painting before DX and DY are reused as step
        // sizes.
        X1=x1;
        X2=x2;
        Y1=y1;
        Y2=y2;
        DX=X2-X1;
        DY=Y2-Y1;
        Length=Math.sqrt(DX*DX+DY*DY);
        // Dividing by NumPoints-1 makes the last sample, n = 499 with 500 points, land exactly on
        // (X2,Y2).
        DX/=(double)(NumPoints-1);
        DY/=(double)(NumPoints-1);
        
        for(int n=0; n<NumPoints; n++) {
          double x=X1+DX*n;
          double y=Y1+DY*n;
          for(int z=0; z<=NumRefractors; z++) {
            sum1z[z]=0;
            // The tiny starting weight avoids a division by zero when every row is killed; the
            // mean then comes out as 0.
            sum2z[z]=1e-24;
            sum1v[z]=0;
            sum2v[z]=1e-24;
          }
          for(int t=0; t<recTable.row_count(); t++) {
            if(recTable.getBool(t,recIndexDead)) continue;
            double dx=x-recTable.getDouble(t,recIndexX);
            double dy=y-recTable.getDouble(t,recIndexY);
            double dsq=dx*dx+dy*dy;
            // The weight falls off with distance relative to the radius. With radius 100, a row at
            // the sample point weighs 10, one at distance 100 weighs 5, and one at distance 300
            // weighs 1.
            double w=10*radiusSquared/(radiusSquared+dsq);
            // Squaring sharpens the falloff: the same rows weigh 100, 25 and 1, so near rows
            // dominate more strongly.
            if(inverseFourth) w=w*w;
            for(int z=0; z<=NumRefractors; z++) {
              double elev=recTable.getDouble(t,recIndexElev[z]);
              double v=recTable.getDouble(t,recIndexVel[z]);
              sum1v[z]+=w*v;
              sum2v[z]+=w;
              sum1z[z]+=w*elev;
              sum2z[z]+=w;
            }
          }
          // Shots add into the same sums as receivers, so both tables share one weighted mean per
          // layer.
          for(int t=0; t<shotTable.row_count(); t++) {
            if(shotTable.getBool(t,shotIndexDead)) continue;
            double dx=x-shotTable.getDouble(t,shotIndexX);
            double dy=y-shotTable.getDouble(t,shotIndexY);
            double dsq=dx*dx+dy*dy;
            double w=10*radiusSquared/(radiusSquared+dsq);
            if(inverseFourth) w=w*w;
            for(int z=0; z<=NumRefractors; z++) {
              double elev=shotTable.getDouble(t,shotIndexElev[z]);
              double v=shotTable.getDouble(t,shotIndexVel[z]);
              sum1v[z]+=w*v;
              sum2v[z]+=w;
              sum1z[z]+=w*elev;
              sum2z[z]+=w;
            }
          }
          for(int z=0; z<=NumRefractors; z++) {
            // Each value is the weighted mean of all live rows. It is not limited to rows inside
            // the radius, because every row keeps a nonzero weight.
            Velocity[z][n]=(float)(sum1v[z]/sum2v[z]);
            Elevation[z][n]=(float)(sum1z[z]/sum2z[z]);
            MinElevation[z]=Math.min(MinElevation[z],Elevation[z][n]);
            MaxElevation[z]=Math.max(MaxElevation[z],Elevation[z][n]);
            MinVelocity[z]=Math.min(MinVelocity[z],Velocity[z][n]);
            MaxVelocity[z]=Math.max(MaxVelocity[z],Velocity[z][n]);
          }
        }
        // The range spans from the highest top surface to the lowest deepest surface. For example,
        // top max 120 and deepest min 20 give range 100, so PlotMaxY is 130 and PlotMinY is 10.
        float plotRange=MaxElevation[0]-MinElevation[NumRefractors];
        PlotMaxY=MaxElevation[0]+0.1F*plotRange;
        PlotMinY=MinElevation[NumRefractors]-0.1F*plotRange;
        // The row below the deepest surface is set to the plot bottom, so the deepest layer's fill
        // reaches the bottom edge.
        for(int n=0; n<NumPoints; n++) {
          Elevation[NumRefractors+1][n]=PlotMinY;
        }
        
        Valid=true;
      }
      catch(Exception ex) { ExceptionMonitor.add(ex); Valid=false;}
    }
  
    /**
     * Same sampling as createProfile, with a water layer added on top. Row 0 is water, running
     * from the averaged surface elevation down to that elevation minus the averaged water depth,
     * and all table layers shift down one row. Its callers are expected to have confirmed that
     * both tables have a usable depth column.
     */
    protected void createProfileWithWater(double x1, double y1, double x2, double y2, boolean inverseFourth, double radius) {
      try {
        Valid=false;
        
        RefractionStaticsProject project=RefractionStaticsProject.singleton();
        NumRefractors=RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
        if(NumRefractors<1) {
          return;
        }
        
        Table_Abstract shotTable=RefractionStaticsProject.singleton().shotTable();
        Table_Abstract recTable=RefractionStaticsProject.singleton().receiverTable();
        if(!shotTable.column_exists(Pecos.getColNameVel(0))) return;
        
        int shotIndexWaterDepth=checkWaterDepth(shotTable);
        int recIndexWaterDepth=checkWaterDepth(recTable);
        // The water layer's velocity is this single project value at every sample; it is not
        // interpolated.
        double waterVel=RefractionStaticsProject.singleton().getWaterVelocity();
        
        int [] shotIndexVel=new int[20];
        int [] shotIndexElev=new int[20];
        
        int shotIndexX=shotTable.column_indexOfColumn("Easting");
        int shotIndexY=shotTable.column_indexOfColumn("Northing");
        int shotIndexDead=shotTable.column_indexOfColumn("Killed");
        
        shotIndexElev[0]=shotTable.column_indexOfColumn("Elevation");
        shotIndexVel[0]=shotTable.column_indexOfColumn(Pecos.getColNameVel(0));
        
        for(int n=1; n<=NumRefractors; n++) {
          shotIndexVel[n]=shotTable.column_indexOfColumn(Pecos.getColNameVel(n));
          shotIndexElev[n]=shotTable.column_indexOfColumn(Pecos.getColNameElev(n));
        }
        
        int [] recIndexVel=new int[20];
        int [] recIndexElev=new int[20];
        
        int recIndexX=recTable.column_indexOfColumn("Easting");
        int recIndexY=recTable.column_indexOfColumn("Northing");
        int recIndexDead=recTable.column_indexOfColumn("Killed");
        
        recIndexElev[0]=recTable.column_indexOfColumn("Elevation");
        recIndexVel[0]=recTable.column_indexOfColumn(Pecos.getColNameVel(0));
        
        for(int n=1; n<=NumRefractors; n++) {
          recIndexVel[n]=recTable.column_indexOfColumn(Pecos.getColNameVel(n));
          recIndexElev[n]=recTable.column_indexOfColumn(Pecos.getColNameElev(n));
        }
        
        double radiusSquared=radius*radius;
        
        // One row more than the dry case is reset, because the water layer adds a row.
        for(int z=0; z<=NumRefractors+1; z++) {
          MaxVelocity[z]=-Float.MAX_VALUE;
          MinVelocity[z]=Float.MAX_VALUE;
          MaxElevation[z]=-Float.MAX_VALUE;
          MinElevation[z]=Float.MAX_VALUE;
        }
        double [] sum1z=new double[20];
        double [] sum2z=new double[20];
        double [] sum1v=new double[20];
        double [] sum2v=new double[20];
        
        X1=x1;
        X2=x2;
        Y1=y1;
        Y2=y2;
        DX=X2-X1;
        DY=Y2-Y1;
        Length=Math.sqrt(DX*DX+DY*DY);
        DX/=(double)(NumPoints-1);
        DY/=(double)(NumPoints-1);
        
        for(int n=0; n<NumPoints; n++) {
          double x=X1+DX*n;
          double y=Y1+DY*n;
          for(int z=0; z<=NumRefractors; z++) {
            sum1z[z]=0;
            sum2z[z]=1e-24;
            sum1v[z]=0;
            sum2v[z]=1e-24;
          }
          // Water depth uses the same weights as the layers, but gets its own sums.
          double sum1wd=0;
          double sum2wd=1e-24;
          for(int t=0; t<recTable.row_count(); t++) {
            if(recTable.getBool(t,recIndexDead)) continue;
            double dx=x-recTable.getDouble(t,recIndexX);
            double dy=y-recTable.getDouble(t,recIndexY);
            double dsq=dx*dx+dy*dy;
            double w=10*radiusSquared/(radiusSquared+dsq);
            if(inverseFourth) w=w*w;
            
            double waterDepth=recTable.getDouble(t,recIndexWaterDepth);
            // Negative depths count as zero, so they can lower the mean but never push the water
            // bottom above the surface.
            waterDepth=Math.max(waterDepth,0);
            sum1wd+=waterDepth*w;
            sum2wd+=w;
            
            for(int z=0; z<=NumRefractors; z++) {
              double elev=recTable.getDouble(t,recIndexElev[z]);
              double v=recTable.getDouble(t,recIndexVel[z]);
              sum1v[z]+=w*v;
              sum2v[z]+=w;
              sum1z[z]+=w*elev;
              sum2z[z]+=w;
            }
          }
          for(int t=0; t<shotTable.row_count(); t++) {
            if(shotTable.getBool(t,shotIndexDead)) continue;
            double dx=x-shotTable.getDouble(t,shotIndexX);
            double dy=y-shotTable.getDouble(t,shotIndexY);
            double dsq=dx*dx+dy*dy;
            double w=10*radiusSquared/(radiusSquared+dsq);
            if(inverseFourth) w=w*w;
            
            double waterDepth=shotTable.getDouble(t,shotIndexWaterDepth);
            waterDepth=Math.max(waterDepth,0);
            sum1wd+=waterDepth*w;
            sum2wd+=w;
            
            for(int z=0; z<=NumRefractors; z++) {
              double elev=shotTable.getDouble(t,shotIndexElev[z]);
              double v=shotTable.getDouble(t,shotIndexVel[z]);
              sum1v[z]+=w*v;
              sum2v[z]+=w;
              sum1z[z]+=w*elev;
              sum2z[z]+=w;
            }
          }
          // For example, surface mean 50 and depth mean 12 put the water bottom, Elevation[1], at
          // 38.
          double waterDepth=sum1wd/sum2wd;
          
          // Water velocity fills row 0, and table velocity z moves to row z+1, so the first table
          // layer is painted beneath the water.
          Velocity[0][n]=(float)waterVel;
          Elevation[0][n]=(float)(sum1z[0]/sum2z[0]);
          
          for(int z=0; z<=NumRefractors; z++) {
            Velocity[z+1][n]=(float)(sum1v[z]/sum2v[z]);
          }

          // This row is the water bottom. It replaces table elevation slot 0, which was used above
          // as the surface.
          Elevation[1][n]=Elevation[0][n]-(float)waterDepth;
          
          // Refractor z elevations start from row 2, below the surface row and the water-bottom
          // row.
          for(int z=1; z<=NumRefractors; z++) {
            Elevation[z+1][n]=(float)(sum1z[z]/sum2z[z]);
          }
          
          // Extremes cover NumRefractors+1 rows because the count has not yet been bumped for the
          // water layer.
          for(int z=0; z<=NumRefractors+1; z++) {
            MinElevation[z]=Math.min(MinElevation[z],Elevation[z][n]);
            MaxElevation[z]=Math.max(MaxElevation[z],Elevation[z][n]);
            MinVelocity[z]=Math.min(MinVelocity[z],Velocity[z][n]);
            MaxVelocity[z]=Math.max(MaxVelocity[z],Velocity[z][n]);
          }
        }
        
        // The count is raised only after sampling, so the plot-range step and painting below treat
        // the water as an extra layer.
        NumRefractors++;
        
        float plotRange=MaxElevation[0]-MinElevation[NumRefractors];
        PlotMaxY=MaxElevation[0]+0.1F*plotRange;
        PlotMinY=MinElevation[NumRefractors]-0.1F*plotRange;
        for(int n=0; n<NumPoints; n++) {
          Elevation[NumRefractors+1][n]=PlotMinY;
        }
        
        Valid=true;
      }
      catch(Exception ex) { ExceptionMonitor.add(ex); Valid=false;}
    }
  
    public boolean Java2D_ImageContentsDirty(int supplementalData) {return false;}
    
    public int Java2D_MaximumPaintLevel(int supplementalData) { return 0; }

    /**
     * Paint level 0 is the only level. A PlotLine registration draws the map line in world
     * coordinates, and any other registration fills each layer between its top and bottom rows
     * with its velocity color, then draws the layer boundaries.
     */
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
      try {
        if(!Valid) return;
        if(paintParameter.PaintLevel!=0) return;
        
        Java2D_ColorArrayWrapper colorWrapper=paintParameter.ColorArrayWrapper;
        Java2D_Transform transform=paintParameter.Transform;
        Graphics2D g2d=paintParameter.G2D;
        
        double scaleX=transform.scaleX();
        double shiftX=transform.shiftX();
        double scaleY=transform.scaleY();
        double shiftY=transform.shiftY();
        
        // The basemap copy maps the stored end points through the basemap transform with a thick
        // stroke in this slot's color.
        if(supplementalData==PlotLine) {
          g2d.setColor(ProfileLineColor);
          g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
          int x1,y1,x2,y2;
          x1=(int)(X1*scaleX+shiftX);
          y1=(int)(Y1*scaleY+shiftY);    
          x2=(int)(X2*scaleX+shiftX);
          y2=(int)(Y2*scaleY+shiftY);
          g2d.drawLine(x1,y1,x2,y2);
          return;
        }

        // Each sample gets a bar about one segment wide. For example, Length 4990 and 500 points
        // give segments of 10; at scaleX 0.2, px is 3 and each bar is 4 pixels wide, centred on
        // the sample.
        double segLength=Length/(NumPoints-1);
        int px=1+(int)(scaleX*segLength);
 
        // Fill rectangles for each layer
        for(int r=0; r<=NumRefractors; r++) {
          for(int n=0; n<NumPoints; n++) {
            // The horizontal position is the distance along the line, matching the 0..Length range
            // reported to the widget.
            double x=n*Length/(NumPoints-1);
            int ix=(int)(x*scaleX+shiftX);
            int y1=(int)(Elevation[r][n]*scaleY+shiftY);
            int y2=(int)(Elevation[r+1][n]*scaleY+shiftY);
            // Samples whose velocity the color map rejects leave a gap instead of a colored bar.
            if(colorWrapper.valueOK(Velocity[r][n])) {              
              Color c=colorWrapper.colorUsingValue(Velocity[r][n]);
              g2d.setColor(c);
              g2d.fillRect(ix-(px/2),y1,px+1,y2-y1);
            }
          }
        }
        // Draw the layer boundaries
        g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
        g2d.setColor(Color.BLACK);
        // Boundaries are drawn for rows 0 through NumRefractors; the filler row at PlotMinY gets
        // no line.
        for(int r=0; r<=NumRefractors; r++) {
          for(int n=1; n<NumPoints; n++) {
            double x1=(n-1)*Length/(NumPoints-1);
            int ix1=(int)(x1*scaleX+shiftX);
            double x2=n*Length/(NumPoints-1);
            int ix2=(int)(x2*scaleX+shiftX);

            int iy1=(int)(scaleY*Elevation[r][n-1]+shiftY);
            int iy2=(int)(scaleY*Elevation[r][n]+shiftY);
             
            g2d.drawLine(ix1,iy1,ix2,iy2);
          }
        }
      }
      catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {}

    /**
     * Reports the section's extent with a 5% margin on each side of the line length. The PlotLine
     * registration reports nothing here.
     */
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
      try {
        if(!Valid) return;
        if(supplementalData==PlotLine) return;
        rangeX.expandRange(0-Length*0.05);
        rangeX.expandRange(Length*1.05);
        rangeY.expandRange(PlotMaxY);
        rangeY.expandRange(PlotMinY);
      }
      catch(Exception ex) { ExceptionMonitor.add(ex);}
    }
    /**
     * Gathers the velocity range of every painted layer, so a single color scale covers them all.
     */
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
      try {
        if(!Valid) return;
        if(supplementalData==PlotLine) return;
        for(int z=0; z<=NumRefractors; z++) {
          rangeC.expandRange(MinVelocity[z]);
          rangeC.expandRange(MaxVelocity[z]);
        }
      }
      catch(Exception ex) { ExceptionMonitor.add(ex);}
    }
  }

  /**
   * A panel with no layout manager that stacks equal-height plots, one per profile slot. Only the
   * first m_numVisible plots are shown, and they are repositioned on every resize.
   */
  public static class StackedComposites extends JPanel implements ComponentListener {
    /**
     * Kept between 1 and the number of plots by placeWidgets.
     */
    public int m_numVisible=1;
    
    public ArrayList<ProfileLine> ProfileList=new ArrayList<>();
    public ArrayList<Java2D_SimpleComposite> PlotList=new ArrayList<>();
    public ArrayList<Java2D_Paintable_AxisLines> LineList=new ArrayList<>();
    
    /**
     * Builds max slots. Each slot's plot holds its ProfileLine and an axis-line layer, and the
     * three lists share the same index per slot.
     */
    public StackedComposites(int max) {
      try {
        setLayout(null);
        for(int n=0; n<max; n++) {
          ProfileLine pl=new ProfileLine();
          pl.LineIndex=n;
          Java2D_SimpleComposite w=new Java2D_SimpleComposite(false);
          
          LineList.add(new Java2D_Paintable_AxisLines());
          // Registered with PlotProfile, so in this plot the object paints the layered section.
          w.mainWidget().addPaintable(pl,ProfileLine.PlotProfile);
          w.mainWidget().addPaintable(LineList.get(n), -9999);
          
          // Slot colors are red, blue, magenta, yellow and cyan for indices 0 to 4, and black
          // beyond that. The same color draws the slot's line on the basemap and, lightened, its
          // vertical axis.
          Color c=Color.BLACK;
          if(n==0) c=Color.RED;
          if(n==1) c=Color.BLUE;
          if(n==2) c=Color.MAGENTA;
          if(n==3) c=Color.YELLOW;
          if(n==4) c=Color.CYAN;      
          
          pl.ProfileLineColor=c;
          
          Color axisColor=Tools_GraphicalObjectLibrary.lighten(c);
          w.setVerticalAxisColor(axisColor);
          
          PlotList.add(w);
          ProfileList.add(pl);
          add(w);
        }
        // Listening to its own resizes keeps the plots filling the panel.
        addComponentListener(this);
        placeWidgets();
      }
      catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Applies the horizontal grid flag to every slot, hidden ones included.
     */
    public void setLinesVisible(boolean vis) {
      try {
        for(int n=0; n<LineList.size(); n++) {
          LineList.get(n).DrawHorizontalLines=vis;
          PlotList.get(n).mainWidget().mooz();
        }
      }
      catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    
    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    public void componentResized(ComponentEvent e) {
      try {
        placeWidgets();
      }
      catch(Exception error) { ExceptionMonitor.add(error); }
    }
    public void componentShown(ComponentEvent e) {}

    /**
     * Divides the height evenly among the visible plots. For example, a height of 601 with 4
     * visible gives 150 pixels each, and the leftover pixel stays empty at the bottom.
     */
    public void placeWidgets() {
      try {
        int width=getSize().width;
        int height=getSize().height;

        m_numVisible=Math.max(1,m_numVisible);
        m_numVisible=Math.min(m_numVisible,PlotList.size());

        int pixPer=height/m_numVisible;
        
        // Plots past the visible count are hidden and keep their last bounds.
        for(int n=0; n<PlotList.size(); n++) PlotList.get(n).setVisible(n<m_numVisible);
        
        int top=0;
        for (int n=0; n<m_numVisible; n++) {
          PlotList.get(n).setBounds(0,top,width,pixPer);
          top+=pixPer;
        }
      }
      catch(Exception ex) { ExceptionMonitor.add(ex);}
    }
    
    /**
     * Any count is accepted, because placeWidgets clamps it.
     */
    public void setNumVisible(int num) {
      try {
        m_numVisible=num;
        placeWidgets();
      }
      catch(Exception error) { ExceptionMonitor.add(error); }
    }
  }
   
  /**
   * Selects plain square symbols for the map points; the other radio colors them by the chosen
   * database column.
   */
  protected JRadioButton m_blackRadio=new JRadioButton("No colors");
  protected JRadioButton m_tableRadio=new JRadioButton("Use database value");

  protected ButtonGroup m_plotGroup=new ButtonGroup();
  protected ComboStringListWrapper m_columnCombo=new ComboStringListWrapper();
  protected JButton m_reloadComboButton;
  protected JButton m_reloadPlotButton;
  protected Java2D_SimpleComposite m_widgetBasemap;
  protected StackedComposites m_stackedComposites;

  /**
   * The line-drawing tool on the basemap. It reports to this class, and its start and end world
   * points become the profile line.
   */
  protected Java2D_UserEventConsumer_Line m_profileLineUEC=new Java2D_UserEventConsumer_Line();

  protected JRadioButton m_squareRadio=new JRadioButton("Inverse square");
  protected JRadioButton m_fourthRadio=new JRadioButton("Inverse fourth");
  protected ButtonGroup m_interpGroup=new ButtonGroup();
  /**
   * Holds the interpolation radius, read again each time a profile is computed.
   */
  protected JTextField m_interpRadiusText=new JTextField("100");
  
  /**
   * Sets both the number of plot slots and the entries in the plot-count combo.
   */
  protected int m_maxVisible=4;
  /**
   * The slot the next drawn line will fill.
   */
  protected int m_nextIndex=0;

  /**
   * Item i means i+1 plots visible.
   */
  protected JComboBox<String> m_cmbNumVisible=new JComboBox<String>();
  protected JCheckBox m_chkHorzLines=new JCheckBox("Show horizontal grid lines");

  /**
   * The order matters. createLeft builds the combo and the basemap used later, the stacked plots
   * must exist before reloadMap reads their profiles, and the line tool is attached last.
   */
  public DelayTimeModelProfileWidget() {
    super(JSplitPane.HORIZONTAL_SPLIT);
    try {
      setLeftComponent(createLeft());
             
      m_stackedComposites=new StackedComposites(m_maxVisible);
      setRightComponent(m_stackedComposites);
      
      // The combo's default index 2 gives three visible plots at start.
      m_stackedComposites.setNumVisible(m_cmbNumVisible.getSelectedIndex()+1);
      
      reloadCombo();
      
      reloadMap();

      m_profileLineUEC.SymmetricLine=false;
      m_profileLineUEC.addListener(this);
      m_widgetBasemap.mainWidget().addEventConsumer(m_profileLineUEC);

      m_widgetBasemap.mainWidget().addZoomer();
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  
  /**
   * Builds the option column and the basemap widget, and wires this class as listener for each
   * control. It returns null if an exception occurs.
   */
  protected JComponent createLeft() {
    try {
      LinearLayoutWidget w=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
      
      for(int n=1; n<=m_maxVisible; n++) {
        String s=Integer.toString(n)+" plots visible";
        m_cmbNumVisible.addItem(s);
      }
      // The selection is set before the item listener is attached, so building the combo triggers
      // no reload before the plots exist.
      m_cmbNumVisible.setSelectedIndex(2);
      m_cmbNumVisible.addItemListener(this);
      w.addComponent(m_cmbNumVisible,0);
      
      w.addComponent(m_chkHorzLines,0);
      m_chkHorzLines.setSelected(true);
      m_chkHorzLines.addActionListener(this);
      
      GridLayoutWidget grid=w.createGridLayoutWidget(3,"Interpolation options",0);
      int row=0;
      grid.addSimple(row++,m_squareRadio,m_fourthRadio);
      grid.addSimple(row++,new JLabel("Interpolation radius"), m_interpRadiusText);
      
      m_interpGroup.add(m_squareRadio);
      m_interpGroup.add(m_fourthRadio);
      // Inverse fourth weighting is the default.
      m_fourthRadio.setSelected(true);
      
      LinearLayoutWidget sub=w.createVertical(0,"Plot options",0);
      sub.addComponent(m_blackRadio,0);
      sub.addComponent(m_tableRadio,0);
      sub.addComponent(m_columnCombo,0);
      m_reloadComboButton=sub.createButton("Reload database column list",this,0);
      m_reloadPlotButton=sub.createButton("Reload the plot",this,0);
      // The column combo stays disabled until the database-value radio is chosen; actionPerformed
      // enables it.
      m_columnCombo.setPreferredSelected("Elevation");
      m_columnCombo.setEnabled(false);
      m_columnCombo.listener().addListener(this);
      
      m_plotGroup.add(m_blackRadio);
      m_plotGroup.add(m_tableRadio);
      
      m_blackRadio.setSelected(true);
      m_blackRadio.addActionListener(this);
      m_tableRadio.addActionListener(this);

      Tools_FontChanger.changeSizeOfFont(w,-2,null,true);
      
      // The basemap shows no axes and takes most of the column's space.
      m_widgetBasemap=new Java2D_SimpleComposite(true);
      m_widgetBasemap.setAxesVisible(false,false);
      w.addComponent(m_widgetBasemap,10);

      return w;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); return null;}
  }
  
  /**
   * Rebuilds the basemap from scratch: the shot and receiver points in the chosen style, then one
   * line per visible slot. The line for a slot not yet computed paints nothing, because its Valid
   * flag is false.
   */
  protected void reloadMap() {
    try {
      System.out.println("reloadMap()");
      Java2D_Widget w=m_widgetBasemap.mainWidget();
      
      m_widgetBasemap.setColorTitle("");
      // Clearing first avoids stacking duplicate layers on repeated reloads.
      w.clearPaintableList();
      
      if(m_blackRadio.isSelected()) {
        Java2D_Paintable_Table po=Tools_RefractionStaticsProject.loadGeomPO("Shot");
        po.Symbol=Java2D_PointSymbol.FilledSquare;
        w.addPaintable(po,-9999);
        po=Tools_RefractionStaticsProject.loadGeomPO("Receiver");
        po.Symbol=Java2D_PointSymbol.FilledSquare;
        w.addPaintable(po,-9999);
      }
      
      // The selected column's name becomes the color title, and the points are loaded colored by
      // that column.
      if(m_tableRadio.isSelected()) {
        String col=m_columnCombo.getSelectedString();
        m_widgetBasemap.setColorTitle(col);
        Java2D_Paintable_Table po=Tools_RefractionStaticsProject.loadGeomPO("Shot",col);
        w.addPaintable(po,-9999);
        po=Tools_RefractionStaticsProject.loadGeomPO("Receiver",col);
        w.addPaintable(po,-9999);
      }
      
      // Selected index i means i+1 visible slots, hence the inclusive bound.
      for(int n=0; n<=m_cmbNumVisible.getSelectedIndex(); n++) {
        ProfileLine profile=m_stackedComposites.ProfileList.get(n);
        w.addPaintable(profile,ProfileLine.PlotLine);
      }
      
      w.transform().setTechnique(Java2D_Transform.Technique.Basemap);

      w.mooz();
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  
  /**
   * Fills the column combo from the list returned by
   * Tools_RefractionStaticsProject.getColumnList_Intersection.
   */
  protected void reloadCombo() {
    try {
      ArrayList<String> cols=Tools_RefractionStaticsProject.getColumnList_Intersection();
      m_columnCombo.setStringArray(cols);
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  } 
  
  /**
   * Reacts only to the plot-count combo. It resizes the stack and redraws the basemap so only the
   * visible slots' lines appear.
   */
  public void itemStateChanged(ItemEvent e) {
    try {
      if(e.getSource()!=m_cmbNumVisible) return;
      
      // Filling restarts at the first slot whenever the count changes.
      m_nextIndex=0;
      
      m_stackedComposites.setNumVisible(m_cmbNumVisible.getSelectedIndex()+1);
      
      reloadMap();
    }
    catch(Exception error) { ExceptionMonitor.add(error); }
  }

  public void actionPerformed(ActionEvent e) {
    try {
      RefractionStaticsProject project=RefractionStaticsProject.singleton();
      // The horizontal-lines checkbox changes only the grid flag on the plots.
      if(e.getSource()==m_chkHorzLines) m_stackedComposites.setLinesVisible(m_chkHorzLines.isSelected());
      // Reloading the column list returns early and does not redraw the map.
      if(e.getSource()==m_reloadComboButton) { reloadCombo(); return;}
      // A style change or the reload button enables the column combo only for database colors,
      // then rebuilds the map.
      if(m_blackRadio==e.getSource() || m_tableRadio==e.getSource() || m_reloadPlotButton==e.getSource()) {
        m_columnCombo.setEnabled(m_tableRadio.isSelected());
        reloadMap();
      }
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  
  /**
   * Fills the current slot from the last drawn line, refreshes that plot and the basemap, and then
   * advances the slot. For example, with three plots visible, lines fill slots 0, 1, 2 and then 0
   * again.
   */
  protected void loadMapProfile() {
    try {
      while(m_nextIndex<0) m_nextIndex++;
      // The wrap happens before use, so an index left past the visible range by a smaller plot
      // count goes back to 0.
      if(m_nextIndex>m_cmbNumVisible.getSelectedIndex()) m_nextIndex=0;          
      
      ProfileLine pl=m_stackedComposites.ProfileList.get(m_nextIndex);

      // The radius is read from the text field with default 100.0 and bounds 1 and 10000 passed to
      // Tools_Widget.extractDouble.
      double radius=Tools_Widget.extractDouble(m_interpRadiusText,100.0,1,10000);
      
      // The inverse-fourth radio chooses the squared weights in the interpolation.
      pl.createProfile(
        m_profileLineUEC.StartWorldX,m_profileLineUEC.StartWorldY,
        m_profileLineUEC.EndWorldX,  m_profileLineUEC.EndWorldY,
        m_fourthRadio.isSelected(),radius
        );
        
      // Only the plot of the slot just filled is refreshed.
      m_stackedComposites.PlotList.get(m_nextIndex).mainWidget().mooz();

      // Rebuilding the map also redraws this slot's line on the basemap.
      reloadMap();
      
      m_nextIndex++;
    }
    catch(Exception ex) { ExceptionMonitor.add(ex); }
  }
  
  /**
   * Handles events from the line tool and the column combo. A profile is computed only when the
   * line is finished and not flagged TinyLine.
   */
  public void handleGenericObjectListener(Object sender, Object data) {
    try {
      if(sender==m_profileLineUEC) {
        if(m_profileLineUEC.Dragging) return;
        if(m_profileLineUEC.TinyLine) return;
        loadMapProfile();
      }
      // A new column choice recolors the basemap points.
      if(sender==m_columnCombo) reloadMap();
    }
    catch(Exception ex) { ExceptionMonitor.add(ex);}
  }
}
