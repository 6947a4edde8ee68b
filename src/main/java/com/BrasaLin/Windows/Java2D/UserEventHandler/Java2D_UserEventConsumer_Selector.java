package com.BrasaLin.Windows.Java2D.UserEventHandler;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The Java2D_UserEventConsumer_Selector can be used to select
 * from a list of entries.<br>
 * It operates on a Paintable_Table, and resolves the
 * closest point.<br>
 * The configured mouse button or the 1-9 number keys drive this.<br>
 * Only one entry can be selected at any given time.<br>
 * It broadcasts, and leaves it up to the listeners to accept/reject.<br>
 * Set the paintable table after construction
 */
public class Java2D_UserEventConsumer_Selector extends Java2D_UserEventConsumerBase implements ActionListener {

  // ---------------------------------------------------------------------------------
  //                           Methods start here
  // ---------------------------------------------------------------------------------
  /**
   * The MenuItem entries in our resolver pop-up menu.
   */
  protected static class MenuItem extends JMenuItem {

    /**
     * Constructor.
     * @param id The selector/database pointer
     */
    public MenuItem(int id) {
      // The ID travels with the item so actionPerformed can recover which entry was chosen.
      ID = id;
    }
    /** Record the menu item's database selector pointer.*/
    public int ID = -9999;
  }
  // ---------------------------------------------------------------------------------
  /** The mouse-button to listen to. */
  public int MouseButton = MouseEvent.BUTTON1;

  /** The pixel of the pen location. */
  public int PixelX, PixelY;
  /** The world of the pen location. */
  public double WorldX, WorldY;
  /** The flag for shift key state. */
  public boolean ShiftDown;
  /** The flag for alt key state. */
  public boolean AltDown;
  /** The flag for control key state. */
  public boolean ControlDown;
  /** The paintable table.<br>
   * You have to assign it to me.
   */
  public Java2D_Paintable_Table PaintableTable = null;

  /** The pop-up menu for extending the resolution when many entries are close together. */
  protected JPopupMenu m_popupMenu = null;
  /** The Owner of this event consumer (owner of the graphic scene). */
  public JComponent Owner;

  /** Construct this beast
   * @param owner (JComponent) - the owner of the graphic scene. */
  public Java2D_UserEventConsumer_Selector(JComponent owner) {
    super();
    Owner = owner;
  }

  /** The selected entry. */
  public int SelectedID = -9999;
  /** Resolve multiple entries.<br>
   * If {@code TRUE}, all close-by entries can be selected.<br>
   * If {@code FALSE}, only one entry will respond.
   */
  public boolean MultiSelect = true;
  /** The plot-index from the 1-9 number keys; it ranges from 0 to 8, else -9999. */
  public int PlotIndex = -9999;

  /**
   * Handle the User's event.<br>
   */
  @Override
  public void handleUserEvent(Java2D_UserEventDataWrapper eventData) {
    try {
      // ---------------------------------------------------------------------------------
      // Zap the event flag
      SelectedID = -9999;
      // We have to have a table else do nothing
      if (PaintableTable == null) return;
      // Was the selected mouse button used?
      boolean MouseOkay = (eventData.UserEventOrigin == Java2D_UserEventOrigin.MousePressed) && (eventData.InputMouseEvent.getButton() == MouseButton);
      // Was the #-key used?
      PlotIndex = -9999;
      // VK_1 to VK_9 are consecutive codes, so keys 1 to 9 map to PlotIndex 0 to 8; for example,
      // '3' gives 2. Key 0 and all other keys leave -9999.
      if (eventData.UserEventOrigin == Java2D_UserEventOrigin.KeyPressed) {
        int keyCode = eventData.InputKeyEvent.getKeyCode();
        if((keyCode >= KeyEvent.VK_1) && (keyCode <= KeyEvent.VK_9) ) PlotIndex = (keyCode - KeyEvent.VK_1);      
      }
      // One or the other must be okay
      boolean Okay = (MouseOkay || (PlotIndex >= 0));
      // Other buttons and unrelated keys stop here. SelectedID has already been reset to -9999 for
      // every event, including ignored ones.
      if (!Okay) return;
      // Set the pen location
      PixelX = eventData.PixelX;
      PixelY = eventData.PixelY;
      WorldX = eventData.Transform.getWorldFromPixel_X(PixelX);
      WorldY = eventData.Transform.getWorldFromPixel_Y(PixelY);
      // Shift/Alt/Control states
      ShiftDown = eventData.IsShiftDown;
      AltDown = eventData.IsAltDown;
      ControlDown = eventData.IsControlDown;
      // Ask the table to resolve this mouse location
      // & if no targets are close enough, get out
      if (!PaintableTable.prepMouseLocation(PixelX, PixelY)) return;
      // If multi-targets are not allowed, the process the one and only choice.
      if ((PaintableTable.NearestList.size() == 1) || (!MultiSelect)) {
        // One nearby entry, or MultiSelect off, selects NearestID directly and broadcasts without
        // a menu. With several entries and no Owner, nothing is broadcast.
        SelectedID = PaintableTable.NearestID;
        broadcast(this, null);
        return;
      }
      // ---------------------------------------------------------------------------------
      if (Owner != null) {
        // Ok, create a popup-menu of our resolved choices
        m_popupMenu = new JPopupMenu();
        // A null column name shows as empty text in the menu labels.
        String s2 = PaintableTable.columnC();
        if (s2 == null) s2 = "";
        for (Java2D_Paintable_Table.NearestEntry ne : PaintableTable.NearestList) {
          MenuItem mi = new MenuItem(ne.ID);
          if (PaintableTable.NearestColorValid) {
            mi.setText(String.format("ID = %d, %s = %f", ne.ID, s2, ne.ColorValue));
          } else {
            mi.setText(String.format("ID = %d,", ne.ID));
          }
          // Every item reports back to this consumer.
          mi.addActionListener(this);
          m_popupMenu.add(mi);
        }
        // The menu opens at the pen pixel relative to Owner. The choice arrives later through
        // actionPerformed, not from this call.
        m_popupMenu.show(Owner, PixelX, PixelY);
        m_popupMenu.setVisible(true);
      }
      // ---------------------------------------------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * When the user selects a row from the pop-up menu, this handles that event.
   * @param e Standard Java action event
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      // -----------------------------------------------
      if (!(e.getSource() instanceof MenuItem)) return;
      // Find out what was selected
      MenuItem mi = (MenuItem) e.getSource();
      // This runs after handleUserEvent has returned, so SelectedID holds the menu choice until
      // the next user event resets it.
      SelectedID = mi.ID;
      // Broadcast the user's choice
      broadcast(this, null);
      // -----------------------------------------------
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /** We do nothing during the paint request. */
  @Override
  public void paint(Java2D_PaintParameter paintParameter) {
  }

  /** Nothing to clean up after the image has been painted. */
  @Override
  public void handleImageJustPainted() {
  }
}
