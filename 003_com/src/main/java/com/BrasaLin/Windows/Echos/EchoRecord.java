/*
 * Holds the public fields of one echo entry and sets default values for them. All instances share
 * one static RefractionContext array: the static initializer gives it three slots if it is still
 * null, and every record built while RefractionContext.current() is non-null replaces it with a
 * new two-slot array.
 */
package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.EchoItem;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Refraction.RefractionContext;

public class EchoRecord
  {
    public String            title,
                        	 description;
    public int               index;
    public XtParadigmSurvey  survey;
    public int               rank;
    public String			 note;

    EchoItem                 primary,
                    	     secondary;
    
    /**
     * Shared by every EchoRecord; replacing it through setInstances affects all records.
     */
    private static RefractionContext[] instances;

    public EchoRecord()
      {
        // String fields start empty, and index and rank start at -1.
        title        = "";
        description  = "";
        index        = -1;
        rank         = -1;
        note = "";

        if( RefractionContext.current() != null )
          setInstances( new RefractionContext[ 2 ] );
      }

	public static void setInstances(RefractionContext[] instances) {
		EchoRecord.instances = instances;
	}

	public static RefractionContext[] getInstances() {
		return instances;
	}

	static {
		if( getInstances() == null ) 
			setInstances( new RefractionContext[ 3 ] );
	}
  }
