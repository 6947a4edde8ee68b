package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Ensemble.Worker.WorkerRegistry;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Tools.ResourceLocator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WorkerMenuButton extends JButton implements ActionListener, MouseListener
{
	protected EnsembleWorker_Sequence sequence;
	
	protected WeakReference<WorkerSelectionListener> listenerRef;
	
	protected JPopupMenu popupMenu=null;
	
	protected boolean includeHidden=true;
	
	
	private static final String[] stringTable;
	static
	{
		String[] table=new String[3];
		unpack("", '\u0003', 8, table, 0);
		stringTable=table;
	}

	/**
	 * Decodes the length-prefixed entries of the given data into the table, starting at the given index, and returns the next free index
	 */
	private static int unpack(String data, int firstLength, int seed, String[] table, int index)
	{
		int entryLength=firstLength;
		int pos=0;
		while(true)
		{
			char[] block=data.substring(pos, pos+entryLength).toCharArray();
			for(int ii=0;ii<block.length;ii++)
			{
				int xor;
				switch(ii%7)
				{
					case 0:xor=48;break;
					case 1:xor=68;break;
					case 2:xor=4;break;
					case 3:xor=89;break;
					case 4:xor=66;break;
					case 5:xor=42;break;
					default:xor=97;
				}
				block[ii]=(char)(block[ii]^(seed^xor));
			}
			table[index++]=(new String(block)).intern();
			pos+=entryLength;
			if(pos>=data.length()) return index;
			entryLength=data.charAt(pos);
			pos++;
		}
	}
	
	
	public WorkerMenuButton(EnsembleWorker_Sequence _sequence, boolean _includeHidden, WorkerSelectionListener _listener)
	{
		super();
		int mode=FeatureFlags.getMode();
		try
		{
			sequence=_sequence;
			includeHidden=_includeHidden;
			listenerRef=new WeakReference<>(_listener);
			URL imageURL=ResourceLocator.find(stringTable[1]);
			
			setToolTipText(stringTable[0]);
			if(imageURL!=null) 
			{
				setIcon(new ImageIcon(imageURL, stringTable[2]));
			}
			// the text is left out only when the icon was set and the mode is zero
			if(imageURL==null || mode!=0)
				setText(stringTable[2]);
			
			addMouseListener(this);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try {
		if(!(e.getSource() instanceof WorkerMenuItem)) return;
		WorkerMenuItem item=(WorkerMenuItem)e.getSource();
		Class<? extends EnsembleWorker_Base> workerClass=item.worker.getClass();
		
		ClassLoader loader=this.getClass().getClassLoader();
		
		WorkerSelectionListener listener=listenerRef.get();
		
		if(listener!=null) 
			listener.onWorkerSelected(workerClass.newInstance());
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}
	
	protected void showPopup(MouseEvent e)
	{
		int mode=FeatureFlags.getState();
		try
		{
			if(popupMenu==null)
			{
				WorkerRegistry registry=WorkerRegistry.getInstance();
				ArrayList<String> categoryList=registry.getCategories(includeHidden, sequence.getType());
				
				popupMenu = new JPopupMenu();
				for(String category : categoryList)
				{
					JMenu menu = new JMenu(category);
					popupMenu.add(menu);
					ArrayList<EnsembleWorker_Base> workerList=registry.getWorkers(category);

					if(mode!=0)
					{
					for(EnsembleWorker_Base worker : workerList)
					{
						WorkerMenuItem item=new WorkerMenuItem(worker);
						item.addActionListener(this);
						menu.add(item);
					}	
				}	
					else return;
				}
			}
			
			popupMenu.show(e.getComponent(), e.getX(), e.getY());
			
		    popupMenu.setVisible(true);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		try {
		showPopup(e);
		}
		catch (Exception ex) {ExceptionMonitor.add(ex);}
	}

	@Override
	public void mouseReleased(MouseEvent e) {}
	
	public static interface WorkerSelectionListener
	{
		void onWorkerSelected(EnsembleWorker_Base selected);
	}
	
	protected static class WorkerMenuItem extends JMenuItem
	{
		public EnsembleWorker_Base worker;
		public WorkerMenuItem(EnsembleWorker_Base _worker)
		{
			int mode=FeatureFlags.getMode();
			setText(_worker.concat());
			worker=_worker;
			if(mode!=0)
			{
				RefractionProject.process(new RefractionProject[1]);
			}
		}
	}

}
