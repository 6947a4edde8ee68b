package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.CoordinateFit;
import com.BrasaLin.Math.CoordinateLookup;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.ChartCanvas;
import com.BrasaLin.Windows.Java2D.DisplayMode;
import com.BrasaLin.Windows.Java2D.Paintables.PaintCanvas;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.SelectionEventSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

// Preview of the bin grid over the shot and receiver layout, with rebinning of the traces
public class RefractionPanel extends JPanel implements ActionListener, GenericObjectListener.Listener
{



protected PlotPanel         plotPanel              =new PlotPanel(false);
protected SelectionEventSource    selection              =new SelectionEventSource();
protected PaintCanvas             shotCanvas             =new PaintCanvas();
protected PaintCanvas             receiverCanvas         =new PaintCanvas();
protected javax.swing.JButton     okButton, cancelButton, recomputeButton, statisticsButton;
protected javax.swing.JProgressBar progressBar=new JProgressBar();
protected boolean standalone;
protected boolean hasGeometry;

protected Grid3D_Conversion grid;
protected CoordinateLookup lookup;

protected WeakReference<PanelListener> listenerRef;

protected Timer refreshTimer=new Timer(300,this);
protected int clickCount=0;

private static final String[] strings;

// Strings are stored XOR-masked in two packed blocks
static
{String[] decoded=new String[43];
int count=unpack("",'\r',67,decoded,0);
unpack("",'\u000f',82,decoded,count);
strings=decoded;}

// Each block starts with a chunk of the given length; every later chunk is preceded by its length
private static int unpack(String packed,int firstLength,int key,String[] out,int count)
{int length=packed.length();
int chunkLength=firstLength;
int pos=0;
while (true)
    {char[] chars=packed.substring(pos,pos+chunkLength).toCharArray();
    for (int i=0; i<chars.length; i++)
        chars[i]=(char)(chars[i]^(key^mask(i%7)));
    out[count++]=new String(chars).intern();
    pos+=chunkLength;
    if (pos>=length)
        return count;
    chunkLength=packed.charAt(pos);
    pos++;}
}

private static int mask(int index)
{switch (index)
    {case 0: return 5;
    case 1: return 117;
    case 2: return 29;
    case 3: return 61;
    case 4: return 92;
    case 5: return 100;
    default: return 42;}
}




public interface PanelListener
{
public void onCancelled(RefractionPanel panel);
public void onApplied(RefractionPanel panel);
}




public RefractionPanel(boolean standalone,PanelListener listenerInit,boolean autoRefresh)
{try {
if (listenerInit!=null)
    listenerRef=new WeakReference<PanelListener>(listenerInit);
hasGeometry=RefractionContext.instance().hasGeometry();

this.standalone=standalone;

plotPanel.setToolbarVisible(false);

// Make working copies of binning grids
Grid3D_Conversion gridTemp=DebugFlags.binGrid();
grid=gridTemp.clone();
DebugFlags.setBinGrid(grid);

lookup=RefractionContext.instance().lookup().clone();

LinearLayoutWidget buttonPanel=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);

if (standalone)
    cancelButton=buttonPanel.createButton(strings[17],this,0);

if (RefractionContext.instance().hasGeometry())
{
    recomputeButton=buttonPanel.createButton(strings[19],this,0);
    statisticsButton=buttonPanel.createButton(strings[20],this,0);
}

okButton=buttonPanel.createButton(strings[27],this,0);

// The rebin progress bar sits in the button row
buttonPanel.addComponent(progressBar,10);

String title=strings[18];
JLabel titleLabel=new JLabel(title,JLabel.CENTER);
titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());

setLayout(new BorderLayout());
add(titleLabel,strings[38]);
add(plotPanel,strings[31]);
add(buttonPanel,strings[12]);

RefractionContext rc=RefractionContext.instance();

shotCanvas.setTable(rc.shotTable());
shotCanvas.showLabels=false;
shotCanvas.symbolSize=3;
shotCanvas.drawColor=Color.red;
shotCanvas.pointSymbol=Java2D_PointSymbol.X;
shotCanvas.setLabel(strings[13]);
shotCanvas.setTitle(strings[21]);

receiverCanvas.setTable(rc.receiverTable());
receiverCanvas.showLabels=false;
receiverCanvas.symbolSize=3;
receiverCanvas.drawColor=Color.blue;
receiverCanvas.pointSymbol=Java2D_PointSymbol.Plus;
receiverCanvas.setLabel(strings[2]);
receiverCanvas.setTitle(strings[11]);

// Listen for pointer events on the plot
plotPanel.canvas().clearEventHandlers();
plotPanel.canvas().addEventHandler(selection);

selection.addListener(this);

refreshPlot();

if (autoRefresh)
    refreshTimer.start();

} catch (Exception e) {ExceptionMonitor.add(e);} }























protected void refreshPlot()
{try {
ChartCanvas plot=plotPanel.canvas();
plot.clearLayers();

if (hasGeometry)
    {Geometry geometry=new Geometry(grid);
    geometry.showFold=false;
    geometry.showOutline=true;
    plot.addLayer(geometry,-9999);}

plot.addLayer(receiverCanvas,-9999);
plot.addLayer(shotCanvas,-9999);
plot.display().setDrawMode(DisplayMode.DrawMode.Basemap);

plot.refresh();
} catch (Exception e) {ExceptionMonitor.add(e);} }











public void handleGenericObjectListener(Object source,Object info)
{String[] flags=FlowFlags.Registry.flags();
try {
if (source!=selection)
    return;

int inline=(int)selection.inline;
double angle=selection.angle*180./Math.PI;

if (selection.suppressed)
    return;

plotPanel.canvas().repaint();

if (selection.dragging)
    return;

if (RefractionContext.instance().hasGeometry())
    {new GridRotation(grid,angle,selection.pivotX,selection.pivotY);
    DebugFlags.setBinGrid(grid);}
else if (lookup instanceof CoordinateFit)
    {new FittedGridRotation(grid,(CoordinateFit)lookup,
                angle,selection.pivotX,selection.pivotY);}

refreshPlot();


} catch (Exception e) {ExceptionMonitor.add(e);} }














public void recomputeGeometry()
{try {
new GridRebuild(grid,true);

DebugFlags.setBinGrid(grid);

refreshPlot();
} catch (Exception e)
  {ExceptionMonitor.add(e);
  try {JOptionPane.showMessageDialog(null,strings[0],
                                     strings[7],JOptionPane.ERROR_MESSAGE);
      } catch (Exception e2) {ExceptionMonitor.add(e2);}}}









public void rebin(boolean setAsTarget)
{String[] flags=FlowFlags.Registry.flags();
try {
RefractionContext context=RefractionContext.instance();

context.beginRebin();

boolean hiddenMessage=context.useLinearBinning();
CoordinateLookup useLookup=context.lookup();

Grid3D_Conversion binGrid=context.binGrid();
if (hiddenMessage)
    {context.setLookup(lookup);
    useLookup=context.lookup();}
binGrid.setBinSize(grid.inlineBinSize(),grid.crosslineBinSize());
binGrid.setOrigin(grid.originX(),grid.originY());
binGrid.setInlineAngle(grid.inlineAngle());
binGrid.setCrosslineAtOrigin(grid.crosslineAtOrigin());
binGrid.setInlineAtOrigin(grid.inlineAtOrigin());

DebugFlags.setBinGrid(binGrid);

context.resetGeometry();
Geometry geometry=context.geometry();
geometry.fill(0.0f);
float[][] binFold=geometry.fold();
int n1=0;

// Translate P,Q in the open trace table
ITraceTable traceTable=context.seismicTable().traceTable();

progressBar.setMaximum((int)(traceTable.rowCount()/1000));

int iC=traceTable.column_indexOfColumn(strings[1]);
int iR=traceTable.column_indexOfColumn(strings[32]);
int sc=traceTable.column_indexOfColumn(strings[10]);
int rc=traceTable.column_indexOfColumn(strings[40]);

int binCode=-9999;

if (hiddenMessage)
    binCode=traceTable.column_append(strings[39],DataType.Int);

Table_Abstract shotTable=context.shotTable();
HashMap_Integer shotOffsetMap=context.shotRows();
int sx=shotTable.column_indexOfColumn(strings[2]);
int sy=shotTable.column_indexOfColumn(strings[11]);
int su=shotTable.column_indexOfColumn(strings[9]);

Table_Abstract receiverTable=context.receiverTable();
HashMap_Integer receiverOffsetMap=context.receiverRows();
int gx=receiverTable.column_indexOfColumn(strings[2]);
int gy=receiverTable.column_indexOfColumn(strings[11]);
int gu=receiverTable.column_indexOfColumn(strings[36]);

int minOffset=Integer.MAX_VALUE, maxOffset=0;

for (long row=0L; row<traceTable.rowCount(); row++)
    {int sid=traceTable.getInt(row,sc);
    int rid=traceTable.getInt(row,rc);

    // Traces whose shot or receiver is unknown are skipped
    if (shotOffsetMap.containsKey(sid) &&
        receiverOffsetMap.containsKey(rid))
        {int shotRow=shotOffsetMap.get(sid);
        int receiverRow=receiverOffsetMap.get(rid);

        double srcX=shotTable.getDouble(shotRow,sx);
        double srcY=shotTable.getDouble(shotRow,sy);
        boolean deadSource=shotTable.getBool(shotRow,su);

        double recX=receiverTable.getDouble(receiverRow,gx);
        double recY=receiverTable.getDouble(receiverRow,gy);
        boolean deadReceiver=receiverTable.getBool(receiverRow,gu);

        double cdpX=0.5*(srcX+recX);
        double cdpY=0.5*(srcY+recY);

        double dx=recX-srcX;
        double dy=recY-srcY;
        int offset=(int)Math.sqrt(0.001+dx*dx+dy*dy);

        maxOffset=Math.max(maxOffset,offset);
        minOffset=Math.min(minOffset,offset);

        try {

        binGrid.setWorldLocation(cdpX,cdpY);
        traceTable.putInt(row,iC,binGrid.P);
        traceTable.putInt(row,iR,binGrid.Q);

        } catch (Exception e) {throw e;}

        boolean isDead=(deadSource || deadReceiver);

        if (!isDead)
            {try {
            geometry.setWorldLocation(cdpX,cdpY);
            ++binFold[geometry.R][geometry.S];
            } catch (Exception e)
              {if (++n1<10) e.printStackTrace();}}

        if (hiddenMessage)
            {int l=useLookup.indexOf(cdpX,cdpY);
            traceTable.putInt(row,binCode,l);}

        if (row%100000L==0L)
            {progressBar.setValue((int)(row/1000));
            progressBar.paintImmediately(0,0,1200,25);}
        }
    }

progressBar.setValue(0);
traceTable.saveCurrentSection();

ParameterTree table=context.parameters();
table.string_put(strings[3],Integer.toString(maxOffset));
context.parameters().string_put(strings[25],Integer.toString(minOffset));
context.saveParameters();

double fold1=binGrid.inlineBinSize()/1000.*(binGrid.crosslineBinSize()/1000.);
if (context.units_feet())
    fold1=(binGrid.inlineBinSize()/5280.)*(binGrid.crosslineBinSize()/5280.);

String path=context.projectPath()+strings[41];
BufferedWriter writer=null;
try {
writer=new BufferedWriter(new FileWriter(path));
writer.write(strings[5]);
writer.write(Integer.toString(shotTable.row_count()));
writer.newLine();
writer.write(strings[33]);
writer.write(Integer.toString(receiverTable.row_count()));
writer.newLine();
writer.write(strings[28]);
writer.newLine();

// One line per fold level until no bin reaches it
boolean done=false;
for (int fold2=1; !done; fold2++)
    {int total=0;
    float fractionalFold=fold2-0.5f;
    for (int i=0; i<binFold.length; i++)
        for (int j=0; j<binFold[i].length; j++)
            if (binFold[i][j]>fractionalFold)
                ++total;
    double area=total*fold1;
    String line=String.format(strings[34],
                            fold2,total,(float)area);
    writer.write(line);
    writer.newLine();

    // Store the area covered at fold 1
    if (fold2==1)
        {int area1=(int)(1000*area);
        area=area1/1000.;
        context.parameters().string_put(strings[15],Double.toString(area));
        context.saveParameters();}

    done=(total<1);
    }

} catch (Exception e) {e.printStackTrace();}

try {
if (writer!=null)
    {writer.flush();
    writer.close();}
} catch (Exception e) {ExceptionMonitor.add(e);}

try {
if (setAsTarget)
    JOptionPane.showMessageDialog(null,strings[4],
                                  " ",JOptionPane.INFORMATION_MESSAGE);
} catch (Exception e) {throw e;}


try {
if (listenerRef!=null)
    listenerRef.get().onApplied(this);
} catch (Exception e) {throw e;}

listenerRef=null;

} catch (Exception e) {ExceptionMonitor.add(e);} }














// Averages the position step between neighbouring lines of the same rank,
// then averages again keeping only steps close to the first mean
protected void printStatistics()
{String[] flags=FlowFlags.Registry.flags();
try {

DatabaseConnection db=RefractionContext.instance().database();
String command=strings[42];

Table_Abstract table=db.query(strings[14],command,Pecos.C);
System.out.println(strings[24]+table.row_count());

int cr=table.column_indexOfColumn(strings[8]);
int cl=table.column_indexOfColumn(strings[29]);
int cx=table.column_indexOfColumn(strings[2]);
int cy=table.column_indexOfColumn(strings[11]);

double x1=0., y1=0., t1=1.E-20;

for (int row1=0; row1<table.row_count(); row1++)
    {double X1=table.getDouble(row1,cx);
    double Y1=table.getDouble(row1,cy);
    double R1=table.getInt(row1,cr);
    int L1=table.getInt(row1,cl);

    int row2End=Math.min(row1+10,table.row_count()-1);
    for (int row2=row1+1; row2<=row2End; row2++)
        {double R2=table.getInt(row2,cr);
        if (R1==R2)
            {int L2=table.getInt(row2,cl);
            if (L2-L1>=1 && L2-L1<10)
                {double X2=table.getDouble(row2,cx);
                double Y2=table.getDouble(row2,cy);
                double dx=(X2-X1)/(L2-L1);
                double dy=(Y2-Y1)/(L2-L1);
                x1+=dx;
                y1+=dy;
                t1+=1.;}}
        }
    }

x1/=t1;
y1/=t1;
System.out.println(strings[6]+x1);
System.out.println(strings[26]+y1);

double ampGlobal=Math.sqrt(x1*x1+y1*y1);
System.out.println(strings[30]+ampGlobal);

double pX=0.2*Math.abs(x1);
double pY=0.2*Math.abs(y1);
double meanX=x1, meanY=y1;

x1=0.;
y1=0.;
t1=1E-20; // NOT 0...
for (int row1=0; row1<table.row_count(); row1++)
    {double X1=table.getDouble(row1,cx);
    double Y1=table.getDouble(row1,cy);
    double R1=table.getInt(row1,cr);
    int L1=table.getInt(row1,cl);

    int row2End=Math.min(row1+10,table.row_count()-1);
    for (int row2=row1+1; row2<=row2End; row2++)
        {double R2=table.getInt(row2,cr);
        if (R1==R2)
            {int L2=table.getInt(row2,cl);
            if (L2-L1>=1 && L2-L1<10)
                {double X2=table.getDouble(row2,cx);
                double Y2=table.getDouble(row2,cy);
                double dx=(X2-X1)/(L2-L1);
                double dy=(Y2-Y1)/(L2-L1);
                if (Math.abs(dx-meanX)<pX && Math.abs(dy-meanY)<pY)
                    {x1+=dx;
                    y1+=dy;
                    t1+=1.;}}}
        }
    }

x1/=t1;
y1/=t1;
System.out.println(strings[16]+x1);
System.out.println(strings[22]+y1);

double ampFiltered=Math.sqrt(x1*x1+y1*y1);
System.out.println(strings[37]+ampFiltered);

Math.atan2(y1,x1);

} catch (Exception e)
    {ExceptionMonitor.add(e);}}










@Override
public void actionPerformed(ActionEvent e)
{try {
if (e.getSource()==refreshTimer)
    {try {
    System.out.println(strings[35]);
    ++clickCount;

    if (clickCount==2)
        {refreshTimer.stop();

        System.out.println(strings[23]);
        rebin(false);}

    } catch (Exception e2) {throw e2;}
    return;}

if (e.getSource()==statisticsButton)
    {printStatistics();
    return;}

if (e.getSource()==recomputeButton)
    {recomputeGeometry();
    return;}

if (e.getSource()==okButton)
    {try {
    rebin(true);

    if (standalone)
        Messenger.broadcast(Messenger.Message.Rebinned,null,null);
    } catch (Exception e2) {throw e2;}
    return;}

if (e.getSource()!=cancelButton)
    return;

try {
if (listenerRef!=null)
    listenerRef.get().onCancelled(this);
} catch (Exception e2) {throw e2;}
    
} catch (Exception e2) {ExceptionMonitor.add(e2);} }


}
