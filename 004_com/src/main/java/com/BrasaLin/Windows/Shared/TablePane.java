/*
 * Provides a scrollable, grid-lined JTable base for the property tables, with both scroll bars
 * always shown and automatic column resizing off so widths set through setColumnWidth stay as
 * given. Subclasses install their own model into the protected table and then size its columns. A
 * static layoutSizes value is shared by all instances and read by the subclass models.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TablePane 
	extends JScrollPane
{
	protected JTable table = new JTable();
	public JTable getTable(){
		return table;
	}
	/**
	 * One value for the whole class and every subclass, changed only through setLayoutSizes.
	 */
	private static int[] layoutSizes;
	static {
		if (getLayoutSizes() != null) {
		    setLayoutSizes(new int[1]);
		}
	}
	public TablePane(){
		Exception e_000 = null;

		try{
			table.setGridColor(Color.LIGHT_GRAY);
			table.setShowGrid(true);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			setViewportView(table);
		}
		catch(Exception e_001){
			e_000 = e_001;
		}
		finally{
			if(e_000 != null){
				ExceptionMonitor.add(e_000);
			}
			e_000 = null;
		}
	}

	/**
	 * Sets both preferred and minimum width, so the column cannot be dragged narrower than
	 * columnWidth; an index outside the model's columns is ignored without logging.
	 */
	public void setColumnWidth(int columnIndex, int columnWidth){
		Exception e_002 = null;

		try{
			TableColumnModel tableColumnModel = table.getColumnModel();
			
			try{
				if((columnIndex < 0) || (columnIndex >= tableColumnModel.getColumnCount())){
					return;
				}
			}
			catch(Exception e_003){
				throw wrapException(e_003);
			}
	
			TableColumn tableColumn = tableColumnModel.getColumn(columnIndex);
			tableColumn.setPreferredWidth(columnWidth);
			tableColumn.setMinWidth(columnWidth);
		}
		catch(Exception e_004){
			e_002 = e_004;
		}
		finally{
			if(e_002 != null){
				ExceptionMonitor.add(e_002);
			}
			e_002 = null;
		}
	}
	
	public static void setLayoutSizes(int[] layoutSizes) {
		TablePane.layoutSizes = layoutSizes;
	}

	public static int[] getLayoutSizes() {
		return TablePane.layoutSizes;
	}

	private static Exception wrapException(Exception e) {
	    return e;
	}

}
