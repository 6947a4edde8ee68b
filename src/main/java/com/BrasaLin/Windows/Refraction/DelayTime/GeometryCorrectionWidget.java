/*
 * Horizontal panel that pairs a geometry-error plot with controls for the current shot or receiver
 * ensemble. setEnsemble passes the ensemble to the plot and fills a label with the size of the
 * predicted shift. The buttons move the shot or receiver by that shift, open a dragger, or blank
 * every on-branch pick whose delay-time error is above a cutoff. Blanked picks are written to both
 * the ensemble headers and the project trace table. Changes reported by the plot, and batch kills
 * made here, go out through this panel's own listener. The "Update branch" checkbox mirrors a
 * project flag and is kept in step through Messenger broadcasts.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.Column_Int;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.Tools_DelayTime;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Takes events from three sources: its buttons and checkbox through ActionListener, the plot
 * through GenericObjectListener, and the global Messenger.
 */
public class GeometryCorrectionWidget extends LinearLayoutWidget implements ActionListener,GenericObjectListener.Listener,Messenger.Listener {

	// fields
	protected GeometryErrorDisplayWidget m_widget;
	protected JButton m_applyButton;
	protected JButton m_openDraggerButton;
	protected JLabel m_distanceLabel = new JLabel("",JLabel.CENTER);
	protected Ensemble m_ensemble;
	protected PickPlaneEnum m_pickPlane;
	/**
	 * Parsed in killPicks each time it runs, so an edit takes effect on the next click; the label
	 * beside it gives the unit as milliseconds.
	 */
	protected JTextField m_txtCutoff = new JTextField("20");
	protected JButton m_btnKillPicks;
	protected JCheckBox m_chkUpdateBranch = new JCheckBox("Update branch");

	// callback
	protected GenericObjectListener m_listener = new GenericObjectListener();
	/**
	 * Broadcasts carry null data, so subscribers must re-read the ensemble or trace table
	 * themselves.
	 */
	public GenericObjectListener listener () {
		return m_listener;
	}

	// constructor
	public GeometryCorrectionWidget
	(
	)
	{
		super(LinearLayoutWidget.Direction.Horizontal,0,null);

		try {
			RefractionStaticsProject	p = RefractionStaticsProject.singleton();

			// graphical display widget
			m_widget = new GeometryErrorDisplayWidget();
			// Subscribing here is what lets pick kills and trace selections made in the plot reach
			// this panel's subscribers.
			m_widget.listener().addListener(this);
			this.addComponent(m_widget,10);

			// table
			LinearLayoutWidget	sub = createVertical(4,null,0);
			sub.addComponent(m_distanceLabel,0);
			m_distanceLabel.setForeground(Color.blue);
			m_distanceLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			// buttons
			m_applyButton = sub.createButton("Move to suggested location",this,0);
			m_openDraggerButton = sub.createButton("Open dragger dialog",this,0);
			// kill picks
			LinearLayoutWidget	sub1 = sub.createVertical(0,null,0);
			sub1.setBorder(BorderFactory.createRaisedBevelBorder());
			m_btnKillPicks = sub1.createButton("Kill bad picks ",this,0);
			// Cutoff field sits in the same bordered box as the kill button it feeds.
			sub1.addHorzPair(new JLabel("Cutoff (ms)"),0,m_txtCutoff,9);
			sub.addStretch(10);
			// Describes the plot's own input handling: a click blanks the nearest pick, and ESC
			// selects the trace nearest the pointer.
			String	help = "<html>Left-click to delete pick<br>Press ESC to select trace</html>";
			sub.createLabel(help,JLabel.LEFT,0);
			sub.addStretch(10);
			// update branch
			sub1 = sub.createVertical(0,null,0);
			sub1.addComponent(new JLabel("Update branch assignment during"),0);
			sub1.addComponent(new JLabel("geometry update iterations"),0);
			sub1.addComponent(m_chkUpdateBranch,0);
			m_chkUpdateBranch.addActionListener(this);
			// Starts from the project flag rather than a fixed default.
			m_chkUpdateBranch.setSelected(p.UpdateBranchDuringGeomCorr);

			// Runs after every child has been added, so the fully built tree is what gets passed
			// in.
			Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
			
			// register
			Messenger.singleton().addListener(this);
		}catch(Exception error) {
			ExceptionMonitor.add(error);
		}

	}

	// messenger callback
	public void handleMessenger(Messenger.Message message,Object sender,Object data) {

		try {
			// Every other message type is ignored.
			if (message != Messenger.Message.UpdateBranchOptionChanged) return;
			RefractionStaticsProject	p = RefractionStaticsProject.singleton();
			// Reads the project flag rather than the message data; the broadcast sends null data.
			m_chkUpdateBranch.setSelected(p.UpdateBranchDuringGeomCorr);

		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// callback
	public void handleGenericObjectListener(Object sender,Object data) {

		try {
			// Only events from the embedded plot are relayed; the plot's data is dropped and null
			// is sent on.
			if (sender == m_widget)	m_listener.broadcast(this,null);

		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// pick plane
	public void setPickPlane(PickPlaneEnum pp) {

		m_pickPlane = pp;
		// Forwarded so the plot can decide which plane's sticks to draw.
		m_widget.setPickPlane(pp);
		repaint();
	}

	// ensemble
	public void setEnsemble(Ensemble ensemble) {

		try {
			// change ensemble
			m_ensemble = ensemble;
			m_widget.setEnsemble(ensemble);
			// fill tracker
			if (m_ensemble != null) {
				Ensemble.PredictedCoordinates	pred = m_ensemble.predictedCoordinates();
				// 1e-06 is added to the sum under the root; with a shift of (3,4) that gives
				// sqrt(25.000001) ≈ 5.
				double				dist = Math.sqrt(1e-06 + pred.ShiftX*pred.ShiftX + pred.ShiftY*pred.ShiftY);
				double				az = 180 * Math.atan2(pred.ShiftY,pred.ShiftX) / 3.1416;
				// Adding 0.5 and then truncating rounds the non-negative distance to the nearest
				// integer, so 12.4 shows as 12 and 12.6 as 13.
				m_distanceLabel.setText("Predicted error: " + Integer.toString((int)(0.5 + dist)) + " (ft/m) ");
			} else {
				// A single space rather than an empty string, so the label keeps a line of text.
				m_distanceLabel.setText(" ");
			}
			// show it
			repaint();

		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// killPicks
	public void killPicks() {

		try {
			// With no ensemble there is nothing to scan, and nothing is written or broadcast.
			if (m_ensemble == null) return;
			// current kills
			Column_Int	kills = new Column_Int();
			float		cutoff = (float)Tools_Widget.extractDouble(m_txtCutoff,20,5,500);
			// Header slots of the user pick and of the trace-table row number, looked up once for
			// the loop below.
			int		indexPick = m_ensemble.dictionary().getEntryIndex("Trace","FBP_User");
			int		indexIndex = m_ensemble.dictionary().getEntryIndex("Trace","TraceIndex");
			int		numKilled = 0;
			// errors
			Tools_DelayTime.singleton().computeCurrentPickErrors(m_ensemble);
			// get the affected traces
			for (int n=0;n<m_ensemble.traceCount();n++) {
				// error data
				EnsembleTrace.DelayTimePickError	errorData = m_ensemble.trace(n).delayTimePickErrorData();
				// on branch?
				if (errorData.Branch < 1) continue;
				// high enough error?
				if (!(errorData.PickError > cutoff)) continue;
				// kill pick
				m_ensemble.trace(n).header().putFloat(indexPick,-9999);
				// flag the kill
				long			traceIndex = m_ensemble.trace(n).header().getLong(indexIndex);
				// Trace-table row numbers are gathered here so the table can be written in one
				// pass after the scan.
				kills.putLong(numKilled++,traceIndex);
			}
			// The table is left untouched and no broadcast is sent when no pick passed both tests.
			if (numKilled > 0) {
				// pick column
				RefractionStaticsProject	p = RefractionStaticsProject.singleton();
				int	colPick = p.traceTableWrapper().traceTable().column_indexOfColumn("FBP_User");
				// sort
				if (numKilled >= 2) kills.sort(numKilled);
				// kill dem
				for (int n=0;n<numKilled;n++) {
					long	traceIndex = kills.getLong(n);
					p.traceTableWrapper().traceTable().putFloat(traceIndex,colPick,-9999);
				}
				// save
				p.traceTableWrapper().traceTable().saveCurrentSection();
				// broadcast
				m_listener.broadcast(this,null);
			}
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	// actionPerformed
	public void actionPerformed(ActionEvent e) {

		try {
			RefractionStaticsProject	project = RefractionStaticsProject.singleton();
			// update branch during geometry correction?
			if (e.getSource() == m_chkUpdateBranch) {
				// The flag is set before the broadcast, because handleMessenger reads the flag
				// itself rather than the message.
				project.UpdateBranchDuringGeomCorr = m_chkUpdateBranch.isSelected();
				Messenger.broadcast(Messenger.Message.UpdateBranchOptionChanged,this,null);
				return;
			}
				
			// kill bad picks
			if (e.getSource() == m_btnKillPicks) {
				killPicks();
				return;
			}
			
			// use dragger?
			if (e.getSource() == m_openDraggerButton) {
				// Each test returns an ID of 1 or more when it matches; both are checked
				// independently, so an ensemble that passes both opens both draggers.
				int	shotID = Tools_Ensemble.isShotEnsemble(m_ensemble);
				int	recID = Tools_Ensemble.isReceiverEnsemble(m_ensemble);
				if (shotID >= 1) project.dragShot(m_ensemble,shotID);
				if (recID >= 1) project.dragReceiver(m_ensemble,recID);
				return;
			}
			
			// apply correction
			if (e.getSource() != m_applyButton) return;
			// Reached only for the apply button; every other source returned earlier or fails the
			// check just above.
			Ensemble.PredictedCoordinates	pred = m_ensemble.predictedCoordinates();
			// The suggested position is the current position plus the predicted shift, for example
			// (1000,2000) + (-12,5) = (988,2005).
			double				newX = pred.CurrentX + pred.ShiftX;
			double				newY = pred.CurrentY + pred.ShiftY;
			int				shotID = Tools_Ensemble.isShotEnsemble(m_ensemble);
			int				recID = Tools_Ensemble.isReceiverEnsemble(m_ensemble);
			// Here a receiver match takes precedence over a shot match, unlike the dragger branch,
			// where both can run.
			if (recID >= 1) {
				project.moveReceiver(recID,newX,newY);
			}else if (shotID >= 1) {
				project.moveShot(shotID,newX,newY);
			}

		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
}
