package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.AxisRange;
import com.BrasaLin.Windows.Java2D.LeftAxisRenderer;
import com.BrasaLin.Windows.Java2D.PlotLayer;
import com.BrasaLin.Windows.Java2D.TopAxisRenderer;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsemblePlotPanel;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceHeaderType;
import com.BrasaLin.Windows.Java2D.Paintables.TracePaintable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class ShotImageExportWidget 
    extends LinearLayoutWidget 
    implements ActionListener, GenericObjectListener.Listener
{
    
    protected JLabel statusLabel = new JLabel(" ");
    protected JButton runButton;
    protected JTextField outputNameField = new JTextField(strings[14]);
    protected JTextField widthField = new JTextField(strings[15]);
    protected JTextField heightField = new JTextField(strings[9]);
    protected JProgressBar progressBar = new JProgressBar();
    
    
    public AxisRange xRange;
    public AxisRange yRange;
    
    public EnsembleWorker_Sequence worker;
    public EnsembleCollector ensembleCollector;
    public PaintableOptionsWidget ensemblePlotSink;
    public ShotProcessor shotProcessor;
    public PickingPanel dictionaryProcessor;
    public GroupingPickingWidget pickPlotSource;
    public SortPickingWidget traceSettings;
    
    public PickController pickController;
    
    
    
    // Constructor
    public ShotImageExportWidget()
    {
        super(Direction.Vertical, 0, null);
        try
        {
            
            // Heading
            createGapLabel(12);
            addComponent(new JLabel(strings[11]), 0);
            createGapLabel(12);
            
            // Options
            GridLayoutWidget grid = createGridLayoutWidget(0, 0);
            int i=0;
            grid.addSimple(i++, new JLabel(strings[10]), outputNameField);
            grid.addSimple(i++, new JLabel(strings[12]), widthField);
            grid.addSimple(i++, new JLabel(strings[1]), heightField);

            // Status
            createGapLabel(12);
            addComponent(statusLabel, 0);
            createGapLabel(12);
            
            // Run Button
            runButton = createButton(strings[2], this, 0);
            addComponent(progressBar, 0);
            addStretch(10);
            
            // Make it pretty
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    
    
    
    
    // Status Handling
    public void updateStatus()
    {
        try
        {
            statusLabel.setText(" ");
            runButton.setEnabled(false);
            if (pickController.getPickPlane() != PickPlaneEnum.Shot)
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[6]);
                return;
            }
            if (pickPlotSource.isNoGroupingSelected() == false)
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(strings[3]);
                return;
            }
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(strings[13]);
            runButton.setEnabled(true);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    public void addListeners()
    {
        try
        {
            pickPlotSource.getListener().addListener(this);
            pickController.getBroadcaster().addListener(this);
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    @Override
    public void handleGenericObjectListener(Object sender, Object tag)
    {
        try
        {
            updateStatus();
        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    
    // Renders every shot to an image file in the output directory
    public void exportShots()
    {
        try
        {
            String s;
            
            // Get Output Directory
            String outputName = outputNameField.getText();
            RefractionContext context = RefractionContext.getCurrent();
            String projectDirectory = context.projectPath();
            String exportDirectory = Tools_FileSystem.confirmSubDirectoryExists(projectDirectory, strings[8]);
            String outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(exportDirectory, outputName);
            Tools_FileSystem.deletePathIfExists(outputDirectory);
            outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(exportDirectory, outputName);
            
            // Get ShotTable, and shot numbers
            Table_Abstract shots = context.shotTable();
            int shot_col = shots.column_indexOfColumn(strings[4]);
            int include_col = shots.column_indexOfColumn(strings[5]);
            int count = shots.row_count();
            progressBar.setMaximum(count);
            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 24);
            int width = Tools_Widget.extractInteger(widthField, 500, 300, 2000);
            int height = Tools_Widget.extractInteger(heightField, 500, 300, 2000);
            int leftAxisWidth = 60;
            int topAxisHeight = 40;
            TopAxisRenderer topRenderer = new TopAxisRenderer();
            LeftAxisRenderer leftRenderer = new LeftAxisRenderer();
            BufferedImage image = new BufferedImage(width + leftAxisWidth, height + topAxisHeight, BufferedImage.TYPE_INT_ARGB);
            EnsemblePlotPanel plotPanel = new EnsemblePlotPanel(width, height);
            plotPanel.plotArea.setTopAxis(xRange.getStart(), xRange.getEnd(), xRange.getStep());
            plotPanel.plotArea.setLeftAxis(yRange.getStart(), yRange.getEnd(), yRange.getStep());
            TracePaintable traceRenderer = new TracePaintable();
            try
            {
                if (traceSettings.isNoneSelected())
                {
                    traceRenderer.setSortMode(TraceHeaderType.UniformSpacing);
                }
                else
                {
                    traceRenderer.setRange(traceSettings.getStartValue(), traceSettings.getEndValue());
                    traceRenderer.setSortMode(TraceHeaderType.TraceHeader);
                }
            }
            catch (Exception e)
            {
                throw e;
            }
            PlotLayer traceLayer = new PlotLayer();
            traceLayer.paintable = traceRenderer;
            traceLayer.priority = -9999;
            plotPanel.plotSurface.getLayers().add(traceLayer);
            ensemblePlotSink.addPaintable(traceRenderer);
            
            Ensemble ensemble = new Ensemble();
            Ensemble ensembleCopy = new Ensemble();
            for (int i=0; i<count; i++)
            {
                // Status
                progressBar.setValue(i);
                progressBar.paintImmediately(0, 0, 400, 24);
                ensemble.clearTraces(false);
                
                // Get Shot Ensemble
                int shot = shots.getInt(i, shot_col);
                boolean include = shots.getBool(i, include_col);
                if (include)
                {
                    continue;
                }
                context.ensemble_Shot(ensemble, shot, true);
                ensemble.resetAllKillFlags();
                ensemble.copyToOtherEnsemble(ensembleCopy);
                ensembleCopy.pickPlotData().clearRequiredList();
                
                // Run Worker, render plots
                Ensemble processed = worker.work(ensembleCopy);
                traceSettings.setHeaderDictionary(processed.dictionary());
                dictionaryProcessor.setHeaderDictionary(processed.dictionary());
                shotProcessor.process(processed);
                dictionaryProcessor.updatePaintFlags(processed);
                ensembleCollector.collect(processed);
                if (traceSettings.isNoneSelected())
                {
                    traceSettings.sortEnsemble(processed);
                }
                
                traceRenderer.addEnsemble(processed);
                plotPanel.update();
                BufferedImage traceImage = plotPanel.plotSurface.getImage();
                BufferedImage topImage = topRenderer.render(width, topAxisHeight, plotPanel.plotArea.getTopMin(), plotPanel.plotArea.getTopMax());
                BufferedImage leftImage = leftRenderer.render(leftAxisWidth, height, plotPanel.plotArea.getLeftMin(), plotPanel.plotArea.getLeftMax());
                Graphics2D g = image.createGraphics();
                g.drawImage(topImage, leftAxisWidth, 0, null);
                g.drawImage(leftImage, 0, topAxisHeight, null);
                g.drawImage(traceImage, leftAxisWidth, topAxisHeight, null);
                g = null;
                s = String.format(strings[7], outputDirectory, shot);
                File pngFile = new File(s);
                ImageIO.write(image, strings[0], pngFile);
                
            }
            progressBar.setValue(0);
            progressBar.paintImmediately(0, 0, 400, 24);
            System.gc();

        }
        catch (Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }
    
    
    
    
    // Actions
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == runButton)
            {
                exportShots();
                return;
            }
            return;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    
    
    private static final String[] strings;
    static
    {
        // Decodes the XOR-encoded UI strings
        String[] decoded = new String[16];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u0003';
        int position = -1;
        top:
        while (true)
        {
            int key = 87;
            position++;
            String segment = encoded.substring(position, position + segmentLength);
            int mode = -1;
            while (true)
            {
                int currentMode = mode;
                char[] chars = segment.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int j = 0;
                while (true)
                {
                    if (charCount <= j)
                    {
                        String value = new String(chars).intern();
                        switch (currentMode)
                        {
                            case 0:
                                decoded[count++] = value;
                                if ((position += segmentLength) < encodedLength)
                                {
                                    segmentLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break top;
                            default:
                                decoded[count++] = value;
                                if ((position += segmentLength) < encodedLength)
                                {
                                    segmentLength = encoded.charAt(position);
                                    continue top;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                segmentLength = '\b';
                                position = -1;
                                break;
                        }
                        key = 24;
                        position++;
                        segment = encoded.substring(position, position + segmentLength);
                        mode = 0;
                        break;
                    }
                    int mask;
                    switch (j%7)
                    {
                        case 0:
                            mask = 86;
                            break;
                        case 1:
                            mask = 106;
                            break;
                        case 2:
                            mask = 90;
                            break;
                        case 3:
                            mask = 110;
                            break;
                        case 4:
                            mask = 44;
                            break;
                        case 5:
                            mask = 10;
                            break;
                        default:
                            mask = 74;
                            break;
                    }
                    chars[j] = (char)(chars[j] ^ (currentKey ^ mask));
                    j++;
                }
            }
        }
    }
    
}
