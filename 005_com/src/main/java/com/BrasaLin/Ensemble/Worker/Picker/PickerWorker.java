package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePicker;
import com.BrasaLin.Refraction.SceneRenderer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener, ItemListener {

	private static final String[] texts;

	// Decodes the string table.
	static {
		String[] decoded = new String[55];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0007';
		int position = -1;
		outer: while (true) {
			int key = 62;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				int passCopy = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int charIndex = 0;
				while (true) {
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = remaining;
					if (remaining <= charIndex) {
						String result = new String(buffer).intern();
						int countCopy = charCount;
						switch (currentPass) {
							case 0:
								decoded[count++] = result;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									break;
								}
								texts = decoded;
								break outer;
							default:
								decoded[count++] = result;
								if ((position += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\t';
								position = -1;
								break;
						}
						key = 50;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					char[] target = buffer;
					int baseKey = currentKey;
					int targetIndex = charIndex;
					char original = target[targetIndex];
					int mask;
					switch (charIndex % 7) {
						case 0:
							mask = 99;
							break;
						case 1:
							mask = 15;
							break;
						case 2:
							mask = 70;
							break;
						case 3:
							mask = 34;
							break;
						case 4:
							mask = 43;
							break;
						case 5:
							mask = 72;
							break;
						default:
							mask = 62;
							break;
					}
					target[targetIndex] = (char) (original ^ (baseKey ^ mask));
					charIndex++;
				}
			}
		}
	}

	@Override
	public String uniqueID() {
		return texts[5];
	}

	protected Ensemble ensemble = null;

	protected float[] floatBuffer = null;

	protected JTabbedPane tabs;
	protected SliderWidget pointSizeSlider;

	protected JTextField pickNameField;
	protected JButton runButton;

	protected JCheckBox flipCheck;
	protected JCheckBox enableCheck;
	protected JTextField widthField;
	protected JCheckBox limitCheck;
	protected JTextField limitField;

	protected JCheckBox flagCheck;
	protected JTextField minField;
	protected JTextField maxField;

	public boolean flagValue = false;
	public double minValue = 0.0;
	public double maxValue = 0.0;

	public void handleParameterWidgetChanged(Object origin) {
		try {
			saveWidgetValues(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget() {
		try {
			if (tabs == null)
				return;

			saveWidgetValues(false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void reloadEditorWidgetFromParams() {
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		SceneRenderer[] renderers = RendererRegistry.renderers();

		try {
			if (tabs == null) {
				SceneRenderer sr = SceneRenderer.instance();
				boolean isEditor = sr.isEditor();

				tabs = new JTabbedPane();
				    LinearLayoutWidget vlo = LinearLayoutWidget.vert(3, null);
				    tabs.addTab(texts[15], vlo);
				        JLabel titleLabel=new JLabel(texts[44]);
				        titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				        vlo.addComponent(titleLabel, 0);
				        double pointSize=20.0;
				        pointSize=parameters.double_get(texts[33], pointSize);
				        pointSizeSlider=new SliderWidget(this, null, texts[31], 0, pointSize, 0.1, 100.0);
				        pointSizeSlider.setRangeLocked(true);
				        Tools_FontChanger.changeSizeOfFont(pointSizeSlider, -1, null, true);
				        vlo.addComponent(pointSizeSlider, 0);
				        String pickName = texts[0];
				    pickNameField = new JTextField(pickName);
				    pickNameField.addActionListener(this);
				    pickNameField.setEnabled(false);
			        LinearLayoutWidget hlo = vlo.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, texts[1], 0);
			        LinearLayoutWidget hlo2 = hlo.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
	        		hlo2.addComponent(new JLabel(texts[46]), 0);
	        		hlo2.addComponent(pickNameField, 10);
				    String buttonTitle = "";
				    	if (isEditor) {
				    		buttonTitle = texts[50];
				    		if (renderers != null) {
				    			buttonTitle = texts[18];
				    		}
				    	} else {
				    		buttonTitle = texts[18];
				    	}
			    runButton = vlo.createButton(buttonTitle, this, 0);


				if (isEditor) {
					vlo = LinearLayoutWidget.vert(3, null);
					tabs.addTab(texts[30], vlo);

				        enableCheck = new JCheckBox(texts[16]);
				        boolean enabled = parameters.bool_get(texts[8], false);
				        enableCheck.setSelected(enabled);
				        enableCheck.addActionListener(this);

				        double width = 200.0;
				        width = parameters.double_get(texts[28], width);
				    widthField = new JTextField(Double.toString(width));
				    widthField.addActionListener(this);
		        	hlo = vlo.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, texts[26], 0);
		    		hlo.addComponent(new JLabel(texts[13]), 0);
		    		hlo.addComponent(widthField, 10);
		    		hlo.addComponent(enableCheck, 0);
			        limitCheck = new JCheckBox(texts[11]);
			        limitCheck.addActionListener(this);
			        boolean limited = parameters.bool_get(texts[38], false);
			        limitCheck.setSelected(limited);
		            limitField = new JTextField();
		            limitField.addActionListener(this);
		            limitField.setText(texts[36]);
		        	if (parameters.double_exists(texts[25])) {
		        		double dist=parameters.double_get(texts[25], 100.0);
		        		limitField.setText(Double.toString(dist));
		        	}
	                hlo=vlo.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, texts[51], 0);
	        		hlo.addComponent(limitCheck, 0);
	        		hlo.addComponent(limitField, 10);
	        		limitField.setEditable(limitCheck.isSelected());
	        		limitField.setEnabled(limitCheck.isSelected());
		            hlo = vlo.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, texts[20], 0);
		        flipCheck = new JCheckBox(texts[40]);
		        boolean flipState = parameters.bool_get(texts[39], false);
		        	flipCheck.setSelected(flipState);
		        flipCheck.addActionListener(this);
		        hlo.addComponent(flipCheck, 0);
		            	hlo.addComponent(new JLabel(texts[23]), 0);
		            }

			{	vlo = LinearLayoutWidget.vert(3, null);
				tabs.addTab(texts[42], vlo);

					GridLayoutWidget flagGrid = vlo.createGridLayoutWidget(0, texts[21], 0);
					int row = 0;
	    		flagCheck = new JCheckBox(texts[4]);
	    		flagCheck.setSelected(parameters.bool_get(texts[9], false));
	    		flagGrid.addComponent(flagCheck, row, 1, 1.0, 10.0);
	    		row++;
		    	minField = new JTextField(parameters.string_get(texts[41], ""));
		    	maxField = new JTextField(parameters.string_get(texts[14], texts[52]));
	            flagGrid.addSimple(row++, new JLabel(texts[34]), minField);
	            flagGrid.addSimple(row++, new JLabel(texts[22]), maxField);
	                vlo.addStretch(10);

	            Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
			}
			}

			return tabs;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void markDirty() {
		try {
			parameters.bool_put(texts[47], true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void saveWidgetValues(boolean executeWork) {
		try {
		if (tabs == null)
			return;

		try {
			parameters.double_put(texts[33], pointSizeSlider.getDoubleValue());

		if (flipCheck != null) {
			parameters.bool_put(texts[39], flipCheck.isSelected());
		}
		} catch (Exception ex) {
			throw wrapException(ex);
		}
			try {
				if (enableCheck != null) {
					parameters.bool_put(texts[8], enableCheck.isSelected());
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (widthField != null) {
					parameters.double_put(texts[28], Tools_Widget.extractDouble(widthField, 200.0, 1.0, 1000.0));
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
				if (limitCheck != null) {
					parameters.bool_put(texts[38], limitCheck.isSelected());
					parameters.double_put(texts[25], Tools_Widget.extractDouble(limitField, 100.0, 0.0, (double)200000.0));
					limitField.setEditable(limitCheck.isSelected());
					limitField.setEnabled(limitCheck.isSelected());
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}
			try {
					parameters.bool_put(texts[6], flagCheck.isSelected());
					parameters.double_put(texts[7], Tools_Widget.extractDouble(minField, (double)0.0, (double)0.0, (double)1000000.0));
					parameters.double_put(texts[45], Tools_Widget.extractDouble(maxField, (double)0.0, (double)0.0, (double)1000000.0));

					flagValue = parameters.bool_get(texts[9], false);
					minValue = parameters.double_get(texts[41], (double)0.0);
					maxValue = parameters.double_get(texts[14], (double)1000000.0);

					if (executeWork)
						broadcast(this, texts[37]);
			} catch (Exception ex) {
				throw wrapException(ex);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String getColumnName() {
		try {
			String columnName = texts[24];
			return columnName;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return "";
		}
	}

	@Override
	public void itemStateChanged (ItemEvent ae) {
		try {
			saveWidgetValues(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed (ActionEvent ae) {
		try {
			if (runButton == ae.getSource()) {
				broadcast(this, texts[10]);
			} else {
				saveWidgetValues(true);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public PickerWorker() {
		try {
			available = true;
			title = texts[17];
			category = texts[12];
			description = texts[43];
			adjustable = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected String label = texts[54];

	protected void work(Ensemble ensemble) throws Exception {
		try {
		SceneRenderer sr = SceneRenderer.instance();
		boolean isEditor = sr.isEditor();

		this.ensemble = ensemble;

			boolean normalize = parameters.bool_get(texts[32], false);
			double pointSize = 20.0;
				pointSize = parameters.double_get(texts[53], pointSize);
				if (pointSize < 0.1)
					pointSize = 0.1;
				if (pointSize > 100.0)
					pointSize = 100.0;
			String outputName = texts[0];

			boolean color = parameters.bool_get(texts[27], false);
			boolean logarithmic = parameters.bool_get(texts[49], false);
			double maxValue = parameters.double_get(texts[35], 200.0);
		// Scale the 0..100 slider value to a fraction.
		pointSize *= 0.01f;
		float pointSizeF = (float)pointSize;

			try {
				EnsemblePicker.pick
					(ensemble, outputName, pointSizeF, logarithmic, 0.0f, (float)maxValue);
				if (logarithmic)
					EnsemblePicker.refinePick
						(ensemble, outputName, (float)maxValue);
			} catch (Exception ex) {
				throw wrapException(ex);
			}

			boolean useFlag = parameters.bool_get(texts[29], false);
		    	if (useFlag) {
		    		double maxMeters = parameters.double_get(texts[48], (double)100.0);
		    		EnsemblePicker.limitPick
		    			(ensemble, outputName,
		    			 0.0f, (float)maxMeters
		    			);
		    	}

			try{
				ensemble.pickPlotData().addRequiredPick(outputName);
				if (isEditor == false) {
						ensemble.pickPlotData().add(outputName,
							Color.red, 9,
							Java2D_PointSymbol.FilledOval
							);
				}
			} catch (Exception ex) {
				throw wrapException(ex);
			}

		completed = true;

		resultName = outputName;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			succeeded = false;

			statusMessage = ex.getMessage();
		}}

	public int outputCount() {return 1;}
	public boolean outputValid(int outputIndex) throws Exception {try {
		if (outputIndex != 0)
			return false;
		return ensemble != null;
	} catch (Exception ex) {throw wrapException(ex);}}
	public String outputName(int outputIndex) throws Exception {try {
		if (outputIndex == 0)
			return texts[19];
	} catch (Exception ex) {throw wrapException(ex);}
		return texts[3];
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception {try {
		if (outputIndex == 0)
			return ensemble;
		return null;
	} catch (Exception ex) {throw wrapException(ex);}}

	private static Exception wrapException(Exception ex) {
			return ex;
	}
}
