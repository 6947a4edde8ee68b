/*
 * Builds a modal Swing dialog where the user sets grid angle, node spacing, initial velocity and
 * marine options for a new Tomo_VNS model, and previews the model grid over shot and receiver
 * positions. showDialog calls reload, and reload builds a preview model through
 * createTomo3D(false) and redraws it. Pressing Enter in a parameter field, switching the
 * node-spacing tab or dragging a line on the preview all lead back to reload. The Create button
 * runs createNew, which checks the name, asks before building a model estimated above 500 MB, and
 * rebuilds the model with memory. It then sets initial velocities, saves the model, registers it
 * with the project singleton and sets OK.
 */
package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.VNS.Tomo_VNS;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_Line;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog is its own listener for buttons, Enter in text fields, node-tab changes,
 * velocity-method changes and line-drag events, so each handler below tells its events apart by
 * source.
 */
public class NewTomoVNSDialog
	extends JDialog
	implements ActionListener,
	GenericObjectListener.Listener,
	ItemListener,
	ChangeListener{
	
	// Enums
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	protected InitialVelocitySource m_initialVelocitySource;
    /**
     * Linear adds the initial velocity panel and sets a gradient in createNew; InteractivePicks
     * leaves that panel out and calls computeVelocityUsingPicks instead.
     */
    public enum InitialVelocitySource{ Linear, InteractivePicks };

	/**
	 * Stays false unless createNew runs to the end; showDialog resets it, so a caller reads it
	 * after the modal dialog closes to learn whether a model was made.
	 */
	public boolean OK=false;
	
	protected Java2D_SimpleComposite m_widget;
	
	/**
	 * Holds degrees; createTomo3D converts it to radians, and a line drag on the preview
	 * overwrites it.
	 */
	protected JTextField m_txtAngle   =new JTextField("0");
	protected JTextField m_txtSize    =new JTextField("300");
	protected JTextField m_txtName    =new JTextField("aaa");
	protected JTextField m_txtDepth   =new JTextField("400");
	protected JTextField m_txtSizeVertTop   =new JTextField("30");
    protected JTextField m_txtSizeVertBottom   =new JTextField("100");

    // multiple size
    protected JTextField m_txtBlockThick1 =new JTextField("200");
    protected JTextField m_txtBlockSpacing1   =new JTextField("40");
    
    protected JTextField m_txtBlockThick2   =new JTextField("400");
    protected JTextField m_txtBlockSpacing2   =new JTextField("80");
    
    protected JTextField m_txtBlockThick3   =new JTextField("600");
    protected JTextField m_txtBlockSpacing3   =new JTextField("100");
    /**
     * Tab index 0 is the Linear scheme and index 1 the Sections scheme; createTomo3D picks the
     * node-depth calculation from the selected index.
     */
    protected JTabbedPane m_nodeTabs=new JTabbedPane();
	
	protected JTextField m_txtSizeHorz =new JTextField("100");
	protected ComboStringListWrapper m_comboVersion       =new ComboStringListWrapper();
	
// Initial velocity options
	protected JTextField m_txtVelTop_Depth   = new JTextField("3000");
	protected JTextField m_txtVelBottom_Depth   = new JTextField("6000");
	protected JTextField m_txtVelTop_Z   = new JTextField("3000");
	protected JTextField m_txtVelBottom_Z   = new JTextField("6000");
	protected JTextField m_txtMaxZ   = new JTextField("1000");
	protected JTextField m_txtMinZ   = new JTextField("-3000");
	
// 	Options for marine seismic surveys. Water depth must be stored in table and line elevation must be zero
	protected JComboBox<String> m_cmbVelMethod     = new JComboBox<String>();
	/**
	 * Ticking this only requests marine mode; createTomo3D turns it off for the build when either
	 * table lacks the required columns.
	 */
	protected JCheckBox         m_chkMarine        = new JCheckBox("Marine survey - keep water velocity fixed");
	protected JTextField        m_txtWaterVelocity = new JTextField("1500");

	protected ComboStringListWrapper m_versionCombo       =new ComboStringListWrapper();
	protected JLabel m_lblStatusVersion      =new JLabel("okay");

	protected JLabel m_lblStatus    =new JLabel("");

// statistics
	  protected JLabel m_lblNumInline    =new JLabel("",JLabel.RIGHT);
	  protected JLabel m_lblNumCrossline =new JLabel("",JLabel.RIGHT);
	  protected JLabel m_lblNumZ         =new JLabel("",JLabel.RIGHT);
	  protected JLabel m_lblMemory         =new JLabel("",JLabel.RIGHT);
	  
	protected JButton m_btnCreate  =null;
	  protected JButton m_btnCancel  =null;

	/**
	 * Reports the azimuth of a line the user drags on the preview; handleGenericObjectListener
	 * turns it into the grid angle.
	 */
	protected Java2D_UserEventConsumer_Line m_lineUEC=new Java2D_UserEventConsumer_Line();
	
	/**
	 * Replaced on every createTomo3D call. Preview builds do not allocate memory, and createNew
	 * saves and registers only the last instance, which is built with memory.
	 */
	protected Tomo_VNS m_tomo3D;

	/**
	 * Any exception during layout goes to ExceptionMonitor, so a failure part way through can
	 * leave the dialog partly built.
	 */
	public NewTomoVNSDialog(InitialVelocitySource initialVelocitySource)
        {        
        try {
        
            RefractionStaticsProject project=RefractionStaticsProject.singleton();
            m_initialVelocitySource = initialVelocitySource;
            getContentPane().setLayout(new BorderLayout());

            JSplitPane splitter = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT);
            
            //-------------------------------------------------------------------------//
			// Create the right hand side
			//-------------------------------------------------------------------------//
            LinearLayoutWidget right = LinearLayoutWidget.vert(0,null);
            m_widget = new Java2D_SimpleComposite(true);
            m_widget.setAxesVisible(true,true);
            m_widget.setScrollVisible(true,true);
			
            right.addComponent(new JLabel("Left click and drag to define grid angle"),0);
			right.addComponent(m_widget,10);
            splitter.setRightComponent(right);
            // Registering here routes drag results to handleGenericObjectListener.
            m_lineUEC.addListener(this);
			
            //-------------------------------------------------------------------------//
			// Create the left hand side
			//-------------------------------------------------------------------------//
			LinearLayoutWidget main=LinearLayoutWidget.vert(0,null);
			int row=0;
			GridLayoutWidget grid=main.createGridLayoutWidget(5,"Model parameters",0);
			    grid.addSimple(row++, new JLabel("Grid angle (degrees)"), m_txtAngle);
				grid.addSimple(row++, new JLabel("Horizontal node spacing (ft/m)"), m_txtSizeHorz);
				grid.addSimple(row++, new JLabel("Name"), m_txtName);
				
        // Unit-dependent default, replacing the field's initial text: 100 when the project uses
        // feet, otherwise 30.
        if(project.units_feet()){
            m_txtSizeHorz.setText("100");
        }else{
            m_txtSizeHorz.setText("30");
        }

				LinearLayoutWidget nodeSpacingMain=main.createVertical(0,"Vertical node spacing options",0);
				nodeSpacingMain.addComponent(m_nodeTabs,0);
            
                    LinearLayoutWidget main2=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
                    main2.addComponent(new JLabel("Linear increase with depth"),0);
                    grid=main2.createGridLayoutWidget(5,null,0);
            		    row=0;
                        grid.addSimple(row++, new JLabel("Vertical node spacing at surface (ft/m)"), m_txtSizeVertTop);
                        grid.addSimple(row++, new JLabel("Vertical node spacing at max depth(ft/m)"), m_txtSizeVertBottom);
                        grid.addSimple(row++, new JLabel("Model depth (ft/m)"), m_txtDepth);
                    main2.addStretch(10);
                    m_nodeTabs.addTab("Linear",main2);

        // The linear-scheme defaults depend on units: feet gives 50/150/3000, metres gives
        // 15/50/1000.
        if(project.units_feet()){
            m_txtSizeVertTop.setText("50");
            m_txtSizeVertBottom.setText("150");
            m_txtDepth.setText("3000");
        }else{
            m_txtSizeVertTop.setText("15");
            m_txtSizeVertBottom.setText("50");
            m_txtDepth.setText("1000");
        }
                    
                    LinearLayoutWidget main3=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
                    main3.addComponent(new JLabel("Node spacing constant within sections"),0);
                    grid=main3.createGridLayoutWidget(0,null,0);
                        row=0;
                        grid.addSimple(row++, new JLabel("First section node spacing (ft/m)"), m_txtBlockSpacing1);
                        grid.addSimple(row++, new JLabel("First section thickness (ft/m)"), m_txtBlockThick1);	
                        
                        grid.addSimple(row++, new JLabel("Second section node spacing (ft/m)"), m_txtBlockSpacing2);
                        grid.addSimple(row++, new JLabel("Second section thickness (ft/m)"), m_txtBlockThick2);

                        grid.addSimple(row++, new JLabel("Third section node spacing (ft/m)"), m_txtBlockSpacing3);
                        grid.addSimple(row++, new JLabel("Third section thickness (ft/m)"), m_txtBlockThick3);
                    m_nodeTabs.addTab("Sections",main3);
                    // A tab switch changes which node-depth scheme applies, so stateChanged
                    // reloads the preview and node counts.
                    m_nodeTabs.addChangeListener(this);
                    
                // Enter in any section field fires actionPerformed, which falls through to reload.
                m_txtBlockSpacing1.addActionListener(this);
                m_txtBlockThick1.addActionListener(this);
                
                m_txtBlockSpacing2.addActionListener(this);
                m_txtBlockThick2.addActionListener(this);

                m_txtBlockSpacing3.addActionListener(this);
                m_txtBlockThick3.addActionListener(this);
                
			// With InteractivePicks none of these widgets is placed, and createNew does not read
			// them.
			if (m_initialVelocitySource == InitialVelocitySource.Linear)
				{
				grid=main.createGridLayoutWidget(0,"Initial velocity field",0);
					row=0;
					    m_cmbVelMethod.addItem("Velocity is a function of depth");
            			m_cmbVelMethod.addItem("Velocity is a function of elevation");
						m_cmbVelMethod.addItemListener(this);
					    grid.addSimple(row++, new JLabel(" "), m_cmbVelMethod);
						
						grid.addSimple(row++, new JLabel("Velocity at surface"), m_txtVelTop_Depth);
						grid.addSimple(row++, new JLabel("Velocity at max depth"), m_txtVelBottom_Depth);
						
						grid.addSimple(row++, new JLabel("Maximum elevation"), m_txtMaxZ);
						grid.addSimple(row++, new JLabel("Minimum elevation"), m_txtMinZ);
						grid.addSimple(row++, new JLabel("Velocity at maximum elevation"), m_txtVelTop_Z);
						grid.addSimple(row++, new JLabel("Velocity at minimum elevation"), m_txtVelBottom_Z);


                        // The combo starts at index 0, so the depth fields start enabled and the
                        // elevation fields disabled; itemStateChanged applies the same rule later.
                        m_txtVelTop_Depth.setEnabled(m_cmbVelMethod.getSelectedIndex() == 0);
						m_txtVelBottom_Depth.setEnabled(m_cmbVelMethod.getSelectedIndex() == 0);

        if(project.units_feet()){
            m_txtVelTop_Depth.setText("3000");
            m_txtVelBottom_Depth.setText("18000");
        }else{
            m_txtVelTop_Depth.setText("1000");
            m_txtVelBottom_Depth.setText("6000");
        }
                        
						// The elevation fields start disabled; the first createTomo3D call fills
						// Max/Min elevation from the model surface.
						m_txtMaxZ.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
						m_txtMinZ.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
						m_txtVelTop_Z.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
						m_txtVelBottom_Z.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
				}


		// checkMarineOkay enforces only the presence of the WaterDepth and PointDepth columns in
		// both tables; the label states the wider requirements.
		JLabel lbl= new JLabel("<html><font color=\"red\">1) Both Shot and Receiver tables must have valid WaterDepth column<br>2) The surface elevation will be forced to zero<br> 3) The shot/receiver depths should be in PointDepth columns</font><br> </html>");


		LinearLayoutWidget sub=main.createVertical(0,"Marine survey options",0);
			sub.addComponent(lbl,0);
			sub.addComponent(m_chkMarine,0);
			sub.addHorzPair(new JLabel("Water velocity"),0, m_txtWaterVelocity,4);

		main.createGapLabel(12);
		
		// createTomo3D fills these labels on every rebuild.
		grid=main.createGridLayoutWidget(0,"Model size",0);
			row=0;
				grid.addSimple(row++, new JLabel("Inline node count"), m_lblNumInline);
				grid.addSimple(row++, new JLabel("Crossline node count"), m_lblNumCrossline);
				grid.addSimple(row++, new JLabel("Depth node count"), m_lblNumZ);
                grid.addSimple(row++, new JLabel("Total model memory (MB)"), m_lblMemory);

		main.addStretch(10);
		
		// Enter in any of these fields refreshes the preview and counts through actionPerformed.
		m_txtAngle.addActionListener(this);
		m_txtSize.addActionListener(this);
		m_txtSizeHorz.addActionListener(this);
		m_txtSizeVertTop.addActionListener(this);
		m_txtSizeVertBottom.addActionListener(this);
		m_txtDepth.addActionListener(this);
		
        
        splitter.setLeftComponent(main);
		
		getContentPane().add(splitter,BorderLayout.CENTER);
		LinearLayoutWidget bottom=LinearLayoutWidget.horz(0,null);
			m_btnCreate = bottom.createButton("Create new model",this,0);
			m_btnCancel = bottom.createButton("Cancel",this,0);
		bottom.addComponent(m_lblStatus,33);
		
		
		getContentPane().add(bottom,BorderLayout.SOUTH);
		
		// Application modality makes setVisible(true) in showDialog block until the dialog is
		// hidden or disposed. Closing the window only hides it and leaves OK false.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);		
		setSize(950, 950);
		setTitle("Create new 3D TomoVNS model");
		    setLocationRelativeTo(null);
		}catch(Exception error){ExceptionMonitor.add(error);}
	}

     /**
      * Switching between the Linear and Sections tabs changes the node depths, so the model is
      * rebuilt and redrawn.
      */
     public void stateChanged(ChangeEvent e)
     {
        try {
            reload();
        }catch(Exception error){ExceptionMonitor.add(error);}   
     }	
     
         /**
          * Enables only the fields that belong to the chosen velocity method, using the same index
          * rule as the constructor.
          */
         public void itemStateChanged(ItemEvent e)
         {
        try {
			m_txtVelTop_Depth.setEnabled(m_cmbVelMethod.getSelectedIndex() == 0);
			m_txtVelBottom_Depth.setEnabled(m_cmbVelMethod.getSelectedIndex() == 0);
			m_txtMaxZ.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
			m_txtMinZ.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
			m_txtVelTop_Z.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
			m_txtVelBottom_Z.setEnabled(m_cmbVelMethod.getSelectedIndex() == 1);
			m_comboVersion.setEnabled(true);
        }catch(Exception error){ExceptionMonitor.add(error);}   
     }	
	
	/**
	 * OK is cleared before the dialog is shown, so a value left from an earlier use cannot leak
	 * through.
	 */
	public void showDialog()
	{
        try {
        OK=false;
        reload();
		setVisible(true);
		requestFocus();
        }catch(Exception error){ExceptionMonitor.add(error);}
	}

    protected boolean m_versionOkay=false;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
    protected Java2D_Paintable_Table createPT(String tableName, String colX, String colY)
	{
        try {
        Java2D_Paintable_Table painter=new Java2D_Paintable_Table();
		String colID=tableName+"ID";

		String query = String.format("SELECT  %s, %s, %s FROM %s WHERE KILLED = FALSE", colX, colY, colID, tableName);
		Table_Abstract table = database().extractTableDataUsingQuery(tableName,query,Pecos.MaxQueryRowCount);
        painter.setTable(table);
        painter.UseColorScale=false;
        painter.FixedColor=Color.BLACK;
        painter.Symbol = Java2D_PointSymbol.Plus;
        painter.DrawMoveVectors=false;
        painter.Size_UsePixel=true;
        painter.Size_Pixel=3;
        painter.setAxisX(colX);
        painter.setAxisY(colY);
        return painter;
        }catch(Exception ex){ExceptionMonitor.add(ex);return null;}
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
    protected Java2D_Paintable_Table m_shotPaintable=null;
    protected Java2D_Paintable_Table m_recPaintable=null;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected IDatabaseConnection database()
	{
        try {
        return RefractionStaticsProject.singleton().geometryDatabase();
        }catch(Exception ex){ExceptionMonitor.add(ex);return null;}
    }

    /**
     * Checks run in order: null text, then length after cleaning, then an existing folder under
     * the project's TomoVNS path, then the reserved name. The cleaned text is written back so that
     * createNew and name() read the same value that was checked.
     */
    protected boolean nameOkay()
	{
        try {
        String name=m_txtName.getText();
		if(name==null){
			JOptionPane.showMessageDialog(null,"Please enter a name", "Cannot create model", JOptionPane.ERROR_MESSAGE);	
			return false;
		}

		name=Tools_Strings.removeCrap(name,true);
		m_txtName.setText(name);
		
		if(name.length()<2){
			JOptionPane.showMessageDialog(null,"The name must have at least two characters", "Cannot create model", JOptionPane.ERROR_MESSAGE);	
			return false;
			}
			
        String path=RefractionStaticsProject.singleton().tomoVNSProjectsPath()+"/"+name;
		if(Tools_FileSystem.exists_path(path)){
			JOptionPane.showMessageDialog(null,"Model with that name already exists", "Cannot create model", JOptionPane.ERROR_MESSAGE);	
			return false;
			}
			
		// The comparison ignores case, so "shotrecstacks" is rejected too.
		if(name.equalsIgnoreCase("ShotRecStacks")){
			JOptionPane.showMessageDialog(null,"Invalid name", "Cannot create model", JOptionPane.ERROR_MESSAGE);	
			return false;
			}
        return true;
        }catch(Exception ex){ExceptionMonitor.add(ex);return false;}
    }
	
	// Create the 3D instance and save it
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected void createNew()
	{
        try {
		if(!nameOkay())return;
		
		String name=m_txtName.getText();
		
        // With allocateMemory false this only computes node counts and the memory estimate.
        int mb=createTomo3D(false);
		
		// Uses the same 500 MB limit that turns the memory label red; answering anything but Yes
		// leaves the dialog open and creates nothing.
		if(mb>500){
			int res= JOptionPane.showConfirmDialog( null, "This model will require " + Integer.toString(mb) + " MB of memory. \nDo you still want to create the model?","", JOptionPane.YES_NO_OPTION);
			if(res!=JOptionPane.YES_OPTION)
				return;		
        	}	
		
        // This discards the sizing instance and allocates a new model with the same parameters.
        mb=createTomo3D(true);
		
		if(m_initialVelocitySource == InitialVelocitySource.Linear){
			if(m_cmbVelMethod.getSelectedIndex() == 0){
	        	// The bounds for the bottom velocity scale with the top one; v1=3000 passes 6000,
	        	// 3300 and 24000 for v2.
	        	double v1 = Tools_Widget.extractDouble(m_txtVelTop_Depth,    3000,700,20000);
		        double v2 = Tools_Widget.extractDouble(m_txtVelBottom_Depth, v1*2,v1*1.1,v1*8);
		        m_tomo3D.setVelocityGradient(v1,v2);
					} else{
	        	double v1   = Tools_Widget.extractDouble(m_txtVelTop_Z,  3000,700,20000);
		        double v2   = Tools_Widget.extractDouble(m_txtVelBottom_Z, 2*v1,1.1*v1,8*v1);
                double maxz = Tools_Widget.extractDouble(m_txtMaxZ, 3000,-2000,20000);
                // The arguments for minz follow maxz; maxz=500 passes -99500 to 500.
                double minz = Tools_Widget.extractDouble(m_txtMinZ, 3000,maxz-1.0e5,maxz);

		        m_tomo3D.setVelocityGradientZ(v1,v2,maxz,minz);
					}
		        m_tomo3D.prepWaterVelocity();
			}
			if(m_initialVelocitySource == InitialVelocitySource.InteractivePicks){
				m_tomo3D.computeVelocityUsingPicks();
            	m_tomo3D.prepWaterVelocity();
			}
			m_tomo3D.prepWaterVelocity();
			
			
			RefractionStaticsProject.singleton().polygon();
			// Ray coverage is cleared before saving so the stored model starts with none.
			m_tomo3D.ray_cover_clear(true);
				
			m_tomo3D.save(name);
				
		// The saved model becomes the project's current Tomo_VNS before the dialog closes.
		RefractionStaticsProject.singleton().setTomo_VNS(m_tomo3D);
		OK=true;			
		dispose();
        }catch(Exception ex){ExceptionMonitor.add(ex);}
	}

	// Check that the table has the columns needed for a marine survey
    protected boolean marineTableOkay(Table_Abstract tbl)
	{
        try {
		if( ! tbl.column_exists("WaterDepth") )return false;
		if( ! tbl.column_exists("PointDepth") )return false;
		return true;
        }catch(Exception ex){ExceptionMonitor.add(ex);return false;}
    }

	// Check that both the shot and receiver tables support a marine survey
    protected boolean checkMarineOkay()
	{
        try {
		RefractionStaticsProject project = RefractionStaticsProject.singleton();
		
		Table_Abstract shotTable=project.shotTable();
		Table_Abstract recTable=project.receiverTable();
		return marineTableOkay(shotTable) && marineTableOkay(recTable);
        }catch(Exception ex){ExceptionMonitor.add(ex);return false;}
	}	
    /**
     * Makes createTomo3D read the surface elevation range only on its first call, so later
     * rebuilds leave the user's edits in the elevation fields.
     */
    protected boolean m_first=true;
	
    /**
     * Returns the memory estimate in MB, or 0 if an exception is caught. It also refreshes the
     * count and memory labels as a side effect.
     */
    protected int createTomo3D(boolean allocateMemory)
	{
        try {
		// Converts degrees to radians; 45 gives about 0.785.
		double angle=Math.PI*Tools_Widget.extractDouble(m_txtAngle,0, -360,360)/180.0;
		double sizeX      =Tools_Widget.extractDouble(m_txtSizeHorz,50,1.0,1000);
		double sizeZ1     =Tools_Widget.extractDouble(m_txtSizeVertTop,50,1.0,1000);
				// The arguments for sizeZ2 follow sizeZ1; with sizeZ1=15 they are 15, 15 and 1015.
				double sizeZ2     =Tools_Widget.extractDouble(m_txtSizeVertBottom,sizeZ1,sizeZ1,sizeZ1+1000);
		// The arguments for maxDepth follow sizeZ2; sizeZ2=50 passes 250, 150 and 25000.
		double maxDepth   =Tools_Widget.extractDouble(m_txtDepth,5*sizeZ2,3*sizeZ2,500*sizeZ2);
		
        boolean forceMarine      =m_chkMarine.isSelected();
        double  waterVelocity    =Tools_Widget.extractDouble(m_txtWaterVelocity,1500,1400,6000);

		// reload also calls this method, so while the box is ticked and the tables fail the check,
		// the error appears on every preview refresh and the model is built as non-marine.
		if(forceMarine)
			if( !checkMarineOkay() ){
				forceMarine=false;
				JOptionPane.showMessageDialog(null,"Cannot treat as marine survey, required columns not valid","",JOptionPane.ERROR_MESSAGE);
				}

			// The linear-scheme depths are always computed and are then replaced when the Sections
			// tab is selected.
			float[] nodeDepth = Tomo_VNS.computeNodeDepths(maxDepth, sizeZ1, sizeZ2);

            if(m_nodeTabs.getSelectedIndex()==1){
                double s1=Tools_Widget.extractDouble(m_txtBlockSpacing1,20,1,1000);
                double t1 =Tools_Widget.extractDouble(m_txtBlockThick1,20,1,5000);
                
                double s2=Tools_Widget.extractDouble(m_txtBlockSpacing2,20,1,1000);
                double t2 =Tools_Widget.extractDouble(m_txtBlockThick2,20,1,5000);

                double s3=Tools_Widget.extractDouble(m_txtBlockSpacing3,20,1,1000);
                double t3 =Tools_Widget.extractDouble(m_txtBlockThick3,20,1,5000);
                nodeDepth=Tomo_VNS.computeNodeDepths(s1,t1,s2,t2,s3,t3);
            }

		m_tomo3D =new Tomo_VNS(angle, sizeX, nodeDepth, allocateMemory, forceMarine, waterVelocity);

		// Runs once per dialog instance. The surface must be initialised before its max and min
		// can be read.
		if(m_first){
			m_first=false;
			m_tomo3D.initializeSurface();
			
			double maxZ=m_tomo3D.surfaceMax();
			double minZ=m_tomo3D.surfaceMin();
			
			m_txtMaxZ.setText(Double.toString(maxZ));
			// The minimum elevation is set 400 below the lowest surface point; a surface minimum
			// of 120 gives "-280.0".
			m_txtMinZ.setText(Double.toString(minZ-400));
		}
			
		m_lblNumInline.setText(Integer.toString(m_tomo3D.numX()));
		m_lblNumCrossline.setText(Integer.toString(m_tomo3D.numY()));
		m_lblNumZ.setText(Integer.toString(m_tomo3D.numZ()));
		
		// The count is taken as a double so the product of three ints cannot overflow. It is
		// estimated at 13.2 bytes per node and rounded up to whole MB: 200×150×60 nodes gives
		// 23.76, and 1+23 gives 24 MB.
		double numNodes=(double)m_tomo3D.numX()*m_tomo3D.numY()*m_tomo3D.numZ();
		double mem=13.2*numNodes;
		mem*=1.0e-6;
		int mb=1+(int)mem;
		m_lblMemory.setText(Integer.toString(mb));
		// Red flags the same over-500 MB case that makes createNew ask for confirmation.
		if(mb>500)
			m_lblMemory.setForeground(Color.red);
		else
			m_lblMemory.setForeground(Color.black);
		
        return mb;
        }catch(Exception ex){ExceptionMonitor.add(ex);return 0;}
	}
	
	// Load all the data that goes in the widget
	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
	protected void reload()
	{
        try {
		Java2D_Widget w= m_widget.mainWidget();
		w.clearPaintableList();
		
		
		// Only the shot paintable is tested, because both paintables are created together.
		if(m_shotPaintable==null){
            m_shotPaintable = createPT("Shot","Easting","Northing");
            m_recPaintable  = createPT("Receiver","Easting","Northing");
		}
		
        createTomo3D(false);
        w.addPaintable(m_tomo3D.createPointArray(),-9999);
        
        w.addPaintable(m_shotPaintable, -9999);
        w.addPaintable(m_recPaintable, -9999);		

        w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
        w.mooz();
        
        // The event consumers are cleared and re-added so repeated reloads do not stack duplicate
        // zoomers or line handlers.
        w.clearEventConsumerList();
        w.addZoomer();
		m_lineUEC.BroadcastWhenDragging=false;
        w.addEventConsumer(m_lineUEC);
        }catch(Exception error){ExceptionMonitor.add(error);}
	}
    
	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
    public void handleGenericObjectListener(Object sender, Object data)
	{
        try {
			if(sender==m_versionCombo)
				return;

			if(sender==m_lineUEC){
				double angle= 180.0*m_lineUEC.Azimuth/Math.PI;
				m_txtAngle.setText(Double.toString(angle));
				reload();
			}	
			
		}catch(Exception error){ExceptionMonitor.add(error);}		
    }

	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////
    public void actionPerformed(ActionEvent e)
	{
        try {
		if(e.getSource()==m_btnCancel){ dispose(); return;}
		if(e.getSource()==m_btnCreate){ createNew(); return;}
		
		reload();
        }catch(Exception error){ExceptionMonitor.add(error);}		
    }

	///////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////	
    public String name()
	{
        try {
        return m_txtName.getText();
        }catch(Exception ex){ExceptionMonitor.add(ex);return null;}
    }
}
