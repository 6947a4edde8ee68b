package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeUpdater;
import com.BrasaLin.Windows.Refraction.DelayTime.DataKind;
import com.BrasaLin.Windows.Refraction.DelayTime.ViewDialog;
import com.BrasaLin.Windows.Refraction.Picking.PickColumnDialog;
import com.BrasaLin.Windows.Shared.MessageDialog;

public class PicksRefraction
{
    protected static PicksRefraction instance = null;

    public static boolean enabled = true;

    //set up for message to the user
    protected MessageBuilder builder = new MessageBuilder();

    private final static String strings[];

    // decode the string table
    static
    {
        String[] decoded = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = 'b';
        int position = -1;
        int key = 41;
        boolean lastBlock = false;
        while (true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++)
            {
                int mask;
                switch (n % 7)
                {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 14;
                        break;
                    case 3:
                        mask = 72;
                        break;
                    case 4:
                        mask = 5;
                        break;
                    case 5:
                        mask = 48;
                        break;
                    default:
                        mask = 32;
                        break;
                }
                chars[n] = (char) (chars[n] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock)
                break;
            packed = "";
            packedLength = ""
                    .length();
            chunkLength = 'e';
            position = -1;
            key = 3;
            lastBlock = true;
        }
        strings = decoded;
    }

    protected PicksRefraction()
    {
        try
        {
            ParameterTree settings = SharedApplicationData.singleton().getParameterTree();
            enabled = settings.bool_get(strings[5], true);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }

    }

    public static PicksRefraction getInstance()
    {
    	try
    	{
    		if(instance == null)
                instance = new PicksRefraction();
            return instance;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return null;
    	}    	
    }

    public void onInit()
    {
    }

    public void refreshIfNeeded()
    {    	
        try
    	{
        	if (!enabled)
                return;

            // Needs delay model 
            RefractionContext.ensureInitialized();
            DelayTimeModel DTM = RefractionContext.getInstance().getDelayTimeModel();

            int count = DTM.getCount();

            if(count < 1)
                return;                                                         // early exit

            MessageDialog.Options b = new MessageDialog.Options();
            String Update = strings[10];
            String Edit = strings[6];
            String Details = strings[16];
            String Message = strings[1];
            b.add(Message, Details, Update);
            b.add("", null, Edit);

            String title = null;
            MessageDialog d = new MessageDialog(title, null, strings[2], b);

            try
            {
                if(d.choice.equalsIgnoreCase(Update))
                    DelayTimeUpdater.getInstance().recalculate();
            }
            catch (Exception e)
            {
            	throw wrapException(e);
            }
    	}        
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}        	
    }

    public void refreshAll()
    {
    	try
    	{
    		if (!enabled) // early exit
                return;

            // Depends on DTM 
            RefractionContext.ensureInitialized();
            DelayTimeModel DTM = RefractionContext.getInstance().getDelayTimeModel();

            int count = DTM.getCount();

            MessageDialog.Options b = new MessageDialog.Options();
            String Show = strings[4];
            String Calc = strings[7];
            String Edit = strings[6];
            String Message = strings[14];
            if(count >= 1)
                Message = strings[15];
            b.add(strings[8], Message, Show);

            if(count >= 1)
            {
                Message = strings[0];
                b.add(strings[2], Message, Calc);
            }

            b.add("", null, Edit);

            String title = strings[17];
            MessageDialog d = new MessageDialog(title, null, strings[2], b);

            if(d.choice.equalsIgnoreCase(Show))
                new ViewDialog(DataKind.Type.Picks, false);

            try
            {
                if(d.choice.equalsIgnoreCase(Calc))
                    DelayTimeUpdater.getInstance().recalculate();
            }
            catch (Exception e)
            {
            	throw wrapException(e);
            }

    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    	
    }

    public void addPick(String newPick)
    {
    	try
    	{
    		if(!enabled) // early exit
                return;

            MessageDialog.Options b = new MessageDialog.Options();
            String Cancel = strings[3];
            String Add = strings[12];
            String Message_t = String.format(strings[11], newPick);

            b.add(strings[13], Message_t, Cancel);
            b.add("", null, Add);

            MessageDialog d = new MessageDialog(null, null, strings[9], b);

            if(d.choice.equalsIgnoreCase(Cancel))
            {
                PickColumnDialog pcd = PickColumnDialog.getInstance();

                try
                {
                    pcd.showDialog(newPick);

                    if(pcd.finished)
                        Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                catch (Exception e)
                {
                	throw wrapException(e);
                }
            }

    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    
    }

    // Builds up a message text piece by piece
    protected class MessageBuilder
    {
        protected String text = strings[2];
        protected boolean pending = true;

        private static final String[] strings;

        // decode the string table
        static
        {
            String[] decoded = new String[6];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = '\u0007';
            int position = -1;
            int key = 41;
            boolean lastBlock = false;
            while (true)
            {
                position++;
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                for (int n = 0; n < chars.length; n++)
                {
                    int mask;
                    switch (n % 7)
                    {
                        case 0:
                            mask = 27;
                            break;
                        case 1:
                            mask = 54;
                            break;
                        case 2:
                            mask = 113;
                            break;
                        case 3:
                            mask = 31;
                            break;
                        case 4:
                            mask = 74;
                            break;
                        case 5:
                            mask = 40;
                            break;
                        default:
                            mask = 60;
                            break;
                    }
                    chars[n] = (char) (chars[n] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += chunkLength) < packedLength)
                {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                if (lastBlock)
                    break;
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0004';
                position = -1;
                key = 95;
                lastBlock = true;
            }
            strings = decoded;
        }

        public void reset()
        {
            text = strings[1];
            pending = false;
        }

        public String finish()
        {
            if(pending)
                reset();

            text += strings[0];
            pending = true;

            return text;
        }

        public String append(String AddStr, boolean Finish)
        {
        	try
        	{
        		if(pending)
                    reset();

                text += AddStr;
                text += strings[4];

                if(Finish)
                    return finish();

                return strings[3];
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        		return strings[5];
        	}
        	
        }

    };

	private static Exception wrapException(Exception ex)
	{
		return ex;
	}
}
