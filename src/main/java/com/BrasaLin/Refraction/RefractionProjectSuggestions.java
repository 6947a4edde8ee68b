/*
 * Watches refraction-project events and, when the ShowSuggestions setting allows, offers the user
 * a next step through a VerboseOptionDialog. Each event method builds an option list that ends
 * with a "Not now" entry, shows the dialog, and matches the chosen button text to decide what to
 * do: launch the standard delay-time sequence, open the branch-assignment dialog, or open the
 * pick-copy dialog. All of them share the static On flag, which the lazily built singleton loads
 * from the parameter tree, and all report exceptions to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.BranchAssignmentWidget;
import com.BrasaLin.Windows.Refraction.Picking.PickCopyDialog;
import com.BrasaLin.Windows.Shared.VerboseOptionDialog;

// this class sees what is happening with the refraction project in order to make suggestions
// It communicates with the user via verbose option dialogs
public class RefractionProjectSuggestions {
    // ==== STUFF FOR TRACKING THE USER ACTIONS AND OFFERING SUGGESTIONS =====
    public static boolean On = true; // if true then we will suggest other actions based on what the user just performed
    /**
     * Built on the first singleton() call, and its constructor is what loads On from the stored
     * parameters.
     */
    protected static RefractionProjectSuggestions m_singleton = null;
    protected HtmlBuilder m_html = new HtmlBuilder();

    /**
     * Accumulates lines into an html string: addLine appends lines ending in "<br>" and done
     * closes the tag, so addLine("a", false) followed by addLine("b", true) returns
     * "<html>a<br>b<br></html>".
     */
    protected class HtmlBuilder {
        protected String m_html = "<html></html>"; // build an html string using addLine, terminate with done
        protected boolean m_done = true; // true if done has been called, cleared on reset

        public void reset() {
            m_html = "<html>";
            m_done = false;
        }

        /**
         * Calling done with nothing pending restarts the buffer first, so it returns
         * "<html></html>" rather than appending a second closing tag.
         */
        public String done() {
            if (m_done) reset();
            m_html += "</html>";
            m_done = true;
            return m_html;
        }

        /**
         * Returns "INCOMPLETE" while finish is false, the full html when finish is true, and
         * "ERROR" if appending throws; a line added after done starts a fresh document.
         */
        public String addLine(String s, boolean finish) {
            try {
                if (m_done)
                    reset();
                m_html += s + "<br>";
                if (!finish)
                    return "INCOMPLETE";
                return done();
            } catch (Exception ex) {
                ex.printStackTrace();
                return "ERROR";
            }
        }
    }

    /**
     * Returns the shared instance, building it on first use; null comes back only if construction
     * throws.
     */
    public static RefractionProjectSuggestions singleton() {
        try {
            if (m_singleton == null)
                m_singleton = new RefractionProjectSuggestions();
            return m_singleton;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected RefractionProjectSuggestions() {
        try {
            // Replaces On with the stored ShowSuggestions parameter, defaulting to true, so any
            // value assigned to On before the singleton is first built is overwritten here.
            On = SharedApplicationData.singleton().getParameterTree().bool_get("ShowSuggestions", true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ============== IMPLEMENTATION ================================================
    public void firstTimeSegyRun() {
    }

    public void branchModified() {
        try {
            if (!On) return;
            RefractionStaticsProject rp = RefractionStaticsProject.singleton();
            BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
            int maxbranch = ba.maxBranch();
            // A maxBranch below 1 means no branches have been assigned yet, so no dialog is shown.
            if (maxbranch < 1) return; // no point in suggestions until assignment is complete

            VerboseOptionDialog.OptionList list = new VerboseOptionDialog.OptionList();
            String dtText = "Execute standard delay time analysis sequence";
            String Cancel = "Not now";
            String desc = "<html>Branches have just been modified, <br> so you might want to perform delay time analysis.</html>";
            list.add("Delay time analysis", desc, dtText);
            // An empty title with no description gives the dismiss choice, and picking it does
            // nothing.
            list.add("", null, Cancel);
            String prelimText = null;
            VerboseOptionDialog dlg = new VerboseOptionDialog(prelimText, null, "Delay time analysis", list);
            // The chosen button is read straight after the dialog is constructed and compared with
            // the option text ignoring case, so the label strings also serve as the action keys.
            if (dlg.SelectedButtonText.equalsIgnoreCase(dtText))
                DelayTimeModel.singleton().launchStandardSequence();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void userPicksModified() {
        try {
            if (!On) return;
            RefractionStaticsProject rp = RefractionStaticsProject.singleton();
            BranchAssignment ba = RefractionStaticsProject.delayTimeData().branchAssignment();
            int maxbranch = ba.maxBranch();

            VerboseOptionDialog.OptionList list = new VerboseOptionDialog.OptionList();
            String branchText = "Open the branch assignment dialog";
            String dtText = "Execute standard delay time analysis sequence";
            String Cancel = "Not now";
            String desc = "<html>Before performing delay time analysis you must assign branches</html>";
            // Unlike branchModified, this method does not stop when no branches exist. With
            // maxBranch 0 it offers only branch assignment and Not now; with maxBranch 2 the
            // description changes and a delay-time option is added, giving three choices.
            if (maxbranch >= 1)
                desc = "<html>You have already done branch assignment. <br> However, you may want to consider reassigning branches using the new picks</html>";
            list.add("Branch assignment", desc, branchText);
            if (maxbranch >= 1) {
                desc = "<html>Branches have already been defined, so you might want to perform delay time analysis.</html>";
                list.add("Delay time analysis", desc, dtText);
            }
            list.add("", null, Cancel);
            String prelimText = "<html>The user first break picks (FBP_User) have just been modified.</html>";
            VerboseOptionDialog dlg = new VerboseOptionDialog(prelimText, null, "Delay time analysis", list);

            if (dlg.SelectedButtonText.equalsIgnoreCase(branchText))
                new BranchAssignmentDialog(BranchAssignmentWidget.PlotType.Picks, false);
            if (dlg.SelectedButtonText.equalsIgnoreCase(dtText))
                DelayTimeModel.singleton().launchStandardSequence();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * pickName is both shown in the description and handed to the pick-copy dialog.
     */
    public void autopickSuggestion(String pickName) {
        try {
            if (!On) return;

            VerboseOptionDialog.OptionList list = new VerboseOptionDialog.OptionList();
            String openText = "Open pick copy dialog";
            String cancelText = "Not now";
            String desc = String.format("<html>The auto picks (%s) must be copied to user picks (FBP_User)<br> before they can be used in any analysis</html>", pickName);
            list.add("Copy auto picks to user picks", desc, openText);
            list.add("", null, cancelText);
            VerboseOptionDialog dlg = new VerboseOptionDialog(null, null, "Copy auto picks", list);

            if (dlg.SelectedButtonText.equalsIgnoreCase(openText)) {
                PickCopyDialog pickCopyDialog = PickCopyDialog.singleton();
                pickCopyDialog.showDialog(pickName);
                // PicksChanged is broadcast only when the copy dialog reports OK; cancelling it
                // sends nothing.
                if (pickCopyDialog.OK)
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
