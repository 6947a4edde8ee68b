package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Volume.VolumeStackController;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;

import javax.swing.JTabbedPane;

public class StackTabbedWidget extends LinearLayoutWidget
{
  protected    VolumeStackController        volumeWidget;
  protected    JTabbedPane       tabbedPane;
  protected    TableWrapperWidget     stackTable;
  protected    VolumeStack_SimpleViewerWidget  stackPanel;

  public StackTabbedWidget()
  {
    super(LinearLayoutWidget.Direction.Vertical,0,null);

    this.tabbedPane = new JTabbedPane();

    try
    {
      String projectFilename = VolumeProject.singleton().SharedString;

      this.volumeWidget = new VolumeStackController(projectFilename);
      this.addComponent(this.tabbedPane,10);

      IDatabaseConnection db = this.volumeWidget.traceTableConnection();

      this.stackTable = new TableWrapperWidget(db,labels[1],DatabaseEnum.StackTraceTable);
      this.stackPanel = new VolumeStack_SimpleViewerWidget(this.volumeWidget);

      this.tabbedPane.addTab(labels[2],this.stackPanel);
      this.tabbedPane.addTab(labels[0],this.stackTable);
    }
    catch (Exception exc) {ExceptionMonitor.add(exc);}
  }
private static final String[] labels;

  // packed run of length-prefixed chunks, each XORed with a rotating key
  static
  {
    String[] decoded = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u000b';
    int offset = -1;

    while (true)
    {
      if (packedLength == 0) { labels = decoded; break; }
      ++offset;
      char[] chars = packed.substring(offset,offset + chunkLength).toCharArray();

      for (int charIndex=0;charIndex<chars.length;++charIndex)
      {
        int key;
        switch (charIndex % 7)
        {
          case 0:  key = 76;  break;
          case 1:  key = 124; break;
          case 2:  key = 78;  break;
          case 3:  key = 97;  break;
          case 4:  key = 64;  break;
          case 5:  key = 93;  break;
          default: key = 58;  break;
        }
        chars[charIndex] = (char)(chars[charIndex] ^ (12 ^ key));
      }

      decoded[count++] = new String(chars).intern();

      if ((offset += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      labels = decoded;
      break;
    }
  }

}
