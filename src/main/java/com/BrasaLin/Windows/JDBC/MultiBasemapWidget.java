/*
 * Shows a tab with up to nine side-by-side basemaps of the project's shot and receiver geometry,
 * each drawn from the geometry database with its own color bar. The outer split pane holds a left
 * control panel; its controls push settings such as point size, symbol, mouse mode, axis and
 * scroll visibility into every SubPlot. SubPlotWrapper owns the grid of nine SubPlots and shows as
 * many as the layout combo asks for. Each SubPlot queries the Shot and Receiver tables in
 * reloadTable, paints them with the project polygon and a mouse marker, and routes mouse events
 * through its event consumers. When axes are locked, zoom and scroll requests go up to the outer
 * widget, which applies them to every SubPlot. Messenger messages about geometry or project
 * changes trigger column reloads and replots.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Java2D.ColorWidgets.Java2D_VerticalColorCompositeWidget;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_PointSymbol_ComboBox;
import com.BrasaLin.Windows.Java2D.Java2D_ScrollBar;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_XAxisWidget;
import com.BrasaLin.Windows.Java2D.Java2D_YAxisWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Rectangle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

// Multiple plots of geometry, each with its own color bar
public class MultiBasemapWidget
        extends JSplitPane
        implements ActionListener,
        GenericObjectListener.Listener,
        Messenger.Listener,
        ItemListener,
        ISaveableFrame {

    /**
     * Paintable drawn on top of each plot that marks the last mouse position with crosshair lines,
     * a dot, or both. There is one per SubPlot, and handleMouseMove_Parent writes the same world
     * position into all of them, so every plot mirrors the cursor of whichever plot the mouse is
     * over.
     */
    protected class MouseLocationPlotter
            implements Java2D_PaintableInterface {

        /**
         * Always reports its image contents as clean, so moving the marker never asks for the
         * cached plot image to be rebuilt; only a plain repaint is needed.
         */
        public boolean Java2D_ImageContentsDirty(int flags) {
            return false;
        }

        /**
         * Paint level 1 is the only level this plotter draws at; Java2D_Paint returns at once for
         * any other level.
         */
        @Override
        public int Java2D_MaximumPaintLevel(int flags) {
            return 1;
        }

        /**
         * World coordinates of the mouse, not pixels; they are converted with the current
         * transform each time the plotter paints.
         */
        public double MouseX, MouseY;
        /**
         * Light gray with alpha 128, so the marker stays see-through over the points beneath it.
         */
        public Color DotColor = new Color(192, 192, 192, 128);
        public boolean DrawDot = true;
        public boolean DrawLines = true;

        @Override
        public void Java2D_Paint(Java2D_PaintParameter paintParameter, int flags)
        {
            try {
                if (paintParameter.PaintLevel != 1) return;
                final Java2D_Transform transform = paintParameter.Transform;
                final Graphics2D g2d = paintParameter.G2D;
                final double scaleX = transform.scaleX();
                final double shiftX = transform.shiftX();
                final double scaleY = transform.scaleY();
                final double shiftY = transform.shiftY();
                // World-to-pixel conversion uses the transform's linear scale and shift; for
                // example scaleX 0.5, shiftX 10 and MouseX 200 give pixel column 110. The cast
                // truncates toward zero.
                final int ix = (int) (scaleX * MouseX + shiftX);
                final int iy = (int) (scaleY * MouseY + shiftY);
                // The dot is 13 pixels across and h is 6, so the oval runs from ix-6 to ix+6 and
                // is centred on the mouse pixel.
                final int size = 13, h = size / 2;
                g2d.setColor(DotColor);
                if (DrawLines) {
                    // Each crosshair line spans the whole plot, from pixel 0 to the transform's
                    // pixel size in that direction.
                    g2d.drawLine(ix, 0, ix, transform.sizeY());
                    g2d.drawLine(0, iy, transform.sizeX(), iy);
                }
                if (DrawDot) {
                    g2d.fillOval(ix - h, iy - h, size, size);
                }
            } catch (Exception ex) {
                // Painting errors are recorded rather than thrown, so one bad frame does not break
                // the paint loop of the widget.
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int flags) {
        }

        @Override
        public void Java2D_RangeColor(Range_Double rangeC, int flags) {
        }

        /**
         * Has no datum to paint, so this does nothing.
         */
        public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
        }

    }

    ///////////////////////////////////////////////////////////////////////////

    protected enum MouseMode {
        /**
         * The order of these constants matters: the mouse mode combo is filled in values() order
         * and itemStateChanged maps the selected index straight back into values(), so index 1 is
         * Shot.
         */
        Polygon("Define project polygon"),
        Shot("Select shot "),
        Receiver("Select receiver");

        MouseMode(String desc) {
            Description = desc;
        }

        /**
         * Text shown for this mode in the left panel's mouse mode combo.
         */
        final public String Description;
    }

    ///////////////////////////////////////////////////////////////////////////

    // --------------------------------------------------------------------------------
    // Class: SubPlot
    // --------------------------------------------------------------------------------

    public class SubPlot
            extends JPanel
            implements Java2D_VerticalColorCompositeWidget.Listener,
            Java2D_Widget.Listener,
            ComponentListener,
            ActionListener,
            GenericObjectListener.Listener,
            Java2D_ScrollBar.Listener
    {

        /**
         * Tables and paintables are rebuilt by every reloadPlot call; they stay null while the
         * plot is hidden or before the first load. The tables are also what left-click selection
         * searches in.
         */
        public Table_Abstract ShotTable = null;
        public Java2D_Paintable_Table ShotPaintable = null;
        public Table_Abstract ReceiverTable = null;
        public Java2D_Paintable_Table ReceiverPaintable = null;

        /**
         * Symbol and world-unit size for each point type, pushed from the outer setPlotOptions and
         * copied onto new paintables at the end of reloadTable.
         */
        public Java2D_PointSymbol ShotSymbol = Java2D_PointSymbol.Plus;
        public Java2D_PointSymbol ReceiverSymbol = Java2D_PointSymbol.Plus;
        public int ShotSize = 50, ReceiverSize = 50;
        /**
         * Column names of each database table, set by the outer reloadColumns; reloadTable uses
         * them to check that a chosen color or text column exists in the table being loaded.
         */
        public ArrayList<String> ShotColList = new ArrayList<String>();
        public ArrayList<String> RecColList = new ArrayList<String>();

        /**
         * ColorCombo lists the union of Shot and Receiver columns; TextCombo lists the same union
         * with "None" at index 0, so any index of 1 or more turns text labels on.
         */
        public ComboStringListWrapper ColorCombo = new ComboStringListWrapper();
        public ComboStringListWrapper TextCombo = new ComboStringListWrapper();
        public JCheckBox ShotCheck = new JCheckBox("Show Shots");
        public JCheckBox RecCheck = new JCheckBox("Show Rcvrs");
        /**
         * Index is this plot's slot among the nine. Visible is set by SubPlotWrapper's layout,
         * apart from Swing visibility, and reloadPlot loads data only when it is true.
         */
        public int Index = 0;
        public boolean Visible = false;

        // Top widget that contains item selection combo boxes and checkboxes
        protected LinearLayoutWidget TopWidget = LinearLayoutWidget.horz(0, null);

        /**
         * Main is the plotting surface; the scroll bars, axes and color bar are placed around it
         * by manualWidgetLayout, and their ranges follow it in handleJava2DWidgetPaintEvent.
         */
        public Java2D_Widget Main;
        public Java2D_ScrollBar ScrollX, ScrollY;
        public Java2D_YAxisWidget AxisY = new Java2D_YAxisWidget();
        public Java2D_XAxisWidget AxisX = new Java2D_XAxisWidget();
        public Java2D_VerticalColorCompositeWidget VerticalColorWidget = null;

        /**
         * AxesShared mirrors the lock checkbox; when true, scroll and zoom events are forwarded to
         * the outer widget instead of changing only this plot.
         */
        public boolean AxesShared = false;
        public boolean DrawError = false;
        public boolean DrawMoves = false;
        public boolean ShowAxes = true;
        public boolean ShowScroll = true;

        /**
         * Decides which event consumers reloadUEC registers on Main; the outer combo sets it with
         * setMouseMode.
         */
        public MouseMode m_mouseMode = MouseMode.Shot;
        public MouseLocationPlotter MousePlotter = new MouseLocationPlotter();
        /**
         * Each consumer reports back to this SubPlot through handleGenericObjectListener, where
         * the sender identifies which one fired.
         */
        public Java2D_UserEventConsumer_Rectangle ZoomerRect = new Java2D_UserEventConsumer_Rectangle();
        public Java2D_UserEventConsumer_ButtonPressed
                LeftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
        public Java2D_UserEventConsumer_MouseMove MouseMoveUEC = new Java2D_UserEventConsumer_MouseMove();
        public Java2D_UserEventConsumer_Line LineUEC = new Java2D_UserEventConsumer_Line();
        public Java2D_UserEventConsumer_MultiLineSegments PolygonUEC = new Java2D_UserEventConsumer_MultiLineSegments();

        /**
         * Uses a null layout, so nothing shows in the right place until manualWidgetLayout runs on
         * the first resize. VerticalColorWidget must be built before Main because Main is created
         * on its color array wrapper, which ties the plot colors to this color bar.
         */
        public SubPlot(int n) {
            try {
                setLayout(null);
                Index = n;

                TopWidget.addComponent(new JLabel("Color"), 0);
                TopWidget.addComponent(ColorCombo, 5);
                TopWidget.addComponent(new JLabel("Text"), 0);
                TopWidget.addComponent(TextCombo, 5);
                TopWidget.addComponent(ShotCheck, 0);
                TopWidget.addComponent(RecCheck, 0);
                TopWidget.addStretch(10);
                // Shrinks the fonts of the top strip by two points.
                Tools_FontChanger.changeSizeOfFont(TopWidget, -2, null, true);

                ShotCheck.setSelected(true);
                RecCheck.setSelected(true);
                // Toggling either checkbox reaches actionPerformed, which reloads the whole plot
                // so the point set is added or left out.
                ShotCheck.addActionListener(this);
                RecCheck.addActionListener(this);

                TextCombo.listener().addListener(this);
                ColorCombo.listener().addListener(this);

                VerticalColorWidget = new Java2D_VerticalColorCompositeWidget(this);

                Java2D_ColorArrayWrapper colorWrapper = VerticalColorWidget.getColorArrayWrapper();
                Main = new Java2D_Widget(colorWrapper);
                Main.addListener(this);

                ScrollX = new Java2D_ScrollBar(java.awt.Adjustable.HORIZONTAL, this);
                ScrollY = new Java2D_ScrollBar(java.awt.Adjustable.VERTICAL, this);

                add(ScrollX);
                add(ScrollY);
                add(TopWidget);
                add(Main);
                add(VerticalColorWidget);
                add(AxisX);
                add(AxisY);

                this.setBorder(BorderFactory.createRaisedBevelBorder());
                addComponentListener(this);

                MouseMoveUEC.addListener(this);
                LeftClickUEC.addListener(this);
                LineUEC.addListener(this);
                PolygonUEC.addListener(this);
                // Set here once; the polygon consumer is only put on Main later by reloadUEC when
                // the mode is Polygon.
                PolygonUEC.DefiningPolygon = true;
                ZoomerRect.addListener(this);
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Changing scroll visibility changes the space left for Main, so the layout is recomputed
         * at once.
         */
        public void setShowScroll(boolean show)
        {
            try {
                ShowScroll = show;
                manualWidgetLayout();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * Same as setShowScroll: hiding axes sets their size to zero, which widens and heightens
         * Main on the next layout.
         */
        public void setShowAxes(boolean show)
        {
            try {
                ShowAxes = show;
                manualWidgetLayout();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        // set mouse mode
        public void setMouseMode(MouseMode mouseMode) {
            // Consumers are re-registered at once so the new mode takes effect on the next click.
            try {
                m_mouseMode = mouseMode;
                reloadUEC();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        // set plot options, size, color, symbols
        public void setPlotOptions(
                int shotSize,
                int recSize,
                Java2D_PointSymbol shotSym,
                Java2D_PointSymbol recSym
        ) {
            // Updates the paintables already built in place, so no database query is needed;
            // forceImageRepaint is needed because the cached plot image would otherwise still show
            // the old symbols.
            try {
                ShotSymbol = shotSym;
                ReceiverSymbol = recSym;
                ShotSize = shotSize;
                ReceiverSize = recSize;

                if (ReceiverPaintable != null) {
                    ReceiverPaintable.Symbol = ReceiverSymbol;
                    ReceiverPaintable.Size_World = ReceiverSize;
                }
                if (ShotPaintable != null) {
                    ShotPaintable.Symbol = ShotSymbol;
                    ShotPaintable.Size_World = ShotSize;
                }
                Main.forceImageRepaint();
                Main.repaint();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        // handle manual widget layout list
        public void manualWidgetLayout() {
            // Computes bounds by hand from the panel size. Example for a 600 by 400 panel with a
            // 25-pixel-high top strip: totals are 594 by 394, topWidgetHeight is 28, Main becomes
            // 594-(54+18+100)=422 wide and 394-(28+34+18)=314 high, and sits at left 57, top
            // 3+34+28=65.
            try {
                Dimension total = getSize();
                final int edge=3;
                final int totalWidth = total.width - 2*edge, totalHeight = total.height - 2*edge;
                int horzAxisHeight = 34, vertAxisWidth = 54;
                if (!ShowAxes) {
                    horzAxisHeight=0; vertAxisWidth=0;
                }
                int scrollWidth = 18, scrollHeight = 18;
                if (!ShowScroll) {
                    scrollWidth=0; scrollHeight = 0;
                }
                int vertColorWidth=0;
                int horzColorHeight = 0;

                final Dimension topDim = TopWidget.getPreferredSize();
                final int topWidgetHeight = 3 + topDim.height;

                // The color bar is always shown and always takes 100 pixels when it exists; the
                // horizontal color height stays zero, so nothing is ever placed below the scroll
                // bar.
                if (VerticalColorWidget != null) {
                    VerticalColorWidget.setVisible(true);
                    vertColorWidth=100;
                }

                ScrollX.setVisible(ShowScroll);
                ScrollY.setVisible(ShowScroll);
                AxisX.setVisible(ShowAxes);
                AxisY.setVisible(ShowAxes);

                int mainWidth, mainHeight;
                mainWidth = totalWidth - (vertAxisWidth + scrollWidth + vertColorWidth);
				mainHeight = totalHeight - (topWidgetHeight+horzAxisHeight + scrollHeight + horzColorHeight);
				// When Main would be under 10 pixels either way the method returns before setting
				// any bounds, so the children keep their previous positions.
				if (mainWidth < 10) return;
				if (mainHeight < 10) return;

				final int mainLeft,mainTop, vertScrollLeft,vertColorLeft,
						horzScrollTop, horzColorTop;

				mainLeft = edge + vertAxisWidth;
				mainTop = edge + horzAxisHeight + topWidgetHeight;

				// The vertical scroll bar sits right of Main and the color bar right of that; with
				// scroll bars hidden, scrollWidth 0 puts the color bar directly against Main.
				vertScrollLeft = mainLeft + mainWidth;
				vertColorLeft = vertScrollLeft + scrollWidth;

				horzScrollTop = mainTop + mainHeight;
				horzColorTop = horzScrollTop + scrollHeight;

				if (VerticalColorWidget!=null)
					VerticalColorWidget.setBounds(vertColorLeft, mainTop, vertColorWidth, mainHeight);

				ScrollX.setBounds(mainLeft, horzScrollTop, mainWidth, scrollHeight);
				ScrollY.setBounds(vertScrollLeft, mainTop, scrollWidth, mainHeight);
				TopWidget.setBounds(edge, 0, totalWidth, topWidgetHeight);
				// The X axis is placed above Main, between the top strip and the plot, not below
				// it.
				AxisX.setBounds(mainLeft, topWidgetHeight, mainWidth, horzAxisHeight);
				AxisY.setBounds(edge, mainTop, vertAxisWidth, mainHeight);
				Main.setBounds(mainLeft, mainTop, mainWidth, mainHeight);

			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}

		@Override
		public void handleJava2DWidgetPaintEvent(Java2D_Widget widget, boolean imagePainted) {
			// Called after Main paints; it syncs the axes, color scale and both scroll bars to the
			// transform that was actually used, so they always match what is on screen.
			try {
				AxisX.setRange(Main.transform().actualLeft(), Main.transform().actualRight());
				AxisY.setRange(Main.transform().actualTop(), Main.transform().actualBottom());

				if (VerticalColorWidget != null) {
					VerticalColorWidget.repaintScale();
				}
				ScrollY.Technique_2 = Main.transform().technique();
				ScrollX.Technique_2 = Main.transform().technique();
				// Each scroll bar gets the full data range first and the visible window second,
				// which sets the thumb's size and position.
				ScrollY.setValues(Main.rangeY().rangeMin(), Main.rangeY().rangeMax(),
                        Main.transform().actualMinY(), Main.transform().actualMaxY());
				ScrollX.setValues(Main.rangeX().rangeMin(), Main.rangeX().rangeMax(),
                        Main.transform().actualLeft(), Main.transform().actualRight());
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}

		@Override
		public void handleScrollBar(Java2D_ScrollBar sender, int orientation, double min, double max) {
			// Unlocked, a scroll bar changes only this plot's world window and forces a rebuild of
			// its image; locked, the range goes to the outer handler so all nine plots move
			// together.
			try {
				if (!AxesShared) {
					if (sender == ScrollX) {
						Main.transform().setDesiredWorldX(min, max);
						Main.forceImageRepaint();
						Main.repaint();
					}
					if (sender == ScrollY) {
						Main.transform().setDesiredWorldY(min, max);
						Main.forceImageRepaint();
						Main.repaint();
					}
				} else {
					if (sender == ScrollX)
						handleScrollBarX_Parent(min, max);
					if (sender == ScrollY)
						handleScrollBarY_Parent(min, max);
				}
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}

		}

		@Override
        public void verticalColorMapCompositeChanged(Object sender)
        {
            // A color map edit changes how every point is colored, so the cached image must be
            // rebuilt, not merely repainted.
            try {
                Main.forceImageRepaint();
                Main.repaint();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        // reload UEC
        public void reloadUEC() {
            // Clears all consumers and re-adds them for the current mode: the zoom rectangle and
            // mouse tracking always, left-click selection only in Shot or Receiver mode, and
            // polygon drawing only in Polygon mode.
            try {
                Main.clearEventConsumerList();

                Main.addEventConsumer(ZoomerRect);
                Main.addEventConsumer(MouseMoveUEC);

                if(m_mouseMode == MouseMode.Shot || m_mouseMode == MouseMode.Receiver)
                    Main.addEventConsumer(LeftClickUEC);

                if(m_mouseMode == MouseMode.Polygon)
                    Main.addEventConsumer(PolygonUEC);

            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
        }

        //reload plot
        public void reloadPlot() {
            // Clears paintables and consumers first. A hidden plot stops after mooz with no event
            // consumers, so it takes no mouse input and runs no query.
            try {
                Main.clearPaintableList();
                Main.clearEventConsumerList();

                if (!Visible) {
                    Main.mooz();
                    return;
                }

                // Cleared before reloading so that, if a query fails, the old tables cannot be
                // selected from and the failed set is not painted.
                ReceiverPaintable = null;
                ReceiverTable = null;
                ShotPaintable = null;
                ShotTable = null;

                // generate polygon
                final Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
                Main.addPaintable(p, -9999);

                // add shot and receiver
                reloadTable("Shot", ShotColList);
                reloadTable("Receiver", RecColList);

                if (ShotCheck.isSelected()) {
                    if (ShotPaintable != null) Main.addPaintable(ShotPaintable, -9999);
                }
                if (RecCheck.isSelected()) {
                    if (ReceiverPaintable != null) Main.addPaintable(ReceiverPaintable, -9999);
                }

                // The transform is reset to fit the data only when it is not yet valid, so a
                // user's zoom survives later reloads; with locked axes the outer widget owns the
                // view and only a repaint is asked for.
                if (!AxesShared) {
                    if (!Main.transform().transformValid()) {
                        Main.transform().setTechnique(Java2D_Transform.Technique.Basemap);
                        Main.mooz();
                    } else {
                        Main.repaint();
                    }
                } else {
                    Main.repaint();
                }
                // The mouse marker is added after the data paintables, and reloadUEC restores the
                // consumers cleared at the top.
                Main.addPaintable(MousePlotter, -9999);
                reloadUEC();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        // reload table
        protected void reloadTable(String tableName, ArrayList<String> columnList)
        {
            // Builds one query for the given table from four shapes, chosen by whether the color
            // column and text column both exist: color only, color and text, text only, or
            // neither. Every shape selects the ID column named table name plus "ID" and leaves out
            // killed rows.
            try {
                IDatabaseConnection db = RefractionStaticsProject.singleton().geometryDatabase();
                final Java2D_Paintable_Table painter = new Java2D_Paintable_Table();
                Table_Abstract table = null;
                final String colID = tableName + "ID";

                final String axisC = ColorCombo.getSelectedString();
                // A color column is used only if the table's own column list has it and the
                // database confirms it; a column present only in the other table therefore falls
                // back to no color scale.
                boolean colorOK = Tools_Strings.listContainsString(columnList, axisC, true);
                colorOK = colorOK && db.columnExists(tableName, axisC);

                painter.FixedColor = Color.BLACK;
                // Index 0 of TextCombo is "None", so labels are drawn only for a real column.
                painter.DrawTextLabels = TextCombo.getSelectedIndex() >= 1;
                painter.TextLabelColumn = TextCombo.getSelectedString();

                boolean textOK = false;
                if (painter.DrawTextLabels && painter.TextLabelColumn != null) {
                    textOK = Tools_Strings.listContainsString(columnList, painter.TextLabelColumn, true);
                    textOK = textOK && db.columnExists(tableName, painter.TextLabelColumn);
                }
                String query = "";
                // Points drawn without a color scale use black with alpha 64.
                painter.FixedColor = new Color(0, 0, 0, 64);
                // Error vectors need DrawError and both error columns in this table's list; when
                // they hold, each query also selects the two error columns.
                final boolean errorOkay = DrawError
                        && Tools_Strings.listContainsString(columnList, "GeomErr_Az", true)
                        && Tools_Strings.listContainsString(columnList, "GeomErr_Dist", true);

                boolean loaded = false;
                painter.DrawErrorVectors = false;

                // Example: color "Elevation" present and text "None" gives SELECT InitialEasting,
                // InitialNorthing, Easting, Northing, Elevation, ShotID FROM Shot WHERE KILLED =
                // FALSE, and points are colored by Elevation.
                if (colorOK && !textOK) {
                    if (errorOkay)
                        query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, " +
                                "Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE", axisC, colID, tableName);
                    else
                        query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s " +
                                "FROM %s WHERE KILLED = FALSE", axisC, colID, tableName);

                    table = db.extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);

                    painter.setTable(table);
                    painter.setAxisC(axisC);
                    painter.DrawErrorVectors = errorOkay;
                    painter.UseColorScale = true;
                    painter.DrawMoveVectors = DrawMoves;
                    loaded = true;
                }
                // Color and text both present: the label column is added after the ID column and
                // the color scale is used.
                if (colorOK && textOK) {
                    if (errorOkay)
                        query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, " +
                                "Easting, Northing, %s, %s, %s FROM %s WHERE KILLED = FALSE",
                                axisC, colID, painter.TextLabelColumn, tableName);
                    else
                        query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s, %s " +
                                "FROM %s WHERE KILLED = FALSE", axisC, colID, painter.TextLabelColumn, tableName);

                    table = db.extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);

                    painter.setTable(table);
                    painter.setAxisC(axisC);
                    painter.DrawErrorVectors = errorOkay;
                    painter.UseColorScale = true;
                    painter.DrawMoveVectors = DrawMoves;
                    loaded = true;
                }
                // Text present but no usable color column: labels are drawn over points in the
                // fixed translucent color.
                if (!colorOK && textOK) {
                    if (errorOkay)
                        query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, " +
                                "Easting, Northing, %s, %s FROM %s WHERE KILLED = FALSE", colID, painter.TextLabelColumn, tableName);
                    else
                        query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s, %s " +
                                "FROM %s WHERE KILLED = FALSE", colID, painter.TextLabelColumn, tableName);

                    table = db.extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);

                    painter.setTable(table);
                    painter.DrawErrorVectors = errorOkay;
                    painter.UseColorScale = false;
                    painter.DrawMoveVectors = DrawMoves;
                    loaded = true;
                }
                // Neither color nor text passed its checks, so only coordinates and IDs are
                // loaded; this also covers a color column missing from this table.
                if (!loaded) {
                    if (errorOkay)
                        query = String.format("SELECT GeomErr_Az, GeomErr_Dist, InitialEasting, InitialNorthing, " +
                                "Easting, Northing, %s FROM %s WHERE KILLED = FALSE", colID, tableName);
                    else
                        query = String.format("SELECT InitialEasting, InitialNorthing, Easting, Northing, %s FROM %s " +
                                "WHERE KILLED = FALSE", colID, tableName);

                    table = db.extractTableDataUsingQuery(tableName, query, Pecos.MaxQueryRowCount);

                    painter.setTable(table);
                    painter.UseColorScale = false;
                    painter.DrawErrorVectors = errorOkay;
                    painter.DrawMoveVectors = DrawMoves;
                }
                // Points are placed at Easting and Northing, with size in world units so symbols
                // scale with zoom.
                painter.setAxisX("Easting");
                painter.setAxisY("Northing");
                painter.Size_UsePixel = false;
                // The table name decides which set of fields receives the new table and paintable;
                // the match ignores case.
                if (tableName.equalsIgnoreCase("Shot")) {
                    painter.Size_World = ShotSize;
                    painter.Symbol = ShotSymbol;
                    ShotTable = table;
                    ShotPaintable = painter;
                }
                if (tableName.equalsIgnoreCase("Receiver")) {
                    painter.Size_World = ReceiverSize;
                    painter.Symbol = ReceiverSymbol;
                    ReceiverTable = table;
                    ReceiverPaintable = painter;
                }
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        // Action listener for show shot and show rcvr checkbox
        public void actionPerformed(ActionEvent e)
        {
            try {
                reloadPlot();
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        // Zoomer click
        protected void handleZoomer()
        {
            // Order matters: while the rectangle is still being dragged only a repaint happens,
            // with locked axes the outer widget takes over, a zoom-out request fits all data, and
            // otherwise the dragged rectangle becomes the new view.
            try {

                if (ZoomerRect.Dragging) {
                    repaint();
                    return;
                }
                if (AxesShared) {
                    handleZoomer_Parent(ZoomerRect);
                    return;
                }
                if (ZoomerRect.RequestMooz) {
                    Main.mooz();
                    return;
                }

                Main.transform().setTechnique(Java2D_Transform.Technique.Basemap);
                // Min and max are taken because the drag may run in any direction; dragging from
                // (500, 900) to (100, 300) still gives X 100 to 500 and Y 300 to 900.
                final double minX = Math.min(ZoomerRect.StartWorldX, ZoomerRect.EndWorldX);
                final double maxX = Math.max(ZoomerRect.StartWorldX, ZoomerRect.EndWorldX);
                final double minY = Math.min(ZoomerRect.StartWorldY, ZoomerRect.EndWorldY);
                final double maxY = Math.max(ZoomerRect.StartWorldY, ZoomerRect.EndWorldY);
                Main.transform().setDesiredWorldX(minX, maxX);
                Main.transform().setDesiredWorldY(minY, maxY);
                Main.transform().computeTransform();
                Main.repaint();
            } catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        @Override
        public void handleGenericObjectListener(Object sender, Object data)
        {
            // Dispatches on which consumer or combo fired; each branch returns so one event is
            // handled once.
            try {
                if (sender == MouseMoveUEC) {
                    handleMouseMove_Parent(this, MouseMoveUEC);
                    return;
                }
                if (sender == ZoomerRect) {
                    handleZoomer();
                    return;
                }
                if (sender == PolygonUEC) {
                    // The polygon is accepted only once drawing is finished and has at least three
                    // points; it overwrites the project polygon's coordinates, is saved, and is
                    // announced to other listeners before this plot reloads.
                    if (PolygonUEC.Dragging) return;
                    if (!PolygonUEC.Finished) return;
                    final int num = PolygonUEC.numPoints();
                    if (PolygonUEC.numPoints() < 3) return;
                    final Java2D_Polygon p = RefractionStaticsProject.singleton().polygon();
                    p.X = new double[num];
                    p.Y = new double[num];
                    for (int n = 0; n < num; ++n) {
                        p.X[n] = PolygonUEC.getX(n);
                        p.Y[n] = PolygonUEC.getY(n);
                    }
                    RefractionStaticsProject.singleton().savePolygon();
                    Messenger.broadcast(Messenger.Message.ProjectPolygonModified, sender, null);
                    reloadPlot();
                    return;
                }
                // The click position in world units selects the nearest point of the table that
                // matches the mouse mode; the selected ID is broadcast only when a point was
                // selected.
                if (sender == LeftClickUEC) {
                    final double x = LeftClickUEC.WorldX;
                    final double y = LeftClickUEC.WorldY;
                    if (ShotTable != null && m_mouseMode == MouseMode.Shot)
                        if (ShotTable.selectNearestSpatialPoint(x, y))
                            Messenger.broadcastShotSelected(this, ShotTable.SelectedID);

                    if (ReceiverTable != null && m_mouseMode == MouseMode.Receiver)
                        if (ReceiverTable.selectNearestSpatialPoint(x, y))
                            Messenger.broadcastReceiverSelected(this, ReceiverTable.SelectedID);

                    return;
                }
                // A change of color or text column needs a new query, so the whole plot reloads.
                if (sender == ColorCombo || sender == TextCombo) {
                    reloadPlot();
                }
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentResized(ComponentEvent e)
        {
            // Every resize re-lays-out the children, since the layout is null.
            try {
                manualWidgetLayout();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    // --------------------------------------------------------------------------------
    // Class: SubPlotWrapper
    // A wrapper of all the sub plots. Keeps track of the number of rows
    // and columns in the current windows layout; and handles relaying out sub plots in this wrapper.
    // --------------------------------------------------------------------------------

    public class SubPlotWrapper extends JPanel implements ComponentListener {

        /**
         * The list is replaced by the one passed to the constructor, so the outer widget and this
         * wrapper share the same nine SubPlots. The default 2 by 2 matches the layout combo's
         * initial "Two by two" choice.
         */
        protected ArrayList<SubPlot> m_plots = new ArrayList<SubPlot>();
        protected int m_numRows = 2;
        protected int m_numCols = 2;

        public SubPlotWrapper(ArrayList<SubPlot> plots)
        {
            try {
                m_plots = plots;
                // Nine plots are always created, enough for the largest 3 by 3 grid; all start
                // hidden until the first layout.
                for (int n = 0; n < 9; ++n) {
                    final SubPlot w = new SubPlot(n);
                    add(w);
                    m_plots.add(w);
                    w.setVisible(false);

                }
                this.setLayout(null);
                addComponentListener(this);
            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }

        // set number of rows and columns in the layout
        public void setNumRowsCols(int numRows, int numCols)
        {
            // Rows and columns are clamped to 1 through 3, so a request of 5 by 0 becomes 3 by 1
            // and can never index past the nine plots.
            try {
                m_numRows = Math.max(numRows, 1);
                m_numRows = Math.min(m_numRows, 3);
                m_numCols = Math.max(numCols, 1);
                m_numCols = Math.min(m_numCols, 3);
                manualWidgetLayout();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        public void manualWidgetLayout()
        {
            try {
                final Dimension size = getSize();

                // Cells are an equal integer share of the panel: a 900 by 600 panel in 2 rows and
                // 3 columns gives 300 by 300 cells. Panels under 10 pixels per row are not laid
                // out.
                final int h = size.height / m_numRows;
                final int w = size.width / m_numCols;
                if (h < 10) return;

                int num = 0;
                for (int r = 0; r < m_numRows; ++r)
                    for (int c = 0; c < m_numCols; ++c) {
                        final SubPlot widget = m_plots.get(num);
                        widget.setVisible(true);
                        widget.setBounds(c * w, r * h, w, h);
                        widget.Visible = true;
                        ++num;
                    }
                // Plots past the grid are hidden and marked not visible, so the reload below
                // clears them instead of querying.
                for (int n = num; n < m_plots.size(); ++n) {
                    m_plots.get(n).setVisible(false);
                    m_plots.get(n).Visible = false;
                }
                // Every plot reloads, so each layout change or resize queries the database again
                // for every shown plot.
                for (SubPlot p : m_plots)
                    p.reloadPlot();

            } catch (Exception error) {
                ExceptionMonitor.add(error);
            }
        }
        @Override
        public void componentHidden(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentResized(ComponentEvent e)
        {
            try {
                manualWidgetLayout();
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    // instance variable
    protected ArrayList<SubPlot> m_plots = new ArrayList<SubPlot>();
    protected JComboBox m_comboLayout = new JComboBox();
    protected SubPlotWrapper m_subPlotWrapper;

    /**
     * The wrapper is built first so m_plots holds all nine plots before reloadColumns and
     * setPlotOptions loop over it.
     */
    public MultiBasemapWidget() {
        super(JSplitPane.HORIZONTAL_SPLIT);

        try {
            m_subPlotWrapper = new SubPlotWrapper(m_plots);
            setRightComponent(m_subPlotWrapper);
            setLeftComponent(createLeftWidget());

            reloadColumns();
            Messenger.singleton().addListener(this);
            setPlotOptions();

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    // create left widget of control panels. Handles display options,
    // axis options and mouse tracking options.
    protected JComponent createLeftWidget() {
        // Builds the left control panel. The layout combo is set to index 2 before its listener is
        // added, so the initial 2 by 2 choice fires no event. The mouse combo gets its listener
        // first, so moving from the first item to index 1 sets Shot mode on every plot.
        try {

            final LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            m_cmbPlotCount.addItem("One");
            m_cmbPlotCount.addItem("Two by one");
            m_cmbPlotCount.addItem("Two by two");
            m_cmbPlotCount.addItem("Three by two");
            m_cmbPlotCount.addItem("Three by three");
            m_cmbPlotCount.setSelectedIndex(2);
            m_cmbPlotCount.addItemListener(this);
            main.addHorzPair(new JLabel("Window layout"), 0, m_cmbPlotCount, 10);

            // add items to display options widget
            final GridLayoutWidget grid = main.createGridLayoutWidget(0, "Display options", 0);
            int row = 0;
            grid.addSimple(row++, new JLabel("Shot size"), m_shotSizeText);
            grid.addSimple(row++, new JLabel("Shot symbol"), m_shotSymbolCombo);
            grid.addSimple(row++, new JLabel("Receiver size"), m_recSizeText);
            grid.addSimple(row++, new JLabel("Receiver symbol"), m_recSymbolCombo);
            m_shotSizeText.addActionListener(this);
            m_recSizeText.addActionListener(this);
            m_shotSymbolCombo.addItemListener(this);
            m_recSymbolCombo.addItemListener(this);
            m_reloadAllPlotsButton = main.createButton("Reload all plots", this, 0);
            m_btnReloadColumnList = main.createButton("Reload list of columns", this, 0);
            m_killPolygonButton = main.createButton("Clear project polygon", this, 0);
            for (MouseMode m : MouseMode.values()) {
                m_mouseCombo.addItem(m.Description);
            }
            m_mouseCombo.addItemListener(this);
            m_mouseCombo.setSelectedIndex(1);
            main.createGapLabel(20);
            main.addHorzPair(new JLabel("Mouse mode"), 0, m_mouseCombo, 7);

            // add items to axis options
            main.createGapLabel(20);
            final LinearLayoutWidget axes = main.createVertical(0, "Axis options", 0);
            axes.addComponent(m_chkLockAxes, 0);
            m_chkLockAxes.setSelected(false);
            m_chkLockAxes.addActionListener(this);

            axes.addComponent(m_chkShowAxes, 0);
            m_chkShowAxes.setSelected(true);
            m_chkShowAxes.addActionListener(this);

            axes.addComponent(m_chkShowScroll, 0);
            m_chkShowScroll.setSelected(true);
            m_chkShowScroll.addActionListener(this);

            // add items to mouse tracking options
            main.createGapLabel(20);
            final LinearLayoutWidget mouse = main.createVertical(0, "Mouse tracking options", 0);
            mouse.addComponent(m_mouseLabel, 0);

            mouse.addComponent(m_mouseTrackDot, 0);
            m_mouseTrackDot.setSelected(true);
            m_mouseTrackDot.addActionListener(this);

            mouse.addComponent(m_mouseTrackLines, 0);
            m_mouseTrackLines.setSelected(true);
            m_mouseTrackLines.addActionListener(this);

            main.addStretch(10);
            Tools_FontChanger.changeSizeOfFont(main, -2, null, true);

            return main;

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

        // Reached only when building the panel threw, leaving the split pane with a null left
        // side.
        return null;
    }

    // instance variables
    protected JComboBox m_cmbPlotCount = new JComboBox();
    protected JTextField m_shotSizeText = new JTextField("50");
    protected JTextField m_recSizeText = new JTextField("50");
    protected Java2D_PointSymbol_ComboBox m_shotSymbolCombo = new Java2D_PointSymbol_ComboBox();
    protected Java2D_PointSymbol_ComboBox m_recSymbolCombo = new Java2D_PointSymbol_ComboBox();

    protected ArrayList<String> m_shotColList = null;
    protected ArrayList<String> m_recColList = null;
    protected JButton m_btnReloadColumnList, m_killPolygonButton, m_reloadAllPlotsButton;

    protected JLabel m_mouseLabel = new JLabel("", JLabel.CENTER);
    protected JCheckBox m_mouseTrackDot = new JCheckBox("Display dot at mouse location");
    protected JCheckBox m_mouseTrackLines = new JCheckBox("Display crosshairs at mouse location");
    protected JCheckBox m_chkLockAxes = new JCheckBox("Lock axes of all plots");
    protected JCheckBox m_chkShowAxes = new JCheckBox("Display horizontal and vertical axes");
    protected JCheckBox m_chkShowScroll = new JCheckBox("Display horizontal and vertical scroll bars");
    protected JComboBox<String> m_mouseCombo = new JComboBox<String>();

    /**
     * Scratch ranges reused by mooz to collect the combined extent of all plots.
     */
    protected Range_Double m_rangeX = new Range_Double();
    protected Range_Double m_rangeY = new Range_Double();

    /**
     * Fits every plot to the combined data extent, with a 5 percent buffer added to each range,
     * but only while axes are locked; if either combined range is invalid, no plot is changed.
     */
    public void mooz() {
        try {
            if (!m_chkLockAxes.isSelected()) return;

            m_rangeY.clearRange();
            m_rangeX.clearRange();
            for (SubPlot p : m_plots) {
                p.Main.getRanges(m_rangeX, m_rangeY);
            }
            final boolean rangeOK = m_rangeX.rangeValid() && m_rangeY.rangeValid();
            if (!rangeOK) return;

            m_rangeX.addPercentBuffer(5.0);
            m_rangeY.addPercentBuffer(5.0);

            for (SubPlot p : m_plots) {
                p.Main.setRanges(m_rangeX, m_rangeY);
            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void handleMouseMove_Parent(
            MultiBasemapWidget.SubPlot sender,
            Java2D_UserEventConsumer_MouseMove mouseMove) {
        try {
            // The label shows world coordinates truncated to integers, so 1234.7 is shown as 1234.
            final int x = (int) mouseMove.WorldX;
            final int y = (int) mouseMove.WorldY;
            final String s = String.format("Mouse coordinates: (%d,  %d)", x, y);
            m_mouseLabel.setText(s);

            // Every plot gets the same world position and repaints, so the marker appears at the
            // matching spot in all plots.
            for (SubPlot p : m_plots) {
                p.MousePlotter.MouseX = mouseMove.WorldX;
                p.MousePlotter.MouseY = mouseMove.WorldY;
                p.Main.repaint();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Applies one X window to all plots, computing each transform before repainting so every plot
     * draws with the same view.
     */
    public void handleScrollBarX_Parent(double min, double max) {
        try {
            for (SubPlot p : m_plots) {
                p.Main.transform().setDesiredWorldX(min, max);
                p.Main.transform().computeTransform();
                p.Main.repaint();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Same as the X handler but for the vertical window.
     */
    public void handleScrollBarY_Parent(double min, double max) {
        try {
            for (SubPlot p : m_plots) {
                p.Main.transform().setDesiredWorldY(min, max);
                p.Main.transform().computeTransform();
                p.Main.repaint();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public void handleZoomer_Parent(Java2D_UserEventConsumer_Rectangle zoomerRect)
    {
        try {
            // Does nothing unless axes are locked, even when a SubPlot forwards a zoom.
            if (!m_chkLockAxes.isSelected()) return;

            if (zoomerRect.RequestMooz) {
                mooz();
                return;
            }

            // Normalised the same way as SubPlot.handleZoomer, then applied to every plot with the
            // Basemap technique.
            final double minX = Math.min(zoomerRect.StartWorldX, zoomerRect.EndWorldX);
            final double maxX = Math.max(zoomerRect.StartWorldX, zoomerRect.EndWorldX);
            final double minY = Math.min(zoomerRect.StartWorldY, zoomerRect.EndWorldY);
            final double maxY = Math.max(zoomerRect.StartWorldY, zoomerRect.EndWorldY);

            for (SubPlot p : m_plots) {
                p.Main.transform().setTechnique(Java2D_Transform.Technique.Basemap);
                p.Main.transform().setDesiredWorldX(minX, maxX);
                p.Main.transform().setDesiredWorldY(minY, maxY);
                p.Main.transform().computeTransform();
                p.Main.repaint();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    // reload columns on subplot
    protected void reloadColumns() {
        // Builds a sorted union of Receiver and Shot column names in which a Shot name is added
        // only when no Receiver name equals it ignoring case; for example Receiver Easting and
        // Shot easting give one entry, Easting. "None" is put at the front only after the color
        // combos are filled, so only the text combos offer it.
        try {
            final IDatabaseConnection db = RefractionStaticsProject.singleton().geometryDatabase();
            final ArrayList<String> unionColList = new ArrayList<String>();
            m_recColList = db.listOfColumnNames("Receiver");
            m_shotColList = db.listOfColumnNames("Shot");

            // union of column names
            for (String s : m_recColList) {
                unionColList.add(s);
            }
            for (String s : m_shotColList) {
                boolean ok = false;
                for (String s2 : unionColList) {
                    ok = ok || s2.equalsIgnoreCase(s);
                }
                if (!ok) unionColList.add(s);
            }
            Collections.sort(unionColList);

            for (SubPlot p : m_plots) {
                p.ColorCombo.setStringArray(unionColList);
                // Each plot gets the per-table lists too, which reloadTable uses to tell which
                // table a chosen column belongs to.
                p.ShotColList = m_shotColList;
                p.RecColList = m_recColList;
            }
            unionColList.add(0, "None");

            for (SubPlot p : m_plots) {
                p.TextCombo.setStringArray(unionColList);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

    }

    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String TAB_NAME() {
        // The fully qualified class name serves as the tab's identifier, and TAB_UNIQUE returns
        // true.
        return "com.BrasaLin.Windows.JDBC.MultiBasemapWidget";
    }

    @Override
    public String TAB_LABEL() {
        return "MultiMap";
    }

    @Override
    public String TAB_DESCRIPTION() {
        return "MultiMap";
    }

    @Override
    public boolean TAB_UNIQUE() {
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the clicked control. The scroll and axes branches do not return, but no
        // later test can match the same source.
        try {
            final RefractionStaticsProject project = RefractionStaticsProject.singleton();
            if (e.getSource() == m_reloadAllPlotsButton) {
                for (SubPlot p : m_plots) {
                    p.reloadPlot();
                }
                // After a full reload, locked plots are refitted together so they share one
                // extent.
                if (m_chkLockAxes.isSelected()) mooz();
                return;
            }

            if (e.getSource() == m_mouseTrackLines || e.getSource() == m_mouseTrackDot) {
                for (SubPlot p : m_plots) {
                    // Only the drawing flags change; the marker shows the new style on the next
                    // mouse move repaint.
                    p.MousePlotter.DrawDot = m_mouseTrackDot.isSelected();
                    p.MousePlotter.DrawLines = m_mouseTrackLines.isSelected();
                }
                return;
            }

            if (e.getSource() == m_chkShowScroll) {
                for (SubPlot p : m_plots)
                    p.setShowScroll(m_chkShowScroll.isSelected());
            }
            if (e.getSource() == m_chkShowAxes) {
                for (SubPlot p : m_plots)
                    p.setShowAxes(m_chkShowAxes.isSelected());
            }
            // Clears and saves the project polygon, then broadcasts the change so listeners can
            // replot.
            if (m_killPolygonButton == e.getSource()) {
                project.polygon().clear();
                project.savePolygon();
                Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, this);
                return;
            }
            if (e.getSource() == m_chkLockAxes) {
                for (SubPlot p : m_plots) {
                    // Locking copies the flag into each plot so their scroll and zoom handlers
                    // forward to the outer widget, then fits all plots together.
                    p.AxesShared = m_chkLockAxes.isSelected();
                }
                if (m_chkLockAxes.isSelected()) mooz();
                return;
            }
            if (m_btnReloadColumnList == e.getSource()) {
                reloadColumns();
                return;
            }
            // Pressing Enter in either size field reapplies sizes and symbols to every plot.
            if (e.getSource() == m_shotSizeText || e.getSource() == m_recSizeText) {
                setPlotOptions();
            }
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }



    protected void reloadAllPlots()
    {
        // Reloads every plot without a locked-axes refit, unlike the reload button.
        try {
            for (SubPlot p : m_plots) {
                p.reloadPlot();
            }
        } catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }


    protected void setPlotOptions() {
        try {
            // Reads both sizes from the text fields, passing a default of 50 and bounds of 1 and
            // 500, then pushes sizes and the chosen symbols to all plots.
            final int shotSize = Tools_Widget.extractInteger(m_shotSizeText, 50, 1, 500);
            final int recSize = Tools_Widget.extractInteger(m_recSizeText, 50, 1, 500);
            for (SubPlot p : m_plots)
                p.setPlotOptions(shotSize, recSize, m_shotSymbolCombo.selectedSymbol(), m_recSymbolCombo.selectedSymbol());

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {

    }

    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        // On a project version change the column lists are reloaded before the replot, so the
        // combos and per-table lists are current when the plots query again. Polygon, geometry and
        // kill messages only replot.
        try {
            if (message == Messenger.Message.ProjectVersionChanged)
                reloadColumns();

            boolean needReplot = message == Messenger.Message.ProjectPolygonModified ||
                    message == Messenger.Message.ProjectVersionChanged
                    || message == Messenger.Message.ReceiverGeometryChanged
                    || message == Messenger.Message.ShotGeometryChanged
                    || message == Messenger.Message.ShotKilled
                    || message == Messenger.Message.ReceiverKilled
                    || message == Messenger.Message.ProjectVersionChanged;
            if (needReplot) {
                reloadAllPlots();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Combo boxes send an item event for the old item and another for the new one, so these
        // handlers may run twice for one change; each run uses the current selection.
        try {
            if (e.getSource() == m_mouseCombo) {
                final MouseMode[] arr = MouseMode.values();
                // Relies on the combo having been filled in MouseMode.values() order.
                final MouseMode mouseMode = arr[m_mouseCombo.getSelectedIndex()];
                for (SubPlot p : m_plots)
                    p.setMouseMode(mouseMode);
                return;
            }

            if (e.getSource() == m_cmbPlotCount) {
                final int index = m_cmbPlotCount.getSelectedIndex();
                // Maps each layout entry to rows by columns; "Three by two" at index 3 gives 2
                // rows and 3 columns, so six plots are shown.
                if (index == 0) m_subPlotWrapper.setNumRowsCols(1, 1);
                if (index == 1) m_subPlotWrapper.setNumRowsCols(1, 2);
                if (index == 2) m_subPlotWrapper.setNumRowsCols(2, 2);
                if (index == 3) m_subPlotWrapper.setNumRowsCols(2, 3);
                if (index == 4) m_subPlotWrapper.setNumRowsCols(3, 3);
                return;
            }
            if (e.getSource() == m_recSymbolCombo || e.getSource() == m_shotSymbolCombo) {
                setPlotOptions();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
