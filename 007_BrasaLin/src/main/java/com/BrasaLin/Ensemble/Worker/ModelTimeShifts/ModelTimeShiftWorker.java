package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.Eikonal2D.EikonalSolver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ModelTimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, 
		GenericObjectListener.Listener, Messenger.Listener {
	protected Ensemble currentEnsemble = null;
	protected float[] timeShifts = null;
	protected LinearLayoutWidget editorPanel;
	protected ComboStringListWrapper directoryCombo;
	protected JButton applyButton;
	
	protected EikonalSolver solver;
	protected boolean refreshing = true;
	protected int shotIndex = -9999;
	
	private static final String[] s;
	
	// decodes the string table, read in two parts with different salts
	static {
		String[] decoded = new String[27];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		int salt = 65;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 62;
						break;
					case 1:
						mask = 11;
						break;
					case 2:
						mask = 53;
						break;
					case 3:
						mask = 113;
						break;
					case 4:
						mask = 78;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 67;
						break;
				}
				chars[index] = (char) (chars[index] ^ (salt ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = "".length();
			chunkLength = '\u0002';
			position = -1;
			salt = 63;
		}
		s = decoded;
	}
	
	public ModelTimeShiftWorker() {
		try {
			enabled = true;
			displayName = s[25];
			groupName = s[26];
			description = s[23];
			listed = true;
			persistent = true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.SoldeBex.Shared.GenericObjectListener.Listener#handleGenericObjectListener(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object caller) {
		try {
			if (sender != directoryCombo) {
				return;
			}
			if (refreshing) {
				return;
			}
			
			String currentName = directoryCombo.getSelectedString();
			parameters.string_put(s[11], currentName);
			
			loadSolver();
			broadcast(this, s[22]);
			
		}
		catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return s[15];
	}

	@Override
	public void handleMessenger(Messenger.Message msg, Object sender, Object caller) {
	}
	
	/**
	 * Cause the first combo box to rebuild its list of directories.
	 */
	protected void refreshDirectories() {
		try {
			this.refreshing = true;
			String dir = RefractionProject.instance().directory(s[10]);
			ArrayList<String> directories = Tools_FileSystem.subdirectories(dir, false);
			this.directoryCombo.setStringArray(directories);
			
			String targetName = parameters.string_get(s[11], "");
			if (targetName.length() > 1) {
				this.directoryCombo.setPreferredSelected(targetName);
			}
			
			if ((directoryCombo.getItemCount() >= 1) && (this.solver == null)) {
				String currentName = directoryCombo.getSelectedString();
				parameters.string_put(s[11], currentName);
				
				loadSolver();
				broadcast(this, s[13]);
			}
			this.refreshing = false;
		}
		catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Load the solver based on what is in the parameters.
	 */
	protected void loadSolver() {
		try {
			this.solver = null;
			this.shotIndex = -9999;
			
			String v = parameters.string_get(s[3], "");
			if (v.length() < 1) {
				return;
			}
			this.solver = new EikonalSolver(v);
			if (this.solver.isLoaded() == false) {
				this.solver = null;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			this.refreshDirectories();
		}
		catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	/* (non-Javadoc)
	 * @see com.SoldeBex.Windows.Parameter.IParameterWidgetListener#handleParameterWidgetChanged(java.lang.Object)
	 */
	@Override
	public void handleParameterWidgetChanged(Object source) {
	}
	
	/* (non-Javadoc)
	 * @see com.SoldeBex.Windows.Parameter.IParameterWidgetListener#reloadEditorWidgetFromParams()
	 */
	@Override
	public void reloadEditorWidgetFromParams() {
	}
	
	/* (non-Javadoc)
	 * @see com.SoldeBex.Windows.Parameter.IParameterWidgetListener#getParametersFromWidget()
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if (this.editorPanel == null) {
				return;
			}
			if (this.directoryCombo.getItemCount() < 1) {
				return;
			}
			String value = this.directoryCombo.getSelectedString();
			this.parameters.string_put(s[11], value);
		}
		catch (final Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (this.editorPanel == null) {
				this.editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				this.directoryCombo = new ComboStringListWrapper();
				this.directoryCombo.listener().addListener(this);
				
				JLabel label = new JLabel(s[5]);
				this.editorPanel.addComponent(label, 0);
				editorPanel.createGapLabel(15);
				
				this.editorPanel.addComponent(directoryCombo, 0);
				
				this.applyButton = this.editorPanel.createButton(s[4], this, 0);
				this.editorPanel.addStretch(10);
				
				this.refreshDirectories();
				this.loadSolver();
				
				Messenger.singleton().addListener(this);
			}
			return this.editorPanel;
		}
		catch (final Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	@Override
	protected void work(Ensemble inputEnsemble) throws Exception {
		try {
			this.currentEnsemble = inputEnsemble;
			
			//if there are no traces, don't change anything
			if (currentEnsemble.traceCount() < 1) {
				return;
			}
			
			//if there is no model, don't change anything
			if (!RefractionProject.instance().hasModel()) {
				return;
			}
			
			//if there is no solver then don't change anything
			if (null == this.solver) {
				this.loadSolver();
			}
			if (null == this.solver) {
				this.errorMessage = s[24];
				this.success = false;
				return;
			}
			
			//if we don't have valid shot, then don't change anything
			int shotIndex = Tools_Ensemble.isShotEnsemble(inputEnsemble);
			if (shotIndex < 0) {
				this.errorMessage = s[14];
				this.success = false;
				return;
			}

			//find the input trace header words
			int shotXIndex = this.currentEnsemble.dictionary().getEntryIndex(s[21], s[19]);
			int shotYIndex = this.currentEnsemble.dictionary().getEntryIndex(s[2], s[20]);
			int shotZIndex = this.currentEnsemble.dictionary().getEntryIndex(s[2], s[12]);
			int shotRIndex = -9999;
			if (this.currentEnsemble.dictionary().containsEntry(s[2], s[8])) {
				shotRIndex = this.currentEnsemble.dictionary().getEntryIndex(s[2], s[17]);
			}
			int receiverXIndex = this.currentEnsemble.dictionary().getEntryIndex(s[16], s[0]);
			int receiverYIndex = this.currentEnsemble.dictionary().getEntryIndex(s[1], s[18]);
			int receiverZIndex = this.currentEnsemble.dictionary().getEntryIndex(s[1], s[9]);

			double shotX = this.currentEnsemble.trace(0).header().getDouble(shotXIndex);
			double shotY = this.currentEnsemble.trace(0).header().getDouble(shotYIndex);
			double shotZ = this.currentEnsemble.trace(0).header().getDouble(shotZIndex);
			double shotR = 0.0;
			if (shotRIndex >= 0) {
				shotR = this.currentEnsemble.trace(0).header().getDouble(shotRIndex);
			}
			double maxOffset = Tools_Ensemble.maximumOffset(this.currentEnsemble);
			try {
				this.solver.setSource(-9999, shotX, shotY, shotZ, shotR, maxOffset);
				if (shotIndex != this.shotIndex) {
					this.shotIndex = shotIndex;
				}
			}
			catch (Exception e) {
				throw e;
			}
			
			for (int traceIndex = 0; traceIndex < this.currentEnsemble.traceCount(); ++traceIndex) {
				EnsembleTrace trace = this.currentEnsemble.trace(traceIndex);
				
				double receiverX = trace.header().getDouble(receiverXIndex);
				double receiverY = trace.header().getDouble(receiverYIndex);
				double receiverZ = trace.header().getDouble(receiverZIndex);
				
				float value = this.solver.travelTime(-9999, receiverX, receiverY, receiverZ);

				if (value < 20000.0f) {
					trace.data().addShiftToFirstSampleCoord(-value);
				}
			}
		}
		catch (final Exception e) {
			ExceptionMonitor.add(e);
			this.success = false;
			this.errorMessage = e.getMessage();
		}
	}
	
	@Override
	public int outputCount() {
		return 1;
	}
	
	/* (non-Javadoc)
	 * @see com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base#outputName(int)
	 */
	@Override
	public String outputName(int index) throws Exception {
		if (index == 0) {
			return s[7];
		}
		return s[6];
	}
	
	/* (non-Javadoc)
	 * @see com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base#outputValid(int)
	 */
	@Override
	public boolean outputValid(int index) throws Exception {
		if (index != 0) {
			return false;
		}
		if (this.currentEnsemble == null) {
			return false;
		}
		else {
			return true;
		}
	}
	
	@Override
	public Ensemble output(int index) throws Exception {
		if (index == 0) {
			return this.currentEnsemble;
		}
		return null;
	}
	
}
