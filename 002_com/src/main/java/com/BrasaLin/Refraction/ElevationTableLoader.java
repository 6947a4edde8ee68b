package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

public class ElevationTableLoader {
	// String table, decoded when the class is loaded
	private static final String[] names;
	static  {
		String decode[] = new String[6];
		int d=0;
		String coded = "";
		int base = coded.length();
		char x = ';';
		int i = -1;
		int premod = 112;
		boolean second = false;
		while (true) {
			i++;
			decode[d++] = new String(unmask(coded.substring(i, i + x).toCharArray(), premod)).intern();
			if ((i += x) < base) {
				x = coded.charAt(i);
				continue;
			}
			if (second) break;
			second = true;
			coded = "";
			base = coded.length();
			x=14;
			i=-1;
			premod = 92;
		}
		names=decode;
	}
	private static char[] unmask(char passworddata[],int premod) {
		for (int i = 0; i < passworddata.length; i++) {
			int modifier = 29;			
			switch(i%7) {
			case 0: modifier = 54; break;
			case 1: modifier = 76; break;
			case 2: modifier = 8; break;
			case 3: modifier = 46; break;
			case 4: modifier = 21; break;
			case 5: modifier = 54; break;
			case 6: modifier = 127; break;
			}
			passworddata[i] = (char) (passworddata[i] ^ (modifier ^ premod));
		}
		return passworddata;
	}
	
	// Load in tables of elevation data for both source and geophone locations.
	public static void loadTables() {
		try {
			RefractionSession vp_session = RefractionSession.getInstance();
			
			// Load geophone locations
			String vp_r_elevationPath = names[3];
			loadElevationFile(vp_r_elevationPath, vp_session.receiverTable());
			
			// load source locations
			String vp_s_elevationPath = names[0];
			loadElevationFile(vp_s_elevationPath, vp_session.shotTable());
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	// Load a file of elevation data into the given table.
	public static void loadElevationFile(String vp_elevationPath, Table_Abstract vp_table) {
		try {
			RefractionSession vp_session = RefractionSession.getInstance();
			
			// make map by id; duplicates are reported and the later row wins
			HashMap_Integer vp_idMap = new HashMap_Integer();
			int vi_idCol = vp_table.column_indexOfColumn(names[5]);
			for (int vi_row = 0; vi_row < vp_table.row_count(); vi_row++) {
				int vi_id = vp_table.getInt(vi_row, vi_idCol);
				if (vp_idMap.containsKey(vi_id)) {
					System.out.println(names[2] + vi_id);
				}
				vp_idMap.put(vi_id, vi_row);
			}
			
			// make room for elevation
			int vi_zCol = vp_table.column_append(names[1], DataType.Double);
			// set default elevations to no data.
			for (int vi_row = 0; vi_row < vp_table.row_count(); vi_row++) {
				vp_table.putDouble(vi_row, vi_zCol, -9999.0);
			}
			
			// read in elevations from fixed-position fields
			BufferedReader vp_r = new BufferedReader(new FileReader(vp_elevationPath));
			String vs_next = vp_r.readLine();
			while (vs_next != null) {
				if (vs_next.startsWith("")) {
					String vs_id = vs_next.substring(12, 20);
					String vs_elevation = vs_next.substring(25, 35);
					
					int vi_id = Integer.parseInt(vs_id);
					double vd_elevation = Double.parseDouble(vs_elevation);
					
					if (vp_idMap.containsKey(vi_id)) {
						int vi_row = vp_idMap.get(vi_id);
						vp_table.putDouble(vi_row, vi_zCol, vd_elevation);
					}
				}
				
				vs_next = vp_r.readLine();
			}
			
			// Save table to session
			vp_session.getTableStore().storeTable(vp_table, names[4]);
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
}
