/*
 * Shows the user prompts about delay-time data and picks, and acts on the option they choose. A
 * single instance is created on demand. Its constructor sets the static enabled flag from the
 * shared application parameters, and each public check returns at once while that flag is false.
 * Each prompt is a MessageDialog built from option triples, and the chosen action string is
 * compared case-insensitively to decide whether to refresh the delay-time window, open a trace
 * window, or run the picking dialog. Exceptions in the checks go to ExceptionMonitor instead of
 * reaching the caller. MessageBuilder is a separate helper that joins appended text into one
 * message.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeWindow;
import com.BrasaLin.Windows.Refraction.DelayTime.TraceOptions;
import com.BrasaLin.Windows.Refraction.DelayTime.TraceWindow;
import com.BrasaLin.Windows.Refraction.Picking.PickingDialog;
import com.BrasaLin.Windows.Shared.MessageDialog;

/**
 * Notifies user about status of delay time info and traces.
 */
public class RefractionNotifier {
    /**
     * Static, so whichever instance is built last sets it for all callers.
     */
    public static boolean enabled = true; // if disabled, notifier acts like everything is ok, no checks of any kind are performed

    /**
     * Ensures that only one instance of this class exists
     */
    protected static RefractionNotifier instance = null;

    private static final String[] NOTIFIER_STRINGS;

    // Encoded texts, decoded once when the class loads
    static {
        // Eighteen slots: the second unpack call carries on from the index returned by the first.
        String[] decoded = new String[18];
        int count = unpack("", '\u001d', 97, decoded, 0);
        unpack("", '-', 114, decoded, count);
        NOTIFIER_STRINGS = decoded;
    }

    /**
     * Decodes the length-prefixed chunks of blob into out, starting at index count.
     * @return the next free index in out.
     */
    private static int unpack(String blob, int firstLength, int key, String[] out, int count) {
        // Same chunk scheme as the other unpack helpers, with its own cycle of seven masks.
        int length = blob.length();
        int chunk = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = blob.substring(pos, pos + chunk).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 63;
                        break;
                    case 4:
                        mask = 25;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            out[count++] = new String(chars).intern();
            pos += chunk;
            if (pos >= length) {
                return count;
            }
            chunk = blob.charAt(pos);
            pos++;
        }
    }

    protected RefractionNotifier() {
        try {
            // Reads the flag with true as the fallback argument. If this throws, enabled keeps its
            // previous value.
            enabled = SharedApplicationData.singleton().getParameterTree().bool_get(NOTIFIER_STRINGS[15], true);
        } catch (Exception anError) {
            anError.printStackTrace();
        }

    }
    public static RefractionNotifier getInstance() {
        try {
            // Created on the first call. If construction throws, null is returned and instance
            // stays null, so the next call tries again.
            if (instance == null) instance = new RefractionNotifier();
        } catch (Exception anError) {
            anError.printStackTrace();
            return null;
        }

        return instance;
    }
    public void refresh() {
    }

    /**
     * Builds message, manages itself
     */
    protected MessageBuilder messageBuilder = new MessageBuilder();
    /**
     * ready means the current text has been handed out. The next append or flush starts a fresh
     * message, so text piles up only between flushes.
     */
    protected class MessageBuilder {

        /**
         * Because ready starts true, this initial text is replaced by the first append or flush.
         */
        protected String text = BUILDER_STRINGS[0];
        protected boolean ready = true;
        private static final String[] BUILDER_STRINGS;

        // Encoded texts, decoded once when the class loads
        static {
            String[] decoded = new String[6];
            int count = unpack("", '\r', 31, decoded, 0);
            unpack("", '\n', 42, decoded, count);
            BUILDER_STRINGS = decoded;
        }

        /**
         * Decodes the length-prefixed chunks of blob into out, starting at index count.
         * @return the next free index in out.
         */
        private static int unpack(String blob, int firstLength, int key, String[] out, int count) {
            int length = blob.length();
            int chunk = firstLength;
            int pos = 0;
            while (true) {
                char[] chars = blob.substring(pos, pos + chunk).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int mask;
                    switch (j % 7) {
                        case 0:
                            mask = 70;
                            break;
                        case 1:
                            mask = 54;
                            break;
                        case 2:
                            mask = 14;
                            break;
                        case 3:
                            mask = 15;
                            break;
                        case 4:
                            mask = 28;
                            break;
                        case 5:
                            mask = 107;
                            break;
                        default:
                            mask = 94;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                out[count++] = new String(chars).intern();
                pos += chunk;
                if (pos >= length) {
                    return count;
                }
                chunk = blob.charAt(pos);
                pos++;
            }
        }

        public void reset() {
            // Fresh messages start from BUILDER_STRINGS[5], not from the initial text at index 0.
            text = BUILDER_STRINGS[5];
            ready = false;
        }

        /**
         * Returns message to use.
         */
        public String flush() {
            // A flush with nothing appended since the last one still gives a fresh message, not
            // the old text plus a second ending.
            if (ready) {
                reset();
            }

            // Closes the message with BUILDER_STRINGS[3]. For example, append("a", false) then
            // append("b", true) returns [5] + "a" + [2] + "b" + [2] + [3].
            text += BUILDER_STRINGS[3];
            ready = true;

            return text;
        }

        /**
         * Adds to notification message; returns the flushed message when flush is set.
         */
        public String append(String toAppend, boolean flush) {

            try {

                if(ready) {
                    reset();
                }

                // Each appended piece is followed by the BUILDER_STRINGS[2] separator.
                text += toAppend + BUILDER_STRINGS[2];

                if(flush) {
                   return flush();
                }

                // Without a flush, a fixed placeholder is returned instead of the text so far.
                return BUILDER_STRINGS[4];

            } catch (Exception anError) {
                anError.printStackTrace();
                // On failure a fixed fallback text is returned and text is left as it was.
                return BUILDER_STRINGS[1];
            }
        }

    }


    public void checkDelayTime() {
        try {
            // RefractionContext is loaded before its model is read.
            if(!enabled) return;

            // Load
            RefractionContext.load();
            DelayTimeData data = RefractionContext.getModel().getDelayTime();
            int size = data.getCount();

            // With no delay-time entries there is nothing to refresh, so no dialog is shown.
            if(size < 1) return;

            MessageDialog.Options options = new MessageDialog.Options();
            String yes = NOTIFIER_STRINGS[16];
            String isUp = NOTIFIER_STRINGS[8];
            String doNothing = NOTIFIER_STRINGS[14];
            options.addOption(NOTIFIER_STRINGS[13], isUp, yes);
            // An option with an empty label and null detail, whose action is doNothing.
            options.addOption("", null, doNothing);

            MessageDialog message = new MessageDialog(null, null, NOTIFIER_STRINGS[13], options);

            try {
                // Only the yes action refreshes. Any other choice leaves the window alone.
                if(message.action.equalsIgnoreCase(yes)) DelayTimeWindow.getInstance().refresh();
            } catch (Exception anError) {
                // Rethrown so the outer catch passes it to ExceptionMonitor.
                throw anError;
            }

        } catch (Exception anError) {
            ExceptionMonitor.add(anError);
        }

    }

    /**
     * Asks the user how to go on after picks changed: open the trace window
     * or refresh the delay time window.
     */
    public void checkPicks() {
        try {
            if(!enabled) return;

            // Load
            RefractionContext.load();
            DelayTimeData data = RefractionContext.getModel().getDelayTime();

            // Unlike checkDelayTime, zero entries still show a dialog. The count only changes the
            // wording and whether a second option appears.
            int size = data.getCount();

            MessageDialog.Options options = new MessageDialog.Options();
            String yes = NOTIFIER_STRINGS[4];
            String no = NOTIFIER_STRINGS[17];
            String isUp = NOTIFIER_STRINGS[2];
            String mightHelp = NOTIFIER_STRINGS[10];
            String doNothing = NOTIFIER_STRINGS[14];

            String note = NOTIFIER_STRINGS[3];
            if(size >= 1) {
                // With existing delay-time data, the first option gets a different detail text.
                isUp = NOTIFIER_STRINGS[12];
            }

            options.addOption(NOTIFIER_STRINGS[9], isUp, yes);
            // The refresh option is offered only when there is delay-time data to refresh.
            if(size >= 1) options.addOption(NOTIFIER_STRINGS[5], mightHelp, no);
            options.addOption("", null, doNothing);

            MessageDialog message = new MessageDialog(note, null, NOTIFIER_STRINGS[13], options);

            if(message.action.equalsIgnoreCase(yes)) {
                // The yes choice opens a new trace window for pick data.
                new TraceWindow(TraceOptions.DataKind.Picks, false);
            }

            try {
                // Only reachable when the refresh option was offered, since otherwise no choice
                // can match no.
                if(message.action.equalsIgnoreCase(no)) DelayTimeWindow.getInstance().refresh();
            } catch (Exception anError) {
                throw anError;
            }

        } catch (Exception anError) {
            ExceptionMonitor.add(anError);
        }



    }

    public void updatePicks(String aModelName) {
        try {
            if(!enabled) return;

            MessageDialog.Options options = new MessageDialog.Options();

            String updateTimes = NOTIFIER_STRINGS[7];
            String doNothing = NOTIFIER_STRINGS[11];
            String note = NOTIFIER_STRINGS[0];
            // The model name is put into the message through String.format.
            String message = String.format(NOTIFIER_STRINGS[1],
                    aModelName);

            options.addOption(note, message, updateTimes);
            options.addOption("", null, doNothing);

            MessageDialog dialog = new MessageDialog(null, null, NOTIFIER_STRINGS[6], options);

            if(dialog.action.equalsIgnoreCase(updateTimes)) {
                PickingDialog time = PickingDialog.getInstance();
                // Shows the picking dialog for the named model. Its calculationDone field is read
                // after this call.
                time.showDialog(aModelName);

                if( time.calculationDone ) {
                    // Other listeners are told only when the picking calculation finished.
                    // Cancelling the dialog sends nothing.
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
            }


        } catch (Exception anError) {
            // Failures are logged, so callers never see an exception from this prompt.
            ExceptionMonitor.add(anError);
        }
    }
}
