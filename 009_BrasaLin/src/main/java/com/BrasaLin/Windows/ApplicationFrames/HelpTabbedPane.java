package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Shared.ReportPanel;
import com.BrasaLin.Windows.Shared.TraceInfoPanel;
import com.BrasaLin.Windows.Shared.FilePanel;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class HelpTabbedPane extends JTabbedPane implements FrameContent {

    private static final String s[];

    // Decodes the tab titles and texts
    static {
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int index = -1;
        outer: while(true) {
            int seed = 118;
            index++;
            String chunk = encoded.substring(index, index + chunkLength);
            int pass = -1;
            while(true) {
                int currentPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentSeed = seed;
                int position = 0;
                while(true) {
                    if(charCount <= position) {
                        String value = new String(chars).intern();
                        switch(currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if((index += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(index);
                                    break;
                                }
                                s = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if((index += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(index);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0016';
                                index = -1;
                                break;
                        }
                        seed = 110;
                        index++;
                        chunk = encoded.substring(index, index + chunkLength);
                        pass = 0;
                        break;
                    }
                    int key;
                    switch(position % 7) {
                        case 0:
                            key = 97;
                            break;
                        case 1:
                            key = 28;
                            break;
                        case 2:
                            key = 9;
                            break;
                        case 3:
                            key = 53;
                            break;
                        case 4:
                            key = 60;
                            break;
                        case 5:
                            key = 21;
                            break;
                        default:
                            key = 102;
                            break;
                    }
                    chars[position] = (char) (chars[position] ^ (currentSeed ^ key));
                    position++;
                }
            }
        }
    }

    @Override
    public String                   getTabName( )
    {
        return s[3];
    }

    @Override
    public String                   getTabTitle( )
    {
        return s[0];
    }

    @Override
    public String                   getHelpText( )
    {
        return s[6];
    }

    @Override
    public boolean                  isContentEnabled( )
    {
        return true;
    }

    public HelpTabbedPane( )
    {
        try
        {
            addTab(s[5], new FilePanel( ));
            addTab(s[2], new TraceInfoPanel( ));
            addTab(s[4], new ReportPanel( ));


            // Get change log and display it on list
            ChangeLog_Qualavo changeLog = ChangeLog_Qualavo.singleton( );

            // Get the list model
            DefaultListModel<String> listModel = changeLog.getListModel( );

            // Create JList from model
            JList<String> list = new JList<String>( );
            list.setModel(listModel);

            // Create scroll pane
            JScrollPane scrollPane = new JScrollPane( );
            scrollPane.getViewport( ).setView(list);

            // Add scroll pane to tab panel

            addTab(s[1], scrollPane);

        }
        catch (Exception e)
        {
            e.printStackTrace( );
        }

    }
}
