package com.BrasaLin.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Map.HashKey_Integer;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;

public class EnsembleTableMapper {

  public Table_Abstract table;
  public int rowCount = 1000;
  public int sequenceColumn, ensembleColumn;

  protected HashMap_Integers<Integer> rowIndexMap = new HashMap_Integers<Integer>();
  protected HashKey_Integer lookupKey = new HashKey_Integer(1);
  protected HashMap_Integer valueMap = new HashMap_Integer();
  protected boolean headerOnly;
  protected HashMap_Integers<Integer> pairIndex = new HashMap_Integers<Integer>();
  protected int nextId = 1;
  protected int[] tableColumns = new int[60], ensembleColumns = new int[60];
  protected DataType[] columnTypes = new DataType[60];

  public boolean includeAllRows = false;

  public EnsembleTableMapper(Table_Abstract table, boolean headerOnly) {
    try {
      this.headerOnly = headerOnly;
      this.table = table;

      sequenceColumn = table.column_append(lookupStrings[11], DataType.Int);
      ensembleColumn = table.column_append(lookupStrings[9], DataType.Int);

    } //try 
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    } //catch 
  } //EnsembleTableMapper()

  @SuppressWarnings("deprecation")
  public void loadEnsemble(Ensemble ensemble) {
    int i, j, k, sx, sy;
    int sequence, ensembleId;
    int index;
    int xHeader = -9999, yHeader = -9999, sequenceHeader = -9999;
    int ensembleIdHeader, traceColumn, sequenceIdHeader;

    String project = ProjectGeometryStore.getCurrentProject();

    try {
      EnsembleHeaderDictionary dictionary = ensemble.dictionary();

      if (headerOnly) {
        if (!dictionary.containsEntry(lookupStrings[8], lookupStrings[9]))
          return;
      } //if 
      else {
        xHeader = dictionary.getEntryIndex(lookupStrings[9], lookupStrings[0]);
        yHeader = dictionary.getEntryIndex(lookupStrings[9], lookupStrings[2]);
      } //else
      dictionary.getEntryIndex(lookupStrings[10], lookupStrings[6]);
      dictionary.getEntryIndex(lookupStrings[4], lookupStrings[7]);

      sequenceHeader = -9999;
      if (ensemble.dictionary().containsEntry(lookupStrings[4], lookupStrings[1]))
        sequenceHeader = ensemble.dictionary().getEntryIndex(lookupStrings[4], lookupStrings[5]);

      ensembleIdHeader = dictionary.addEntry(lookupStrings[9], lookupStrings[9], DataType.Int);
      traceColumn = dictionary.addEntry(lookupStrings[9], lookupStrings[3], DataType.Int);
      sequenceIdHeader = dictionary.addEntry(lookupStrings[4], lookupStrings[11], DataType.Int);

      if (tableColumns.length < dictionary.size()) {
        tableColumns = new int[dictionary.size() + 10];
        ensembleColumns = new int[dictionary.size() + 10];
        columnTypes = new DataType[dictionary.size() + 10];
      }

      k = 0;
      for (i = 0; i < dictionary.size(); i++) {
        EnsembleHeaderDictionary.Entry eh = dictionary.getEntry(i);
        boolean ensembleColumn = (eh.group.equalsIgnoreCase(lookupStrings[9]));

        if (project == null)
          return;

        try {
          if (ensembleColumn) {
            ensembleColumns[k] = eh.column;
            columnTypes[k] = eh.type;
            tableColumns[k] = table.column_append(eh.name, eh.type);
            k++;
          } //if 
        } //try 
        catch (Exception ex) {
          throw ex;
        } //catch 
      } //for i	
      for (j = 0; j < ensemble.traceCount(); j++) {
        Column_Abstract header = ensemble.trace(j).header();

        try {
          if (project == null)
            return;

          if (headerOnly == true)
            ensembleId = header.getInt(ensembleIdHeader);
          else {
            sx = header.getInt(xHeader);
            sy = header.getInt(yHeader);

            if (pairIndex.containsKey(sx, sy) == true)
              ensembleId = pairIndex.get(sx, sy).intValue();
            else {
              ensembleId = nextId;
              pairIndex.put(new Integer(ensembleId), sx, sy);
              nextId++;
            } //else 

            header.putInt(ensembleIdHeader, ensembleId);
          }

          sequence = 1;
          if (sequenceHeader >= 0)
            sequence = header.getInt(sequenceHeader);

          index = -9999;
          if (includeAllRows || sequence == 1) {
            if (rowIndexMap.containsKey(ensembleId) == false) {
              index = ensembleId;
              int row = table.row_increment();

              for (i = 0; i < k; i++) {
                if ((columnTypes[i] == DataType.Int) || (columnTypes[i] == DataType.Short)) {
                  int value = header.getInt(ensembleColumns[i]);
                  table.putInt(row, tableColumns[i], value);
                } else {
                  double value = header.getDouble(ensembleColumns[i]);
                  table.putDouble(row, tableColumns[i], value);
                }
              } //for i 

              table.putInt(row, sequenceColumn, index);
              table.putInt(row, ensembleColumn, ensembleId);
              rowIndexMap.put(new Integer(row), ensembleId);
              rowCount++;
            } //if 
            else {
              Integer id;
              id = rowIndexMap.get(ensembleId);
              index = id.intValue();

              index = table.getInt(index, sequenceColumn);
              header.putInt(sequenceIdHeader, index);
            } //else
          } //if
          header.putInt(sequenceIdHeader, index);
          header.putInt(traceColumn, index);
        } //try
        catch (Exception ex) {
          throw ex;
        } //catch 
      } //for j

    } //try 
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    } //catch 
  } //loadEnsemble()

  private static final String[] lookupStrings;
  static {
    String[] decoded = new String[12];
    int count = 0;

    // first block: segments decoded with key 126, each following length stored as a char
    String encoded = "";
    int length = "".length();
    char segmentLength = '\u0006';
    int position = -1;
    do {
      position++;
      decoded[count++] = decode(encoded.substring(position, position + segmentLength), 126);
      position += segmentLength;
      if (position < length)
        segmentLength = encoded.charAt(position);
    } while (position < length);

    // second block: segments decoded with key 30
    encoded = "";
    length = "".length();
    segmentLength = '\u0005';
    position = -1;
    do {
      position++;
      decoded[count++] = decode(encoded.substring(position, position + segmentLength), 30);
      position += segmentLength;
      if (position < length)
        segmentLength = encoded.charAt(position);
    } while (position < length);

    lookupStrings = decoded;
  } //static

  private static String decode(String segment, int key) {
    char[] ch = segment.toCharArray();

    for (int j = 0; j < ch.length; j++) {
      ch[j] = (char) (ch[j] ^ (key ^ map(j % 7)));
    } //for j

    return new String(ch).intern();
  } //decode()

  private static int map(int __index) {
    int n = '`';
    switch (__index) {
      case 0:
        n = '\033';
        break;

      case 1:
        n = '\030';
        break;

      case 2:
        n = '/';
        break;

      case 3:
        n = 'n';
        break;

      case 4:
        n = 'e';
        break;

      case 5:
        n = '-';
        break;

      case 6:
        n = '`';
        break;

    } //switch
    return n;
  } //map()

} //EnsembleTableMapper
