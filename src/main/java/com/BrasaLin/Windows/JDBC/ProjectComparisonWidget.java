/*
 * Compares an attribute of the open statics project's shots and receivers with a column from
 * another project version, and maps the differences. The left panel's combos pick another project
 * folder, then a version under its Versions folder, then a column from that version's geometry.db;
 * these lists cascade, since each reload calls the next. "Reload plot" queries the other version's
 * Shot and Receiver tables and hands each, with the current project's matching table, to an
 * ElementArray, which pairs each live point with the nearest live point in the other table. The
 * arrays paint themselves into the Java2D plot: matched points as squares colored by the value
 * difference, unmatched points as black circles.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class ProjectComparisonWidget extends JSplitPane
	implements ActionListener, GenericObjectListener.Listener, Messenger.Listener, ItemListener, ISaveableFrame
{
	/**
	 * One compared point: its own ID, the matched ID (-9999 when there is no match), its map
	 * position and the value difference; Close is true only when a match was found within the
	 * distance limit.
	 */
	protected class Element
	{
		public int ID=-9999;
		public int OtherID=-9999;
		public boolean Valid=false;
		public boolean Close=false;
		public double X;
		public double Y;
		public double Diff;
	}
	/**
	 * Holds the compared points of one table (shots or receivers) with their X, Y and difference
	 * ranges, and paints them itself through Java2D_Paint. Elements is a pool that only grows:
	 * m_numValid counts the entries in use, and entries past it are leftovers from an earlier,
	 * larger load.
	 */
	protected class ElementArray implements Java2D_PaintableInterface
	{
		public Range_Double RangeX=new Range_Double();
		public Range_Double RangeY=new Range_Double();
		public Range_Double RangeC=new Range_Double();
		public ArrayList<Element> Elements=new ArrayList<Element>();
		protected int m_numValid=0;

		/**
		 * Resets the in-use count and the ranges but keeps the Element objects, so the next load
		 * overwrites them in place.
		 */
		public void clear()
		{
			m_numValid=0;
			RangeX.clearRange();
			RangeY.clearRange();
			RangeC.clearRange();
		}
		/**
		 * Matches each row of table that is not killed to the nearest unkilled row of otherTable
		 * whose distance is strictly below maxAllowedDist; on a tie the earlier row wins. Both
		 * tables need Easting, Northing and Killed columns and an ID column named colnameID.
		 * Example: with a limit of 30 and other points 12 and 25 units away, the 12-unit row is
		 * taken and diff is this row's value minus that row's; if all are 30 or more away, the row
		 * is still added, unmatched, with diff 0.
		 */
		public void prep(Table_Abstract table, Table_Abstract otherTable, String colnameID, String colName,
			String colnameOther, double maxAllowedDist)
		{
			try
			{
				clear();
				int indexX=table.column_indexOfColumn("Easting");
				int indexY=table.column_indexOfColumn("Northing");
				int indexV=table.column_indexOfColumn(colName);
				int indexDead=table.column_indexOfColumn("Killed");
				int indexID=table.column_indexOfColumn(colnameID);

				int indexOtherX=otherTable.column_indexOfColumn("Easting");
				int indexOtherY=otherTable.column_indexOfColumn("Northing");
				int indexOtherV=otherTable.column_indexOfColumn(colnameOther);
				int indexOtherDead=otherTable.column_indexOfColumn("Killed");
				int indexOtherID=otherTable.column_indexOfColumn(colnameID);

				for (int n=0;n<table.row_count();n++)
				{
					// If shot not already killed
					double minDist=maxAllowedDist;
					int bestRow=-9999;
					if (!table.getBool(n, indexDead))
					{
						double x=table.getDouble(n, indexX);
						double y=table.getDouble(n, indexY);
						int id=table.getInt(n, indexID);
						// Loop through all other shots to find the best match.
						for (int r=0;r<otherTable.row_count();r++)
						{
							// if other shot not already killed
							if (!otherTable.getBool(r,indexOtherDead))
							{
								double dx=x-otherTable.getDouble(r,indexOtherX);
								double dy=y-otherTable.getDouble(r,indexOtherY);
								// The 1.0E-20 term gives coincident points a distance of 1.0E-10
								// rather than zero.
								double dist=Math.sqrt(1.0E-20+(dx*dx)+(dy*dy));
								if (dist<minDist)
								{
									minDist=dist;
									bestRow=r;
								}
							}
						}
						if (bestRow>=0)
						{
							int otherID=otherTable.getInt(bestRow, indexOtherID);
							double diff=table.getDouble(n,indexV)-otherTable.getDouble(bestRow, indexOtherV);
							add(id, otherID, true, x, y, diff);
						}
						else
						{ // Add the shot without a match
							add(id, -9999, false, x, y, 0.0);
						}
					}


				}
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		/**
		 * Creates a new Element only when every pooled one is in use. X and Y always widen the
		 * world ranges, but only matched points widen the color range, so the zero diffs of
		 * unmatched points do not stretch the color scale.
		 */
		public void add(int id, int otherID, boolean close, double x, double y, double diff)
		{
			try
			{
				while (m_numValid>=Elements.size())
					Elements.add(new Element());
				RangeX.expandRange(x);
				RangeY.expandRange(y);
				if (close)
					RangeC.expandRange(diff);
				Element e=Elements.get(m_numValid);
				e.Close=close;
				e.ID=id;
				e.OtherID=otherID;
				e.X=x;
				e.Y=y;
				e.Diff=diff;
				m_numValid++;
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	
		@Override
		public boolean Java2D_ImageContentsDirty(int supplementalData)
		{
			return true;
		}
	
		/**
		 * Level 0 is the only level, matching the PaintLevel check in Java2D_Paint.
		 */
		@Override
		public int Java2D_MaximumPaintLevel(int supplementalData)
		{
			return 0;
		}
	
		@Override
		public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter)
		{
			// Stub to satisfy the interface requirements.  We override Java2D_Paint() instead.
		}
	
		/**
		 * Contributes only the range of matched differences, and nothing when no point has
		 * matched.
		 */
		@Override
		public void Java2D_RangeColor(Range_Double rangeC, int supplementalData)
		{
			try
			{
				if (RangeC.rangeValid())
					rangeC.expandRange(RangeC);
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	
		/**
		 * Widens the caller's world ranges by the extent of all points, matched or not.
		 */
		@Override
		public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData)
		{
			try
			{
				if (RangeX.rangeValid())
					rangeX.expandRange(RangeX);
				if (RangeY.rangeValid())
					rangeY.expandRange(RangeY);
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
	
		/**
		 * Draws in two passes so unmatched outlines land on top: first a filled square in the
		 * difference color for each matched point whose value the color wrapper accepts, then a
		 * black circle for each unmatched point. World coordinates become pixels as scale times
		 * value plus shift, truncated to int.
		 */
		@Override
		public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData)
		{
			try
			{
				if (m_numValid<1)
					return;
				if (paintParameter.PaintLevel!=0)
					return;
				Java2D_ColorArrayWrapper colorWrapper=paintParameter.ColorArrayWrapper;
				Java2D_Transform transform=paintParameter.Transform;
				Graphics2D g2d=paintParameter.G2D;
				
				double scaleX=transform.scaleX();
				double shiftX=transform.shiftX();
				double scaleY=transform.scaleY();
				double shiftY=transform.shiftY();
		
				transform.actualLeft();
				transform.actualRight();
				transform.actualMinY();
				transform.actualMaxY();
		
				
				// Paint valid points in color.
				int size=5;
				// h is 2 (integer 5/2), so each mark spans from ix-2 to ix+2.
				int h=size/2;
				for (int n=0;n<m_numValid;n++)
				{
					Element e=Elements.get(n);
					if (e.Close)
					{
						int ix=(int)((scaleX*e.X)+shiftX);
						int iy=(int)((scaleY*e.Y)+shiftY);
						if (colorWrapper.valueOK(e.Diff))
						{
							g2d.setColor(colorWrapper.colorUsingValue(e.Diff));
							g2d.fillRect(ix-h, iy-h, size, size);
						}
					}
				}
				// Paint unmatched points as black outlines
				g2d.setColor(Color.BLACK);
				for (int n=0;n<m_numValid;n++)
				{
					Element e=Elements.get(n);
					if (!e.Close)
					{
						int ix=(int)((scaleX*e.X)+shiftX);
						int iy=(int)((scaleY*e.Y)+shiftY);
						g2d.drawOval(ix-h, iy-h, size, size);
					}
				}
			}
			catch(Exception ex)
			{
				ExceptionMonitor.add(ex);
			}
		}
		
	}
	/**
	 * One array for shots and one for receivers; reloadPlot refills both on every reload.
	 */
	protected ElementArray m_shotArray=new ElementArray();
	protected ElementArray m_recArray=new ElementArray();
	
	
	protected ComboStringListWrapper m_cmbOtherProject=new ComboStringListWrapper();
	protected ComboStringListWrapper m_cmbOtherVersion=new ComboStringListWrapper();
	protected ComboStringListWrapper m_cmbOtherColumn=new ComboStringListWrapper();
	protected Java2D_SimpleComposite m_plotWidget=new Java2D_SimpleComposite(true);
	
	protected ComboStringListWrapper m_cmbColumn=new ComboStringListWrapper();
	/**
	 * Matching distance limit in Easting/Northing units, read only when the plot is reloaded.
	 */
	protected JTextField m_txtMaxDistance=new JTextField("30");
	
	protected JCheckBox m_chkSource=new JCheckBox("Display source differences");
	protected JCheckBox m_chkReceiver=new JCheckBox("Display receiver differences");
	
	protected JButton m_loadButton;
	protected JButton m_reloadProjectsButton;
	protected JButton m_reloadColumnsButton;
	
	@Override
	public String TAB_NAME()
	{
		return ProjectComparisonWidget.class.getCanonicalName();
	}
	@Override
	public String TAB_LABEL()
	{
		return "4D Comp";
	}
	@Override
	public String TAB_DESCRIPTION()
	{
		return "4D Comp";
	}
	@Override
	public boolean TAB_UNIQUE()
	{
		return true;
	}

	
	/**
	 * Puts the plot on the right and the controls on the left, then fills the combos:
	 * reloadProjects cascades through versions to the other version's columns, and reloadColumns
	 * fills the current project's columns.
	 */
	public ProjectComparisonWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			this.setRightComponent(centralWidget());
			this.setLeftComponent(createLeftWidget());
			Messenger.singleton().addListener(this);
			reloadProjects();
			reloadColumns();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Registers this widget on the three other-project combos so selection changes reach
	 * handleGenericObjectListener. Both checkboxes start selected and are read only in reloadPlot.
	 * Returns null if building fails.
	 */
	protected JComponent createLeftWidget()
	{
		try
		{
			LinearLayoutWidget main=LinearLayoutWidget.vert(0, null);
			GridLayoutWidget otherGrid=main.createGridLayoutWidget(0, "Select other project, version, and column",
				0);
			int row=0;
			otherGrid.addSimple(row++, new JLabel("Select other project"), m_cmbOtherProject);
			otherGrid.addSimple(row++, new JLabel("Select version"), m_cmbOtherVersion);
			otherGrid.addSimple(row++, new JLabel("Select column"), m_cmbOtherColumn);
			m_cmbOtherProject.listener().addListener(this);
			m_cmbOtherVersion.listener().addListener(this);
			m_cmbOtherColumn.listener().addListener(this);
			
			GridLayoutWidget grid=main.createGridLayoutWidget(0, "Select column within current project/version", 0);
			row=0;
			grid.addSimple(row++, new JLabel("Compare with this column"), m_cmbColumn);
			grid.addSimple(row++, new JLabel("Maximum allowed distance"), m_txtMaxDistance);

			main.addComponent(m_chkReceiver, 0);
			main.addComponent(m_chkSource, 0);
			m_chkReceiver.setSelected(true);
			m_chkSource.setSelected(true);
			
			m_loadButton=main.createButton("Reload plot", this, 0);
			
			m_reloadProjectsButton=main.createButton("Reload other projects", this, 0);
			m_reloadColumnsButton=main.createButton("Reload columns", this, 0);
			
			main.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
			return main;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	protected JComponent centralWidget()
	{
		try
		{
			return m_plotWidget;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * Clears the plot first so an unchecked array disappears, then reads the other version's Shot
	 * and Receiver rows (ID, coordinates, Killed and the chosen column) and compares them with the
	 * current project's shot and receiver tables. The current side uses the column chosen in
	 * m_cmbColumn, so the two compared columns may differ in name. Only checked arrays are added
	 * back.
	 */
	protected void reloadPlot()
	{
		try
		{
			Java2D_Widget w=m_plotWidget.mainWidget();
			w.clearPaintableList();
			
			database();
			IDatabaseConnection db2=getDB();
			
			String otherColumn=m_cmbOtherColumn.getSelectedString();
			String column=m_cmbColumn.getSelectedString();
			double maxDist=Tools_Widget.extractDouble(m_txtMaxDistance, 20.0, 1.0, 5000.0);
			String sql;
			
			// The same other column is queried from both Shot and Receiver, so it must exist in
			// both tables of the other version.
			sql=String.format("SELECT ShotID, Easting, Northing, Killed, %s FROM Shot", otherColumn);
			Table_Abstract shotTableOther=db2.extractTableDataUsingQuery("Shot", sql, 10000000);
			Table_Abstract shotTable=RefractionStaticsProject.singleton().shotTable();
			m_shotArray.prep(shotTable, shotTableOther, "ShotID", column, otherColumn, maxDist);
			
			sql=String.format("SELECT ReceiverID, Easting, Northing, Killed, %s FROM Receiver", otherColumn);
			Table_Abstract recTableOther=db2.extractTableDataUsingQuery("Receiver", sql, 10000000);
			Table_Abstract recTable=RefractionStaticsProject.singleton().receiverTable();
			m_recArray.prep(recTable, recTableOther, "ReceiverID", column, otherColumn, maxDist);
			
			if (m_chkSource.isSelected())
				w.addPaintable(m_shotArray, -9999);
			if (m_chkReceiver.isSelected())
				w.addPaintable(m_recArray, -9999);
			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.mooz();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Dispatches the three buttons; events from any other source are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			RefractionStaticsProject.singleton();
			if (e.getSource()==m_loadButton)
			{
				reloadPlot();
			}
			else if (m_reloadProjectsButton==e.getSource())
			{
				reloadProjects();
			}
			else if (m_reloadColumnsButton==e.getSource())
			{
				reloadColumns();
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Fills the compare-with combo from the current project's geometry database, using Shot and
	 * Receiver columns.
	 */
	protected void reloadColumns()
	{
		try
		{
			IDatabaseConnection db=database();
			ArrayList<String> list=db.listOfColumnNames("Shot", "Receiver");
			m_cmbColumn.setStringArray(list);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Same listing, but from the geometry database of the other project and version chosen in the
	 * combos, opened through getDB.
	 */
	protected void reloadOtherColumns()
	{
		try
		{
			IDatabaseConnection db=getDB();
			ArrayList<String> list=db.listOfColumnNames("Shot", "Receiver");
			m_cmbOtherColumn.setStringArray(list);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Resolves the selected project's folder, preferring <name>.xtref when it exists over the bare
	 * name, lists the subfolders of its Versions folder as versions, then refreshes the
	 * other-column list for the version now selected.
	 */
	protected void reloadVersions()
	{
		try
		{
			String projectsPath=SharedApplicationData.staticsProjectPath();
			String selected=m_cmbOtherProject.getSelectedString();
			String fullProjectPath="";
			String fullProjectPathOld=projectsPath+'/'+selected;
			String fullProjectPathNew=projectsPath+'/'+selected+".xtref";
			if (Tools_FileSystem.exists_path(fullProjectPathNew))
				fullProjectPath=fullProjectPathNew;
			else
				fullProjectPath=fullProjectPathOld;
			
			String versionContainerPath=fullProjectPath+"/Versions";
			ArrayList<String> versions=Tools_FileSystem.subdirectories(versionContainerPath, false);
			m_cmbOtherVersion.setStringArray(versions);
			reloadOtherColumns();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Offers each subfolder of the statics project path that holds a ProjectDescription.xml,
	 * except the open project. Names appear without the .xtref suffix, so Alpha.xtref is listed as
	 * Alpha; reloadVersions and getDB add the suffix back when that folder exists. Ends by
	 * reloading versions for whichever project is now selected.
	 */
	protected void reloadProjects()
	{
		try
		{
			String currentProject=RefractionStaticsProject.singleton().name();
			String projectsPath=SharedApplicationData.staticsProjectPath();
			ArrayList<String> projects=new ArrayList<String>();
			ArrayList<String> subdirs=Tools_FileSystem.subdirectories(projectsPath,  false);
			for (String subdir : subdirs)
			{
				boolean sameProject=subdir.equalsIgnoreCase(currentProject);
				String fullProjectPath=projectsPath+'/'+subdir;
				String descFileName=fullProjectPath+"/ProjectDescription.xml";
				String projectName="";
				if (subdir.endsWith(".xtref"))
				{
					int endChar=subdir.length()-".xtref".length();
					projectName=subdir.substring(0, endChar);
				}
				else
				{
					projectName=subdir;
				}
				// Project folders are named <name>.xtref, so the stripped name is compared as well.
				if (!sameProject && !projectName.equalsIgnoreCase(currentProject))
				{
					if (Tools_FileSystem.exists_file(descFileName))
					{
						projects.add(projectName);
					}
				}
			}
			m_cmbOtherProject.setStringArray(projects);
			reloadVersions();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
	/**
	 * Opens <project folder>/Versions/<version>/geometry.db for the selected project and version,
	 * resolving the folder as reloadVersions does; returns null if anything throws.
	 */
	protected IDatabaseConnection getDB()
	{
		try
		{
			String projectsPath=SharedApplicationData.staticsProjectPath();
			String selectedProject=m_cmbOtherProject.getSelectedString();
			String fullProjectPath="";
			String fullProjectPathOld=projectsPath+'/'+selectedProject;
			String fullProjectPathNew=fullProjectPathOld+".xtref";
			if (Tools_FileSystem.exists_path(fullProjectPathNew))
				fullProjectPath=fullProjectPathNew;
			else
				fullProjectPath=fullProjectPathOld;
			String versionContainerPath=fullProjectPath+"/Versions";
			String selectedVersion=m_cmbOtherVersion.getSelectedString();
			String versionPath=versionContainerPath+'/'+selectedVersion;
			String fileNameDB=versionPath+"/geometry.db";
			IDatabaseConnection db=Tools_JDBC.getConnection(false, fileNameDB);
			return db;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return null;
		}
	}
	protected IDatabaseConnection database()
	{
		try
		{
			RefractionStaticsProject staticsProject=RefractionStaticsProject.singleton();
			IDatabaseConnection dbInterface=staticsProject.geometryDatabase();
			return dbInterface;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	/**
	 * A project change reloads versions, which in turn reloads the other columns; a version change
	 * reloads only the other columns; a column change needs no action.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender==m_cmbOtherProject)
				reloadVersions();
			else if (sender==m_cmbOtherVersion)
				reloadOtherColumns();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try
		{
			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
