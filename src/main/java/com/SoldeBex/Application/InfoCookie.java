/*
 * Holds registration details and usage dates, and writes them as a plain-text record to a hidden
 * file in the shared home directory and to a .bak copy. The constructor fixes both paths, runs
 * read to set the valid flag, and seeds Usage with the current time. toString mixes these fields
 * with Environment values, including a number derived from the local MAC address, so
 * Environment.init should run before save or print.
 */
package com.SoldeBex.Application;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class InfoCookie
{
    public String CompanyName = "";
    public String ContactName = "";
    public String EmailAddress = "";
    public String Phone = "";
    public String Address = "";
    public String CompanyType = "Processing";
    public Boolean UseQualavo = false;
    
    public ArrayList<Date> Usage;

    
  
    
    
    /**
     * Home directory plus /.infoc.pecos; the backup is the same path with .bak appended.
     */
    private final String CookieLocation;
    private final String CookieLocation_Backup;
    private static final Charset COOKIE_ENCODING = StandardCharsets.UTF_8;
    
    

    public InfoCookie()
    {
        Usage = new ArrayList<Date>();
        SharedApplicationData sd = SharedApplicationData.singleton();
        CookieLocation = sd.homeDirectory() + "/" + ".infoc.pecos";
        CookieLocation_Backup = CookieLocation + ".bak";
        
        

        getInternalInfo();
        
        // read does not fill Usage, so it is empty here and a new instance starts with one date,
        // the construction time.
        if(Usage.isEmpty())
        {
            appendCurrentDate();
        }
        
    }
    
    public final void getInternalInfo()
    {
       read();
    }
    
    public void fillWithJunk()
    {
        CompanyName = "sassdsddd";
        ContactName = "asdgsfdag";
        EmailAddress = "sad@dfg.com";
        Phone = "425566";
        Address = "dfg";
        UseQualavo = false;
    }
    
    @Override
    public String toString()
    {
        // Layout: blank line, company, contact, email, phone, blank, address, type, flag, blank,
        // six Environment-derived lines, blank, one line per usage date, then three newlines.
        String s = "";
        try{
            
            s = s + "\n";
            s = s + CompanyName + "\n";
            s = s + ContactName + "\n";
            s = s + EmailAddress + "\n";
            s = s + Phone + "\n";
            s = s + "\n";
            s = s + Address + "\n";
            s = s + CompanyType + "\n";
            s = s + UseQualavo.toString() + "\n";
            s = s + "\n";
            s = s + Environment.EXT_IP_ADDRESS + "\n";
            s = s + Environment.LOCAL_IP_ADDRESS + "\n";
            // Writes 0 when the MAC check fails.
            s = s + getEncryptedMAC() + "\n";
            s = s + Environment.OS_TYPE + "\n";
            s = s + Environment.LOCAL_USER_NAME + "\n";
            s = s + Environment.LOCAL_HOST_NAME + "\n";
            s = s + "\n";
            
            for(Date date : Usage)
            {
                s = s + date.toString() + "\n";
            }
            
            s = s + "\n";
            s = s + "\n";
            s = s + "\n";
        }
        catch(Exception ex)
        {
            // The failure is recorded and the text built so far is returned.
            ExceptionMonitor.add(ex);
        }
        return s;
    }
    
    public void print()
    {
        print(System.out);
    }
    
    public void print(OutputStream os)
    {
        try
        {
            // A null stream is ignored.
            if(os != null)
            {
                os.write(this.toString().getBytes());
            }
        }
        catch(IOException ioe)
        {
            ExceptionMonitor.add(ioe);
        }
    }
    
    public void save()
    {
        FileOutputStream fos = null;
        
        try
        {
            // The same text goes to the primary file and then the backup; if the first write
            // throws, the backup is not written.
            fos = new FileOutputStream(CookieLocation);
            print(fos);
            fos.close();
            
            fos = new FileOutputStream(CookieLocation_Backup);
            print(fos);
            fos.close();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        finally
        {
            // Closes whichever stream was opened last; closing an already closed FileOutputStream
            // has no effect.
            if(fos != null)
                {try{fos.close();}catch(IOException e){}}
        }
        
    }
    
    
    
    public void read()
    {
        Path path = Paths.get(CookieLocation);
        
        // Only existence is checked: valid becomes true when the primary file exists and false
        // otherwise, and no fields are loaded.
        if(Files.notExists(path))
        {
            valid = false;
            return;
        }
        BufferedReader br = null;

        valid = true;

        if (br != null) try { br.close(); } catch (IOException ex) { ExceptionMonitor.add(ex); }
    }
    
    
    
    private Boolean valid = false;
    public Boolean isValid(){return valid;}
    
    private Boolean testMAC(){return testMAC(null);}
    /**
     * With smac null the local MAC is compared with itself. Either way the value passes only if,
     * with colons removed, it equals the local MAC ignoring case, has 12 characters and is all
     * hex; when init found no MAC the length test fails.
     */
    private Boolean testMAC(String smac)
    {
        String s = "";
        try
        {
            if(smac == null)
            {
                s = Environment.LOCAL_MAC_ADDRESS;
            }
            else
            {
                s = smac;
            }
            
            s = s.replaceAll(":", "");

            if(!s.equalsIgnoreCase(Environment.LOCAL_MAC_ADDRESS.replaceAll(":", ""))
					)
            {
				throw new Exception("Saved MAC Address does not match system");
            }
       
            if (s == null)
            {
                throw new Exception("MAC address null");
            }

            if (s.length() != 12)
            {
                throw new Exception("Malformed MAC address: " + s);
            }

            if (!s.matches("^[0-9a-fA-F]+$"))
            {
                throw new Exception("MAC Address is not hex format: " + s);
            }
         
            return true;
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
        return false;
    }
    
    private String decryptMAC(long dmac)
    {
        String s = "";
        try
        {
            // Reverses getEncryptedMAC into lowercase hex without leading zeros, e.g. 60 / 6 = 10,
            // shown as a.
            dmac = dmac / 6;
            return Long.toHexString(dmac);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return s;
    }
    
    private long getEncryptedMAC()
    {
        long base10s = 0;
        try
        {
            // A failed check yields 0, which then appears in toString and getCookieFileName.
            if(!testMAC()){return 0;}
            
            String s = "";
            s = Environment.LOCAL_MAC_ADDRESS;
            s = s.replaceAll(":", "");
            
            // Twelve hex digits are at most about 2.8e14; times six is about 1.7e15, well within a
            // long. Example: 00:00:00:00:00:0A parses to 10 and becomes 60.
            base10s = Long.parseLong(s, 16);
        
            // dec num * 6 (encrypted)
            base10s = base10s * 6;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return base10s;
    }
    
    public void deleteCookieFile()
    {
        // Only the primary file is removed; the .bak copy stays, and valid is cleared even if
        // deletion fails.
        Path path = Paths.get(CookieLocation);
        if(Files.exists(path))
        {
            try
            {
                Files.delete(path);
            }
            catch(Exception ex)
            {
                ExceptionMonitor.add(ex);
            }
            
        }
        valid = false;
    }

    private void appendCurrentDate()
	{
		Date rightNow = new Date();
		Usage.add(rightNow);
	}
	
	
	public void showRegDlg()
	{
        try{
            
            // The panel receives this cookie; the dialog is modal, so setVisible blocks until it
            // closes.
            RegistrationDlg rd = new RegistrationDlg(this);

            JDialog dlg = new JDialog(new JFrame(), true);
            dlg.add(rd);
            dlg.setTitle("Please enter some information to register");
            dlg.pack();
            dlg.setLocationRelativeTo(null);
            dlg.setVisible(true);
        }
        catch(Exception ex){ExceptionMonitor.add(ex);}
    }
	
    public long getMAC(){return getEncryptedMAC();}
    public String getCookieLocation(){return CookieLocation;}
    public String getCookieFileName()
    {
        String s = "";
        
        // Prefixes the MAC number to the file name, e.g. 60 gives 60.infoc.pecos, or 0.infoc.pecos
        // when the MAC check fails.
        s = getMAC() + CookieLocation.substring(CookieLocation.lastIndexOf("/")+1);
        return s;
    }
}
