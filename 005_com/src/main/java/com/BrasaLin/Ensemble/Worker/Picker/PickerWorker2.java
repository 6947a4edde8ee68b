/*
 * Provides a pipeline worker that computes picks on an ensemble from two chosen names and a size,
 * plus a tabbed Swing editor for its parameters. editorWidget builds the editor once and caches it
 * in tabs; before that, the methods that read widgets return without touching params. Listener
 * callbacks send widget changes into applyWidgetValues, which copies widget state into the
 * inherited params store and may broadcast a message. work later reads params, clamps the size,
 * runs EnsembleBuilder.computePicks and keeps the ensemble as the single output.
 */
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
import com.BrasaLin.Ensemble.EnsembleBuilder;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
    /**
     * Last ensemble handed to work; output(0) returns it, and outputValid(0) is true only once it
     * is set.
     */
    protected Ensemble ensemble                          = null;
    protected float[]  values                            = null;

    protected JTabbedPane    tabs            = null;
    protected SliderWidget sizeSlider     = null;
    protected JTextField   labelField     = null;
    protected JComboBox<String>   primaryCombo   = null;
    protected JComboBox<String>   secondaryCombo = null;
    protected JButton      actionButton    = null;
    protected JCheckBox  enableCheckBox  = null;
    protected JTextField   minField       = null;
    protected JTextField   maxField       = null;

    /**
     * Public copies refreshed from params at the end of every applyWidgetValues call; they keep
     * these defaults until the editor has been built and applied once.
     */
    public boolean enabled  = false;
    public double minValue = 0;
    public double maxValue = 0;

    protected String description = strings[34];

	/**
	 * Sets inherited display fields; any failure is recorded with ExceptionMonitor instead of
	 * being thrown, so construction always completes.
	 */
	public PickerWorker2()
	{
		try
		{ visible = true;
		  title       = strings[11];
		  type        = strings[37];
		  icon        = strings[31];
		  active = true;
		}
		 
		catch (Exception e)
		{
            ExceptionMonitor.add(e);
		}
	}

	public String uniqueID()
	{ return strings[28]; }

	public void handleParameterWidgetChanged(Object sender)
	{
		 
		try
		{ applyWidgetValues(true);
		}
		 
		catch (Exception e)
		{
            ExceptionMonitor.add(e);
		}
	}

	public void getParametersFromWidget()
	{
		 
		// Without a built editor there are no widgets to read, so params stay as they are; when
		// widgets exist, values are stored with notify false, so nothing is broadcast.
		try
		{ if (tabs == null) return;
		  applyWidgetValues(false);
		}
		 
		catch (Exception e)
		{
            ExceptionMonitor.add(e);
		}
	}

	public boolean hasEditorWidget()
	{ return true; }

	public JComponent editorWidget() throws Exception
	{ 
 

        // Sessions are fetched before the cache check but used only to choose the button title
        // below.
        RefractionContext[] sessions = RefractionPickerWorker.getSessions();
        
		try
		{ if (tabs != null) return tabs;

		  RefractionContext context = RefractionContext.getCurrent();
		  boolean is2D = context.is2D();

		  tabs = new JTabbedPane();
		  LinearLayoutWidget cf = LinearLayoutWidget.vert(3, null);
		  tabs.addTab(strings[42], cf);

		  String label = strings[30];
		  JLabel mlabel = new JLabel(label);
		  mlabel.setBorder(BorderFactory.createRaisedBevelBorder());
		  cf.addComponent(mlabel, 0);

		  // Slider starts from the stored size, or 20.0 when none is stored, within a locked 0.1
		  // to 100.0 range.
		  double sv = params.double_get(strings[19], 20.0);
		  sizeSlider = new SliderWidget(this, null, strings[3], 0, sv,  0.1, 100.0);
		  sizeSlider.setRangeLocked(true);
		  Tools_FontChanger.changeSizeOfFont(sizeSlider, -1, null, true);
		  cf.addComponent(sizeSlider, 0);

		  primaryCombo   = new JComboBox<>();
		  secondaryCombo = new JComboBox<>();

		  primaryCombo.addItem(strings[47]);
		  primaryCombo.addItem(strings[43]);
		  primaryCombo.addItem(strings[12]);
		  primaryCombo.addItem(strings[33]);
		  primaryCombo.addItem(strings[20]);
		  primaryCombo.addItem(strings[45]);

		  secondaryCombo.addItem(strings[47]);
		  secondaryCombo.addItem(strings[43]);
		  secondaryCombo.addItem(strings[9]);
		  secondaryCombo.addItem(strings[17]);
		  secondaryCombo.addItem(strings[26]);
		  secondaryCombo.addItem(strings[6]);

		  // For a non-editable JComboBox, setSelectedItem with a value that is not in the list
		  // leaves the current selection unchanged, so an unknown stored name falls back to the
		  // first item.
		  String item1 = params.string_get(strings[29], strings[9]);
		  String item2 = params.string_get(strings[27], strings[47]);
		  primaryCombo.setSelectedItem(item1);
		  secondaryCombo.setSelectedItem(item2);

		  // Listeners are attached only after the initial selection, so setting the stored
		  // defaults does not fire actionPerformed and a broadcast.
		  primaryCombo.addActionListener(this);
		  secondaryCombo.addActionListener(this);

		  LinearLayoutWidget ly = cf.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[25], 0);

		  LinearLayoutWidget hb = ly.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
		  hb.addComponent(new JLabel(strings[16]), 0);
		  hb.addComponent(primaryCombo, 10);

		  hb = ly.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
		  hb.addComponent(new JLabel(strings[15]), 0);
		  hb.addComponent(secondaryCombo, 10);

          // In 2D the title depends on whether any sessions exist; non-null sessions give the same
          // title as the non-2D case.
          String title = "";
          if (is2D)
          { title = strings[13];
            if (sessions != null) title = strings[18];
          }
          else
          { title = strings[18];
          }
		  // The button reports to actionPerformed, which broadcasts a separate message for it
		  // instead of storing widget values.
		  actionButton = cf.createButton(title, this, 0);

		  // Second tab holds the enable checkbox and the two text fields in a grid, one row each,
		  // with y counting rows.
		  cf = LinearLayoutWidget.vert(3, null);
		  tabs.addTab(strings[0], cf);
		  GridLayoutWidget grid = cf.createGridLayoutWidget(0, strings[2], 0);
		  int y = 0;

		  enableCheckBox = new JCheckBox(strings[23]);
		  enableCheckBox.setSelected(params.bool_get(strings[48], false));
		  grid.addComponent(enableCheckBox,y, 1, 1.0, 10.0);
		  y++;

		  minField = new JTextField(params.string_get(strings[8], ""));
		  maxField = new JTextField(params.string_get(strings[22], strings[44]));
		  grid.addSimple(y++, new JLabel(strings[10]), minField);
		  grid.addSimple(y++, new JLabel(strings[38]), maxField);

		  cf.addStretch(10);
		  Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
		}
		 
		catch (Exception e)
		{
            ExceptionMonitor.add(e);
			// The failure is recorded and then rethrown, so the caller of editorWidget still sees
			// the exception.
			throw e;
		}
		return tabs;
	}

	public void reloadEditorWidgetFromParams()
	{}

	/**
	 * Always writes true, whatever the widgets show.
	 */
	public void saveEnabledFlag()
	{
		 
		try
		{ params.bool_put(strings[35], true);
		}
		 
		catch (Exception e)
		{
            ExceptionMonitor.add(e);
		}
	}

	protected void applyWidgetValues(boolean notify)
	{
		 
		try
		{ if (tabs == null) return;

		  params.double_put(strings[36], sizeSlider.getDoubleValue());
		  params.string_put(strings[40], primaryCombo.getSelectedItem().toString());
		  params.string_put(strings[27], secondaryCombo.getSelectedItem().toString());

		  params.bool_put(strings[7], enableCheckBox.isSelected());
		  params.double_put(strings[5], Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0));
		  params.double_put(strings[4], Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0));

		  // Values are read back from params after the writes; absent keys give false, 0.0 and
		  // 1000000.0.
		  enabled  = params.bool_get(strings[48], false);
		  minValue = params.double_get(strings[8], 0.0);
		  maxValue = params.double_get(strings[22], 1000000.0);

		  // Only listener callbacks pass true; getParametersFromWidget stores silently.
		  if (notify) broadcast(this, strings[46]);
		}
		 
		catch (Exception e)
		{
            ExceptionMonitor.add(e);
		}
	}

	public String getColumnName()
	{
		try
		{ return params.string_get(strings[1], strings[32]);
		}
		 
		catch (Exception e)
		{
            ExceptionMonitor.add(e);
			// An empty string is returned when reading params fails.
			return "";
		}
	}

	public void itemStateChanged(ItemEvent e)
	{ 
		try
		{ applyWidgetValues(true);
		}
		 
		catch (Exception ee)
		{
            ExceptionMonitor.add(ee);
		}
	}

	public void actionPerformed(ActionEvent e)
	{ 
		try
		{ if (actionButton == e.getSource())
		  { broadcast(this, strings[21]);
		    return;
		  }
		  applyWidgetValues(true);
		}
		 
		catch (Exception ee)
		{
            ExceptionMonitor.add(ee);
		}
	}

	protected void work(Ensemble output) throws Exception
	{ 
		try
		{ RefractionContext context = RefractionContext.getCurrent();
		  boolean is2D = context.is2D();

		  // Stored before picking, so output(0) returns this ensemble and outputValid(0) is true
		  // even if computePicks then fails.
		  ensemble = output;

		  // Size is clamped to 0.1..100 and then scaled by 0.01: a stored 250 becomes 100 and then
		  // 1.0, 0 becomes 0.1 and then 0.001, and the default 20 gives 0.2.
		  double size = params.double_get(strings[19], 20.0);
		  size = Math.max(size,0.1);
		  size = Math.min(size, 100.0);

		  String item1 = params.string_get(strings[29], strings[24]);
		  String item2 = params.string_get(strings[27], strings[47]);
		  params.bool_get(strings[41], false);

		  size *= 0.01f;
		  try
		  { EnsembleBuilder.computePicks(output, item1, item2, (float)size);
		    // The second name is registered as a required pick; outside 2D it is also plotted as a
		    // red filled oval of size 9.
		    output.pickPlotData().addRequiredPick(item2);
		    if (!is2D) output.pickPlotData().add(item2, Color.red, 9, Java2D_PointSymbol.FilledOval);
		  }
		  catch (Exception e)
		  { throw e; }
		  // Reached only when picking succeeded, so hasOutput and outputPickName describe a
		  // completed run.
		  hasOutput = true;
          outputPickName = item2;
		}
		 
		catch (Exception e)
		{   ExceptionMonitor.add(e);
			// Errors are not rethrown; the inherited success flag and message carry the failure to
			// the caller.
			success = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount()
	{ return 1; }

	public boolean outputValid(int index) throws Exception
	{ 
		try
		{ if (index != 0) return false;
		  return ensemble != null;
		}
		 
		catch (Exception e)
		{
			throw e;
		}
	}

	public String outputName(int index) throws Exception
	{ 
		try
		{ if (index == 0) return strings[14];
		  return strings[39];
		}
		 
		catch (Exception e)
		{
			throw e;
		}
	}

	public Ensemble output(int index) throws Exception
	{ 
		try
		{ if (index == 0) return ensemble;
		  return null;
		}
		 
		catch (Exception e)
		{
			throw e;
		}
	}

/**
 * Filled once by the static initializer below; every strings[...] index in this class reads from
 * it.
 */
private static final String[] strings;
// Decodes the string table: each chunk is XOR-ed with a per-position mask and a per-stage key
static
{
// Holds 49 entries; the first chunk is 6 characters long, and the length of each following chunk
// is the character right after it, until the input ends.
String[] decoded = new String[49];
int decodedIndex = 0;
String current = "";
int currentLength = "".length();
int end = 6;
int i = -1;
label:
while (true) {
    int keyBase = 5;
    i++;
    String temp = current.substring(i, i + end);
    int key = -1;
    while (true) {
        char[] ch = temp.toCharArray();
        for (int j = 0; j < ch.length; j++) {
            int mask;
            switch (j % 7) {
                case 0:
                    mask = 42;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 115;
                    break;
                case 4:
                    mask = 70;
                    break;
                case 5:
                    mask = 75;
                    break;
                default:
                    mask = 71;
                    break;
            }
            // The mask cycles with period 7 and is combined with keyBase, which is 5 in the first
            // stage and 72 in the second.
            ch[j] = (char) (ch[j] ^ (keyBase ^ mask));
        }
        String t = new String(ch).intern();
        switch (key) {
            case 0:
                decoded[decodedIndex++] = t;
                if ((i += end) < currentLength) {
                    end = current.charAt(i);
                    break;
                }
                // In the second stage the table is published once the input runs out, which ends
                // the outer loop.
                strings = decoded;
                break label;
            default:
                decoded[decodedIndex++] = t;
                if ((i += end) < currentLength) {
                    end = current.charAt(i);
                    continue label;
                }
                // When the first stage runs out of input, state is reset to start the second stage
                // at chunk length 7.
                current = "";
                currentLength = "".length();
                end = 7;
                i = -1;
                break;
        }
        keyBase = 72;
        i++;
        temp = current.substring(i, i + end);
        key = 0;
    }
}
}
}
