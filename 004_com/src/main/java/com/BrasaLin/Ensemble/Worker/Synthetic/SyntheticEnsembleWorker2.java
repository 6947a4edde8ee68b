/*
 * Generates synthetic ensembles as a data source. prepareSource reads the parameters and lays out
 * a receiver grid every 50 units and a source grid offset by half a step; each point carries an
 * interpolated velocity, a per-step travel time and an attenuation term. Each hasMoreEnsembles
 * call takes the next source and rebuilds the shared template ensemble with one trace per receiver
 * in range, filled with damped cosine wavelets. nextEnsemble returns that same template, so
 * callers must run prepareSource first and call hasMoreEnsembles before each nextEnsemble. A
 * lazily built Swing editor copies its fields into the parameter store, and work passes an input
 * ensemble through as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

//**************************************************************************************************//
//**************************************************************************************************//
//*****                                                                                        *****//
//*****                               SyntheticEnsembleWorker2                                 *****//
//*****                                                                                        *****//
//**************************************************************************************************//
//**************************************************************************************************//
public class SyntheticEnsembleWorker2  extends EnsembleWorker_Base{
  
  
  
  /**
   * Labels come from the static string table, and the flags mark this worker as a pure source,
   * neither filter nor sink. Any failure is handed to ExceptionMonitor rather than thrown.
   */
  public SyntheticEnsembleWorker2(){  try{category = strings[32];
displayName = strings[36];
group = strings[44];

isFilter = false; isSink = false; isSource = true;} catch(Exception e){ExceptionMonitor.add(e); } }
  @Override
  public String uniqueID(){ return strings[1]; }
  
  
  //************************************************************************************************//
  //**                                       SyntheticEnsembleWorker2.SourcePoint                *****//
  //************************************************************************************************//
  protected class SourcePoint
  {
    /**
     * One grid point, shared by receivers and sources. travelTime is in milliseconds for one dx
     * step at this point's velocity, and both delays are later added to every chirp arrival.
     */
    public int index;      //index.
    public double position;   //position coordinate.
    public double velocity;   //velocity at this position.
    public double travelTime;   //travel time across dx in ms.
    public double attenuation;   //attenuation term.
    
  }
  
  /**
   * Set only by work and returned by output(0). It is separate from the generated ensemble below.
   */
  protected Ensemble outputEnsemble = null;     //output ensemble.
  protected ArrayList<SourcePoint> traceGrid = new ArrayList<SourcePoint>();     //receiver points.
  protected ArrayList<SourcePoint> ensembleGrid = new ArrayList<SourcePoint>();  //source points loop through this.
  /**
   * Position in ensembleGrid. It is reset by prepareSource and advanced once per successful
   * hasMoreEnsembles call.
   */
  protected int ensembleIndex = 0;       //current ensemble.
  /**
   * A single reused instance: hasMoreEnsembles clears and refills it for each source, and
   * nextEnsemble hands it out.
   */
  protected Ensemble ensemble = new Ensemble();  //template ensemble.
  
  
  /**
   * Piecewise-linear profile with fixed breakpoints at 5000 and 6000 and movable ones at 6000+flow
   * and 7000+flow. With the prepareSource call interpolate(o,1000,1300,8000), offset 5500 gives
   * 1000+300*0.5=1150, offsets 6000 to 14000 give 1300, 14500 gives 1150, and anything below 5000
   * or above 15000 gives 1000.
   */
  public double interpolate(double offset, double vfront, double vlow, double flow)
    // Simple method to interpolate velocity from front to a low velocity, vlow,
    // starting around offset flow.  then interpolate back to high velocity far offsets.
  {
    try{double hv = 6000.0;      //high velocity.
    double lv  = 5000.0;      //start of transition to low velocity.
    double hz  = hv + flow;      //start of end of low velocity zone.
    double hz2 = hv + flow + 1000.0; //end of transition back to high-velocity
    if (offset>=lv&&offset<=hv)  //beginning of low-velocity zone.
      return vfront + (vlow-vfront) * (offset-lv) / (hv-lv);
    // The ramp back is tested before the flat middle. This only matters at offset hz, where both
    // branches give vlow.
    if (offset>=hz&&offset<=hz2)   //end of low-velocity zone.
      return vlow + (vfront-vlow) * (offset-hz) / (hz2-hz);
    if (offset>=hv&&offset<=hz)    //middle of low-velocity zone.
      return vlow;
    // On exception the result is 1000.0, whatever the arguments.
    return vfront;}catch(Exception x_x){ ExceptionMonitor.add(x_x); return 1000.0; }
  }
  
  /**
   * Returns milliseconds because dx/velocity is in seconds. For example, dx=50 at 1000 gives 50
   * ms. A zero velocity yields infinity, since this is double division.
   */
  public double scaledRatio(double velocity, double dx) {
    // time to go dx @ velocity in ms.
    return 1000.0 * dx / velocity;
  }
  
  
  
  @Override
  public boolean prepareSource(){
    // Field values are pushed into parameters first, so the reads below see the editor's current
    // settings. The call returns at once when no editor exists.
    try{ getParametersFromWidget();
    // Both grids and the cursor are rebuilt from scratch, so calling this again restarts
    // generation.
    traceGrid.clear();
    ensembleGrid.clear();
    ensembleIndex=0;
    
    double maxdistance = parameters.double_get(strings[29],20000.0);
    double dx  = parameters.double_get(strings[4],50.0);   //distance between traces.
    double vfront = parameters.double_get(strings[46],1300.0); //front layer velocity.
    double vback  = parameters.double_get(strings[22],1000.0);  //back layer velocity.
    double flow   = parameters.double_get(strings[37],8000.0); //set up front of low velocity.
    double fmin   = parameters.double_get(strings[33], 2000.0);
    // fmin is kept at least 200 above vfront and written back, so later reads see the clamped
    // value. With vfront=1300, an entry of 1400 becomes 1500, while the default 2000 is unchanged.
    fmin=Math.max(fmin,vfront+200);
    parameters.double_put(strings[33], fmin);
    SourcePoint point;
    //traces.
    int ind=1000;
    // The grid step is a fixed 50, not dx; dx only scales travelTime and attenuation. With
    // maxdistance=20000 this gives 401 receivers at 0..20000, indexed 1000..1400.
    for(double o=0;o<=maxdistance;o+=50,ind++)
    {
      point = new SourcePoint();
      point.index = ind;
      point.position = o;
      point.velocity = interpolate(o,vback,vfront,flow);
      point.travelTime = scaledRatio(point.velocity,dx);
      // Worked case with dx=50, fmin=2000 and velocity=1000: 50*sqrt(4e6-1e6)/(2000*1000) is about
      // 0.0433. The term is added to the receiver's and source's distance time in
      // hasMoreEnsembles.
      point.attenuation = dx*Math.sqrt(fmin*fmin - point.velocity*point.velocity)/(fmin*point.velocity);
      traceGrid.add(point);
    }
    // Sources restart at index 1000, so source and receiver numbers overlap. Sources sit at 25,
    // 75, ..., 19975, which is 400 points for maxdistance 20000.
    ind=1000;
    //sources, halfway between traces.
    for(double o=0.5*50.0;o<=maxdistance;o+=50.0,ind++)
    {
      point = new SourcePoint();
      point.index = ind;
      point.position = o;
      point.velocity = interpolate(o,vback,vfront,flow);
      point.travelTime = scaledRatio(point.velocity,dx);
      point.attenuation = dx*Math.sqrt(fmin*fmin - point.velocity*point.velocity)/(fmin*point.velocity);
      ensembleGrid.add(point);
    }}catch(Exception x_x){ ExceptionMonitor.add(x_x); }
    // Returns true even when an exception was caught partway through building the grids.
    return true;
  }
  
  @Override
  public boolean hasMoreEnsembles(){
    try{ boolean hasTraces=false;
    
    //template ensemble.
    if(ensembleIndex>=ensembleGrid.size()) {return hasTraces;}
    
    //debugging:
    if(ensembleIndex==ensembleGrid.size()/2) System.out.println(strings[23]);
    
    //{***** CREATE PARAMETERS ******
    
    //these are all header keys for each trace in the
    //ensemble.
    double maxrange = parameters.double_get(strings[10],3000.0);
    // nsamp below is maxtime/dt truncated. The default 3000 ms at 4 ms gives 750 samples per
    // trace.
    double maxtime  = parameters.double_get(strings[0],3000.0);
    SourcePoint source;
    source = ensembleGrid.get(ensembleIndex);
    // The template is emptied before this source's traces are added, so traces never accumulate
    // across ensembles.
    ensemble.clearTraces(false);//clear ensemble template.
    // The header entries are registered on every call, and the returned indices address the header
    // slots written for each trace.
    int headerIndex_tn = ensemble.dictionary().addEntry(strings[47],strings[13],DataType.Int);  //trace number
    int headerIndex_sn = ensemble.dictionary().addEntry(strings[53],strings[16],DataType.Int);
    int headerIndex_sx = ensemble.dictionary().addEntry(strings[14],strings[51],DataType.Double); //x coordinate
    int headerIndex_se = ensemble.dictionary().addEntry(strings[14],strings[39],DataType.Double); //elevation
    int headerIndex_sd = ensemble.dictionary().addEntry(strings[14],strings[19],DataType.Double); //depth
    int headerIndex_rn = ensemble.dictionary().addEntry(strings[49],strings[48],DataType.Int);
    int headerIndex_rx = ensemble.dictionary().addEntry(strings[30],strings[55],DataType.Double); //x coordinate
    int headerIndex_re = ensemble.dictionary().addEntry(strings[30],strings[17],DataType.Double);
    int headerIndex_rd = ensemble.dictionary().addEntry(strings[30],strings[6],DataType.Double);
    // One chirp per element of levelFields. The array always has 5 entries, even before the editor
    // is built.
    double vchirp[] = new double[levelFields.length];
    double fchirp[] = new double[levelFields.length];
    for(int i=0;i<levelFields.length;i++)
    {
      // Per-level parameters fall back to 500+200i and 2000+200i. Level 2, for example, defaults
      // to 900 and 2400.
      fchirp[i] = parameters.double_get(strings[20]+Integer.toString(i),500+i*200);
      vchirp[i] = parameters.double_get(strings[54]+Integer.toString(i),2000+i*200);
    }
    float dt = 4.0f;   //sample interval ms.
    int nsamp = (int) (maxtime/dt);  //number samples.
    EnsembleTrace trc;  //new trace.
    float s[] = new float[nsamp];   //samples.
    float t1,t2,amp;  //sample times and amplitude.
    double r,v;     //distances and velocity.
    double time_smp;  //arrival time of the direct wavelet.
    double ttable = parameters.double_get(strings[2],2000.0);
    double toffs; //chirp offset time.
    double hyp; //hypotenuse.
    double dtg; //travel time at average velocity.
    for(SourcePoint receiver:traceGrid){
      // Only receivers within maxrange of the source get a trace. With the defaults of 3000 and 50
      // spacing, that is at most 121 traces.
      r = Math.abs(receiver.position - source.position);
      if(r<=maxrange){
        //{***** ADD NEW TRACE ******
        trc = ensemble.addTrace();
        //{***** INITIALIZE HEADERS ******
        trc.header().putInt(headerIndex_tn,1);
        trc.header().putInt(headerIndex_sn,source.index);
        trc.header().putDouble(headerIndex_sx,source.position);
        trc.header().putDouble(headerIndex_se,0);
        trc.header().putDouble(headerIndex_sd,1000.0);
        trc.header().putInt(headerIndex_rn,receiver.index);
        trc.header().putDouble(headerIndex_rx,receiver.position);
        trc.header().putDouble(headerIndex_re,0);
        trc.header().putDouble(headerIndex_rd,1000.0);
        //initialize samples:
        for(int i=0;i<nsamp;i++){
          // The sample buffer is shared by all traces of this call, and both wavelet loops add
          // into it, so it must be zeroed per receiver.
          s[i] = 0.0f;
        }
        //{***** TRAVEL TIME TABLE ******
        
        // build the trace as a series of damped cosine
        // wavelets at travel times with hyperbolic moveout.
        for(int i=0;i<levelFields.length;i++){
          // Hyperbolic moveout in seconds: sqrt((f/1000)^2+(r/v)^2). For f=500, r=1000 and v=2000,
          // this is sqrt(0.25+0.25), about 0.707 s. Adding the delays of two 50 ms points gives
          // about 0.807 s.
          toffs  = 0.001f*fchirp[i];
          hyp = r/vchirp[i];
          toffs = Math.sqrt(toffs*toffs+hyp*hyp);
          //source and receiver delays.
          toffs += 0.001*(source.travelTime + receiver.travelTime);
          //forward chirp with noise.
          for(int k=0;k<nsamp;k++){
            t2 = (float) Math.abs(toffs-0.001*k*dt);
            // The damped cosine peaks at t2=0 and decays over about 12 ms, so energy sits near
            // sample toffs/0.004.
            amp= (float) (Math.cos(t2/0.007f)*Math.exp(-t2/0.012f));
            // t2 is reused for uniform noise in [-0.25,0.25], added once per level. Every sample
            // therefore receives five independent noise draws.
            t2 = (0.5f-(float)Math.random())*0.5f;
            s[k] += 3*amp + t2;
          }
        }
        v = 0.5*(receiver.velocity + source.velocity); //average velocity.
        dtg = r/v;
        // r is overwritten here, so dtg has to be computed first. Example: r=1000 and v=1000 give
        // dtg=1.0 s; the attenuations 0.0433+0.0433 plus 1000/2000 give about 0.587 s, and the
        // direct wavelet uses the smaller value.
        r = source.attenuation + receiver.attenuation +
          Math.abs(r)/ttable;
        time_smp = Math.min(dtg,r); //smaller of the two times.
        for(int i=0;i<nsamp;i++){
          t1 = (float) Math.abs(time_smp-0.001*i*dt);
          amp= (float) (Math.cos(t1/0.007f)*Math.exp(-t1/0.012f));
          s[i] += 3*amp;
        }
        // The same array is passed for every trace.
        trc.data().insertArray(s,s.length);
        trc.data().setSampleInterval(dt);
        trc.data().setFirstSampleCoord(0.0f);
      }
    }
    
    // Reported true whenever a source was processed, even if no receiver was in range and the
    // ensemble is empty.
    hasTraces=true;
    //move to the next source.
    ensembleIndex++;
    return hasTraces;}catch(Exception x_x){ ExceptionMonitor.add(x_x); return false; }
  }
  
  @Override
  public double percentDone(){
    // The 0.01 keeps the denominator nonzero for an empty grid. For example, 200 of 400 sources
    // gives about 49.999.
    return (100.0*ensembleIndex)/(0.01+ensembleGrid.size());
  }
  @Override
  public Ensemble nextEnsemble(){return ensemble;}
  
  
  /**
   * These fields stay null until editorWidget runs, and getParametersFromWidget checks for that
   * through editorPanel.
   */
  protected JTextField apertureField,stepField,lowFreqField,midFreqField,spanField;
  protected JTextField widthField,delayField,depthField;
  protected JTextField levelFields[] = new JTextField[5], secondLevelFields[];
  protected LinearLayoutWidget editorPanel=null;
  
  @Override
  public void getParametersFromWidget(){
    try{
      if(editorPanel==null) {return;}
      // Level values go to keys built from a base string plus the level number. Each read passes
      // three numbers to extractDouble with the field, such as 500, 100 and 3000 for the first
      // column.
      for(int i=0;i<levelFields.length;i++){
        parameters.double_put(strings[20] + Integer.toString(i),
          Tools_Widget.extractDouble(levelFields[i],
            500.0,100.0,3000.0));
        parameters.double_put(strings[24] + Integer.toString(i),
          Tools_Widget.extractDouble(secondLevelFields[i],
            2000.0,500,100000));
      }
      parameters.double_put(strings[7],Tools_Widget.extractDouble(stepField,50.0,10.0,200.0));
      parameters.double_put(strings[9],Tools_Widget.extractDouble(lowFreqField,1000.0,800.0,3000.0));
      parameters.double_put(strings[21],Tools_Widget.extractDouble(midFreqField,1500.0,1000.0,4000.0));
      parameters.double_put(strings[40],Tools_Widget.extractDouble(spanField,8000.0,2000.0,20000.0));
      parameters.double_put(strings[33],Tools_Widget.extractDouble(widthField,2000.0,4000.0,5000.0));
      parameters.double_put(strings[25],Tools_Widget.extractDouble(apertureField,40000.0,10000,100000));
      parameters.double_put(strings[12],
        Tools_Widget.extractDouble(delayField,3000.0,500.0,6000.0));
      // This writes to the same key as the first level's base prefix, strings[20], without a
      // suffix.
      parameters.double_put(strings[20],Tools_Widget.extractDouble(depthField,3000.0,1000,10000));}catch(Exception x_x){ ExceptionMonitor.add(x_x); }
  }
  @Override
  public boolean hasEditorWidget(){return true;}
  
  @Override
  public JComponent editorWidget() throws Exception
  {
  try{
    // The panel is built only once; later calls return the cached panel and do not reset the field
    // contents.
    if(editorPanel==null){
      editorPanel = LinearLayoutWidget.vert(3,null);
      stepField = new JTextField(strings[31]);
      lowFreqField  = new JTextField(strings[35]);
      midFreqField  = new JTextField(strings[3]);
      spanField     = new JTextField(strings[28]);
      widthField    = new JTextField(strings[52]);
      apertureField = new JTextField(strings[56]);
      delayField    = new JTextField(strings[42]);
      depthField    = new JTextField(strings[18]);
      // These replace the initial 5-slot levelFields array, keeping the length that
      // hasMoreEnsembles loops over.
      levelFields = new JTextField[5];
      secondLevelFields = new JTextField[5];
      GridLayoutWidget l = editorPanel.createGridLayoutWidget(3,strings[57],0);
      int r=0;
      l.addSimple(r++,new JLabel(strings[8]), apertureField);
      l.addSimple(r++,new JLabel(strings[41]), stepField);
      l.addSimple(r++,new JLabel(strings[15]), lowFreqField);
      l.addSimple(r++,new JLabel(strings[43]), midFreqField);
      l.addSimple(r++,new JLabel(strings[11]), spanField);
      l.addSimple(r++,new JLabel(strings[50]), widthField);
      l.addSimple(r++,new JLabel(strings[26]), delayField);
      l.addSimple(r++,new JLabel(strings[27]), depthField);
      l = editorPanel.createGridLayoutWidget(3, strings[34], 0);
      for(int i=0;i<levelFields.length;i++){
        // Each level row shows two editable values, defaulting to 500+500i and 2000+200i.
        levelFields[i]=new JTextField(Integer.toString(500+i*500));
        secondLevelFields[i]=new JTextField(Integer.toString(2000+i*200));
        l.addSimple(i,new JLabel(strings[45]),
          levelFields[i],secondLevelFields[i]);
      }
      editorPanel.addStretch(10); // stretch below the grids.
      // Once the panel exists, the new fields' values are copied into parameters right away.
      getParametersFromWidget();
    }} catch (Exception x_x){ ExceptionMonitor.add(x_x); throw x_x; }
  return editorPanel;
  }
  
  public void reloadEditorWidgetFromParams(){}
  
  protected void work(Ensemble i) throws Exception {
    // The input is not processed. It becomes the worker's only output.
    try{outputEnsemble=i;} catch(Exception x_x){ ExceptionMonitor.add(x_x);  success= false;  errorMessage= x_x.getMessage(); } }
  public int outputCount() {return 1;}
  public boolean outputValid(int i) throws Exception {
    // Only output 0 exists, and it is valid once work has stored a non-null ensemble.
    if(i != 0)return false; return outputEnsemble!=null;
  }
  public String outputName(int i)throws Exception {
    // Any index other than 0 gets the alternate name.
    if (i==0)return strings[5];return strings[38];
  }
  @Override public Ensemble output(int i)throws Exception{
    if(i ==0) {return outputEnsemble;}return null;
  }
  
  private static final String[]strings;
  // decodes the packed string table: two blocks, each a run of
  // length-prefixed segments xored with the block's key.
  static{
    String[] decoded = new String[58]; int count = 0;
    String packed = ""; int packedLength = packed.length();
    // Each block starts with a fixed first segment length and its own key. Later segment lengths
    // are read from the character just after the previous segment.
    int segmentLength = 4; int position = -1; int key = 4; boolean lastBlock = false;
    while(true){
      position++;
      char[] chars = packed.substring(position, position+segmentLength).toCharArray();
      for(int k=0;k<chars.length;k++){
        int mask;
        // The per-character mask cycles with period 7 and is combined with the block key before
        // the XOR.
        switch(k%7){
          case 0: mask=5; break;
          case 1: mask=45; break;
          case 2: mask=28; break;
          case 3: mask=37; break;
          case 4: mask=32; break;
          case 5: mask=75; break;
          default: mask=50; break;
        }
        chars[k] = (char)(chars[k]^(key^mask));
      }
      decoded[count++] = new String(chars).intern();
      // Advancing past the segment lands on its length prefix. When the block runs out, the second
      // block is loaded once, and the loop stops after it.
      if((position+=segmentLength)<packedLength){ segmentLength = packed.charAt(position); continue; }
      if(lastBlock) break;
      packed = ""; packedLength = packed.length();
      segmentLength = 5; position = -1; key = 56; lastBlock = true;
    }
    strings = decoded;
  }
  
}
