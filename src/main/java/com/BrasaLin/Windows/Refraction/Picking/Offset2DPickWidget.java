/*
 * Builds an interactive picking window for offset-binned ensembles. The left cards hold offset bin
 * selection, a processing sequence and display options; the right side holds the trace plot,
 * picker controls and a time-axis lock. An ensemble chosen in the offset bin widget becomes the
 * input ensemble, is copied, run through the sequence and shown. Mouse and key events from the
 * plot come back through one listener method that dispatches on the sender, and picks are edited
 * through the shared PickerGizmo against both the processed and the input ensemble. Messenger
 * broadcasts about picks, polarity, geometry or project version make the window reprocess what it
 * shows.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_Ensemble_RefractionProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.ApplicationFrames.INumberedWidget;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class Offset2DPickWidget extends JSplitPane
								implements
									INumberedWidget,
									ActionListener,
									GenericObjectListener.Listener,
									ItemListener,
									Java2D_VertStackedEnsembleDisplayWidget.Listener,
									Messenger.Listener
{
	protected BitmapCardWidget								m_bitmapCardWidget				 = new BitmapCardWidget();
	protected OffsetBinNavigationWidget						m_offsetBinWidget				 = new OffsetBinNavigationWidget(true,false);
	protected Sequence_MainWidget							m_workerWidget;
	protected PickDisplayWidget								m_pickDisplayWidget;
	protected PickerGizmoWidget								m_pickerGizmoWidget;
	protected Java2D_EnsembleDisplayOptionsWidget			m_wiggleOptionsWidget;
	protected TraceBackgroundWidget							m_traceBackgroundWidget;
	protected EnsembleWorker_Sequence						m_sequence;
	protected JCheckBox										m_reloadIfDtModCheck;
	protected Java2D_VertStackedEnsembleDisplayWidget		m_widget;
	protected Java2D_AxisLocker								m_axisLockerTime;
	protected BitmapCardWidget								m_rightBitmapCardWidget			 = new BitmapCardWidget();
	/**
	 * Raw ensemble taken from the offset bin widget; pick edits and copied pick headers are
	 * written here, and it is never handed to the sequence directly.
	 */
	protected Ensemble										m_inputEnsemble					 = new Ensemble();
	/**
	 * Scratch target reused on every processing run, so the sequence always works on a fresh copy
	 * of the input.
	 */
	protected Ensemble										m_inputEnsemble_Copy			 = new Ensemble();
	/**
	 * Output of the sequence; null until an ensemble has been processed, and set to null again
	 * whenever the input is null.
	 */
	protected Ensemble										m_processedEnsemble;
	/**
	 * Installed in place of the left-click consumer only while the picker's left-click action adds
	 * or kills control points.
	 */
	protected Java2D_UserEventConsumer_MultiLineSegments	m_lineSegmentUEC				 = new Java2D_UserEventConsumer_MultiLineSegments();
	protected Java2D_UserEventConsumer_KeyPressed			m_keyUEC						 = new Java2D_UserEventConsumer_KeyPressed();
	protected Java2D_UserEventConsumer_ButtonPressed		m_leftClickUEC					 = new Java2D_UserEventConsumer_ButtonPressed(1);
	protected Java2D_UserEventConsumer_ButtonPressed		m_middleClickUEC				 = new Java2D_UserEventConsumer_ButtonPressed(2);
																							   
	protected ParameterTree									m_parameters					 = new ParameterTree();
	/**
	 * Stays null until setWidgetNumber runs, so it is unset for a saveParameters call made before
	 * then.
	 */
	protected String										m_paramFileName;
	protected int											m_widgetNumber					 = 1;
																							   
	public int getWidgetNumber() { return m_widgetNumber; }
	/**
	 * Derives both file names from the project's GUI options path and the number. For example,
	 * number 3 gives ".../Offset2D_3Options.xml" for parameters and ".../Offset2D_3.SequenceXML"
	 * for the sequence. The tree is read before it is handed to the options widget, so that widget
	 * sees the loaded values. The number is stored first, so it stays set even if reading fails.
	 */
	public void setWidgetNumber(int number)
	{
		m_widgetNumber = number;
		try
				{
					RefractionStaticsProject p = RefractionStaticsProject.singleton();
					String root = p.guiOptionsPath()+"/Offset2D_"+Integer.toString(m_widgetNumber);
					m_paramFileName = root+"Options.xml";
					m_parameters.read(m_paramFileName);
					m_wiggleOptionsWidget.setParentParameterTree(m_parameters);
					String sfn = root+".SequenceXML";
					m_workerWidget.setFileName(sfn);
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
				}
	}
	/**
	 * The options widget writes its state into the tree first, so the file that is saved holds the
	 * current display options.
	 */
	public void saveParameters()
	{
		try
				{
					m_wiggleOptionsWidget.saveParameters();
					m_parameters.save(m_paramFileName);
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
				}
	}
															   
	/**
	 * The left side is built first because it creates the options widget that createRightPlot
	 * passes to the plot, and the plot must exist before loadUEC installs consumers on it.
	 */
	public Offset2DPickWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
				{
															   
					setLeftComponent(createLeft());
					setRightComponent(createRightParent());
					setOneTouchExpandable(true);
															   
					m_lineSegmentUEC.addListener(this);
					m_leftClickUEC.addListener(this);
					m_middleClickUEC.addListener(this);
					m_keyUEC.addListener(this);
					loadUEC();
															   
					Messenger.singleton().addListener(this);
					PickerGizmo.singleton().listener().addListener(this);
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
				}
	}
	protected JComponent createRightParent()
	{
		try
				{
					JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
					splitter.setLeftComponent(createRightPlot());
					splitter.setRightComponent(createRightRight());
					splitter.setOneTouchExpandable(true);
					// A weight of 1.0 gives all extra width to the plot, so the control cards keep
					// their preferred width when the window resizes.
					splitter.setResizeWeight(1.0);
					return splitter;
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
					return null;
				}
	}
	protected JComponent createRightPlot()
	{
		try
				{
					LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
					LinearLayoutWidget sub = main.createHorizontal(0,null,0);
					Tools_FontChanger.changeSizeOfFont(sub,-2,null,true);
															   
					// Only panel index 0 of this display is addressed anywhere below.
					m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1);
					m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
					main.addComponent(m_widget,10);
					m_widget.addListener(this);
															   
					return main;
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
					return null;
				}
	}
	protected JComponent createRightRight()
	{
		try
				{
					LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
															   
					m_axisLockerTime = new Java2D_AxisLocker("Time lock","Lock axis ");
					m_axisLockerTime.listener().addListener(this);
					// Sets the initial bounds offered by the time lock; the lock only takes effect
					// once it notifies and the handler passes locked, min and max to the plot.
					m_axisLockerTime.setRange(-400.0,500.0);
					main.addComponent(m_axisLockerTime,0);
					main.addStretch(10);
					Tools_FontChanger.changeSizeOfFont(main,-1,null,true);
															   
					m_pickerGizmoWidget = new PickerGizmoWidget();
					m_rightBitmapCardWidget.addComponent(BitmapEnum.PickControl,m_pickerGizmoWidget,"Picker controls");
					m_rightBitmapCardWidget.addComponent(BitmapEnum.TaskList,main,"Axis locks, group info");
					m_rightBitmapCardWidget.setPreferredSize(new Dimension(200,500));
					return m_rightBitmapCardWidget;
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
					return null;
				}
	}
						  
	protected JComponent createLeft()
	{
		try
				{
					// The sequence notifies this widget when it changes; the handler reprocesses
					// only when SequenceModified is set.
					m_workerWidget = new Sequence_MainWidget("Picker",EnsembleWorker_Sequence.SequenceType.Interactive);
					m_sequence = m_workerWidget.sequence();
					m_sequence.addListener(this);
															   
					LinearLayoutWidget disp = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
					m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
					m_wiggleOptionsWidget.listener().addListener(this);
					m_pickDisplayWidget = new PickDisplayWidget();
					m_pickDisplayWidget.getListenerController().addListener(this);
					m_traceBackgroundWidget = new TraceBackgroundWidget("Trace color");
					m_traceBackgroundWidget.listener().addListener(this);
					disp.addComponent(m_wiggleOptionsWidget,0);
					disp.createGapLabel(15);
					disp.addComponent(m_traceBackgroundWidget,0);
					disp.createGapLabel(15);
					disp.addComponent(m_pickDisplayWidget,10);
															   
					m_offsetBinWidget.listener().addListener(this);
					m_bitmapCardWidget.addComponent(BitmapEnum.Basemap,m_offsetBinWidget,"Offset bin selection");
					m_bitmapCardWidget.addComponent(BitmapEnum.Sequence,m_workerWidget,"Ensemble processing sequence");
					m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle,disp,"Wiggle display options");
					m_bitmapCardWidget.setPreferredSize(new Dimension(300,500));
					return m_bitmapCardWidget;
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
					return null;
				}
	}
						  
	/**
	 * Broadcasts from this widget itself are ignored for PicksChanged, to avoid reacting to its
	 * own edits. Other pick changes copy the "FBP_User" trace header into the input ensemble, and
	 * nothing further happens when the copy returns less than one. For geometry messages the data
	 * is cast to an Integer ID, and a reload happens only if the input ensemble contains that
	 * receiver or shot. A polarity flip or a project version change always reloads. Every reload
	 * keeps the current zoom.
	 */
	public void handleMessenger(Messenger.Message message,Object sender,Object data)
	{
		try
				{
					boolean polarityFlipped = message==Messenger.Message.ReceiverPolarityFlipped
												||message==Messenger.Message.ShotPolarityFlipped
												||message==Messenger.Message.TracePolarityFlipped;
															   
					if (message==Messenger.Message.PicksChanged)
						{
							if (sender==this) return;
							Ensemble ensemble = (Ensemble) data;
							if (Tools_Ensemble.copyHeaderValue(ensemble,m_inputEnsemble,"Trace","FBP_User")<1) return;
							handlePicksModified(false);
							return;
						}
															   
					boolean reloadData = false;
					int reloadID = -9999;
					if (polarityFlipped)
						{
							// Polarity is reapplied to the input ensemble before reprocessing, so
							// the fresh copy carries the flipped traces.
							Tools_Ensemble_RefractionProject.setTracePolarity(m_inputEnsemble,true);
							reloadData = true;
						}
					if (message==Messenger.Message.ReceiverGeometryChanged)
						{
							reloadID = (Integer) data;
							reloadData = reloadData || Tools_Ensemble.hasReceiverID(m_inputEnsemble,reloadID);
						}
					if (message==Messenger.Message.ShotGeometryChanged)
						{
							reloadID = (Integer) data;
							reloadData = reloadData || Tools_Ensemble.hasShotID(m_inputEnsemble,reloadID);
						}
					if (message==Messenger.Message.ProjectVersionChanged) reloadData = true;
					if (reloadData) processInputEnsemble(false);
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
				}
	}
	
	public void handleEnsembleWidgetPaintEvent(Java2D_VertStackedEnsembleDisplayWidget widget,int widgetIndex,boolean imagePainted)
	{
	}
	
	/**
	 * Rebuilds the plot's consumer list from scratch each time, so a change of left-click mode
	 * swaps the line-segment consumer and the plain click consumer without leaving the old one
	 * installed. It is called at construction and whenever PickerGizmo notifies. The middle-click
	 * consumer, the key consumer and the zoomer are added in every mode.
	 */
	protected void loadUEC()
	{
		try
				{
					m_widget.clearUserEventConsumerList();
					PickerGizmo pg = PickerGizmo.singleton();
					boolean needControlPoint = pg.LeftClickAction==PickerGizmo.LeftClickActionEnum.ControlPointAdd
												||pg.LeftClickAction==PickerGizmo.LeftClickActionEnum.ControlPointKill;
					if (needControlPoint)
						{
							m_widget.addEventConsumer(0,m_lineSegmentUEC);
						}
					else
						{
							m_widget.addEventConsumer(0,m_leftClickUEC);
						}
					m_widget.addEventConsumer(0,m_middleClickUEC);
					m_widget.addEventConsumer(0,m_keyUEC);
					m_widget.addZoomer();
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
				}
	}
	
	protected IDatabaseConnection database()
	{
		try
				{
					return RefractionStaticsProject.singleton().geometryDatabase();
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
					return null;
				}
	}
	
	/**
	 * The pick display is prepared only for a non-null ensemble, but the plot and background still
	 * receive a null one. With unzoom, the wiggle paintables are rebuilt and the view is reset;
	 * otherwise everything is repainted at the current zoom.
	 */
	protected void prepareWidget(boolean unzoom)
	{
		try
				{
					if (m_processedEnsemble!=null) m_pickDisplayWidget.prepEnsemble(m_processedEnsemble);
					m_widget.setEnsemble(0,m_processedEnsemble);
					m_traceBackgroundWidget.setBackground(m_processedEnsemble);
					if (unzoom)
						{
							m_widget.clearAndLoadWigglePaintables();
							m_widget.unzoom();
						}
					else
						{
							m_widget.forcePaintAll();
						}
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
				}
	}
	/**
	 * Kill flags on the input are cleared before copying, so each run starts from unkilled traces.
	 * The required list of the copy's pick plot data is cleared before the sequence runs, and only
	 * the copy is processed, leaving the input ensemble as the place where picks are stored.
	 */
	protected void processInputEnsemble(boolean unzoom)
	{
		try
				{
					if (m_inputEnsemble==null) m_processedEnsemble = null;
					else
						{
							m_inputEnsemble.resetAllKillFlags();
							m_inputEnsemble.copyToOtherEnsemble(m_inputEnsemble_Copy);
							m_inputEnsemble_Copy.pickPlotData().clearRequiredList();
							m_processedEnsemble = m_sequence.work(m_inputEnsemble_Copy);
						}
					prepareWidget(unzoom);
				}
		catch (Exception ex)
				{
					ExceptionMonitor.add(ex);
				}
	}
	public void itemStateChanged(ItemEvent e)
	{
	}
	public void actionPerformed(ActionEvent e)
	{
		
	}
	protected void nextEnsemble()
	{
		
	}
	protected void priorEnsemble()
	{
		
	}
	/**
	 * The checks run in a fixed order and the first match ends handling: digits, Escape, the
	 * picker's off key, previous and next navigation, then general pick keys.
	 */
	protected void handleKeyUEC()
	{
		try
				{
					PickerGizmo pg = PickerGizmo.singleton();
					// digit keys are consumed without action
					if (m_keyUEC.KeyCode>=KeyEvent.VK_0&&m_keyUEC.KeyCode<=KeyEvent.VK_9)
						{
							int index = m_keyUEC.KeyCode-KeyEvent.VK_0;
							return;
						}

					if (m_keyUEC.EscapePressed)
					{
						// Escape is passed on as a control click at the key event's pixel X, the
						// same broadcast a control-left-click makes.
						PickerGizmo.broadcastControlClick(this,m_processedEnsemble,m_keyUEC.PixelX);
						return;
					}
if (pg.keyOff(m_keyUEC)) { return; }
															   
					if (pg.keyPriorEnsemble(m_keyUEC)||pg.keyPriorGroup(m_keyUEC))
						{
							// Previous ensemble and previous group both step the offset bin
							// widget, which then notifies this listener to load and process the
							// new ensemble.
							m_offsetBinWidget.goToPrev(true);
							return;
						}
					if (pg.keyNextEnsemble(m_keyUEC)||pg.keyNextGroup(m_keyUEC))
						{
							m_offsetBinWidget.goToNext(true);
							return;
						}
					
					// Pick keys are given the panel 0 transform so pixel positions can be mapped
					// onto the processed traces; a true return means picks changed.
					if (pg.handleKey(m_keyUEC,m_processedEnsemble,m_inputEnsemble,m_widget.transform(0),false))
						{
							handlePicksModified(true);
							return;
						}
				}
		catch (Exception error)
				{
					ExceptionMonitor.add(error);
				}
	}
	protected void handlePicksModified(boolean emitMessage)
	{
				
	}
	/**
	 * The pick name is set to "FBP_User" on every event, matching the header that handleMessenger
	 * copies. The offset bin check is a separate if rather than part of the else chain, so after a
	 * new ensemble is loaded and processed with unzoom, the sender is still tested against the
	 * chain below.
	 */
	public void handleGenericObjectListener(Object sender,Object data)
	{
		try
				{
					PickerGizmo pg = PickerGizmo.singleton();
					pg.PickName = "FBP_User";
															   
					if (sender==m_offsetBinWidget)
						{
							m_inputEnsemble = m_offsetBinWidget.getEnsemble();
							processInputEnsemble(true);
						}
					if (sender==PickerGizmo.singleton())
						{
							loadUEC();
						}
					else if (sender==m_traceBackgroundWidget)
						{
							prepareWidget(true);
						}
					else if (sender==m_keyUEC)
						{
							handleKeyUEC();
						}
					else if (sender==m_lineSegmentUEC)
						{
							// Control points are applied only after the segment gesture has
							// finished and no drag is in progress.
							if (m_lineSegmentUEC.Dragging) return;
							if (!m_lineSegmentUEC.Finished) return;
							if (pg.handleControlPoint(m_lineSegmentUEC,m_processedEnsemble,m_inputEnsemble))
								{
									handlePicksModified(true);
								}
							return;
						}
					else if (sender==m_middleClickUEC)
						{
						}
					else if (sender==m_leftClickUEC)
						{
							// A control-held left click is broadcast as a control click at its
							// pixel X instead of placing a pick.
							if (m_leftClickUEC.ControlDown)
								{
									
									PickerGizmo.broadcastControlClick(this,m_processedEnsemble,m_leftClickUEC.PixelX);
									return;
								}
															   
							if (pg.handleButtonPressed(m_leftClickUEC,m_processedEnsemble,m_inputEnsemble,false))
								{
									handlePicksModified(true);
								}
						}
					else if (sender==m_wiggleOptionsWidget)
						{
							saveParameters();
						}
					else if (sender==m_pickDisplayWidget)
						{
							// A pick display change only repaints in place, keeping the zoom,
							// since the processed ensemble is unchanged.
							prepareWidget(false);
						}
					else if (sender==m_axisLockerTime)
						{
							m_widget.setAxisLocked_Time(m_axisLockerTime.locked(),m_axisLockerTime.min(),m_axisLockerTime.max());
						}
					else if (sender==m_sequence)
						{
							// Only a modification of the sequence triggers reprocessing, and it
							// keeps the current zoom.
							if (m_sequence.MessageData.SequenceModified) processInputEnsemble(false);
						}
				}
		catch (Exception error)
				{
					ExceptionMonitor.add(error);
				}
	}
}
