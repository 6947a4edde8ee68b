package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class RickerSynthesisWorker extends EnsembleWorker_Base implements ActionListener{

	protected Ensemble ensemble = null;

	protected LinearLayoutWidget editorWidget = null;
	
	protected  JTextField spareField,offsetField, velocityField, maxVelocityField;


	private static final String[] TEXTS;

	// decodes the packed text table
	static {
		String[] decoded = new String[19];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		outer: while (true) {
			int key = 18;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				int currentMode = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int currentKey = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (currentMode) {
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									break;
								}
								TEXTS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength) {
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0002';
								position = -1;
								break;
						}
						key = 114;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
						case 0:
							mask = 22;
							break;
						case 1:
							mask = 123;
							break;
						case 2:
							mask = 72;
							break;
						case 3:
							mask = 127;
							break;
						case 4:
							mask = 41;
							break;
						case 5:
							mask = 13;
							break;
						default:
							mask = 27;
							break;
					}
					chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
					index++;
				}
			}
		}
	}

	public RickerSynthesisWorker() {
		super();
		try{
			title = TEXTS[3];
			description = TEXTS[9];
			category = TEXTS[2];
			active = true;
			modified = false;
			selected = false;
		} catch (Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() { return TEXTS[4]; }

	@Override
	public void actionPerformed(ActionEvent e) {
		// store the field values and broadcast the update
		try{
			applyParameters(true);
		} catch (Exception ee){
			ExceptionMonitor.add(ee);
		}
	}

	@Override
	public void getParametersFromWidget(){
		try{
			applyParameters(false);
		} catch (Exception e){
			ExceptionMonitor.add(e);
		}
	}
	public void applyParameters(boolean doBroadcast){
		try{
			if (editorWidget == null) return;

			ParameterTree tree = windowStatusPanel;
			tree.double_put(TEXTS[11], Tools_Widget.extractDouble(offsetField, 50.0, -9000.0, 9000.0));
			windowStatusPanel.double_put(TEXTS[17], Tools_Widget.extractDouble(velocityField, 2500.0, 600.0, 9000.0));
			windowStatusPanel.double_put(TEXTS[18], Tools_Widget.extractDouble(maxVelocityField, 6000.0, 1000.0, 25000.0));

			// prepare and distribute update-actionEvent
			if (doBroadcast) broadcast(this, TEXTS[13]);

		} catch (Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {return true;}

	@Override
	public JComponent editorWidget() throws Exception{
		try{

			if (editorWidget == null){
				editorWidget = LinearLayoutWidget.vert(3, null);

				// create GUI elements
				// set GUI with parameters

				ParameterTree tree = windowStatusPanel;
				double velocity = tree.double_get(TEXTS[6],2400.0);
				double maxVelocity = windowStatusPanel.double_get(TEXTS[10], 6000.0);
				double offsetOffsetShot = windowStatusPanel.double_get(TEXTS[15], 0.0);
				offsetField = new JTextField(Double.toString(offsetOffsetShot));
				velocityField = new JTextField(Double.toString(velocity));
				maxVelocityField = new JTextField(Double.toString(maxVelocity));
				offsetField.addActionListener(this);
				velocityField.addActionListener(this);
				maxVelocityField.addActionListener(this);
				GridLayoutWidget grd = editorWidget.createGridLayoutWidget(3, TEXTS[8],0); int i=0;
				grd.addSimple(i++, new JLabel(TEXTS[16]), offsetField);
				grd.addSimple(i++, new JLabel(TEXTS[17]), velocityField);
				grd.addSimple(i++, new JLabel(TEXTS[18]), maxVelocityField);

				editorWidget.addStretch(10);
				getParametersFromWidget(); // store widget values in parameters
			}

		} catch (Exception e){
			ExceptionMonitor.add(e);
			throw e;
		}
		return editorWidget;
	}

	protected void work(Ensemble input)throws Exception{
		int guard = SynthesisControl.status();
		try{
			ensemble = input; if (input.traceCount() < 1) return;

			applyParameters(false);
			int FUNG = 1;		// minimum offset
			ParameterTree tree = windowStatusPanel;
			double velocity = tree.double_get(TEXTS[17],2400.0);
			double maxVelocity = windowStatusPanel.double_get(TEXTS[18], 6000.0);
			double offsetOffsetShot = windowStatusPanel.double_get(TEXTS[11], 0.0);
			double constant = Math.sqrt(maxVelocity*maxVelocity - velocity*velocity) / (maxVelocity*velocity);
			int oxIndex = input.dictionary().getEntryIndex(TEXTS[1],TEXTS[11]);
			int oyIndex = input.dictionary().getEntryIndex(TEXTS[14],TEXTS[11]);
			int sIndex = input.dictionary().getEntryIndex(TEXTS[7],TEXTS[5]);
			float sampleInterval = 4.0F;

			int sampleCount = 400;
			float waveletPeak = 0.007f;
			float waveletBase = 0.012f;
			float[] values = new float[sampleCount];
			for (int j=0; j < input.traceCount(); j++){
				EnsembleTrace tr = input.trace(j);
				double ox = tr.header().getDouble(oxIndex);
				double oy = tr.header().getDouble(oyIndex);
				double s = tr.header().getDouble(sIndex);
				double offsetX = Math.max(FUNG,ox-offsetOffsetShot);
				double offsetY = Math.max(FUNG,oy-offsetOffsetShot);
				double nmoX = offsetX*constant;
				double nmoY = offsetY*constant;
				double reflectionDelay = (s/velocity);
				double sDelayOverMaxV = s/maxVelocity;
				double t = sDelayOverMaxV + nmoX + nmoY;
				if (guard != 0) return;

				for (int i=0; i < sampleCount; i++){
					values[i] = 0;
					float t_ts = (float)(Math.abs(reflectionDelay-i * 0.001 * sampleInterval));
					values[i] += 3.0F * (float)(Math.cos(t_ts / waveletPeak) * Math.exp(-t_ts / waveletBase));

					int tFlag = t < reflectionDelay ? -1 : t == reflectionDelay ? 0 : 1;

					// add the second arrival only when it comes before the first one
					if (tFlag < 0) {
						t_ts = (float)(Math.abs(t-i * 0.001 * sampleInterval));
						values[i] += 3.0F * (float)(Math.cos(t_ts / waveletPeak) * Math.exp(-t_ts / waveletBase));
					}
				}
				tr.data().insertArray(values, sampleCount);
				tr.data().setFirstSampleCoord(0.0f);
				tr.data().setSampleInterval(sampleInterval);
			}
		} catch (Exception e){ExceptionMonitor.add(e); display = false; text = e.getMessage();}
	}

	public int outputCount()						{return 1;} // has a single output to pipeline
	public boolean outputValid(int index) throws Exception{try{
		if (index != 0) return false;
		return ensemble != null;
	} catch(Exception e){throw let(e);}}

	public String outputName(int index) throws Exception {
		try{if (index == 0) return TEXTS[0];} catch (Exception e){throw let(e);}
		return TEXTS[12];
	}

	@Override
	public Ensemble output(int index)throws Exception{try{
		if (index == 0) return ensemble; return null;
	} catch(Exception e){throw let(e);}}

	public void reloadEditorWidgetFromParams(){
	}

	private static Exception let(Exception e){
		return e;
	}
}
