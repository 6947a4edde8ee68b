/*
 * Shows the ensemble table model in a scrolling JTable, with colour cells drawn and edited through
 * custom renderer and editor classes. The pane registers itself with the model's listener and
 * passes each change the model reports on to its own listener, so outside code listens to the pane
 * rather than to the model. setEnsemble hands the ensemble straight to the model, which decides
 * what the table shows.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Windows.Shared.ColorEditor;
import com.BrasaLin.Windows.Shared.ColorRenderer;

import java.awt.Color;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PointSymbolTablePane extends JScrollPane implements GenericObjectListener.Listener {

    protected JTable table;

    protected EnsembleTableModel model;

    protected GenericObjectListener listener;

    protected JComboBox<String> symbolCombo;

    public GenericObjectListener getListener() {

        return listener;
    }

    public PointSymbolTablePane() {

        // The model comes from getInstance rather than being created here, so it may be shared
        // with other views.
        model = EnsembleTableModel.getInstance();

        table = new JTable();

        listener = new GenericObjectListener();

        symbolCombo = new JComboBox<>();

        try {

            setViewportView(table);

            // Registered before the model is attached, so changes the model reports once the table
            // is set up reach handleGenericObjectListener.
            model.getListener().addListener(this);

            table.setModel(model);

            table.setGridColor(Color.LIGHT_GRAY);

            table.setShowGrid(true);

            // Applies to any column whose model class is Color, so cells of that type get the
            // colour renderer and the colour editor.
            table.setDefaultRenderer(Color.class, new ColorRenderer(true));

            table.setDefaultEditor(Color.class, new ColorEditor());

            // The combo gets one entry per point-symbol constant, in declaration order, using each
            // constant's toString text.
            Java2D_PointSymbol[] symbols = Java2D_PointSymbol.values();

            for (Java2D_PointSymbol symbol : symbols) {

                symbolCombo.addItem(symbol.toString());
            }

            // Assumes the model has at least four columns; with fewer, getColumn throws and the
            // remaining widths are skipped, though the exception is logged.
            table.getColumnModel().getColumn(0).setMinWidth(90);
            table.getColumnModel().getColumn(1).setMaxWidth(30);
            table.getColumnModel().getColumn(2).setMaxWidth(30);
            table.getColumnModel().getColumn(3).setMaxWidth(30);

        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    @Override

    public void handleGenericObjectListener(Object sender, Object extra) {

        try {

            // Only events sent by the model itself are passed on; the pane becomes the sender, and
            // the original extra value is dropped.
            if (sender == model) {
                listener.broadcast(this, null);
            }
        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    public void setEnsemble(Ensemble ensemble) {

        try {

            // A failure in the model is logged and not rethrown, so callers get no sign that the
            // ensemble was not set.
            model.setEnsemble(ensemble);
        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }
}
