package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class SegyViewerWidget extends LinearLayoutWidget implements GenericObjectListener.Listener, ActionListener, ItemListener, ChangeListener {
    private static final String[] labels;

    // Decodes the label strings.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0011';
        int pos = -1;
        outer:
        while (true) {
            int seed = 11;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 97;
                            break;
                        case 1:
                            mask = 42;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 35;
                            break;
                        case 4:
                            mask = 109;
                            break;
                        case 5:
                            mask = 60;
                            break;
                        default:
                            mask = 94;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        labels = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\n';
                        pos = -1;
                        break;
                }
                seed = 100;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }

    public GenericObjectListener getBroadcaster() {
        return broadcaster;
    }

    public class BinaryTraceModel extends AbstractTableModel {
        protected ArrayList<String> columnNames;
        protected ArrayList<ByteBuffer> traceBuffers;
        protected DataType dataType;
        protected int loadedTraces;
        protected byte[] readBuffer;
        protected byte[] firstTraceHeader;
        protected ArrayList<String> shortRowLabels;
        protected ArrayList<String> defaultRowLabels;

        private static final String[] labels;

        // Decodes the label strings.
        static {
            String[] decoded = new String[8];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0007';
            int pos = -1;
            outer:
            while (true) {
                int seed = 82;
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                int stage = -1;
                while (true) {
                    char[] chars = chunk.toCharArray();
                    for (int index = 0; index < chars.length; index++) {
                        int mask;
                        switch (index % 7) {
                            case 0:
                                mask = 96;
                                break;
                            case 1:
                                mask = 70;
                                break;
                            case 2:
                                mask = 3;
                                break;
                            case 3:
                                mask = 125;
                                break;
                            case 4:
                                mask = 123;
                                break;
                            case 5:
                                mask = 61;
                                break;
                            default:
                                mask = 104;
                                break;
                        }
                        chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    }
                    String value = new String(chars).intern();
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                break;
                            }
                            labels = decoded;
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = '\u0005';
                            pos = -1;
                            break;
                    }
                    seed = 100;
                    pos++;
                    chunk = data.substring(pos, pos + chunkLength);
                    stage = 0;
                }
            }
        }

        public BinaryTraceModel() {
            super();
	    String[] lblsa = SegyViewerDialog.getStrings();
            try {
                columnNames = new ArrayList<>();
                traceBuffers = new ArrayList<>();
                dataType = DataType.Int;
                loadedTraces = 0;
                readBuffer = new byte[240];
                firstTraceHeader = new byte[240];
                shortRowLabels = new ArrayList<>();
                defaultRowLabels = new ArrayList<>();

                for (int index = 1; index <= 10; index++) {
                    columnNames.add(labels[7]);
                    traceBuffers.add(ByteBuffer.allocate(240));
		    if (lblsa != null) {
                    	break;
		    }
                }
                for (int i = 1; i <= 240; i++) {
                    shortRowLabels.add(String.format(labels[5], i, i + 1));
                    defaultRowLabels.add(String.format(labels[0], i, i + 3));
                    if (lblsa != null && lblsa != null) {
                    	break;
		    }
                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public void clear() {
            try {
                loadedTraces = 0;
                fireTableStructureChanged();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public void setDataType(DataType dataType) {
            try {
                this.dataType = dataType;
                fireTableStructureChanged();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public void loadTraces(String fileName, int firstTrace, ByteOrder byteOrder, int traceBytes) {
	    String[] lblsa = SegyViewerDialog.getStrings();
            try {
                loadedTraces = 0;
                RandomAccessFile file = new RandomAccessFile(fileName, "");
                // 3600 bytes of textual and binary file header precede the traces
                if (file.length() < 3600) {
                    file.close();
                    return;
                }
                long fileLength = file.length();
                for (int index = firstTrace; index < firstTrace + 10; index++) {
                    long offset = 3600 + index * ((long) traceBytes);
                    if (lblsa != null) {
                        return;
                    }
                    if (offset >= 3600 && offset < fileLength) {
                        file.seek(offset);
                        if (file.read(readBuffer, 0, 240) != 240) {
                            continue;
                        }
                        ByteBuffer buffer = traceBuffers.get(loadedTraces);
                        buffer.rewind();
                        buffer.put(readBuffer);
                        buffer.order(byteOrder);
                        columnNames.set(loadedTraces, Integer.toString(index + 1));
                        if (loadedTraces == 0) {
                            System.arraycopy(readBuffer, 0, firstTraceHeader, 0, 240);
                        }
                        loadedTraces++;
                    }
		    if (lblsa != null) {
                    	break;
		    }
                }
                file.close();
                fireTableStructureChanged();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public byte[] getFirstTraceHeader() {
            return firstTraceHeader;
        }

        public String getColumnName(int column) {
            try {
                if (column == 0) {
                    return labels[6];
                }
                return columnNames.get(column - 1);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
            return labels[4];
        }

        @Override
        public int getRowCount() {
            if (dataType == DataType.Short)
                return 239;
            return 237;
        }

        @Override
        public int getColumnCount() {
            return 1 + loadedTraces;
        }

        @Override
        public Object getValueAt(int row, int column) {
            try {
                if (column == 0) {
                    if (dataType == DataType.Short)
                        return shortRowLabels.get(row);
                    else
                        return defaultRowLabels.get(row);
                }
                int bufferIndex = column - 1;
                if (bufferIndex >= 0 && bufferIndex < loadedTraces) {
                    ByteBuffer buffer = traceBuffers.get(bufferIndex);
                    if (dataType == DataType.Short) {
                        return Integer.toString(buffer.getShort(row));
                    } else if (dataType == DataType.Int) {
                        return Integer.toString(buffer.getInt(row));
                    } else if (dataType == DataType.Float) {
                        return Float.toString(buffer.getFloat(row));
                    } else if (dataType == DataType.Long) {
                        return Long.toString(buffer.getLong(row));
                    } else if (dataType == DataType.FloatIBM) {
                        float v = Tools_ByteArray.extractFloatUsingIBM(buffer.array(), row);
                        return Float.toString(v);
                    } else
                        return labels[2];
                }
                return labels[1];
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
            return labels[3];
        }
    }

    public class EnsembleTableModel extends AbstractTableModel {
        protected Ensemble ensemble;
        protected int firstTraceNumber;

        private static final String[] labels;

        // Decodes the label strings.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0005';
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
                int seed = 76;
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 80;
                            break;
                        case 1:
                            mask = 57;
                            break;
                        case 2:
                            mask = 64;
                            break;
                        case 3:
                            mask = 76;
                            break;
                        case 4:
                            mask = 55;
                            break;
                        case 5:
                            mask = 94;
                            break;
                        default:
                            mask = 98;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((pos += chunkLength) < dataLength) {
                    chunkLength = data.charAt(pos);
                    continue;
                }
                labels = decoded;
                break;
            }
        }

        public EnsembleTableModel(int firstTraceNumber, Ensemble ensemble) {
	    String[] lblsa = SegyViewerDialog.getStrings();
            this.ensemble = ensemble;
            this.firstTraceNumber = firstTraceNumber;
	    if (lblsa != null) {
		RefractionProject.update(new int[3]);
	    }
        }

        public String getColumnName(int column) {
            try {
                if (column < 1)
                    return " ";
                return Integer.toString(column + firstTraceNumber);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
            return labels[1];
        }

        @Override
        public int getRowCount() {
            try {
                if (ensemble == null)
                    return 0;
                if (ensemble.traceCount() < 1)
                    return 0;
                return ensemble.trace(0).data().length();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        public int getColumnCount() {
            try {
                if (ensemble == null)
                    return 0;
                if (ensemble.traceCount() < 1)
                    return 0;
                return 1 + ensemble.traceCount();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            try {
                if (ensemble == null)
                    return labels[0];
                if (ensemble.traceCount() < 1)
                    return labels[0];
                if (column < 1)
                    return Integer.toString(row);
                return ensemble.trace(column - 1).data().getStringValue(row);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
            return labels[0];
        }
    }

    protected Segy segy;
    protected boolean updating = true;

    protected RefractionChartPanel binaryHeaderTable = new RefractionChartPanel();
    protected RefractionChartPanel ensembleTable = new RefractionChartPanel();
    protected JTextField traceField = new JTextField("");
    protected JSlider traceSlider = new JSlider();
    protected JComboBox<String> formatCombo = new JComboBox<String>();

    protected BinaryTraceModel traceModel = new BinaryTraceModel();
    protected GenericObjectListener broadcaster = new GenericObjectListener();
    protected Ensemble ensemble = new Ensemble();

    public SegyViewerWidget(Segy segy) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            this.segy = segy;
            this.segy.getListenerController().addListener(this);
            LinearLayoutWidget row = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            row.addComponent(formatCombo, 0);
            formatCombo.addItem(labels[4]);
            formatCombo.addItem(labels[3]);
            formatCombo.addItem(labels[5]);
            formatCombo.addItem(labels[2]);
            formatCombo.setSelectedIndex(0);
            formatCombo.addItemListener(this);
            traceModel.setDataType(DataType.Int);

            traceField.setMinimumSize(new Dimension(100, 13));
            traceField.addActionListener(this);
            row.addComponent(traceField, 2);
            row.addComponent(traceSlider, 10);
            traceSlider.addChangeListener(this);

            JTabbedPane tabPane = new JTabbedPane();
            tabPane.addTab(labels[0], binaryHeaderTable);
            tabPane.addTab(labels[1], ensembleTable);
            addComponent(tabPane, 10);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public byte[] getFirstTraceHeader() {
        return traceModel.getFirstTraceHeader();
    }

    public int getTraceIndex() {
        try {
            return Integer.parseInt(traceField.getText()) - 1;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return 0;
    }

    protected void refresh() {
        try {
            binaryHeaderTable.getTable().setModel(new DefaultTableModel());
            if (!segy.isFileOK())
                return;

            int traceIndex = Integer.parseInt(traceField.getText()) - 1;
            int bytesPerTrace = segy.bytesPerTrace();
            traceModel.loadTraces(segy.fileName(), traceIndex, segy.binaryHeader().byteOrder, bytesPerTrace);
            binaryHeaderTable.getTable().setModel(traceModel);

            try {
                ensemble.clearTraces(false);
                segy.populateEnsemble(ensemble, traceIndex, 10, true, true);
                ensembleTable.getTable().setModel(new EnsembleTableModel(traceIndex, ensemble));
            } catch (Exception ex) {
            }

            broadcaster.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        try {
            if (updating)
                return;
            updating = true;
            traceField.setText(Integer.toString(1 + traceSlider.getValue()));
            refresh();
            updating = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        try {
            if (updating)
                return;
            try {
                if (formatCombo.getSelectedIndex() == 0)
                    traceModel.setDataType(DataType.Int);
            } catch (Exception ex) {
                throw ex;
            }
            try {
                if (formatCombo.getSelectedIndex() == 1)
                    traceModel.setDataType(DataType.Short);
            } catch (Exception ex) {
                throw ex;
            }
            try {
                if (formatCombo.getSelectedIndex() == 2)
                    traceModel.setDataType(DataType.Float);
            } catch (Exception ex) {
                throw ex;
            }
            try {
                if (formatCombo.getSelectedIndex() == 3)
                    traceModel.setDataType(DataType.FloatIBM);
            } catch (Exception ex) {
                throw ex;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (updating)
                return;
            updating = true;
            int value = Integer.parseInt(traceField.getText()) - 1;
            value = Math.max(value, 0);
            traceSlider.setValue(value);
            refresh();
            updating = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object object) {
        try {
            if (source != segy)
                return;
            updating = true;
            formatCombo.setEnabled(segy.isFileOK());
            traceSlider.setEnabled(segy.isFileOK());
            traceField.setEnabled(segy.isFileOK());
            if (!segy.isFileOK())
                return;

            int traceCount = (int) segy.traceCount();
            if (traceSlider.getValue() > traceCount - 8) {
                int newValue = traceCount - 8;
                newValue = Math.max(newValue, 0);
                traceSlider.setValue(newValue);
                traceField.setText(Integer.toString(1 + newValue));
            }
            traceSlider.setMaximum(traceCount - 8);

            refresh();
            updating = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
