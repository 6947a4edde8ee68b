/*
 * Renders a PNG image of every shot in the project's shot table that is not killed, saving them in
 * a named folder under the project's SnapshotVersions directory. The owner assigns the public
 * widget fields (axis lockers, processing sequence and display widgets), and they are used without
 * null checks. setListeners subscribes to grouping and plane changes, and each notification
 * re-runs setStatus, which enables the button only in the shot plane with grouping off. makeImages
 * reads each shot, filters a copy through Sequence, prepares it with the same display widgets,
 * paints wiggles with both axes into one composite image and writes Shot_<id>.png.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleSnapshots;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableObjectData;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisImage;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisImage;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Ensemble_Wiggles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class SnapshotWidget
	extends LinearLayoutWidget
	implements ActionListener, GenericObjectListener.Listener
	{
	//---------------------------------------------------------------------------------------------
	// Constructors
	
	public SnapshotWidget()
		{
		// The panel uses a vertical layout with no spacing.
		super(Direction.Vertical,0,null);
		
		try
			{	
			// create status information
			createGapLabel(12);
			String dir = "<HTML>A snapshot of each shot is saved on disk. These snapshots may be viewed very rapidly in the \"Snapshot QC\" window.  \"Grouping\" must be off. Must be in shot plane.</HTML>";
			addComponent(new JLabel(dir),0);
			
			createGapLabel(12);
			GridLayoutWidget w = createGridLayoutWidget(0,0);

			// snapshot settings
			w.addSimple(0,new JLabel("Name"),m_nameText);
			w.addSimple(1,new JLabel("Pixel width"),m_widthText);
			w.addSimple(2,new JLabel("Pixel height"),m_heightText);
			
			// MakeImages button
			createGapLabel(12);
			addComponent(m_errorLabel,0);
			createGapLabel(12);
			// This panel is passed as the listener, so clicks reach actionPerformed.
			m_button = createButton("Create snapshots",this,0);

			addComponent(m_progress,0);

			
			addStretch(10);
			Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
			}	
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);		
			}		
		}
	
	//---------------------------------------------------------------------------------------------
	// Method(s)

	public void setStatus()
		{
		try
			{
			// The button starts disabled and is enabled only if both checks pass. The plane check
			// runs first, so its message wins.
			m_errorLabel.setText(" ");
			m_button.setEnabled(false);
			
			// bad pick plane
			if(PlaneCombo.getPickPlane()!=PickPlaneEnum.Shot)
				{
				m_errorLabel.setForeground(Color.red);
				m_errorLabel.setText("Currently only works for shots");
				return;
				}
				
			// bad grouping
			if(!GroupControllerWidget.isGroupingOff())
				{
				m_errorLabel.setForeground(Color.red);
				m_errorLabel.setText("Grouping must be turned off");
				return;
				}
				
			// ok to make the images
			m_errorLabel.setForeground(Color.blue);
			m_errorLabel.setText("Okay to start...");
			m_button.setEnabled(true);
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);					
			}
		}
	


	/**
	 * GroupControllerWidget and PlaneCombo must be assigned before this is called.
	 */
	public void setListeners()
		{
		try
			{
			GroupControllerWidget.listener().addListener(this);
			PlaneCombo.getListenerController().addListener(this);
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);					
			}
		}
		
		
	/**
	 * Sender and data are ignored; any change simply re-checks the status.
	 */
	public void handleGenericObjectListener(Object sender, Object data)
		{
		try
			{
			setStatus();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);		
			}
		}

		
	public void makeImages()
		{
		try
			{
			// recreate the snapshot directory for this version
			String version = m_nameText.getText();
			// A separator makes getName differ from the text, so "a/b" gives "b" and is rejected
			// along with blank, "." and "..".
			if(version.trim().isEmpty() || version.equals(".") || version.equals("..") || !new File(version).getName().equals(version))
				{
				m_errorLabel.setForeground(Color.red);
				m_errorLabel.setText("Name must be a single folder name");
				return;
				}
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			String projectPath = project.projectPath();
			// The version folder is created, deleted and created again, so files from an earlier
			// run with the same name are removed.
			String snapPathRoot = Tools_FileSystem.confirmSubDirectoryExists(projectPath,"SnapshotVersions");
			String snapPath = Tools_FileSystem.confirmSubDirectoryExists(snapPathRoot, version);
			Tools_FileSystem.deletePathIfExists(snapPath);
			snapPath = Tools_FileSystem.confirmSubDirectoryExists(snapPathRoot, version);
			
			// shot table
			Table_Abstract table  = project.shotTable();
			int colID = table.column_indexOfColumn("ShotID");
			int colKilled = table.column_indexOfColumn("Killed");			
			int max = table.row_count();
			m_progress.setMaximum(max);
			m_progress.setValue(0);
			// The loop runs inside the button handler, so the bar is repainted directly in a fixed
			// 400 by 24 area.
			m_progress.paintImmediately(0,0,400,24);
			
			// base dimensions
			int width  = Tools_Widget.extractInteger(m_widthText,500,300,2000);
			int height = Tools_Widget.extractInteger(m_heightText,500,300,2000);
			// The y-axis strip is 60 pixels wide on the left and the x-axis strip is 40 pixels
			// tall on top.
			int axisWidth = 60;
			int axisHeight = 40;

			// axis makers
			Java2D_XAxisImage imageX = new Java2D_XAxisImage();
			Java2D_YAxisImage imageY = new Java2D_YAxisImage();
			// One composite is reused for every shot. For example, a 600 by 400 plot gives a 660
			// by 440 image.
			BufferedImage compositeImage = new BufferedImage(width+axisWidth,height+axisHeight,BufferedImage.TYPE_INT_ARGB);
			
			// build the painter
			Java2D_EnsembleSnapshots snapshots = new Java2D_EnsembleSnapshots(width,height);
			// The lock state and range from each axis locker are copied onto the painter's
			// transform.
			snapshots.Transform.setAxisLockedX(AxisLockerOffset.locked(), AxisLockerOffset.min(), AxisLockerOffset.max());
			snapshots.Transform.setAxisLockedY(AxisLockerTime.locked(), AxisLockerTime.min(), AxisLockerTime.max());
			Java2D_Paintable_Ensemble_Wiggles wigglePainter = new Java2D_Paintable_Ensemble_Wiggles();
			if(AxisWidget.isUniformSpacing())
				wigglePainter.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
			else
				{
				wigglePainter.setAxisTableColumn(AxisWidget.getAxisTable(),AxisWidget.getAxisColumn());
				wigglePainter.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
				}
			Java2D_PaintableObjectData pod = new Java2D_PaintableObjectData();
			pod.Paintable = wigglePainter;
			pod.Supplemental = -9999;
			snapshots.BufferedImageWrapper.displayList().add(pod);
			
			// make sure all the visual attributes are correct
			WiggleOptionsWidget.prepPainter(wigglePainter);
					
			// ensembles reused for every shot
			Ensemble ensemble = new Ensemble();
			Ensemble ensembleCopy = new Ensemble();
	
			// loop over all the shots
			for(int n=0;n<max; n++)
				{
				m_progress.setValue(n);
				m_progress.paintImmediately(0,0,400,24);
				
				// read the ensemble
				ensemble.clearTraces(false);
				int id = table.getInt(n,colID);
				boolean killed = table.getBool(n,colKilled);
				// A killed shot writes no file, but the progress bar still advances past it.
				if(!killed)
					{
					// get the ensemble
					project.ensemble_Shot(ensemble,id,true);
					// Kill flags are reset, and only the copy goes through the filters, so the
					// ensemble as read stays unprocessed.
					ensemble.resetAllKillFlags();
					ensemble.copyToOtherEnsemble(ensembleCopy);
					
					// run filters
					ensembleCopy.pickPlotData().clearRequiredList();
					Ensemble processedEnsemble = Sequence.work(ensembleCopy);
					// The widgets receive the processed ensemble's dictionary before they are
					// applied to that ensemble.
					AxisWidget.setEnsembleHeaderDictionary(processedEnsemble.dictionary());
					VisibleWidget.setEnsembleHeaderDictionary(processedEnsemble.dictionary());
					PickDisplayWidget.prepEnsemble(processedEnsemble);
					VisibleWidget.setVisibleTraces(processedEnsemble);
					BackgroundWidget.setBackground(processedEnsemble);
					// Sorting happens only for uniform spacing, which matches the axis type set on
					// the painter.
					if(AxisWidget.isUniformSpacing())
						AxisWidget.sortEnsemble(processedEnsemble);

					// make the snapshot
					wigglePainter.setEnsemble(processedEnsemble);
					snapshots.forcePaint();
					BufferedImage image = snapshots.BufferedImageWrapper.image();
					// The axis images are built from the transform's actual range, so they must be
					// made after forcePaint.
					BufferedImage axisX = imageX.image(width,axisHeight,snapshots.Transform.actualLeft(),snapshots.Transform.actualRight());
					BufferedImage axisY = imageY.image(axisWidth,height,snapshots.Transform.actualTop(),snapshots.Transform.actualBottom());
					
					// compose and save
					Graphics2D g2d = compositeImage.createGraphics();
					// The x-axis goes at (60,0), the y-axis at (0,40) and the plot at (60,40).
					g2d.drawImage(axisX, axisWidth, 0, null);
					g2d.drawImage(axisY,0,axisHeight,null);
					g2d.drawImage(image,axisWidth,axisHeight,null);
					g2d = null;
					
					// save
					String fileName = String.format("%s/Shot_%d.png", snapPath,id);
					File file = new File(fileName);
					ImageIO.write(compositeImage, "png", file);
					}
				}
			
			// done with progress bar
			m_progress.setValue(0);
			m_progress.paintImmediately(0,0,400,24);	
			
			System.gc();
			}
		catch(Exception ex)
			{
			ExceptionMonitor.add(ex);	
			}			
		}
		
	
	//---------------------------------------------------------------------------------------------
	// Overridden ActionListener method
	
	public void actionPerformed(ActionEvent e)
		{
		try
			{	
			// which button?
			if(e.getSource() != m_button)
				return;
			makeImages();
			}
		catch(Exception f)
			{
			ExceptionMonitor.add(f);	
			}		
		}
	
	//---------------------------------------------------------------------------------------------
	// Member data
	
	protected JLabel m_errorLabel = new JLabel(" ");
	protected JButton m_button;
	/**
	 * The default name gives the folder SnapshotVersions/Version1.
	 */
	protected JTextField m_nameText = new JTextField("Version1");
	protected JTextField m_widthText = new JTextField("600");
	protected JTextField m_heightText = new JTextField("400");
	protected JProgressBar m_progress = new JProgressBar();	
	
	/**
	 * The owner assigns these public collaborators, and makeImages, setStatus and setListeners use
	 * them directly.
	 */
	public Java2D_AxisLocker AxisLockerOffset;
	public Java2D_AxisLocker AxisLockerTime;
	public EnsembleWorker_Sequence Sequence;
	public TraceBackgroundWidget BackgroundWidget;
	public Java2D_EnsembleDisplayOptionsWidget WiggleOptionsWidget;
	public PickDisplayWidget PickDisplayWidget;
	public EnsembleVisibleTraceSelectionWidget VisibleWidget;
	public EnsembleGroupControllerWidget GroupControllerWidget;
	public EnsembleAxisSelectionWidget AxisWidget;
	public PickPlaneCombo PlaneCombo;
	}
