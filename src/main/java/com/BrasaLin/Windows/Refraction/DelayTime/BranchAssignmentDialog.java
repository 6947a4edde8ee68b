/*
 * A modal dialog for editing the refractor branch assignment. It reads the assignment from the
 * delay-time data's branch file into a separate BranchAssignment and shows it in a
 * BranchAssignmentWidget. Buttons open, save, import, export or screen-capture it. The dialog
 * listens to that assignment, so each change reruns branchOK, which sets the status text and
 * enables "Apply changes" only when the assignment passes its checks. Applying hands the
 * assignment to the delay-time data and, unless opened from the shear menu, runs interpolation and
 * pick-kill prompts. Apply and Cancel then both dispose the dialog, free preselected pick memory
 * and save the widget parameters.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class BranchAssignmentDialog
    extends JDialog
    implements ActionListener, GenericObjectListener.Listener, ClipboardOwner
    {
    /**
     * When true, Apply skips the interpolation and pick-kill prompts, the ColumnsModified
     * broadcast and the suggestions notification; it only stores the assignment and cleans up.
     */
    protected boolean m_bCalledFromShearMenu = false;
    protected RefractionStaticsProject m_project;
    protected DelayTimeData m_delayTimeData;
    /**
     * Created in the constructor, not taken from the delay-time data; it is handed to the
     * delay-time data only when Apply is pressed.
     */
    protected BranchAssignment m_branchAssignment;
    protected BranchAssignmentWidget m_branchWidget;
    protected JLabel m_statusLabel = new JLabel("", SwingConstants.CENTER);
    protected JButton m_btnOK = new JButton("Apply changes");
    protected JButton m_btnCancel = new JButton("Cancel");
    protected JButton m_btnSave = new JButton("Save");
    protected JButton m_btnOpen = new JButton("Open");
    protected JButton m_btnImportSS = new JButton("Import SS");
    protected JButton m_btnScreen = new JButton("Screencapture");
    protected JButton m_btnImportBrazos = new JButton("Import Brazos");
    protected JButton m_btnImportCSV = new JButton("Import CSV");
    protected JButton m_btnExportCSV = new JButton("Export CSV");

    /**
     * The whole setup sits in one try block, so a failure (for example while reading the branch
     * file) is reported to ExceptionMonitor and the dialog may be left partly built and never
     * shown.
     */
    public BranchAssignmentDialog(BranchAssignmentWidget.PlotType plotType,boolean bCalledFromShearMenu)
        {
        try
            {
            m_bCalledFromShearMenu = bCalledFromShearMenu;
            m_project = RefractionStaticsProject.singleton();
            m_delayTimeData = m_project.getDelayTimeData();
            String branchFileName = m_delayTimeData.branchFileName();
            m_branchAssignment = new BranchAssignment();
            // The file is read before the widget is built, so the widget starts out showing the
            // file's content.
            m_branchAssignment.read(branchFileName);
            // Registering here means any later change to the assignment calls
            // handleGenericObjectListener and revalidates it.
            m_branchAssignment.addListener(this);

            getContentPane().setLayout(new BorderLayout());

            m_branchWidget = new BranchAssignmentWidget(m_branchAssignment, plotType);

            Tools_FontChanger.changeSizeOfFont(m_statusLabel, 2);
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addComponent(m_btnOK, 0);
            bottom.addComponent(m_btnCancel, 0);
            bottom.addComponent(m_statusLabel, 10);
            bottom.addComponent(m_btnSave, 0);
            bottom.addComponent(m_btnOpen, 0);
            bottom.addComponent(m_btnImportSS, 0);
            bottom.addComponent(m_btnImportBrazos, 0);
            bottom.addComponent(m_btnScreen, 0);
            bottom.addComponent(m_btnImportCSV, 0);
            bottom.addComponent(m_btnExportCSV, 0);

            m_btnOK.addActionListener(this);
            m_btnCancel.addActionListener(this);
            m_btnSave.addActionListener(this);
            m_btnOpen.addActionListener(this);
            m_btnImportSS.addActionListener(this);
            m_btnScreen.addActionListener(this);
            m_btnImportBrazos.addActionListener(this);
            m_btnImportCSV.addActionListener(this);
            m_btnExportCSV.addActionListener(this);

            getContentPane().add(m_branchWidget, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            // Sets the status text and the Apply button state once before the dialog is shown;
            // after this, only listener events and the file buttons revalidate.
            branchOK();

            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            setSize(1150, 850);
            setTitle("Refractor branch assignment");
            
            setLocationRelativeTo(null);

            // A modal dialog's setVisible(true) blocks until the dialog is closed, so the
            // constructor returns only after the user is done and BranchModified is final.
            setVisible(true);
            requestFocus();
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    /**
     * Validates the assignment, writes the result to the status label, and returns whether Apply
     * may be used. The button is disabled first, so any early return or exception leaves it off.
     */
    protected boolean branchOK()
        {
        try
            {
            m_btnOK.setEnabled(false);
            int maxBranch = m_branchAssignment.maxBranch();
            if (maxBranch < 1)
                {
                m_statusLabel.setForeground(Color.RED);
                m_statusLabel.setText("No branch points assigned");
                return false;
                }
            // Only branches below maxBranch are checked. For example, maxBranch 3 with branch 2
            // missing stops at branch 2 with "Cannot define branch 3 without also defining branch
            // 2".
            for (int branch = 1; branch < maxBranch; ++branch)
                {
                if (!m_branchAssignment.hasBranch(branch))
                    {
                    m_statusLabel.setForeground(Color.RED);
                    m_statusLabel.setText("Cannot define branch " + Integer.toString(maxBranch) + " without also defining branch "
                        + Integer.toString(branch));
                    return false;
                    }
                }
                
            // Offset ranges are checked only after the numbering is complete. The error text comes
            // from the assignment itself.
            if (!m_branchAssignment.checkOffsetRanges())
                {
                    m_statusLabel.setForeground(Color.RED);
                    m_statusLabel.setText(m_branchAssignment.OffsetRangeErrorMessage);
                    return false;
                }
                m_statusLabel.setForeground(Color.BLUE);
                m_statusLabel.setText("Branch assignment appears to be okay");
                m_btnOK.setEnabled(true);
                return true;
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            return false;
            }
        }

    public void handleGenericObjectListener(Object sender, Object data)
        {
        try
            {
            // Events from any sender other than the edited assignment are ignored.
            if (sender != m_branchAssignment)
                return;
            branchOK();
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }

    /**
     * Reset to false at the start of every button action and set true only after Apply completes.
     * Callers read it after the blocking constructor returns.
     */
    public boolean BranchModified = false;

    /**
     * Wraps an image for the system clipboard and offers only the image flavor.
     */
    private class TransferableImage
            implements Transferable
        {
        Image i;

        public TransferableImage(Image i)
            {
            this.i = i;
            }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
            {
            // A null image is rejected as an unsupported flavor, even though imageFlavor is still
            // advertised.
            if (flavor.equals(DataFlavor.imageFlavor) && i != null)
                {
                return i;
                }
            else
                {
                throw new UnsupportedFlavorException(flavor);
                }
            }

        public DataFlavor[] getTransferDataFlavors()
            {
            DataFlavor[] flavors = new DataFlavor[1];
            flavors[0] = DataFlavor.imageFlavor;
            return flavors;
            }

        public boolean isDataFlavorSupported(DataFlavor flavor)
            {
            DataFlavor[] flavors = getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++)
                {
                if (flavor.equals(flavors[i]))
                    {
                    return true;
                    }
                }

            return false;
            }
        }

    /**
     * Nothing is held for the clipboard, so nothing needs releasing when another owner replaces
     * the contents.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
        {

        }

    /**
     * Copies to the system clipboard whatever is on screen inside the dialog's current bounds,
     * window frame included. A Robot failure, such as in a headless environment, goes to
     * ExceptionMonitor.
     */
    protected void screen()
        {
        try
            {
            Rectangle rec = this.getBounds();
            Robot robot = new Robot();
            BufferedImage capture = robot.createScreenCapture(rec);
            TransferableImage trans = new TransferableImage(capture);
            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            c.setContents(trans, this);
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
          }

    /**
     * Dispatches on the event source. Each file action returns when the chooser gives null, so a
     * cancelled chooser changes nothing. Actions that replace the assignment's content also reload
     * the plots and revalidate.
     */
    public void actionPerformed(ActionEvent e)
        {
        try
            {
            BranchModified = false;
            if (e.getSource() == m_btnScreen)
                {
                screen();
                return;
                }
                
            if (e.getSource() == m_btnImportCSV)
                {
                String fileName = Tools_Chooser.getFileName();
                if (fileName == null)
                    return;                 
                m_branchAssignment.importCSV(fileName);
                m_branchWidget.reloadAllPlots();
                // Revalidation is explicit here, so the status and Apply button match the imported
                // data.
                branchOK();
                return;
                }
                
            if (e.getSource() == m_btnExportCSV)
                {
                String fileName = Tools_Chooser.getFileName();
                if (fileName == null)
                    return;                 
                // Export leaves the assignment unchanged, so no reload or revalidation follows.
                m_branchAssignment.exportCSV(fileName);
                return;
                }
                

            if (e.getSource() == m_btnImportBrazos)
                {
                String fileName = Tools_Chooser.getFileName();
                if (fileName == null)
                    return;                 
                m_branchAssignment.importBrazos(fileName);
                m_branchWidget.reloadAllPlots();
                branchOK();
                return;
                }

            if (e.getSource() == m_btnImportSS)
                {
                String fileName = Tools_Chooser.getFileName();
                if (fileName == null)
                    return;
                m_branchAssignment.importSS(fileName);
                m_branchWidget.reloadAllPlots();
                branchOK();
                return;
                }
            if (e.getSource() == m_btnOpen)
                {
                String fileName = Tools_Chooser.getFileName();
                if (fileName == null)
                    return;
                m_branchAssignment.read(fileName);
                m_branchWidget.reloadAllPlots();
                branchOK();
                return;
                }
            if (e.getSource() == m_btnSave)
                {
                String fileName = Tools_Chooser.getSaveFileName(null);
                if (fileName != null)
                    {
                    // The name is adjusted to carry the xml suffix before saving.
                    fileName = Tools_Strings.confirmSuffix(fileName, "xml");
                    m_branchAssignment.save(fileName);
                    }
                return;
                }
            if (e.getSource() == m_btnOK)
                {
                // Return value unused; called for its effect on the widget state
                m_branchWidget.getKillRadius();
                // The assignment must be stored in the delay-time data before the interpolation
                // and cleanup calls below, which operate on that data.
                m_delayTimeData.setBranchAssignment(m_branchAssignment);
                if (!m_bCalledFromShearMenu)
                    {
                    int res = JOptionPane.showConfirmDialog(null,
                                                        "Do you want to interpolate the defined fields to \nthe refractor velocities and delay times?\nThis will overwrite existing information",
                                                        "",
                                                        JOptionPane.YES_NO_OPTION);
                    // Yes overwrites with a full interpolation. No first removes unused refractor
                    // data, then interpolates only where interpolateFromBranch_IfNeeded decides
                    // to.
                    if (res == JOptionPane.YES_OPTION)
                        {
                        m_delayTimeData.interpolateFromBranch();
                        }
                    else
                        {
                        m_delayTimeData.removeUnusedRefractorData();
                        m_delayTimeData.interpolateFromBranch_IfNeeded();
                        }  
                    
                    // Runs whichever answer was given to the interpolation prompt.
                    m_delayTimeData.confirmDelayTimeAnisotropyColumnsExist();
                    
                    res = JOptionPane.showConfirmDialog(null,
                                                        "Do you want to kill picks using the branch assignment information? \nIt might be a good idea to back up picks first...",
                                                        "",
                                                        JOptionPane.YES_NO_OPTION);
                    if (res == JOptionPane.YES_OPTION)
                        {
                        // BranchPickKillDialog is modal and blocks in its constructor, reading the
                        // assignment just stored in the delay-time data. The instance is not kept.
                        new BranchPickKillDialog();
                        }
                    Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
                    }
                    
                // Set only after every prompt above has finished, just before the dialog is
                // disposed.
                BranchModified = true;
                dispose();
                RefractionStaticsProject.singleton().preselectedPickLocations().freeMemory();
                m_branchWidget.saveParameters();
                if (!m_bCalledFromShearMenu)
                    {
                    RefractionProjectSuggestions.singleton().branchModified();
                    }
                }
            // After Apply, the source is not Cancel, so execution returns here and the cleanup
            // below is not repeated.
            if (e.getSource() != m_btnCancel)
                return;
            // Cancel leaves the delay-time data untouched, but performs the same cleanup as Apply.
            dispose();
            RefractionStaticsProject.singleton().preselectedPickLocations().freeMemory();
            m_branchWidget.saveParameters();
            }
        catch (Exception error)
            {
            ExceptionMonitor.add(error);
            }
        }
    }
