/*
 * Builds a wizard page with a ten-row table whose key, name and value columns are filled by
 * picking from the names held in the shared UpholeSettings, and on commit writes the picks back
 * into that list. The constructor sets up an in-memory table, wraps it in a FilteredTableModel and
 * attaches one shared picker editor and renderer to the three editable columns. refresh repeats
 * that wiring with a fresh model over the same memory table. commit replaces each picked name in
 * settings.names with a key built from a prefix and the row index, and a checkbox decides whether
 * the value column can be edited.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.FilteredTableModel;
import com.BrasaLin.Refraction.Uphole.UpholeSettings;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.table.DefaultTableModel;

public class UpholePanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
	/**
	 * Its names list is both the source of the picker choices and the list that updateEntries
	 * rewrites in place.
	 */
	protected UpholeSettings settings;
	
	protected ArrayList<String> items = new ArrayList<>();
	protected ArrayList<String> entries = new ArrayList<>();
	protected ArrayList<String> extras = new ArrayList<>();
	
	protected TableWidget table = new TableWidget();
	/**
	 * Backing store for the table; it outlives each FilteredTableModel, so cell choices survive a
	 * refresh.
	 */
	protected Table_Memory memory = new Table_Memory();
	protected FilteredTableModel model;
	protected JCheckBox checkBox;
	
	/**
	 * Indices returned by column_append in creation order; they serve both as memory column
	 * indices and as JTable column model indices, so the two must stay in the same order.
	 */
	protected int idColumn;
	protected int keyColumn;
	protected int nameColumn;
	protected int valueColumn;
	
	public UpholePanel(UpholeSettings settings)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		
		// strings is filled by the static initializer when the class loads, so it is ready before
		// any constructor runs.
		this.checkBox = new JCheckBox(strings[19]);
		
		try {
		this.settings = settings;
		
		this.addComponent(this.checkBox, 0);
		// Starts unchecked, so the value column below starts read-only.
		this.checkBox.setSelected(false);
		this.checkBox.addActionListener(this);
		
		this.table.getTable().setGridColor(Color.black);
		this.table.getTable().setShowGrid(true);
		this.addComponent(this.table, 10);
		// A placeholder model is set first and replaced once the memory table is filled.
		this.table.getTable().setModel(new DefaultTableModel());
		
		this.memory.setName(strings[1]);
		this.idColumn = this.memory.column_append(strings[2], DataType.Int);
		this.keyColumn = this.memory.column_append(strings[10], DataType.Text);
		this.nameColumn = this.memory.column_append(strings[3], DataType.Text);
		this.valueColumn = this.memory.column_append(strings[4], DataType.Text);
		
		ArrayList<String> items = new ArrayList<>();
		// A single space is the blank choice, and updateEntries skips cells that hold it.
		items.add(" ");
		
		// Three names are left out of the picker, matched ignoring case.
		for (String entry : this.settings.names) {
		if (entry.equalsIgnoreCase(strings[17])) { continue; }
		if (entry.equalsIgnoreCase(strings[5])) { continue; }
		if (entry.equalsIgnoreCase(strings[9])) { continue; }
		items.add(entry); }
		
		// Pre-fill ten rows numbered by their own row index
		for (int row_i = 0; row_i < 10; row_i++) {
		int row = this.memory.row_increment();
		this.memory.putInt(row, this.idColumn, row); }
		
		this.model = new FilteredTableModel(this.memory);
		this.table.getTable().setModel(this.model);
		
		// One editor and renderer instance serves all three columns, so they offer the same choice
		// list.
		FilteredTableModel.ValueEditor keyEditor = this.model.createEditor(items);
		FilteredTableModel.ValueRenderer keyRenderer = this.model.createRenderer();
		this.table.getTable().getColumnModel().getColumn(keyColumn).setCellEditor(keyEditor);
		this.table.getTable().getColumnModel().getColumn(keyColumn).setCellRenderer(keyRenderer);
		
		this.table.getTable().getColumnModel().getColumn(nameColumn).setCellEditor(keyEditor);
		this.table.getTable().getColumnModel().getColumn(nameColumn).setCellRenderer(keyRenderer);
		
		this.table.getTable().getColumnModel().getColumn(valueColumn).setCellEditor(keyEditor);
		this.table.getTable().getColumnModel().getColumn(valueColumn).setCellRenderer(keyRenderer);
		
		this.model.setColumnEditable(this.idColumn, false);
		this.model.setColumnEditable(this.keyColumn, true);
		this.model.setColumnEditable(this.nameColumn, true);
		// Follows the checkbox; actionPerformed keeps it in step afterwards.
		this.model.setColumnEditable(this.valueColumn, this.checkBox.isSelected());
		
		this.table.setColumnWidth(this.idColumn, 200);
		this.table.setColumnWidth(this.keyColumn, 200);
		this.table.setColumnWidth(this.nameColumn, 200);
		this.table.setColumnWidth(this.valueColumn, 200);
		
		} catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	/**
	 * Returns the first name that contains a filter text, ignoring case, and whose remainder,
	 * after removing every match of a regular expression, equals the decimal index. For index 3
	 * the remainder must be exactly 3. Returns null when nothing matches or an exception is
	 * logged.
	 */
	protected String findTypeEntry(int index) { try {
	String filter = strings[16];
	
	for (String item : this.settings.names) { if (item.toLowerCase().contains(filter.toLowerCase())) {
		String key = item.replaceAll(strings[0], "");
		if (Integer.toString(index).equalsIgnoreCase(key)) { return item; } } }
	
	return null;
	} catch (Exception e) { ExceptionMonitor.add(e); } return null; }
	
	/**
	 * Same search as findTypeEntry, with its own filter text and its own removal pattern.
	 */
	protected String findLabelEntry(int index) { try {
	String filter = strings[12];
	
	for (String item : this.settings.names) { if (item.toLowerCase().contains(filter.toLowerCase())) {
		String key = item.replaceAll(strings[7], "");
		if (Integer.toString(index).equalsIgnoreCase(key)) { return item; } } }
	
	return null;
	} catch (Exception e) { ExceptionMonitor.add(e); } return null; }
	
	/**
	 * Differs from findTypeEntry only in the filter text; it strips with the same pattern.
	 */
	protected String findSlotEntry(int index) { try {
	String filter = strings[15];
	
	for (String item : this.settings.names) { if (item.toLowerCase().contains(filter.toLowerCase())) {
		String key = item.replaceAll(strings[0], "");
		if (Integer.toString(index).equalsIgnoreCase(key)) { return item; } } }
	
	return null;
	} catch (Exception e) { ExceptionMonitor.add(e); } return null; }
	
	/**
	 * Walks every cell outside the id column and, for each value that equals a name in
	 * settings.names ignoring case, overwrites that name in the list with a key for the cell's
	 * column and row. The list therefore changes in place, and later cells compare against the
	 * rewritten entries.
	 */
	protected void updateEntries() { try {
	Table_Abstract data = this.model.getData();
	for (int r = 0; r < data.row_count(); r++)
	{ for (int c = 0; c < data.column_count(); c++)
	{ if (c != this.idColumn)
	{ String value = data.getString(r, c);
	
	// Empty cells and the blank choice leave the list untouched.
	if (value == null || value.equalsIgnoreCase(" ")) { continue; }
	for (String item : this.settings.names) {
	if (item.equalsIgnoreCase(value)) {
	
	String key = "";
		
	     // Key and name columns append the row index in decimal, so row 5 gives a prefix plus 5.
	     // The value column appends it in binary, so row 5 gives a prefix plus 101.
	     if (c == keyColumn) { key = strings[8] + Integer.toString(r); }
	else if (c == nameColumn) { key = strings[14] + Integer.toString(r); }
	else if (c == valueColumn) { key = strings[18] + Integer.toBinaryString(r); }
	
	// Cells in any other column build no key and change nothing.
	if (key.length() > 0) {
	int i = this.settings.names.indexOf(item);
	this.settings.names.set(i, key); } } } } } } 
	
	} catch (Exception e) { ExceptionMonitor.add(e); } }
	
	/**
	 * Rebuilds the picker from the current names, which commit may have rewritten, and leaves out
	 * a different set of three names than the constructor does.
	 */
	protected void rebuildColumnEditors() { try {
	ArrayList<String> items = new ArrayList<>();
	items.add(" ");
	
	for (String entry : this.settings.names) {
	if (entry.equalsIgnoreCase(strings[11])) { continue; }
	if (entry.equalsIgnoreCase(strings[13])) { continue; }
	if (entry.equalsIgnoreCase(strings[6])) { continue; }
	items.add(entry); }
	
	// A new model over the same memory table keeps every cell value while taking up the new choice
	// list.
	this.model = new FilteredTableModel(this.memory);
	this.table.getTable().setModel(this.model);
	
	FilteredTableModel.ValueEditor keyEditor = this.model.createEditor(items);
	FilteredTableModel.ValueRenderer keyRenderer = this.model.createRenderer();
	this.table.getTable().getColumnModel().getColumn(keyColumn).setCellEditor(keyEditor);
	this.table.getTable().getColumnModel().getColumn(keyColumn).setCellRenderer(keyRenderer);
	
	this.table.getTable().getColumnModel().getColumn(nameColumn).setCellEditor(keyEditor);
	this.table.getTable().getColumnModel().getColumn(nameColumn).setCellRenderer(keyRenderer);
	
	this.table.getTable().getColumnModel().getColumn(valueColumn).setCellEditor(keyEditor);
	this.table.getTable().getColumnModel().getColumn(valueColumn).setCellRenderer(keyRenderer);
	
	this.model.setColumnEditable(this.idColumn, false);
	this.model.setColumnEditable(this.keyColumn, true);
	this.model.setColumnEditable(this.nameColumn, true);
	// Reads the checkbox so the value column keeps its current editability after the model is
	// swapped.
	this.model.setColumnEditable(this.valueColumn, this.checkBox.isSelected());
	
	} catch (Exception e) { ExceptionMonitor.add(e); } }
	
	@Override
	public void commit()
	{
	// The only step that writes this page's choices into the shared settings.
	try { this.updateEntries(); } catch (Exception e) { ExceptionMonitor.add(e); } }
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
	try {
	// Only the checkbox is handled; the panel registers itself on no other source here.
	if (event.getSource() == this.checkBox) {
	this.model.setColumnEditable(this.valueColumn, this.checkBox.isSelected());
	}
	
	} catch (Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public void reset() {}
	
	@Override
	public void refresh()
	{
	// Runs on every refresh, so the choices track any changes other pages made to settings.names.
	rebuildColumnEditors();
	}
	
	@Override
	public boolean isComplete() { return true; }
	
	@Override
	public GenericObjectListener getListener() { return null; }
	public void handleGenericObjectListener(Object source, Object data) {}
	
	private static final String[] strings;
	static
	{
	// Twenty slots, matching the indices 0 to 19 used above.
	final String[] decoded = new String[20];
	int string_i = 0;
	String string_s = "";
	int string_i_limit = string_s.length();
	char length = 5;
	int xor = 122;
	boolean last = false;
	int i = -1;
	while (true)
	{
	i++;
	// Cuts out the next segment, whose length is held in length; the first segment of each block
	// takes the fixed starting length.
	char[] array = string_s.substring(i, i + length).toCharArray();
	for (int array_i = 0, array_i_limit = array.length; array_i < array_i_limit; ++array_i)
	{
	// Each char is XORed with the block key and with one of seven constants chosen by its position
	// modulo 7, so positions 6, 13 and so on take the default.
	array[array_i] ^= xor ^ switch (array_i % 7)
	{
	default : yield 0x4a;
	case 0 : yield 0x1b;
	case 1 : yield 0x4b;
	case 2 : yield 0x28;
	case 3 : yield 0x62;
	case 4 : yield 0x53;
	case 5 : yield 0x01;
	}; // End switch
	} // End Loop | for (array_i)
	
	decoded[string_i++] = new String(array).intern();
	// After skipping the segment, the char just past it gives the length of the next segment, and
	// the i++ at the top of the loop steps over that char.
	if ((i += length) < string_i_limit)
	{
	length = string_s.charAt(i);
	continue;
	}
	// After the second block, decoding stops.
	if (last) { break; }
	// Second block of packed strings uses another key
	string_s = "";
	string_i_limit = string_s.length();
	i = -1;
	length = 8;
	xor = 90;
	last = true;
	} // End Loop | while
	
	strings = decoded;
	}
}
