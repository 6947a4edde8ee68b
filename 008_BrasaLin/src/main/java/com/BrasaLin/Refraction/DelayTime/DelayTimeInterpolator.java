/*
 * Keeps a list of elliptical control points, each carrying a value. It interpolates that value
 * anywhere by inverse-distance weighting and writes it into the shot and receiver tables under the
 * Vel(0) column, which AnisotropyCalculator reads as its standard velocity. Points persist to an
 * XML file at filePath and are painted as ellipses with centre dots. Painting also records each
 * point's pixel position, so the nearest-point selection and removal methods depend on a prior
 * paint. The selected point drives gridTable, a 200-sample diagonal through its box that is passed
 * to MarkerFactory.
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
import com.BrasaLin.Refraction.MarkerFactory;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Tools.Strokes;
import com.BrasaLin.Windows.Java2D.ColorMap;
import com.BrasaLin.Windows.Java2D.Paintable;
import com.BrasaLin.Windows.Java2D.RenderMode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DelayTimeInterpolator extends GenericObjectListener implements Paintable
{
	
	/**
	 * One anomaly: an ellipse centred at (x, y) with half-axes radiusX and radiusY, and the value
	 * delay at its centre. pixelX and pixelY are stale or zero until drawPoints runs.
	 */
	public class ControlPoint
	{
		/* anomaly location world coords */
		public double x;
		public double y;
		
		/* anomaly size */
		public double radiusX;
		public double radiusY;
		
		/* value at the anomaly center */
		public double delay;
		
		/** anomaly location pixel coords for last repaint */
		public int pixelX, pixelY;
		
	}// end class
	
	/**
	 * All points are drawn in pointColor; the selected one is then redrawn in red.
	 */
	protected Color pointColor, highlightColor;
	protected ArrayList<ControlPoint> controlPoints;
	protected ControlPoint selectedPoint;
	/**
	 * When null, saveFile and loadFile do nothing.
	 */
	protected String filePath;
	/**
	 * Rebuilt from selectedPoint, and null whenever nothing is selected.
	 */
	protected Table_Abstract gridTable;
	
	public double defaultVelocity;
	public double cellSize;
	
	public ControlPoint getSelectedPoint()
	{
		return this.selectedPoint;
	}
	
	
	/**
	 * Loads at once. If the new file does not exist, the current points are kept unchanged.
	 */
	public void setFilePath(String newPath)
	{
		try {
			this.filePath = newPath;
			loadFile();
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
	}
	
	
	public String getFilePath()
	{
		return filePath;
	}
	
	public Table_Abstract getGridTable()
	{
		return this.gridTable;
	}
	
	public static String formatRowLabel(int rowNum)
	{
		return String.format(strings[2], rowNum);
	}
	
	public static String formatColumnLabel(int colNum)
	{
		return String.format(strings[4], colNum);
	}
	
	/**
	 * Starts with foot-based defaults (value 3000, cell size 100) and switches to 1000 and 30 for
	 * metric projects. If the units query throws, the foot defaults remain.
	 */
	public DelayTimeInterpolator()
	{
		super();
		
		pointColor = new Color(0, 0, 255, 100);
		highlightColor = new Color(0, 0, 255, 100);
		controlPoints = new ArrayList<ControlPoint>();
		this.gridTable = null;
		
		defaultVelocity = 3000.0;
		cellSize = 100.00;
		try {
			if (!RefractionProject.singleton().units_feet()) {
				// meters
				defaultVelocity = 1000.0;
				cellSize = 30.0;
			}// end if
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
	}// end constructor
	
	
	public int getPointCount()
	{
		return controlPoints.size();
	}
	
	
	/**
	 * Sets a wait cursor, replaces gridTable with points from the lower-left to the upper-right
	 * corner of the selected point's box, then creates markers at cellSize.
	 */
	public void rebuildGridTable()
	{
		int N;
		int rowIndex, colIndex_x, colIndex_y;
		double startX, startY;
		double nextX, nextY;
		
		try {
			SharedApplicationData appData = SharedApplicationData.singleton();
			if (appData.appFrame() != null) {
				appData.appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
		try {
			this.gridTable = null;
			
			// With no selection, gridTable stays null and no markers are made.
			if (this.selectedPoint == null)
				return;
			// sample N points along the diagonal of the anomaly box
			
			this.gridTable = new Table_Memory();
			gridTable.setName(strings[9]);
			N = 200;
			startX = this.selectedPoint.x - this.selectedPoint.radiusX;
			startY = this.selectedPoint.y - this.selectedPoint.radiusY;
			
			// The spacing of 2r/(N−1) puts sample 0 at centre − r and sample 199 exactly at centre
			// + r. For example, radiusX = 99.5 gives steps of 1.0.
			nextX = 2.0 * this.selectedPoint.radiusX / (N - 1);
			nextY = 2.0 * this.selectedPoint.radiusY / (N - 1);
			
			colIndex_x = gridTable.column_append(strings[11], DataType.Double);
			colIndex_y = gridTable.column_append(strings[16], DataType.Double);
			
			for (int r = 0; r < N; r++) {
				rowIndex = gridTable.row_increment();
				gridTable.putDouble(rowIndex, colIndex_x, startX + nextX * r);
				gridTable.putDouble(rowIndex, colIndex_y, startY + nextY * r);
			}// end for r
			
			// create markers
			MarkerFactory.createMarkers(this.gridTable, cellSize, true);
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
		try {
			SharedApplicationData appData = SharedApplicationData.singleton();
			if (appData.appFrame() != null) {
				appData.appFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		} catch (Exception E2) {
			ExceptionMonitor.add(E2);
		}
	}
	
	
	/**
	 * The new point takes its initial value from interpolation at its centre, computed before it
	 * joins the list. It therefore inherits the surrounding field, or defaultVelocity when the
	 * list is empty. It then becomes the selection, rebuilds the grid and is written to file.
	 */
	public void addPoint(double centerX, double centerY, double radiusX, double radiusY)
	{
		try {
			this.selectedPoint = new ControlPoint();
			this.selectedPoint.x = centerX;
			this.selectedPoint.y = centerY;
			this.selectedPoint.radiusX = radiusX;
			this.selectedPoint.radiusY = radiusY;
			this.selectedPoint.delay = interpolateVelocity(centerX, centerY);
			controlPoints.add(this.selectedPoint);
			rebuildGridTable();
			
			// update file
			saveFile();
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
	} // end addPoint()
	
	
	/**
	 * Nearness is the Manhattan distance in screen pixels from the last paint, and the first point
	 * wins a tie. The file is saved before deselection. The grid is rebuilt only when the removed
	 * point was the selected one.
	 */
	public void removeNearestPoint(int pixelX, int pixelY)
	{
		int minPixDist;
		int currDist;
		ControlPoint minPoint;
		
		try {
			if (controlPoints.size() < 1)
				return;
			minPixDist = 100000000;
			minPoint = null;
			for (ControlPoint currPoint : controlPoints) {
				currDist = Math.abs(pixelX - currPoint.pixelX) + Math.abs(pixelY - currPoint.pixelY);
				if (currDist < minPixDist) {
					minPixDist = currDist;
					minPoint = currPoint;
				}// end if
			}// end for
			
			controlPoints.remove(minPoint);
			
			saveFile();
			
			// deselect
			if (minPoint == this.selectedPoint) {
				this.selectedPoint = null;
				rebuildGridTable();
			}// end if
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
	}// end removeNearestPoint()
	
	
	/**
	 * The selection and grid are cleared first, so with an empty list nothing stays selected.
	 * Otherwise the pixel-nearest point, first on ties, becomes selected and its grid is rebuilt.
	 */
	public void selectNearestPoint(int pixelX, int pixelY)
	{
		int minPixDist;
		int currDist;
		
		try {
			this.selectedPoint = null;
			this.gridTable = null;
			
			if (controlPoints.size() < 1)
				return;
			minPixDist = 100000000;
			
			for (ControlPoint currPoint : controlPoints) {
				currDist = Math.abs(pixelX - currPoint.pixelX) + Math.abs(pixelY - currPoint.pixelY);
				if (currDist < minPixDist) {
					minPixDist = currDist;
					this.selectedPoint = currPoint;
				}// end if
			}// end for
			
			rebuildGridTable();
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
	}// end selectNearestPoint()
	
	
	/**
	 * Each table's column is filled in memory before being saved, shot table first.
	 */
	public void updateTables()
	{
		RefractionProject PRJ;
		
		try {
			PRJ = RefractionProject.singleton();
			
			// update shot table
			addInterpolatedColumn(PRJ.shotTable(), Pecos.getColNameVel(0));
			PRJ.database().saveColumn(PRJ.shotTable(), Pecos
					.getColNameVel(0));
			
			// update receiver table
			addInterpolatedColumn(PRJ.receiverTable(), Pecos.getColNameVel(0));
			PRJ.database().saveColumn(PRJ.receiverTable(),
					Pecos.getColNameVel(0));
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
	}// end updateTables()
	
	
	/**
	 * The destination column index comes from column_append. Coordinates are read from two named
	 * columns of the same table and evaluated per row.
	 */
	public void addInterpolatedColumn(Table_Abstract table, String colName)
	{
		int colIndex;
		int colIndex_x;
		int colIndex_y;
		double pointX;
		double pointY;
		double interpDelay;
		
		try {
			// get or add destination column
			colIndex = table.column_append(colName, DataType.Double);
			// data source columns
			colIndex_x = table.column_indexOfColumn(strings[13]);
			colIndex_y = table.column_indexOfColumn(strings[5]);
			
			// for all shots/receivers
			for (int r = 0; r < table.row_count(); r++) {
				pointX = table.getDouble(r, colIndex_x);
				pointY = table.getDouble(r, colIndex_y);
				
				// interpolated value at this shot/receiver location
				interpDelay = interpolateVelocity(pointX, pointY);
				table.putDouble(r, colIndex, interpDelay);
			}// end for r
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
	}// end addInterpolatedColumn()
	
	
	/**
	 * Each weight is (10/(10 + d²))², so a point at d = 0 weighs 1 and one at d² = 90 weighs 0.01.
	 * Values 2000 and 4000 at those distances give (2000 + 40)/1.01 ≈ 2019.8.
	 */
	public double interpolateVelocity(double pointX, double pointY)
	{
		double totalWeight;
		double currWeight;
		double weightedSum;
		double XX, YY;
		
		try {
			if (controlPoints.size() < 1)
				return defaultVelocity;
			
			// The tiny starting weight avoids 0/0 when every weight underflows to zero for very
			// distant points. In that case the result is 0.
			totalWeight = 1.0e-40;
			weightedSum = 0.0;
			
			for (ControlPoint currPoint : controlPoints) {
				// inverse distance squared interpolation
				XX = pointX - currPoint.x;
				YY = pointY - currPoint.y;
				currWeight = 10.0 / (10.0 + XX * XX + YY * YY);
				currWeight = currWeight * currWeight;
				weightedSum += (currWeight * currPoint.delay);
				totalWeight += currWeight;
				
			}// end for
			
			return (weightedSum / totalWeight);
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		return this.defaultVelocity;
	}// end interpolateVelocity()
	
	
	@Override
	public boolean isOpaque(int layer)
	{
		return false;
	}
	
	
	@Override
	public int getPaintPass(int layer)
	{
		return 1;
	}
	
	
	/**
	 * Draws only in pass 1, matching getPaintPass. It refreshes every point's pixelX and pixelY
	 * from the render mode's scale and offset, which the selection methods rely on.
	 */
	protected void drawPoints(com.BrasaLin.Windows.Java2D.PaintContext paintContext, Object userData)
	{
		ColorMap colorMap;
		RenderMode renderMode;
		Graphics2D G;
		int dotSize, dotSizeOver2;
		double xScaler, xOffset, yScaler, yOffset;
		
		try {
			if (paintContext.pass != 1)
				return;
			
			colorMap = paintContext.colorMap;
			renderMode = paintContext.renderMode;
			G = paintContext.graphics;
			G.setStroke(Strokes.STANDARD);
			G.setColor(Color.green);
			
			dotSize = 15;
			dotSizeOver2 = dotSize / 2;
			
			xScaler = renderMode.getScaleX();
			xOffset = renderMode.getOffsetX();
			yScaler = renderMode.getScaleY();
			yOffset = renderMode.getOffsetY();
			
			G.setColor(pointColor);
			
			for (ControlPoint currPoint : controlPoints) {
				renderMode.drawEllipse(G, currPoint.x - currPoint.radiusX,
						currPoint.y - currPoint.radiusY, currPoint.x
								+ currPoint.radiusX, currPoint.y
								+ currPoint.radiusY);
				currPoint.pixelX = (int) (xScaler * currPoint.x + xOffset);
				currPoint.pixelY = (int) (yScaler * currPoint.y + yOffset);
				G.fillOval(currPoint.pixelX - dotSizeOver2, currPoint.pixelY
						- dotSizeOver2, dotSize, dotSize);
			}// end for
			
			// The selected point is redrawn last in red so it sits over its own blue drawing. It
			// uses the pixel position just computed in the loop.
			if (this.selectedPoint != null) {
				G.setColor(Color.red);
				{
					ControlPoint currPoint = this.selectedPoint;
					renderMode.drawEllipse(G, currPoint.x - currPoint.radiusX,
							currPoint.y - currPoint.radiusY, currPoint.x
									+ currPoint.radiusX, currPoint.y
									+ currPoint.radiusY);
					G.fillOval(currPoint.pixelX - dotSizeOver2,
							currPoint.pixelY - dotSizeOver2, dotSize, dotSize);
				}
			}// end if
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
	}// end drawPoints()
	
	
	@Override
	public void paint(com.BrasaLin.Windows.Java2D.PaintContext paintContext, int layer)
	{
		try {
			// The layer number is passed through as drawPoints' unused user data.
			drawPoints(paintContext, layer);
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
	}
	
	
	@Override
	public void worldRangeChanged(Range_Double worldX, Range_Double worldY, int layer)
	{ /* nothing to update */
	}
	
	
	@Override
	public void latLonRangeChanged(Range_Double worldLatLon, int layer)
	{ /* nothing to update */
	}
	
	
	@Override
	public void cleanup(com.BrasaLin.Windows.Java2D.PaintContext paintContext)
	{ /* nothing to clean up */
	}
	
	
	/**
	 * Builds a fresh document holding one element per control point and overwrites the file.
	 * Errors are logged and rethrown, but addPoint and removeNearestPoint catch them again.
	 */
	public void saveFile()
			throws Exception
	{
		Document xmlFile;
		Element rootNode;
		
		try {
			if (filePath == null)
				return;
			
			xmlFile = Tools_XML.createDocument();
			
			rootNode = xmlFile.createElement(strings[1]);
			xmlFile.appendChild(rootNode);
			
			savePoints(rootNode);
			
			// save to disk
			Tools_XML.writeDocumentToFile(xmlFile, filePath);
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
			throw E;
		}
	}// end saveFile()
	
	
	public void loadFile()
	{
		Document xmlFile;
		Element rootNode;
		
		try {
			if (filePath == null)
				return;
			if (!Tools_FileSystem.exists_file(filePath))
				return;
			
			xmlFile = Tools_XML.readDocument(filePath);
			
			// The document's first child is taken as the root element, as written by saveFile.
			rootNode = (Element) xmlFile.getFirstChild();
			
			// load points
			loadPoints(rootNode);
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
		}
		
	}// end loadFile()
	
	
	/**
	 * Replaces all points with those in the file. Missing attributes default to −9999 for
	 * coordinates, 0 for radii and 2000 for the value. If any point loads, the first becomes
	 * selected and its grid is built.
	 */
	public void loadPoints(Element rootNode)
			throws Exception
	{
		try {
			controlPoints.clear();
			
			// get child point list
			ArrayList<Element> pointNodes = Tools_XML.getChildListWithTagName(
					rootNode, strings[6]);
			ControlPoint newPoint;
			
			for (Element currNode : pointNodes) {
				newPoint = new ControlPoint();
				controlPoints.add(newPoint);
				newPoint.x = Tools_XML.getDouble(currNode, "",
						-9999.0);
				newPoint.y = Tools_XML.getDouble(currNode, "",
						-9999.0);
				newPoint.radiusX = Tools_XML.getDouble(currNode, strings[10], 0.0);
				newPoint.radiusY = Tools_XML.getDouble(currNode, strings[8], 0.0);
				newPoint.delay = Tools_XML.getDouble(currNode, strings[15], 2000.0);
				
			}// end for
			
			// select the first point
			if (controlPoints.size() >= 1) {
				this.selectedPoint = controlPoints.get(0);
				rebuildGridTable();
			}
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
			throw E;
		}
	}// end loadPoints()
	
	
	/**
	 * Values are written with one decimal place, so reloading rounds coordinates, radii and values
	 * to 0.1.
	 */
	public void savePoints(Element rootNode)
			throws Exception
	{
		Element pointNode;
		
		try {
			for (ControlPoint currPoint : controlPoints) {
				pointNode = rootNode.getOwnerDocument().createElement(strings[12]);
				pointNode.setAttribute("", Tools_Strings
						.getString(currPoint.x, 1));
				pointNode.setAttribute("", Tools_Strings
						.getString(currPoint.y, 1));
				pointNode.setAttribute(strings[0], Tools_Strings
						.getString(currPoint.radiusX, 1));
				pointNode.setAttribute(strings[7], Tools_Strings
						.getString(currPoint.radiusY, 1));
				pointNode.setAttribute(strings[3], Tools_Strings
						.getString(currPoint.delay, 1));
				rootNode.appendChild(pointNode);
			}// end for
			
		} catch (Exception E) {
			ExceptionMonitor.add(E);
			throw E;
		}
	}// end savePoints()
	
	
	public static String getLayerName()
	{
		return strings[14];
	}
	
/**
 * Holds the column names, XML tag and attribute names, label formats and layer name this class
 * indexes by position, filled once by the static initializer.
 */
private static final String[] strings;
	
	static
	{
		String[] decoded = new String[17];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = 6;
		int offset = -1;
		decode: while (true)
		{
			int seed = 88;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
			int mode = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (mode)
						{
						case 0:
							decoded[count++] = value;
							if ((offset += chunkLength) < packedLength)
							{
								chunkLength = packed.charAt(offset);
								break;
							}
							strings = decoded;
							break decode;
						default:
							decoded[count++] = value;
							if ((offset += chunkLength) < packedLength)
							{
								chunkLength = packed.charAt(offset);
								continue decode;
							}
							packed = "";
							packedLength = "".length();
							chunkLength = 2;
							offset = -1;
							break;
						}
						// second block uses a different seed
						seed = 49;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						mode = 0;
						break;
					}
					int key;
					switch (index % 7) {
					  case 0:  key = 108; break;
					  case 1:  key =  52; break;
					  case 2:  key =  46; break;
					  case 3:  key =  11; break;
					  case 4:  key =  60; break;
					  case 5:  key =  35; break;
					  default: key =  28; break;
					}
					chars[index] = (char)(chars[index] ^ (seed ^ key));
					index++;
				}
			}
		}
	}	
}
