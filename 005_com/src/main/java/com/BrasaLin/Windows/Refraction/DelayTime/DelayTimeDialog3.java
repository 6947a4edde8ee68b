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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.JDBC.JdbcTableTools;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DelayTimeDialog3 extends javax.swing.JDialog implements GenericObjectListener.Listener, ActionListener, ItemListener
{

    protected JButton closeButton = new JButton( strings[18] );
    protected JButton runButton = new JButton( strings[33] );

    protected ComboStringListWrapper projectCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper lineCombo = new ComboStringListWrapper();
    protected ButtonGroup modeGroup = new ButtonGroup();
    protected JRadioButton nearestRadio  = new JRadioButton( strings[7] );
    protected JRadioButton uniformRadio  = new JRadioButton( strings[6] );
    protected JRadioButton radiusWeightRadio  = new JRadioButton( strings[12] );
    protected JRadioButton quarticWeightRadio  = new JRadioButton( strings[15] );
    protected JTextField radiusField  = new JTextField( strings[3] );
    protected JLabel countLabel = new JLabel( "", javax.swing.SwingConstants.CENTER );
    protected JLabel statusLabel = new JLabel( strings[29], javax.swing.SwingConstants.CENTER );

    protected boolean editMode = false;
    protected JCheckBox propagateCheckBox = new JCheckBox( strings[13] );
    protected JCheckBox overwriteCheckBox = new JCheckBox( strings[4] );


    public DelayTimeDialog3( boolean edit )
    {
        super();

        try
        {
            editMode = edit;

            if ( editMode ) setTitle( strings[25] ); else setTitle( strings[35] );

            getContentPane().setLayout( new BorderLayout() );

            // Project/Line thing
            LinearLayoutWidget upperLinearPanel = new LinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, null );
            GridLayoutWidget layoutPanel = upperLinearPanel.createGridLayoutWidget( 0, strings[36], 0 );
            int row = 0;
            layoutPanel.addSimple( row++, new JLabel( strings[16] ), projectCombo );
            layoutPanel.addSimple( row++, new JLabel( strings[21] ), lineCombo );
            layoutPanel.addSimple( row++, new JLabel( strings[20] ), countLabel );
            projectCombo.listener().addListener( this );
            lineCombo.listener().addListener( this );

            // Interpolation method panel
            LinearLayoutWidget intPanel = upperLinearPanel.createVertical( row, strings[31], 0 );
            intPanel.addComponent( nearestRadio, 0 );
            intPanel.addComponent( uniformRadio, 0 );
            intPanel.addComponent( radiusWeightRadio, 0 );
            intPanel.addComponent( quarticWeightRadio, 0 );
            intPanel.addHorzPair( new JLabel( strings[5] ), 0, radiusField, 5 );
            modeGroup.add( nearestRadio );
            modeGroup.add( uniformRadio );
            modeGroup.add( radiusWeightRadio );
            modeGroup.add( quarticWeightRadio );
            nearestRadio.addActionListener(this);
            uniformRadio.addActionListener(this);
            radiusWeightRadio.addActionListener(this);
            quarticWeightRadio.addActionListener(this);
            uniformRadio.setSelected( true );
            radiusField.setEnabled( !uniformRadio.isSelected() );

            propagateCheckBox.setEnabled( nearestRadio.isSelected() );
            upperLinearPanel.addComponent( propagateCheckBox, 0 );

            // Status bar
            upperLinearPanel.addComponent( statusLabel, 0 );

            // Overwrite selection ( in edit mode )
            if ( editMode )
            {
                overwriteCheckBox.setSelected( true );
                upperLinearPanel.addComponent( overwriteCheckBox, 0 );
            }

            // Buttons
            LinearLayoutWidget horzPanel = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, null );
            horzPanel.addStretch( 10 );
            horzPanel.addComponent( runButton, 0 );
            horzPanel.addComponent( closeButton, 0 );
            horzPanel.addStretch( 10 );
            runButton.addActionListener( this );
            closeButton.addActionListener( this );

            // Finalize
            getContentPane().add( upperLinearPanel, strings[10] );
            getContentPane().add( horzPanel, strings[27] );
            setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
            setDefaultCloseOperation( javax.swing.WindowConstants.HIDE_ON_CLOSE );
            pack();
            setSize( this.getSize().width + 200, this.getSize().height);
            setLocationRelativeTo( null );

        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }

    }

    protected Database openDatabase()
    {
        try
        {
            return RefractionContext.getInstance().getDatabase();
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
            return null;
        }
    }

    public void handleGenericObjectListener( Object source, Object value )
    {

        try
        {

            if ( source == projectCombo )
            {
                refreshLineCombo();
            }

            else if ( source == lineCombo )
            {
                updateStatus();
            }

        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    public void itemStateChanged( ItemEvent e )
    {
    }

    protected void refreshLineCombo()
    {
        try
        {
            String projectPath = SharedApplicationData.staticsProjectPath();
            String projectName = projectCombo.getSelectedString();
            String line = projectPath + projectName + strings[19];
            ArrayList<String> r = Tools_FileSystem.subdirectories( line, false );
            lineCombo.setStringArray( r );
            updateStatus();
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    protected void loadProjects()
    {
        try
        {
            String currentProject = RefractionContext.getInstance().getProjectName();
            String projectPath = SharedApplicationData.staticsProjectPath();
            ArrayList<String> out = new ArrayList<>();
            ArrayList<String> projects = Tools_FileSystem.subdirectories( projectPath, false );
            for ( String project : projects )
            {
                boolean isA = project.equalsIgnoreCase( currentProject );
                String line = projectPath + project;
                line = line + strings[41];
                if ( !isA && Tools_FileSystem.exists_file( line ) ) out.add( project );

            }
            projectCombo.setStringArray( out );
            refreshLineCombo();

        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    public void showDialog()
    {
        try
        {
            try
            {
                loadProjects();
            }
            catch ( Exception e )
            {
                // Ignore
            }
            this.setVisible( true );
            this.requestFocus();
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    protected void updateStatus()
    {
        try
        {
            boolean enable = false;
            Database database = openSelectedDatabase();
            if ( database == null )
            {
                countLabel.setText( strings[47] );
            }
            else
            {
                String delayPath = getDelayTablePath();
                DelayTimeData delays = new DelayTimeData();
                delays.load( delayPath + strings[9] );
                if ( delays.getLayerCount() < 1 )
                {
                    countLabel.setText( strings[49] );
                }
                else
                {
                    countLabel.setText( Integer.toString( delays.getLayerCount() ) + strings[37] );
                    enable = true;
                }
            }
            if ( enable )  countLabel.setForeground( java.awt.Color.blue );
            else  countLabel.setForeground( java.awt.Color.red );
            runButton.setEnabled( enable );
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    protected String getDelayTablePath()
    {
        try
        {
            return getSelectedPath() + strings[23];
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
            return "";
        }
    }

    protected String getSelectedPath()
    {

        try
        {
            String projectPath = SharedApplicationData.staticsProjectPath();
            String projectName = projectCombo.getSelectedString();
            String line = projectPath + projectName + strings[14];
            String lineName = lineCombo.getSelectedString();
            return line + lineName;
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
            return "";
        }

    }

    protected Database openSelectedDatabase()
    {

        try
        {
            String projectPath = getSelectedPath();
            projectPath = projectPath + strings[48];
            Database out = JdbcTableTools.createDefaultSession( false, projectPath );
            return out;
        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
            return null;
        }

    }

    protected void interpolateColumn( Table_Abstract destination, Table_Abstract source, String col )
    {
        try
        {
            statusLabel.setForeground( java.awt.Color.blue );
            statusLabel.setText( destination.name() + strings[46] + col );
            statusLabel.paintImmediately( 0, 0, getSize().width, 33 );

            if ( !source.column_exists( col ) ) return;
            if ( !destination.column_exists( col ) )
            {
                openDatabase().addColumn( destination.name(), col, DataType.Double );
                destination.column_append( col, DataType.Double );
            }

            int dest_x = destination.column_indexOfColumn( strings[1] );
            int dest_y = destination.column_indexOfColumn( strings[39] );
            int dest_c = destination.column_indexOfColumn( col );

            int mag_x = source.column_indexOfColumn( strings[44] );
            int mag_y = source.column_indexOfColumn( strings[24] );
            int mag_c = source.column_indexOfColumn( col );
            int mag_f = source.column_indexOfColumn( strings[40] );

            boolean isUniform = uniformRadio.isSelected();
            boolean is1er = radiusWeightRadio.isSelected();
            boolean is4rth = quarticWeightRadio.isSelected();
            double _R = Tools_Widget.extractDouble( this.radiusField, 1000, 10, 100000 );
            double _RRSq = _R * _R;
            double _RRRR = _RRSq * _RRSq;

            for ( int row = 0; row < destination.row_count(); ++row )
            {

                double bestDistance = java.lang.Double.MAX_VALUE;
                double replaceValue = 0.0d;
                double numerator = 0.0d;
                double denominator = 1e-60d;

                double destX = destination.getDouble( row, dest_x );
                double destY = destination.getDouble( row, dest_y );

                for ( int magRow = 0; magRow < source.row_count(); ++magRow )
                {

                    boolean f = source.getBool( magRow, mag_f );
                    if ( f ) continue;

                    double magX = source.getDouble( magRow, mag_x );
                    double magY = source.getDouble( magRow, mag_y );

                    double dx = destX - magX;
                    double dy = destY - magY;

                    double dr = dx * dx + dy * dy;
                    double value = source.getDouble( magRow, mag_c );

                    if ( dr < bestDistance )
                    {
                        replaceValue = value;
                        bestDistance = dr;
                    }

                    double weight = 1.0d;
                    if ( is1er ) weight = _RRSq / ( _RRSq + dr );
                    if ( is4rth ) weight = _RRRR / ( _RRRR + dr * dr );
                    numerator += weight * value;
                    denominator += weight;
                }

                // Nearest value unless a distance weighting is selected
                if ( is1er ) replaceValue = numerator / denominator;
                if ( is4rth ) replaceValue = numerator / denominator;
                destination.putDouble( row, dest_c, replaceValue );

            }

            openDatabase().flush( destination, col );

        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    protected void transferColumn( Table_Abstract destination, Table_Abstract source, String col )
    {

        try
        {
            statusLabel.setForeground( java.awt.Color.blue );
            statusLabel.setText( destination.name() + strings[34] + col );
            statusLabel.paintImmediately( 0, 0, getSize().width, 33 );

            if ( !source.column_exists( col ) ) return;
            if ( !destination.column_exists( col ) )
            {
                openDatabase().addColumn( destination.name(), col, DataType.Double );
                destination.column_append( col, DataType.Double );
            }

            int dest_x = destination.column_indexOfColumn( strings[32] );
            int dest_y = destination.column_indexOfColumn( strings[11] );
            int dest_z = destination.column_indexOfColumn( strings[28] );
            int dest_c = destination.column_indexOfColumn( col );

            int mag_x = source.column_indexOfColumn( strings[42] );
            int mag_y = source.column_indexOfColumn( strings[26] );
            int mag_z = source.column_indexOfColumn( strings[45] );
            int mag_c = source.column_indexOfColumn( col );

            HashMap_Integers<java.lang.Double> map = new HashMap_Integers<>();
            for ( int row = 0; row < source.row_count(); ++row )
            {
                int mag_xv = source.getInt( row, mag_x );
                int mag_yv = source.getInt( row, mag_y );
                int mag_zv = source.getInt( row, mag_z );
                double mag_cv = source.getDouble( row, mag_c );
                map.put( mag_cv, mag_xv, mag_yv, mag_zv );
            }

            int err = 0;
            for ( int row = 0; row < destination.row_count(); ++row )
            {

                int dest_xv = destination.getInt( row, dest_x );
                int dest_yv = destination.getInt( row, dest_y );
                int dest_zv = destination.getInt( row, dest_z );

                destination.putDouble( row, dest_c, -999999d );

                if ( map.containsKey( dest_xv, dest_yv, dest_zv ) )
                {
                    java.lang.Double v = map.get( dest_xv, dest_yv, dest_zv );
                    destination.putDouble( row, dest_c, v );
                }
                else err++;

            }

            if ( err > 0 ) System.out.println( strings[0] + err );

            openDatabase().flush( destination, col );

        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    protected void applyToTables()
    {
        try
        {

            Database database = openSelectedDatabase();
            String delayPath = getDelayTablePath();
            DelayTimeData delays = new DelayTimeData();
            delays.load( delayPath + strings[2] );
            RefractionContext cauc = RefractionContext.getInstance();
            cauc.getDelayTimes().add( delays );

            Table_Abstract shotDest = cauc.shotTable();
            Table_Abstract recvDest = cauc.receiverTable();
            Table_Abstract shotSource = database.getTable( strings[22], strings[30], 999999 );
            Table_Abstract recvSource = database.getTable( strings[38], strings[43], 999999 );

            if ( nearestRadio.isSelected() )
            {
                if ( propagateCheckBox.isSelected() )
                {
                    transferColumn( shotDest, shotSource, strings[44] );
                    transferColumn( recvDest, recvSource, strings[24] );
                }

                transferColumn( shotDest, shotSource, Pecos.getColNameVel( 0 ) );
                transferColumn( recvDest, recvSource, Pecos.getColNameVel( 0 ) );
                for ( int idx = 1; idx <= delays.getLayerCount(); ++idx )
                {
                    transferColumn( recvDest, recvSource, Pecos.getColNameVel( idx ) );
                    transferColumn( recvDest, recvSource, Pecos.getColNameDT( idx ) );
                    transferColumn( recvDest, recvSource, Pecos.getColNameElev( idx ) );
                    transferColumn( recvDest, recvSource, Pecos.getColNameDtAnisAz( idx ) );
                    transferColumn( recvDest, recvSource, Pecos.getColNameDtAnisMag( idx ) );
                    transferColumn( recvDest, recvSource, Pecos.getColNameError( idx ) );
                    transferColumn( recvDest, recvSource, Pecos.getColNameCount( idx ) );

                    transferColumn( shotDest, shotSource, Pecos.getColNameVel( idx ) );
                    transferColumn( shotDest, shotSource, Pecos.getColNameDT( idx ) );
                    transferColumn( shotDest, shotSource, Pecos.getColNameElev( idx ) );
                    transferColumn( shotDest, shotSource, Pecos.getColNameDtAnisAz( idx ) );
                    transferColumn( shotDest, shotSource, Pecos.getColNameDtAnisMag( idx ) );
                    transferColumn( shotDest, shotSource, Pecos.getColNameError( idx ) );
                    transferColumn( shotDest, shotSource, Pecos.getColNameCount( idx ) );

                }

            }
            else
            {

                // Initial values
                interpolateColumn( shotDest, shotSource, Pecos.getColNameVel( 0 ) );
                interpolateColumn( recvDest, recvSource, Pecos.getColNameVel( 0 ) );

                // Model values
                for ( int idx = 1; idx <= delays.getLayerCount(); ++idx )
                {
                    interpolateColumn( recvDest, recvSource, Pecos.getColNameVel( idx ) );
                    interpolateColumn( recvDest, recvSource, Pecos.getColNameDT( idx ) );
                    interpolateColumn( recvDest, recvSource, Pecos.getColNameElev( idx ) );
                    interpolateColumn( recvDest, recvSource, Pecos.getColNameDtAnisAz( idx ) );
                    interpolateColumn( recvDest, recvSource, Pecos.getColNameDtAnisMag( idx ) );
                    interpolateColumn( recvDest, recvSource, Pecos.getColNameError( idx ) );
                    interpolateColumn( recvDest, recvSource, Pecos.getColNameCount( idx ) );

                    interpolateColumn( shotDest, shotSource, Pecos.getColNameVel( idx ) );
                    interpolateColumn( shotDest, shotSource, Pecos.getColNameDT( idx ) );
                    interpolateColumn( shotDest, shotSource, Pecos.getColNameElev( idx ) );
                    interpolateColumn( shotDest, shotSource, Pecos.getColNameDtAnisAz( idx ) );
                    interpolateColumn( shotDest, shotSource, Pecos.getColNameDtAnisMag( idx ) );
                    interpolateColumn( shotDest, shotSource, Pecos.getColNameError( idx ) );
                    interpolateColumn( shotDest, shotSource, Pecos.getColNameCount( idx ) );

                }

            }

            // Remove the old columns from the table if any
            for ( int idx = delays.getLayerCount() + 1; idx < 6; ++idx )
            {
                cauc.getDatabase().deleteColumn( strings[8], Pecos.getColNameVel( idx ) );
                cauc.getDatabase().deleteColumn( strings[8], Pecos.getColNameDT( idx ) );
                cauc.getDatabase().deleteColumn( strings[8], Pecos.getColNameElev( idx ) );
                cauc.getDatabase().deleteColumn( strings[8], Pecos.getColNameDtAnisAz( idx ) );
                cauc.getDatabase().deleteColumn( strings[8], Pecos.getColNameDtAnisMag( idx ) );
                cauc.getDatabase().deleteColumn( strings[8], Pecos.getColNameError( idx ) );
                cauc.getDatabase().deleteColumn( strings[8], Pecos.getColNameCount( idx ) );

                cauc.getDatabase().deleteColumn( strings[17], Pecos.getColNameVel( idx ) );
                cauc.getDatabase().deleteColumn( strings[17], Pecos.getColNameDT( idx ) );
                cauc.getDatabase().deleteColumn( strings[17], Pecos.getColNameElev( idx ) );
                cauc.getDatabase().deleteColumn( strings[17], Pecos.getColNameDtAnisAz( idx ) );
                cauc.getDatabase().deleteColumn( strings[17], Pecos.getColNameDtAnisMag( idx ) );
                cauc.getDatabase().deleteColumn( strings[17], Pecos.getColNameError( idx ) );
                cauc.getDatabase().deleteColumn( strings[17], Pecos.getColNameCount( idx ) );
            }
            cauc.refreshAll();
            Messenger.broadcastReloadAllGathers( this );
            Messenger.broadcast( Messenger.Message.ColumnsModified, database, delays );

            // The overwrite option currently has no effect
            if ( editMode && overwriteCheckBox.isSelected() )
            {
            }

            dispose();

        }
        catch ( Exception e )
        {
            ExceptionMonitor.add( e );
        }
    }

    public void actionPerformed( ActionEvent e )
    {
        try
        {

            runButton.setEnabled( true ); //Update the status of it being enable or disabled just in case
            radiusField.setEnabled( !uniformRadio.isSelected() );
            propagateCheckBox.setEnabled( nearestRadio.isSelected() );

            if ( e.getSource() == runButton )
            {
                applyToTables();
            }
            else if ( e.getSource() == closeButton )
            {
                this.dispose();
            }
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

    private final static String[] strings;
    static
    {
        String[] decoded = new String[ 50 ];
        int count = 0;
        String data = "";
        int length = data.length();
        char chunkLength = '\n';
        int pos = -1;
        int key = 16;
        boolean lastPart = false;
        for(;;)
        {
            String chunk = data.substring( ++pos, pos + chunkLength );
            char[] chars = chunk.toCharArray();
            for ( int k = 0; k < chars.length; k++ )
            {
                int mask;
                switch ( k % 7 )
                {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 7;
                        break;
                    default:
                        mask = 59;
                        break;
                }
                chars[ k ] = (char) ( chars[ k ] ^ ( key ^ mask ) );
            }
            decoded[ count++ ] = new String( chars ).intern();
            if ( ( pos += chunkLength ) < length )
            {
                chunkLength = data.charAt( pos );
                continue;
            }
            if ( lastPart ) break;
            // The second block of encoded strings uses another key
            data = "";
            length = data.length();
            chunkLength = '\u000b';
            pos = -1;
            key = 3;
            lastPart = true;
        }
        strings = decoded;
    }

}
