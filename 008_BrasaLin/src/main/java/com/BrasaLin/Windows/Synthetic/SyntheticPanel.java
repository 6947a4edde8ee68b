package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PaintablePolygon;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.UserEventHandler.UserEventHandler;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.PaintCanvas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class SyntheticPanel extends JSplitPane
    implements ActionListener, GenericObjectListener.Listener {

  protected ParameterManager firstParameters, secondParameters, thirdParameters, fourthParameters;
  protected String firstKey, secondKey, thirdKey, fourthKey;
  protected JButton firstRunButton, secondRunButton, thirdRunButton, scaleButton, clearButton, resizeButton, openButton, saveButton, fourthRunButton;
  protected CanvasPanel chartPanel;
  protected DataModel dataModel;
  protected UserEventHandler eventHandler;
  protected PaintablePolygon overlay;

  public SyntheticPanel() {
    super(JSplitPane.HORIZONTAL_SPLIT);
    firstKey = strings[19];
    secondKey = strings[42];
    thirdKey = strings[0];
    fourthKey = strings[54];
    dataModel = new DataModel();
    try {
      JTabbedPane pages = new JTabbedPane();
      int stretch = 0;
      LinearLayoutWidget base = LinearLayoutWidget.vert(0, null);
      LinearLayoutWidget panel = base.createVertical(0, strings[4], stretch);
      {
        firstParameters = new ParameterManager(null);
        Parameter_Grid parameters = firstParameters.create_Parameter_Grid(firstKey,
          strings[9]);
        {
          parameters.addRow(strings[24], strings[62], strings[22]);
          parameters.addRow(strings[1], strings[43], strings[44]);
          parameters.addRow(strings[16], strings[48], strings[67]);
          parameters.addRow(strings[30], strings[53], strings[52]);
        }
        panel.addComponent(firstParameters.editor(), 0);
        firstRunButton = panel.createButton(strings[11], this, 0);
      }
      panel = base.createVertical(0, strings[27], stretch);
      {
        secondParameters = new ParameterManager(null);
        Parameter_Grid parameters = secondParameters.create_Parameter_Grid(secondKey,
          strings[56]);
        {
          parameters.addRow(strings[6], strings[6], strings[65]);
          parameters.addRow(strings[55], strings[55], strings[59]);
          parameters.addRow(strings[2], strings[18], "");
          parameters.addRow(strings[14], strings[33], strings[34]);
          parameters.addRow(strings[36], strings[36], strings[35]);
        }
        panel.addComponent(secondParameters.editor(), 0);
        secondRunButton = panel.createButton(strings[51], this, 0);
      }
      panel = base.createVertical(0, strings[66], stretch);
      {
        thirdParameters = new ParameterManager(null);
        Parameter_Grid parameters = thirdParameters.create_Parameter_Grid(thirdKey,
          strings[56]);
        {
          parameters.addRow(strings[57], strings[38], strings[45]);
        }
        panel.addComponent(thirdParameters.editor(), 0);
        thirdRunButton = panel.createButton(strings[64], this, 0);
        scaleButton = panel.createButton(strings[37], this, 0);
      }
      resizeButton = base.createButton(strings[23], this, 0);
      clearButton = base.createButton(strings[60], this, 0);
      base.addStretch(10);
      openButton = base.createButton(strings[29], this, 0);
      saveButton = base.createButton(strings[12], this, 0);
      base.addStretch(10);
      pages.addTab(strings[5], base);

      base = LinearLayoutWidget.vert(0, null);
      panel = base.createVertical(0, strings[40], stretch);
      {
        fourthParameters = new ParameterManager(null);
        Parameter_Grid parameters = fourthParameters.create_Parameter_Grid(fourthKey,
          strings[56]);
        {
          parameters.addRow(strings[32], strings[47], strings[26]);
          parameters.addRow(strings[46], strings[61], strings[50]);
        }
        panel.addComponent(fourthParameters.editor(), 0);
        fourthRunButton = panel.createButton(strings[41], this, 0);
      }
      base.addStretch(10);
      pages.addTab(strings[28], base);

      this.setLeftComponent(pages);

      {
        chartPanel = new CanvasPanel(false);
        this.setRightComponent(chartPanel);
      }

      {
        eventHandler = new UserEventHandler();
        eventHandler.addListener(this);
        eventHandler.polygonMode = true;
      }
      refreshChart();
      setupChart();

      Tools_FontChanger.changeSizeOfFont(SyntheticPanel.this,
        -2, null, true);
    }
    catch (Exception ee) {
      ExceptionMonitor.add(ee);
    }
  }

  public void handleGenericObjectListener(Object invoker,
      Object data) {
    RefractionProject[] array = getHandlers();
    try {
      if (invoker == eventHandler) {
        if (eventHandler.inProgress) {
          return;
        }
        if (!eventHandler.finished) {
          return;
        }
        int count = eventHandler.getPointCount();
        if (eventHandler.getPointCount() < 3) {
          return;
        }
        {
          overlay = new PaintablePolygon();
          overlay.x = new double[count];
          overlay.y = new double[count];
          overlay.fillColor = new Color(100, 100, 100, 100);
          for (int i = 0; i < count; i++) {
            try {
              overlay.x[i] = eventHandler.getX(i);
              overlay.y[i] = eventHandler.getY(i);
              if (array == null) {
                return;
              }
            }
            catch (Exception ee) {
              throw passException(ee);
            }
          }
        }
        refreshChart();
      }
    }
    catch (Exception ee) {
      ExceptionMonitor.add(ee);
    }
  }
  
  protected void setupChart() {
    try {
      PaintCanvas canvas = chartPanel.getCanvas();
      {
        canvas.reset();
      }
      canvas.resetView();
      canvas.addEventHandler(eventHandler);
    }
    catch (Exception ee) {
      ExceptionMonitor.add(ee);
    }
  }

  protected void refreshChart() {
    try {
      PaintCanvas canvas = chartPanel.getCanvas();
      {
        try {
          canvas.clearPaintables();
          {
            int layerZ = -9999;
            canvas.addPaintable(dataModel, layerZ);
            {
              if (overlay != null) {
                canvas.addPaintable(overlay, layerZ);
              }
            }
          }
        }
        catch (Exception ee) {
          throw passException(ee);
        }
        canvas.getRenderMode().setLayerType(RenderMode.LayerType.Inverted);
      }
      canvas.refresh();
    }
    catch (Exception ee) {
      ExceptionMonitor.add(ee);
    }
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    try {
      if (ev.getSource() == openButton) {
        String path = Tools_Chooser.getFileName();
        if (path == null) {
          return;
        }
        dataModel.load(path);
        refreshChart();
      }
      if (ev.getSource() == saveButton) {
        String path = Tools_Chooser.getSaveFileName(strings[8]);
        if (path == null) {
          return;
        }
        dataModel.save(path);
        refreshChart();
      }
      if (ev.getSource() == scaleButton) {
       try {
          if (overlay == null) {
            return;
          }
      } catch (Exception ee) {
        throw passException(ee);
      }
        double scale = thirdParameters.getGridDouble(
          thirdKey, strings[7], 0., 0., 50.);
        dataModel.applyToPolygon(overlay, scale);
        refreshChart();
      }
      if (ev.getSource() == thirdRunButton) {
        double scale = thirdParameters.getGridDouble(
          thirdKey, strings[57], 0., 0., 50.);
        dataModel.applyToAll(scale);
        refreshChart();
      }
      if (ev.getSource() == fourthRunButton) {
        double offset = fourthParameters.getGridDouble(
          fourthKey, strings[13], 2000., 500., 5000.);
        double deviation = fourthParameters.getGridDouble(
          fourthKey, strings[10], 2000., 500., 5000.);
        dataModel.simulate(strings[63], offset, deviation * 0.001, 25.,
          50., 1111);
        refreshChart();
      }
      if (ev.getSource() == resizeButton) {
        try {
            if (overlay == null) {
              return;
            }
        }
        catch (Exception ee) {
          throw passException(ee);
        }
        String string = JOptionPane.showInputDialog(null,
          strings[17], strings[49], JOptionPane.PLAIN_MESSAGE);
        if (string == null) {
          return;
        }
        double scale = Tools_Widget.extractDouble(string, 2000.,
          1000., 6000.);
        dataModel.fillPolygon(overlay, scale);
        refreshChart();
        return;
      }
      if (ev.getSource() == clearButton) {
        overlay = null;
        refreshChart();
        return;
      }
      if (ev.getSource() == secondRunButton) {
        double minimumX = secondParameters.getGridDouble(secondKey,
          strings[21], 0., 0., 20000.);
        double maximumX = secondParameters.getGridDouble(
          secondKey, strings[58], minimumX + 10., minimumX + 5., minimumX + 100000.);
        double height = secondParameters.getGridDouble(secondKey,
          strings[20], 0., 0., 6000.);
        double maximumY = secondParameters.getGridDouble(
          secondKey, strings[25], height + 10., height + 10., 226000.);
        double slope = secondParameters.getGridDouble(secondKey,
          strings[36], 2000., 1000., 6000.);
        dataModel.addBlock(minimumX, maximumX, height, maximumY, slope);
        refreshChart();
      }
      if (ev.getSource() == firstRunButton) {
        double N = firstParameters.getGridDouble(firstKey,
          strings[31], 5000., 1000., 20000.);
        double M = firstParameters.getGridDouble(firstKey,
          strings[39], 3000., 600., 20000.);
        double L = firstParameters.getGridDouble(firstKey,
          strings[3], 1500., 1000., 5000.);
        double U = firstParameters.getGridDouble(firstKey,
          strings[15], 5000., 1000., 5000.);
        dataModel.createModel(N, M, L, U);
        refreshChart();
      }
    }
    catch (Exception ee) {
      ExceptionMonitor.add(ee);
    }
  }

	private static final String[] strings;

	public static void setHandlers(RefractionProject[] handlers) {
		SyntheticPanel.handlers = handlers;
	}

	public static RefractionProject[] getHandlers() {
		return handlers;
	}

	// Decodes the UI text table: chunks of the encoded data, each XOR-ed with a seed and a 7-value mask.
	static {
		String[] decoded = new String[68];
		RefractionProject[] handlers = new RefractionProject[1];
		int index = 0;
		setHandlers(handlers);
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0006';
		int position = -1;
		outer:
		while (true) {
			int seed = 70;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charLength = chars.length;
				int charIndex = 0;
				while (true) {
					if (charLength <= charIndex) {
						String value = new String(chars).intern();
						switch (currentPass) {
						case 0:
							decoded[index++] = value;
							if ((position += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(position);
								break;
							}
							strings = decoded;
							break outer;
						default:
							decoded[index++] = value;
							if ((position += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(position);
								continue outer;
							}
							encoded = "";
							encodedLength = "".length();
							chunkLength = '\f';
							position = -1;
							break;
						}
						seed = 101;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch (charIndex % 7) {
					case 0:
						mask = 111;
						break;
					case 1:
						mask = 3;
						break;
					case 2:
						mask = 62;
						break;
					case 3:
						mask = 64;
						break;
					case 4:
						mask = 4;
						break;
					case 5:
						mask = 18;
						break;
					default:
						mask = 80;
						break;
					}
					chars[charIndex] = (char) (chars[charIndex] ^ (seed ^ mask));
					charIndex++;
				}
			}
		}
	}

	private static Exception passException(Exception exception) {
		return exception;
	}

	private static RefractionProject[] handlers;

}
