package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.Color;

import javax.swing.JLabel;

public class GroupStatisticsModel {
	//base -> //
	//
	protected Ensemble ensemble;
	protected EnsembleGroupManager groupManager=new EnsembleGroupManager();
	protected int selectedGroup;
	protected boolean groupsReady=false;
	
	//group stats -> //
	//
	protected Table_Abstract groupTable;
	protected int
	groupColumn,
	minColumn,
	maxColumn;
	
	//trace table -> //
	//
	protected Table_Abstract traceTable;
	protected int 
	traceKeyColumn,
	traceIndexColumn,
	traceStartColumn,
	traceEndColumn,
	traceFlagColumn,
	traceLongColumnA,
	traceLongColumnB;	
	protected int traceCount=0;
	protected int[] primaryKeys=new int[1000];
	protected int[] secondaryKeys=new int[1000];
	
	//constructor -> //
	//
	public GroupStatisticsModel(Ensemble ensembleArg){try{
		//base -> //
		//
		this.ensemble=ensembleArg;
		
		//setup trace print table -> //
		//
		traceTable=new Table_Memory();
		traceTable.setName(lookupStrings[19]);
		
		traceKeyColumn=traceTable.column_append(lookupStrings[14],DataType.Int);
		traceIndexColumn=traceTable.column_append(lookupStrings[5],DataType.Int);
		traceStartColumn=traceTable.column_append(lookupStrings[16],DataType.Int);
		traceEndColumn=traceTable.column_append(lookupStrings[10],DataType.Int);
		traceFlagColumn=traceTable.column_append(lookupStrings[7],DataType.Int);
		traceLongColumnA=traceTable.column_append(lookupStrings[8],DataType.Long);
		traceLongColumnB=traceTable.column_append(lookupStrings[21],DataType.Int);
		
		//setup group table -> //
		//
		groupTable=new Table_Memory();
		groupTable.setName(lookupStrings[6]);
		
		groupColumn=groupTable.column_append(lookupStrings[18],DataType.Int);
		minColumn=groupTable.column_append(lookupStrings[4],DataType.Int);
		maxColumn=groupTable.column_append(lookupStrings[0],DataType.Int);		
	}catch(Exception e){ExceptionMonitor.add(e);}}
	
	//table -> //
	//
	public Table_Abstract getTraceTable(){return traceTable;}	
	public Table_Abstract getGroupTable(){return groupTable;}
	
	//group info -> //
	//
	public int getSelectedGroup(){return selectedGroup;}
	public void setSelectedGroup(int selectedGroupArg){this.selectedGroup=selectedGroupArg;buildTraceTable();}
	public boolean isGroupsReady(){return groupsReady;}
	
	//label -> //
	//
	public void updateLabel(JLabel label){try{
		if(!groupsReady){
			label.setText(lookupStrings[13]);
			label.setForeground(Color.red);
			return;
		}
		
		//stats -> //
		//
		clampSelectedGroup();
		
		EnsembleGroupManager.GroupInfo groupInfo=(EnsembleGroupManager.GroupInfo)groupManager.groups.get(selectedGroup);
		label.setForeground(Color.blue);
		label.setText(String.format(lookupStrings[11],groupInfo.groupValue));
	}catch(Exception e){ExceptionMonitor.add(e);}}
	protected void clampSelectedGroup(){try{
		//nothing if not setup -> //
		//
		if(!groupsReady){return;}
		
		//clamp -> //
		//
		selectedGroup=Math.max(selectedGroup,0);
		selectedGroup=Math.min(selectedGroup,groupManager.groups.size()-1);
	}catch(Exception e){ExceptionMonitor.add(e);}}
	
	//load -> //
	//
	public void load(){try{
		//start with first group -> //
		//
		selectedGroup=0;
		
		//create groups in manager -> //
		//
		groupManager.setParentEnsemble(ensemble);
		groupManager.prepareGroupsBasedOnInteger(lookupStrings[9],lookupStrings[18]);		
		groupsReady=(groupManager.groups.size()>0);
		if(!groupsReady){return;}
		
		//print groups -> //
		//
		buildGroupSummary();
		buildTraceTable();
	}catch(Exception e){ExceptionMonitor.add(e);}}
	
	//compute group summary -> //
	//
	public void buildGroupSummary(){try{
		//clear table -> //
		//
		groupTable.row_clear(false);
		
		//ensure group is setup -> //
		//
		if(!groupsReady){return;}
		
		//iterate groups -> //
		//
		for(int g=0;g<groupManager.groups.size();g++){
			//get group -> //
			//
			EnsembleGroupManager.GroupInfo groupInfo=(EnsembleGroupManager.GroupInfo)groupManager.groups.get(g);
			int groupInt=groupInfo.groupValue;
			Ensemble ensembleOfGroup=groupInfo.ensemble;
			EnsembleHeaderDictionary headerDictionary=ensembleOfGroup.dictionary();
			int headerIndex=headerDictionary.getEntryIndex(lookupStrings[17],lookupStrings[12]);
			
			//compute min max of int header value -> // 
			//
			int min=Integer.MAX_VALUE;
			int max=Integer.MIN_VALUE;
			for(int traceNo=0;traceNo<ensembleOfGroup.traceCount();traceNo++){
				//get trace -> //
				//
				EnsembleTrace traceItem=ensembleOfGroup.trace(traceNo);
				int value=traceItem.header().getInt(headerIndex);
				
				//update min,max -> //
				//
				min=Math.min(min,value);
				max=Math.max(max,value);
			}//next traceNo

			//store in table -> //
			//
			int row=groupTable.row_increment();
			groupTable.putInt(row,groupColumn,groupInt);
			groupTable.putInt(row,minColumn,min);
			groupTable.putInt(row,maxColumn,max);
		}//next g
	}catch(Exception e){ExceptionMonitor.add(e);}}
	
	//compute trace table -> //
	//
	public void buildTraceTable(){try{
		//clear table -> //
		//
		traceTable.row_clear(false);
		
		//nothing -> //
		//
		if(!groupsReady){return;}
		
		//calculate trace table -> //
		//
		clampSelectedGroup();
		EnsembleGroupManager.GroupInfo groupInfo=(EnsembleGroupManager.GroupInfo)groupManager.groups.get(selectedGroup);
		Ensemble ensembleOfGroup=groupInfo.ensemble;
		ensembleOfGroup.sortInt(0,lookupStrings[17],lookupStrings[12],lookupStrings[17],lookupStrings[23]);
		this.traceCount=ensembleOfGroup.traceCount();
		
		//ensure space for keys -> //
		//
		if(traceCount>primaryKeys.length){
			primaryKeys=new int[traceCount+200];
			secondaryKeys=new int[traceCount+200];
		}
		
		//look up header entries -> //
		//
		int primaryIndex=ensembleOfGroup.dictionary().getEntryIndex(lookupStrings[17],lookupStrings[12]);
		int secondaryIndex=ensembleOfGroup.dictionary().getEntryIndex(lookupStrings[17],lookupStrings[23]);
		int startIndex=ensembleOfGroup.dictionary().getEntryIndex(lookupStrings[17],lookupStrings[24]);
		int endIndex=ensembleOfGroup.dictionary().getEntryIndex(lookupStrings[17],lookupStrings[20]);
		int flagIndex=ensembleOfGroup.dictionary().getEntryIndex(lookupStrings[15],lookupStrings[2]);

		int longIndexA=ensembleOfGroup.dictionary().getEntryIndex(lookupStrings[22],lookupStrings[3]);
		int longIndexB=ensembleOfGroup.dictionary().getEntryIndex(lookupStrings[22],lookupStrings[1]);
		
		for(int traceNo=0;traceNo<traceCount;traceNo++){
			int row=traceTable.row_increment();
			Column_Abstract h=ensembleOfGroup.trace(traceNo).header();
			
			int primary=h.getInt(primaryIndex);
			int secondary=h.getInt(secondaryIndex);
			
			primaryKeys[traceNo]=primary;
			secondaryKeys[traceNo]=secondary;
			
			traceTable.putInt(row,traceKeyColumn,h.getInt(primaryIndex));
			traceTable.putInt(row,traceIndexColumn,h.getInt(secondaryIndex));
			
			traceTable.putInt(row,traceStartColumn,h.getInt(startIndex));
			traceTable.putInt(row,traceEndColumn,h.getInt(endIndex));
			
			traceTable.putInt(row,traceFlagColumn,h.getInt(flagIndex));
			traceTable.putLong(row,traceLongColumnA,h.getLong(longIndexA));
			traceTable.putLong(row,traceLongColumnB,h.getLong(longIndexB));
		}//next traceNo
	}catch(Exception e){ExceptionMonitor.add(e);}}
	
	//decoded lookup strings -> //
	//
	private static final String[] lookupStrings;
	static{
		String[] table=new String[25];
		int index=0;
		String packed="";
		int packedLength="".length();
		char chunkLength='\u000f';
		int offset=-1;
		outer:while(true){
			int key=115;
			offset++;
			String chunk=packed.substring(offset,offset+chunkLength);
			int stage=-1;
			while(true){
				int currentStage=stage;
				char[] chars=chunk.toCharArray();
				int charCount=chars.length;
				int pos=0;
				while(true){
					if(charCount<=pos){
						String value=new String(chars).intern();
						switch(currentStage){
							case 0:
								table[index++]=value;
								if((offset+=chunkLength)<packedLength){
									chunkLength=packed.charAt(offset);
									break;
								}
								lookupStrings=table;
								break outer;
							default:
								table[index++]=value;
								if((offset+=chunkLength)<packedLength){
									chunkLength=packed.charAt(offset);
									continue outer;
								}
								packed="";
								packedLength="".length();
								chunkLength='\n';
								offset=-1;
								break;
						}
						key=80;
						offset++;
						chunk=packed.substring(offset,offset+chunkLength);
						stage=0;
						break;
					}
					int mask;
					switch(pos%7){
						case 0:mask=92;break;
						case 1:mask=22;break;
						case 2:mask=1;break;
						case 3:mask=114;break;
						case 4:mask=63;break;
						case 5:mask=92;break;
						default:mask=4;break;
					}
					chars[pos]=(char)(chars[pos]^(key^mask));
					pos++;
				}
			}
		}
	}
}
