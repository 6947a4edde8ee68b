/*
 * Adds a single refraction item to a Swing menu bar and, when it is chosen, runs an
 * elevation-correction pass over two database tables of the current refraction session.
 * computeRefraction asks for parameters, builds a grid aligned to the inline direction, and sums
 * the elevations of both tables into one shared ComputedField through accumulateModel. It then
 * normalizes and interpolates that field, and applyModel subtracts it from each row's elevation. A
 * static mode value, shared by all instances, decides whether the two row loops stop after the
 * first row. Every user-visible text and every column name comes from the static strings table,
 * which is built when the class loads.
 */
package com.BrasaLin.Windows.Extra;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Math.ComputedField;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Shared.ParameterDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class RefractionMenu implements ActionListener {
	
	protected JMenu menu;
	protected JMenuItem item;

	protected ParameterDialog dialog;
	
    /**
     * RefractionSession.getInstance() runs before the menu is added, so if it throws, the menu is
     * never placed on the bar and the exception only goes to ExceptionMonitor.
     */
    public RefractionMenu(JMenuBar menuBar) {
        
        menu = new JMenu(strings[1]);
        
    	try {
	        RefractionSession.getInstance();
	                
	        //
	        // add menu
	        //
            menuBar.add(menu);
	            
            item = addItem(menu, strings[11]);
            
    	} catch (Exception e) { ExceptionMonitor.add(e);} 
    }
    
    /**
     * Registers this object as the listener, so actionPerformed has to tell items apart by source.
     * Returns null once a failure has been reported.
     */
    protected JMenuItem addItem(JMenu menu, String text) {
		try {
	        JMenuItem item = new JMenuItem(text);
	        menu.add(item);
	        item.addActionListener(this);
	        
	        return item;
		} catch (Exception e) {ExceptionMonitor.add(e);}
		
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			SharedApplicationData instance = SharedApplicationData.singleton();
			instance.getComponentManager();

			// The source is compared by identity with the stored item, so only the item created in
			// the constructor triggers the computation.
			if(e.getSource() == item) computeRefraction();
			
		} catch (Exception E) {ExceptionMonitor.add(E);}
	}
	
	/**
	 * Fills the format template with the key, the table name plus a suffix, the table name, the
	 * key again and the value as text. The caller passes -1000.0. Returns null if the query fails.
	 */
	public Table_Abstract queryTable(DatabaseAccess database, String which, String key, double value) {
		try {
			final String QUERY = strings[0];

			String q;
			q = which + strings[13];
			
			String query = String.format(QUERY, key, q, which, key, Double.toString(value));
	        
			// query database
        	Table_Abstract table;
        	table = database.query(which, query, Pecos.B);
        	
        	return table;
        	
		} catch (Exception e) {ExceptionMonitor.add(e);}
		
		return null;
	}
	
    protected void computeRefraction() {
    	try {
	    	// query user for parameters
	    	if(dialog == null)
	    		try {
					dialog = new ParameterDialog(null, strings[8], strings[10], strings[15], strings[3]);
				} catch (Exception e) {
					throw wrapException(e);
				}

	    	dialog.showDialog();
	    	if(!dialog.accepted) return;
	    	
	    	// The same bin size is used on both grid axes and, doubled, as the extent margin; a
	    	// bin of 500 gives a margin of 1000.
	    	double binSize = dialog.getValue(1, 500, 100.0, 10000.0);
	    	dialog.getValue(0, 5000, 600.0, 10000.0);
	    	
	    	// database of the current session
	    	DatabaseAccess database;
	    	database = RefractionSession.getInstance().getDatabase();
	    	
	    	Table_Abstract tPostAnalytics, tBendingAnalytics;
	    	tPostAnalytics = queryTable(database, strings[14], strings[5], -1000.0);
	    	tBendingAnalytics = queryTable(database, strings[7], strings[4], -1000.0);
	    	
	    	Grid3D_Conversion gridTopo;
	    	gridTopo = new Grid3D_Conversion();
	    	
	    	// Bin size and inline angle are set on the grid before fitExtent, so the extent is
	    	// fitted to the grid as configured.
	    	gridTopo.setBinSize(binSize, binSize);
	    	
	    	// find parallel to inline
	    	RefractionSession session = RefractionSession.getInstance();
	    	double inlineAngle = LoopControl.inlineAngle(session.shotTable(), session.receiverTable());
	    	
	    	gridTopo.setInlineAngle(inlineAngle);
	    	
	    	LoopControl.fitExtent(gridTopo, binSize * 2.0);
	    	
	    	ComputedField fieldTopo;
	    	fieldTopo = new ComputedField(gridTopo);
	    	// The field is cleared before either table is added. The two tables then go into the
	    	// same field, so the model that gets normalized and subtracted combines both sets of
	    	// rows.
	    	fieldTopo.reset(0);
	    	
	    	accumulateModel(tPostAnalytics, fieldTopo, strings[4]);
	    	accumulateModel(tBendingAnalytics, fieldTopo, strings[4]);
	    	
	    	fieldTopo.normalize(1, false);
	    	fieldTopo.interpolate(1);
	    	
	    	applyModel(tPostAnalytics, fieldTopo, strings[4]);
	    	applyModel(tBendingAnalytics, fieldTopo, strings[4]);
    	} catch (Exception e) {ExceptionMonitor.add(e);}
    }
    
    /**
     * Updates each row's elevation in place as elevation minus the field value at that row's
     * latitude and longitude; for example, 120 with a field value of 15 becomes 105.
     */
    protected void applyModel(Table_Abstract table, ComputedField field,
    		String elevationField) {
    	
    	// The default mode of 69 gives a delay of 0, so every row is processed. Mode 0 gives 34,
    	// and the loop returns after the first row.
    	int delay = getDelay();
    	
    	try {
	    	final String LATITUDE = strings[9];
	    	final String LONGITUDE = strings[2];
	    	
	    	final String ELEVATION = elevationField;
	    	
	    	int iLat, iLon, iElev;
	    	
	    	iLat = table.column_indexOfColumn(LATITUDE);
	    	iLon = table.column_indexOfColumn(LONGITUDE);
	    	iElev = table.column_indexOfColumn(ELEVATION);
	    	
	    	int k;
	    	for(k = 0; k < table.row_count(); ++k) {
	    		double lat = table.getDouble(k, iLat);
	    		double lon = table.getDouble(k, iLon);
	    		double elev = table.getDouble(k, iElev);
	    		
	    		double adj = field.valueAt(lat, lon);
	    		
	    		elev -= adj;
	    		
	    		try {
					table.putDouble(k, iElev, elev);
				} catch (Exception e) {
					// wrapException returns the same exception, so the rethrow lands in the outer
					// catch, which reports it and ends the loop.
					throw wrapException(e);
				}
	    		
	    		// stop after this row unless the delay is zero
	        	if(delay != 0) if(delay != 0) return;
	    	}
    	} catch (Exception e) {ExceptionMonitor.add(e);}
    }
    
    /**
     * Reads its latitude and longitude column names from different table entries than applyModel.
     * Each row is added with weight 1.0, and the elevation is narrowed to float.
     */
    protected void accumulateModel(Table_Abstract table, ComputedField field,
    		String elevationField) {
    	
    	int delay = getMode();
    	
    	try {
	    	final String LATITUDE = strings[6];
	    	final String LONGITUDE = strings[12];
	    	
	    	final String ELEVATION = elevationField;
	    	
	    	int iLat, iLon, iElev;
	    	
	    	iLat = table.column_indexOfColumn(LATITUDE);
	    	iLon = table.column_indexOfColumn(LONGITUDE);
	    	iElev = table.column_indexOfColumn(ELEVATION);
	    	
	    	int k;
	    	for(k = 0; k < table.row_count(); ++k) {
	    		double lat = table.getDouble(k, iLat);
	    		double lon = table.getDouble(k, iLon);
	    		double elev = table.getDouble(k, iElev);
	    		
	    		try {
					field.accumulate(lat, lon, (float) elev, 1.0f);
				} catch (Exception e) {
					throw wrapException(e);
				}
	    		
	    		// stop after this row if the mode is zero
	        	if(delay == 0) if(delay == 0) return;
	    	}
    	} catch (Exception e) {ExceptionMonitor.add(e);}
    }
    
    /**
     * Static, so one setMode call affects every instance and both row loops.
     */
    static private int mode = 69;
    static public void setMode(int i) {mode = i;}
    static public int getMode() {return mode ;}
    
    static public int getDelay() {
    	if(getMode() == 0) return 34;
    	
    	return 0;
    }
    
    private static Exception wrapException(Exception e) {
    	return e;
    }
    
    // XORs each character with the key and a position-dependent mask
    private static char[] decodeChars(String source, int start, int count, int key) {
		char[] chars = source.substring(start, start + count).toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			// The mask repeats every seven characters and is combined with the key before the XOR.
			switch (n % 7) {
			case 0:
				mask = 30;
				break;
			case 1:
				mask = 79;
				break;
			case 2:
				mask = 112;
				break;
			case 3:
				mask = 103;
				break;
			case 4:
				mask = 17;
				break;
			case 5:
				mask = 61;
				break;
			default:
				mask = 100;
				break;
			}
			chars[n] = (char) (chars[n] ^ (key ^ mask));
		}
		return chars;
    }
    
	private static final String[] strings;
	
	static {
		{
			String[] values = new String[16];
			int j = 0;
			String k = "";
			char l = 73;
			int i = -1;
			// Each pass decodes l characters that start just after position i, then reads the next
			// length from the character that follows the block. It stops when that position
			// reaches the end of the source, so the entries fill values in order.
			do {
				values[j++] = new String(decodeChars(k, ++i, l, 89)).intern();
				if ((i += l) >= k.length())
					break;
				l = k.charAt(i);
			} while (true);
	
			k = "";
			l = 4;
			i = -1;
			do {
				values[j++] = new String(decodeChars(k, ++i, l, 22)).intern();
				if ((i += l) >= k.length())
					break;
				l = k.charAt(i);
			} while (true);
	
			strings = values;
		}
	};
}
