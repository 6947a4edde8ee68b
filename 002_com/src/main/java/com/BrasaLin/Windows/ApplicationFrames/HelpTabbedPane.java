package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Shared.ab;
import com.BrasaLin.Windows.Shared.ac;
import com.BrasaLin.Windows.Shared.q;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class HelpTabbedPane
extends JTabbedPane
implements FrameContent
{
    private static final String[] tabNames;

    // Tab names are stored encoded and decoded chunk by chunk when the class is loaded
    static
    {
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\u0016';
        int position = -1;
        int key = 90;
        boolean secondPart = false;
        while ( true )
        {
            position++;
            char[] chars = encoded.substring( position , position + chunkLength ).toCharArray();
            for ( int index = 0 ; index < chars.length ; index++ )
            {
                int mask;
                switch ( index % 7 )
                {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 13;
                        break;
                    case 4:
                        mask = 14;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 9;
                        break;
                }
                chars[index] = (char) ( chars[index] ^ ( key ^ mask ) );
            }
            decoded[count++] = new String( chars ).intern();
            if ( ( position += chunkLength ) < encodedLength )
            {
                chunkLength = encoded.charAt( position );
                continue;
            }
            if ( secondPart ) break;
            secondPart = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\u0006';
            position = -1;
            key = 42;
        }
        tabNames = decoded;
    }

    @Override
    public String getTitle()
    {
        return tabNames[4] ;
    }

    @Override
    public String getSubtitle()
    {
        return tabNames[3] ;
    }

    @Override
    public String getDescription()
    {
        return tabNames[5] ;
    }

    @Override
    public boolean isEnabled()
    {
        return true ;
    }

    public HelpTabbedPane()
    {
        super();
        try
        {
            this.addTab( tabNames[ 0 ] , new q() );
            this.addTab( tabNames[ 1 ] , new ac() );
            this.addTab( tabNames[ 2 ] , new ab() );
            JList<String> changeLogList = new JList<String>();
            changeLogList.setModel( ChangeLog_Qualavo.singleton().getListModel() ) ;
            JScrollPane scrollPane = new JScrollPane() ;
            scrollPane.getViewport().setView( changeLogList );
            this.addTab( tabNames[ 6 ] , scrollPane );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }
    
}
