package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RefractionTableModel implements TableModel, ModelListener{

	DelayTimeModel source;
	ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
	public static String lastColumnName;
	private static final String[] strings;

	// Decodes the string table and the last column name.
	static {
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true) {
			int key = 30;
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
								lastColumnName = strings[4];
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = "".length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 2;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 74;
							break;
						case 1:
							mask = 55;
							break;
						case 2:
							mask = 105;
							break;
						case 3:
							mask = 95;
							break;
						case 4:
							mask = 36;
							break;
						case 5:
							mask = 112;
							break;
						default:
							mask = 62;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	
	public RefractionTableModel(DelayTimeModel source){
		this.source = source;
		source.addModelListener(this);
	}
	
	@Override
	public int getRowCount() {
		return source.getSize();
	}

	@Override
	public int getColumnCount() {
		return 7;
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex == 0)
			return strings[0];
		else if (columnIndex == 1)
			return strings[6];
		else if (columnIndex == 2)
			return strings[2];
		else if (columnIndex == 3)
			return strings[5];
		else if (columnIndex == 4)
			return strings[3];
		else if (columnIndex == 5)
			return strings[1];
		else if (columnIndex == 6)
			return lastColumnName;
		return "";
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex ==0)
			return String.class;
		else if (columnIndex ==1)
			return LayerType.class;
		else if (columnIndex ==2)
			return Boolean.class;		
		else if (columnIndex ==3)
			return Boolean.class;
		else if (columnIndex ==4)
			return Boolean.class;
		else if (columnIndex == 5)
			return Boolean.class;
		else if (columnIndex == 6)
			return DelayTimeValue.class;
		else return null;
	}		
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if( columnIndex == 1 || columnIndex == 6)
			return true;
		else if ( columnIndex == 2 || columnIndex == 3){
			DelayTimeValue value = source.getValue( rowIndex );
			LayerType type = value.getType();
			if(  type == LayerType.Refracting)
				return true;
			return false;
		}else
			return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		int flag = DelayTimeModel.getBranchFlag();
		DelayTimeValue node = source.getElementAt(rowIndex);
		if( columnIndex == 0)
			return node.getName();
		else if( columnIndex == 1 )
			return node.getType();
		else if( columnIndex == 2 ){
			LayerType type = node.getType();
			if( type == LayerType.Refracting) {
				return node.getFirstOption();
			}else if(type == LayerType.Base)
				return false;
			else if(type == LayerType.Free)
				return true;
			else if(type == LayerType.UpholeSurvey)
				return true;
			else if(flag != 0)
				return null;			
		}else if( columnIndex == 3 ){
			LayerType type = node.getType();
			if( type == LayerType.Refracting) {
				return node.getSecondOption();
			}else if(type == LayerType.Base)
				return true;		
			else if(type == LayerType.Free)
				return true;
			else if(type == LayerType.UpholeSurvey)
				return true;
			else if(flag != 0)
				return null;			
		}else if( columnIndex == 4 ){
			LayerType type = node.getType();
			if( type == LayerType.Refracting) {
				return true;
			}else
				return false;			
		}else if( columnIndex == 5 ){
			return node.getThirdOption();
		}else if( columnIndex == 6 )
			return node;
		return null;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		int flag = DelayTimeModel.getBranchFlag();
		DelayTimeValue node = source.getElementAt(rowIndex);
		if( columnIndex == 0)
			return;
		else if( columnIndex == 1 ){
			LayerType newType = (LayerType) value;
			if( rowIndex > 0 && newType == LayerType.UpholeSurvey) 
				return;
			node.setType( newType );	
			if(flag != 0)
				return;
		}else if( columnIndex == 2 ){
			LayerType type = node.getType();
			if( type == LayerType.Refracting) {
				int index = node.getIndex()-1;
				boolean previousRefracting = false;
				if( index >= 0 )
					if( node.getModel().getValue( index ).getType() == LayerType.Refracting )
						previousRefracting = true;
				Boolean tmp = (Boolean) value;
				if( previousRefracting ){
					if( !tmp ){
						node.setFirstOption(tmp);;  
						if( flag == 0 )
							node.setFirstOption(tmp);
					}
				}else
					node.setFirstOption(tmp);
			}
			if(flag != 0)
				return;
		}else if( columnIndex == 3 ){
			LayerType type = node.getType();
			if( type == LayerType.Refracting) {
				int index = node.getIndex()-1;
				boolean previousRefracting = false;
				if( index >= 0 )
					if( node.getModel().getValue( index ).getType() == LayerType.Refracting )
						previousRefracting = true;
				Boolean tmp = (Boolean) value;
				if( previousRefracting ){
					if( tmp ){
						node.setSecondOption(tmp);;  
						if( flag == 0)
							node.setSecondOption(tmp);
					}
				}else
					node.setSecondOption(tmp);
			}
			if(flag != 0)
				return;
		}else if( columnIndex == 4 ){
			LayerType type = node.getType();
			if( type == LayerType.Refracting) {
				if( flag != 0)
					return;
			}				
		}else if( columnIndex == 5 ){
			Boolean tmp = (Boolean) value;
		}

	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);
	}

	@Override
	public void fireDataChanged(Object sender, String message) {
		try{
			int flag = DelayTimeModel.getControlFlag();
			if( sender == source ){
				TableModelEvent evt = new TableModelEvent( this );
				for( int i = 0; i < listeners.size(); i ++ ){
					listeners.get( i ).tableChanged( evt );
					if(flag != 0)
						return;
				}
				evt = new TableModelEvent( this, source.getSize() );
				for( int i = 0; i < listeners.size(); i ++ ){
					listeners.get(i).tableChanged(evt);
					if(flag != 0)
						return;
				}
				evt = new TableModelEvent( this, source.getSize() - 1, source.getSize(), -1, TableModelEvent.INSERT );			
				for( int i = 0; i < listeners.size(); i ++ ){
					listeners.get(i).tableChanged(evt);
					if(flag != 0)
						break;
				}
			}
		}catch( Exception ex ){ ExceptionMonitor.add( ex ); }
	}

}
