/*
 * Builds a split pane with two tabs of parameter grids and buttons on the left and a plot on the
 * right. Each button press is routed to a method on the shared SeriesModel, followed by a redraw.
 * A PointCollector attached to the plot canvas reports back through handleGenericObjectListener.
 * When it has finished with three or more points, they are copied into traceOverlay, which the
 * set-value and scale actions use as the path to work along. refresh rebuilds the canvas contents
 * from seriesData and traceOverlay, so each action that changes either one calls it afterwards.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Java2D.Paintables.BasemapData;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointCollector;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class SyntheticDataPanel extends JSplitPane
implements ActionListener, GenericObjectListener.Listener
{
	protected ParameterManager generatorParameters;
	/**
	 * Section names are instance fields read from the static table, which the static block fills
	 * at class initialisation, before any constructor runs; getGridDouble must be given the same
	 * section string that created the grid.
	 */
	protected String generatorSection = stringTable[31];
	protected JButton generateButton;

	protected ParameterManager modelParameters;
	protected String modelSection = stringTable[20];
	protected JButton modelButton;

	protected ParameterManager gridParameters;
	protected String gridSection = stringTable[61];
	protected JButton gridButton;
	protected JButton scaleButton;

	protected JButton clearButton;
	protected JButton setValueButton;

	protected JButton openButton;
	protected JButton saveButton;

	protected ParameterManager pulseParameters;
	protected String pulseSection = stringTable[7];
	protected JButton pulseButton;

	protected PlotPanel plotPanel;

	/**
	 * Created once per panel and changed in place by load, generate, buildModel, addPulse and the
	 * grid calls, so refresh can simply re-add the same object.
	 */
	protected SeriesModel seriesData = new SeriesModel();
	protected PointCollector sampler;
	/**
	 * Stays null until the sampler delivers at least three points, and is set back to null by the
	 * clear button; the scale and set-value actions return early while it is null.
	 */
	protected BasemapData traceOverlay;

	public SyntheticDataPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			// Left side is one tabbed pane: the first tab holds the generator, model and grid
			// groups plus the file buttons, and the second holds the pulse group.
			JTabbedPane tabbed_pane = new JTabbedPane();
			{
				{
					LinearLayoutWidget root = LinearLayoutWidget.vert(0, null);
					{
						{
							LinearLayoutWidget panel = root.createVertical(0, stringTable[14], 0);
							{
								generatorParameters = new ParameterManager(null);
								{
									Parameter_Grid parameters = generatorParameters.create_Parameter_Grid(generatorSection, stringTable[32]);
									{
										parameters.addRow(stringTable[9], stringTable[63], stringTable[56]);
										parameters.addRow(stringTable[26], stringTable[51], stringTable[27]);
										parameters.addRow(stringTable[6], stringTable[28], stringTable[46]);
										parameters.addRow(stringTable[18], stringTable[44], stringTable[30]);
									}
								}

								panel.addComponent(generatorParameters.editor(), 0);
								generateButton = panel.createButton(stringTable[58], this, 0);
							}
							
							panel = root.createVertical(0, stringTable[54], 0);
							{
								modelParameters = new ParameterManager(null);
								{
									Parameter_Grid parameters = modelParameters.create_Parameter_Grid(modelSection, stringTable[64]);
									{
										parameters.addRow(stringTable[12], stringTable[65], stringTable[38]);
										parameters.addRow(stringTable[22], stringTable[10], stringTable[4]);
										parameters.addRow(stringTable[39], stringTable[49], "");
										parameters.addRow(stringTable[24], stringTable[16], stringTable[23]);
										parameters.addRow(stringTable[19], stringTable[66], stringTable[59]);
									}
								}
								
								panel.addComponent(modelParameters.editor(), 0);
								modelButton = panel.createButton(stringTable[0], this, 0);
							}

							panel = root.createVertical(0, stringTable[11], 0);
							{
								gridParameters = new ParameterManager(null);
								{
									Parameter_Grid parameters = gridParameters.create_Parameter_Grid(gridSection, stringTable[64]);
									{
										parameters.addRow(stringTable[43], stringTable[53], stringTable[21]);
									}
								}
								
								panel.addComponent(gridParameters.editor(), 0);

								gridButton = panel.createButton(stringTable[47], this, 0);
								scaleButton = panel.createButton(stringTable[55], this, 0);
							}

							setValueButton = root.createButton(stringTable[13], this, 0);
							
							clearButton = root.createButton(stringTable[15], this, 0);
							
							root.addStretch(10);

							openButton = root.createButton(stringTable[34], this, 0);

							saveButton = root.createButton(stringTable[29], this, 0);

							root.addStretch(10);
						}
					}

					tabbed_pane.addTab(stringTable[36], root);
				}
				
				{
					LinearLayoutWidget root = LinearLayoutWidget.vert(0, null);
					{
						{
							LinearLayoutWidget panel = root.createVertical(0, stringTable[33], 0);
							{
								pulseParameters = new ParameterManager(null);
								{
									Parameter_Grid parameters = pulseParameters.create_Parameter_Grid(pulseSection, stringTable[64]);
									{
										parameters.addRow(stringTable[50], stringTable[60], stringTable[2]);
										parameters.addRow(stringTable[57], stringTable[1], stringTable[25]);
									}
								}

								panel.addComponent(pulseParameters.editor(), 0);
								pulseButton = panel.createButton(stringTable[67], this, 0);
							}

							root.addStretch(10);
						}
					}

					tabbed_pane.addTab(stringTable[40], root);				
				}
			}

			setLeftComponent(tabbed_pane);

			plotPanel = new PlotPanel(false);
			setRightComponent(plotPanel);

			// The listener is registered and collection enabled before the sampler is handed to
			// the canvas, so its first finished trace already reaches this panel.
			sampler = new PointCollector();
			sampler.addListener(this);
			sampler.enabled = true;

			// refresh draws the current series first; attachSampler then clears any existing
			// handlers and resets the view before adding the sampler.
			refresh();
			attachSampler();

			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
		}
		catch (Exception e)
		{
			// An exception here is only reported, leaving the panel partly built with later fields
			// possibly still null.
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object value)
	{
		// The static source is read once on entry, so a change made while the points are copied
		// does not affect this call.
		String previousSource = getCurrentSource();

		try
		{
			{
				if (source == sampler)
				{
					if (sampler.inProgress) return;

					if (!sampler.finished) return;
					{
						int sampler_n = sampler.getPointCount();
						
						// With fewer than three points, the existing overlay is kept unchanged and
						// nothing is redrawn.
						if (sampler.getPointCount() < 3) return;
						{
							traceOverlay = new BasemapData();
							{
								traceOverlay.x = new double[sampler_n];
								traceOverlay.y = new double[sampler_n];
								// An alpha of 100 out of 255 makes the trace a translucent grey
								// over the series.
								traceOverlay.color = new Color(100, 100, 100, 100);

								for (int i = 0; i < sampler_n; ++i)
								{
									traceOverlay.x[i] = sampler.getX(i);
									traceOverlay.y[i] = sampler.getY(i);

									// stops without redrawing once a current source has been set
									if (previousSource != null) return;
								}
							}

							refresh();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void attachSampler()
	{
		try
		{
			PlotCanvas canvas = plotPanel.getCanvas();
			{
				// Removing every handler first means that calling this again does not register the
				// sampler twice.
				canvas.clearEventHandlers();
				canvas.resetView();

				canvas.addEventHandler(sampler);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void refresh()
	{
		try
		{
			PlotCanvas canvas = plotPanel.getCanvas();
			{
				{
					// Everything is cleared and re-added on each call, so the series is added
					// first and the overlay after it, and only when one exists.
					canvas.clearPaintables();

					canvas.addPaintable(seriesData, -9999);
					if (traceOverlay != null)
					{
						canvas.addPaintable(traceOverlay, -9999);
					}
				}
				// The inverted axis direction is reapplied on every refresh instead of being set
				// once.
				canvas.getSettings().setAxisDirection(BlendSettings.AxisDirection.Inverted);
				canvas.redraw();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			// The branches are independent if statements, but the buttons are distinct objects, so
			// at most one matches; a return inside a branch ends handling early.
			if (event.getSource() == openButton)
			{
				String ff = Tools_Chooser.getFileName();
				{
					if (ff == null) return;
					{
						seriesData.load(ff);

						refresh();
					}
				}
			}

			if (event.getSource() == saveButton)
			{
				String ff = Tools_Chooser.getSaveFileName(stringTable[17]);
				{
					if (ff == null) return;
					{
						seriesData.save(ff);

						refresh();
					}
				}
			}

			if (event.getSource() == scaleButton)
			{
				if (traceOverlay == null) return;
				{
					// Scale and grid read the same grid value; scale lays it along the overlay
					// path, while the grid button below applies it without a path.
					double grid_local = gridParameters.getGridDouble(gridSection, stringTable[48], 0, 0, 50);
					{
						seriesData.generateGridAlong(traceOverlay, grid_local);

						refresh();
					}
				}
			}

			if (event.getSource() == gridButton)
			{
				double grid_local = gridParameters.getGridDouble(gridSection, stringTable[48], 0, 0, 50);
				{
					seriesData.generateGrid(grid_local);

					refresh();
				}
			}

			if (event.getSource() == pulseButton)
			{
				double pulse_pd = pulseParameters.getGridDouble(pulseSection, stringTable[37], 2000, 500, 5000);
				{
					double pulse_pw = pulseParameters.getGridDouble(pulseSection, stringTable[35], 2000, 500, 5000);
					
					// The width is scaled by 0.001 before the call, so a value of 2000 is passed
					// as 2.0; the period is passed unchanged.
					seriesData.addPulse(stringTable[3], 
								 pulse_pd,
								 0.001 * pulse_pw,
								 25,
								 50,
								 1111);
					
					refresh();
				}
			}

			if (event.getSource() == setValueButton)
			{
				if (traceOverlay == null) return;
				{
					String s = JOptionPane.showInputDialog(null, stringTable[5], stringTable[66], JOptionPane.PLAIN_MESSAGE);
					if (s == null) return;
					{
						// Uses the same three numbers that the model action passes when reading
						// its last value, and a cancelled dialog has already returned above.
						double v = Tools_Widget.extractDouble(s, 2000, 1000, 6000);
						
						seriesData.setValueAlong(traceOverlay, v);
						
						refresh();
						return;
					}
				}
			}

			if (event.getSource() == clearButton)
			{
				// Only the trace is dropped; seriesData keeps everything generated or loaded so
				// far.
				traceOverlay = null;
				
				refresh();
				return;
			}

			if (event.getSource() == modelButton)
			{
				double model_a = modelParameters.getGridDouble(modelSection, stringTable[65], 0, 0, 20000);
				{
					// The numbers passed here are offsets from model_a, so with model_a = 0 they
					// are 10, 5 and 100000.
					double model_b = modelParameters.getGridDouble(modelSection, stringTable[10], model_a + 10, model_a + 5, model_a + 100000);
					{
						double model_c = modelParameters.getGridDouble(modelSection, stringTable[52], 0, 0, 6000);
						{
							// Like model_b, these follow model_c: with model_c = 0 they become 10,
							// 10 and 226000.
							double model_d = modelParameters.getGridDouble(modelSection, stringTable[41], model_c + 10, model_c + 10, 226000);
							{
								double model_e = modelParameters.getGridDouble(modelSection, stringTable[66], 2000, 1000, 6000);
								{
									seriesData.buildModel(model_a, 
												 model_b, 
												 model_c, 
												 model_d, 
												 model_e);
									
									refresh();
								}
							}	
						}
					}
				}
			}

			if (event.getSource() == generateButton)
			{
				double generator_T0 = generatorParameters.getGridDouble(generatorSection, stringTable[8], 5000, 1000, 20000);
				{
					double generator_Q = generatorParameters.getGridDouble(generatorSection, stringTable[62], 3000, 600, 20000);
					{
						double generator_td = generatorParameters.getGridDouble(generatorSection, stringTable[45], 1500, 1000, 5000);
						{
							double generator_TN = generatorParameters.getGridDouble(generatorSection, stringTable[42], 5000, 1000, 5000);
							{
								seriesData.generate(generator_T0, 
											 generator_Q, 
											 generator_td, 
											 generator_TN);
								
								refresh();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Static, so one value is shared by every panel; the static block sets it to null when the
	 * class is initialised.
	 */
	private static String currentSource = null;
	public static void setCurrentSource(String s)
	{
		currentSource = s;
	}
	public static String getCurrentSource()
	{
		return currentSource;
	}
	/**
	 * Holds 68 interned entries, indexed directly throughout the class; index 67 is the highest
	 * one used.
	 */
	private static final String[] stringTable = new String[68];
	static
	{
		SyntheticDataPanel.setCurrentSource(null);
		int i = 0;
		// two runs of length-prefixed entries, each run with its own first length and key
		for (int part = 0; part < 2; part++)
		{
			String s = "";
			int length0 = s.length();
			// For each run, c is the length of its first entry and key is the value combined into
			// every character of that run.
			char c = (part == 0) ? '\t' : '\b';
			int key = (part == 0) ? 36 : 111;
			int offset2 = -1;
			while (true)
			{
				// The pre-increment skips the length character. For example, with c = 9 and
				// offset2 = -1, characters 0 to 8 are taken, offset2 then becomes 9, and the next
				// length is read from index 9.
				char[] data = s.substring(++offset2, offset2 + c).toCharArray();
				for (int offset = 0; offset < data.length; offset++)
				{
					int mask;
					// The mask cycles through seven values by position within the entry,
					// restarting at zero for each entry.
					switch (offset % 7)
					{
						case 0:
							mask = 109;
							break;
						case 1:
							mask = 106;
							break;
						case 2:
							mask = 23;
							break;
						case 3:
							mask = 17;
							break;
						case 4:
							mask = 110;
							break;
						case 5:
							mask = 61;
							break;
						default:
							mask = 40;
							break;
					}
					// XOR-ing a character with key ^ mask produces the stored character.
					data[offset] = (char) (data[offset] ^ (key ^ mask));
				}
				// i is not reset between the two runs, so the second run's entries follow the
				// first run's in the table.
				stringTable[i++] = new String(data).intern();
				offset2 += c;
				// A run ends when the next length position reaches the end of the source string.
				if (offset2 >= length0)
				{
					break;
				}
				c = s.charAt(offset2);
			}
		}
	}

} // End of class SyntheticDataPanel
