/*
 * Scrollable table view over the SymbolTableModel instance, with Color cells drawn and edited
 * through ColorRenderer and ColorEditor. Model notifications are relayed to this pane's own
 * listener, so observers can register on the pane. setEnsemble forwards the ensemble to that
 * model.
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

public class SymbolTablePane extends JScrollPane implements GenericObjectListener.Listener
{
   protected SymbolTableModel model = SymbolTableModel.getInstance();
   protected JTable table = new JTable();
   protected GenericObjectListener listener = new GenericObjectListener();
   protected JComboBox<String> symbolCombo = new JComboBox<String>();
   
   
   public GenericObjectListener getListener(){return listener;}
   public SymbolTablePane()
   {
      try
      {
         setViewportView(table);
         // Notifications from any source other than this model are ignored by the handler.
         model.getListener().addListener(this);
         table.setModel(model);
         table.setGridColor(Color.LIGHT_GRAY);
         table.setShowGrid(true);
         table.setDefaultRenderer(Color.class, new ColorRenderer(true));
         table.setDefaultEditor(Color.class, new ColorEditor());
         
         for (Java2D_PointSymbol symbol : Java2D_PointSymbol.values())
            symbolCombo.addItem(symbol.toString());
         // These widths assume the model has at least four columns; fewer makes getColumn throw,
         // which is logged and skips the remaining width settings.
         table.getColumnModel().getColumn(0).setMinWidth(90);
         table.getColumnModel().getColumn(1).setMaxWidth(30);
         table.getColumnModel().getColumn(2).setMaxWidth(30);
         table.getColumnModel().getColumn(3).setMaxWidth(30);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   @Override
   public void handleGenericObjectListener(Object source, Object arg)
   {
      try
      {
         // Uses an identity check, and forwards with null as the argument.
         if (source == model)
            listener.broadcast(this, null);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
   
   
   public void setEnsemble(Ensemble ensemble)
   {
      try
      {
         // The model comes from SymbolTableModel.getInstance(), so any pane holding the same
         // instance sees this ensemble.
         model.setEnsemble(ensemble);
      }
         catch (Exception e) {ExceptionMonitor.add(e);}
   }
}
