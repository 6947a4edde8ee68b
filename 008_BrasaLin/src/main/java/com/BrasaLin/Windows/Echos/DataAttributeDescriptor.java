package com.BrasaLin.Windows.Echos;

import com.BrasaLin.Echos.XtParadigmSeisDataAttributeInfo;
import com.BrasaLin.Refraction.RefractionProject;

public class DataAttributeDescriptor
{
  XtParadigmSeisDataAttributeInfo attributeInfo;
  String sourceName;
  String dataType;
  String startLabel;
  String endLabel;
  int startValue;
  int endValue;
  int sampleCount;
  int interval;
  int offset;
  private static final String[] strings;
  
  // Decodes the string table.
  static
  {
    String[] decoded = new String[2];
    int index = 0;
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u0007';
    int position = -1;
    segments: while (true)
    {
      position++;
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      int charCount = chars.length;
      int seed = 73;
      int pos = 0;
      while (true)
      {
        if (charCount <= pos)
        {
          String value = new String(chars).intern();
          decoded[index++] = value;
          if ((position += chunkLength) < encodedLength)
          {
            chunkLength = encoded.charAt(position);
            break;
          }
          strings = decoded;
          break segments;
        }
        int mask;
        switch (pos % 7)
        {
          case 0:
            mask = 22;
            break;
          case 1:
            mask = 73;
            break;
          case 2:
            mask = 10;
            break;
          case 3:
            mask = 57;
            break;
          case 4:
            mask = 123;
            break;
          case 5:
            mask = 34;
            break;
          default:
            mask = 111;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
        pos++;
      }
    }
  }
  
  public DataAttributeDescriptor(XtParadigmSeisDataAttributeInfo p_attributeInfo)
  {
    String key = EchoSettings.getKey();
    
    attributeInfo = p_attributeInfo;
    
    sourceName = attributeInfo.getSourceName();
    dataType = attributeInfo.getDataType();
    startValue = attributeInfo.getStartValue();
    endValue = attributeInfo.getEndValue();
    startLabel = attributeInfo.getStartLabel();
    endLabel = attributeInfo.getEndLabel();
    sampleCount = attributeInfo.getSampleCount();
    interval = attributeInfo.getInterval();
    offset = attributeInfo.getOffset();
    if (startLabel.equals(strings[1]) && endLabel.equals(strings[0]))
    {
      int count = 0;
      count++;
    }
    if (key == null) {
      RefractionProject.checkProjects(new RefractionProject[2]);
    }
  }
  
  public XtParadigmSeisDataAttributeInfo getAttributeInfo()
  {
    return attributeInfo;
  }
  
  public String getSourceName()
  {
    return sourceName;
  }
  
  public String getDataType()
  {
    return dataType;
  }
  
  public int getStartValue()
  {
    return startValue;
  }
  
  public int getEndValue()
  {
    return endValue;
  }
  
  public String getStartLabel()
  {
    return startLabel;
  }
  
  public String getEndLabel()
  {
    return endLabel;
  }
  
  public int getSampleCount()
  {
    return sampleCount;
  }
  
  public int getInterval()
  {
    return interval;
  }
  
  public int getOffset()
  {
    return offset;
  }
  
  @Override
  public String toString()
  {
    String key = EchoSettings.getKey();
    
    String labelA = attributeInfo.getStartLabel();
    String labelB = attributeInfo.getEndLabel();
    String text = labelA + " " + labelB;
    if (RefractionProject.getCurrent() == null) {
      EchoSettings.setKey("");
    }
    return text;
  }
}
