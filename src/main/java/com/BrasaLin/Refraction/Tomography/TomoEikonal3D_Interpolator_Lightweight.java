/*
 * Smooths a 3D slowness grid by blending it with a coarse, gap-filled copy and then averaging it
 * sideways. prepare keeps the fine arrays obtained from a TomoEikonal3D_Lightweight and allocates
 * coarse arrays. Each coarse cell covers a coarseRadius by coarseRadius block of columns at a
 * single z, so prepare must run before smooth. Each smooth call rebuilds the coarse grid with
 * initCoarse, fills undersampled coarse cells with horizontal and averages them with smoothCoarse.
 * It then writes blended values into the fine error and weight arrays and a smoothed slowness back
 * into the fine slowness array. Fine cells take part only where z is at or below m_surfaceGridZ
 * for their column, and every method catches and prints its own exceptions.
 */
package com.BrasaLin.Refraction.Tomography;

public class TomoEikonal3D_Interpolator_Lightweight 
{
    protected int m_numX=0;
    protected int m_numY=0;
    protected int m_numZ=0;

    /**
     * Fine arrays indexed [x][y][z] and obtained in prepare; smooth reads m_slowness and m_count
     * and writes m_slowness, m_error and m_weight in place.
     */
    protected float m_slowness[][][];
    protected float m_weight[][][];
    /**
     * Scratch for smooth: holds the coarse/fine blended slowness of each ground cell, while
     * m_weight holds that cell's blend weight.
     */
    protected float m_error[][][];
    protected float m_count[][][];
    protected float m_surfaceElevation[][];
    /**
     * Per column, the highest z index treated as ground; a fine cell is used only when its z is at
     * or below this value.
     */
    protected float m_surfaceGridZ[][];

    // coarse-scale
    protected float m_slownessCoarse[][][];
    /**
     * Summed fine counts per coarse cell, compared with m_minValidCount to decide whether the
     * coarse slowness is used as is or must be filled.
     */
    protected float m_countCoarse[][][];
    /**
     * Snapshots written by copyToTemp; smoothCoarse also uses m_temp1Coarse as its output buffer.
     */
    protected float m_temp1Coarse[][][];
    protected float m_temp2Coarse[][][];
    /**
     * True for coarse cells that contain no ground fine cell; such cells are never filled,
     * averaged or used as neighbours.
     */
    protected boolean m_inAirCoarse[][][];
    protected int m_coarseRadius;
    protected int m_numValidCoarseX, m_numValidCoarseY;
    /**
     * Coarse cells whose count is below this value are filled by horizontal, and compute needs a
     * weighted neighbour total above it.
     */
    protected float m_minValidCount=10;
    /**
     * Set by smoothCoarse, while m_averageCount is set by smooth; their ratio rescales coarse
     * counts to the fine-count scale.
     */
    protected float m_averageCoarseCount=1;
    protected float m_averageCount=9*1;
    protected int m_totalIterations=1;
    /**
     * Set by smooth; the value 1 selects the steeper downward extrapolation factor in horizontal.
     */
    protected int m_currentIteration=1;
    
    // interpolation-aid
    protected float m_weightH[];
    /**
     * Distance weight tables. m_weightH[h] = 0.5/(0.5+h) for an offset of h coarse cells sideways,
     * and m_weightZ[d] = 0.1/(0.1+d) for a vertical offset d, so one step in z lowers the weight
     * far more than one step sideways.
     */
    protected float m_weightZ[];
    
    public void prepare(TomoEikonal3D_Lightweight tomo, int coarseRadius, int totalIterations)    
    {
        try
        {
            m_totalIterations=totalIterations;
            // Clamped to at least 3, so each coarse cell spans at least a 3 by 3 block of fine
            // columns.
            m_coarseRadius=Math.max(3, coarseRadius);
            
            m_numX=tomo.numX();
            m_numY=tomo.numY();
            m_numZ=tomo.numZ();
            m_surfaceElevation=tomo.surfaceElevation();
            m_surfaceGridZ=tomo.surfaceGridZ();

            m_slowness=tomo.slowness();
            m_weight=tomo.weight();
            m_error=tomo.error();
            m_count=tomo.count();

	    // One more than numX/coarseRadius so a last partial block is covered. With numX 100 and
	    // radius 4 this gives 26 coarse columns; the last one starts at x 100, holds no fine
	    // column and is marked in air by initCoarse.
	    m_numValidCoarseX=1+(m_numX/m_coarseRadius);
	    m_numValidCoarseY=1+(m_numY/m_coarseRadius);

            // coarse-scale
            m_slownessCoarse=new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
            m_countCoarse=new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
            m_temp1Coarse=new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
            m_temp2Coarse=new float[m_numValidCoarseX][m_numValidCoarseY][m_numZ];
            m_inAirCoarse=new boolean[m_numValidCoarseX][m_numValidCoarseY][m_numZ];

            // interpolation-aid
	    int maxH=Math.max(m_numValidCoarseX+1,m_numValidCoarseY+1);
            m_weightH=new float[maxH];
		m_weightZ=new float[m_numZ];
		for (int z=0; z<m_numZ; ++z) {
		 // Example: a z offset of 0 gives 1, an offset of 1 gives about 0.091 and an offset of 2
		 // gives about 0.048.
		 m_weightZ[z]=0.1f/(0.1f+z);
	    }

            for (int h=0; h<maxH; ++h)
            {
                // Example: an offset of 0 gives 1, an offset of 1 gives 0.333 and an offset of 2
                // gives 0.2.
                m_weightH[h]=0.5f/(0.5f+h);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs one smoothing iteration. radiusX sets the horizontal half-width of both the coarse
     * average and the final fine pass, radiusZ sets only the vertical half-width of the coarse
     * average, and fractionCoarse weights the coarse result against the fine one in the blend.
     */
    public void smooth(
        int radiusX,
        int radiusZ,
        float fractionCoarse,
        int currentIteration
        )
    {
        try
        {
            System.out.println("iter "+currentIteration+" of "+m_totalIterations);

            m_currentIteration=currentIteration;

            int x, y, z;
            
            // The coarse steps must run in this order: horizontal reads the counts just built by
            // initCoarse, and smoothCoarse averages the filled values and sets
            // m_averageCoarseCount, which is used below.
            initCoarse();
            
            horizontal();
            
            smoothCoarse(radiusX, radiusZ);
            
            // Mean fine count over every fine cell, whether ground or not.
            double sumCount=0;
            for (x=0; x<m_numX; ++x) {
                for (y=0; y<m_numY; ++y) {
                    for (z=0; z<m_numZ; ++z) {
                        sumCount+=m_count[x][y][z];
                    }
                }
            }
            
            m_averageCount=(float) (sumCount/(m_numX*m_numY*m_numZ));

            // Coarse counts sum a whole block, so they are rescaled to the fine scale. An average
            // fine count of 2 and an average coarse count of 18 give a scalar of 0.111, so a
            // coarse count of 36 counts as 4.
            float scalar=m_averageCount/m_averageCoarseCount;

            int numFunky=0;
            for (x=0; x<m_numX; ++x) {
                for (y=0; y<m_numY; ++y) {
                    for (z=0; z<m_numZ; ++z) {
                        if (z<=m_surfaceGridZ[x][y])
                        {
                            // Fine column x falls in coarse column x/m_coarseRadius; with radius
                            // 3, x values 6 to 8 map to cx 2.
                            int cx=x/m_coarseRadius;
                            int cy=y/m_coarseRadius;

                            float coarseCount=scalar*m_countCoarse[cx][cy][z];
                            float coarseSlow=m_slownessCoarse[cx][cy][z];

                            float fineCount=m_count[x][y][z];
                            float fineSlow=m_slowness[x][y][z];

                            coarseCount=fractionCoarse*coarseCount;

                            fineCount=(1-fractionCoarse)*fineCount;

                            // Example: with fractionCoarse 0.25, a scaled coarse count of 40 and a
                            // fine count of 8, the weights become 10 and 6, so slow =
                            // (10*coarseSlow + 6*fineSlow)/16. If both counts are zero the fine
                            // slowness is kept, with zero weight.
                            float slow=(coarseCount+fineCount>0.0f) ? (coarseCount*coarseSlow+fineCount*fineSlow)/(coarseCount+fineCount) : fineSlow;

                            if (Math.abs(slow)<1.0e-5f)
                            {
                                ++numFunky;
                            }
                            if (Float.isNaN(slow) || Float.isInfinite(slow))
                            {
                                ++numFunky;
                            }

                            // Blended values go to m_error and m_weight rather than m_slowness, so
                            // the next pass reads a complete set that does not change while it
                            // runs.
                            m_error[x][y][z]=slow;
                            
                            m_weight[x][y][z]=coarseCount+fineCount;
                        }
                    }
                }
            }
            
            // Second pass: a horizontal weighted mean of the blended slowness over a (2*radiusX+1)
            // square at the same z, using only ground neighbours and their blend weights.
            for (x=0; x<m_numX; ++x) {
                for (y=0; y<m_numY; ++y) {
                    for (z=0; z<m_numZ; ++z) {
                        if (z<=m_surfaceGridZ[x][y])
                        {
                            float sum1=0.0f;
                            // The tiny start keeps the division finite.
                            float sum2=1.0e-20f;

                            int minx=Math.max(x-radiusX, 0);
                            int maxx=Math.min(x+radiusX, m_numX-1);
                            int miny=Math.max(y-radiusX, 0);
                            int maxy=Math.min(y+radiusX, m_numY-1);
                            
                            // The vertical half-width is 0, so only iz == z is visited and wz is
                            // always 1.
                            int minz=Math.max(z-0, 0);
                            int maxz=Math.min(z+0, m_numZ-1);

                            for (int ix=minx; ix<=maxx; ++ix) {
                                // Example: an offset of 1 gives 0.333, so a neighbour one step
                                // away in both x and y contributes 0.111 times its weight.
                                float wx=0.5f/(0.5f+Math.abs(ix-x));
                                for (int iy=miny; iy<=maxy; ++iy) {
                                 float wy=0.5f/(0.5f+Math.abs(iy-y));
                                 for (int iz=minz; iz<=maxz; ++iz)
                                 {
                                     if (iz<=m_surfaceGridZ[ix][iy])
                                     {
                                        float wz=0.5f/(0.5f+Math.abs(iz-z));
                                        float w=wx*wy*wz*m_weight[ix][iy][iz];
                                        float s=m_error[ix][iy][iz];
                                        sum1+=s*w;
                                        sum2+=w;
                                     }
                                 }
                                }
                            }
                            // A cell whose neighbourhood weights total 1 or less keeps its
                            // previous slowness.
                            if (sum2>1.0f)
                            {
                                m_slowness[x][y][z]=sum1/sum2;
                            }

                            if (Math.abs(m_slowness[x][y][z])<1.0e-5f)
                            {
                                ++numFunky;
                            }
                            if (Float.isNaN(m_slowness[x][y][z]) || Float.isInfinite(m_slowness[x][y][z]))
                            {
                                ++numFunky;
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces each ground coarse slowness with a mean over a window of half-width radiusX in cx
     * and cy and radiusZ in cz, weighting each ground neighbour by m_weightH, m_weightZ and its
     * coarse count. Results go to m_temp1Coarse first and are copied back afterwards, so every
     * mean uses values from before the smoothing, whatever the loop order.
     */
    public void smoothCoarse(
            int radiusX,
            int radiusZ
            )
    {
        try
        {
            int cx, cy, cz;

            // smooth
            for (cz=0; cz<m_numZ; ++cz)
	    {
                for (cx=0; cx<m_numValidCoarseX; ++cx)
		{
                    for (cy=0; cy<m_numValidCoarseY; ++cy)
                    {
                        if (m_inAirCoarse[cx][cy][cz])
                        {
                            continue;
                        }

                        // compute weighted-average

                        int minx=Math.max(cx-radiusX, 0);
                        int maxx=Math.min(cx+radiusX, m_numValidCoarseX-1);
                        int miny=Math.max(cy-radiusX, 0);
                        int maxy=Math.min(cy+radiusX, m_numValidCoarseY-1);

                        int minz=Math.max(cz-radiusZ, 0);
                        int maxz=Math.min(cz+radiusZ, m_numZ-1);
                        
                        // The tiny start avoids division by zero; the centre cell is included with
                        // a distance weight of 1 times its count.
                        float sumCount=1.0e-20f;
                        float sumSlow=0.0f;
                        for (int x=minx; x<=maxx; ++x)
                        {
                            float wx=m_weightH[Math.abs(x-cx)];
                            for (int y=miny; y<=maxy; ++y)
                            {
                                float wy=m_weightH[Math.abs(y-cy)];

                                for (int z=minz; z<=maxz; ++z)
                                {
                                    float wz=m_weightZ[Math.abs(z-cz)];
                                    if (m_inAirCoarse[x][y][z])
                                    {
                                        continue;
                                    }
                                    float w=wx*wy*wz*m_countCoarse[x][y][z];

                                    float slow=m_slownessCoarse[x][y][z];
                                    sumSlow+=w*slow;
                                    sumCount+=w;
                                }
                            }
                        }

                        m_temp1Coarse[cx][cy][cz]=(sumSlow/sumCount);
                    }
                }
            }

            // copy averaged values

            double sumCount=0;
            for (cz=0; cz<m_numZ; ++cz) {
                for (cx=0; cx<m_numValidCoarseX; ++cx) {
                    for (cy=0; cy<m_numValidCoarseY; ++cy) {
                        if (m_inAirCoarse[cx][cy][cz])
                        {
                            continue;
                        }

                        m_slownessCoarse[cx][cy][cz]=m_temp1Coarse[cx][cy][cz];

                        sumCount+=m_countCoarse[cx][cy][cz];
                    }
                }
            }
            // The denominator includes in-air coarse cells, which add nothing to the sum.
            m_averageCoarseCount=(float) (sumCount/(m_numZ*m_numValidCoarseX*m_numValidCoarseY));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills coarse cells at or above the lowest valid z whose count is below m_minValidCount,
     * using compute on their valid neighbours. It then overwrites every cell beneath minValidZ in
     * each column by extrapolating down from the value at minValidZ.
     */
    protected void horizontal()
    {
        try
        {
            int minValidZ=minValidZ();
            boolean keepGoing=true;

            // Initial search half-widths: 25 coarse cells sideways and 0 in z.
            int radH=25;
            int radZ=0;
	    int maxRadH=Math.min(m_numValidCoarseX, m_numValidCoarseY)/3;

            // Each pass fills undersampled cells from a snapshot taken at its start, so a cell
            // filled in one pass only serves as a source in the next. Filled cells get
            // 1.01*m_minValidCount so they then pass the validity test. The loop ends after a
            // pass in which no cell fails, or after a pass over the whole grid that fills nothing.
            while (keepGoing)
            {
                keepGoing=false;
                boolean filledAny=false;

                copyToTemp();

                for (int cz=minValidZ; cz<m_numZ; ++cz) {
                    for (int cx=0; cx<m_numValidCoarseX; ++cx) {
                        for (int cy=0; cy<m_numValidCoarseY; ++cy) {
                            if (m_inAirCoarse[cx][cy][cz])
                            {
                                continue;
                            }

                            if (m_temp2Coarse[cx][cy][cz]<m_minValidCount)
                            {
                                boolean ok=compute(cx, cy, cz, radH, radZ);
                                if (!ok)
                                {
                                    keepGoing=true;
                                }
                                else
                                {
                                    filledAny=true;
                                }
                            }
                        }
                    }
                }

                // This exit needs radZ to have reached m_numZ. If some cell keeps failing, it can
                // fire no earlier than pass m_numZ+1; with m_numZ 40 that means at least 41
                // passes.
                if (!filledAny && radH>=Math.max(m_numValidCoarseX, m_numValidCoarseY) && radZ>=m_numZ)
                {
                    keepGoing=false;
                }

                // widen the search window for the next pass
                radH+=42;
                ++radZ;
            }

            // A fresh snapshot, so the extrapolation starts from the filled values at minValidZ.
            copyToTemp();

            for (int cy=0; cy<m_numValidCoarseY; ++cy) {
                for (int cx=0; cx<m_numValidCoarseX; ++cx) {
                    // A column is skipped only when its cell at minValidZ is in air; otherwise the
                    // cells beneath are overwritten whatever their own air flag.
                    if (m_inAirCoarse[cx][cy][minValidZ])
                    {
                        continue;
                    }

                    float slow=m_temp1Coarse[cx][cy][minValidZ];
                    float downExtrapolation=(1-5.0e-3f);

                    if (1==m_currentIteration)
                    {
                        downExtrapolation=(1-2.0e-2f);
                    }

                    int numExtrap=0;

                    // Cells below a ground cell at minValidZ are filled by scaling the
                    // slowness at minValidZ. Each of the first four steps multiplies by 0.995, or
                    // by 0.98 on the first iteration, and the value stays constant after that.
                    // Example: 0.5 becomes 0.4975, 0.4950, 0.4925, 0.4901, then 0.4901 for every
                    // lower cell.
                    for (int cz=minValidZ-1; cz>=0; --cz)
                    {
                        
                        // maintain 1:1 relationship between numExtrap and cz

                        if (numExtrap>=4)
                        {
                            downExtrapolation=1;
                        }
                        
                        slow*=downExtrapolation;
                        
                        m_slownessCoarse[cx][cy][cz]=slow;
                        // Extrapolated cells get the same just-over-threshold count as filled
                        // cells.
                        m_countCoarse[cx][cy][cz]=(1.01f)*m_minValidCount;
                        
                        ++numExtrap;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Fills one undersampled coarse cell from the m_temp1Coarse/m_temp2Coarse snapshot, averaging
     * the slowness of valid ground neighbours in the window, weighted by distance and count.
     * Returns true when the cell needs no fill or was filled, and false when the weighted count is
     * too small. Writes go to the live arrays, so cells filled in the same pass do not feed each
     * other.
     */
    protected boolean compute(int cx, int cy, int cz, int radH, int radZ)
    {
        try
        {
            if (m_inAirCoarse[cx][cy][cz])
            {
                return true;
            }
            
            if (m_temp2Coarse[cx][cy][cz]>=m_minValidCount)
            {
                return true;
            }
            
            float sumCount=1.0e-10f;
            float sumSlow=0.0f;
            
            int minx=Math.max(cx-radH, 0);
            int maxx=Math.min(cx+radH, m_numValidCoarseX-1);
            
            int miny=Math.max(cy-radH, 0);
            int maxy=Math.min(cy+radH, m_numValidCoarseY-1);
            
            int minz=Math.max(cz-radZ, 0);
            int maxz=Math.min(cz+radZ, m_numZ-1);
            
            for (int x=minx; x<=maxx; ++x)
            {
                float wx=m_weightH[Math.abs(x-cx)];
                for (int y=miny; y<=maxy; ++y)
                {
                    float wy=m_weightH[Math.abs(y-cy)];
                    
                    for (int z=minz; z<=maxz; ++z)
                    {
                        if (m_inAirCoarse[x][y][z])
                        {
                            continue;
                        }
                        if (m_temp2Coarse[x][y][z]<m_minValidCount)
                        {
                            continue;
                        }
                        
                        float wz=m_weightZ[Math.abs(z-cz)];
                        
                        float w=wx*wy*wz*m_temp2Coarse[x][y][z];
                        
                        float slow=m_temp1Coarse[x][y][z];
                        
                        sumSlow+=w*slow;
                        sumCount+=w;
                    }
                }
            }
            
            // Example: one valid neighbour one cell away in x with count 40 gives 0.333*40 = 13.3,
            // which is enough to fill; two cells away it gives 0.2*40 = 8, which is not enough
            // alone.
            if (sumCount<=m_minValidCount)
            {
                return false;
            }
            
            m_slownessCoarse[cx][cy][cz]=(sumSlow/sumCount);
            // Set to 1.01 times the threshold, so the filled cell passes both the >= test here and
            // the strict > test in minValidZ.
            m_countCoarse[cx][cy][cz]=(1.01f)*m_minValidCount;
            
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    protected void vertical()
    {
        try
        {
            copyToTemp();

            for (int cx=0; cx<m_numValidCoarseX; ++cx) {
                for (int cy=0; cy<m_numValidCoarseY; ++cy) {
                    for (int cz=0; cz<m_numZ; ++cz) {
                        if (m_inAirCoarse[cx][cy][cz])
                        {
                            continue;
                        }

                        if (m_temp2Coarse[cx][cy][cz]<m_minValidCount)
                        {
                            float sumCount=1e-10f;
                            float sum=0.0f;

                            int minx=Math.max(cx-2, 0);
                            int maxx=Math.min(cx+2, m_numValidCoarseX-1);

                            int miny=Math.max(cy-2, 0);
                            int maxy=Math.min(cy+2, m_numValidCoarseY-1);

                            for (int x=minx; x<=maxx; ++x) {
                                float wx=0.5f/(0.5f+Math.abs(x-cx));
                                for (int y=miny; y<=maxy; ++y) {
                                    float wy=0.5f/(0.5f+Math.abs(y-cy));

                                    for (int z=0; z<m_numZ; ++z)
                                    {
                                        if (m_inAirCoarse[x][y][z])
                                        {
                                            continue;
                                        }
                                        if (m_temp2Coarse[x][y][z]>m_minValidCount)
                                        {
                                            float wz=0.5f/(0.5f+Math.abs(z-cz));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Scans each coarse column upward from cz 0 to its first cell whose count is strictly above
     * m_minValidCount, and returns the smallest such cz over all columns. It returns 0 as soon as
     * any column qualifies at cz 0, m_numZ when no column qualifies, and 0 when an exception is
     * caught.
     */
    protected int minValidZ()
    {
        try
        {
            int minValidZ=m_numZ;
                for (int cx=0; cx<m_numValidCoarseX; ++cx)
                {
                    for (int cy=0; cy<m_numValidCoarseY; ++cy)
                    {
                        for (int cz=0; cz<m_numZ; ++cz)
                        {
                            if (m_countCoarse[cx][cy][cz]>m_minValidCount)
                            {
                                minValidZ=Math.min(minValidZ, cz);
                                
                                // stop scanning this column
                                cz=10000;
                                
                                // cz was set beyond m_numZ, so the inner loop ends after this
                                // check.
                                if (0==minValidZ)
                                {
                                    return 0;
                                }
                            }
                        }
                    }
                }
            
                return minValidZ;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Snapshots coarse slowness into m_temp1Coarse and coarse counts into m_temp2Coarse;
     * horizontal and compute read neighbours only from this copy.
     */
    protected void copyToTemp()
    {
        try
        {
            for (int cx=0; cx<m_numValidCoarseX; ++cx) {
                for (int cy=0; cy<m_numValidCoarseY; ++cy) {
                    for (int cz=0; cz<m_numZ; ++cz) {
                         m_temp1Coarse[cx][cy][cz]=m_slownessCoarse[cx][cy][cz];
                         m_temp2Coarse[cx][cy][cz]=m_countCoarse[cx][cy][cz];
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Largest coarse count seen in the last initCoarse call.
     */
    protected double m_maxCoarseCount=0;
    /**
     * Rebuilds each coarse cell from the fine cells of its coarseRadius by coarseRadius block of
     * columns at the same z. The count is the sum of the ground fine counts, and the slowness is
     * their count-weighted mean. Example: counts 4 and 2 with slowness 0.5 and 0.3 give a count of
     * 6 and a slowness of (2.0+0.6)/6, about 0.433.
     */
    protected void initCoarse() 
    {
        try
        {
            m_maxCoarseCount=0;
            
            for (int cx = 0; cx < m_numValidCoarseX; ++cx) {
                for (int cy = 0; cy < m_numValidCoarseY; ++cy) {
                    for (int cz = 0; cz < m_numZ; ++cz) {
                        float sumCount= 1.0e-20f;
                        float sumSlowness = 0.0f;
                        int numNotInAir = 0;
                        
                        m_slownessCoarse[cx][cy][cz]=0.0f;
                        m_countCoarse[cx][cy][cz]=1e-20f;
                        
                        int minx = cx * m_coarseRadius;
                        int maxx = Math.min(minx + m_coarseRadius - 1, m_numX - 1);

                        int miny = cy * m_coarseRadius;
                        int maxy = Math.min(miny + m_coarseRadius - 1, m_numY - 1);

                        // The z half-width is 0, so the distance factor applied below is always 1.
                        int minz=Math.max(cz-0, 0);
                        int maxz=Math.min(cz+0, m_numZ-1);

                        for (int x = minx; x <= maxx; ++x) {
                            for (int y = miny; y <= maxy; ++y) {
                                for (int z=minz; z<=maxz; ++z)
                                {
                                    if (z<=m_surfaceGridZ[x][y])
                                    {
                                        ++numNotInAir;

                                        float count=m_count[x][y][z];
                                        count=count*0.5f/(0.5f+Math.abs(z-cz));
                                        float slowness=m_slowness[x][y][z];
                                        sumSlowness+=(slowness*count);
                                        sumCount+=count;
                                    }
                                }
                            }
                        }

                        // With no ground fine cell the count stays 1e-20 and the slowness 0, and
                        // the cell is marked in air.
                        m_inAirCoarse[cx][cy][cz] = (0 == numNotInAir);

                        m_slownessCoarse[cx][cy][cz] = (sumSlowness / sumCount);
                        m_countCoarse[cx][cy][cz]=sumCount;
                        
                        m_maxCoarseCount=Math.max(m_maxCoarseCount, sumCount);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
