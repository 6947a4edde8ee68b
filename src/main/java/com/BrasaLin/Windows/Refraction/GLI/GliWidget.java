/*
 * Shows a layered velocity model as a small basemap beside a stack of up to three cross-section
 * plots. The left pane holds model selection, a combo for the number of plots, description labels
 * and a map of shot and receiver points. Dragging a line on that map samples the project's current
 * GliModel along the line into the next ProfileLine slot, taken in turn, and rescales that slot's
 * plot. Each ProfileLine paints colored layer bands in its own plot and is also added to the map
 * to draw its line. A model chosen in the combo is loaded into the project singleton, and
 * m_ignoreModelCombo keeps reloads from firing while the combo is filled in code.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.GLI.GliModel;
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
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeModelProfileWidget;
import com.BrasaLin.Windows.Shared.PopupMenuButton;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class GliWidget extends JSplitPane
		implements	ActionListener,
					GenericObjectListener.Listener,
					ItemListener,
					Messenger.Listener,
					PopupMenuButton.Listener,
					ISaveableFrame
{
	public String TAB_NAME() {return "com.BrasaLin.Windows.Refraction.GLI.GLI_Widget";}
	public String TAB_LABEL()		{return "GLI";}
	public String TAB_DESCRIPTION()	{return "GLI";}
	public boolean TAB_UNIQUE()		{return true;}
	
	/**
	 * Samples velocity and elevation grids along one map line and paints them as a vertical
	 * section. The msg value passed by each widget picks what is drawn: PlotProfile gives the
	 * colored layer bands, PlotLine only the line in map coordinates.
	 */
	public class ProfileLine
		implements Java2D_PaintableInterface
	{
		/**
		 * Message values: the stacked plot registers this object with PlotProfile (1000);
		 * Java2D_Paint and the range methods treat PlotLine (1001) as the map line.
		 */
		public int PlotProfile=1000;
		public int PlotLine=1001;
		public Color ProfileLineColor=Color.BLACK;
		public boolean Valid=false;
		/**
		 * Stays -999 until StackedComposites assigns the slot index.
		 */
		public int LineIndex=-999;
		public double X1, Y1, X2, Y2;
		public double DX, DY, Length;
		public double X1shifted, X2shifted, Y1shifted, Y2shifted;
		/**
		 * The arrays below are sized from this value when the object is built, so changing
		 * NumPoints afterwards makes the sampling loops index past the rows.
		 */
		public int NumPoints=500;
		/**
		 * Row z holds layer z sampled at each point; row NumLayers+1 of Elevation is a flat floor
		 * set in createProfile.
		 */
		public float[][] Velocity;
		public float[][] Elevation;
		public float[] MaxVelocity=new float[10];
		public float[] MaxElevation=new float[10];
		public float[] MinVelocity=new float[10];
		public float[] MinElevation=new float[10];
		public float PlotMaxY, PlotMinY;
		public int NumLayers=0;
		//---------------------------------------------------------------------
		public ProfileLine()
		{
			try {
				Velocity=new float[10][NumPoints];
				Elevation=new float[10][NumPoints];
			} catch(Exception ex) {ExceptionMonitor.add(ex);}
		}
		//---------------------------------------------------------------------
		public void createProfile(double x1, double y1, double x2, double y2)
		{
			try {
				GliModel model=RefractionStaticsProject.singleton().getGliModel();
				Valid=false;
				this.NumLayers=model.LayerCount();
				if(	this.NumLayers<1 ) return;
				// Grids 0..NumLayers are read, so a model with N layers supplies N+1 velocity and
				// elevation grids.
				for(int z=0; z<=this.NumLayers; z++) {
					// -Float.MAX_VALUE is the lowest finite float, so the first sample always
					// replaces both seeds. Rows 0..NumLayers are reset here; with 10 rows and one
					// more row filled below, NumLayers must not exceed 8, or the throw lands in
					// the catch with Valid left false.
					this.MaxVelocity[z]=-Float.MAX_VALUE;
					this.MinVelocity[z]=Float.MAX_VALUE;
					this.MaxElevation[z]=-Float.MAX_VALUE;
					this.MinElevation[z]=Float.MAX_VALUE;
				}
				this.X1=x1;
				this.X2=x2;
				this.Y1=y1;
				this.Y2=y2;
				this.DX=this.X2-this.X1;
				this.DY=this.Y2-this.Y1;
				this.Length=Math.sqrt(this.DX*this.DX+this.DY*this.DY);
				// Turns the total offset into a per-sample step; with x1=0, x2=4990 and 500
				// points, DX becomes 10 and sample n lies at x=10n. Length keeps the full distance
				// for the section's horizontal axis.
				this.DX/=(double)(this.NumPoints-1);
				this.DY/=(double)(this.NumPoints-1);
				for(int n=0; n<this.NumPoints; n++) {
					double x=this.X1+this.DX*n;
					double y=this.Y1+this.DY*n;
					for(int z=0; z<=this.NumLayers; z++) {
						// Each sample takes the nearest grid value, so the section steps where
						// grid cells change and is not interpolated.
						this.Velocity[z][n]=(model.velocityGrid().get(z)).getNearestValue(x,y);
						this.Elevation[z][n]=(model.elevationGrid().get(z)).getNearestValue(x,y);
						this.MinElevation[z]=Math.min(this.MinElevation[z],this.Elevation[z][n]);
						this.MaxElevation[z]=Math.max(this.MaxElevation[z],this.Elevation[z][n]);
						this.MinVelocity[z]=Math.min(this.MinVelocity[z],this.Velocity[z][n]);
						this.MaxVelocity[z]=Math.max(this.MaxVelocity[z],this.Velocity[z][n]);
						
					}
				}
				//bottom layers
				float plotRange=this.MaxElevation[0]-this.MinElevation[this.NumLayers];
				this.PlotMaxY=this.MaxElevation[0]+0.1F*plotRange;
				this.PlotMinY=this.MinElevation[this.NumLayers]-0.1F*plotRange;
				// Row NumLayers+1 is filled with the plot floor so the last velocity band in
				// Java2D_Paint has a lower edge to fill down to.
				for(int n=0; n<this.NumPoints; n++) {
					this.Elevation[this.NumLayers+1][n]=this.PlotMinY;
				}
				// Valid is set only after every step above has finished; any exception leaves it
				// false and the paint and range methods then do nothing.
				this.Valid=true;
			} catch(Exception ex) {ExceptionMonitor.add(ex); this.Valid=false;}
		}
		//---------------------------------------------------------------------
		public boolean Java2D_ImageContentsDirty(int msg) {return false;}
		/**
		 * Only paint level 0 exists, matching the PaintLevel check in Java2D_Paint.
		 */
		public int Java2D_MaximumPaintLevel(int msg) {return 0;}
		public void Java2D_Paint(Java2D_PaintParameter pp, int msg)
		{
			try {
				if(!this.Valid) return;
				if(pp.PaintLevel!=0) return;
				ProfileLine pl=new ProfileLine();
				Java2D_ColorArrayWrapper caw=pp.ColorArrayWrapper;
				Java2D_Transform trans=pp.Transform;
				Graphics2D g2d=pp.G2D;
				double scaleX=trans.scaleX();
				double shiftX=trans.shiftX();
				double scaleY=trans.scaleY();
				double shiftY=trans.shiftY();
				// The map line uses world X/Y directly, while the section below uses distance
				// along the line as X.
				if(msg==this.PlotLine) {
					g2d.setColor(this.ProfileLineColor);
					g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_3);
					int x1=(int)(this.X1*scaleX+shiftX);
					int y1=(int)(this.Y1*scaleY+shiftY);
					int x2=(int)(this.X2*scaleX+shiftX);
					int y2=(int)(this.Y2*scaleY+shiftY);
					g2d.drawLine(x1,y1,x2,y2);
					return;
				}
				double segLength=this.Length/(double)(this.NumPoints-1);
				// Band width in pixels covers one sample step plus one; with segLength 10 and
				// scaleX 0.5, px=6 and each rect starts 3 pixels left of the sample with width 7.
				int px=1+(int)(scaleX*segLength);
				// Band r is filled between horizon r and horizon r+1 in the color of Velocity[r];
				// values the color wrapper rejects leave a gap.
				for(int r=0; r<=this.NumLayers; r++) {
					for(int n=0; n<this.NumPoints; n++) {
						double x=(double)n*this.Length/(double)(this.NumPoints-1);
						int ix=(int)(x*scaleX+shiftX);
						int y1=(int)(this.Elevation[r][n]*scaleY+shiftY);
						int y2=(int)(this.Elevation[r+1][n]*scaleY+shiftY);
						if(!caw.valueOK(this.Velocity[r][n])) continue;
						Color c=caw.colorUsingValue(this.Velocity[r][n]);
						g2d.setColor(c);
						g2d.fillRect(ix-px/2,y1,px+1,y2-y1);
					}
				}
				g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);
				g2d.setColor(Color.BLACK);
				// Horizons 0..NumLayers are then traced in black over the bands; the floor row is
				// not outlined.
				for(int r=0; r<=this.NumLayers; r++) {
					for(int n=1; n<this.NumPoints; n++) {
						//horizontal
						double x1=(double)(n-1)*this.Length/(double)(this.NumPoints-1);
						int ix1=(int)(x1*scaleX+shiftX);
						double x2=(double)(n)*this.Length/(double)(this.NumPoints-1);
						int ix2=(int)(x2*scaleX+shiftX);
						int iy1=(int)(scaleY*this.Elevation[r][n-1]+shiftY);
						int iy2=(int)(this.Elevation[r][n]*scaleY+shiftY);
						g2d.drawLine(ix1,iy1,ix2,iy2);
						
					}
				}
			} catch(Exception ex) {ExceptionMonitor.add(ex);}
		}
		//---------------------------------------------------------------------
		public void Java2D_PaintDatum(Java2D_PaintParameter pp) {}
		//---------------------------------------------------------------------
		public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int msg)
		{
			try {
				if(!this.Valid) return;
				if(msg==this.PlotLine) return;
				// Horizontal range is -5% to 105% of the line length, e.g. -50 to 1050 for a
				// 1000-unit line; the map line adds nothing so it does not change the map's
				// extent.
				rangeX.expandRange(0.-this.Length*0.05);
				rangeX.expandRange(this.Length*1.05);
				rangeY.expandRange(this.PlotMaxY);
				rangeY.expandRange(this.PlotMinY);
			} catch(Exception ex) {ExceptionMonitor.add(ex);}
		}
		//---------------------------------------------------------------------
		public void Java2D_RangeColor(Range_Double rangeC, int msg)
		{
			// The color scale spans every layer's velocity along the line, so all stacked plots
			// share colors only if their lines see similar velocities.
			try {
				if(!this.Valid) return;
				if(msg==this.PlotLine) return;
				for(int z=0; z<=this.NumLayers; z++) {
					rangeC.expandRange(this.MinVelocity[z]);
					rangeC.expandRange(this.MaxVelocity[z]);
				}
			} catch(Exception ex) {ExceptionMonitor.add(ex);}
		}
	}
	//=========================================================================
	public class StackedComposites extends JPanel
			implements ComponentListener
	{
		public int m_numVisible=1;
		public ArrayList<ProfileLine> ProfileList=new ArrayList<ProfileLine>();
		public ArrayList<Java2D_SimpleComposite> PlotList=new ArrayList<Java2D_SimpleComposite>();
		public ArrayList<Java2D_Paintable_AxisLines> LineList=new ArrayList<Java2D_Paintable_AxisLines>();
		//---------------------------------------------------------------------
		public StackedComposites(int max)
		{
			try {
				// A null layout means placeWidgets sets every child's bounds by hand, so it has to
				// run again on each resize.
				this.setLayout(null);
				for(int n=0; n<max; n++) {
					ProfileLine pl=new ProfileLine();
					pl.LineIndex=n;
					Java2D_SimpleComposite w=new Java2D_SimpleComposite(false);
					this.LineList.add(new Java2D_Paintable_AxisLines());
					w.mainWidget().addPaintable(pl,pl.PlotProfile);
					w.mainWidget().addPaintable(this.LineList.get(n),-9999);
					// Slots 0 to 4 get red, blue, magenta, yellow and cyan, any later slot black;
					// the line on the map uses this color and the plot's vertical axis a lighter
					// shade of it.
					Color c=Color.BLACK;
					if(n==0) c=Color.RED;
					if(n==1) c=Color.BLUE;
					if(n==2) c=Color.MAGENTA;
					if(n==3) c=Color.YELLOW;
					if(n==4) c=Color.CYAN;
					pl.ProfileLineColor=c;
					c=Tools_GraphicalObjectLibrary.lighten(c);
					w.setVerticalAxisColor(c);
					this.PlotList.add(w);
					this.ProfileList.add(pl);
					this.add(w);
				}
				this.addComponentListener(this);
				this.placeWidgets();
			} catch(Exception ex) {ExceptionMonitor.add(ex);}
		}
		//---------------------------------------------------------------------
		public void setLinesVisible(boolean vis)
		{
			// Toggles the horizontal grid lines on every plot, visible or not, and calls mooz on
			// each plot's main widget.
			try {
				for(int n=0; n<this.LineList.size(); n++) {
					this.LineList.get(n).DrawHorizontalLines=vis;
					this.PlotList.get(n).mainWidget().mooz();
				}
			} catch(Exception ex) {ExceptionMonitor.add(ex);}
		}
		//---------------------------------------------------------------------
		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}
		public void componentResized(ComponentEvent e)
		{
			try {
				this.placeWidgets();
			} catch(Exception error) {ExceptionMonitor.add(error);}
		}
		public void componentShown(ComponentEvent e) {}
		//---------------------------------------------------------------------
		public void placeWidgets()
		{
			try {
				int width=this.getSize().width;
				int height=this.getSize().height;
				// m_numVisible is clamped to 1..PlotList.size(), so 0 or a negative value still
				// shows one plot and too large a value shows all.
				this.m_numVisible=Math.max(1,this.m_numVisible);
				this.m_numVisible=Math.min(this.m_numVisible,this.PlotList.size());
				// Integer division: a 600-pixel panel with 3 plots gives 200 each, and with 601
				// pixels the extra row stays empty.
				int pixPer=height/this.m_numVisible;
				for(int n=0;  n<this.PlotList.size(); n++) {
					this.PlotList.get(n).setVisible(n<this.m_numVisible);
				}
				int top=0;
				// Hidden plots keep their old bounds; only the visible ones are laid out from the
				// top.
				for(int n=0; n<this.m_numVisible; n++) {
					this.PlotList.get(n).setBounds(0,top,width,pixPer);
					top+=pixPer;
				}
			} catch(Exception ex) {ExceptionMonitor.add(ex);}
		}
		//---------------------------------------------------------------------
		public void setNumVisible(int num)
		{
			// Stores the requested count unchecked; placeWidgets applies the clamp.
			try {
				this.m_numVisible=num;
				this.placeWidgets();
			} catch(Exception error) {ExceptionMonitor.add(error);}
		}
	}
	//=========================================================================
	protected JLabel m_lblXMax=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblXMin=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblYMax=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblYMin=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblLayers=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblElevNumX=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblElevNumY=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblVelNumX=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblVelNumY=new JLabel("",SwingConstants.RIGHT);
	protected JLabel m_lblMemory=new JLabel("",SwingConstants.RIGHT);
	protected JButton m_btnCreateNew;
	protected JButton m_btnUpdate;
	protected JButton m_btnStatics;
	protected JButton m_btnReload;
	/**
	 * True while the model combo is changed in code, so handleGenericObjectListener does not
	 * reload the model for that change.
	 */
	protected boolean m_ignoreModelCombo;
	/**
	 * Count of stacked plots and of entries in the plot-count combo.
	 */
	protected int m_maxVisible=3;
	/**
	 * Slot that the next dragged line fills; loadMapProfile wraps it back to 0 after the last
	 * visible plot.
	 */
	protected int m_nextIndex=0;
	protected StackedComposites m_stackedComposites;
	protected Java2D_SimpleComposite m_smallMapWidget;
	protected JComboBox<String> m_cmbNumVisible=new JComboBox<String>();
	protected ComboStringListWrapper m_modelCombo=new ComboStringListWrapper();
	protected GliNewModelDialog m_newModelDialog;
	protected Java2D_UserEventConsumer_Line m_profileLineUEC=new Java2D_UserEventConsumer_Line();
	//-------------------------------------------------------------------------
	public GliWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			System.out.println("Opened GLI window.");
			// The left pane is built first because it creates m_cmbNumVisible and
			// m_smallMapWidget, which the steps below and reloadMap use.
			this.setLeftComponent(this.createLeft());
			m_stackedComposites=new StackedComposites(m_maxVisible);
			this.setRightComponent(m_stackedComposites);
			// Index 2 was selected in createModelTab, so three plots are shown at start.
			m_stackedComposites.setNumVisible(m_cmbNumVisible.getSelectedIndex()+1);
			Messenger.singleton().addListener(this);
			this.reloadModelCombo();
			// Loads whichever folder the freshly filled combo selected; an empty list loads
			// nothing.
			this.loadModel();
			this.reloadMap();
			m_profileLineUEC.SymmetricLine=false;
			m_profileLineUEC.addListener(this);
			// The line consumer is attached last, so no drag can reach loadMapProfile before the
			// plots and map exist.
			m_smallMapWidget.mainWidget().addEventConsumer(m_profileLineUEC);
			m_smallMapWidget.mainWidget().addZoomer();
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	protected JComponent createLeft()
	{
		try {
			JTabbedPane topTabs=new JTabbedPane();
			topTabs.addTab("Model",this.createModelTab());
			topTabs.addTab("Update",this.createUpdateTab());
			return topTabs;
		} catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	//-------------------------------------------------------------------------
	protected JComponent createRight()
	{
		try {
			JTabbedPane topTabs=new JTabbedPane();
			return topTabs;
		} catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	//-------------------------------------------------------------------------
	protected JComponent createModelTab()
	{
		try {

			LinearLayoutWidget main=LinearLayoutWidget.vert(0,null);
			
			LinearLayoutWidget sub=main.createVertical(0,"Select model",0);

			sub.addComponent(m_modelCombo,10);
			m_modelCombo.listener().addListener(this);

			m_btnReload=sub.createButton("Reload list",this,0);

			m_btnCreateNew=sub.createButton("New model",this,0);
			
			for(int n=1; n<=m_maxVisible; n++) {
				String s=Integer.toString(n)+" plots visible";
				m_cmbNumVisible.addItem(s);
			}
			// The item listener is added after this initial selection, so it fires no
			// itemStateChanged while m_stackedComposites is still null.
			m_cmbNumVisible.setSelectedIndex(2);
			m_cmbNumVisible.addItemListener(this);
			main.addComponent(m_cmbNumVisible,0);

			GridLayoutWidget grid=main.createGridLayoutWidget(0,"Model description",0);
			int row=0;
			grid.addSimple(row++,new JLabel("Number of layers"),m_lblLayers);
			grid.addSimple(row++,new JLabel("Number of elevation grid points, X"),m_lblElevNumX);
			grid.addSimple(row++,new JLabel("Number of elevation grid points, Y"),m_lblElevNumY);
			grid.addSimple(row++,new JLabel("Number of velocity grid points, X"),m_lblVelNumX);
			grid.addSimple(row++,new JLabel("Number of velocity grid points, Y"),m_lblVelNumY);
			grid.addSimple(row++,new JLabel("Total model memory (MB)"),m_lblMemory);
			
			JLabel lbl=new JLabel("Left-click and drag to display profiles",SwingConstants.CENTER);
			lbl.setForeground(Color.blue);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			main.addComponent(lbl,0);

			m_smallMapWidget=new Java2D_SimpleComposite(true);
			m_smallMapWidget.setAxesVisible(false,false);
			main.addComponent(m_smallMapWidget,10);

			return main;
		} catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	//-------------------------------------------------------------------------
	protected JComponent createUpdateTab()
	{
		try {

			LinearLayoutWidget main=LinearLayoutWidget.vert(0,null);
			
			LinearLayoutWidget sub=main.createHorizontal(0,"Update model",0);

			m_btnUpdate=sub.createButton("Update",this,0);
			
			m_btnStatics=sub.createButton("Statics",this,0);
			
			GridLayoutWidget grid=main.createGridLayoutWidget(0,"Update options",0);
			int row=0;

			return main;
		} catch(Exception ex) {ExceptionMonitor.add(ex); return null;}
	}
	//-------------------------------------------------------------------------
	protected void reloadMap()
	{
		// Rebuilds the map from scratch: shot and receiver geometry as filled squares, then one
		// ProfileLine per visible plot. Profiles that are not Valid paint nothing.
		try {
			System.out.println("reloadMap()");
			Java2D_Widget w=m_smallMapWidget.mainWidget();
			m_smallMapWidget.setColorTitle("");
			w.clearPaintableList();
			//Shot file
			Java2D_Paintable_Table po=Tools_RefractionStaticsProject.loadGeomPO("Shot");
			po.Symbol=Java2D_PointSymbol.FilledSquare;
			w.addPaintable(po,-9999);
			//Receiver file
			po=Tools_RefractionStaticsProject.loadGeomPO("Receiver");
			po.Symbol=Java2D_PointSymbol.FilledSquare;
			w.addPaintable(po,-9999);
			//Profile line
			for(int n=0; n<=m_cmbNumVisible.getSelectedIndex(); n++) {
				ProfileLine profile=m_stackedComposites.ProfileList.get(n);
				w.addPaintable(profile,DelayTimeModelProfileWidget.ProfileLine.PlotLine);
			}
			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.mooz();
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	protected void reloadModelCombo()
	{
		try {
			// Subfolders of the GLI projects path are the model names; ShotRecStacks is skipped,
			// compared ignoring case.
			m_ignoreModelCombo=true;
			String gliPath=RefractionStaticsProject.singleton().gliProjectsPath();
			ArrayList <String> folders=Tools_FileSystem.subdirectories(gliPath,false);
			ArrayList <String> models=new ArrayList<String>();
			for(String folder:folders) {
				if(folder.equalsIgnoreCase("ShotRecStacks")) continue;
				models.add(folder);
			}
			m_modelCombo.setStringArray(models);
			m_ignoreModelCombo=false;
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	protected void loadMapProfile()
	{
		try {
			while(m_nextIndex<0) m_nextIndex++;
			if(m_nextIndex>m_cmbNumVisible.getSelectedIndex())
				m_nextIndex=0;
			ProfileLine pl=m_stackedComposites.ProfileList.get(m_nextIndex);
			// Samples the project's current model along the dragged world coordinates; with no
			// layers the profile stays invalid.
			pl.createProfile(	m_profileLineUEC.StartWorldX,	m_profileLineUEC.StartWorldY,
								m_profileLineUEC.EndWorldX,		m_profileLineUEC.EndWorldY	);
			m_stackedComposites.PlotList.get(m_nextIndex).mainWidget().mooz();
			// The map is rebuilt so the new line is drawn in that slot's color.
			this.reloadMap();
			m_nextIndex++;
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	public void createNewModel()
	{
		try {
			// The model dialog is shown only if the layer dialog was accepted, and is created once
			// and reused on later calls.
			GliNewModelLayerSelectionDialog layerDialog=new GliNewModelLayerSelectionDialog();
			layerDialog.showDialog();
			if(layerDialog.OK) {
				if(m_newModelDialog==null)
					m_newModelDialog=new GliNewModelDialog();
				m_newModelDialog.showDialog();
			}
			// The && order matters: when the layer dialog was cancelled, m_newModelDialog may
			// still be null and is not read.
			if(layerDialog.OK && m_newModelDialog.OK) {
				this.reloadModelCombo();
				GliModel model=RefractionStaticsProject.singleton().getGliModel();
				if(model!=null) {
					// The combo is pointed at the project's current model name with reloads
					// suppressed, so that model is not loaded again from disk.
					m_ignoreModelCombo=true;
					m_modelCombo.setPreferredSelected(model.name());
					m_ignoreModelCombo=false;
				}
				this.handleNewModel();
			}
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	public void handleNewModel()
	{
	}
	//-------------------------------------------------------------------------
	public void loadModel()
	{
		try {
			// A null or empty selection returns without replacing the project's model.
			String name=m_modelCombo.getSelectedString(); if(name==null) return;
			if(name.length()<1) return;
			GliModel model=new GliModel();
			model.load(name);
			RefractionStaticsProject.singleton().setGliModel(model);
			this.handleNewModel();
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e)
	{
		try {
			// The model is read once up front; Update and Statics print a message and do nothing
			// when no model is set.
			GliModel model=RefractionStaticsProject.singleton().getGliModel();
			if(e.getSource()==m_btnCreateNew) {
				this.createNewModel();
			}
			if(e.getSource()==m_btnUpdate) {
				if(model==null) {
					System.out.println("No model selected.");
				} else {
					System.out.println("Updating model.");
					model.testModelUpdate();
				}
			}				
			if(e.getSource()==m_btnStatics) {
				if(model==null) {
					System.out.println("No model selected.");
				} else {
					System.out.println("Computing statics.");
					model.computeStatics();
				}
			}				
			if(e.getSource()==m_btnReload) {
				this.reloadModelCombo();
			}				
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try {
			if(sender==m_profileLineUEC) {
				// Only a finished drag that is not flagged as tiny builds a profile; events during
				// the drag return early.
				if(m_profileLineUEC.Dragging) return;
				if(m_profileLineUEC.TinyLine) return;
				this.loadMapProfile();
			}
			// Events from the line consumer end here as well, because it is not the model combo.
			if(sender!=m_modelCombo) return;
			if(!m_ignoreModelCombo) {
				this.loadModel();
			}
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	public void itemStateChanged(ItemEvent e)
	{
		try {
			if(e.getSource()==m_cmbNumVisible) {
				// Changing the plot count restarts filling at slot 0 and rebuilds the map so only
				// lines of visible plots show. JComboBox fires both a deselect and a select event,
				// so this runs twice per change with the same result.
				m_nextIndex=0;
				m_stackedComposites.setNumVisible(m_cmbNumVisible.getSelectedIndex()+1);
				this.reloadMap();
			}
		} catch(Exception error) {ExceptionMonitor.add(error);}
	}
	//-------------------------------------------------------------------------
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try {
			// When the model changes elsewhere, the folder list is refreshed and the combo is set
			// to the new model's name.
			if(message==Messenger.Message.GliModelChanged) {
				this.reloadModelCombo();
				GliModel model=RefractionStaticsProject.singleton().getGliModel();
				if(model!=null) {
					m_modelCombo.setSelectedItem(model.name());
				}
			}
		} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	//-------------------------------------------------------------------------
	public void handlePopupMenuButton(PopupMenuButton button, String text) {}
	//-------------------------------------------------------------------------

}
