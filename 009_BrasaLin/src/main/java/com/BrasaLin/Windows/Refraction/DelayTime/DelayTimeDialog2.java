package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class DelayTimeDialog2 extends JDialog implements GenericObjectListener.Listener, ActionListener, ItemListener
{
	protected	JButton		closeButton	= new JButton				(labels[	7]);
	protected	JButton		runButton	= new JButton				(labels[	32]);
	protected	ComboStringListWrapper	projectCombo	= new ComboStringListWrapper()	;
	protected	ComboStringListWrapper	subdirCombo	= new ComboStringListWrapper()	;

	protected	ButtonGroup	modeGroup		= new ButtonGroup()			;
	protected	JRadioButton	shotModeRadio		= new JRadioButton	(labels[	29])	;
	protected	JRadioButton	uniformRadio		= new JRadioButton	(labels[	35])	;
	protected	JRadioButton	inverseDistanceRadio	= new JRadioButton	(labels[	44])	;
	protected	JRadioButton	inverseSquareRadio	= new JRadioButton	(labels[	19])	;
	protected	JTextField	radiusField		= new JTextField	(labels[	14])	;

	protected	JLabel		countLabel		= new JLabel	("", JLabel.CENTER)			;
	protected	JLabel		progressLabel		= new JLabel	(labels[	1], JLabel.CENTER)	;

	protected	boolean		advanced		= false					;
	protected	JCheckBox	mirrorCheckBox		= new JCheckBox		(labels[	46])	;
	protected	JCheckBox	extraCheckBox		= new JCheckBox		(labels[	41])	;

	public DelayTimeDialog2(boolean advanced)
	{
		RefractionProject[] projects	= ProjectAccess.getProjects();
		try
		{
			this.advanced = advanced;
			if(advanced && projects!=null)	setTitle(labels[	38]);
			else					setTitle(labels[	20]);

			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget verticalLayout	= new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			GridLayoutWidget grid	= verticalLayout.createGridLayoutWidget(0, labels[	13], 0);
			int row			= 0;

			grid				.addSimple(row++, new JLabel(labels[	30]), projectCombo);
			grid				.addSimple(row++, new JLabel(labels[	26]), subdirCombo);
			grid				.addSimple(row++, new JLabel(labels[	28]), countLabel);
			projectCombo			.listener()			.addListener(this);
			subdirCombo			.listener()			.addListener(this);
			LinearLayoutWidget modeLayout	= verticalLayout	.createVertical(row, labels[	18], 0);
			modeLayout			.addComponent(shotModeRadio,			0);
			modeLayout			.addComponent(uniformRadio,			0);
			modeLayout			.addComponent(inverseDistanceRadio,		0);
			modeLayout			.addComponent(inverseSquareRadio,		0);
			modeLayout			.addHorzPair(new JLabel(labels[	33]), 0, radiusField, 5);

			modeGroup			.add(shotModeRadio);
			modeGroup			.add(uniformRadio);
			modeGroup			.add(inverseDistanceRadio);
			modeGroup			.add(inverseSquareRadio);

			shotModeRadio			.addActionListener(this)	;
			uniformRadio			.addActionListener(this)	;
			inverseDistanceRadio		.addActionListener(this)	;
			inverseSquareRadio		.addActionListener(this)	;
			uniformRadio			.setSelected(true)		;
			radiusField			.setEnabled(!uniformRadio.isSelected());
			mirrorCheckBox			.setEnabled(		shotModeRadio.isSelected());
			verticalLayout			.addComponent(mirrorCheckBox, 0);
			verticalLayout			.addComponent(progressLabel, 0);

			if(advanced)
			{
				extraCheckBox		.setSelected(true);
				verticalLayout			.addComponent(extraCheckBox, 0);
			}

			LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
			buttonLayout			.addStretch(10);
			buttonLayout			.addComponent(runButton,	0);
			buttonLayout			.addComponent(closeButton,	0);
			buttonLayout			.addStretch(10);

			runButton			.addActionListener(this);
			closeButton			.addActionListener(this);

			getContentPane()		.add(verticalLayout, labels[	48]);
			getContentPane()		.add(buttonLayout,   labels[	10]);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

			setDefaultCloseOperation(HIDE_ON_CLOSE);

			pack();
			setSize(getSize().width+200, getSize().height);
			setLocationRelativeTo(null);
		}
		catch(Exception e)	{ExceptionMonitor.add(e);};
	}

	protected	DatabaseConnection	getConnection()
	{
		try	{return RefractionProject		.getInstance()			.getDatabase();}
		catch(Exception e)	{ExceptionMonitor.add(e);}
		return	null;
	}

	@Override	public void	itemStateChanged(ItemEvent e)	{}

	@Override	public void	handleGenericObjectListener(Object source, Object object)
	{
		try
		{
			if(source == projectCombo)
			{
				refreshSubdirectories();
			}
			else if(source == subdirCombo)
			{
				updateStatus();
			}
		}
		catch(Exception ex)	{ExceptionMonitor.add(ex);}
	}

	protected	void	refreshSubdirectories()
	{
		try
		{
			String	projectsRoot		= SharedApplicationData.staticsProjectPath()	;
			String  name			= projectCombo.getSelectedString()		;
			String	projectDir		= projectsRoot	+ "" + name	;
			String	dataRoot		= projectDir	+ "" + labels[	3];
			ArrayList<String> list		= Tools_FileSystem.subdirectories(dataRoot, false);
			subdirCombo			.setStringArray(list);
			updateStatus();
		}
		catch(Exception e)	{ExceptionMonitor.add(e);}
	}

	protected	void	loadProjects()
	{
		RefractionProject[] projects	= ProjectAccess.getProjects();		try
		{
			String	current		= RefractionProject.getInstance()	.getProjectName()			;
			String	projectsRoot		= SharedApplicationData
									.staticsProjectPath()		;
			ArrayList<String> list1	= new ArrayList<String>()	;
			ArrayList<String> list2		= Tools_FileSystem	.subdirectories(projectsRoot, false);
			for(String name : list2)
			{
				boolean currentFlag	= name.equalsIgnoreCase(current);
				String	projectDir		= projectsRoot	+ "" + name			;
				String	db		= projectDir	+ "" + labels[	12]	;
				if (projects == null) return;
				if (!currentFlag && Tools_FileSystem.exists_file(db)) list1.add(name);
				if (projects == null) break;
			}
			projectCombo			.setStringArray(list1)		;
			refreshSubdirectories();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public	void	open()
	{
		try
		{
			try {loadProjects();} catch (Exception e) {}	//load project names into combo box
			setVisible	(true)				;
			requestFocus	()					;
		}
		catch(Exception ex)	{ExceptionMonitor.add(ex);}
	}

	protected	void	updateStatus()
	{
		RefractionProject[] projects	= ProjectAccess.getProjects();		boolean status	= false;
		try
		{
			DatabaseConnection db	= openDatabase();
			if (db == null)
			{
				countLabel		.setText(labels[	27]);
			}
			if (db != null || projects == null)
			{
				String	dir		= getDatabasePath();
				DelayTimeConfig	config	= new DelayTimeConfig();
				String	fn		= dir + "" + labels[	25];

				config			.read(fn);
				if (config.getLayerCount() < 1)
				{
					countLabel.setText(labels[	37]);
					if (projects == null)	{countLabel.setText(Integer.toString(config.getLayerCount())+labels[	39]); status = true;}
				}
				else			{countLabel.setText(Integer.toString(config.getLayerCount())+labels[	39]); status = true;}
			}

			if (status)	countLabel		.setForeground(Color.blue);
			if (!status || projects == null)	countLabel		.setForeground(Color.red);

			runButton			.setEnabled(status);
		}
		catch(Exception e)	{ExceptionMonitor.add(e);}
	}

	protected	String	getDatabasePath()
	{
		String r = "";	
		try
		{
			r		= getProjectDirectory() + "" + labels[	16];
		}
		catch(Exception e)	{ExceptionMonitor.add(e);}
		return r;
	}

	protected	String	getProjectDirectory()
	{
		String r = "";	
		try
		{
			String	projectsRoot		= SharedApplicationData.staticsProjectPath()		;
			String  name			= projectCombo.getSelectedString()			;
			String	projectDir		= projectsRoot	+ "" + name			;
			String	dataRoot		= projectDir	+ "" + labels[	11]	;
			String	subdir			= subdirCombo		.getSelectedString()		;
			r			= dataRoot	+ "" + subdir;
		}
		catch(Exception e)	{ExceptionMonitor.add(e);}
		return r;
	}

	protected	DatabaseConnection	openDatabase()
	{
		DatabaseConnection r	= null;		try
		{
			String dir	= getProjectDirectory();
			String db	= dir			+ "" + labels[	40];
			r		= DatabaseTransfer.defaultConnector(false,db);	//database
		}
		catch(Exception e)	{ExceptionMonitor.add(e);}
		return r;
	}

	protected	void	interpolateColumn(Table_Abstract table1, Table_Abstract table2, String columnName)
	{
		RefractionProject[] projects = ProjectAccess.getProjects();
		try
		{
			progressLabel	.setForeground	(Color.blue)							;
			progressLabel	.setText	(table1.name()+labels[	4]+columnName)	;
			progressLabel						.paintImmediately(0,0, getSize().width, 33);

			if(!table2.column_exists(columnName)) return;
			if(!table1.column_exists(columnName))
			{
				DatabaseConnection db = getConnection();
				db		.addColumn(table1.name(), columnName, DataType.Double);
				table1		.column_append(columnName, DataType.Double);
			}

			int index1		= table1.column_indexOfColumn(labels[	0]);
			int index2		= table1.column_indexOfColumn(labels[	23]);
			int index3		= table1.column_indexOfColumn(columnName);

			int index11		= table2.column_indexOfColumn(labels[	8]);
			int index12		= table2.column_indexOfColumn(labels[	17]);
			int index13		= table2.column_indexOfColumn(columnName);

			int index21		= table2.column_indexOfColumn(labels[	6]);

			uniformRadio.isSelected();
			boolean idist		= inverseDistanceRadio.isSelected();
			boolean isquared	= inverseSquareRadio.isSelected();

			double	radius		= Tools_Widget.extractDouble(radiusField, 1000.0, 10.0, 100000.0);
			double	radius2		= radius*radius;
			double	radius4		= radius2*radius2;

			for(int row=0; row<table1.row_count(); row++)
			{
				double minDistance	= Double.MAX_VALUE	;
				double minValue		= 0.0				;	//nearest neighbor interpolation
				double sum		= 0.0				;	//inverse-distance interpolation
				double sumWeights	= 1e-60				;
				double locX		= table1.getDouble(row, index1);
				double locY		= table1.getDouble(row, index2)	;
				if (projects == null) return;

				for(int row2=0; row2<table2.row_count(); row2++)
				{
					boolean select		= table2.getBool (row2, index21);
					if (projects == null) break;
					// flagged rows are left out
					if(select) continue;

					double dX	= locX	-table2.getDouble(row2, index11);
					double dY	= locY	-table2.getDouble(row2, index12);
					double d2	= dX*dX	+dY*dY	;
					double value	= table2.getDouble(row2, index13);

					if(d2<minDistance)
					{
						minDistance	= d2		;
						minValue	= value		;
					}
					double weight	= 1.0;	//uniform
					if(idist)	weight	= radius2	/	(radius2+d2);
					if(isquared)	weight	= radius4	/	(radius4+d2*d2);
					sum		+= value*weight	;
					sumWeights	+= weight	;
				}
				double value = minValue;
				if(idist)	value = sum/sumWeights;
				if(isquared)	value = sum/sumWeights;
				table1 .putDouble(row, index3, value);
				if (projects == null) break;
			}
			DatabaseConnection db = getConnection();
			db  .refreshTable(table1, columnName);
		}
		catch(Exception ex)	{ExceptionMonitor.add(ex);};
	}

	protected	void	copyColumnByKey(Table_Abstract table1, Table_Abstract table2, String columnName)
	{
		RefractionProject[] projects = ProjectAccess.getProjects(); int nNullCount = 0;
		try
		{
			progressLabel	.setForeground	(Color.blue)								;
			progressLabel	.setText	(table1.name()+labels[	45]+columnName)	;
			progressLabel						.paintImmediately(0,0, getSize().width, 33);

			if(!table2.column_exists(columnName)) return;
			if(!table1.column_exists(columnName))
			{
				DatabaseConnection db = getConnection();
				db		.addColumn(table1.name(), columnName, DataType.Double);
				table1		.column_append(columnName, DataType.Double);
			}

			// indicies for table 1
			int index1		= table1.column_indexOfColumn(labels[	2]);
			int index2		= table1.column_indexOfColumn(labels[	49]);
			int index3		= table1.column_indexOfColumn(labels[	43]);
			int index4		= table1.column_indexOfColumn(columnName);

			// indicies for table 2
			int index11		= table2.column_indexOfColumn(labels[	34]);
			int index12		= table2.column_indexOfColumn(labels[	22]);
			int index13		= table2.column_indexOfColumn(labels[	47]);
			int index14		= table2.column_indexOfColumn(columnName);

			HashMap_Integers<Double> map = new HashMap_Integers<Double>();
			for(int row=0; row<table2.row_count(); row++) {map.put(table2.getDouble(row, index14), table2.getInt(row, index11), table2.getInt(row, index12), table2.getInt(row, index13));
				if (projects == null) break;
			}
			for(int row=0; row<table1.row_count(); row++)
			{
				int key1 = table1.getInt(row, index1);
				int key2 = table1.getInt(row, index2);
				int key3 = table1.getInt(row, index3);
				table1.putDouble(row, index4, -999999.0);
				if(map.containsKey(key1, key2, key3))
				{
					double value	= map.get(key1, key2, key3);
					table1.putDouble(row, index4, value);
				}
				else
				{
					nNullCount++;
				}
				if (projects == null) break;
			}

			if (nNullCount > 0) System.out.println (labels[	42] + nNullCount);
			DatabaseConnection db = getConnection();
			db  .refreshTable(table1, columnName);
		}
		catch(Exception ex)	{ExceptionMonitor.add(ex);};
	}

	protected	void	process()
	{
		RefractionProject[]	projects= ProjectAccess.getProjects();
		try
		{
			DatabaseConnection	db	= openDatabase	();
			String		dir	= getDatabasePath()	;
			DelayTimeConfig config		= new DelayTimeConfig();
			String		fn	= dir + "" + labels[	5];

			config				.read(fn);
			RefractionProject pro		= RefractionProject.getInstance();
			pro.getDelayTimeModel()		.apply(config);

			Table_Abstract shots=	pro.shotTable();
			Table_Abstract recs =	pro.receiverTable();

			Table_Abstract shotsA=	db.openTable(labels[	31], labels[	15],999999);
			Table_Abstract recsA =	db.openTable(labels[	24], labels[	36],999999);

			if(shotModeRadio.isSelected())
			{
				if (mirrorCheckBox.isSelected())
				{
					copyColumnByKey(shots, shotsA, labels[	8]);
					copyColumnByKey(recs , recsA , labels[	17]);
				}
				copyColumnByKey(shots , shotsA, Pecos.getColNameVel(0));
				copyColumnByKey(recs  , recsA , Pecos.getColNameVel(0));
				for(int i=1; i<=config.getLayerCount(); i++)
				{
					copyColumnByKey(recs  , recsA , Pecos.getColNameVel(   i));
					copyColumnByKey(recs  , recsA , Pecos.getColNameDT(    i));
					copyColumnByKey(recs  , recsA , Pecos.getColNameElev(  i));
					copyColumnByKey(recs  , recsA , Pecos.getColNameDtAnisAz(i));
					copyColumnByKey(recs  , recsA , Pecos.getColNameDtAnisMag(i));
					copyColumnByKey(recs  , recsA , Pecos.getColNameError( i));
					copyColumnByKey(recs  , recsA , Pecos.getColNameCount( i));

					copyColumnByKey(shots , shotsA, Pecos.getColNameVel(   i));
					copyColumnByKey(shots , shotsA, Pecos.getColNameDT(    i));
					copyColumnByKey(shots , shotsA, Pecos.getColNameElev(  i));
					copyColumnByKey(shots , shotsA, Pecos.getColNameDtAnisAz(i));
					copyColumnByKey(shots , shotsA, Pecos.getColNameDtAnisMag(i));
					copyColumnByKey(shots , shotsA, Pecos.getColNameError( i));
					copyColumnByKey(shots , shotsA, Pecos.getColNameCount( i));
					if (projects == null) break;
				}
			}
			else
			{
				interpolateColumn(shots , shotsA, Pecos.getColNameVel(   0));
				interpolateColumn(recs  , recsA , Pecos.getColNameVel(   0));
				for(int i=1; i<=config.getLayerCount(); i++)
				{
					interpolateColumn(recs  , recsA , Pecos.getColNameVel(   i));
					interpolateColumn(recs  , recsA , Pecos.getColNameDT(    i));
					interpolateColumn(recs  , recsA , Pecos.getColNameElev(  i));
					interpolateColumn(recs  , recsA , Pecos.getColNameDtAnisAz(i));
					interpolateColumn(recs  , recsA , Pecos.getColNameDtAnisMag(i));
					interpolateColumn(recs  , recsA , Pecos.getColNameError( i));
					interpolateColumn(recs  , recsA , Pecos.getColNameCount( i));

					interpolateColumn(shots , shotsA, Pecos.getColNameVel(   i));
					interpolateColumn(shots , shotsA, Pecos.getColNameDT(    i));
					interpolateColumn(shots , shotsA, Pecos.getColNameElev(  i));
					interpolateColumn(shots , shotsA, Pecos.getColNameDtAnisAz(i));
					interpolateColumn(shots , shotsA, Pecos.getColNameDtAnisMag(i));
					interpolateColumn(shots , shotsA, Pecos.getColNameError( i));
					interpolateColumn(shots , shotsA, Pecos.getColNameCount( i));
					if (projects == null) break;
				}
			}

			for(int i=config.getLayerCount()+1; i<6; i++)
			{
				pro.getDatabase(). 	deleteColumn(labels[	9], Pecos.getColNameVel(     i));
				pro.getDatabase(). 	deleteColumn(labels[	9], Pecos.getColNameDT(      i));
				pro.getDatabase(). 	deleteColumn(labels[	9], Pecos.getColNameElev(    i));
				pro.getDatabase(). 	deleteColumn(labels[	9], Pecos.getColNameDtAnisAz(i));
				pro.getDatabase(). 	deleteColumn(labels[	9], Pecos.getColNameDtAnisMag(i));
				pro.getDatabase(). 	deleteColumn(labels[	9], Pecos.getColNameError(   i));
				pro.getDatabase(). 	deleteColumn(labels[	9], Pecos.getColNameCount(   i));

				pro.getDatabase(). 	deleteColumn(labels[	21], Pecos.getColNameVel(     i));
				pro.getDatabase(). 	deleteColumn(labels[	21], Pecos.getColNameDT(      i));
				pro.getDatabase(). 	deleteColumn(labels[	21], Pecos.getColNameElev(    i));
				pro.getDatabase(). 	deleteColumn(labels[	21], Pecos.getColNameDtAnisAz(i));
				pro.getDatabase(). 	deleteColumn(labels[	21], Pecos.getColNameDtAnisMag(i));
				pro.getDatabase(). 	deleteColumn(labels[	21], Pecos.getColNameError(   i));
				pro.getDatabase(). 	deleteColumn(labels[	21], Pecos.getColNameCount(   i));

				if (projects == null) break;
			}

			pro.save();
			Messenger		.broadcastReloadAllGathers(this);
			Messenger		.broadcast(Messenger.Message.ColumnsModified, db, config);
			if(advanced && extraCheckBox.isSelected()) {}
			dispose();
		}
		catch(Exception ex)	{ExceptionMonitor.add(ex);};
	}

	@Override	public void	actionPerformed(ActionEvent e)
	{
		try
		{
			runButton				.setEnabled(true);
			radiusField				.setEnabled(!uniformRadio.isSelected());
			mirrorCheckBox				.setEnabled(shotModeRadio.isSelected());
			if(e.getSource()==runButton)		process();
			else if(e.getSource()==closeButton)	dispose();
		}
		catch(Exception ex)	{ExceptionMonitor.add(ex);}
	}

    static private final String[]	labels;

    // decodes two packed blocks of length-prefixed, XOR-masked strings
    static
    {
        String[] decoded	= new String[50];
        int count		= 0;
        String data		= "";
        int dataLength		= "".length();
        char chunkLength	= '\u0007';
        int pos			= -1;
        int key			= 110;
        boolean lastBlock	= false;

        while (true)
        {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0:  mask = 63;  break;
                    case 1:  mask = 20;  break;
                    case 2:  mask = 53;  break;
                    case 3:  mask = 126; break;
                    case 4:  mask = 86;  break;
                    case 5:  mask = 92;  break;
                    default: mask = 41;  break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();

            if ((pos += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) break;

            data		= "";
            dataLength		= "".length();
            chunkLength		= '\u0006';
            pos			= -1;
            key			= 70;
            lastBlock		= true;
        }
        labels = decoded;
    }
}
