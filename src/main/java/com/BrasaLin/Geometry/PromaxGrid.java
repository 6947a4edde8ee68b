/*
 * Maps between integer inline and crossline numbers and world X,Y coordinates, using four corner
 * points that form a parallelogram. Corners come from setCorner, a four-line text file, an XML
 * file, or a SEG-Y header scan. The scan is prepSegyScan, then segyScanAppend once per trace, then
 * segyScanFinish, which fits X and Y as planes in inline and crossline by least squares.
 * prepareConversionGrid turns the corners into an origin, two axis angles and two bin sizes; the
 * forward and inverse conversions read these, and prepareConversionGrid also sets valid(). The
 * same corners are drawn as the grid outline and reported as its world extent for Java2D painting.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_XML;
import com.BrasaLin.Math.Matrix_Simple;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//---------------------------------------------------------------------------
// This class determines a inline local grid from world X,Y and vice versa.
// The world space is assumed to be UTM like.  The inline system is defined by four world corner points
// and their matching inline and crossline numbers.  The grid must be a parallelogram, 
// and the points given in sequence as they appear around the perimeter of the parallelogram, 
// starting and finishing in any order.
//
// The corners must given as:
// World X
// World Y
// Inline number
// Crossline number
//---------------------------------------------------------------------------
public class PromaxGrid implements Java2D_PaintableInterface
{
	//---------------------------------------------------------------------------
	// This class is used internally by the parallelogram
	//---------------------------------------------------------------------------
	public static class Corner
	{
		/**
		 * Line numbers of this corner; X and Y are its world position.
		 */
		public int Inline;
	   public int Crossline;
	   public double X;
     public double Y;
   }
   
	/**
	 * Always holds four Corner objects, created in the constructor and only overwritten field by
	 * field afterwards, so the indices found by prepareConversionGrid keep pointing at the same
	 * objects.
	 */
	protected Corner[] m_corners;
	public static final String FileName = "PromaxGrid.xml";

   /**
    * Ranges come either from the traces during a scan or from the four corners in
    * prepareConversionGrid. The conversions measure line offsets from the minimum values.
    */
   protected int m_inlineMin, m_inlineMax;
   public int inlineMin() { return m_inlineMin; }
   public int inlineMax() { return m_inlineMax; }	
   
   protected int m_crosslineMin, m_crosslineMax;	
   public int crosslineMin() { return m_crosslineMin; }
   public int crosslineMax() { return m_crosslineMax; }
   
	/**
	 * Angles are in radians from Math.atan2, measured from the world +X axis. The cosines and
	 * sines are cached so each conversion only multiplies. Bin sizes are world distance per one
	 * line step.
	 */
	protected double m_crosslineBinSize,m_crosslineAngle,m_crosslineAngle_Cos,m_crosslineAngle_Sin;
	protected double m_inlineBinSize,m_inlineAngle,m_inlineAngle_Cos,m_inlineAngle_Sin;			
	/**
	 * World position of the corner with minimum inline and minimum crossline, which every
	 * conversion treats as offset zero.
	 */
	protected double m_originX,m_originY;
	/**
	 * Positions in m_corners of each combination of min/max inline and crossline. They stay -999
	 * until prepareConversionGrid finds all four.
	 */
	protected int m_index_MinI_MinC=-999, m_index_MaxI_MaxC=-999, m_index_MinI_MaxC=-999, m_index_MaxI_MinC=-999;
	
	protected boolean m_valid = false;
	public boolean valid() { return m_valid; }
	
	/**
	 * Set by prepareConversionGrid when it stops early because a range is zero or a corner
	 * combination is missing.
	 */
	protected String m_error = ""; // if (!valid()) { error message }

   //---------------------------------------------------------------------------
   // Constructor
   //---------------------------------------------------------------------------
	public PromaxGrid()
   {
   	try
		{
      	// All corner fields start at zero, so the grid is not valid until corners are supplied and
      	// prepared.
      	m_corners = new Corner[4];
      	for (int n=0; n<m_corners.length; n++) m_corners[n] = new Corner();
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   }

	// For the least squares solution of the coefficients
	// X = alpha*I + beta *C + X0 because X in reality is just a plane
	// Y = delta*I + gamma*C + Y0
	protected double m_sumCount = 1e-40;
	protected double m_sumX, m_sumXI, m_sumXC;
	protected double m_sumY, m_sumYI, m_sumYC;
	protected double m_sumI, m_sumC;
	protected double m_sumIC, m_sumII, m_sumCC;

	
	//---------------------------------------------------------------------------
	// A usage example is to function across the segy traces, appending the 
	// values and then prepareing the grids
	//
	// First 
	//    call prepSegyScan to reset the ranges and the sums
	//---------------------------------------------------------------------------
	public void prepSegyScan(long numTraces)
   {
   	try
		{
			// Minimums start at Integer.MAX_VALUE and maximums at Integer.MIN_VALUE, so the first
			// appended trace sets both ends of each range.
			m_crosslineMax  = Integer.MIN_VALUE;
 			m_crosslineMin = Integer.MAX_VALUE;
 			m_inlineMax   = Integer.MIN_VALUE;
 			m_inlineMin  = Integer.MAX_VALUE;
			
			// The count restarts at 1e-40 rather than zero, so after n traces it equals n plus
			// that tiny amount.
			m_sumCount = 1e-40;
			m_sumX=0.0; m_sumXI=0.0; m_sumXC=0.0;
			m_sumY=0.0; m_sumYI=0.0; m_sumYC=0.0;
			m_sumI=0.0; m_sumC=0.0;
			m_sumIC=0.0; m_sumII=0.0; m_sumCC=0.0;
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
	}


	//---------------------------------------------------------------------------
	// Second, aquiring the telly book data
	//      calling segyScanAppend once per trace header. 
	//---------------------------------------------------------------------------
	public void segyScanAppend(int inline, int crossline, double x, double y)
   {
   	try
		{
  			// Ranges widen to cover every trace seen so far. segyScanFinish later uses their
  			// extremes as the corner line numbers.
  			m_crosslineMax = Math.max(m_crosslineMax,crossline);
 			m_crosslineMin = Math.min(m_crosslineMin,crossline);
  			m_inlineMax = Math.max(m_inlineMax,inline);
 			m_inlineMin = Math.min(m_inlineMin,inline);

			m_sumCount += 1.0;
			m_sumX += x; m_sumXI += x*inline; m_sumXC += x*crossline;
			m_sumY += y; m_sumYI += y*inline; m_sumYC += y*crossline;
			m_sumI += inline; m_sumC += crossline;
			// The cast makes each product a double before multiplying, so large line numbers
			// cannot overflow int arithmetic.
			m_sumIC += (double) crossline * inline; 
			m_sumII += (double) inline * inline; 
			m_sumCC += (double) crossline    * crossline; 
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	
	//---------------------------------------------------------------------------
	// Third
	//    calling segyScanFinish when the segy file has been finished scanning
	//    The planes for X and Y are solved by least squares, the four corners
	//    are set from the inline and crossline ranges and the conversion grid
	//    is prepared
	//---------------------------------------------------------------------------
	public void segyScanFinish() 
	{
   	try
		{
			// Normal-equation matrix of the least-squares fit. It is symmetric, and the same
			// matrix serves both the X and Y solves. Row 0 is the count, row 1 is weighted by
			// inline, and row 2 by crossline.
			Matrix_Simple matrixMain = new Matrix_Simple(3,3);
			matrixMain.Data[0][0] = m_sumCount;
			matrixMain.Data[0][1] = m_sumI;
			matrixMain.Data[0][2] = m_sumC;

			matrixMain.Data[1][0] = m_sumI;
			matrixMain.Data[1][1] = m_sumII;
			matrixMain.Data[1][2] = m_sumIC;

			matrixMain.Data[2][0] = m_sumC;
			matrixMain.Data[2][1] = m_sumIC;
			matrixMain.Data[2][2] = m_sumCC;
			
			double X0,alpha,beta,Y0,delta,gamma;
			
			Matrix_Simple matrixLeftX = new Matrix_Simple(3,1);
			matrixLeftX.Data[0][0] = m_sumX;
			matrixLeftX.Data[1][0] = m_sumXI;
			matrixLeftX.Data[2][0] = m_sumXC;
			Matrix_Simple matrixRightX = matrixMain.solve(matrixLeftX);
			X0    = matrixRightX.Data[0][0]; 
			alpha = matrixRightX.Data[1][0]; 
			beta  = matrixRightX.Data[2][0]; 
			
			Matrix_Simple matrixLeftY = new Matrix_Simple(3,1);
			matrixLeftY.Data[0][0] = m_sumY;
			matrixLeftY.Data[1][0] = m_sumYI;
			matrixLeftY.Data[2][0] = m_sumYC;
			Matrix_Simple matrixRightY = matrixMain.solve(matrixLeftY);
			Y0    = matrixRightY.Data[0][0]; 
			delta = matrixRightY.Data[1][0]; 
			gamma = matrixRightY.Data[2][0]; 
			
			double xBinSizeI = Math.sqrt( alpha*alpha + delta*delta );
			double xBinSizeC = Math.sqrt( beta*beta + gamma*gamma );

			// The four corners are the extreme line combinations, ordered to walk around the
			// perimeter: (min I, min C), (max I, min C), (max I, max C), (min I, max C).
			m_corners[0].Crossline = m_crosslineMin;
			m_corners[0].Inline    = m_inlineMin;

			m_corners[1].Crossline = m_crosslineMin; 
			m_corners[1].Inline    = m_inlineMax;    

			m_corners[2].Crossline = m_crosslineMax;
			m_corners[2].Inline    = m_inlineMax;   

			m_corners[3].Crossline = m_crosslineMax; 
			m_corners[3].Inline    = m_inlineMin;    

			for (int n=0; n<4; n++)
			{
				// Each corner's world position is read off the fitted planes rather than taken
				// from any one trace.
				m_corners[n].X = X0 + alpha * m_corners[n].Inline + beta  * m_corners[n].Crossline;
				m_corners[n].Y = Y0 + delta * m_corners[n].Inline + gamma * m_corners[n].Crossline;
			}
			
			prepareConversionGrid(); 
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	

   //---------------------------------------------------------------------------
   // This allows the grid to be adjusted.
   //      index = 0 to 3.
   //      x = world X
   //      y = world Y
   //      crossline = integer crossline number of the corner
	//		inline    = integer inline number of the corner
   //---------------------------------------------------------------------------
   public void setCorner(int index, int inline, int crossline, double x, double y)
   {
   	try
		{
			// The grid is marked invalid first, so if the index is out of range and the catch
			// runs, valid() stays false. Changing one corner while the others keep old values can
			// leave the grid invalid until all four agree.
			m_valid = false;
			m_corners[index].X = x;
			m_corners[index].Y = y;
			m_corners[index].Inline = inline;
			m_corners[index].Crossline = crossline;
			prepareConversionGrid();
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   } 

	/**
	 * Index must be 0 to 3. These accessors have no try block, so an out-of-range index throws to
	 * the caller.
	 */
	public int getInline(int index)        { return m_corners[index].Inline;    }
	public int getCrossline(int index)     { return m_corners[index].Crossline; }
	public double getX(int index)    { return m_corners[index].X;    }
	public double getY(int index)    { return m_corners[index].Y;    }

	
	//---------------------------------------------------------------------------
   // This converts the inline number and crossline number into the world coordinates
   //---------------------------------------------------------------------------
   public double getWorldY(double inline, double crossline)
   {
   	try
		{
			// ditance = [crossline-xlineMin]*xlineBinSize + [inline - inlineMin]*inlineBinSize
			// worldY  = m_originY + distance*Sin(lineAngle)
			// distance*Sin(lineAngle) = [crossline-xlineMin]*xlineBinSize*Sin(xlineAngle) + [inline - inlineMin]*inlineBinSize * Sin(is_Angle)
			
			double deltaInline    = inline    - m_inlineMin;
			// Offsets are measured from the minimum lines, because the origin sits at the (min
			// inline, min crossline) corner. Fractional line numbers are accepted and give
			// positions between bins.
			double deltaCrossline = crossline - m_crosslineMin;

			// Example: origin (0,0), inline angle 0, crossline angle 90 degrees, bin sizes 25 and
			// 12.5, minimums 100 and 200. Inline 104, crossline 210 gives Y = 4*25*0 + 10*12.5*1 =
			// 125.
			double yi = deltaInline    * m_inlineBinSize    * m_inlineAngle_Sin;
			double yc = deltaCrossline * m_crosslineBinSize * m_crosslineAngle_Sin; 
			
			return (   m_originY + yi + yc     );
		}
      catch (Exception ex) { ExceptionMonitor.add(ex);  return 0.0; }
	}
   
	public double getWorldX(double inline, double crossline)
   {
   	try
		{
			// ditance = [crossline-xlineMin]*xlineBinSize + [inline - inlineMin]*inlineBinSize
			// worldX  = m_originX + distance*Cos(lineAngle)
			// distance*Cos(lineAngle) = [crossline-xlineMin]*xlineBinSize*Cos(xlineAngle) + [inline - inlineMin]*inlineBinSize * Cos(is_Angle)
			
			double deltaInline    = inline    - m_inlineMin;
			double deltaCrossline = crossline - m_crosslineMin;

			// With the same example as getWorldY, X = 4*25*1 + 10*12.5*0 = 100.
			double xi = deltaInline    * m_inlineBinSize    * m_inlineAngle_Cos;
			double xc = deltaCrossline * m_crosslineBinSize * m_crosslineAngle_Cos;
			
			return ( m_originX + xi + xc      );
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); return 0.0; }
	}
   

   //---------------------------------------------------------------------------
   // This converts the world X, Y into a crossline number
   //---------------------------------------------------------------------------	
	public int getCrossline(double x, double y)
	{
		try
		{
			// World offset from the origin is a*inline unit vector + b*crossline unit vector.
			// Crossing it with the inline unit vector cancels the inline term. That leaves dx - dy
			// = b*fc, where fc is the sine of the angle between the two axes.
			double dx = (x-m_originX) * m_inlineAngle_Sin;
			double dy = (y-m_originY) * m_inlineAngle_Cos;
			double fc = m_inlineAngle_Sin * m_crosslineAngle_Cos - m_inlineAngle_Cos * m_crosslineAngle_Sin;

			// If the axes are parallel, fc is zero; double division does not throw, so the catch
			// does not run. Example from getWorldX: (100,125) gives dx 0, dy 125, fc -1, temp 125,
			// and crossline 200 + 125/12.5 = 210.
			double temp = (dx - dy) / fc;
			
			double crossline = m_crosslineMin + temp / m_crosslineBinSize;
			// Rounds to the nearest whole crossline, so any point inside a bin maps to that bin's
			// number.
			return (int) Math.round(crossline);
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); return 0; }
	}

	
   //---------------------------------------------------------------------------
   // This converts the world X, Y into an inline number
   //---------------------------------------------------------------------------	
	public int getInline(double x, double y)
	{
		try
		{	
			// Mirror of getCrossline: crossing the world offset with the crossline unit vector
			// cancels the crossline term. That leaves (inline offset distance) * fc.
			double dx = (x-m_originX) * m_crosslineAngle_Sin;
			double dy = (y-m_originY) * m_crosslineAngle_Cos;
			double fc = m_inlineAngle_Cos * m_crosslineAngle_Sin - m_inlineAngle_Sin * m_crosslineAngle_Cos;

			double temp = (dx - dy) / fc;

			// Example: (100,125) gives dx 100, dy 0, fc 1, temp 100, and inline 100 + 100/25 =
			// 104.
			double inline = m_inlineMin + temp / m_inlineBinSize;
			return (int) Math.round(inline);
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); return 0; }
	}

	//---------------------------------------------------------------------------
	// Call this after filling the four corners using setCorner
	// ASSUMING THE CORNERS ARE OK
	//---------------------------------------------------------------------------
	public void prepareConversionGrid()
	{
   	try
		{
			// Cleared first so every early return below leaves the grid invalid.
			m_valid = false;
	
			// reset the min and max values 
			m_crosslineMax  = Integer.MIN_VALUE;
 			// Ranges are rebuilt from the corners alone, replacing any range collected during a
 			// scan.
 			m_crosslineMin = Integer.MAX_VALUE;
 			m_inlineMax   = Integer.MIN_VALUE;
 			m_inlineMin  = Integer.MAX_VALUE;
 
			for (int n=0; n<4; n++)
			{
				m_crosslineMax = Math.max(m_crosslineMax,m_corners[n].Crossline);
				m_crosslineMin = Math.min(m_crosslineMin,m_corners[n].Crossline);
				m_inlineMax   = Math.max(m_inlineMax,m_corners[n].Inline);
				m_inlineMin  = Math.min(m_inlineMin,m_corners[n].Inline);		
			}
			
			// Counts include both ends. For example, inlines 100 to 140 give 41, so 40 bin steps
			// span the edge.
			int numInlines = 1 + m_inlineMax - m_inlineMin; 
			int numCrosslines = 1 + m_crosslineMax - m_crosslineMin;

			// A single line in either direction would give a zero-length axis and a division by
			// zero below, so preparation stops here.
			if (numInlines<=1) { m_error = "inline range == 0";    return; }
			if (numCrosslines<=1) { m_error = "crossline range == 0"; return; }
			
			m_index_MinI_MinC = -999;
			m_index_MaxI_MaxC = -999;
			m_index_MinI_MaxC = -999;
			m_index_MaxI_MinC = -999;    
			// All four min/max combinations must occur among the corners. If two corners share a
			// combination, the later index wins and another combination is missing, which fails
			// the check below.
			for (int n=0; n<4; n++)
			{
				if ((m_crosslineMin==m_corners[n].Crossline)&&(m_inlineMin==m_corners[n].Inline)) m_index_MinI_MinC = n;
				if ((m_crosslineMax==m_corners[n].Crossline)&&(m_inlineMax==m_corners[n].Inline)) m_index_MaxI_MaxC = n;
				if ((m_crosslineMin==m_corners[n].Crossline)&&(m_inlineMax==m_corners[n].Inline)) m_index_MaxI_MinC = n;
				if ((m_crosslineMax==m_corners[n].Crossline)&&(m_inlineMin==m_corners[n].Inline)) m_index_MinI_MaxC = n;
			}
			if ((m_index_MaxI_MaxC<0) || (m_index_MinI_MinC<0) || (m_index_MaxI_MinC<0) || (m_index_MinI_MaxC<0))
			{
				m_error = "Corners not valid;";
				return;
			}
		
			// The (min inline, min crossline) corner becomes offset zero for all conversions.
			m_originX = m_corners[m_index_MinI_MinC].X;
			m_originY = m_corners[m_index_MinI_MinC].Y;
			
			//---------------------------------------------------------------------------
			// Compute m_crosslineAngle
			//---------------------------------------------------------------------------
			double dx1 = m_corners[m_index_MaxI_MaxC].X - m_corners[m_index_MaxI_MinC].X;
			double dy1 = m_corners[m_index_MaxI_MaxC].Y - m_corners[m_index_MaxI_MinC].Y;
         double length1 = Math.sqrt(dx1*dx1 + dy1*dy1);
			double size1 = length1 / (numCrosslines - 1);
			
			double dx2 = m_corners[m_index_MinI_MaxC].X - m_corners[m_index_MinI_MinC].X;
			double dy2 = m_corners[m_index_MinI_MaxC].Y - m_corners[m_index_MinI_MinC].Y;
         double length2 = Math.sqrt(dx2*dx2 + dy2*dy2);
			double size2 = length2 / (numCrosslines - 1);

			m_crosslineBinSize = size1;
			// atan2 keeps the full -pi to pi direction, so axes pointing in any quadrant convert
			// correctly.
			m_crosslineAngle = Math.atan2(dy1,dx1);
			m_crosslineAngle_Cos = Math.cos(m_crosslineAngle);
			m_crosslineAngle_Sin = Math.sin(m_crosslineAngle);
			
			//---------------------------------------------------------------------------
			// Compute m_inlineAngle
			//---------------------------------------------------------------------------

			dx1 = m_corners[m_index_MaxI_MaxC].X - m_corners[m_index_MinI_MaxC].X;
			dy1 = m_corners[m_index_MaxI_MaxC].Y - m_corners[m_index_MinI_MaxC].Y;
         length1 = Math.sqrt(dx1*dx1 + dy1*dy1);
			size1 = length1 / (numInlines - 1);
			
			dx2 = m_corners[m_index_MaxI_MinC].X - m_corners[m_index_MinI_MinC].X;
			dy2 = m_corners[m_index_MaxI_MinC].Y - m_corners[m_index_MinI_MinC].Y;
         length2 = Math.sqrt(dx2*dx2 + dy2*dy2);
			size2 = length2 / (numInlines - 1);

			m_inlineBinSize = size1;
			m_inlineAngle = Math.atan2(dy1,dx1);
			m_inlineAngle_Cos = Math.cos(m_inlineAngle);
			m_inlineAngle_Sin = Math.sin(m_inlineAngle);
			// Set only after both axes are computed; every earlier exit leaves it false.
			m_valid = true;
			
			System.out.println("prepareConversionGrid()  m_inlineBinSize = " + m_inlineBinSize  );
			System.out.println("prepareConversionGrid()  m_inlineAngle = " + m_inlineAngle  );
			System.out.println("prepareConversionGrid()  m_crosslineBinSize = " + m_crosslineBinSize  );
			System.out.println("prepareConversionGrid()  m_crosslineAngle = " + m_crosslineAngle  );
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//---------------------------------------------------------------------------
	// This reads the four corners from a text file.
	// The file has four lines, which contain:
	//		inline number   space
	//    crossline number  space
	//		World x   space
	//		World y        \newline or \r
	//---------------------------------------------------------------------------
	public void readFourCorner(String fileName)
   {
   	try
		{
			m_valid = false;
      	
      	// A missing file returns quietly with the grid left invalid and the corners unchanged.
      	if (!Tools_FileSystem.exists_file(fileName)) return;
      	int row = 0;	
      	try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
      	{
      	String line = br.readLine();
			// Lines past the fourth are ignored. Each line needs at least four space-separated
			// tokens: inline, crossline, X and Y. A short or non-numeric line throws, and the
			// outer catch records it.
			while ((line != null) && (row<4))
			{			
				ArrayList<String> tokens = Tools_Strings.tokenizer_space(line,false);
				int   inline   = Integer.parseInt(tokens.get(0));
				int   xline    = Integer.parseInt(tokens.get(1));
				double x       = Double.parseDouble(tokens.get(2));
				double y       = Double.parseDouble(tokens.get(3));
				m_corners[row].Inline = inline;
				m_corners[row].Crossline = xline;
				m_corners[row].X = x;
				m_corners[row].Y = y;
				
				line = br.readLine();
				row++;
			}
      	}
			
			// With fewer than four lines, the corners read so far are overwritten but no grid is
			// prepared, so valid() stays false.
			if (row<4) 
			{
				return;
			}
			
			prepareConversionGrid();
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   }
	
		
	//---------------------------------------------------------------------------
	// Save the PromaxGrid to the given file
	//---------------------------------------------------------------------------
	public void save(String fileName)
   {
   	try
		{
			// Writes a document with a GridCorners root holding one Corner element per corner, as
			// produced by writeToNode.
			Document document = Tools_XML.createDocument();
			Element root      = document.createElement("GridCorners");
			document.appendChild(root);
			writeToNode(root);
			Tools_XML.writeDocumentToFile(document,fileName);	
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   }

   //---------------------------------------------------------------------------
   // Read (without freaking out) the PromaxGrid from the given file
	//---------------------------------------------------------------------------   
   public void read(String fileName)
   {
   	try
		{
   		m_valid = false;

   		// A missing file returns quietly with valid() false. Otherwise the document's first child
   		// is taken as the root written by save.
   		if (!Tools_FileSystem.exists_file(fileName)) return;
   		Document doc = Tools_XML.readDocument(fileName);    
   		Element root = (Element)doc.getFirstChild();
   		readFromNode(root);
			prepareConversionGrid();	
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   }
	
	public void readFromNode(Element node) throws Exception
   {
   	try
		{
			// Only the first four Corner children are used, in document order. Each value is read
			// with -9999 passed as the default, and the corners then go through
			// prepareConversionGrid.
			ArrayList<Element> nodes = Tools_XML.getChildListWithTagName(node,"Corner");
			int index = 0;
			for (Element element : nodes)
			{
				Corner corner = new Corner();
				if (index<4)
            {
   				m_corners[index].X = Tools_XML.getDouble(element,"X",-9999.0);
   				m_corners[index].Y = Tools_XML.getDouble(element,"Y",-9999.0);
   				m_corners[index].Inline = Tools_XML.getInt(element,"Inline",-9999);
					m_corners[index].Crossline = Tools_XML.getInt(element,"Crossline",-9999);
            }
		      index++;
			}
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void writeToNode(Element node) throws Exception
	{
   	try
		{
			// Writes all four corners in array order as Inline, Crossline, X and Y attributes, the
			// names readFromNode looks for.
			for (Corner corner : m_corners)
			{
				Element subNode = node.getOwnerDocument().createElement("Corner");
				node.appendChild(subNode);

				subNode.setAttribute("Inline",    Integer.toString(corner.Inline));
				subNode.setAttribute("Crossline", Integer.toString(corner.Crossline));
				subNode.setAttribute("X",         Double.toString(corner.X));
				subNode.setAttribute("Y",         Double.toString(corner.Y));
			}
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
   
   //---------------------------------------------------------------------------
   // These functions support drawing the grid
   //---------------------------------------------------------------------------
   @Override
   public boolean Java2D_ImageContentsDirty(int supplementalData) { return false; }

   //---------------------------------------------------------------------------
   // These functions support drawing the grid
   //---------------------------------------------------------------------------
   @Override
   public int Java2D_MaximumPaintLevel(int supplementalData) { return 0; }   
   /**
    * Draws the four parallelogram edges at paint level 0 only, in black, using world coordinates
    * through the transform. The corner indices are set only by prepareConversionGrid; while they
    * are -999, the first array access throws and goes to ExceptionMonitor, so nothing is drawn.
    */
   @Override
   public void Java2D_Paint(Java2D_PaintParameter paintParameter,int supplementalData) 
   { 
   	try
		{
   		if (paintParameter.PaintLevel!=0) return;
      	Java2D_Transform transform = paintParameter.Transform;			
			Graphics2D g2d = paintParameter.G2D;
			g2d.setColor(Color.BLACK);
			
			transform.scaleX();
			transform.shiftX();
			transform.scaleY();
			transform.shiftY();
			
			transform.drawLine(g2d,m_corners[m_index_MinI_MinC].X,  m_corners[m_index_MinI_MinC].Y,  m_corners[m_index_MinI_MaxC].X, m_corners[m_index_MinI_MaxC].Y);
			transform.drawLine(g2d,m_corners[m_index_MinI_MinC].X,  m_corners[m_index_MinI_MinC].Y,  m_corners[m_index_MaxI_MinC].X, m_corners[m_index_MaxI_MinC].Y);
			transform.drawLine(g2d,m_corners[m_index_MaxI_MaxC].X,  m_corners[m_index_MaxI_MaxC].Y,  m_corners[m_index_MinI_MaxC].X, m_corners[m_index_MinI_MaxC].Y);
			transform.drawLine(g2d,m_corners[m_index_MaxI_MaxC].X,  m_corners[m_index_MaxI_MaxC].Y,  m_corners[m_index_MaxI_MinC].X, m_corners[m_index_MaxI_MinC].Y);
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   }

   @Override
   public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {}


   /**
    * The world extent is widened by all four corners whether or not the grid is valid.
    */
   @Override
   public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
   { 
   	try
		{
			for (Corner c : m_corners)
			{
				rangeX.expandRange(c.X);
				rangeY.expandRange(c.Y);
			}
		}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   }


   @Override
   public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {}
}
