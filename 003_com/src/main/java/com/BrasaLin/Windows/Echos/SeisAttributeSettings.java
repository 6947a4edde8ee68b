package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionContext;

public class SeisAttributeSettings {
	
	XtParadigmSeisDataAttributeInfo info;
	String type;
	String format;
	String name;
	String kind;
	int start;
	int length;
	int stride;
	int count;
	int offset;
	
	public SeisAttributeSettings(XtParadigmSeisDataAttributeInfo info){
		RefractionContext[] contexts = EchoRecord.getContexts();
		this.info = info;
		type = this.info.getType();
		format = this.info.getFormat();
		start = this.info.getStart();
		length = this.info.getLength();
		name = this.info.getName();
		kind = this.info.getKind();
		stride = this.info.getStride();
		count = this.info.getCount();
		offset = this.info.getOffset();
		
		if(name.equals(strings[1]) && kind.equals(strings[0])){
			int hits = 0;
			hits++;
		}
		
		if(contexts == null){
			RefractionContext.setContexts(new RefractionContext[4]);
		}
	}
	
	public XtParadigmSeisDataAttributeInfo getInfo(){
		return this.info;
	}
	
	public String getType(){
		return this.type;
	}
	
	public String getFormat(){
		return this.format;
	}
	
	public int getStart(){
		return this.start;
	}
	
	public int getLength(){
		return this.length;
	}
	
	public String getName(){
		return name;
	}

	public String getKind(){
		return kind;
	}
	
	public int getStride(){
		return stride;
	}
	
	public int getCount(){
		return count;
	}
	
	public int getOffset(){
		return offset;
	}
	
	@Override
	public String toString(){
		return info.getName() + " " + info.getKind();
	}
	
	private final static String[] strings;
	
	// Decodes the packed string table.
	static{
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '\u0007';
		int pos = -1;
		
		while(true){
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			
			for(int n = 0; n < chars.length; n++){
				int mask;
				switch(n % 7){
					case 0:
						mask = 19;
						break;
					case 1:
						mask = 85;
						break;
					case 2:
						mask = 73;
						break;
					case 3:
						mask = 15;
						break;
					case 4:
						mask = 75;
						break;
					case 5:
						mask = 1;
						break;
					default:
						mask = 67;
						break;
				}
				chars[n] = (char)(chars[n] ^ (121 ^ mask));
			}
			
			decoded[count++] = new String(chars).intern();
			
			if((pos += segmentLength) < packedLength){
				segmentLength = packed.charAt(pos);
				continue;
			}
			break;
		}
		strings = decoded;
	}
	
}
