/*
 * Shows one Page at a time in a CardLayout under titleLabel, with cancelButton, stepLabel,
 * backButton and nextButton below. actionPerformed drives the steps: it asks the current page
 * whether it may go on, tells the page it is being left, moves pageIndex, then calls refreshPage
 * to relabel the controls and to show and activate the new card. Only components that are
 * ISimpleWizardPage get these calls. Callers construct the dialog, call showDialog, which blocks
 * while the modal dialog is up, and then read Finish and aborted.
 */
package com.BrasaLin.Windows.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class SimpleWizardDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	
	//Purpose:  Wizard dialog
	
	//Wizard step
	public static class Page
	{
		public JComponent component;
		/**
		 * constraints is the card name used both to add the component to cardPanel and to show it,
		 * so each page needs its own.
		 */
		public String title, constraints;
		public Page(JComponent component, String title, String constraints) { this.component = component; this.title = title; this.constraints =  constraints; }
	}
	
	protected ArrayList<Page> pages;
	/**
	 * Index into pages of the card on show; actionPerformed keeps it between 0 and pages.size()-1.
	 */
	protected int pageIndex;
	protected JPanel cardPanel;
	protected CardLayout cardLayout;
	protected JLabel titleLabel, stepLabel;
	protected JButton nextButton,backButton,cancelButton;
	
	//Data to retrieve from the caller
	public boolean Finish, aborted;
	
	//Construct stub
	public SimpleWizardDialog(ArrayList<Page> pages, String title, int width, int height)
	{
		this(pages, title, width, height, false);
	}
		
	//Construct
	//Purpose:  The caller calls this->showDialog()
	public SimpleWizardDialog(ArrayList<Page> pages, String title, int width, int height, boolean closeOnExit) 
	{
		super();
		this.Finish=false;
		this.aborted=false;
		
		//Attributes
		this.pageIndex = 0;
		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		titleLabel = new JLabel("",JLabel.CENTER);
		stepLabel = new JLabel("",JLabel.CENTER);
		
		try 
		{
			this.getContentPane().setLayout(new BorderLayout());
			this.pages = pages;
			
			//Card layout
			cardPanel.setLayout(cardLayout);
			
			//Title label
			titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			titleLabel.setForeground(Color.blue);
			Tools_FontChanger.changeSizeOfFont(titleLabel, 3, true);
			
			//Left panel
			LinearLayoutWidget leftPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			leftPanel.addComponent(titleLabel,0);
			leftPanel.addComponent(cardPanel,10);
			
			for(Page page : pages) 
			{
				cardPanel.add(page.component,page.constraints);
				// Each page's listener is subscribed only once, here; a listener that calls back
				// lands in handleGenericObjectListener.
				if(page.component instanceof ISimpleWizardPage) if(((ISimpleWizardPage)page.component).listener()!=null) ((ISimpleWizardPage)page.component).listener().addListener(this);
			}
			
			//Buttons
			LinearLayoutWidget controlsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,3,null);
			cancelButton = controlsPanel.createButton(strings[7],this,0);
			controlsPanel.addComponent(stepLabel,10);
			backButton = controlsPanel.createButton(strings[0],this,0);
			nextButton = controlsPanel.createButton(strings[5],this,0);
			
			this.getContentPane().add(leftPanel,strings[8]);
			this.getContentPane().add(controlsPanel,strings[4]);
			// Must follow the button creation above, since refreshPage sets the text and enabled
			// state of nextButton and backButton.
			refreshPage();
			
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			if(closeOnExit) this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			else this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			
			this.setSize(width,height);
			this.setLocationRelativeTo(null);
			this.setTitle(title);
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}

	//Call (after pages have been added)
	public void showDialog
	(
			
	) 
	{
		try 
		{
			//Reset
			Finish = false;
			
			//Reset all pages
			for(Page page : pages) 
			{
				if(page.component instanceof ISimpleWizardPage) ((ISimpleWizardPage)page.component).dialogJustOpened();
			}
			
			//Refresh [startup] page
			pageIndex=0; 
			refreshPage();
			
			//Reset all pages again
			for(Page page : pages) 
			{
				// Every page is reset both before and after refreshPage activates page 0, so page
				// 0 sees reset, then activate, then reset.
				if(page.component instanceof ISimpleWizardPage) ((ISimpleWizardPage)page.component).dialogJustOpened();
			}
			
			//(Make visible)
			this.setVisible(true);
			// setVisible blocks for this application-modal dialog, so this line runs only after
			// the dialog has been hidden or disposed.
			this.requestFocus();
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}
	
	public  void handleGenericObjectListener(Object source, Object data) 
	{
		String signal;
		
		try 
		{
			if(data==null||!(data instanceof String)) return;
			signal = (String)data;
			
			if(signal.equalsIgnoreCase(strings[1])) 
			{
				// Ends the wizard from any page: both flags go true and the dialog is disposed
				// without asking okayToGoToNextPage or calling leavingPage. No other path sets
				// aborted, and showDialog doesn't clear it.
				this.Finish=true;
				this.aborted=true;
				this.dispose();
			}
			
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}
	
	protected void refreshPage() 
	{
		try 
		{
			// The step text is formatted from strings[2] with the 1-based step and the page count;
			// for example, pageIndex 1 of 4 pages passes 2 and 4.
			stepLabel.setText(String.format(strings[2],pageIndex+1,pages.size()));
			// On the last page, for example pageIndex 3 of 4, nextButton takes strings[6]; on
			// every other page it takes strings[3]. With an empty pages list, get(0) below throws,
			// and the exception is only reported.
			if(pageIndex>=pages.size()-1) nextButton.setText(strings[6]); else nextButton.setText(strings[3]);
			backButton.setEnabled(pageIndex>=1);
			titleLabel.setText(pages.get(pageIndex).title);
			
			cardLayout.show(cardPanel, pages.get(pageIndex).constraints);
			if(pages.get(pageIndex).component instanceof ISimpleWizardPage) ((ISimpleWizardPage)pages.get(pageIndex).component).activatePage();
			
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try 
		{
			if(e.getSource() == cancelButton) 
			{
				Finish = false;
				this.dispose();
			}
			if(e.getSource() == nextButton && pages.get(pageIndex).component instanceof ISimpleWizardPage) 
			{
				ISimpleWizardPage wizardPage = ((ISimpleWizardPage)pages.get(pageIndex).component);
				// A veto returns before leavingPage, so the page stays current and is told
				// nothing.
				if(!wizardPage.okayToGoToNextPage()) return;
			}
			if((e.getSource() == nextButton||e.getSource() == backButton)&&(pages.get(pageIndex).component instanceof ISimpleWizardPage))
			{
				ISimpleWizardPage wizardPage = ((ISimpleWizardPage)pages.get(pageIndex).component);
				// Back skips the veto. Both directions call leavingPage, and Next calls it even on
				// the last page, just before finishing.
				wizardPage.leavingPage();
			}
			if(e.getSource() == nextButton) 
			{
				// Next on the last page, for example pageIndex 2 of 3, sets Finish and disposes
				// the dialog instead of moving on.
				if(pageIndex<pages.size()-1) { pageIndex++; refreshPage(); }
				else 
				{
					this.Finish=true;
					this.dispose();
				}
			}
			if(e.getSource() == backButton) if(pageIndex>=1) { pageIndex--; refreshPage(); }
			
		} 
		catch (Exception d) 
		{
			ExceptionMonitor.add(d);
		}
		
	}
	
	private static String tag = "";
	public static void setTag(String tag) { SimpleWizardDialog.tag = tag; }
	public static String getTag() { return tag; }
	
	private final static String[] strings;
	static
	{
		String[] ss = new String[9];
		int count = 0;
		setTag("");
		
		//Two encoded segments, each with its own first length and key
		String[] segments = { "", "" };
		char[] firstLengths = { 11, 6 };
		int[] keys = { 97, 107 };
		for(int seg = 0; seg < segments.length; seg++)
		{
			// Each segment is a run of strings: the first string's length comes from firstLengths,
			// and each later string's length from the char just before it.
			String s = segments[seg];
			int length = s.length();
			// An empty segment is skipped and adds no strings, leaving its slots in ss null.
			if(length == 0) continue;
			char c = firstLengths[seg];
			int p = -1;
			while(true)
			{
				p++;
				// The p++ steps past the length char (or from -1 to 0 on entry), so this takes the
				// c chars that follow it.
				char[] chars = s.substring(p, p + c).toCharArray();
				for(int l = 0; l < chars.length; l++)
				{
					int k;
					switch(l % 7)
					{
						case 0: k = 111; break;
						case 1: k = 126; break;
						case 2: k = 47; break;
						case 3: k = 21; break;
						case 4: k = 76; break;
						case 5: k = 79; break;
						default: k = 9; break;
					}
					chars[l] = (char)(chars[l] ^ (keys[seg] ^ k));
				}
				ss[count++] = new String(chars).intern();
				//Each following string is preceded by its length
				if((p += c) < length) { c = s.charAt(p); continue; }
				break;
			}
		}
		strings = ss;
	}
}
