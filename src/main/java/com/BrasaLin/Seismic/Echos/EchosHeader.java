/*
 * Holds one named header's type, description and modules; the second constructor trims its text
 * inputs and maps a textual type label onto a DataType.
 */
package com.BrasaLin.Seismic.Echos;

import com.SoldeBex.Data.DataType;

public class EchosHeader
{
	public String	    Name		= "";
	public DataType Type		  = DataType.Int; 
	public String	    Description	= "";
	public String	    Modules		= "";
	
	public EchosHeader(String name, String description, DataType dataType) {
		Name = name;
		Description = description;
		Type = dataType;
	}
	
	/**
	 * Type starts as Int, so an unknown label keeps Int and prints a message instead of failing;
	 * "Integer", "Floating point" and "Double precision" are the only labels matched, after
	 * trimming.
	 */
	public EchosHeader(String name, String type, String modules, String description) {
		boolean bValid = true;
		Name = name.trim();
		Description = description.trim();
		Modules = modules.trim();
		type = type.trim();
		Type = DataType.Int; 
        if (type.equals("Integer")) 
        {
        	Type = DataType.Int;
        } 
        else if (type.equals("Floating point")) 
        {
        	Type = DataType.Float;
        } 
        else if (type.equals("Double precision")) 
        {
        	Type = DataType.Double;
        } 
        else 
        {
        	bValid = false;
            System.out.println("invalid type : " + type);
        }
	}
}
