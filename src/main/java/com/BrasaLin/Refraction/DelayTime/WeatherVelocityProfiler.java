/*
 * Keeps a list of profile locations, each a world-coordinate centre with a half-extent and a
 * velocity sampled when the location was created. From these it interpolates a velocity field,
 * stores the list in an XML file, and paints the locations on a map. Adding, selecting or deleting
 * a location changes the shared current location and rebuilds m_currentTable, a 200-point sample
 * along that location's diagonal. The pixel positions used to pick a location by mouse are written
 * only by mapPaint, so picking relies on an earlier paint. export writes interpolated velocities
 * into the project's shot and receiver tables and then into the geometry database.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WeatherVelocityProfiler extends GenericObjectListener implements Java2D_PaintableInterface
{
    /**
     * Builds a per-layer column key; for example, layer 2 gives "COMPUTED_THICKNESS_2".
     */
    static public String getComputedThickness(int layer)
    {
            return String.format("COMPUTED_THICKNESS_%d", layer);
    }

    /**
     * Builds a per-branch key in the same way; for example, branch 0 gives "COMPUTED_ELEVATION_0".
     */
    static public String getComputedElevation(int branch)
    {
            return String.format("COMPUTED_ELEVATION_%d", branch);
    }

    static public String getComputedGravity()
    {
            return "COMPUTED_GRAVITY";
    }

    //Constructor
    public WeatherVelocityProfiler()
    {
        try
        {
            // Chooses defaults by unit system: 1000 and 30 for non-feet units, 3000 and 100 for
            // feet. If the project lookup throws, the field initialisers (3000 and 100) remain,
            // because they run before this body.
            if(RefractionStaticsProject.singleton().units_feet()==false)
            {
               m_defaultVelocity=1000.0;
               m_smoothRadius=30.0;
            }
            else
            {
                m_defaultVelocity=3000.0;
                m_smoothRadius=100.0;
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Alpha 100 of 255 makes the location dots semi-transparent so the map shows through.
     */
    protected Color m_dotColor=new Color(0,0,255,100);
    protected Color m_lineColor=new Color(0,0,255,100);


    //Class Location
    public class Location
    {
        /**
         * DeltaX and DeltaY are half-extents, so a profile runs from (CenterX-DeltaX,
         * CenterY-DeltaY) to (CenterX+DeltaX, CenterY+DeltaY). V0 is fixed when the location is
         * added or read and does not change afterwards.
         */
        public double CenterX, CenterY, DeltaX, DeltaY, V0;
        /**
         * Screen position cached by mapPaint; it stays 0 until the location has been painted at
         * least once.
         */
        public int PixelX, PixelY;
    }

    //List of locations
    protected ArrayList<Location> m_list=new ArrayList<Location>();

    //Current location
    protected Location m_currentLocation;
    public Location currentLocation(){return m_currentLocation;}

    //Set current filName
    protected String m_fileName;

    public void setFileName(String fileName)
    {
        try
        {
            // read() replaces the list only if the file exists; if it does not, the locations
            // already in memory are kept.
            m_fileName=fileName;
            read();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public String getFileName()
    {
        return m_fileName;
    }

    /**
     * Null whenever there is no current location; only prepCurrentTable builds it.
     */
    protected Table_Abstract m_currentTable=null;
    public Table_Abstract currentTable(){return m_currentTable;}

    /**
     * m_defaultVelocity is the interpolation result when the list is empty. m_smoothRadius is
     * passed to computeInterpolatedTable.
     */
    public double m_defaultVelocity=3000.0;
    public double m_smoothRadius=100.0;

    //Return the count
    public int size()
    {
        return m_list.size();
    }

    //Prepare a table of the current location
    public void prepCurrentTable()
    {
        //Start of progress
        try
        {
            // The wait cursor is restored in a separate try at the end, so a failure in the work
            // below still resets it.
            if(SharedApplicationData.singleton().appFrame()!=null)
                SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }

        //Do Work
        try
        {
            // Cleared first so that, with no current location, callers see a null table. The early
            // return has to restore the cursor itself because it skips the end block.
            m_currentTable=null;
            if(m_currentLocation==null)
            {
                if(SharedApplicationData.singleton().appFrame()!=null)
                    SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return;
            }

            m_currentTable=new Table_Memory();
            m_currentTable.setName("Interpolated");

            // Samples the diagonal at 200 evenly spaced points, with step 2*Delta/199 so that
            // samples 0 and 199 fall exactly on the two ends. For example, CenterX 1000 and DeltaX
            // 99 give x1=901, dx≈0.995 and a last x of 1099.
            int numPoints=200;
            double x1=m_currentLocation.CenterX-m_currentLocation.DeltaX;
            double y1=m_currentLocation.CenterY-m_currentLocation.DeltaY;
            double dx=2.0*m_currentLocation.DeltaX/(numPoints-1);
            double dy=2.0*m_currentLocation.DeltaY/(numPoints-1);

            //Prep tables
            int indexX=m_currentTable.column_append("Easting",DataType.Double);
            int indexY=m_currentTable.column_append("Northing",DataType.Double);

            for(int n=0;n<numPoints;n++)
            {
                int row=m_currentTable.row_increment();
                m_currentTable.putDouble(row,indexX,x1+dx*n);
                m_currentTable.putDouble(row,indexY,y1+dy*n);
            }

            // Fills the remaining columns of the Easting/Northing table, using m_smoothRadius.
            Tools_RefractionStaticsProject.computeInterpolatedTable(m_currentTable, m_smoothRadius, true);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        //End of Progress
        try
        {
            if(SharedApplicationData.singleton().appFrame()!=null)
                SharedApplicationData.singleton().appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }

    }

    //Add a location to the list
    public void addLocation(double x, double y, double dx, double dy)
    {
        try
        {
            // The new location becomes current. Its V0 is interpolated from the locations already
            // in the list before it is added, so the first location ever added gets
            // m_defaultVelocity.
            m_currentLocation=new Location();
            m_currentLocation.CenterX=x;
            m_currentLocation.CenterY=y;
            m_currentLocation.DeltaX=dx;
            m_currentLocation.DeltaY=dy;
            m_currentLocation.V0=getInterpolatedVelocity(x,y);
            m_list.add(m_currentLocation);
            // Rebuilds the sample table for the new location, then writes the file. save does
            // nothing while no file name is set.
            prepCurrentTable();
            save();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    //Delete an item near a PixelX PixelY location
    public void deleteLocation(int px, int py)
    {
        try
        {
            if(m_list.size()<1)return;

            Location nearest=null;
            // Finds the nearest location by Manhattan pixel distance; for example, a click at
            // (10,10) against a dot at (13,6) scores 3+4=7. Strict < means a tie keeps the earlier
            // location in the list.
            int minDist=100000000;

            for(Location loc : m_list)
            {
                int dist=Math.abs(px-loc.PixelX)+Math.abs(py-loc.PixelY);
                if(dist<minDist)
                {
                    minDist=dist;
                    nearest=loc;
                }
            }

            // There is no maximum pick radius, so a click anywhere removes the closest location.
            m_list.remove(nearest);
            save();

            // The current location and its table are reset only when the removed location was
            // current; otherwise they are kept.
            if(nearest==m_currentLocation)
            {
                m_currentLocation=null;
                prepCurrentTable();
            }

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void selectLocation(int px, int py)
    {
        try
        {
            // Selection is cleared first, so an empty list leaves nothing selected. Otherwise the
            // nearest location by the same Manhattan metric as deleteLocation becomes current,
            // however far away it is.
            m_currentLocation=null;
            m_currentTable=null;

            if(m_list.size()<1)return;

            int minDist=100000000;

            for(Location loc : m_list)
            {
                int dist=Math.abs(px-loc.PixelX)+Math.abs(py-loc.PixelY);
                if(dist<minDist)
                {
                    minDist=dist;
                    m_currentLocation=loc;
                }
            }
            prepCurrentTable();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    //Export
    public void export()
    {
        try
        {
            RefractionStaticsProject p=RefractionStaticsProject.singleton();
            // Fills the velocity column of the shot table and writes that column to the geometry
            // database, then repeats both steps for the receiver table.
            export(p.shotTable(), Pecos.getColNameVel(0));
            p.geometryDatabase().writeColumnContentsToDatabase(p.shotTable(), Pecos.getColNameVel(0));

            export(p.receiverTable(), Pecos.getColNameVel(0));
            p.geometryDatabase().writeColumnContentsToDatabase(p.receiverTable(), Pecos.getColNameVel(0));

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void export(Table_Abstract table, String colName)
    {
        try
        {
            //Create V0 column
            int index=table.column_append(colName,DataType.Double);

            int indexX=table.column_indexOfColumn("Easting");
            int indexY=table.column_indexOfColumn("Northing");

            for(int row=0;row<table.row_count();row++)
            {
                double x=table.getDouble(row,indexX);
                double y=table.getDouble(row,indexY);
                double v=getInterpolatedVelocity(x,y);
                table.putDouble(row,index,v);
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    ///!!!consider weighting by inverse distance 5 most?!
    public double getInterpolatedVelocity(double x, double y)
    {
        try
        {
            // With no locations there is nothing to weight, so the default is returned.
            if(m_list.size()<1)return m_defaultVelocity;

            double sum1=0.0;
            // The tiny starting value avoids a 0/0 NaN if every weight underflows to zero; in that
            // case the result is 0.
            double sum2=0.0000000000000000000000000000000000000001;

            for(Location loc : m_list)
            {
                double dx=x-loc.CenterX;
                double dy=y-loc.CenterY;
                // The weight (10/(10+d²))² falls off roughly as d⁻⁴, so the nearest location
                // dominates. For example, A (V0 2000) at distance 0 has weight 1 and B (V0 3000)
                // at distance 30 has weight ≈0.00012, giving ≈2000.1.
                double w=10.0/(10.0+dx*dx+dy*dy);
                w=w*w;
                sum1+=w*loc.V0;
                sum2+=w;
            }

            return sum1/sum2;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return m_defaultVelocity;
        }
    }

    //------------------------------------------------------------------------
    ///!!!Implement interface from Java2D_PaintableInterface
    //------------------------------------------------------------------------

    static private final int INTERFACE_PAINT_LEVEL_MAP=1;

    /**
     * Drawing is always direct, so no cached image ever needs refreshing.
     */
    @Override
    public boolean Java2D_ImageContentsDirty(int supplementalData)
    {
        //No image to cache
        return false;
    }

    @Override
    public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
    {
        //Don't use the datum paint routine for this item...Only use the Java2D_Paint
    }

    /**
     * mapPaint draws only when PaintLevel equals this single level.
     */
    @Override
    public int Java2D_MaximumPaintLevel(int supplementalData)
    {
        return INTERFACE_PAINT_LEVEL_MAP;
    }

    protected void mapPaint(Java2D_PaintParameter paintParameter, Object supplementalData)
    {
        try
        {
            //Set up for going from world to pixel
            if(paintParameter.PaintLevel!=INTERFACE_PAINT_LEVEL_MAP)return;
            Java2D_ColorArrayWrapper colorWrapper=paintParameter.ColorArrayWrapper;
            Java2D_Transform transform=paintParameter.Transform;
            Graphics2D g2d=paintParameter.G2D;

            //Set color and stroke
            g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
            g2d.setColor(Color.green);

            // Dots are 15 pixels wide; offsetting by h=7 centres each dot on its pixel position.
            int size=15;
            int h=size/2;

            double scaleX=transform.scaleX();
            double shiftX=transform.shiftX();
            double scaleY=transform.scaleY();
            double shiftY=transform.shiftY();

            g2d.setColor(m_dotColor);

            for(Location loc : m_list)
            {
                // Draws the profile segment in world coordinates; the transform maps it to pixels.
                transform.drawLine(g2d,loc.CenterX-loc.DeltaX, loc.CenterY-loc.DeltaY,
                    loc.CenterX+loc.DeltaX, loc.CenterY+loc.DeltaY);

                // Pixel position is scale*world+shift, truncated to int by the cast. It is cached
                // on the Location for selectLocation and deleteLocation.
                loc.PixelX=(int)(scaleX*loc.CenterX+shiftX);
                loc.PixelY=(int)(scaleY*loc.CenterY+shiftY);
                g2d.fillOval(loc.PixelX-h,loc.PixelY-h,size,size);
            }

            // Redraws the current location in red on top, reusing the pixel position set in the
            // loop above.
            if(m_currentLocation!=null)
            {
                g2d.setColor(Color.red);
                Location loc=m_currentLocation;

                transform.drawLine(g2d,loc.CenterX-loc.DeltaX, loc.CenterY-loc.DeltaY,
                    loc.CenterX+loc.DeltaX, loc.CenterY+loc.DeltaY);

                g2d.fillOval(loc.PixelX-h,loc.PixelY-h,size,size);
            }


        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
    {
        try
        {
            // The int supplementalData is boxed to fit mapPaint's Object parameter.
            mapPaint(paintParameter,supplementalData);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * These locations do not widen the world range used to fit the view.
     */
    @Override
    public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
    {
        //Don't expand range for this item
    }

    /**
     * These locations do not contribute to the colour range.
     */
    @Override
    public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
    {
        //Don't expand range for this item
    }


    //Save
    public void save() throws Exception
    {
        try
        {
            //If the fileName not set yet, then just return
            if(m_fileName==null)return;

            //Create document and write top level tag
            Document document = Tools_XML.createDocument();
            // The root holds one Location element per list entry, written by writeToNode.
            Element root=document.createElement("ProfileLocations");
            document.appendChild(root);

            //Write to the element node
            writeToNode(root);

            //Write content to a file
            Tools_XML.writeDocumentToFile(document,m_fileName);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    //Read
    public void read()
    {
        try
        {
            //If the fileName not set yet, then just return
            if(m_fileName==null)return;
            // A missing file is not an error; the list is left untouched.
            if(Tools_FileSystem.exists_file(m_fileName)==false)return;

            //Read document and get top level element
            Document doc = Tools_XML.readDocument(m_fileName);
            // Takes the document's first child as the root element, expected to be the
            // ProfileLocations element that save writes.
            Element root=(Element) doc.getFirstChild();
            readFromNode(root);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //Read group from a node
    public void readFromNode(Element node) throws Exception
    {
        try
        {
            // Clearing first means the file's contents replace the in-memory list. Missing
            // attributes default to -9999 for X and Y, 0 for the deltas, and 2000 for V0.
            m_list.clear();
            ArrayList<Element> locationNodes=Tools_XML.getChildListWithTagName(node,"Location");

            for(Element locationElement : locationNodes)
            {
                Location location=new Location();
                m_list.add(location);
                location.CenterX=Tools_XML.getDouble(locationElement,"X",-9999.0);
                location.CenterY=Tools_XML.getDouble(locationElement,"Y",-9999.0);
                location.DeltaX=Tools_XML.getDouble(locationElement,"DeltaX",0.0);
                location.DeltaY=Tools_XML.getDouble(locationElement,"DeltaY",0.0);
                location.V0=Tools_XML.getDouble(locationElement,"V0",2000.0);
            }
            // When the file holds any locations, the first becomes current and its sample table is
            // rebuilt.
            if(m_list.size()>=1)
            {
                m_currentLocation=m_list.get(0);
                prepCurrentTable();
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    //Write group to a node
    public void writeToNode(Element node) throws Exception
    {
        try
        {
            for(Location location : m_list)
            {
                // The attribute names match the ones readFromNode reads, so a saved file reloads
                // into the same fields.
                Element locationNode=node.getOwnerDocument().createElement("Location");
                locationNode.setAttribute("X",Tools_Strings.getString(location.CenterX,1));
                locationNode.setAttribute("Y",Tools_Strings.getString(location.CenterY,1));
                locationNode.setAttribute("DeltaX",Tools_Strings.getString(location.DeltaX,1));
                locationNode.setAttribute("DeltaY",Tools_Strings.getString(location.DeltaY,1));
                locationNode.setAttribute("V0",Tools_Strings.getString(location.V0,1));
                node.appendChild(locationNode);
            }
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


}
