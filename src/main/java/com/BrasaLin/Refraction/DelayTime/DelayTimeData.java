/*
 * Keeps the delay-time refraction analysis state for one project folder and applies it to seismic
 * ensembles. The constructor reads or creates ProjectDescription.xml, Branch.xml, History.txt and
 * a Grids subfolder, and fixes the analysis grid geometry. Per-branch velocity grids load or are
 * created lazily on first use, are cached by name, and are refined by a prep, accumulate, finish
 * sequence over picked travel times. Other methods predict picks, apply static shifts to trace
 * data, keep shot and receiver velocity and delay-time columns ordered, and add or drop per-branch
 * columns in the geometry database. Several methods share the scratch grid m_temp_axis_grid, so
 * path-node calls must be made in order.
 */
package com.BrasaLin.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.History;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.AxisGrid;
import com.BrasaLin.Math.AxisGrid_PathNode;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Holds the per-branch refractor data for one project folder and works through the project's shot
 * and receiver tables and its geometry database.
 */
public class DelayTimeData
{
    
    /**
     * Project folder; every file name this class builds starts with it.
     */
    protected String m_path;
    
    /**
     * Branch layout used by almost every method through maxBranch(); read from Branch.xml in the
     * constructor and replaced by setBranchAssignment.
     */
    protected BranchAssignment m_branchAssignmentData;
    /**
     * Full path of Branch.xml, used by both the constructor's read and saveBranchAssignment.
     */
    protected String m_branchFileName;
    
    /**
     * Stored in ProjectDescription.xml as StandardVelocityAnalysis; the constructor overwrites
     * this default with the stored value.
     */
    protected boolean m_velocity_analysis_standard = true;
    /**
     * Standard analysis is chosen when the flag is set, or when any branch from 1 to maxBranch
     * lacks a Velocity grid in the cache or on disk. grid_exists is used instead of grid() so that
     * asking does not create grid files. With no branches and the flag cleared the result is
     * false. Any exception counts as standard.
     */
    public boolean is_standard_velocity()
    {
        try
        {
            if( m_velocity_analysis_standard )
                return true;
            
            int max_branch = branchAssignment().maxBranch();
            for( int b=1 ; b<=max_branch ; b++ )
                if( ! grid_exists( b, "Velocity") )
                    return true;
            
            return false;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);return true;}
    }
    /**
     * Always the opposite of is_standard_velocity, so a cleared flag still reads as standard while
     * a branch grid is missing.
     */
    public boolean is_gridded_velocity()
    {
        return ! is_standard_velocity();
    }
    /**
     * Sets the flag and writes ProjectDescription.xml at once, so the choice survives a restart.
     */
    public void set_is_gridded_velocity(boolean is_gridded)
    {
        try
        {
            m_velocity_analysis_standard = ! is_gridded;
            m_information.bool_put("StandardVelocityAnalysis", m_velocity_analysis_standard);
            saveInformation();
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    /**
     * Cell size of the analysis grids; the constructor replaces this default with 100, or 300 for
     * feet, and then with any stored AnalysisGridSize.
     */
    protected double m_analysisGridSize = 300;
    protected double m_grid_origin_x = 0;
    protected double m_grid_origin_y = 0;
    protected int m_grid_count_x = 10;
    protected int m_grid_count_y = 10;
    /**
     * Scratch grid with the same geometry as every branch grid. prep_path_nodes fills its
     * PathNodeList, PathNodeCount, PathSegmentLength and PathAzimuth for one source to receiver
     * path, and grid_velocity_update reads the nodes left by the last prep.
     */
    protected AxisGrid m_temp_axis_grid;
    /**
     * Set to the project path plus /Grids in the constructor; the folder is created there if
     * absent.
     */
    protected String m_grid_path;
    /**
     * Builds the cache key and file name of a branch grid, for example attribute Velocity and
     * branch 2 give Velocity_2.
     */
    public String grid_name( int branch, String attribute )
    {
        return attribute + "_" + String.valueOf(branch);
    }
    /**
     * Grid file path, for example the project path followed by /Grids/Velocity_2.
     */
    public String grid_file_name( int branch, String attribute )
    {
        return m_grid_path + "/" + grid_name(branch,attribute);
    }
    
    /**
     * Cache of loaded or newly created grids keyed by grid_name; entries are only added, so a grid
     * stays in memory once touched.
     */
    protected HashMap<String,AxisGrid> m_grid_map = new HashMap<>();
    
    /**
     * Walks branches 1 to maxBranch. For each it calls update_table on the branch Velocity grid,
     * first with the shot table and then with the receiver table, passing that branch's velocity
     * column name, and then saves the grid file. A failure on one branch ends the loop and is only
     * logged.
     */
    public void grid_update_velocity_in_tables()
    {
        try
        {
            for( int b=1 ; b<=branchAssignment().maxBranch() ; b++ )
            {
                String col = Pecos.getColNameVel(b);
                String name = grid_name(b,"Velocity");
                // grid() creates and saves an empty grid when the branch has no Velocity file yet,
                // so this call never meets a missing grid.
                grid(b,"Velocity").update_table(m_projectRef.get().getShotTable(),col);
                grid(b,"Velocity").update_table(m_projectRef.get().getRecTable(),col);
                grid_save(b,"Velocity");
            }
        }catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    /**
     * For each branch, passes the shot and receiver tables together with the branch velocity
     * column to create_from_tables on its Velocity grid, then writes the grid to disk. Errors are
     * logged and stop the remaining branches.
     */
    public void grid_create_all_velocity_grids_from_tables()
    {
        try
        {
            for( int b=1 ; b<=branchAssignment().maxBranch() ; b++ )
            {
                String col = Pecos.getColNameVel(b);
                String name = grid_name(b,"Velocity");
                grid(b,"Velocity").create_from_tables(m_projectRef.get().getShotTable(), m_projectRef.get().getRecTable(), col);
                grid_save(b,"Velocity");
            }
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    /**
     * Ends one velocity update pass on branch b, after grid_prep_velocity_update and a series of
     * grid_velocity_update calls. Cells with enough ray weight get their velocity scaled from the
     * weighted mean picked to predicted time ratio, with the ratio clamped to max_percent_change.
     * The remaining cells are then filled from set neighbours. The grid is changed in memory only;
     * grid_save writes it.
     */
    public void grid_velocity_update_finish(int b, float max_percent_change, float raypathFoldPercent) throws Exception
    {
        try
        {
            // grid() returns the cached AxisGrid, so these arrays are its live storage and writes
            // below change the grid itself.
            float array_v[][] = grid(b,"Velocity").grid();
            float array_w[][] = grid(b,"Velocity").array("SumW");
            float array_wf[][] = grid(b,"Velocity").array("SumWF");
            float array_error[][] = grid(b,"Velocity").array("SumError");
            float array_count[][] = grid(b,"Velocity").array("Count");

            int nx = grid(b,"Velocity").numCellsX();
            int ny = grid(b,"Velocity").numCellsY();

            // count_w starts at 0.01 so the division below cannot be by zero; if no cell has
            // weight above 0.25 the average is 0 and min_w is 0.
            double sum_w =0, count_w=0.01;
            for( int x=0 ; x<nx ; x++ )
                for( int y=0 ; y<ny ; y++ )
                {
                    // Cells with almost no weight are left out of the average, so sparse edges do
                    // not pull it down.
                    if( array_w[x][y] > 0.25 ) 
                    {
                        sum_w += array_w[x][y];
                        count_w++;
                    }
                }
            
            // Example: three cells with weights 10, 20 and 30 give about 60 / 3.01, near 19.9.
            double average_w = sum_w/count_w;
            // raypathFoldPercent is a percentage of the mean weight; 20 percent of a mean of 50
            // gives a threshold of 10.
            float min_w = (float)(0.01*raypathFoldPercent*average_w);

            boolean b1[][] = new boolean[nx][ny];
            boolean b2[][] = new boolean[nx][ny];

            // max_percent_change 10 gives max_ratio 1.1 and min_ratio about 0.909, so one pass
            // moves a cell by at most that factor.
            float max_ratio = 1 + 0.01f*max_percent_change;
            float min_ratio = 1/max_ratio;

            for( int x=0 ; x<nx ; x++ )
                for( int y=0 ; y<ny ; y++ )
                {
                    b1[x][y] = false;
                    float v = array_v[x][y];
                    float w = array_w[x][y];
                    float wf = array_wf[x][y];

                    
                    // Only cells whose summed weight beats the threshold are updated and marked
                    // set in b1; the rest are rebuilt by the infill below.
                    if( w > min_w )
                    {
                        b1[x][y] = true;
                        // wf/w is the weighted mean of picked over predicted time, because each
                        // path added w and w times that ratio to every cell it crossed.
                        float ratio = wf/w;
                        ratio = Math.min(ratio, max_ratio);
                        ratio = Math.max(ratio, min_ratio);

                        // Example: v 2000 and ratio 1.1 give new_v 2200 and change 200, so the
                        // cell becomes 2000 - 120 = 1880. A ratio above 1 means picks came later
                        // than predicted, and the lower velocity lengthens predicted times; 0.6
                        // damps the step.
                        float new_v = v*ratio;
                        float change = new_v - v;
                        new_v = v - 0.6f*change;
                        array_v[x][y] = new_v;

                    }
                    else
                    {
                        // Unset cells keep their old velocity for now but will be overwritten by
                        // the infill, which only reads cells marked in b1.
                        b1[x][y] = false;
                        // The SumW array is written back with 1 percent of the mean weight for
                        // cells that missed the threshold.
                        array_w[x][y] = 0.01f*(float)average_w;
                    }
            }
            
            // infill and smooth
            boolean keepgoing = true;
            // Each pass reads only b1, the cells that were set when the pass started. A newly
            // filled cell therefore feeds its neighbours only on the next pass, and the filled
            // area grows about one ring per pass. The loop stops after a pass that begins with
            // every cell set, or after a pass that fills no cell.
            while(keepgoing)
            {
                // Cleared at the start of each pass; any unset cell seen during the pass turns it
                // back on.
                keepgoing = false;
                boolean filled = false;
                for( int x=0 ; x<nx ; x++ )
                    for( int y=0 ; y<ny ; y++ )
                    {
                        // b2 collects the next state while b1 stays fixed for the pass, so a cell
                        // filled now is not used as a source until the next pass.
                        b2[x][y] = b1[x][y];
                        if( ! b1[x][y] )
                        {
                            keepgoing = true;
                            
                            // Only the eight touching cells count toward numadjacent, but values
                            // are averaged over a 9 by 9 window clipped at the grid edges.
                            int numadjacent = 0;
                            int minx = Math.max(x-4,0);
                            int maxx = Math.min(x+4,nx-1);
                            int miny = Math.max(y-4,0);
                            int maxy = Math.min(y+4,ny-1);
                            // s2 starts at 1e-10 so that s1/s2 is always defined; the fill is used
                            // only when at least one touching neighbour is set, so s2 is then at
                            // least 1/3.
                            double s1=0, s2=1e-10;
                            for( int ix=minx ; ix<=maxx ; ix++ )
                                for( int iy=miny ; iy<=maxy ; iy++ )
                                {
                                    if( b1[ix][iy] )
                                    {
                                        int dx = Math.abs(x-ix);
                                        int dy = Math.abs(y-iy);
                                        if( dx <=1 && dy<=1 )
                                            numadjacent++;
                                        // Weight falls with city-block distance, for example dx 2
                                        // and dy 1 give 1/4, and a touching diagonal gives 1/3.
                                        double w = 1.0/(1.0+dx + dy);
                                        s1 += array_v[ix][iy]*w;
                                        s2+=w;
                                    }
                                }
                            
                            // A cell with set cells inside the window but none touching waits for
                            // a later pass, so fill spreads from the set area outward instead of
                            // jumping across gaps.
                            if( numadjacent >= 1 )
                            {
                                filled = true;
                                b2[x][y] = true;
                                // Writing into array_v within the pass does not affect other cells
                                // this pass, because the window sum reads only cells already set
                                // in b1.
                                array_v[x][y] = (float)(s1/s2);
                            }
                        }
                    }
                
                // Copying b2 into b1 makes this pass's fills visible as sources for the next pass.
                for( int x=0 ; x<nx ; x++ )
                    for( int y=0 ; y<ny ; y++ )
                        b1[x][y] = b2[x][y];
                // With no cell set at all, no cell ever has a set neighbour, so this ends the loop
                // after one pass instead of looping forever.
                if( ! filled )
                    keepgoing = false;
            }
                
                
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    
    /**
     * Adds one picked time to the accumulators of branch b. grid_time_noanisotropy both predicts
     * the time and leaves the path nodes in m_temp_axis_grid, which the loop then reads, so these
     * two steps must stay in this order. Every cell the path crosses receives the same weight,
     * weighted ratio, error and count. Returns the absolute misfit.
     */
    public float grid_velocity_update(int b, double sx, double sy, double rx, double ry, float picked_travel_time, float corner) throws Exception
    {
        try
        {
            float predicted = grid_time_noanisotropy(b,sx,sy,rx,ry);
            float error = Math.abs(predicted-picked_travel_time);
            // Weight falls as misfit grows: error 0 gives 1, error equal to corner gives 0.5, and
            // corner 10 with error 30 gives 0.25.
            float w = corner/(error+corner);
            
            // Example: picked 110 against predicted 100 gives r 1.1, which
            // grid_velocity_update_finish reads back through SumWF / SumW.
            float r = picked_travel_time/predicted;
            float array_w[][] = grid(b,"Velocity").array("SumW");
            float array_wf[][] = grid(b,"Velocity").array("SumWF");
            float array_error[][] = grid(b,"Velocity").array("SumError");
            float array_count[][] = grid(b,"Velocity").array("Count");
            
            // Nodes come from the prep done inside grid_time_noanisotropy above, on the scratch
            // grid shared by every branch.
            for( int n=0 ; n<m_temp_axis_grid.PathNodeCount ; n++ )
            {
                AxisGrid_PathNode node = m_temp_axis_grid.PathNodeList.get(n);
                int x = node.IndexX;
                int y = node.IndexY;
                array_w[x][y] += w;
                array_wf[x][y] += w*r;
                array_error[x][y] += error;
                array_count[x][y] +=1;
            }
            
            // Same value as error above, recomputed from the two times.
            return Math.abs(predicted-picked_travel_time);
                        
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    /**
     * Zeroes the four accumulator arrays of one branch; call it before the grid_velocity_update
     * calls of a pass, or the sums carry over from the last pass.
     */
    public void grid_prep_velocity_update(int branch) throws Exception
    {
        try
        {
            grid(branch,"Velocity").array_clear("SumW",0);
            grid(branch,"Velocity").array_clear("SumWF",0);
            grid(branch,"Velocity").array_clear("SumError",0);
            grid(branch,"Velocity").array_clear("Count",0);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }

    /**
     * Predicts travel time along the straight source to receiver path using the branch's Velocity,
     * Magnitude and Azimuth grids. Each node adds 1000 times segment length over its local
     * velocity, with the first and last node at half weight as in the trapezoid rule. Leaves the
     * path nodes in m_temp_axis_grid for later readers.
     */
    public float grid_time_anisotropy( int branch, double sx, double sy, double rx, double ry) throws Exception
    {
        try
        {
            // Fills the shared scratch grid, so any earlier path nodes are lost after this call.
            m_temp_axis_grid.prep_path_nodes(sx, sy, rx, ry);
            AxisGrid grid_v = grid(branch,"Velocity");
            AxisGrid grid_mag = grid(branch,"Magnitude");
            AxisGrid grid_az = grid(branch,"Azimuth");

            float t = 0;
            
            for( int n=0 ; n<m_temp_axis_grid.PathNodeCount ; n++ )
            {
                AxisGrid_PathNode node = m_temp_axis_grid.PathNodeList.get(n);
                float v = grid_v.getValue(node.IndexX, node.IndexY);
                float az = grid_az.getValue(node.IndexX,node.IndexY);
                float mag = grid_mag.getValue(node.IndexX,node.IndexY);
                // The angle goes to Math.cos, which works in radians; doubling it makes directions
                // half a turn apart give the same term.
                float angle = (float)Math.cos(2.0*(az - m_temp_axis_grid.PathAzimuth));
                // Magnitude is a percentage: mag 5 along the anisotropy azimuth raises v by 5
                // percent, and at a right angle lowers it by 5 percent.
                v*=1 + 0.01f*mag*angle;
                // Example: segment length 50 at velocity 2000 gives 25 for an inner node.
                float dt = 1000*(float)(m_temp_axis_grid.PathSegmentLength/v);
                // The end nodes sit on the source and receiver, so each stands for half a segment.
                if( n == 0  || n == m_temp_axis_grid.PathNodeCount-1 )
                    dt*= 0.5f;
                t+=dt;
            }
            
            return t;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    /**
     * Same trapezoid sum as grid_time_anisotropy but using only the Velocity grid.
     * grid_velocity_update relies on the path nodes this call leaves in m_temp_axis_grid.
     */
    public float grid_time_noanisotropy( int branch, double sx, double sy, double rx, double ry) throws Exception
    {
        try
        {
            m_temp_axis_grid.prep_path_nodes(sx, sy, rx, ry);
            AxisGrid grid_v = grid(branch,"Velocity");

            float t = 0;
            
            for( int n=0 ; n<m_temp_axis_grid.PathNodeCount ; n++ )
            {
                AxisGrid_PathNode node = m_temp_axis_grid.PathNodeList.get(n);
                float v = grid_v.getValue(node.IndexX, node.IndexY);
                float dt = 1000*(float)(m_temp_axis_grid.PathSegmentLength/v);
                if( n == 0  || n == m_temp_axis_grid.PathNodeCount-1 )
                    dt*= 0.5f;
                t+=dt;
            }
            
            return t;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    /**
     * Writes the cached or newly created grid to its file under the Grids folder.
     */
    public void grid_save(int branch, String attribute) throws Exception
    {
        try
        {
            grid(branch,attribute).save(grid_file_name(branch,attribute));
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    /**
     * Checks the cache first and then the file on disk, without loading or creating a grid, which
     * is why is_standard_velocity uses it.
     */
    public boolean grid_exists(int branch, String attribute) throws Exception
    {
        try
        {
            String name = grid_name(branch,attribute);
            if( m_grid_map.containsKey(name) )
                return true;
            
            String file = grid_file_name(branch,attribute);
            return Tools_FileSystem.exists_file(file);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}                    
    }
    /**
     * Returns the cached grid for a branch and attribute. On first use it loads the file, or
     * builds a grid with the project geometry and saves it at once, so the file exists from then
     * on. The same AxisGrid object is returned on every call, so callers share and change one
     * instance.
     */
    public AxisGrid grid(int branch, String attribute) throws Exception
    {
        try
        {
            String name = grid_name(branch,attribute);
            if( ! m_grid_map.containsKey(name) )
            {
                String file = grid_file_name(branch,attribute);
                if( Tools_FileSystem.exists_file(file) )
                {
                    AxisGrid grid = new AxisGrid(file);
                    m_grid_map.put(name,grid);
                }
                else
                {
                    // New grids use the origin, cell size and cell counts fixed in the
                    // constructor, the same geometry as m_temp_axis_grid.
                    AxisGrid grid = new AxisGrid(m_grid_origin_x,m_grid_origin_y,m_analysisGridSize,m_analysisGridSize,m_grid_count_x,m_grid_count_y);
                    grid.save(file);
                    m_grid_map.put(name, grid);
                }
            }

            // Runs compare on the scratch grid with the returned grid on every access, before the
            // grid is handed back.
            m_temp_axis_grid.compare(m_grid_map.get(name));
            return m_grid_map.get(name);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }

    /**
     * Per-branch sums used by recomputeShotDelayTimes and indexed by branch number, so branches 1
     * to 19 fit in these 20 entries.
     */
    protected double[] m_sum1 = new double[20];
    protected double[] m_sum2 = new double[20];
    
    /**
     * Weak reference to the owning project; the methods that call get() on it assume the project
     * is still alive.
     */
    protected WeakReference<RefractionStaticsProject> m_projectRef;
    protected String m_historyFileName;
    protected History m_history;
    
    /**
     * Contents of ProjectDescription.xml, holding grid geometry and the velocity analysis flag.
     */
    protected ParameterTree m_information;
    protected String m_paramFileName;
    public ParameterTree information(){return m_information;}
    /**
     * Writes the parameter tree to ProjectDescription.xml; errors are only logged, so a failed
     * save still returns normally.
     */
    public void saveInformation()
    {
        try{m_information.save(m_paramFileName);}
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    /**
     * Order matters here. The grid geometry must be known before the scratch grid is built, and
     * the branch file must be read before removeUnusedRefractorData and
     * confirmDelayTimeAnisotropyColumnsExist, which both use maxBranch. History is opened last,
     * and setBranchAssignment later relies on it. Errors are logged and rethrown.
     */
    public DelayTimeData( String path, RefractionStaticsProject p ) throws Exception
    {
        try
        {
            m_projectRef = new WeakReference<>(p);
            
            // A missing folder stops construction; the only folders created here are the Grids
            // subfolder.
            if( ! Tools_FileSystem.exists_path(path) )
                throw new Exception("Path does not exist");

            // Cell size defaults to 100, or 300 when the project uses feet; a stored
            // AnalysisGridSize replaces it below.
            m_analysisGridSize = 100.0;
            if( m_projectRef.get().units_feet() ) m_analysisGridSize = 300;
            
            m_path = path;
            m_paramFileName = m_path + "/ProjectDescription.xml";
            m_information = new ParameterTree();            
            // An existing description file keeps its stored geometry, so a changed project extent
            // does not resize grids that already exist.
            if( Tools_FileSystem.exists_file(m_paramFileName) )
                m_information.read(m_paramFileName);
            else
            {
                m_information.double_put("AnalysisGridSize", m_analysisGridSize);
                p.rangeX().print("DelayTimeData consructor");
                // The grid reaches two cells past the project range on each side.
                double minx = p.rangeX().rangeMin() - 2*m_analysisGridSize;
                double maxx = p.rangeX().rangeMax() + 2*m_analysisGridSize;
                // Example: x range 1000 to 5000 with cell 100 gives minx 800 and maxx 5200, so nx
                // is 1 + 44 = 45.
                int nx = 1 + (int)((maxx-minx)/m_analysisGridSize);
                
                double miny = p.rangeY().rangeMin() - 2*m_analysisGridSize;
                double maxy = p.rangeY().rangeMax() + 2*m_analysisGridSize;
                int ny = 1 + (int)((maxy-miny)/m_analysisGridSize);
                m_information.double_put("GridOriginX", minx);
                m_information.double_put("GridOriginY", miny);
                m_information.int_put("GridCountX", nx);
                m_information.int_put("GridCountY", ny);
                
                saveInformation();
            }
            // Values are read back from the tree on both paths, so stored numbers always win over
            // the ones just computed.
            m_analysisGridSize = m_information.double_get("AnalysisGridSize", m_analysisGridSize);
            m_grid_origin_x = m_information.double_get("GridOriginX",0);
            m_grid_origin_y = m_information.double_get("GridOriginY",0);
            m_grid_count_x = m_information.int_get("GridCountX",10);
            m_grid_count_y = m_information.int_get("GridCountY",10);
            // The scratch grid matches the geometry of every branch grid, since grid() builds new
            // grids from the same fields.
            m_temp_axis_grid = new AxisGrid(m_grid_origin_x,m_grid_origin_y,m_analysisGridSize,m_analysisGridSize,m_grid_count_x,m_grid_count_y);
            
            m_grid_path = m_path + "/Grids";
            // Makes sure the Grids folder exists before grid() tries to save a new grid file
            // there.
            Tools_FileSystem.confirmSubDirectoryExists(path, "Grids");
            
            // Defaults to standard analysis when the description has no stored flag.
            m_velocity_analysis_standard=m_information.bool_get("StandardVelocityAnalysis",true);
                          
            m_branchAssignmentData = new BranchAssignment();
            m_branchFileName = m_path + "/Branch.xml";
            // The branch file is read from the project folder each time the object is built.
            m_branchAssignmentData.read(m_branchFileName);
            
            // Drops database columns for branches above the current maxBranch, up to branch 6.
            removeUnusedRefractorData();
            confirmDelayTimeAnisotropyColumnsExist();
            m_historyFileName = m_path + "/History.txt";            
            // History is kept in History.txt in the project folder.
            m_history = new History(m_historyFileName);
        }                        
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    public History getHistory(){return m_history;}
    
    /**
     * Set by the table overload when any weathering velocity was capped; reset at the start of the
     * no-argument forceIncreasingVelocities only.
     */
    public boolean WeatherVelocityModified = false;
    /**
     * The surface velocity can't be larger than 0.8 times the first layer refractor velocity
     * The refractor velocity can't get smaller in subsequent layers
     * 
     * Returns true if something was modified
     */
    public boolean forceIncreasingVelocities()
    {
        try
        {
            WeatherVelocityModified = false;
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();

            boolean mod1 = forceIncreasingVelocities(shotTable);
            boolean mod2 = forceIncreasingVelocities(recTable);
                       
            return mod1 || mod2;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);return false;}
    }
    
    /**
     * Works on one table in memory. It first caps the branch 0 velocity at 0.8 times branch 1,
     * then makes each branch from 2 up at least 1 faster than the one above. Branches go in
     * increasing order, so a value raised for branch b is the one checked against b+1. Pairs with
     * a missing column are skipped. Returns false on error.
     */
    public boolean forceIncreasingVelocities(Table_Abstract table)
    {
        try
        {
            boolean mods = false;
            // Minimum step between neighbouring branch velocities: v1 1800 with v2 1790 makes v2
            // 1801.
            double delta = 1;
            
            int maxBranch = m_branchAssignmentData.maxBranch();
            // No branches means nothing to compare, including the weathering cap.
            if( maxBranch < 1 )
                return mods;

            // weathering vs top branch
            String colName1 = Pecos.getColNameVel(0);
            // Branch 0 is the weathering velocity column and branch 1 is the top refractor.
            String colName2 = Pecos.getColNameVel(1);
            if( table.column_exists(colName2) && table.column_exists(colName1) )
            {
                int index1 = table.column_indexOfColumn(colName1);
                int index2 = table.column_indexOfColumn(colName2);
                for(int row=0 ; row<table.row_count() ; row++ )
                {
                    double v1 = table.getDouble(row, index1);
                    double v2 = table.getDouble(row, index2);

                    if( v1 > 0.8*v2 )
                    {
                        WeatherVelocityModified = true;
                        mods = true;
                        // cap the weathering velocity at 0.8 times the top branch value
                        table.putDouble(row, index1, 0.8*v2);
                    }
                }
            }
            
            // Raised values are written straight back, so a fix in one branch can push the next
            // branch up in turn.
            for( int b =2 ; b<=maxBranch ; b++ )
            {
                colName1 = Pecos.getColNameVel(b-1);
                colName2 = Pecos.getColNameVel(b);
                if( table.column_exists(colName2) && table.column_exists(colName1) )
                {
                    int index1 = table.column_indexOfColumn(colName1);
                    int index2 = table.column_indexOfColumn(colName2);
                    for(int row=0 ; row<table.row_count() ; row++ )
                    {
                        double v1 = table.getDouble(row, index1);
                        double v2 = table.getDouble(row, index2);

                        // Example: v1 2500 and v2 2500.5 give 2501, since 2500.5 is below 2500 +
                        // 1.
                        if( v2 < v1 + delta )
                        {
                            mods = true;
                            table.putDouble(row, index2, v1 + delta);
                        }
                    }
                }
            }
            
            return mods;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);return false;}
    }
    
    /**
     * The delay time of each branch must exceed the delay time of the branch above it
     * 
     * Returns true if something was modified
     */
    public boolean forceIncreasingDelayTimes()
    {
        try
        {
            Table_Abstract shotTable = RefractionStaticsProject.singleton().shotTable();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();

            boolean mod1 = forceIncreasingDelayTimes(shotTable);
            boolean mod2 = forceIncreasingDelayTimes(recTable);
                       
            return mod1 || mod2;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);return false;}
    }
    /**
     * Same ordering rule as forceIncreasingVelocities applied to delay-time columns from branch 2
     * up, with a 0.1 margin; branch 0 is not checked. Returns false on error.
     */
    public boolean forceIncreasingDelayTimes(Table_Abstract table)
    {
        try
        {
            boolean mods = false;
            // Example: branch 1 delay 12.0 and branch 2 delay 12.05 make branch 2 12.1.
            double delta = 0.1;
            
            int maxBranch = m_branchAssignmentData.maxBranch();
            
            for( int b =2 ; b<=maxBranch ; b++ )
            {
                String colName1 = Pecos.getColNameDT(b-1);
                String colName2 = Pecos.getColNameDT(b);
                if( table.column_exists(colName2) && table.column_exists(colName1) )
                {
                    int index1 = table.column_indexOfColumn(colName1);
                    int index2 = table.column_indexOfColumn(colName2);
                    for(int row=0 ; row<table.row_count() ; row++ )
                    {
                        double v1 = table.getDouble(row, index1);
                        double v2 = table.getDouble(row, index2);

                        if( v2 < v1 + delta )
                        {
                            mods = true;
                            table.putDouble(row, index2, v1 + delta);
                        }
                    }
                }
            }
            
            return mods;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);return false;}
    }
    public void recomputeShotDelayTimes(Ensemble ensemble)
    {
        try
        {
        	// Without the FBP_User pick entry there is nothing to measure, and the shot headers
        	// are left as they are.
        	if( ! ensemble.dictionary().containsEntry("Trace", "FBP_User") )
        		return;
        	
            int indexPick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
            
            // Uphole and water bottom corrections are computed into the ensemble headers here so
            // their entry indices exist before they are read below.
            UpholeCorrection.singleton().compute(ensemble);
            int indexUpholeCorr = ensemble.dictionary().getEntryIndex("Shot", "UpholeCorrection");
    
            WaterBottomCorrection.singleton().compute(ensemble);
            int indexWbCorr = ensemble.dictionary().getEntryIndex("Trace", "WaterBottomCorrection");
            
            // m_sum2 starts at 1e-50 so a branch with no traces averages to 0 instead of dividing
            // by zero.
            int maxBranch = branchAssignment().maxBranch();
            for( int b=1 ; b<=maxBranch ; b++ )
            {
                m_sum1[b]=0;
                m_sum2[b]=1e-50;   
            }
            
            // Writes each trace's branch into the Branch_DelayTime entry read below.
            branchAssignment().assignBranch(ensemble,"Branch_DelayTime");
            ensemble.prepDelayTimeAnalysisIndices();
            
            int headerIndex_BranchUser = ensemble.dictionary().getEntryIndex("Trace","Branch_DelayTime");
            int headerIndex_Offset = ensemble.dictionary().getEntryIndex("Trace","Offset");
            
            for( int k=0 ; k<ensemble.traceCount() ; k++ )
            {
                Column_Abstract header = ensemble.trace(k).header();
                int branch = header.getInt(headerIndex_BranchUser);
                if( branch >= 1 )
                {
                    float offset = (float)header.getDouble(headerIndex_Offset);

                    float recVel = (float)header.getDouble(ensemble.HeaderIndex_RecVel[branch]);
                    float shotVel = (float)header.getDouble(ensemble.HeaderIndex_ShotVel[branch]);
                    // Straight-ray time over the mean of receiver and shot velocities: offset 200
                    // with both velocities 2000 gives 100.
                    float tt = 1000f*offset/(0.5f*(recVel + shotVel));
                    double recDT = header.getDouble(ensemble.HeaderIndex_RecDT[branch]);
                    double upholeCorrection = header.getDouble(indexUpholeCorr);
                    double wbCorrection = header.getDouble(indexWbCorr);
                    double pick = header.getDouble(indexPick);

                    // Whatever is left of the pick after corrections, travel time and the receiver
                    // delay belongs to the shot. Example: pick 120, uphole 2, water bottom 0, tt
                    // 100 and recDT 8 give 14.
                    double shotDT = pick + upholeCorrection + wbCorrection - tt - recDT;
                    
                    // Negative shot delays are counted as 0 rather than left out, so they still
                    // add to the trace count.
                    m_sum1[branch]+=Math.max(shotDT,0);
                    m_sum2[branch]++;
                }
            }
            
            // Writes each branch's mean shot delay into every trace of the ensemble, whichever
            // branch the trace was assigned.
            for( int branch=1 ; branch<=maxBranch ; branch++ )
            {
                double dt = m_sum1[branch]/m_sum2[branch];
                int index = ensemble.HeaderIndex_ShotDT[branch];
                for( int k=0 ; k<ensemble.traceCount() ; k++ )
                {
                    Column_Abstract header = ensemble.trace(k).header();
                    double shotDT=header.getDouble(index);
                    header.putDouble(index,dt);
                }
            }
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    public double getAnalysisGridBinSize()
    {
        return m_analysisGridSize;
    }

    /**
     * Adds a TravelTime<branch> entry per branch and fills it for every trace and every branch,
     * not only the trace's own branch. Gridded mode integrates the anisotropic velocity grids
     * along the path, and standard mode divides offset by the mean of shot and receiver velocity.
     * Errors are logged and leave later branches unfilled.
     */
    public void computeRefractorTravelTimes( Ensemble ensemble )
    {
        try
        {
            ensemble.prepDelayTimeAnalysisIndices();

            // Uses the project singleton's DelayTimeData for the mode and grids, which need not be
            // this instance.
            DelayTimeData dtd = RefractionStaticsProject.singleton().getDelayTimeData();
            boolean use_gridded = dtd.is_gridded_velocity();
            
            if( use_gridded )
            {
                for( int branch=1 ; branch<=branchAssignment().maxBranch() ; branch++ )
                {
                    String colName = "TravelTime" + Integer.toString(branch);
                    int headerIndexTT = ensemble.dictionary().addEntry("Trace", colName, DataType.Double);

                    for( int k=0 ; k<ensemble.traceCount() ; k++ )
                    {
                        Column_Abstract header = ensemble.trace(k).header();
                        double sx = header.getDouble(ensemble.HeaderIndex_ShotX);
                        double sy = header.getDouble(ensemble.HeaderIndex_ShotY);
                        double rx = header.getDouble(ensemble.HeaderIndex_RecX);
                        double ry = header.getDouble(ensemble.HeaderIndex_RecY);

                        // Each call reloads the path nodes on the scratch grid of that
                        // DelayTimeData.
                        float tt = dtd.grid_time_anisotropy(branch,sx,sy,rx,ry);
                        header.putFloat(headerIndexTT,tt);
                    }
                }
            }
            else
            {            
                int headerIndex_Offset = ensemble.dictionary().getEntryIndex("Trace","Offset");

                for( int branch=1 ; branch<=branchAssignment().maxBranch() ; branch++ )
                {
                    String colName = "TravelTime" + Integer.toString(branch);
                    int headerIndexTT = ensemble.dictionary().addEntry("Trace", colName, DataType.Double);

                    for( int k=0 ; k<ensemble.traceCount() ; k++ )
                    {
                        Column_Abstract header = ensemble.trace(k).header();
                        float offset = header.getFloat(headerIndex_Offset);
                        float recVel = header.getFloat(ensemble.HeaderIndex_RecVel[branch]);
                        float shotVel = header.getFloat(ensemble.HeaderIndex_ShotVel[branch]);
                        float vel = 0.5f*(recVel+shotVel);
                        // Example: offset 1500 with receiver 2800 and shot 3200 gives velocity
                        // 3000 and travel time 500.
                        float tt = 1000f*offset/vel;
                        header.putFloat(headerIndexTT,tt);
                    }
                }
            }
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    /**
     * Writes FBP_PredDelayTime for each trace. Traces without a branch get -9999. The enabled
     * terms combine as travel time + shot and receiver delay times - uphole - water bottom + shot
     * and receiver anisotropy. An early return happens before the entry is added.
     */
    public void predictPicks( Ensemble ensemble, boolean bDelayTime, boolean bTravelTime, boolean bApplyUphole, boolean bApplyDtAnis, boolean applyWaterBottom) throws Exception
    {
        try
        {
            // Traces are left without a FBP_PredDelayTime entry when there are no branches, no
            // branch 1 or no Branch_DelayTime entry.
            int maxBranch = m_branchAssignmentData.maxBranch();
            if( maxBranch < 1 )
                return;
            
            // -9999 marks that the uphole entry was not looked up; the headerIndex_Corr >= 0 check
            // below relies on it.
            int headerIndex_Corr = -9999;
            if( bApplyUphole )
            {
                UpholeCorrection.singleton().compute(ensemble);
                headerIndex_Corr = ensemble.dictionary().getEntryIndex("Shot","UpholeCorrection");
            }
            
            int headerIndex_WB = -9999;
            if( applyWaterBottom )
            {
                WaterBottomCorrection.singleton().compute(ensemble);
                headerIndex_WB = ensemble.dictionary().getEntryIndex("Trace","WaterBottomCorrection");
            }

            // The corrections above are computed even when this returns early.
            if( ! m_branchAssignmentData.hasBranch(1) )
                return;

            // Confirm we have azimuth and offset
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            
            if( !ensemble.dictionary().containsEntry("Trace","Branch_DelayTime") )
                return;

            int headerIndex_BranchUser = ensemble.dictionary().getEntryIndex("Trace","Branch_DelayTime");
            int headerIndex_Offset = ensemble.dictionary().getEntryIndex("Trace","Offset");
            int headerIndex_Azimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");
            // Added only after every early exit has passed.
            int headerIndex_PredPick = ensemble.dictionary().addEntry("Trace", "FBP_PredDelayTime", DataType.Float);

            ensemble.prepDelayTimeAnalysisIndices();

            for( int n=0 ; n<ensemble.traceCount() ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);
                trace.ShiftsOK = false;

                Column_Abstract header = trace.header();
                
                // Every trace first gets -9999, so traces without a branch keep that value.
                header.putFloat(headerIndex_PredPick, -9999.0f);
                
                int branch = header.getInt(headerIndex_BranchUser);
                float off = header.getFloat(headerIndex_Offset);
                float azimuth = header.getFloat(headerIndex_Azimuth);
                
                if( branch >= 1 )
                {
                    float predictedPick = 0;
                    
                    float corr = 0;
                    if( headerIndex_Corr >= 0 )
                        corr = header.getFloat(headerIndex_Corr);
                    
                    int indexTT = ensemble.HeaderIndex_TravelTime[branch];
                    float travelTime = header.getFloat(indexTT);
                    
                    float shotDT = header.getFloat(ensemble.HeaderIndex_ShotDT[branch]);
                    float recDT = header.getFloat(ensemble.HeaderIndex_RecDT[branch]);

                    float shotAnisAz = header.getFloat(ensemble.HeaderIndex_ShotDTAnisAz[branch]);
                    float shotAnisMag =  header.getFloat(ensemble.HeaderIndex_ShotDTAnisMag[branch]);
                    // Anisotropy term: with the azimuth equal to the anisotropy azimuth it is the
                    // full magnitude, and a difference of a quarter pi radians gives zero.
                    float shotAnis = shotAnisMag*(float)Math.cos(2*(azimuth-shotAnisAz));

                    float recAnisAz =  header.getFloat(ensemble.HeaderIndex_RecDTAnisAz[branch]);
                    float recAnisMag =  header.getFloat(ensemble.HeaderIndex_RecDTAnisMag[branch]);
                    float recAnis = recAnisMag*(float)Math.cos(2*(azimuth-recAnisAz));
                    
                    if( applyWaterBottom )
                    {
                        float wbcorr = header.getFloat(headerIndex_WB);
                        predictedPick -= wbcorr;
                    }
                    
                    if( bApplyUphole )
                        predictedPick -= corr;
                        
                    if( bTravelTime )
                        predictedPick += travelTime;

                    if( bDelayTime )
                        predictedPick += shotDT + recDT;
                    
                    if( bApplyDtAnis )                    
                        predictedPick += shotAnis + recAnis;
                    
                    header.putFloat(headerIndex_PredPick, predictedPick);
                }
            }            
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    
    /**
     * Same as the full overload with the water bottom shift turned on.
     */
    public void applyShifts( Ensemble ensemble, boolean bDelayTime, boolean bTravelTime, boolean bApplyUphole, boolean bApplyDtAnis ) throws Exception
    {
        applyShifts(ensemble, bDelayTime, bTravelTime, bApplyUphole, bApplyDtAnis, true);
    }
    
    /**
     * Shifts each trace's first sample coordinate by the chosen statics. Traces with a branch use
     * their own header values and record them on the trace. Traces before the first or after the
     * last such trace copy the nearest one, and gaps between them get a linear blend. Also writes
     * pick minus predicted time to DelayTimeError. A single branch goes to
     * applyShifts_SingleBranch instead.
     */
    public void applyShifts( Ensemble ensemble, boolean bDelayTime, boolean bTravelTime, boolean bApplyUphole, boolean bApplyDtAnis, boolean applyWaterBottom ) throws Exception
    {
        try
        {
            int maxBranch = m_branchAssignmentData.maxBranch();
            if( maxBranch < 1 )
                return;
            
            // With one branch, every trace is treated as branch 1, so the Branch_DelayTime values
            // are not read.
            if( maxBranch == 1 )
            {
                applyShifts_SingleBranch(ensemble, bDelayTime, bTravelTime, bApplyUphole, bApplyDtAnis, applyWaterBottom);
                return;
            }
                
            int headerIndex_Corr = -9999;
            if( bApplyUphole )
            {
                UpholeCorrection.singleton().compute(ensemble);
                headerIndex_Corr = ensemble.dictionary().getEntryIndex("Shot","UpholeCorrection");
            }
            
            int headerIndex_WB = -9999;
            if( applyWaterBottom )
            {
                WaterBottomCorrection.singleton().compute(ensemble);
                headerIndex_WB = ensemble.dictionary().getEntryIndex("Trace","WaterBottomCorrection");
            }

            if( ! m_branchAssignmentData.hasBranch(1) )
                return;

            // Confirm we have azimuth and offset
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            
            if( !ensemble.dictionary().containsEntry("Trace","Branch_DelayTime") )
                return;

            int headerIndex_BranchUser = ensemble.dictionary().getEntryIndex("Trace","Branch_DelayTime");
            int headerIndex_Offset = ensemble.dictionary().getEntryIndex("Trace","Offset");
            int headerIndex_Azimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");
            int headerIndex_Pick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
            int headerIndex_ErrorDT = ensemble.dictionary().addEntry("Trace", "DelayTimeError", DataType.Float);

            ensemble.prepDelayTimeAnalysisIndices();
            
            // firstValid stays at MAX_VALUE while no trace has a branch, which makes the check
            // firstValid > lastValid true below.
            int firstValid = Integer.MAX_VALUE;
            int lastValid = 0;
            for( int n=0 ; n<ensemble.traceCount() ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);
                trace.ShiftsOK = false;

                Column_Abstract header = trace.header();
                header.putFloat(headerIndex_ErrorDT, 0.0f);
                
                int branch = header.getInt(headerIndex_BranchUser);
                float off = header.getFloat(headerIndex_Offset);
                float azimuth = header.getFloat(headerIndex_Azimuth);
                
                if( branch >= 1 )
                {
                    // ShiftsOK marks traces whose Shift fields were set here; the interpolation
                    // below uses only these.
                    trace.ShiftsOK = true;

                    firstValid = Math.min(n, firstValid);
                    lastValid = n;
                    
                    float pick = header.getFloat(headerIndex_Pick);
                    float totalCorr=0;
                    
                    float corr = 0;
                    if( headerIndex_Corr >= 0 )
                        corr = header.getFloat(headerIndex_Corr);
                    
                    int indexTT = ensemble.HeaderIndex_TravelTime[branch];
                    float travelTime = header.getFloat(indexTT);
                    
                    float shotDT = header.getFloat(ensemble.HeaderIndex_ShotDT[branch]);
                    float recDT = header.getFloat(ensemble.HeaderIndex_RecDT[branch]);

                    float shotAnisAz = header.getFloat(ensemble.HeaderIndex_ShotDTAnisAz[branch]);
                    float shotAnisMag =  header.getFloat(ensemble.HeaderIndex_ShotDTAnisMag[branch]);
                    float shotAnis = shotAnisMag*(float)Math.cos(2*(azimuth-shotAnisAz));

                    float recAnisAz =  header.getFloat(ensemble.HeaderIndex_RecDTAnisAz[branch]);
                    float recAnisMag =  header.getFloat(ensemble.HeaderIndex_RecDTAnisMag[branch]);
                    float recAnis = recAnisMag*(float)Math.cos(2*(azimuth-recAnisAz));

                    // The misfit uses every term, including anisotropy, whatever the flags, and
                    // leaves out water bottom.
                    totalCorr=(travelTime + recDT + shotDT + recAnis + shotAnis) - corr;
                    
                    // Water bottom and uphole move the data by +value, while travel time, delay
                    // and anisotropy move it by -value, the same signs as predictPicks.
                    if( applyWaterBottom )
                    {
                        float wbcorr = header.getFloat(headerIndex_WB);
                        trace.data().addShiftToFirstSampleCoord(wbcorr);
                    }
                    
                    if( bApplyUphole )
                    {
                        trace.ShiftUpholeCorrection = corr;
                        trace.data().addShiftToFirstSampleCoord(corr);
                    }
                        
                    if( bTravelTime )
                    {
                        trace.ShiftTT = travelTime;
                        trace.data().addShiftToFirstSampleCoord(-trace.ShiftTT);
                        // Stores the apparent velocity for unbranched traces, for example offset
                        // 1500 over time 500 gives 3000.
                        trace.ShiftVel = 1000f*off/trace.ShiftTT;
                    }

                    if( bDelayTime )
                    {
                        trace.ShiftDT = shotDT + recDT;
                        trace.data().addShiftToFirstSampleCoord(-trace.ShiftDT);
                    }
                    
                    if( bApplyDtAnis )
                    {
                        trace.data().addShiftToFirstSampleCoord(-shotAnis);
                        trace.data().addShiftToFirstSampleCoord(-recAnis);
                    }
                    
                   
                    // Misfits of 400 or more keep the 0 written above.
                    float error = pick - totalCorr;
                    if( Math.abs(error) < 400 )
                        header.putFloat(headerIndex_ErrorDT,error);
                }
                
            }

            // No trace had a branch, so nothing is shifted beyond the loop above.
            if( firstValid > lastValid )
                return;
            
            // Apply statics to traces before the first valid trace
            EnsembleTrace vt = ensemble.trace(firstValid);
            // Traces before the first branched one take its uphole and delay shifts, and a travel
            // time from their own offset at its velocity. They get no water bottom or anisotropy
            // shift.
            for( int n=0 ; n<firstValid ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);
    
                if( bApplyUphole )
                    trace.data().addShiftToFirstSampleCoord(vt.ShiftUpholeCorrection);
                
                if( bTravelTime )
                {
                    float off = trace.header().getFloat(headerIndex_Offset);
                    // Example: offset 600 at ShiftVel 3000 gives 200.
                    float tt = 1000*off/vt.ShiftVel;
                    trace.data().addShiftToFirstSampleCoord(-tt);
                }
                
                if( bDelayTime )
                    trace.data().addShiftToFirstSampleCoord(-vt.ShiftDT);
            }
            
            // Apply statics to traces after the last valid trace
            vt = ensemble.trace(lastValid);
            // Same copy for traces after the last branched trace, using that trace's values.
            for( int n=lastValid+1 ; n<ensemble.traceCount() ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);

                if( bApplyUphole )
                    trace.data().addShiftToFirstSampleCoord(vt.ShiftUpholeCorrection);
                
                if( bTravelTime )
                {
                    float off = trace.header().getFloat(headerIndex_Offset);
                    float tt = 1000*off/vt.ShiftVel;
                    trace.data().addShiftToFirstSampleCoord(-tt);
                }
                
                if( bDelayTime )
                    trace.data().addShiftToFirstSampleCoord(-vt.ShiftDT);
            }

            // interpolate shifts for traces without a branch between valid traces
            for( int n=firstValid+1 ; n<lastValid ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);
                if( ! trace.ShiftsOK )
                {
                    // The walk down always stops, because firstValid lies below n and is marked
                    // ShiftsOK.
                    int lowerIndex = n-1;
                    EnsembleTrace vt1 = ensemble.trace(lowerIndex);
                    while( ! vt1.ShiftsOK )
                    {
                        lowerIndex--;
                        vt1 = ensemble.trace(lowerIndex);
                    }

                    // The walk up always stops, because lastValid lies above n and is marked
                    // ShiftsOK.
                    int upperIndex = n+1;
                    EnsembleTrace vt2 = ensemble.trace(upperIndex);
                    while( ! vt2.ShiftsOK )
                    {
                        upperIndex++;
                        vt2 = ensemble.trace(upperIndex);
                    }
                    
                    // Example: valid traces at 4 and 8 and n 5 give w2 0.25 and w1 0.75, so the
                    // lower trace counts three times as much.
                    float w2 = (float)(n-lowerIndex)/(float)(upperIndex-lowerIndex);
                    float w1 = 1-w2;
                    
                    if( bTravelTime )
                    {
                        float vel1 = vt1.ShiftVel;
                        float vel2 = vt2.ShiftVel;
                        float vel = w1*vel1 + w2*vel2;
                        float off = trace.header().getFloat(headerIndex_Offset);
                        float tt = 1000*off/vel;
                        trace.data().addShiftToFirstSampleCoord(-tt);
                    }
                    
                    if( bApplyUphole )
                    {
                        float dt = w1*vt1.ShiftUpholeCorrection + w2*vt2.ShiftUpholeCorrection;
                        trace.data().addShiftToFirstSampleCoord(dt);
                    }
                    
                    if( bDelayTime )
                    {
                        float dt = w1*vt1.ShiftDT + w2*vt2.ShiftDT;
                        trace.data().addShiftToFirstSampleCoord(-dt);
                    }
                }
            }
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    
    /**
     * Same shifts and misfit as applyShifts, but every trace is taken as branch 1 and marked
     * valid. No copy or blend step is needed because every trace has its own values. Still returns
     * early without branch 1 or without a Branch_DelayTime entry.
     */
    protected void applyShifts_SingleBranch( Ensemble ensemble, boolean bDelayTime, boolean bTravelTime, boolean bApplyUphole, boolean bApplyDtAnis, boolean applyWaterBottom) throws Exception
    {
        try
        {
            int maxBranch = 1;
                
            int headerIndex_Corr = -9999;
            if( bApplyUphole )
            {
                UpholeCorrection.singleton().compute(ensemble);
                headerIndex_Corr = ensemble.dictionary().getEntryIndex("Shot","UpholeCorrection");
            }
            
            int headerIndex_WB = -9999;
            if( applyWaterBottom )
            {
                WaterBottomCorrection.singleton().compute(ensemble);
                headerIndex_WB = ensemble.dictionary().getEntryIndex("Trace","WaterBottomCorrection");
            }

            if( ! m_branchAssignmentData.hasBranch(1) )
                return;

            // Confirm we have azimuth and offset
            Tools_Ensemble.computeAzimuthAndOffset(ensemble);
            
            if( !ensemble.dictionary().containsEntry("Trace","Branch_DelayTime") )
                return;

            int headerIndex_BranchUser = ensemble.dictionary().getEntryIndex("Trace","Branch_DelayTime");
            int headerIndex_Offset = ensemble.dictionary().getEntryIndex("Trace","Offset");
            int headerIndex_Azimuth = ensemble.dictionary().getEntryIndex("Trace", "Azimuth");
            int headerIndex_Pick = ensemble.dictionary().getEntryIndex("Trace", "FBP_User");
            int headerIndex_ErrorDT = ensemble.dictionary().addEntry("Trace", "DelayTimeError", DataType.Float);

            ensemble.prepDelayTimeAnalysisIndices();
            
            int firstValid = Integer.MAX_VALUE;
            int lastValid = 0;
            for( int n=0 ; n<ensemble.traceCount() ; n++ )
            {
                EnsembleTrace trace = ensemble.trace(n);
                trace.ShiftsOK = false;

                Column_Abstract header = trace.header();
                header.putFloat(headerIndex_ErrorDT, 0.0f);
                
                // Fixed to 1, so the branch check below always passes.
                int branch = 1;
                float off = header.getFloat(headerIndex_Offset);
                float azimuth = header.getFloat(headerIndex_Azimuth);

                if( branch >= 1 )
                {
                    trace.ShiftsOK = true;

                    firstValid = Math.min(n, firstValid);
                    lastValid = n;

                    float pick = header.getFloat(headerIndex_Pick);
                    float totalCorr=0;
                    
                    float corr = 0;
                    if( headerIndex_Corr >= 0 )
                        corr = header.getFloat(headerIndex_Corr);
                    
                    int indexTT = ensemble.HeaderIndex_TravelTime[branch];
                    float travelTime = header.getFloat(indexTT);
                    
                    float shotDT = header.getFloat(ensemble.HeaderIndex_ShotDT[branch]);
                    float recDT = header.getFloat(ensemble.HeaderIndex_RecDT[branch]);

                    float shotAnisAz = header.getFloat(ensemble.HeaderIndex_ShotDTAnisAz[branch]);
                    float shotAnisMag =  header.getFloat(ensemble.HeaderIndex_ShotDTAnisMag[branch]);
                    float shotAnis = shotAnisMag*(float)Math.cos(2*(azimuth-shotAnisAz));

                    float recAnisAz =  header.getFloat(ensemble.HeaderIndex_RecDTAnisAz[branch]);
                    float recAnisMag =  header.getFloat(ensemble.HeaderIndex_RecDTAnisMag[branch]);
                    float recAnis = recAnisMag*(float)Math.cos(2*(azimuth-recAnisAz));

                    totalCorr=(travelTime + recDT + shotDT + recAnis + shotAnis) - corr;
                    
                    if( applyWaterBottom )
                    {
                        float wbcorr = header.getFloat(headerIndex_WB);
                        trace.data().addShiftToFirstSampleCoord(wbcorr);
                    }
                    
                    if( bApplyUphole )
                    {
                        trace.ShiftUpholeCorrection = corr;
                        trace.data().addShiftToFirstSampleCoord(corr);
                    }
                        
                    if( bTravelTime )
                    {
                        trace.ShiftTT = travelTime;
                        trace.data().addShiftToFirstSampleCoord(-trace.ShiftTT);
                        trace.ShiftVel = 1000f*off/trace.ShiftTT;
                    }

                    if( bDelayTime )
                    {
                        trace.ShiftDT = shotDT + recDT;
                        trace.data().addShiftToFirstSampleCoord(-trace.ShiftDT);
                    }
                    
                    if( bApplyDtAnis )
                    {
                        trace.data().addShiftToFirstSampleCoord(-shotAnis);
                        trace.data().addShiftToFirstSampleCoord(-recAnis);
                    }
                    
                   
                    float error = pick - totalCorr;
                    if( Math.abs(error) < 400 )
                        header.putFloat(headerIndex_ErrorDT,error);
                }
                
            }

        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }    
    
    public String path()
    {
        return m_path;
    }
    
    
    /**
     * Fills DT and velocity columns of one branch from BranchAssignment's interpolation at each
     * row's Easting and Northing, then adds the four columns to the geometry database. Count and
     * error start at 0. The probe at (0,0) decides whether the branch is filled at all, and a
     * false result leaves the table and the database as they were.
     */
    public void interpolateTable( Table_Abstract table, int branch )
    {
        try
        {
            if( ! m_branchAssignmentData.interpolateBranchAtLocation(branch, 0, 0) )
                return;
            
            String colNameError = Pecos.getColNameError(branch);
            String colNameCount = Pecos.getColNameCount(branch);
            String colNameDT = Pecos.getColNameDT(branch);
            String colNameVel = Pecos.getColNameVel(branch);

            // Appending the columns here gives the row loop its indices.
            int indexDT = table.column_append(colNameDT, DataType.Double);
            int indexVel = table.column_append(colNameVel, DataType.Double);
            int indexCount = table.column_append(colNameCount, DataType.Double);
            int indexError = table.column_append(colNameError, DataType.Double);

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            for( int row=0 ; row<table.row_count() ; row++)
            {
                double x = table.getDouble(row, indexX);
                double y = table.getDouble(row, indexY);
                // Each call sets InterpolatedDt and InterpolatedVel, which the next two lines
                // read.
                m_branchAssignmentData.interpolateBranchAtLocation(branch, x, y);
                table.putDouble(row, indexDT, m_branchAssignmentData.InterpolatedDt);
                table.putDouble(row, indexVel, m_branchAssignmentData.InterpolatedVel);
                table.putDouble(row, indexCount, 0.0);
                table.putDouble(row, indexError, 0.0);
            }
            
            // Only DT and velocity contents are copied; error and count are set by the UPDATE
            // statements below.
            IDatabaseConnection db = m_projectRef.get().geometryDatabase();

            db.addColumn(table.name(), colNameDT, DataType.Double);
            db.addColumn(table.name(), colNameVel,DataType.Double);
            
            db.addColumn(table.name(), colNameError, DataType.Double);
            db.addColumn(table.name(), colNameCount, DataType.Double);

            db.writeColumnContentsToDatabase(table,colNameDT);
            db.writeColumnContentsToDatabase(table,colNameVel);

            // Example: table Shot and error column name E1 give UPDATE Shot SET E1 = 0.0.
            String sql = String.format("UPDATE %s SET %s = 0.0", table.name(), colNameError );
            db.executeUpdateStatement(sql);
            sql = String.format("UPDATE %s SET %s = 0.0", table.name(), colNameCount);
            db.executeUpdateStatement(sql);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    /**
     * Interpolates only those branches where either table lacks its DT or velocity column, then
     * always reloads project data.
     */
    public void interpolateFromBranch_IfNeeded()
    {
        try
        {
            int maxbranch = m_branchAssignmentData.maxBranch();
            Table_Abstract recTable = m_projectRef.get().receiverTable();
            Table_Abstract shotTable = m_projectRef.get().shotTable();
            for( int branch=1 ; branch<=maxbranch ; branch++ )
            {
                String colNameDT = Pecos.getColNameDT(branch);
                String colNameVel= Pecos.getColNameVel(branch);
                // Both tables are rebuilt together even when only one of them lacks a column.
                if( !recTable.column_exists(colNameDT) || !recTable.column_exists(colNameVel) || !shotTable.column_exists(colNameDT) || !shotTable.column_exists(colNameVel))
                {
                    interpolateTable(recTable, branch);
                    interpolateTable(shotTable, branch);
                }
            }            
            
            m_projectRef.get().reloadAllData();
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }

    /**
     * Drops every refractor column for branches 1 to 6 first, then rebuilds both tables for each
     * current branch and reloads.
     */
    public void interpolateFromBranch()
    {
        try
        {
            // This also reloads project data before the tables are fetched below.
            removeAllRefractorData();
            int maxbranch = m_branchAssignmentData.maxBranch();
            Table_Abstract recTable = m_projectRef.get().receiverTable();
            Table_Abstract shotTable = m_projectRef.get().shotTable();
            for( int branch=1 ; branch<=maxbranch ; branch++ )
            {
                interpolateTable(recTable, branch);
                interpolateTable(shotTable, branch);
            }            
            
            m_projectRef.get().reloadAllData();
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }    

    /**
     * Makes sure both shot and receiver tables have the anisotropy azimuth and magnitude columns
     * for branches 1 to maxBranch, with 0 as the starting value.
     */
    public void confirmDelayTimeAnisotropyColumnsExist()
    {
        try
        {
            int maxbranch = m_branchAssignmentData.maxBranch();
            IDatabaseConnection db = m_projectRef.get().geometryDatabase();
            for( int b=1 ; b<=maxbranch ; b++ )
            {
                String colNameAz = Pecos.getColNameDtAnisAz(b);
                String colNameMag = Pecos.getColNameDtAnisMag(b);

                m_projectRef.get().confirmReceiverColumn_Double(colNameMag,0);
                m_projectRef.get().confirmReceiverColumn_Double(colNameAz,0);
                m_projectRef.get().confirmShotColumn_Double(colNameMag,0);
                m_projectRef.get().confirmShotColumn_Double(colNameAz,0);
            }
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    /**
     * Resets anisotropy azimuth and magnitude to 0 for every branch in both tables and writes the
     * columns to the database.
     */
    public void clearDelayTimeAnisotropy()
    {
        try
        {
            // Runs first so the column index lookups below find existing columns.
            confirmDelayTimeAnisotropyColumnsExist();
            
            int maxbranch = m_branchAssignmentData.maxBranch();
            IDatabaseConnection db = m_projectRef.get().geometryDatabase();
            Table_Abstract shotTable = m_projectRef.get().shotTable();
            Table_Abstract recTable = m_projectRef.get().receiverTable();
            for( int b=1 ; b<=maxbranch ; b++ )
            {
                String colNameAz = Pecos.getColNameDtAnisAz(b);
                String colNameMag = Pecos.getColNameDtAnisMag(b);

                int index = shotTable.column_indexOfColumn(colNameMag);
                shotTable.column_setToValue(index,0);
                index = shotTable.column_indexOfColumn(colNameAz);
                shotTable.column_setToValue(index,0);
                
                index = recTable.column_indexOfColumn(colNameMag);
                recTable.column_setToValue(index,0);
                index = recTable.column_indexOfColumn(colNameAz);
                recTable.column_setToValue(index,0);
        
                db.writeColumnContentsToDatabase(recTable,colNameAz);
                db.writeColumnContentsToDatabase(recTable,colNameMag);
                db.writeColumnContentsToDatabase(shotTable,colNameAz);
                db.writeColumnContentsToDatabase(shotTable,colNameMag);                
            }
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}        
    }
    
    /**
     * Removes refractor columns for all branches from 1 to 6, and the max-offset columns from
     * branch 0.
     */
    public void removeAllRefractorData()
    {
        try
        {
            removeRefractorData(1);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    /**
     * Removes refractor columns above maxBranch; for maxBranch 6 the data loop does not run.
     */
    public void removeUnusedRefractorData()
    {
        try
        {
            int maxbranch = m_branchAssignmentData.maxBranch();
            removeRefractorData(maxbranch+1);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    /**
     * Drops the DT, velocity, error, count, elevation and anisotropy columns for branches
     * firstBranch to 6 in both the Shot and Receiver database tables, then reloads project data. 6
     * is the fixed upper branch here, whatever maxBranch is.
     */
    public void removeRefractorData( int firstBranch)
    {
        try
        {
            int maxbranch = m_branchAssignmentData.maxBranch();
            IDatabaseConnection db = m_projectRef.get().geometryDatabase();
            for( int branch=firstBranch ; branch<=6 ; branch++ )
            {
                String colNameDT = Pecos.getColNameDT(branch);
                String colNameVel = Pecos.getColNameVel(branch);
                String colNameError = Pecos.getColNameError(branch);
                String colNameCount = Pecos.getColNameCount(branch);
                String colNameElev = Pecos.getColNameElev(branch);
                String colNameDtAz = Pecos.getColNameDtAnisAz(branch);
                String colNameDtMag = Pecos.getColNameDtAnisMag(branch);
                
                db.dropColumn("Shot", colNameDtAz);
                db.dropColumn("Receiver", colNameDtAz);
                db.dropColumn("Shot",colNameDtMag);
                db.dropColumn("Receiver",colNameDtMag);

                db.dropColumn("Shot",colNameElev);
                db.dropColumn("Receiver", colNameElev);

                db.dropColumn("Shot",colNameCount);
                db.dropColumn("Receiver", colNameCount);

                db.dropColumn("Shot",colNameError);
                db.dropColumn("Receiver", colNameError);

                db.dropColumn("Shot",colNameDT);
                db.dropColumn("Receiver",colNameDT);
                
                db.dropColumn("Shot",colNameVel);
                db.dropColumn("Receiver",colNameVel);
            }

            // The max-offset loop starts one branch lower, so firstBranch 1 also drops the branch
            // 0 column; the branch >= 0 check skips -1 when firstBranch is 0.
            for( int branch=firstBranch-1 ; branch<=6 ; branch++ )
            {
            	if( branch >= 0 )
            	{
            		String colNameMaxOff = Pecos.getColNameMaxOff(branch);
            		db.dropColumn("Shot", colNameMaxOff);
            		db.dropColumn("Receiver", colNameMaxOff);
            	}

            }
            
            // Reloads so that in-memory tables match the columns just dropped.
            m_projectRef.get().reloadAllData();
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
    
    public String branchFileName()
    {
        return m_branchFileName;
    }
    
    public BranchAssignment branchAssignment()
    {
        return m_branchAssignmentData;
    }
    
    /**
     * A null assignment is ignored. Otherwise the new assignment is stored, saved to Branch.xml
     * and then given the project history, which the constructor must have opened.
     */
    public void setBranchAssignment( BranchAssignment ba ) throws Exception
    {
        try
        {
            if( ba == null )
                return;
            
            m_branchAssignmentData = ba;
            saveBranchAssignment();
            m_branchAssignmentData.prepHistory(m_history);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    
    /**
     * Writes the current assignment to Branch.xml; errors are logged and rethrown.
     */
    public void saveBranchAssignment() throws Exception
    {
        try
        {
            m_branchAssignmentData.save(m_branchFileName);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);throw ex;}
    }
    
}
