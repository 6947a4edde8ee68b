/*
 * A modal dialog that defines a 3D survey grid from three corners. Corner 1 is the origin, corner
 * 3 shares its crossline and sets the inline axis, and corner 2 shares its inline and sets the
 * crossline axis. Each edit to a listened field reruns handleDoc, which copies the shared line
 * numbers, derives bin sizes, angle and corner 4, and checks that the axes are perpendicular
 * before enabling Apply. Apply writes origin, angle and bin sizes into the Grid3D_Conversion
 * passed in, and saves the corner texts to an XML file in the project folder for next time.
 * Because the dialog is application-modal and made visible inside the constructor, the constructor
 * returns only after the dialog closes, and the caller then reads OK.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.MultiTextDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DefineGridThreeCornerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, DocumentListener
    {
    protected JButton m_btnOK ;
    protected JButton m_btnCancel ;
    protected JButton m_btnComputeXY2 ;
    protected JButton m_btnExportCSV ;
    public boolean OK ;
    protected int m_timerCount ;
    protected JTextField [] m_txtInline ;
    protected JTextField [] m_txtCrossline ;
    protected JTextField [] m_txtX ;
    protected JTextField [] m_txtY ;

    /**
     * Corner coordinates for corners 1 to 4 at indices 0 to 3; handleDoc fills only indices 0 to
     * 2, and corner 4 exists only as text in its fields.
     */
    public double [] X ;
    public double [] Y ;

    /**
     * Like X and Y, only indices 0 to 2 are parsed from the fields; index 3 stays 0.
     */
    public int [] Inline ; // for each of the four corners
    public int [] Crossline ; // for each of the four corners

    public double InlineSize ;
    public double CrosslineSize ;
    /**
     * In radians, from atan2 of the corner 1 to corner 3 vector, so it lies in -pi to pi; the
     * default of 1 is replaced once handleDoc gets past the inline checks.
     */
    public double Angle ; // angle from x axis
    protected JLabel m_lblStatus ;
    protected JLabel m_lblSizeInline ;
    protected JLabel m_lblSizeCrossline ;

    protected Grid3D_Conversion m_grid ;

    String m_fileName ;
    protected ParameterTree m_tree ; // allows to save values where we left them

    /**
     * Enforced in handleDoc through the sign of the cross product of the two unit axis vectors.
     */
    protected boolean m_requireRightHand ; // from the inline axis we rotate counter-clockwise to get the crossline axis

    public DefineGridThreeCornerDialog(Grid3D_Conversion grid3D, boolean requireRightHand)
        {
        m_btnOK = new JButton("Apply changes");
        m_btnCancel = new JButton("Cancel");
        m_btnComputeXY2 = new JButton("Compute corner #2 (X,Y)");
        m_btnExportCSV = new JButton("Export to CSV");
        OK = false ;
        m_timerCount = 0 ;
        m_txtInline = new JTextField[4] ;
        m_txtCrossline = new JTextField[4] ;
        m_txtX = new JTextField[4] ;
        m_txtY = new JTextField[4] ;

        X = new double [4] ;
        Y = new double [4] ;
        Inline = new int [4] ;
        Crossline = new int [4] ;
        InlineSize = 1 ;
        CrosslineSize = 1 ;
        Angle = 1 ;
        m_lblStatus = new JLabel(" ") ;
        m_lblSizeInline = new JLabel(" ") ;
        m_lblSizeCrossline = new JLabel(" ") ;
        m_tree = new ParameterTree() ;
        m_requireRightHand = true ;

        try
            {
            m_requireRightHand = requireRightHand ;

                {
                RefractionStaticsProject project = RefractionStaticsProject.singleton();
                String path = project.projectPath();
                // Corner values persist per project: they are read here and written back by Apply
                // under keys I1..I3, C1..C3, X1..X3 and Y1..Y3.
                m_fileName = path + File.separator + "threecorner.xml" ;
                m_tree.read(m_fileName);
                }

            m_grid = grid3D ;

            LinearLayoutWidget main = LinearLayoutWidget.vert(4, null);

            GridLayoutWidget grid = new GridLayoutWidget(3, "Corners");
            main.addComponent(grid, 0);

            int row = 0 ;
            grid.addSimple(row++, new JLabel(" "), new JLabel("Inline"), new JLabel("Crossline"), new JLabel("X"), new JLabel("Y"), 0, 1, 1, 1, 1);

            JLabel lbl = null ;
            for (int n = 0 ; n<4 ; n++)
                {
                m_txtInline[n] = new JTextField("1");
                m_txtCrossline[n] = new JTextField("1");
                m_txtX[n] = new JTextField("0");
                m_txtY[n] = new JTextField("0");

                if ( n == 0 )
                    lbl = new JLabel("Corner 1");
                if ( n == 1)
                    lbl = new JLabel("Corner 2, constant inline");
                if ( n == 2 )
                    lbl = new JLabel("Corner 3, constant crossline");
                if ( n == 3 )
                    lbl = new JLabel("Corner 4, computed from above");

                grid.addSimple( row++, lbl, m_txtInline[n], m_txtCrossline[n], m_txtX[n], m_txtY[n],  0, 1, 1, 1, 1);
                // Corner 4 gets no listeners because handleDoc writes its fields, and fields that
                // handleDoc itself fills by copying are skipped too, so handleDoc never triggers
                // itself through them.
                if ( n < 3 )
                    { // all but #4
                    if ( n != 1 ) // inline of #2 is copied from #1
                        m_txtInline[n].getDocument().addDocumentListener(this);
                    if ( n != 2 ) // crossline of #3 is copied from #1
                        m_txtCrossline[n].getDocument().addDocumentListener(this);

                    m_txtX[n].getDocument().addDocumentListener(this);
                    m_txtY[n].getDocument().addDocumentListener(this);
                    }
                }

            // Listeners are already attached, so each of these setText calls reruns handleDoc;
            // once the last one has run, corner 4 and the status reflect the restored values.
            m_txtY[0].setText(m_tree.string_get("Y1", "0"));
            m_txtY[1].setText(m_tree.string_get("Y2", "0"));
            m_txtY[2].setText(m_tree.string_get("Y3", "0"));
            m_txtX[0].setText(m_tree.string_get("X1", "0"));
            m_txtX[1].setText(m_tree.string_get("X2", "0"));
            m_txtX[2].setText(m_tree.string_get("X3", "0"));
            m_txtInline[0].setText(m_tree.string_get("I1", "1"));
            m_txtInline[1].setText(m_tree.string_get("I2", "1"));
            m_txtInline[2].setText(m_tree.string_get("I3", "1"));
            m_txtCrossline[0].setText(m_tree.string_get("C1", "1"));
            m_txtCrossline[1].setText(m_tree.string_get("C2", "1"));
            m_txtCrossline[2].setText(m_tree.string_get("C3", "1"));

            // These two fields only mirror corner 1, so handleDoc keeps them in sync and the user
            // cannot edit them.
            m_txtInline[1].setEnabled(false);
            m_txtCrossline[2].setEnabled(false);

            main.addComponent(m_lblStatus, 0);
            main.addComponent(m_lblSizeInline, 0);
            main.addComponent(m_lblSizeCrossline, 0);

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK , 0);
            bottom.addComponent(m_btnCancel , 0);

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);
            // This runs after the restored values were validated, so Apply starts disabled until
            // the user edits a field, even when the restored grid was valid.
            m_btnOK.setEnabled(false);
            bottom.addStretch(10);
            bottom.addComponent(m_btnComputeXY2 , 0);
            m_btnComputeXY2.addActionListener(this);
            
            bottom.addComponent(m_btnExportCSV , 0);
            m_btnExportCSV.addActionListener(this);
 
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(main, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);


            pack();
            // Widens the packed size by 300 pixels so the coordinate fields have room for long
            // numbers.
            setSize(getSize().width + 300, getSize().height);
            setTitle("Define the grid using three corners");
            setLocationRelativeTo (null);
            // Blocks here until dispose is called, because the dialog is modal.
            setVisible(true);
            requestFocus();
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    public void handleGenericObjectListener(Object sender, Object data) 
        {
        }

    /**
     * Set while computeXY2 rewrites corner 2's X and Y; each setText fires both a remove and an
     * insert event, and handleDoc would otherwise validate a half-updated corner.
     */
    protected boolean m_ignoreChanges = false ;

    /**
     * Places corner 2 so that its crossline axis is the inline axis turned 90 degrees
     * counter-clockwise, and asks the user for the crossline bin size. The button is enabled only
     * after handleDoc has set Angle, Crossline[0], Crossline[1] and InlineSize, which this method
     * uses. Example: corner 1 at (1000,2000) with Angle 0, crosslines 1 to 81, size 25: len is
     * 2000 and corner 2 becomes about (1000,4000). Because the turn is counter-clockwise, the
     * result passes the right-hand check.
     */
    protected void computeXY2()
        {
        try
            {
            MultiTextDialog dlg = new MultiTextDialog(null, "Crossline bin size", "Crossline bin size" ) ;
            dlg.setText (0, Double.toString(InlineSize)) ;
            dlg.showDialog("OK");
            if ( !dlg.OK )
                return ;

            // The prompt starts from InlineSize, and the call passes bounds of 0.1 and 10 times
            // InlineSize.
            CrosslineSize = dlg.getDouble(0, InlineSize, 0.1*InlineSize, 10.0* InlineSize);
            double angle = Angle + Math.PI/2.0 ;
            int crosslineInc = Crossline[1] - Crossline[0] ;
            double len = crosslineInc*CrosslineSize ;
            double x = X[0] + len*Math.cos(angle) ;
            double y = Y[0] + len*Math.sin(angle) ;

            m_ignoreChanges = true ;
            m_txtX[1].setText( Tools_Strings.doubleToString(x, 20.0) ) ;
            m_txtY[1].setText( Tools_Strings.doubleToString(y, 20.0) ) ;
            m_ignoreChanges = false ;

            // One validation pass after both coordinates are set, replacing the events that were
            // suppressed.
            handleDoc() ;
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            m_ignoreChanges = false ;
            }
        // Also reached after the early return on Cancel, so the flag is cleared on every exit
        // path.
        m_ignoreChanges = false ;
        }

    /**
     * Validates the three entered corners and derives the grid from them. Each run first clears
     * corner 4, disables both action buttons and turns the status red. Any early return therefore
     * leaves Apply disabled and shows why in the status label. Checks run in order: non-empty
     * fields, inline increment, inline bin size, crossline increment, crossline bin size,
     * perpendicularity, then handedness.
     */
    protected void handleDoc()
        {
        try
            {
            if ( m_ignoreChanges )
                return ;

            m_txtInline[3].setEnabled(false);
            m_txtCrossline[3].setEnabled(false);
            m_txtX[3].setEnabled(false);
            m_txtY[3].setEnabled(false);
            m_txtInline[3].setText("") ;
            m_txtCrossline[3].setText("") ;
            m_txtX[3].setText("") ;
            m_txtY[3].setText("") ;
            m_btnOK.setEnabled(false);
            m_btnComputeXY2.setEnabled(false);
            m_lblStatus.setForeground(Color.red);
            m_lblSizeCrossline.setText(" ");
            m_lblSizeInline.setText(" ");

            // Only corners 1 to 3 are checked, since corner 4 is always computed.
            boolean valid = true ;
            for ( int n = 0 ; n<3 ; n++ )
                {
                valid = valid && ( m_txtInline[n].getText().length() > 0 )  ;
                valid = valid && ( m_txtCrossline[n].getText().length() > 0 )  ;
                valid = valid && ( m_txtX[n].getText().length() > 0 )  ;
                valid = valid && ( m_txtY[n].getText().length() > 0 )  ;
                }

            if ( !valid ) // when text fields are empty
                {
                m_lblStatus.setText("Please enter valid numbers") ;
                return ;
                }

            // At n == 0 the copies are made before corners 2 and 3 are parsed, so Inline[1] and
            // Crossline[2] always equal corner 1's values. Those fields have no listeners, so the
            // copies do not recurse into this method.
            for ( int n = 0 ; n<3 ; n++ )
                {
                Inline[n] = Tools_Widget.extractInteger(m_txtInline[n], 1, -999999999, 999999999);
                Crossline[n] = Tools_Widget.extractInteger(m_txtCrossline[n], 1, -999999999, 999999999);
                X[n] = Tools_Widget.extractDouble(m_txtX[n], 1, -1e20, 1e20);
                Y[n] = Tools_Widget.extractDouble(m_txtY[n], 1, -1e20, 1e20);
                if ( n == 0 )  // corner #1 inline copied to #2, crossline copied to #3
                    {
                    m_txtInline[1].setText( m_txtInline[0].getText() ) ;
                    m_txtCrossline[2].setText( m_txtCrossline[0].getText() ) ;
                    }
                }

            // Corner 4 takes the inline of corner 3 and the crossline of corner 2, the corner
            // opposite corner 1.
            m_txtInline[3].setText( m_txtInline[2].getText() ) ;
            m_txtCrossline[3].setText( m_txtCrossline[1].getText() ) ;

            // Corner 3 must be at least two inlines above corner 1; a difference of exactly 1 is
            // also rejected.
            int inlineInc = Inline[2] - Inline[0] ;
            if ( inlineInc <= 1 )
                {
                m_lblStatus.setText("Must have corner 3 inline  greater than corner 1 inline") ;
                return ;
                }

            double dxi = X[2] - X[0] ;
            double dyi = Y[2] - Y[0] ;
            // The 1e-40 term keeps the distance above zero when corners 1 and 3 coincide, so the
            // division and the later normalisation stay finite; the size check then rejects that
            // case. Example: corner 1 at (1000,2000) on inline 10 and corner 3 at (3500,2000) on
            // inline 110 gives disti 2500, InlineSize 25 and Angle 0.
            double disti = Math.sqrt( 1.0e-40 + dxi*dxi + dyi*dyi ) ;

            InlineSize = disti/inlineInc ;

            m_lblSizeInline.setText("Inline bin size = " + Double.toString(InlineSize)) ;

            if ( InlineSize < 0.1 ) 
                {
                m_lblStatus.setText("Inline bin size too small") ;
                return ;
                }

            Angle = Math.atan2(dyi, dxi) ;

            int crosslineInc = Crossline[1] - Crossline[0] ;
            if ( crosslineInc <= 1 )
                {
                m_lblStatus.setText("Must have corner 2 crossline  greater than corner 1 crossline") ;
                return ;
                }

            // From here Angle, InlineSize and the crossline numbers are current, which is all
            // computeXY2 needs. It may therefore run even if corner 2's position fails the later
            // checks.
            m_btnComputeXY2.setEnabled(true);

            double dxc = X[1] - X[0] ;
            double dyc = Y[1] - Y[0] ;
            double distc = Math.sqrt( 1.0e-40 + dxc*dxc + dyc*dyc ) ;

            CrosslineSize = distc/crosslineInc ;

            m_lblSizeCrossline.setText("Crossline bin size = " + Double.toString(CrosslineSize)) ;

            if ( CrosslineSize < 0.1 )
                {
                m_lblStatus.setText("CrosslineSize bin size too small") ;
                return ;
                }

            // Corner 4 is corner 1 plus both edge vectors, the fourth vertex of the parallelogram;
            // with the example above and corner 2 at (1000,4000) it is (3500,4000).
            m_txtX[3].setText( Double.toString( X[0] + dxi + dxc ) ) ;
            m_txtY[3].setText( Double.toString( Y[0] + dyi + dyc ) ) ;

            // Turns both edge vectors into unit vectors, so the dot product below is the cosine
            // and the cross product the sine of the angle between the axes.
            dxi /= disti ;
            dyi /= disti ;
            dxc /= distc ;
            dyc /= distc ;

            double dot = dxi*dxc + dyi*dyc ;
            // A cosine limit of 1e-4 allows a deviation from 90 degrees of about 0.006 degrees.
            if ( Math.abs(dot) > 1.0e-4 )
                {
                m_lblStatus.setText("Inline, crossline directions not perpendicular") ;
                return ;
                }

            // Positive when the crossline axis is counter-clockwise from the inline axis: inline
            // (1,0) and crossline (0,1) give 1, and crossline (0,-1) gives -1.
            double cross = dxi*dyc - dxc*dyi ;

            if ( m_requireRightHand )
                {
                if ( cross < 0.999 )
                    {
                    m_lblStatus.setText("Corner #2 needs to be counter-clockwise from corner #3") ;
                    return ;
                    }
                }

            else
                {
                // Without the handedness requirement, either sign of the cross product is accepted
                // as long as its magnitude shows a right angle.
                if ( Math.abs(cross) < 0.9999 )
                    {
                    m_lblStatus.setText("Axes not perpendicular");
                    return ;
                    }
                }

            m_btnOK.setEnabled(false);
            m_lblStatus.setForeground(Color.blue) ;
            m_lblStatus.setText("Grid definition OK");
            m_btnOK.setEnabled(true);
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    public void insertUpdate(DocumentEvent e)
        {
        try
            {
            handleDoc() ;
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    public void removeUpdate(DocumentEvent e)
        {
        try
            {
            handleDoc() ;
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    public void changedUpdate(DocumentEvent e)
        {
        try
            {
            handleDoc() ;
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    /**
    *   Remove the window from the screen.
    */

    public void  handleCancel(DefineGridWidget sender)
        {
        try
            {
            dispose();
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex) ;
            }
        }

   /**
    *   Remove the window from the screen.
    */

    public void      handleDone(DefineGridWidget sender)
        {
        try
            {
            System.out.println("handleDone");
            dispose();
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex) ;
            }

        }
    
    /**
     * Writes one row per corner in the order 1, 3, 2, 4, each as the inline, crossline, X and Y
     * field texts separated by commas. The texts are written as shown, so corner 4 is blank when
     * the last validation failed. Returns quietly when the chooser yields no file name.
     */
    public void exportCSV()
        {
        try
            {
            String fileName = Tools_Chooser.getSaveFileName("csv") ;
            if ( fileName == null )
                return ;
            
            BufferedWriter writer = new BufferedWriter( new FileWriter(fileName));
            
            for ( int k = 0 ; k<4 ; k++ )
                {
                int n = k ;
                if ( k == 1 )
                    n = 2 ;
                if ( k == 2 )
                    n = 1 ;
                writer.write( m_txtInline[n].getText() ) ;
                writer.write( ", ") ;
                writer.write( m_txtCrossline[n].getText() ) ;
                writer.write( ", ") ;
                writer.write( m_txtX[n].getText() ) ;
                writer.write( ", ") ;
                writer.write( m_txtY[n].getText() ) ;
                writer.newLine() ;
                }
            
            writer.flush() ;
            writer.close() ;
            }
        catch (Exception ex)
            {
            ExceptionMonitor.add(ex) ;
            }
        }

    public void actionPerformed(ActionEvent e)
        {
        try
            {
            if ( e.getSource() == m_btnOK )
                {
                // Uses the values stored by the last handleDoc run, which are consistent because
                // Apply is enabled only after that run passes every check.
                m_grid.setInlineAtOrigin(Inline[0]);
                m_grid.setCrosslineAtOrigin(Crossline[0]);
                m_grid.setInlineAngle(Angle);
                m_grid.setOrigin(X[0], Y[0]);
                m_grid.setBinSize(InlineSize,  CrosslineSize);
                OK = true ;

                // Only corners 1 to 3 are saved, since handleDoc rebuilds corner 4 when the dialog
                // reopens.
                m_tree.string_put("C1", m_txtCrossline[0].getText() ) ; // save where we left things
                m_tree.string_put("C2", m_txtCrossline[1].getText() ) ;
                m_tree.string_put("C3", m_txtCrossline[2].getText() ) ;
                m_tree.string_put("I1", m_txtInline[0].getText() ) ;
                m_tree.string_put("I2", m_txtInline[1].getText() ) ;
                m_tree.string_put("I3", m_txtInline[2].getText() ) ;
                m_tree.string_put("X1", m_txtX[0].getText() ) ;
                m_tree.string_put("X2", m_txtX[1].getText() ) ;
                m_tree.string_put("X3", m_txtX[2].getText() ) ;
                m_tree.string_put("Y1", m_txtY[0].getText() ) ;
                m_tree.string_put("Y2", m_txtY[1].getText() ) ;
                m_tree.string_put("Y3", m_txtY[2].getText() ) ;
                m_tree.save(m_fileName) ;

                dispose() ;
                }
            if ( e.getSource() == m_btnExportCSV )
                {
                exportCSV();
                }
            if ( e.getSource() == m_btnComputeXY2 )
                {
                computeXY2();
                }
            if ( e.getSource() == m_btnCancel )
                {
                // The window close box also disposes the dialog without changing OK, which stays
                // false unless Apply was pressed.
                OK = false ;
                dispose();
                }
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }
    }
