package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionContext;

public class AttributeInfoWrapper
{
   XtParadigmSeisDataAttributeInfo attributeInfo;
   String surveyName, lineName, kind, format;
   int startChannel, endChannel, sampleInterval, sampleCount, fold;
   private static final String[] STRINGS;

   // Decodes the string table of length-prefixed chunks
   static
   {
      String[] decoded = new String[2];
      int count = 0;
      String source = "";
      int length = source.length();
      char chunkLength = '\u0007';
      int position = -1;
      while(true)
      {
         position++;
         char[] chars = source.substring(position, position + chunkLength).toCharArray();
         for(int index = 0; index < chars.length; index++)
         {
            int mask;
            switch(index % 7)
            {
               case 0:
                  mask = 111;
                  break;
               case 1:
                  mask = 38;
                  break;
               case 2:
                  mask = 8;
                  break;
               case 3:
                  mask = 63;
                  break;
               case 4:
                  mask = 79;
                  break;
               case 5:
                  mask = 55;
                  break;
               default:
                  mask = 59;
                  break;
            }
            chars[index] = (char)(chars[index] ^ (109 ^ mask));
         }
         decoded[count++] = new String(chars).intern();
         if((position += chunkLength) >= length)
            break;
         chunkLength = source.charAt(position);
      }
      STRINGS = decoded;
   }
   
   public AttributeInfoWrapper(XtParadigmSeisDataAttributeInfo attributeInfo)
   {
      this.attributeInfo = attributeInfo;
      String[] stepLabels = EchoSettings.getStrings();
      surveyName = attributeInfo.getSurveyName();
      lineName = attributeInfo.getLineName();
      startChannel = attributeInfo.getStartChannel();
      endChannel = attributeInfo.getEndChannel();
      kind = attributeInfo.getKind();
      format = attributeInfo.getFormat();
      sampleInterval = attributeInfo.getSampleInterval();
      sampleCount = attributeInfo.getSampleCount();
      fold = attributeInfo.getFold();

      if(kind.equals(STRINGS[1]) && format.equals(STRINGS[0]))
      {
         int count = 0;
         count++;
      }
      if(stepLabels == null)
         RefractionContext.check(new int[2]);
   }
   
   public XtParadigmSeisDataAttributeInfo getAttributeInfo() {return attributeInfo;}

   public String getSurveyName() {return surveyName;}

   public String getLineName() {return lineName;}

   public int getStartChannel() {return startChannel;}

   public int getEndChannel() {return endChannel;}

   public String getKind() {return kind;}

   public String getFormat() {return format;}

   public int getSampleInterval() {return sampleInterval;}

   public int getSampleCount() {return sampleCount;}

   public int getFold() {return fold;}

   @Override
   public String toString()
   {
      String returnString = 
         attributeInfo.getKind()+" "+attributeInfo.getFormat();
      return returnString;
   }
}
