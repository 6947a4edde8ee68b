package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;

public class SummaryNode {

	DelayTimeModel source;
	
	Table_Abstract baseTable;
	Table_Abstract refractionTable;
	
	String columnName;
	int refractionDoubleIndex = -1;
	int baseDoubleIndex = -1;
	int refractionIntIndex = -1;
	int baseIntIndex = -1;
	
	
	public SummaryNode(DelayTimeModel source){
		try{
			this.source = source;
			baseTable = source.getBaseTable();
			refractionTable = source.getRefractionTable();
			columnName = strings[10];
			
			if( refractionTable != null ){
				//Store what index the column is.
				if( baseTable == null )
					return;
				if( refractionTable.column_exists( columnName ) ) refractionDoubleIndex = refractionTable.column_indexOfColumn( columnName );
				if( baseTable.column_exists( columnName ) ) baseDoubleIndex = baseTable.column_indexOfColumn( columnName );
				if( refractionTable.column_exists( strings[11] ) ) refractionIntIndex = refractionTable.column_indexOfColumn( strings[0] );
				if( baseTable.column_exists( strings[5] ) ) baseIntIndex = baseTable.column_indexOfColumn( strings[12] );
				
			}
		}catch( Exception ex ){ ExceptionMonitor.add( ex ); }
	}

	@Override
	public String toString(){
		int flag = DelayTimeModel.getControlFlag();
		try{
			Selection position = source.getSelection();
			if( position.refraction ){
				if( position.row >= 0 && position.row < source.getRefractionRowCount() ){
					double refractionVel = getRefractionDouble( position.row );
					int refractionRec = getRefractionInt( position.row );
					return strings[1] + String.format(strings[7], refractionVel) + strings[6] + Integer.toString(refractionRec);
				}
				if( flag == 0 )
					return strings[9];
			}
			if( position.row >= 0 && position.row < source.getBaseRowCount() ){
				double baseVel = getBaseDouble( position.row );
				int baseRec = getBaseInt( position.row );
				return strings[8] + String.format(strings[4], baseVel) + strings[3] + Integer.toString(baseRec);
			}	
			return strings[9];
		}catch( Exception ex ){ ExceptionMonitor.add( ex ); }
		return strings[2];
	}
	
	public int getRefractionInt( int row) throws Exception{
		int ret = 0;
		if( refractionDoubleIndex >= 0 )
			ret = refractionTable.getInt(row, refractionIntIndex);
		return ret;
	}

	public double getRefractionDouble( int row) throws Exception{
		double ret = 0;
		if( refractionDoubleIndex >= 0 )
			ret = refractionTable.getDouble(row, refractionDoubleIndex);
		return ret;
	}
	
	public int getBaseInt( int row) throws Exception{
		int ret = 0;
		if( baseDoubleIndex >= 0 )
			ret = baseTable.getInt(row, baseIntIndex);
		return ret;
	}

	public double getBaseDouble( int row) throws Exception{
		double ret = 0;
		if( baseDoubleIndex >= 0 )
			ret = baseTable.getDouble(row, baseDoubleIndex);
		return ret;
	}

	private static final String[] strings;

	// Decodes the string table.
	static{
		String[] decoded = new String[13];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		outer: while (true) {
			int key = 85;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int index = 0;
				while (true) {
					if (chars.length <= index) {
						String value = new String(chars).intern();
						switch (stage) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\u0006';
								position = -1;
								break;
						}
						key = 62;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 6;
							break;
						case 1:
							mask = 112;
							break;
						case 2:
							mask = 61;
							break;
						case 3:
							mask = 38;
							break;
						case 4:
							mask = 63;
							break;
						case 5:
							mask = 81;
							break;
						default:
							mask = 100;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}

}
