package com.BrasaLin.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashKey_Integers;
import com.SoldeBex.Refraction.IMoveoutTrendData;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Math.PointSeries;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

public class MoveoutTrendGrid extends GenericObjectListener implements IMoveoutTrendData{
	public double maxOffset=30000;
	public double binSize=1000;
	public double cellSize=5000;
	protected ArrayList<GridCell> cells=new ArrayList<GridCell>();
	protected HashKey_Integers lookupKey=new HashKey_Integers(0);
	public HashMap<HashKey_Integers,GridCell> cellMap=new HashMap<HashKey_Integers,GridCell>();

	public MoveoutTrendGrid(double _cellSize,double _maxOffset,double _binSize) {
		maxOffset=_maxOffset;
		binSize=_binSize;
		cellSize=_cellSize;
	}

	public void clear() {
		cellMap.clear();
		cells.clear();
	}

	protected GridCell cellAt(double x,double y) {try{
		int ix=(int)(.5+x/cellSize);
		int iy=(int)(.5+y/cellSize);
		lookupKey.setKey(ix, iy);
		if(!cellMap.containsKey(lookupKey)) {
			HashKey_Integers key=new HashKey_Integers(ix,iy);
			GridCell cell=new GridCell(ix*cellSize,iy*cellSize,maxOffset,binSize);
			cellMap.put(key,cell);
			cells.add(cell);
		}
		return cellMap.get(lookupKey);
	}catch(Exception e) {ExceptionMonitor.add(e);}return null;}
		
	public void addSample(double x,double y,double offset,double time,boolean makeFit) {try{
		GridCell cell=cellAt(x,y);
		cell.addValue(offset,time);
		if(makeFit)cell.reset();
	}catch(Exception e) {ExceptionMonitor.add(e);}}

	public void clearCells() {try{
		for(GridCell cell:cells) cell.reset();
	}catch(Exception e) {ExceptionMonitor.add(e);}}

	public void applyTimeShifts(Ensemble ens,boolean useAllPoints) throws Exception {try{
		if(cellMap.size()<1) return;
		if(ens.traceCount()<1) return;
		
		int xS=ens.dictionary().getEntryIndex(strings[12], strings[10]);
		int yS=ens.dictionary().getEntryIndex(strings[12], strings[11]);
		int xR=ens.dictionary().getEntryIndex(strings[5], strings[10]);
		int yR=ens.dictionary().getEntryIndex(strings[5], strings[11]);
		int bOffset=ens.dictionary().getEntryIndex(strings[0], strings[2]);
		int bShift=ens.dictionary().addEntry(strings[0],strings[9],DataType.Float);
		for(int i=0;i<ens.traceCount();i++){
			EnsembleTrace trc=ens.trace(i);
			double offset=trc.header().getDouble(bOffset);
			double x1=trc.header().getDouble(xS);
			double y1=trc.header().getDouble(yS);
			double x2=trc.header().getDouble(xR);
			double y2=trc.header().getDouble(yR);
			double dx=.5*(x1+x2);
			double dy=.5*(y1+y2);
			float shift=getTime(dx,dy,(float)offset,true);
			if(useAllPoints){
				float shift1=getTime(x1,y1,(float)offset,true);
				float shift2=getTime(x2,y2,(float)offset,true);
				float shiftA=(shift+shift1+shift2)/3f;
				trc.data().addShiftToFirstSampleCoord(-shiftA);
				trc.header().putDouble(bShift, shiftA);
			} else {
				trc.data().addShiftToFirstSampleCoord(-shift);
				trc.header().putDouble(bShift, shift);
			}
			
		}
		
	}catch(Exception e) {ExceptionMonitor.add(e);throw e;}}
	
	public void accumulateTraces(Ensemble ens,boolean useAllPoints) throws Exception {try{
		if(ens.traceCount()<1) return;
		
		//iterate and accumulate
		int xS=ens.dictionary().getEntryIndex(strings[6], strings[1]);
		int yS=ens.dictionary().getEntryIndex(strings[12], strings[3]);
		int xR=ens.dictionary().getEntryIndex(strings[4], strings[10]);
		int yR=ens.dictionary().getEntryIndex(strings[5], strings[11]);
		int bOffset=ens.dictionary().getEntryIndex(strings[7], strings[13]);
		int bTime=ens.dictionary().getEntryIndex(strings[0], strings[8]);
		for(int i=0;i<ens.traceCount();i++){
			EnsembleTrace trc=ens.trace(i);
			double time=trc.header().getDouble(bTime);
			if(time<=4 || time>=20000) continue;
			double offset=trc.header().getDouble(bOffset);
			double x1=trc.header().getDouble(xS);
			double y1=trc.header().getDouble(yS);
			double x2=trc.header().getDouble(xR);
			double y2=trc.header().getDouble(yR);
			double dx=.5*(x1+x2);
			double dy=.5*(y1+y2);
			addSample(dx,dy,offset,time,true);	//add the center point
			if(useAllPoints){
				addSample(x2,y2,offset,time,true);
				addSample(x1,y1,offset,time,true);
			}
		}
		
	
	}catch(Exception e) {ExceptionMonitor.add(e);throw e;}}
	
	@Override
	public float getVelocity(double x, double y, float time) throws Exception {try{
		float p1=.98f*time;
		p1=Math.max(p1,0f);
		float p2=1.02f*time;
		float t1=getTime(x,y,p1,true);
		float t2=getTime(x,y,p2,true);
		if(t2<=t1) return 30000;
		float dtdx=1000*(p2-p1)/(t2-t1);
		dtdx=Math.min(dtdx,35000);
		dtdx=Math.max(dtdx,100);
		return dtdx;
	}catch(Exception e) {ExceptionMonitor.add(e);throw e;}}
	
	@Override
	public float getTime(double x, double y, float offset,boolean forward) throws Exception {try{
		double s=0;
		double m=1e-80;
		int count=0;
		for(GridCell cell:cells) {
			double tm=cell.evaluate(offset);
			if(cell.hasData){
				count++;
				double dx=.001*(x-cell.originX);
				double dy=.001*(y-cell.originY);
				double dp2=dx*dx+dy*dy;
				double dp=1/(1+dp2*dp2);
				dp=dp*cell.weightSum;
				s=s+dp*tm;
				m=m+dp;
			}
		}
		
		if(count<1) return 0;
		return (float)(s/m);

	}catch(Exception e) {ExceptionMonitor.add(e);throw e;}}

	public static class GridCell{
		public double originX;
		public double originY;
		public double binSize=1000;
		public int minIndex;
		public int maxIndex;
		public ArrayList<OffsetBin>bins=new ArrayList<OffsetBin>();		//offset bins at every offset step
		public boolean hasData=false;
		public double weightSum=0;
		public GridCell(double _originX,double _originY,double maxOffset,double binSize) {
			originX=_originX;
			originY=_originY;
			this.binSize=binSize;
			for(double offset=.5*this.binSize;offset<=maxOffset;offset+=this.binSize) {
				OffsetBin bin=new OffsetBin(offset);
				bins.add(bin);
			}
			
		}
		
		
		public void noteSample(double offset,double time) {
		}
		public double evaluate(double offset) throws Exception {try{
			hasData=false;
			weightSum=0;
			double v=0;
			int iOffset=(int)(offset/binSize);		//find the offset bin
			OffsetBin bin;
			boolean first=true;
			for(int i=0;i<5 && first;i++){
				int index=iOffset+i;
				if(index>=0 && index<bins.size()){
					bin=bins.get(index);
					if(!bin.fit.hasFit())bin.fit.computeFit();
					if(bin.fit.hasFit()){	//do this around the nearest offset bin
						double dp=1.0/(.2+Math.abs(index-iOffset));
						dp=dp*(double)bin.fit.weight;
						double tm=bin.fit.evaluate(offset);
						hasData=true;
						v=v+dp*tm;
						weightSum=weightSum+dp;
						first=false;
					}
				}
				index=iOffset-i;
				if(index>=0 && index<bins.size()){
					bin=bins.get(index);
					if(!bin.fit.hasFit())bin.fit.computeFit();
					if(bin.fit.hasFit()){	//do this around the nearest offset bin
						double dp=1.0/(.2+Math.abs(index-iOffset));
						dp=dp*(double)bin.fit.weight;
						double tm=bin.fit.evaluate(offset);
						hasData=true;
						v=v+dp*tm;
						weightSum=weightSum+dp;
						first=false;
					}
				}
				
			}
			
			if(hasData)return v/weightSum;
			return 0;

			
		}catch(Exception e) {ExceptionMonitor.add(e);throw e;}}

		public void reset() {try{
			for(OffsetBin bin:bins) bin.fit.computeFit();
		}catch(Exception e) {ExceptionMonitor.add(e);}}
	
		public void addValue(double offset,double value) {try{
			int iOffset=(int)(offset/binSize);		//find the offset bin
			if(iOffset>=bins.size()) return;
			OffsetBin bin;
			if(value>0){
				bin=bins.get(iOffset);
				bin.addSample(offset, value);
			}
			
		}catch(Exception e) {ExceptionMonitor.add(e);}}

		
		public void writeTo(RandomAccessFile raf){
			
		}
		
		public GridCell(RandomAccessFile raf) throws Exception {try{
			int header=raf.readInt();
			if(header!=6647433) throw new Exception(messages[0]);
			int version=raf.readInt();
			if(version==1000){
				originX=raf.readDouble();
				originY=raf.readDouble();
				binSize=raf.readDouble();
				int count=raf.readInt();
				for(int i=0;i<count;i++){
					double xx=raf.readDouble();
					OffsetBin bin=new OffsetBin(xx);
					bins.add(bin);
				}
				reset();
			}else throw new Exception(messages[1]);
		}catch(Exception e) {ExceptionMonitor.add(e);throw e;}}

		private static final String[] messages;
		//decodes the string table
		static{
			String[] decoded=new String[2];
			int count=0;
			String source="";
			int sourceLength="".length();
			char partLength='\u0010';
			int position=-1;
			while(true){
				position++;
				char[] chars=source.substring(position,position+partLength).toCharArray();
				for(int index=0;index<chars.length;index++){
					int mask;
					switch(index%7){
						case 0: mask=117; break;
						case 1: mask=21; break;
						case 2: mask=84; break;
						case 3: mask=23; break;
						case 4: mask=28; break;
						case 5: mask=57; break;
						default: mask=120; break;
					}
					chars[index]=(char)(chars[index]^(28^mask));
				}
				decoded[count++]=new String(chars).intern();
				if((position+=partLength)<sourceLength){
					partLength=source.charAt(position);
				}else{
					messages=decoded;
					break;
				}
			}
		}

	} 

	public static class OffsetBin{
		public double offset;
		public PointSeries fit=new PointSeries();
		
		public void addSample(double x,double y) {
			fit.addPoint(x, y);
		}
		
		public void touch(double time) {
		}
		
		public OffsetBin(double _offset) {
			offset=_offset;
		}
	}
	private static final String[] strings;
	//decodes the string table
	static{
		String[] decoded=new String[14];
		int count=0;
		String source="";
		int sourceLength="".length();
		char partLength='\u0005';
		int position=-1;
		decode:while(true){
			int key=64;
			position++;
			String part=source.substring(position,position+partLength);
			int mode=-1;
			while(true){
				char[] chars=part.toCharArray();
				for(int index=0;index<chars.length;index++){
					int mask;
					switch(index%7){
						case 0: mask=10; break;
						case 1: mask=117; break;
						case 2: mask=98; break;
						case 3: mask=23; break;
						case 4: mask=33; break;
						case 5: mask=103; break;
						default: mask=77; break;
					}
					chars[index]=(char)(chars[index]^(key^mask));
				}
				decoded[count++]=new String(chars).intern();
				if((position+=partLength)<sourceLength){
					partLength=source.charAt(position);
					if(mode!=0) continue decode;
				}else if(mode==0){
					strings=decoded;
					break decode;
				}else{
					//the first source is used up, the remaining entries come from the second one
					source="";
					sourceLength="".length();
					partLength='\u0004';
					position=-1;
				}
				key=8;
				position++;
				part=source.substring(position,position+partLength);
				mode=0;
			}
		}
	}
	
	
}
