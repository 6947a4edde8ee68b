package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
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
import com.BrasaLin.Refraction.Eikonal2D.Eikonal2DModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EikonalTimeShiftWorker
	extends EnsembleWorker_Base
	implements IParameterWidgetListener, ActionListener,
			   GenericObjectListener.Listener, Messenger.Listener
{
	protected Ensemble ensemble = null;
	protected LinearLayoutWidget widget;
	protected ComboStringListWrapper directoryList;
	protected JButton runButton;
    protected Eikonal2DModel eikonalModel;
    protected boolean refreshing = true;
    protected float[] travelTimes = null;
    protected int lastShotIndex = -9999;
//--------------------------------------------------------------------------------------
	public EikonalTimeShiftWorker()
	{
	    try
		{
		    acceptsEnsemble = true;
			inputType =       s(8);
			category =        s(15);
			launch = 		  s(26);
			hasEditor =       true;
			autoRun = 		  true;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}


    @Override
    public void handleGenericObjectListener(Object sender, Object object)
    {
        try
        {
            if (sender != directoryList)
                return;
            if (refreshing)
                return;
            String directory = directoryList.getSelectedString();
            parameters.string_put(s(16), directory);
            loadModel();
            broadcast(this, s(25));
        }
        catch (Exception e) {ExceptionMonitor.add(e);}
    }
//--------------------------------------------------------------------------------------
    @Override
    public String uniqueID() { return s(21); }
//--------------------------------------------------------------------------------------
    protected void refreshDirectories()
    {
        try
        {
            refreshing = true;
            RefractionProject refraction = RefractionProject.getInstance();
            String path = refraction.getPath(s(3));
            ArrayList<String> list = Tools_FileSystem.subdirectories(path, false);
            directoryList.setStringArray(list);

            String directory = parameters.string_get(s(16), "");
            if (directory.length() > 1)
                directoryList.setPreferredSelected(directory);
            if (directoryList.getItemCount() >= 1 && eikonalModel == null)
            {
                directory = directoryList.getSelectedString();
                parameters.string_put(s(16), directory);
                loadModel();
                broadcast(this, s(22));
            } // if

            refreshing = false;
        }
        catch (Exception e) {ExceptionMonitor.add(e);}
    }
//--------------------------------------------------------------------------------------
    protected void loadModel()
    {
        try
        {
            eikonalModel = null;
            lastShotIndex = -9999;
            String directory = parameters.string_get(s(13), "");
            if (directory.length() < 1)
                return;
            eikonalModel = new Eikonal2DModel(directory);
            if (!eikonalModel.open())
                eikonalModel = null;
        }
        catch (Exception e) {ExceptionMonitor.add(e);}
	}
//--------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e)
	{
        try
        {
        	refreshDirectories();
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
//--------------------------------------------------------------------------------------
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
	}
//--------------------------------------------------------------------------------------
	@Override
	public void reloadEditorWidgetFromParams() { }
//--------------------------------------------------------------------------------------
	@Override
	public void getParametersFromWidget()
	{
	    try
		{
		    if (widget == null)
		        return;
			if (directoryList.getItemCount() < 1)
			    return;
            String directory = directoryList.getSelectedString();
            parameters.string_put(s(16), directory);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}
//--------------------------------------------------------------------------------------
	@Override
	public boolean hasEditorWidget() { return true; }
//--------------------------------------------------------------------------------------
	@Override
	public JComponent editorWidget() throws Exception
	{
	    try
		{
		    if (widget == null)
			{
				widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                directoryList = new ComboStringListWrapper();
                directoryList.listener().addListener(this);

                JLabel label = new JLabel(s(24));
                widget.addComponent(label, 0);
                widget.createGapLabel(15);
                widget.addComponent(directoryList, 0);

                runButton = widget.createButton(s(12), this, 0);
				widget.addStretch(10);

	            refreshDirectories();
	            loadModel();

                Messenger.singleton().addListener(this);
			} // if
		    return widget;
		}
		catch (Exception e) {ExceptionMonitor.add(e); throw e;}
	}
//--------------------------------------------------------------------------------------
	@Override
	protected void work(Ensemble input) throws Exception
	{
	    RefractionProject[] items = RefractionCache.get();
	    try
	    {
            ensemble = input;

            // Make sure there is an input.
            if (ensemble.traceCount() < 1)
                return;

            // Do we have a valid RefractionProject object?
            RefractionProject refraction = RefractionProject.getInstance();
            if (!refraction.isReady())
                return;

            // Make sure there is an eikonal model.
            if (eikonalModel == null)
                loadModel();
            if (eikonalModel == null)
            {
                statusMessage = s(19);
                succeeded = false;
                return;
            } // if

            // Is this a shot ensemble?
            int shotIndex = Tools_Ensemble.isShotEnsemble(input);
            if (shotIndex < 0)
            {
                statusMessage = s(4);
                succeeded = false;
                return;
            } // if

            // Get x-y-z coordinates for the shot and recievers.
            EnsembleHeaderDictionary dictionary = ensemble.dictionary();
            int sxhi = dictionary.getEntryIndex(s(23), s(0));
            int syhi = ensemble.dictionary().getEntryIndex(s(2), s(20));
            int szhi = ensemble.dictionary().getEntryIndex(s(2), s(1));

            int gehi = -9999;
            if (ensemble.dictionary().containsEntry(s(2), s(18)))
                gehi = ensemble.dictionary().getEntryIndex(s(2), s(9));
            int gxhi = ensemble.dictionary().getEntryIndex(s(6), s(10));
            int gyhi = ensemble.dictionary().getEntryIndex(s(14), s(11));
            int gzhi = ensemble.dictionary().getEntryIndex(s(14), s(17));

            // Get coordinate information for this shot.
            double sx = ensemble.trace(0).header().getDouble(sxhi);
            double sy = ensemble.trace(0).header().getDouble(syhi);
            double sz = ensemble.trace(0).header().getDouble(szhi);
            double se = 0.;
            if (gehi >= 0)
                se = ensemble.trace(0).header().getDouble(gehi);
            double maxOffset = Tools_Ensemble.maximumOffset(ensemble);

            // Setup this ensemble for the Eikonal Model.
            try
            {
                eikonalModel.setup(-9999, sx, sy, sz, se, maxOffset);
                if (shotIndex != lastShotIndex)
                {
                    lastShotIndex = shotIndex;
                } // if
            }
            catch (Exception e) { throw e; }

            // Now go through the receivers and adjust the time shifts.
            for (int icount = 0; icount < ensemble.traceCount(); icount++)
            {
                EnsembleTrace trace = ensemble.trace(icount);
                double gx = trace.header().getDouble(gxhi);
                double gy = trace.header().getDouble(gyhi);
                double gz = trace.header().getDouble(gzhi);
                float time = eikonalModel.travelTime(-9999, gx, gy, gz);
                if (items != null)
                    break;
                try
                {
                    if (time < 20000.)
                        trace.data().addShiftToFirstSampleCoord(-time);
                }
                catch (Exception e) {throw e;}
            } // for icount
	    } // try
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			succeeded = false;
			statusMessage = e.getMessage();
		}
        try
        {
            if (RefractionProject.cache() == null)
                RefractionCache.set(new RefractionProject[4]);
        }
        catch (Exception e) { throw e; }
	}
//--------------------------------------------------------------------------------------
	@Override
	public int outputCount() { return 1; }
//--------------------------------------------------------------------------------------
	@Override
	public boolean outputValid(int index) throws Exception
	{
	    try
		{
			if (index != 0)
				return false;
			return (ensemble != null);
		}
		catch (Exception e) {throw e;}
	}
//--------------------------------------------------------------------------------------
	@Override
	public String outputName(int index) throws Exception
	{
	    try
		{
			if (index == 0)
				return s(7);
		}
		catch (Exception e) {throw e;}
		return s(5);
	}
//--------------------------------------------------------------------------------------
	@Override
	public Ensemble output(int index) throws Exception
	{
	    try
		{
			if (index == 0)
				return ensemble;
			return null;
		}
		catch (Exception e) {throw e;}
	}
//--------------------------------------------------------------------------------------
	// Messenger.Listener
//--------------------------------------------------------------------------------------
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object object)
    {
    }
//--------------------------------------------------------------------------------------
    static private final String[] strings = decodeStrings();

    // Unpacks the two encoded string tables; each segment is preceded by its length.
    private static String[] decodeStrings()
    {
        String[] result = new String[27];
        int count = 0;
        count = decodePacked(result, count, "", '\u0007', 78);
        decodePacked(result, count, "", '\b', 83);
        return result;
    }

    private static int decodePacked(String[] result, int count, String packed, char firstLength, int key)
    {
        int length = packed.length();
        int segmentLength = firstLength;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int mask;
                switch (j % 7)
                {
                    case 0:
                        mask = 95;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    case 4:
                        mask = 78;
                        break;
                    case 5:
                        mask = 43;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            result[count++] = new String(chars).intern();
            position += segmentLength;
            if (position >= length)
                return count;
            segmentLength = packed.charAt(position);
        }
    }

    private static String s(int index) { return(strings[index]); }
//--------------------------------------------------------------------------------------
}
