/*
 * Builds a tabbed Swing panel for creating constant-velocity volume stacks and for viewing and
 * horizon-picking inline sections of up to four stacks stored under the project's VolumeStacks
 * directory. The first tab splits into a card panel of settings (stack selector with basemap,
 * new-stack parameters, processing sequence, overlay) and a vertically stacked ensemble display
 * next to a picking panel; three further tabs each hold a VolumeStackHorizonWidget. Each Wrapper
 * ties one stack combo and inline spinner to a VolumeStackManager and one plot slot; its changes
 * are broadcast to the outer widget, which loads the ensemble and redraws the plots and basemap.
 * Picks made through the shared PickerGizmo singleton are written back through the manager before
 * a wrapper's ensemble is replaced. Construction order matters: createMain builds the wrappers and
 * display widgets that reloadStacks, reloadPlots and reloadMap then fill.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Stack.Action_ConstantVelocityStack;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Stack.VolumeStackManager;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleCdpOverlay;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStackHorizonWidget;
import com.BrasaLin.Windows.Volume.Stack.VolumeStack_InterpolatedWellTopWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StackVolumeWidget extends JTabbedPane
	implements Messenger.Listener, ActionListener, ItemListener,
	GenericObjectListener.Listener
	{
		// Fields
		
			protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();
			/**
			 * Created in createLeft; its sequence is kept in m_sequence and handed to each new
			 * stack action, and createSequenceWidget places this same instance in its card.
			 */
			protected Sequence_MainWidget m_workerWidget;
			protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
			protected VolumeStack_InterpolatedWellTopWidget m_overlayWidget;
			protected EnsembleWorker_Sequence m_sequence;
			/**
			 * Display with four plot slots, created in createRightPlot; each wrapper registers its
			 * event consumers on its PlotIndex slot and reloadPlots feeds ensembles into the
			 * visible slots. It is still null while the wrappers are built, so wrapper code that
			 * touches it checks for null first.
			 */
			protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
			protected Java2D_AxisLocker m_axisLockerTime;
			protected VolumeStackHorizonWidget m_horizonWidget;
			protected PickerGizmoWidget m_pickerGizmoWidget;
			/**
			 * Holds the four horizon column names; its selected index chooses the horizon cleared
			 * by killSelectedPicks and its text becomes PickerGizmo.PickName on every wrapper
			 * event.
			 */
			protected JComboBox<String> m_pickHorizonCombo = new JComboBox<String>();
			protected JButton m_killHorizonPicksButton;
		
			protected Java2D_SimpleComposite m_basemap;
			protected JButton m_reloadMapButton;
			/**
			 * Geometry paintables cached between calls so reloadMap(false) can redraw without
			 * reloading them; when loadGeomPO gives null, that layer is left off the basemap.
			 */
			protected Java2D_Paintable_Table m_shotPaintable = null;
			protected Java2D_Paintable_Table m_receiverPaintable = null;
		
			protected JButton m_stackButton;
			/**
			 * Initial texts of these fields are the defaults shown to the user; createNewStack
			 * parses and bounds each one through Tools_Widget.
			 */
			protected JTextField m_newStackNameText = new JTextField("");
			protected JTextField m_muteText = new JTextField("25");
			protected JTextField m_minOffText = new JTextField("0");
			protected JTextField m_maxOffText = new JTextField("7000");
			protected JTextField m_minTimeText = new JTextField("400");
			protected JTextField m_maxTimeText = new JTextField("700");
			protected JTextField m_digiText = new JTextField("4");
			protected JTextField m_radiusText = new JTextField("1");
			protected JTextField m_velocityText = new JTextField("12000");
			protected ComboStringListWrapper m_versionCombo = new ComboStringListWrapper();
			protected ComboStringListWrapper m_columnCombo = new ComboStringListWrapper();
			protected JButton m_reloadVersionColumnButton;
			protected VelocityVersionSelectionWidget m_velVersionWidget;
			/**
			 * True only when the VolumeStacks directory has at least one subdirectory; while
			 * false, resetSpinner leaves every stack combo and spinner disabled.
			 */
			protected boolean m_stacksOkay = false;
			
			protected JButton m_reloadStacksButton;
			
			/**
			 * Per-plot controller: one stack combo, one inline spinner, one stack manager, the
			 * loaded ensemble, its basemap overlay and the mouse and key consumers for its plot
			 * slot; it listens to its own combo, spinner and consumers.
			 */
			public class Wrapper
				implements ChangeListener, GenericObjectListener.Listener
				{
					/**
					 * Slot in m_widget and position in m_wrapperList; set to 0..3 in
					 * createStackSelectorWidget, so plot n, wrapper n and basemap overlay n stay
					 * in step.
					 */
					public int PlotIndex = 0;
					public ComboStringListWrapper StackCombo = new ComboStringListWrapper();
					public VolumeStackManager StackManager = new VolumeStackManager();
					public SpinnerNumberModel SpinnerModel = new SpinnerNumberModel();
					public JSpinner Spinner;
					/**
					 * Starts true so spinner events fired during setup or while resetSpinner
					 * rewrites the model are not broadcast; only the end of a completed
					 * resetSpinner clears it.
					 */
					public boolean IgnoreStateChange = true;
					/**
					 * The outer widget registers here; a broadcast with this wrapper as sender
					 * makes it call loadStack and reloadPlots(false).
					 */
					public GenericObjectListener Listener = new GenericObjectListener();
					public Ensemble StackEnsemble = null;
					/**
					 * Inline number of StackEnsemble; set to a large negative value when nothing
					 * is loaded, so the range checks in saveCurrentHeaders and the one-step test
					 * in loadStack both fail.
					 */
					public int CurrentIndex = 0;
					/**
					 * Draws the loaded ensemble's positions on the basemap; reloadMap adds it only
					 * while its m_ensemble is non-null, and loadStack keeps that field equal to
					 * StackEnsemble.
					 */
					public Java2D_Paintable_EnsembleCdpOverlay Overlay = new Java2D_Paintable_EnsembleCdpOverlay();
					
					/**
					 * Used instead of m_leftClickUEC while the picker is in a control-point mode;
					 * loadUEC registers one of the two, never both.
					 */
					protected Java2D_UserEventConsumer_MultiLineSegments m_lineSegmentUEC = new Java2D_UserEventConsumer_MultiLineSegments();
					protected Java2D_UserEventConsumer_KeyPressed m_keyUEC = new Java2D_UserEventConsumer_KeyPressed();
					protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
					protected Java2D_UserEventConsumer_ButtonPressed m_middleClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON2);
					
					/**
					 * Clears the slot's consumers before adding, so calling it again after the
					 * picker mode changes replaces the set instead of adding duplicates. Returns
					 * at once while m_widget is null, which is why the constructor calls it a
					 * second time for every wrapper.
					 */
					protected void loadUEC()
						{
							try
								{
									if (m_widget ==null) return;
									m_widget.clearUserEventConsumerList(PlotIndex);
									
									PickerGizmo pg = PickerGizmo.singleton();
									boolean NeedControlPoint = pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd || 
										pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointKill;
									
									if (NeedControlPoint) m_widget.addEventConsumer(PlotIndex,m_lineSegmentUEC);
									else m_widget.addEventConsumer(PlotIndex,m_leftClickUEC);
									m_widget.addEventConsumer(PlotIndex,m_middleClickUEC);
									m_widget.addEventConsumer(PlotIndex,m_keyUEC);
								}
							catch (Exception ex) { ExceptionMonitor.add(ex); }
						}
					
					/**
					 * Spinner changes become a broadcast to the outer widget, which then loads the
					 * chosen inline; suppressed while IgnoreStateChange is set.
					 */
					@Override
					public void stateChanged(ChangeEvent e)
						{
							try
								{
									if (IgnoreStateChange) return;
									Listener.broadcast(this,null);
								}
							catch (Exception ex) { ExceptionMonitor.add(ex); }
						}
					
					/**
					 * Writes the current ensemble's headers, picks included, back through the
					 * manager. Only inline view (plane index 0) is saved, and only when
					 * CurrentIndex lies within the manager's inline range, so the negative
					 * sentinel never reaches the manager.
					 */
					public void saveCurrentHeaders()
						{
							try
								{
									if (StackEnsemble ==null) return;
									if (m_planeCombo.getSelectedIndex() !=0) return;
									if (CurrentIndex < StackManager.inlineMin()) return;
									if (CurrentIndex > StackManager.inlineMax()) return;
									StackManager.saveInlineEnsembleHeaders(StackEnsemble,CurrentIndex);
								}
							catch (Exception ex) { ExceptionMonitor.add(ex); }
						}
					
					// Fills unpicked traces of the new ensemble with the average of the neighbouring picks of the old one
					protected boolean copyHeader(Ensemble oldEnsemble, Ensemble newEnsemble, String colName)
						{
							try
								{
									PickerGizmo pg = PickerGizmo.singleton();
									boolean Modified = false;
									// Each index is taken from its own ensemble's dictionary, so
									// the column may sit at different positions in the two
									// ensembles.
									int IndexOld = oldEnsemble.dictionary().getEntryIndex("Trace",colName);
									int IndexNew = newEnsemble.dictionary().getEntryIndex("Trace",colName);
									// Neighbours are indexed in oldEnsemble using the new trace
									// count; loadStack calls this only when both counts are equal.
									int nt = newEnsemble.traceCount();
									for (int n=0; n<newEnsemble.traceCount(); n++)
										{
											float newval = newEnsemble.trace(n).header().getFloat(IndexNew);
											// A header value below 1 counts as unpicked; traces
											// that already carry a pick are left as they are.
											if (newval < 1f)
												{
													// Tiny start value keeps the division finite when no
													// neighbour is picked: sum stays 0, the average is 0
													// and the 0.1 test rejects it. Example: old picks
													// 400, 0, 410 around trace n give count about 2, sum
													// 810, average 405, which is picked. At n = 0 the
													// window is only traces 0 and 1.
													double count = 0.00000000000000000001;
													double sum = 0.0;
													for (int k=Math.max(0,n-1); k<=Math.min(nt-1,n+1); k++)
														{
															float oldval = oldEnsemble.trace(k).header().getFloat(IndexOld);
															if (oldval > 0f)
																{
																	count++;
																	sum += (double)oldval;
																}
														}
													float temp = (float)(sum / count);
													if (temp > 0.1f)
														{
															// Written through the picker rather than set
															// directly, and Modified records that at least one
															// trace gained a pick.
															pg.pickTrace_External(newEnsemble.trace(n),IndexNew,temp);
															Modified = true;
														}
												}
										}
									return Modified;
								}
							catch (Exception ex) { ExceptionMonitor.add(ex); }
							return false;
						}
						
					/**
					 * Saves the outgoing ensemble first so picks made on it are not lost, then
					 * loads the inline shown by the spinner. When the new inline is one step from
					 * the old one and both have the same trace count, each of the four horizons is
					 * seeded from the old picks through copyHeader.
					 */
					public void loadStack()
						{
							try
								{
									saveCurrentHeaders();
									Ensemble oldEnsemble = StackEnsemble;
									int oldIndex = CurrentIndex;
									StackEnsemble = null;
									// Sentinel stays in place when the manager is invalid or the
									// plane is not inline, leaving StackEnsemble null for the
									// plots.
									CurrentIndex = -999999;
									
									if (!StackManager.valid()) return;
									int index = SpinnerModel.getNumber().intValue();
									
									if (m_planeCombo.getSelectedIndex() == 0)
										{
											StackEnsemble = StackManager.getInlineEnsemble(index);
											CurrentIndex = index;
										}
									
									// Example: moving from inline 150 to 151 or 149 copies picks;
									// jumping to 160, or loading after the sentinel, does not.
									boolean changeByOne = (CurrentIndex == oldIndex-1) || (CurrentIndex == oldIndex+1);
									if (oldEnsemble !=null && StackEnsemble !=null && changeByOne && oldEnsemble.traceCount() == StackEnsemble.traceCount())
										{
											for (int h=1; h<=4; h++)
												{
													String colName = Pecos.getColNameHorizon(h);
													copyHeader(oldEnsemble,StackEnsemble,colName);
												}
										}
									
									// Keeps the basemap overlay on the same ensemble as the plot,
									// or clears it to null.
									Overlay.m_ensemble = StackEnsemble;
								}
							catch (Exception ex) { ExceptionMonitor.add(ex); }
						}
					
					/**
					 * A stack combo change drops the ensemble, rebuilds the spinner for the new
					 * stack and asks the outer widget to reload. Picker consumer events are passed
					 * to the PickerGizmo with this wrapper's ensemble; each handler that reports a
					 * change saves the headers and repaints every plot.
					 */
					@Override
					public void handleGenericObjectListener(Object sender, Object data)
						{	
							try
								{
									if (sender ==StackCombo)
										{
											// Nulled before resetSpinner so the broadcast's
											// loadStack finds nothing to save from the previously
											// selected stack.
											StackEnsemble = null;
											CurrentIndex = -9999;
											resetSpinner();
											Listener.broadcast(this,null);
										}
										
									PickerGizmo pg = PickerGizmo.singleton();
									// Refreshed on every event so picks go to whichever horizon is
									// selected in the picking panel at that moment.
									pg.PickName = (String)m_pickHorizonCombo.getSelectedItem();
									
									// When the picker gizmo is the sender, its left-click mode may
									// have changed, so the consumer set is rebuilt.
									if (sender == PickerGizmo.singleton())
										{
											loadUEC();
											return;
										}
									
									if (StackEnsemble !=null && sender == m_keyUEC)
										{
											if (pg.handleKey(m_keyUEC,StackEnsemble,StackEnsemble,m_widget.transform(PlotIndex),true))
												{
													saveCurrentHeaders();
													m_widget.repaintAll();
												}
											return;
										}

									if (StackEnsemble !=null && sender == m_lineSegmentUEC)
										{
											// Line-segment events arrive while dragging and before
											// completion; only a finished segment is handed to the
											// picker.
											if (m_lineSegmentUEC.Dragging) return;
											if (!m_lineSegmentUEC.Finished) return;
											if (pg.handleControlPoint(m_lineSegmentUEC,StackEnsemble,StackEnsemble))
												{
													saveCurrentHeaders();
													m_widget.repaintAll();
												}
											return;
										}

									if (StackEnsemble !=null && sender == m_middleClickUEC)
										{
											return;
										}

									if (StackEnsemble !=null && sender == m_leftClickUEC)
										{
											if (pg.handleButtonPressed(m_leftClickUEC,StackEnsemble,StackEnsemble,true))
												{
													saveCurrentHeaders();
													m_widget.repaintAll();
												}
											return;
										}
								}
							catch (Exception ex) { ExceptionMonitor.add(ex); }
						}
					
					/**
					 * Disables the combo and spinner first, and returns with them still disabled
					 * when no stacks exist or the selected stack directory is missing. Otherwise
					 * it points the manager at the stack and sets the spinner to the inline range,
					 * starting in the middle.
					 */
					public void resetSpinner()
						{
							try
								{
									IgnoreStateChange = true;
									Spinner.setEnabled(false);
									StackCombo.setEnabled(false);
									if (!m_stacksOkay) return;
									
									String name = StackCombo.getSelectedString();
									
									RefractionStaticsProject project = RefractionStaticsProject.singleton();
									// Creates VolumeStacks under the project path if needed; its
									// return value is the directory that stack names are joined
									// to.
									String ParentPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(),"VolumeStacks");
									String Path = ParentPath+"/"+name;
									if (!Tools_FileSystem.exists_path(Path)) return;
									
									StackManager.setPath(Path);
									if (m_planeCombo.getSelectedIndex() == 0)
										{
											int min = StackManager.inlineMin();
											int max = StackManager.inlineMax();
											// Integer midpoint, e.g. min 100 and max 301 give 200.
											int mid = (min + max) / 2;
											SpinnerModel.setMinimum(new Integer(min));
											SpinnerModel.setMaximum(new Integer(max));
											SpinnerModel.setValue(new Integer(mid));
										}
										
									// Re-applied so the spinner picks up the new bounds and value;
									// IgnoreStateChange is still true here, so no broadcast
									// results.
									Spinner.setModel(SpinnerModel);
									Spinner.setEnabled(true);
									StackCombo.setEnabled(true);
									IgnoreStateChange = false;
								}
							catch (Exception ex) { ExceptionMonitor.add(ex); }
						}
				}
			
			/**
			 * Four wrappers, built in createStackSelectorWidget; list position equals PlotIndex.
			 */
			protected ArrayList<Wrapper> m_wrapperList = new ArrayList<Wrapper>();
			/**
			 * Index 0 means inline view; the load and save branches act only on that index.
			 */
			protected JComboBox<String> m_planeCombo = new JComboBox<String>();
			/**
			 * Selected index plus one is the number of visible plots; loops over visible plots run
			 * from 0 to the selected index inclusive.
			 */
			protected JComboBox<String> m_visibleCombo = new JComboBox<String>();
			
		// Construction
		
			public StackVolumeWidget()
				{
					try
						{
							// createMain must run first: it creates the wrappers, m_widget and
							// m_basemap that every later call here uses.
							addTab("Create and view stacks ",createMain());
							for (int n=1; n<=3; n++) addTab("Horizon viewer #"+Integer.toString(n),new VolumeStackHorizonWidget());
							
							// Versions and statics columns first, then the stack list and
							// spinners, then ensembles for all wrappers.
							reloadVersions();
							reloadStacks();
							reloadPlots(true);
							
							// reloadPlots has already called reloadMap(false) with no geometry
							// loaded; this call loads the shot and receiver layers.
							reloadMap(true);
							// Registers consumers now that m_widget exists; the calls made while
							// building the wrappers returned early.
							for (Wrapper w : m_wrapperList) w.loadUEC();
	
							Messenger.singleton().addListener(this);
						}
					catch (Exception ex) { ExceptionMonitor.add(ex); }
				}
				
		// Methods
		
				protected JComponent createMain()
					{
						try
							{
								// Settings cards on the left, plots and picking panel on the
								// right.
								JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
								splitter.setLeftComponent(createLeft());
								splitter.setRightComponent(createRight());
								
								return splitter;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
					
				protected JComponent createRightRight()
					{
						try
							{
								// Listener added after the initial selection; itemStateChanged
								// ignores this combo, and its text is read on each wrapper event
								// instead.
								for (int n=1; n<=4; n++) m_pickHorizonCombo.addItem(Pecos.getColNameHorizon(n));
								m_pickHorizonCombo.setSelectedIndex(0);
								m_pickHorizonCombo.addItemListener(this);
								
								LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
								LinearLayoutWidget sub = main.createVertical(0,"Select active horizon",0);
								sub.addComponent(m_pickHorizonCombo,0);
								m_killHorizonPicksButton = sub.createButton("Kill picks for active horizon",this,0);
								sub.addComponent(new JLabel("(Applies to top plot only)"),0);
								
								m_pickerGizmoWidget = new PickerGizmoWidget();
								main.addComponent(m_pickerGizmoWidget,10);
								
								main.setPreferredSize(new Dimension(200,500));
								return main;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
					
				/**
				 * Fills every wrapper's stack combo with the subdirectory names of VolumeStacks
				 * and rebuilds its spinner.
				 */
				public void reloadStacks()
					{
						try
							{
								RefractionStaticsProject project = RefractionStaticsProject.singleton();
								String ParentPath = Tools_FileSystem.confirmSubDirectoryExists(project.projectPath(),"VolumeStacks");
								ArrayList<String> list = Tools_FileSystem.subdirectories(ParentPath,false);
								m_stacksOkay = list.size() >= 1;
								for (Wrapper w : m_wrapperList)
									{
										w.StackCombo.setStringArray(list);
										w.resetSpinner();
									}
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
					
				/**
				 * Wrapper broadcasts reload only that wrapper's ensemble and redraw with
				 * reloadPlots(false), which does not reload the others; the version combo
				 * refreshes the statics columns; the axis locker sets the time axis lock on the
				 * display.
				 */
				public void handleGenericObjectListener(Object sender, Object data)
					{
						try
							{
								for (int n=0; n<m_wrapperList.size(); n++)
									{
										if (sender ==m_wrapperList.get(n))
											{
												m_wrapperList.get(n).loadStack();
												reloadPlots(false);
											}
									}
									
								if (sender ==m_versionCombo)
									{
										reloadStaticsColumns();
										return;
									}
									
								if (sender ==m_axisLockerTime)
									{
										m_widget.setAxisLocked_Time(m_axisLockerTime.locked(),m_axisLockerTime.min(),m_axisLockerTime.max());
										return;
									}												
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
					
				/**
				 * Four slots with two visible, matching the initial selection of m_visibleCombo.
				 * m_wiggleOptionsWidget is already built because createLeft runs before
				 * createRight.
				 */
				protected JComponent createRightPlot()
					{
						try
							{
								m_widget = new Java2D_VertStackedEnsembleDisplayWidget(4);
								m_widget.setVisibleCount(2);
								m_widget.HeaderTextRowCount = 0;
								m_widget.setHeaderPlotVisibleCount(0,1);
								m_widget.setHeaderPlotHeader(0,0,"Interpolated","Elevation");
								
								m_widget.DrawColor = true;
								m_widget.DrawWiggles = false;
								
								m_widget.setPlotBorder(true,Color.BLACK,2);
								
								m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);

								return m_widget;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
				
				/**
				 * Resize weight 1.0 gives all extra width to the plot side, leaving the picking
				 * panel at its preferred size.
				 */
				protected JComponent createRight()
					{
						try
							{
								JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
								splitter.setLeftComponent(createRightPlot());
								splitter.setRightComponent(createRightRight());
								splitter.setOneTouchExpandable(true);
								splitter.setResizeWeight(1.0);
								return splitter;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
					
				/**
				 * Parameter form for a new constant-velocity stack; the button triggers
				 * createNewStack through actionPerformed.
				 */
				protected JComponent createNewStackWidget()
					{
						try
							{
								LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
								
								m_velVersionWidget = new VelocityVersionSelectionWidget(this);
								main.addComponent(m_velVersionWidget,0);
																
								String S = "<HTML>The new stack will be created using the processing sequence ";
								S += "  defined in this window and the velocity function defined in the \"Velocity picker\" window</HTML>";
								main.addComponent(new JLabel(S),0);
								
								main.createGapLabel(12);
								GridLayoutWidget grid = main.createGridLayoutWidget(0,0);
								m_reloadVersionColumnButton = new JButton("Reload versions/columns");
								m_reloadVersionColumnButton.addActionListener(this);
								// Selecting a version triggers reloadStaticsColumns via
								// handleGenericObjectListener.
								m_versionCombo.listener().addListener(this);
								int row=0;
								grid.addSimple(row++,new JLabel("Stack name"),m_newStackNameText);
								grid.addSimple(row++,new JLabel("Version name"),m_versionCombo);
								grid.addSimple(row++,new JLabel("Statics column"),m_columnCombo);
								grid.addSimple(row++,new JLabel(" "),m_reloadVersionColumnButton);
								grid.addSimple(row++,new JLabel("Stretch mute %"),m_muteText);
								grid.addSimple(row++,new JLabel("Constant velocity"),m_velocityText);
								grid.addSimple(row++,new JLabel("Minimum offset"),m_minOffText);
								grid.addSimple(row++,new JLabel("Maximum offset"),m_maxOffText);
								grid.addSimple(row++,new JLabel("Sample interval"),m_digiText);
								grid.addSimple(row++,new JLabel("Minimum time"),m_minTimeText);
								grid.addSimple(row++,new JLabel("Maximum time"),m_maxTimeText);
								grid.addSimple(row++,new JLabel("Bin spray radius"),m_radiusText);
								m_stackButton = main.createButton("Create new stack",this,0);
								
								main.addStretch(10);
								main.setPreferredSize(new Dimension(300,1200));
								main.setMaximumSize(new Dimension(300,1200));
								Tools_FontChanger.changeSizeOfFont(main,-2,null,true);
								return main;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
				
				/**
				 * Builds the visible-count combo, time lock, plane combo, one combo and spinner
				 * row per wrapper, and the basemap with its reload button.
				 */
				protected JComponent createStackSelectorWidget()
					{
						try
							{
								LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
								
								int maxVis = 4;
								GridLayoutWidget grid = main.createGridLayoutWidget(0,"Number of visible stacks",0);
								int row=0;
								grid.addSimple(row++,new JLabel("# plots visible"),m_visibleCombo);
								m_axisLockerTime = new Java2D_AxisLocker("Time lock","Lock axis ");
								m_axisLockerTime.listener().addListener(this);
								m_axisLockerTime.setRange(250.0,600.0);
								main.addComponent(m_axisLockerTime,0);
								m_reloadStacksButton = main.createButton("Reload list of stacks",this,0);
								
								grid = main.createGridLayoutWidget(0,"Select stacks and bins",0);
								row=0;
								m_planeCombo.addItem("View inlines");
								m_planeCombo.addItem("View crosslines");
								m_planeCombo.setSelectedIndex(0);
								m_planeCombo.setEnabled(false);
								grid.addSimple(row++,new JLabel(" "),new JLabel(" "),m_planeCombo);
								for (int n=0; n<maxVis; n++)
									{
										String lbl = String.format("%d ",n+1);
										
										// Each wrapper listens to its spinner, its stack combo and
										// its four consumers, while the outer widget listens to
										// the wrapper.
										Wrapper wrapper = new Wrapper();
										wrapper.Spinner = new JSpinner(wrapper.SpinnerModel);
										grid.addSimple(row++,new JLabel(lbl),wrapper.StackCombo,wrapper.Spinner);
										wrapper.Spinner.addChangeListener(wrapper);
										
										m_visibleCombo.addItem(lbl);
										
										wrapper.StackCombo.listener().addListener(wrapper);
										
										m_wrapperList.add(wrapper);
										
										wrapper.Listener.addListener(this);
										wrapper.Overlay.Size = 3;
										
										wrapper.PlotIndex = n;
										wrapper.m_lineSegmentUEC.addListener(wrapper);
										wrapper.m_leftClickUEC.addListener(wrapper);
										wrapper.m_middleClickUEC.addListener(wrapper);
										wrapper.m_keyUEC.addListener(wrapper);
										
										// m_widget is still null at this point, so this call
										// returns without registering anything.
										wrapper.loadUEC();
									}
								// Each stack combo's text colour matches the dot colour of its
								// basemap overlay, linking a row to its positions on the map.
								m_wrapperList.get(0).StackCombo.setForeground(Color.red);
										m_wrapperList.get(0).Overlay.DotColor = Color.RED;
								m_wrapperList.get(1).StackCombo.setForeground(Color.blue);
										m_wrapperList.get(1).Overlay.DotColor = Color.blue;
										m_wrapperList.get(1).Overlay.DumpMessages = true;
								m_wrapperList.get(2).StackCombo.setForeground(Color.MAGENTA);
										m_wrapperList.get(2).Overlay.DotColor = Color.MAGENTA;
								m_wrapperList.get(3).StackCombo.setForeground(Color.green);
										m_wrapperList.get(3).Overlay.DotColor = Color.green;
										
								// Two plots visible at start; the listener is added afterwards so
								// this selection does not trigger itemStateChanged during
								// construction.
								m_visibleCombo.setSelectedIndex(1);
								m_visibleCombo.addItemListener(this);
								
								Tools_FontChanger.changeSizeOfFont(main,-2,null,true);
										
								m_basemap = new Java2D_SimpleComposite(false);
								m_basemap.setAxesVisible(false,false);
								m_basemap.setColorScaleVisible(false);
								main.addComponent(m_basemap,10);
								m_reloadMapButton = main.createButton("Reload basemap",this,0);
								
								main.setPreferredSize(new Dimension(300,1200));
								main.setMaximumSize(new Dimension(300,1200));
								return main;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
					
				/**
				 * Only the visible-count combo is handled: the display's visible count is set,
				 * then every wrapper's ensemble is reloaded.
				 */
				@Override
				public void itemStateChanged(ItemEvent e)
					{
						try
							{
								if (e.getSource() !=m_visibleCombo) return;
								m_widget.setVisibleCount(1+m_visibleCombo.getSelectedIndex());
								
								reloadPlots(true);
							}
						catch (Exception error) { ExceptionMonitor.add(error); }
					}
					
				/**
				 * Lists column names present in both the Receiver and Shot tables of the selected
				 * version (compared ignoring case) that start with STATICS_. Example: Receiver
				 * STATICS_A, STATICS_B, ELEV and Shot statics_a, STATICS_B give Do not apply
				 * statics, STATICS_A, STATICS_B.
				 */
				protected void reloadStaticsColumns()
					{
						try
							{
								String versionName = m_versionCombo.getSelectedString();
								IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName);
								ArrayList<String> recColList = database.listOfColumnNames("Receiver");
								ArrayList<String> shotColList = database.listOfColumnNames("Shot");
								database = null;
								System.gc();
								
								ArrayList<String> intersection = new ArrayList<String>();
								for (String rec : recColList)
									{
										boolean ok = false;
										for (String shot : shotColList) if (rec.equalsIgnoreCase(shot)) ok = true;
										if (ok && rec.startsWith("STATICS_")) intersection.add(rec);
									}
									
								Collections.sort(intersection);
								// Index 0 is the no-statics entry; createNewStack applies statics
								// only for index 1 or higher.
								intersection.add(0,"Do not apply statics");
								m_columnCombo.setStringArray(intersection);
								m_columnCombo.setSelectedIndex(0);
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
					
				/**
				 * Reloads the version list and then the statics columns of the version now
				 * selected.
				 */
				protected void reloadVersions()
					{
						try
							{
								ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();
								m_versionCombo.setStringArray(versionList);
								reloadStaticsColumns();
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
				
				/**
				 * Wraps m_workerWidget, which createLeft builds before calling this.
				 */
				protected JComponent createSequenceWidget()
					{
						try
							{
								LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
								String s = "<HTML>The processing sequence is only used when creating new stacks.  You should not apply statics here - apply them using the options on the stack tab.</HTML>";
								JLabel lbl = new JLabel(s);
								lbl.setBorder(BorderFactory.createRaisedBevelBorder());
								main.addComponent(lbl,0);
								main.createGapLabel(12);
								main.addComponent(m_workerWidget,10);
								return main;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
				
				/**
				 * The sequence widget and options widget must exist before the card builders that
				 * use them, so the card calls come after their creation.
				 */
				protected JComponent createLeft()
					{
						try
							{
								RefractionStaticsProject p = RefractionStaticsProject.singleton();
								String SequenceFileName = p.guiOptionsPath()+"/Stack_Comp.SequenceXML";
								
								m_workerWidget = new Sequence_MainWidget("Stack_Comp",EnsembleWorker_Sequence.SequenceType.Interactive);
								m_workerWidget.setFileName(SequenceFileName);
								m_sequence = m_workerWidget.sequence();
								
								m_overlayWidget = new VolumeStack_InterpolatedWellTopWidget();
								m_overlayWidget.listener().addListener(this);
								m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
								m_bitmapCardWidget.addComponent(BitmapEnum.Basemap,createStackSelectorWidget(),"Basemap");
								m_bitmapCardWidget.addComponent(BitmapEnum.Stack,createNewStackWidget(),"Create new stacks");
								m_bitmapCardWidget.addComponent(BitmapEnum.Sequence,createSequenceWidget(),"Ensemble processing sequence");
								m_bitmapCardWidget.addComponent(BitmapEnum.Diagram,m_overlayWidget,"Interpolated overlay");
								
								m_bitmapCardWidget.setPreferredSize(new Dimension(300,500));
								return m_bitmapCardWidget;
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
						return null;
					}
				
				/**
				 * With reloadStacks set, every wrapper reloads its ensemble; then only the visible
				 * slots receive ensembles, the display is rebuilt and unzoomed, and the basemap
				 * overlays are redrawn without reloading geometry.
				 */
				protected void reloadPlots(boolean reloadStacks)
					{
						try
							{		
								if (reloadStacks)
									{
										for (int n=0; n<m_wrapperList.size(); n++)
											m_wrapperList.get(n).loadStack();
									}
								
								for (int n=0; n<=m_visibleCombo.getSelectedIndex(); n++)
									{
										Ensemble e = m_wrapperList.get(n).StackEnsemble;
										m_widget.setEnsemble(n,e);
									}
									
								m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
								m_widget.setTimeLineColorAndSpacing(Color.DARK_GRAY,50.0);
								m_widget.clearAndLoadWigglePaintables();
								m_widget.unzoom();
								
								reloadMap(false);
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
				
				/**
				 * Copies the form into a constant-velocity stack action and runs it through the
				 * project; the new stack appears in the combos only after the stack list is
				 * reloaded.
				 */
				protected void createNewStack()
					{
						try
							{
								Action_ConstantVelocityStack action = new Action_ConstantVelocityStack();
								action.Sequence = m_sequence;
								action.StackName = m_newStackNameText.getText();
								// Uses the combo index, so choosing Do not apply statics turns
								// statics off even though its text is still passed as StaticsName.
								action.ApplyStatics = m_columnCombo.getSelectedIndex() >= 1;
								action.VersionName = m_versionCombo.getSelectedString();
								action.StaticsName = m_columnCombo.getSelectedString();
								action.Radius = 1;
								action.MinTime = Tools_Widget.extractInteger(m_minTimeText,0,0,5000);
								action.MaxTime = Tools_Widget.extractInteger(m_maxTimeText,1000,300,5000);
								action.Digi = Tools_Widget.extractInteger(m_digiText,4,1,8);
								action.MinOffset = Tools_Widget.extractInteger(m_minOffText,0,0,5000);
								action.MaxOffset = Tools_Widget.extractInteger(m_maxOffText,7000,1000,50000);
								action.Mute = Tools_Widget.extractInteger(m_muteText,25,10,80);
								action.Radius = Tools_Widget.extractInteger(m_radiusText,1,0,5);
								action.Velocity = Tools_Widget.extractDouble(m_velocityText,10000,500,50000);
								
								RefractionStaticsProject project = RefractionStaticsProject.singleton();
								project.executeSingleAction(action);
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
					
				/**
				 * Clears the basemap's paintables and consumers, optionally reloads the shot and
				 * receiver geometry, then adds geometry and the overlays of visible wrappers that
				 * have an ensemble.
				 */
				protected void reloadMap(boolean reloadGeom)
					{
						try
							{
								Java2D_Widget w = m_basemap.mainWidget();
								w.clearPaintableList();
								w.clearEventConsumerList();
								
								if (reloadGeom)
									{
										m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot");
										m_receiverPaintable = Tools_RefractionStaticsProject.loadGeomPO("Receiver");
									}
									
								if (m_shotPaintable !=null) w.addPaintable(m_shotPaintable,-9999);
								if (m_receiverPaintable !=null) w.addPaintable(m_receiverPaintable,-9999);
								
								// Hidden wrappers' overlays stay off the map even if their
								// ensembles are loaded.
								for (int n=0; n<=m_visibleCombo.getSelectedIndex(); n++)
									{
										if (m_wrapperList.get(n).Overlay.m_ensemble !=null)
											w.addPaintable(m_wrapperList.get(n).Overlay,-9999);
									}
									
								w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
								w.forceImageRepaint();
								w.mooz();
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
					
				/**
				 * Kills the active horizon's picks in the top wrapper's stack only. StackEnsemble
				 * is nulled first so the save inside loadStack cannot write the old in-memory
				 * picks back over the kill.
				 */
				protected void killSelectedPicks()
					{
						try
							{
								int index = m_pickHorizonCombo.getSelectedIndex();
								m_wrapperList.get(0).StackManager.killPicks(index);
								m_wrapperList.get(0).StackEnsemble = null;
								reloadPlots(true);
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
				
				@Override
				public void actionPerformed(ActionEvent e)
					{
						try
							{
								if (e.getSource() == m_killHorizonPicksButton)
									{
										killSelectedPicks();
										return;
									}
							
								if (e.getSource() == m_reloadMapButton)
									{
										reloadMap(true);
										return;
									}
							
								// Spinner models are rebuilt with change events suppressed, so the
								// plots are reloaded explicitly afterwards.
								if (e.getSource() == m_reloadStacksButton)
									{
										reloadStacks();
										reloadPlots(true);
										return;
									}
								
								if (e.getSource() == m_reloadVersionColumnButton)
									{
										reloadVersions();
										return;
									}
								
								// Any other source is ignored; only the create button starts a new
								// stack.
								if (e.getSource() != m_stackButton) return;
								createNewStack();
							}
						catch (Exception ex) { ExceptionMonitor.add(ex); }
					}
				
				@Override
				public void handleMessenger(Messenger.Message message, Object sender, Object data)
					{
					}
	}
