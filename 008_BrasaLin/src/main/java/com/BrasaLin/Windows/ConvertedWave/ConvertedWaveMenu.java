/*
 * Adds a menu to a given menu bar, and actionPerformed routes each item to one task. Those tasks
 * open a lazily created pick dialog, open a picks editor, run a delay-time action with fixed
 * settings, show a settings panel, convert tables, or compute a time column. convertTable reads
 * per-layer elevation, velocity and delay-time columns in the receiver and shot tables and writes
 * one derived value per layer. For flagged rows it writes a distance-weighted average of unflagged
 * rows instead. computeTimes reads columns with the same names back to build a time column from
 * settings chosen in a dialog. The per-row work uses shared scratch arrays of length 20, and a
 * static table built at class load holds all item labels.
 */
package com.BrasaLin.Windows.ConvertedWave;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.ActionHandler;
import com.BrasaLin.Action.Refraction.DelayTime.DelayTimeAction;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeDialog2;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeEditor;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeMode;
import com.BrasaLin.Windows.Shear.ShearAnalysisPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class ConvertedWaveMenu implements ActionListener {
	protected JMenu menu;
	protected JMenuItem pickWindowItem;
	protected JMenuItem picksItem;
	protected JMenuItem calculateItem;
	protected JMenuItem convertAllItem;
	protected JMenuItem runConversionItem;
	protected JMenuItem settingsItem;
	/**
	 * The scratch arrays are reused for every row and table. Indices run up to the layer count, so
	 * the count must stay below 20.
	 */
	protected double [] elevations;
	protected double [] delayTimes;
	protected double [] thicknesses;
	protected double [] velocities;
	protected double [] slownesses;
	/**
	 * Column indices found per table; each call of convertTable or computeTimes overwrites them.
	 */
	protected int [] elevColumns;
	protected int [] dtColumns;
	protected int [] velColumns;
	protected int [] outputColumns;
	protected WaveSetupDialog settings;
	/**
	 * Built on first use of the pick window item and then reused, so its state persists between
	 * openings.
	 */
	protected DelayTimeDialog2 pickWindow;
	
	/**
	 * The labels come from the static strings table. Any exception while filling the menu is
	 * reported to ExceptionMonitor and leaves later item fields null.
	 */
	public ConvertedWaveMenu(JMenuBar menuBar) {
		String s = strings[14];
		this.menu = new JMenu(s);
		
		this.elevations = new double[20];
		this.delayTimes = new double[20];
		this.thicknesses = new double[20];
		this.velocities = new double[20];
		this.slownesses = new double[20];
		this.elevColumns = new int[20];
		this.dtColumns = new int[20];
		this.velColumns = new int[20];
		this.outputColumns = new int[20];
		this.pickWindow = null;
		
		try {
			menuBar.add(this.menu);
			
			{
				s = strings[13];
				this.pickWindowItem = this.createItem(this.menu, s);
			}
			
			{
				s = strings[12];
				this.picksItem = this.createItem(this.menu, s);
			}
			
			{
				s = strings[11];
				this.calculateItem = this.createItem(this.menu, s);
			}
			
			{
				s = strings[18];
				this.convertAllItem = this.createItem(this.menu, s);
			}
			
			{
				s = strings[5];
				this.runConversionItem = this.createItem(this.menu, s);
			}
			
			this.menu.addSeparator();
			
			s = strings[0];
			this.settingsItem = this.createItem(this.menu, s);
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	
	/**
	 * Registers this object as the listener, so every item reports to actionPerformed. Returns
	 * null on failure; a null item field never matches an event source.
	 */
	protected JMenuItem createItem(JMenu parent, String text) {
		try {
			JMenuItem item = new JMenuItem(text);
			
			parent.add(item);
			item.addActionListener(this);
			
			return item;
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
		
		return null;
	}
	
	/**
	 * Clears the project's action handler before running a fresh delay-time action. It then calls
	 * project.update so the results are refreshed.
	 */
	protected void runCalculation() {
		String s;
		
		try {
			s = strings[10];
			JOptionPane.showMessageDialog(null, s, "", JOptionPane.INFORMATION_MESSAGE);
			
			RefractionProject project = RefractionProject.getInstance();
			
			{
				DelayTimeSettings dts = RefractionProject.getParameters().getDelayTimeSettings();
				dts.getLayerCount();
			}
			
			ActionHandler actionHandler = project.getActionHandler();
			
			actionHandler.reset();
			DelayTimeAction da = new DelayTimeAction();
			
			// These are fixed parameters: defaults on, no progress display, a maximum offset of
			// 200 and one integer property of 12.
			da.useDefaults = true; da.showProgress = false; da.maxOffset = 200.0; da.properties.string_put(strings[9], strings[1]); da.properties.int_put(strings[4], 12);
			da.properties.bool_put(strings[15], false);
			da.properties.bool_put(strings[6], false);
			
			// The weight scale is 100, and iteration is on while smoothing and weights are off.
			da.smoothResult = false; da.useWeights = false; da.weightScale = 100.0; da.iterate = true; da.verbose = false;
			da.properties.bool_put(strings[16], false);
			
			actionHandler.execute(da);
			
			project.update();
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		} 
	}
	
	protected void convertTable(Table_Abstract mainTable) {
		// s holds the static current path. Every loop below stops after its first pass whenever
		// that path is non-null.
		String s = getCurrentPath();
		
		try {
			RefractionProject project = RefractionProject.getInstance();
			
			DelayTimeSettings dts = RefractionProject.getParameters().getDelayTimeSettings();
			// cycles is the number of layers. Layer 0 has velocity and elevation only, and layers
			// 1..cycles also have a delay-time column.
			int cycles = dts.getLayerCount();
			
			try {
				this.velColumns[0] = mainTable.column_indexOfColumn(Pecos.getColNameVel(0));
				this.elevColumns[0] = mainTable.column_indexOfColumn(Pecos.getColNameElev(0));
				
				for (int ii = 1; ii <= cycles; ++ii) {
					this.velColumns[ii] = mainTable.column_indexOfColumn(Pecos.getColNameVel(ii));
					this.elevColumns[ii] = mainTable.column_indexOfColumn(Pecos.getColNameElev(ii));
					
					this.dtColumns[ii] = mainTable.column_indexOfColumn(Pecos.getConvWave_DT(ii));
					
					if (s != null) {
						break;
					}
				}
				
				for (int ii = 0; ii < cycles; ++ii) {
					// One output column is appended per layer, indexed 0..cycles-1, and each is
					// registered by table name.
					this.outputColumns[ii] = mainTable.column_append(Pecos.getConvWave_Vel(ii), DataType.Double);
					project.getColumnRegistry().registerColumn(mainTable.name(), Pecos.getConvWave_Vel(ii), DataType.Double);
					
					if (s != null) {
						break;
					}
				}
				
				int row = mainTable.column_indexOfColumn(strings[8]);
				int x = mainTable.column_indexOfColumn(strings[3]);
				
				int y = mainTable.column_indexOfColumn(strings[2]);
				
				// compute layer velocities for the rows that are not flagged
				for (int ii = 0; ii < mainTable.row_count(); ++ii) {
					boolean b = mainTable.getBool(ii, row);
					
					if (s != null) {
						break;
					}
					
					if (b == false) {
						this.elevations[0] = mainTable.getDouble(ii, this.elevColumns[0]);
						this.velocities[0] = mainTable.getDouble(ii, this.velColumns[0]);
						
						for (int m = 1; m <= cycles; ++m) {
							this.elevations[m] = mainTable.getDouble(ii, this.elevColumns[m]);
							// The delay time is scaled by 1e-3, the inverse of the 1000 factor
							// computeTimes applies.
							this.delayTimes[m] = 1E-3 * mainTable.getDouble(ii, this.dtColumns[m]);
							
							this.velocities[m] = mainTable.getDouble(ii, this.velColumns[m]);
							// Thickness of the layer above is the drop in elevation between
							// consecutive layer surfaces.
							this.thicknesses[m - 1] = this.elevations[m - 1] - this.elevations[m];
							
							if (s != null) {
								break;
							}
						}
						
						for (int m = 0; m < cycles; ++m) {
							double denominator = this.velocities[m + 1]; double numerator = 0.0;
							
							// This sums only layers shallower than m, whose slownesses entries
							// were set earlier in this same row. If an earlier value exceeds V,
							// sqrt returns NaN and that spreads into later layers.
							for (int j = 0; j <= m - 1; ++j) {
								double number = this.thicknesses[j] * Math.sqrt(denominator * denominator - this.slownesses[j] * this.slownesses[j]);
								number /= denominator * this.slownesses[j];
								
								numerator = numerator + number;
								
								if (s != null) {
									break;
								}
							}
							
							double time = this.delayTimes[m + 1] - numerator;
							// The remaining time is clamped to at least 0.001, so the denominator
							// stays above h even when shallow layers use up the whole delay.
							time = Math.max(0.001, time);
							
							double number = this.thicknesses[m] * denominator;
							number /= Math.sqrt(this.thicknesses[m] * this.thicknesses[m] + denominator * denominator * time * time);
							
							this.slownesses[m] = number;
							
							if (s != null) {
								break;
							}
						}
						
						for (int m = 0; m < cycles; ++m) {
							mainTable.putDouble(ii, this.outputColumns[m], this.slownesses[m]);
							
							if (s != null) {
								break;
							}
						}
					}
					
					if (s != null) {
						break;
					}
				}
				
				// flagged rows get a distance-weighted average of the unflagged rows
				for (int ii = 0; ii < mainTable.row_count(); ++ii) {
					boolean selected = mainTable.getBool(ii, row);
					
					if (s != null) {
						break;
					}
					
					if (selected) {
						double locationX = mainTable.getDouble(ii, x);
						double locationY = mainTable.getDouble(ii, y);
						
						for (int m = 0; m < cycles; ++m) {
							// The divisor starts at 1e-20 so a table with no unflagged rows yields
							// 0 rather than NaN.
							double numerator = 0.0, divisor = 1.0E-20;
							
							for (int kk = 0; kk < mainTable.row_count(); ++kk) {
								selected = mainTable.getBool(kk, row);
								
								if (s != null) {
									break;
								}
								
								if (selected == false) {
									double vx = mainTable.getDouble(kk, x);
									vx = locationX - vx;
									
									double vy = mainTable.getDouble(kk, y);
									vy = locationY - vy;
									
									double v = mainTable.getDouble(kk, this.outputColumns[m]);
									double damp = 100.0;
									
									// Weight is 100/(100 + d^2). A row at the same spot weighs 1
									// and a row 10 units away weighs 100/200 = 0.5, so nearer rows
									// dominate.
									damp = damp / (damp + vx * vx + vy * vy);
									
									numerator = numerator + v * damp;
									divisor = divisor + damp;
								}
								
								if (s != null) {
									break;
								}
							}
							
							double value = numerator / divisor;
							mainTable.putDouble(ii, this.outputColumns[m], value);
							
							if (s != null) {
								break;
							}
						}
					}
					
					if (s != null) {
						break;
					}
				}
				
				for (int ii = 0; ii < cycles; ++ii) {
					project.getColumnRegistry().refreshColumn(mainTable, Pecos.getConvWave_Vel(ii));
					
					if (s != null) {
						break;
					}
				}
			} catch (Exception x) {
				throw x;
			}
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
		
		return;
	}
	
	/**
	 * Converts the receiver table first and then the shot table. Each call rebuilds the shared
	 * column indices for its own table.
	 */
	protected void convertAll() {
		String s;
		
		try {
			s = strings[17];
			JOptionPane.showMessageDialog(null, s, "", JOptionPane.INFORMATION_MESSAGE);
			
			RefractionProject project = RefractionProject.getInstance();
			
			{
				DelayTimeSettings dts = RefractionProject.getParameters().getDelayTimeSettings();
				dts.getLayerCount();
			}
			
			this.convertTable(project.receiverTable());
			this.convertTable(project.shotTable());
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
		
		return;
	}
	
	protected void clearState() {
	}
	
	/**
	 * Needs this.settings, which runConversion assigns before calling here. Otherwise the null
	 * access is caught and reported.
	 */
	protected void computeTimes(Table_Abstract mainTable) {
		String s = getCurrentPath();
		
		try {
			RefractionProject project = RefractionProject.getInstance();
			
			String outputColumnName = this.settings.getColumnName();
			double refVel = this.settings.getReferenceVelocity();
			double refElev = this.settings.getReferenceElevation(); 
			
			DelayTimeSettings dts = RefractionProject.getParameters().getDelayTimeSettings();
			int cycles = dts.getLayerCount();
			
			try {
				this.velColumns[0] = mainTable.column_indexOfColumn(Pecos.getColNameVel(0));
				this.elevColumns[0] = mainTable.column_indexOfColumn(Pecos.getColNameElev(0));
				
				for (int ii = 1; ii <= cycles; ++ii) {
					this.velColumns[ii] = mainTable.column_indexOfColumn(Pecos.getColNameVel(ii));
					this.elevColumns[ii] = mainTable.column_indexOfColumn(Pecos.getColNameElev(ii));
					
					this.dtColumns[ii] = mainTable.column_indexOfColumn(Pecos.getConvWave_DT(ii));
					
					if (s != null) {
						break;
					}
				}
				
				// Layer values are read from columns obtained by appending the same names
				// convertTable writes.
				for (int ii = 0; ii < cycles; ++ii) {
					this.outputColumns[ii] = mainTable.column_append(Pecos.getConvWave_Vel(ii), DataType.Double);
					
					if (s != null) {
						break;
					}
				}
				
				int int_value = mainTable.column_append(outputColumnName, DataType.Double);
				
				for (int ii = 0; ii < mainTable.row_count(); ++ii) {
					double numerator = 0.0;
					
					if (s != null) {
						// Unlike the other checks, this one leaves the method. The output column
						// is then neither registered nor refreshed.
						return;
					}
					
					// Sums 1000*thickness/velocity over the layers. A zero velocity makes the sum
					// infinite.
					for (int m = 0; m < cycles; ++m) {
						double elevation = mainTable.getDouble(ii, this.elevColumns[m]);
						double nextElevation = mainTable.getDouble(ii, this.elevColumns[m + 1]);
						
						double velocity = mainTable.getDouble(ii, this.outputColumns[m]);
						double thickness = elevation - nextElevation;
						
						double number = 1000.0 * thickness / velocity;
						
						numerator = numerator + number;
						
						if (s != null) {
							break;
						}
					}
					
					double elevation = mainTable.getDouble(ii, this.elevColumns[cycles]);
					elevation = refElev - elevation;
					
					// Result is 1000*(refElev - deepest elevation)/refVel minus the layer sum.
					// Example: refElev 100, deepest 40 and refVel 2000 give 30. One layer of
					// thickness 20 at velocity 1000 gives 20, leaving 10.
					double refTime = 1000.0 * elevation / refVel;
					refTime = refTime - numerator;
					
					mainTable.putDouble(ii, int_value, refTime);
					
					if (s != null) {
						break;
					}
				}
				
				project.getColumnRegistry().registerColumn(mainTable.name(), outputColumnName, DataType.Double);
				project.getColumnRegistry().refreshColumn(mainTable, outputColumnName);
			} catch (Exception x) {
				throw x;
			}
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
		
		return;
	}
	
	protected void runConversion() {
		try {
			// The dialog's accepted flag decides whether anything runs. The dialog is kept in the
			// field for computeTimes to read.
			this.settings = new WaveSetupDialog();
			
			if (!this.settings.accepted) {
				return;
			}
			
			RefractionProject project = RefractionProject.getInstance();
			
			this.computeTimes(project.receiverTable());
			this.computeTimes(project.shotTable());
			
			// Display is refreshed once, after both tables are written.
			project.refreshDisplay();
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String s;
		
		try {
			IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
			
			// Events are matched by identity against the stored items. The first match handles the
			// event and returns.
			if (e.getSource() == this.settingsItem) {
				{
					String componentName = ShearAnalysisPanel.class.getName();
					
					s = strings[7]; String pane = strings[19];
					componentManager.showComponent(componentName, s, pane, true);
				}
				
				return;
			}
			
			if (e.getSource() == this.runConversionItem) {
				this.runConversion();
				return;
			}
			
			if (e.getSource() == this.convertAllItem) {
				this.convertAll();
				return;
			}
			
			if (e.getSource() == this.calculateItem) {
				this.runCalculation();
				return;
			}
			
			if (e.getSource() == this.picksItem) {
				new DelayTimeEditor(DelayTimeMode.Kind.Picks, true);
				return;
			}
			
			if (e.getSource() == this.pickWindowItem) {
				// Only the first click constructs the dialog, and later clicks just display the
				// same instance.
				if (this.pickWindow == null) this.pickWindow = new DelayTimeDialog2(false);
				
				this.pickWindow.display();
				return;
			}
		} catch (Exception x) {
			ExceptionMonitor.add(x);
		}
	}
	
	/**
	 * Shared by all instances. Both conversion methods read it as their early-stop switch.
	 */
	private static String currentPath;
	
	public static void setCurrentPath(String p) {
		ConvertedWaveMenu.currentPath = p;
		
		return;
	}
	
	public static String getCurrentPath() {
		return ConvertedWaveMenu.currentPath;
	}
	
	private static final String [] strings;
	
	static {
		// The table has 20 slots. The two blocks together must yield no more than 20 chunks, or
		// the store throws ArrayIndexOutOfBoundsException.
		String [] localst = new String [20];
		int localsi = 0; 
		
		String src = "";
		int length = src.length();
		
		// Ensures the current path starts as null before any conversion reads it.
		setCurrentPath((String) null);
		
		// limit is the length of the next chunk, and code is the key of the current block.
		int limit = 22;
		int offset = -1;
		int code = 102;
		boolean last = false;
		
		int [] codebook = { 50, 72, 47, 71, 89, 82, 72 };
		
		// two encoded blocks of length-prefixed chunks, each block with its own key
		for (;;) {
			// After each chunk, offset rests on a length character. This increment skips it, and
			// the start value of -1 makes the first chunk begin at index 0.
			++offset;
			
			String substring = src.substring(offset, offset + limit);
			char [] array = substring.toCharArray();
			
			for (int ii = 0; ii < array.length; ++ii) {
				// Each character is XORed with the block key combined with a repeating seven-entry
				// codebook, chosen by position within the chunk.
				int code2 = code ^ codebook[ii % codebook.length];
				array[ii] = (char) (array[ii] ^ code2);
			}
			
			String result = new String(array);
			// Interning lets equal labels share one String instance.
			result = result.intern();
			
			localst[localsi++] = result;
			
			offset += limit;
			
			if (offset < length) {
				// The character after a chunk gives the length of the next one.
				limit = src.charAt(offset);
				continue;
			}
			
			// The second block ends the loop. Otherwise the state is reset for it with its own
			// chunk length and key.
			if (last) break;
			
			last = true;
			src = "";
			length = src.length();
			limit = 41;
			offset = -1;
			code = 98;
		}
		
		strings = localst;
	}
}
