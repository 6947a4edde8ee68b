package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.UpholeCurve;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Refraction.Uphole.UpholeShot;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.Java2D.ChartCanvas;
import com.BrasaLin.Windows.Java2D.DisplayMode;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.PaintCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.PaintOptions;
import com.BrasaLin.Windows.Java2D.Paintables.PickRectangle;
import com.BrasaLin.Windows.Java2D.Paintables.RegionPaintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseDragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SelectionEventSource;
import com.BrasaLin.Windows.Shared.OptionsBar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A window for uphole refraction data.
 */
public class UpholeWindow
	extends javax.swing.JSplitPane
	implements GenericObjectListener.Listener,
					Messenger.Listener,
					com.BrasaLin.Windows.Shared.OptionsBar.Listener,
					ApplicationPanel,
					ActionListener,
					ItemListener,
					ChangeListener
{

	@Override
	public String getWindowTitle() {return strings[29];}
	@Override
	public String getHelpKey() {return strings[26];}
	@Override
	public String getPanelName() {return strings[36];}
	@Override
	public boolean isClosable() {return true;}

	// Control
	protected JButton openButton;
	protected JButton loadButton;
	protected JButton saveButton;

	protected JCheckBox shotsCheckBox;
	protected JCheckBox receiversCheckBox;
	protected JButton rebuildButton;
	protected JComboBox modeComboBox;


	// Input Data
	protected UpholeModel model;
	protected PlotPanel shotView;
	protected MouseDragHandler shotPicker;
	protected PointPicker receiverPicker;
	protected SelectionEventSource velocityPicker;
	protected JTextField thicknessField;

	// Results
	protected PlotPanel offsetView;
	protected JTextField maxOffsetField;
	protected JTextField stepField;
	protected JComboBox methodComboBox;
	protected JButton applyButton;

	// Plan and parameter views
	protected PlotPanel shotsTopView;
	protected PlotPanel receiversTopView;
	protected MultiPlotPanel parameterView;

	public PickRectangle pickSettings;

	private static final String[] strings;

	static {
		String[] decoded = new String[44];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true) {
			int key = 1;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int currentKey = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String text = new String(chars).intern();
						switch (currentStage) {
							case 0:
								decoded[count++] = text;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = text;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\u0004';
								position = -1;
								break;
						}
						key = 48;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 114;
							break;
						case 1:
							mask = 72;
							break;
						case 2:
							mask = 118;
							break;
						case 3:
							mask = 84;
							break;
						case 4:
							mask = 96;
							break;
						case 5:
							mask = 60;
							break;
						default:
							mask = 112;
							break;
					}
					chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
					index++;
				}
			}
		}
	}


	// Constructor
	public UpholeWindow() {
		super(HORIZONTAL_SPLIT);
		openButton = new JButton(strings[18]);
		loadButton = new JButton(strings[7]);
		saveButton = new JButton(strings[32]);

		shotsCheckBox = new JCheckBox(strings[19]);
		receiversCheckBox = new JCheckBox(strings[34]);
		rebuildButton = new JButton(strings[14]);
		modeComboBox = new JComboBox();
		thicknessField = new JTextField(strings[21]);

		maxOffsetField = new JTextField(strings[38]);
		stepField = new JTextField(strings[1]);
		methodComboBox = new JComboBox();
		applyButton = new JButton(strings[30]);
		pickSettings = new PickRectangle();
		try {
		this.model = RefractionContext.getInstance().getUpholeModel();
		// shotPicker
		shotPicker = new MouseDragHandler(1);
		shotPicker.addListener(this);

		// receiverPicker
		receiverPicker = new PointPicker();
		receiverPicker.addListener(this);

		// velocityPicker
		velocityPicker = new SelectionEventSource();
		velocityPicker.addListener(this);

		// create GUI
		setLeftComponent(createSplitPane());
		setRightComponent(createTabbedPane());
		// transfer parameters to GUI
		RefractionContext context = RefractionContext.getInstance();
		ParameterTree setting = context.getParameters().ParameterTree_get(strings[17]);

		double value = setting.double_get(strings[6], 20.0);
		String valueText = Double.toString(value);
		this.thicknessField.setText(valueText);
		valueText = this.thicknessField.getText();

		this.refreshAll();
		
	} catch (Exception e) { e.printStackTrace(); }
	}

	/*
	 * Tools panel
	 */
	protected JComponent createToolPanel() {
		try {
			LinearLayoutWidget widget = LinearLayoutWidget.vert(0, null);
			widget.addComponent( this.openButton, 0 );
			widget.addComponent( this.loadButton, 0 );
			widget.addComponent( this.saveButton, 0 );


			this.saveButton.addActionListener(this);
			this.openButton.addActionListener(this);
			this.loadButton.addActionListener( this );

			widget.addHorzPair( new JLabel( strings[8] ), 1, this.thicknessField, 8 );
			this.thicknessField.addActionListener( this );

			widget.addStretch(10);

			LinearLayoutWidget sub = LinearLayoutWidget.horz(0, null);
			sub.addComponent( this.shotsCheckBox, 0 );
			sub.addComponent( this.receiversCheckBox, 0);
			sub.addComponent( this.rebuildButton, 0 );
			sub.addStretch(10);
			widget.addComponent(sub, 0);
			this.shotsCheckBox.addActionListener(this);
			this.receiversCheckBox.addActionListener(this);
			this.rebuildButton.addActionListener(this);

			sub = LinearLayoutWidget.horz(0, null);
			sub.addComponent( new JLabel( strings[43]), 0);
			sub.addComponent( this.modeComboBox, 0);
			this.modeComboBox.addItem( strings[27] );
			this.modeComboBox.addItem( strings[12] );
			this.modeComboBox.addActionListener( this );
			sub.addStretch(10);
			widget.addComponent( sub, 0 );

			return widget;
		}
		catch(Exception c) {c.printStackTrace(); return null;}
	}

	protected JComponent createShotPanel() {
		try {
			this.shotView = new PlotPanel(true);
			shotView.setGridVisible( true, true );
			shotView.setAxesVisible( true, true );
			shotView.getCanvas().finishSetup();
			return shotView;
		}
		catch(Exception c) {c.printStackTrace(); return null;}
	}

	protected void recomputeShots() {
		RefractionContext[] registry = ContextRegistry.getContexts();
		try {
			ChartCanvas shotCanvas = this.shotView.getCanvas();
			shotCanvas.clearAll();
			ChartCanvas offsetCanvas = this.offsetView.getCanvas();
			offsetCanvas.clearAll();

			if (this.model.shots.size() < 1) { return; }
			try {
				if (this.modeComboBox.getSelectedIndex() == 0)
				{
					shotCanvas.addEventHandler(this.shotPicker);
					shotCanvas.addEventHandler(this.receiverPicker);
					offsetCanvas.addEventHandler(this.shotPicker);
					offsetCanvas.addEventHandler(this.receiverPicker);
					if (registry != null) { return; }
				}
				shotCanvas.addEventHandler( this.velocityPicker );
				offsetCanvas.addEventHandler( this.velocityPicker );
			}
			catch(Exception c) { throw c; }
		}
		catch(Exception c) {c.printStackTrace();}
	}


	protected void updateShotLayers() {
		try {
			// draw
			ChartCanvas canvas = this.shotView.getCanvas();
			try {
			canvas.reset();
			canvas.clearAll();

			if (this.shotsCheckBox.isSelected())
			{
				PaintCanvas layer = this.createPointLayer(strings[42]);
				canvas.addPaintable(layer, 0);
			}
			}catch(Exception c) { throw c; }
			try {
			if (this.receiversCheckBox.isSelected())
			{
				PaintCanvas layer = this.createPointLayer(strings[9]);
				canvas.addPaintable(layer, 0);
			}
			}catch(Exception c) { throw c; }

			canvas.addPaintable(this.model, 0);
			canvas.addPaintable(this.pickSettings, 1000);

			canvas.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Basemap);
			canvas.redraw();
			this.recomputeShots();
		}
		catch(Exception c) {c.printStackTrace();}
	}

	protected PaintCanvas createPointLayer(String thisGroup) {
		try {
			PaintCanvas layer = new PaintCanvas();

			String groupTitle = thisGroup + strings[20];
			layer.reset();
			layer.showLines = false;

			RefractionContext context = RefractionContext.getInstance();
			if (thisGroup == strings[24]) {
				layer.setTable(context.receiverTable());
				layer.symbol = Java2D_PointSymbol.Plus;
			}
			if (thisGroup == strings[4]) {
				layer.setTable(context.shotTable());
				layer.symbol = Java2D_PointSymbol.HollowSquare;
			}

			layer.colorByValue = false;
			layer.pointColor = Color.LIGHT_GRAY;
			layer.showLegend = false;
			layer.setName(strings[11]);
			layer.setTitle(strings[31]);

			return layer;
		}
		catch(Exception c) { ExceptionMonitor.add(c); return null; }
	}



	protected JComponent createSplitPane() {
		try {
			JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			panel.setTopComponent(createToolPanel());
			panel.setBottomComponent(createShotPanel());
			return panel;
		}
		catch(Exception c) {c.printStackTrace(); return null;}
	}


	/*
	 * Receiver trace (offset) area
	 */

	protected void computeReceiverTrace() {
		try {
			// build trace
			ChartCanvas canvas = this.offsetView.getCanvas();
			canvas.reset();
			canvas.clearAll();


			if (this.model.shots.size() >= 1)
			{
				double offset = Tools_Widget.extractDouble(this.maxOffsetField, 0.0, 0.0, 2000.0);
				double step = Tools_Widget.extractDouble(this.stepField, 100, 5, 1000.0);
				boolean firstMethod;
				try {
				firstMethod = this.methodComboBox.getSelectedIndex() == 0;
				} catch(Exception c) { throw c; }
			
				UpholeCurve paintable = new UpholeCurve(this.model, step, firstMethod, offset);
				canvas.addPaintable(paintable, 0);
				canvas.addPaintable(this.pickSettings, 1000);
			}
			canvas.addPaintable(this.model, 2000);
			canvas.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Basemap);
			canvas.redraw();
			this.recomputeShots();
		}
		catch(Exception c) {c.printStackTrace();}
	}


	protected void updateViews() {
		try {
			ChartCanvas shotsCanvas = this.shotsTopView.getCanvas();
			shotsCanvas.reset();
			shotsCanvas.clearAll();
			ChartCanvas receiversCanvas = this.receiversTopView.getCanvas();
			receiversCanvas.reset();
			receiversCanvas.clearAll();

			if (this.model.receivers == null) { return; }

			receiversCanvas.addPaintable(this.model, 4001);
			shotsCanvas.addPaintable(this.model, 4000);

			receiversCanvas.addPaintable(this.model.receivers, 1000);
			shotsCanvas.addPaintable(this.model.receivers, 2000);

			PaintOptions settings = new PaintOptions();
			settings.showLabels = true;
			settings.showLines = true;
			receiversCanvas.addPaintable(settings, 1000);
			receiversCanvas.addPaintable(this.model.receivers, 1000);

			settings = new PaintOptions();
			settings.showLabels = true;
			settings.showLines = true;
			shotsCanvas.addPaintable(settings, 1000);
			shotsCanvas.addPaintable(this.model.receivers, 2000);

			// draw
			receiversCanvas.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Inverted);
			shotsCanvas.getDisplayMode().setDrawMode(DisplayMode.DrawMode.Inverted);
			this.receiversTopView.setTitle(strings[0]);
			this.receiversTopView.setLabel(strings[35]);

			this.shotsTopView.setTitle(strings[3]);
			this.shotsTopView.setLabel(strings[16]);

			receiversCanvas.redraw();
			shotsCanvas.redraw();
		}
		catch(Exception c) {c.printStackTrace();}


	}



	/*
	 * Tabbed layout panel
	 */

	protected JComponent createParameterPanel() {
		try {
			LinearLayoutWidget outer = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget top = LinearLayoutWidget.horz(0, null);
			this.parameterView = new MultiPlotPanel(2);

			top.addStretch(10);
			outer.addComponent(top, 0);
			outer.addComponent(this.parameterView, 10);

			return outer;
		}
		catch(Exception c) { c.printStackTrace();  return null; }
	}



	protected JComponent createReceiverPanel() {
		try {
			LinearLayoutWidget outer = LinearLayoutWidget.vert(0, null);

			this.offsetView = new PlotPanel(false);
			offsetView.setGridVisible( true, true );
			offsetView.setAxesVisible( true, true );
			offsetView.getCanvas().finishSetup();

			LinearLayoutWidget top = LinearLayoutWidget.horz(0, null);

			this.methodComboBox.addItem( strings[15] );
			this.methodComboBox.addItem( strings[37] );
			top.addComponent( this.methodComboBox, 1 );
			top.addComponent( new JLabel( strings[5] ), 0 );
			top.addComponent( this.maxOffsetField, 1 );
			this.methodComboBox.addActionListener( this );
			this.maxOffsetField.addActionListener( this );

			top.addComponent( new JLabel( strings[33] ), 0 );
			top.addComponent( this.stepField, 1 );
			this.stepField.addActionListener( this );

			top.addComponent( this.applyButton, 1 );
			this.applyButton.addActionListener( this );

			top.addStretch(10);
			outer.addComponent( top, 0 );
			outer.addComponent( offsetView, 10 );


			return outer;
		}
		catch(Exception c) { c.printStackTrace();  return null; }
	}

	protected JComponent createTabbedPane() {
		try {
			JTabbedPane pane = new JTabbedPane();

			JSplitPane topView = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			this.shotsTopView = new PlotPanel(false);
			shotsTopView.setGridVisible( true, true );
			shotsTopView.setLabelsVisible( false );
			shotsTopView.setAxesVisible( true, true );
			shotsTopView.getCanvas().finishSetup();

			this.receiversTopView = new PlotPanel(false);
			receiversTopView.setGridVisible( true, true );
			receiversTopView.setLabelsVisible( false );
			receiversTopView.setAxesVisible( true, true );
			receiversTopView.getCanvas().finishSetup();

			shotsTopView.setMinimumSize( new Dimension(300, 300) );
			receiversTopView.setMinimumSize( new Dimension(300, 300) );

			topView.setLeftComponent( receiversTopView );
			topView.setRightComponent( shotsTopView );

			pane.add( strings[2], topView );
			pane.add( strings[41], this.createReceiverPanel() );
			pane.add( strings[28], this.createParameterPanel() );

			return pane;
		}
		catch(Exception c) { c.printStackTrace();  return null; }
	}






	@Override
	public void stateChanged(ChangeEvent event) {
	}
	@Override
	public void onEvent(OptionsBar source, String optionsType) {
	}

	public void handleMessenger(Messenger.Message message, Object source, Object data) {
	}





	@Override
	public void itemStateChanged(ItemEvent e) {

	}

	protected void refreshPickDisplay() {
		try {
			this.parameterView.clearPaintables();
			if (this.pickSettings.left < -9999.0) { return; } // no selection made
			this.pickSettings.filled = false;
			this.pickSettings.visible = true;
			this.pickSettings.lineWidth = 0;
			this.pickSettings.color = Color.BLACK;

			RefractionContext.getInstance();

			if (this.model.shots.size() < 1) { return; }

			// add paintables to panel

			RegionPaintable paintable;
			paintable = new RegionPaintable(strings[22], this.pickSettings.left, this.pickSettings.top, this.pickSettings.right, this.pickSettings.bottom, 200);
			paintable.setModel(this.model);
			this.parameterView.getPlot(0).addPaintable(paintable, 2000);

			this.parameterView.getPlot(1).addPaintable(paintable, 2001);
			PaintOptions options = new PaintOptions();
			options.showLabels = true; options.showLines = false;
			this.parameterView.getPlot(0).addPaintable(options, 1000);
			this.parameterView.getPlot(1).addPaintable(options, 1000);

			this.parameterView.setDrawMode(DisplayMode.DrawMode.Normal);
			this.parameterView.redraw();

			this.shotView.getCanvas().redraw();
			this.offsetView.getCanvas().redraw();
		}
		catch(Exception c) { ExceptionMonitor.add(c); }
	}



	public void handleGenericObjectListener(Object source, Object message) {
		try {
		if (source == this.velocityPicker) {
			if (this.velocityPicker.cleared) { return; }
			if (this.model.shots.size() < 1) { return; }
			this.pickSettings.left = this.velocityPicker.minX;
			this.pickSettings.top = this.velocityPicker.minY;
			this.pickSettings.right = this.velocityPicker.maxX;
			this.pickSettings.bottom = this.velocityPicker.maxY;
			this.refreshPickDisplay();
			return;
		}
		try {
		if (source == this.receiverPicker) {
			if (this.model.shots.size() < 1) { return; }
			this.model.moveReceiver( this.receiverPicker.pickX, this.receiverPicker.pickY );
			this.shotsTopView.getCanvas().redraw();
			this.receiversTopView.getCanvas().redraw();
			return;
		}
		} catch(Exception c) { throw c; }

		if (source == this.shotPicker) {
			this.model.moveShot( this.shotPicker.dragX, this.shotPicker.dragY );
			this.offsetView.getCanvas().redraw();
			this.shotView.getCanvas().redraw();
			this.updateViews();
		}
		}catch(Exception c) { ExceptionMonitor.add(c); }
	}




	@Override
	public void actionPerformed(ActionEvent e) {
		try {
		
		try {
			if (
				e.getSource() == this.applyButton
				|| e.getSource() == this.stepField
				|| e.getSource() == this.maxOffsetField
				|| e.getSource() == this.methodComboBox
				)
			{
				this.computeReceiverTrace();
			}
		} catch(Exception c) { throw c; }
		try {
			if (e.getSource() == this.modeComboBox)
			{ this.recomputeShots(); }
		} catch(Exception c) { throw c; }

		try {
			if (e.getSource() == this.thicknessField)
			{ this.refreshAll(); this.refreshPickDisplay(); }
		} catch(Exception c) { throw c; }

		try {
			if (
				e.getSource() == this.rebuildButton
				|| e.getSource() == this.receiversCheckBox
				|| e.getSource() == this.shotsCheckBox
				)
			{
				this.updateShotLayers();
			}
		} catch(Exception c) { throw c; }

		
		try {
			if (e.getSource() == this.saveButton)
			{ this.saveFile(); }
		} catch(Exception c) { throw c; }
		
		
		try {
			if (e.getSource() == this.openButton)
			{ this.openProject(); }
		} catch(Exception c) { throw c; }
		
		try {
			if (e.getSource() == this.loadButton)
			{ this.loadFile(); }
		} catch(Exception c) { throw c; }


		} catch(Exception c) { ExceptionMonitor.add(c); }
	}


	protected void openProject() {
		try {
			String path = Tools_Chooser.getFileName();
			RefractionContext context = RefractionContext.getInstance();
			UpholeModel model = context.getUpholeModel();
			model.open(path);
			this.recomputeVelocities();
			context.refreshState();
			this.refreshAll();
		}
		catch(Exception c) { ExceptionMonitor.add(c); }
	}

	protected void loadFile() {
		try {
			String path = Tools_Chooser.getFileName();
			RefractionContext context = RefractionContext.getInstance();
			UpholeModel model = context.getUpholeModel();
			model.load(path);
			context.refreshState();
			this.refreshAll();
		}
		catch(Exception c) { ExceptionMonitor.add(c); }
	}


	protected void saveFile() {
		try {
			String path = Tools_Chooser.getFileName();
			RefractionContext context = RefractionContext.getInstance();
			UpholeModel model = context.getUpholeModel();
			model.save(path);
			this.recomputeVelocities();
			context.refreshState();
			this.refreshAll();
		}
		catch(Exception c) { ExceptionMonitor.add(c); }
	}


	/*
	 * Sets each shot's correction to the distance-weighted mean of the values
	 * in the shot and receiver tables, skipping flagged rows
	 */
	public void recomputeVelocities() {
		RefractionContext[] registry = ContextRegistry.getContexts();
		try {
			RefractionContext context = RefractionContext.getInstance();
			UpholeModel model = context.getUpholeModel();
			for (UpholeShot shot : model.shots)
			{
				int col_X;
				int col_Y;
				int col_Value;
				int col_Flag;
			double sumValues = 0.0;
			double sumWeight = 1.0e-20;
			if (registry == null) { return; }
			for (int pass = 0; pass <= 1; pass++)
			{
				Table_Abstract table = context.shotTable();
				if (registry == null) { break; }
				if (pass == 1)
				{ table = context.receiverTable(); }
				col_X = table.column_indexOfColumn( strings[25] );
				col_Y = table.column_indexOfColumn( strings[39] );
				col_Value = table.column_indexOfColumn( strings[13] );
				col_Flag = table.column_indexOfColumn( strings[23] );
				for (int i = 0; i < table.row_count(); i++)
				{
					boolean flagged = table.getBool( i, col_Flag );
					if (registry == null) { break; }
					if (flagged) { continue; }
					double x = table.getDouble( i, col_X );
					double y = table.getDouble( i, col_Y );
					double value = table.getDouble( i, col_Value );
					double Xdist = x - shot.x;
					double Ydist = y - shot.y;
					double div = Xdist * Xdist + Ydist * Ydist;
					div *= div;
					double weight = 1000000 / (1000000 + div);
					sumValues += weight * value;
					sumWeight += weight;
				}
			}
				shot.correction = sumValues / sumWeight;
			}
		}
		catch(Exception c) { ExceptionMonitor.add(c); }
	}

	protected void refreshAll() {
		try {
			// Create model with this as thickness
			String text = this.thicknessField.getText();
			double thickness = Tools_Widget.extractDouble(this.thicknessField, 10.0, 3, 100);

			int number = 150;

			this.model.clear();
			this.model.configure(number, thickness);

			this.updateShotLayers();
			this.updateViews();
			RefractionContext context = RefractionContext.getInstance();
			ParameterTree setting = context.getParameters().ParameterTree_get(strings[10]);
			setting.double_put( strings[40], thickness );
			context.saveSettings();
		}catch(Exception c) { ExceptionMonitor.add(c); }
	}

}
