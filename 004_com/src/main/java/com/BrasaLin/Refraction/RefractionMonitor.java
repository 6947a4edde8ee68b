/*
 * Shows option dialogs about refraction picks and delay times, then acts on the user's choice. A
 * lazily created singleton reads a global enabled flag from the shared parameter tree, and each
 * dialog method returns at once when that flag is off. checkStatus and dispatchActions both look
 * up the current refraction layout's pick count first, which decides whether a dialog appears or
 * which options it offers. updatePicks offers the pick dialog and broadcasts PicksChanged when it
 * completes. In every method the choice is matched case-insensitively against option keys, and
 * exceptions are handed to ExceptionMonitor rather than thrown. All dialog wording comes from the
 * decoded string table.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DataLayout;
import com.BrasaLin.Refraction.DelayTime.DelayTimeManager;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeView;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeWindow;
import com.BrasaLin.Windows.Refraction.Picking.PickDialog;
import com.BrasaLin.Windows.Shared.OptionDialog;

public class RefractionMonitor {

	/**
	 * Static, so it applies to every caller. The constructor overwrites it from the shared
	 * parameter tree, with true as the default when the setting is absent.
	 */
	public static boolean enabled = true;

	protected static RefractionMonitor instance = null;
	/**
	 * Each monitor instance has its own builder.
	 */
	protected CommandBuilder builder = new CommandBuilder();

	private static final String[] strings;

    // the strings are stored encoded and decoded once when the class is loaded
    static {
        String[] values = new String[18];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 45;
        int key = 126;
        boolean lastPart = false;
        int position = -1;
        // Decoding walks two encoded blocks in turn. Each chunk is XORed char by char with key ^
        // mask, where mask cycles by index % 7, and the char after a chunk gives the next chunk's
        // length. When the first block is used up, data, key, length and position are replaced and
        // lastPart is set, so running out of the second block ends the loop. count carries on
        // across both blocks, so the second block's strings follow the first block's in the array.
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 9;
                        break;
                    case 1:
                        mask = 34;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 15;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            values[count++] = new String(chars).intern();
            // position now points at the length char after the chunk just decoded. With a 45-char
            // first chunk at 0, the length is read at 45, and the next pass starts at 46 because
            // of the increment at the top.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // the remaining strings come from a second block with another key
            data = "";
            dataLength = data.length();
            chunkLength = 133;
            key = 47;
            position = -1;
            lastPart = true;
        }
        strings = values;
    }

    protected class CommandBuilder {

        /**
         * Because pending starts true, this starting value is always replaced by initialize before
         * the first append or finish adds to it.
         */
        protected String buffer = CommandBuilder.strings[2];
        /**
         * When true, the next append or finish restarts buffer with initialize; finish sets it
         * back to true after handing out a completed buffer.
         */
        protected boolean pending = true;

        private static final String[] strings;

        static {
            String[] values = new String[6];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            int chunkLength = 4;
            int key = 78;
            boolean lastPart = false;
            int position = -1;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 111;
                            break;
                        case 1:
                            mask = 18;
                            break;
                        case 2:
                            mask = 18;
                            break;
                        case 3:
                            mask = 125;
                            break;
                        case 4:
                            mask = 20;
                            break;
                        case 5:
                            mask = 58;
                            break;
                        default:
                            mask = 110;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                values[count++] = new String(chars).intern();
                if ((position += chunkLength) < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                // the remaining strings come from a second block with another key
                data = "";
                dataLength = data.length();
                chunkLength = 10;
                key = 1;
                position = -1;
                lastPart = true;
            }
            strings = values;
        }

        public void initialize() {

            buffer = strings[3];
            pending = false;
        }

        /**
         * Adds gist and a separator to the buffer. With flush set, it closes and returns the whole
         * buffer through finish. Otherwise it returns a fixed string, and on an exception a
         * different fixed string after printing the stack trace.
         */
        public String append(String gist, boolean flush) {

            try {
                if (pending) initialize();

                buffer += gist + strings[0];
                if (flush) return finish();

                else return strings[4];
            }
            catch (Exception ex) {

                ex.printStackTrace();
                return strings[1];
            }
        }

        /**
         * Appends the closing string and returns the full buffer. Setting pending means the next
         * append starts a fresh buffer instead of extending this one.
         */
        public String finish() {

            if (pending) initialize();

            buffer += strings[5];
            pending = true;

            return buffer;
        }
    };

    /**
     * Any failure while reading the setting is printed and ignored, leaving enabled as it was.
     */
    protected RefractionMonitor() {

        try {

            RefractionMonitor.enabled = SharedApplicationData.singleton().getParameterTree().bool_get(strings[7], true);

        }
        catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Builds the instance on first call and returns that same object afterwards.
     */
    public static RefractionMonitor getInstance() {

        try {
            if (RefractionMonitor.instance == null) {
                RefractionMonitor.instance = new RefractionMonitor();
            }
            return RefractionMonitor.instance;
        }
        catch (Exception ex) {

            ex.printStackTrace();
            return null;
        }
    }

    public void refresh() {
    }

    /**
     * Offers a delay-time update, but only when the current layout has at least one pick.
     */
    public void checkStatus() {

        try {
            if (!RefractionMonitor.enabled) return;


            // The context is prepared before current() is used, so the layout read next belongs to
            // a ready context.
            RefractionContext.prepare();

            DataLayout layout = RefractionContext.current().layout();
            int picks = layout.pickCount();

            if (picks < 1) return;
            
            OptionDialog.Options options = new OptionDialog.Options();

            String firstOption = strings[0];
            String otherOption = strings[8];
            String firstText = strings[14];

            options.add(strings[12], firstText, firstOption);
            options.add("", null, otherOption);

            OptionDialog dialog = new OptionDialog(null, null, strings[11], options);

            // Only the first option triggers work; any other choice closes without action.
            if (dialog.choice.equalsIgnoreCase(firstOption)) {

                DelayTimeManager.getInstance().update();
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        return;
    }

    /**
     * Always offers to open the delay-time window in Picks mode. The wording of that option
     * depends on whether picks exist, and a second option to update delay times is added only when
     * there is at least one pick.
     */
    public void dispatchActions() {

        try {
            if (!RefractionMonitor.enabled) return;

            RefractionContext.prepare();

            DataLayout layout = RefractionContext.current().layout();
            int picks = layout.pickCount();

            OptionDialog.Options options = new OptionDialog.Options();

            String firstOption = strings[3];
            String secondOption = strings[17];
            String otherOption = strings[15];
            String gist = strings[6];
            // With zero picks, the first option keeps the strings[6] text and no update option is
            // added, so the dialog has two entries instead of three.
            if (picks >= 1) gist = strings[16];

            options.add(strings[1], gist, firstOption);

            if (picks >= 1) {

                gist = strings[9];
                options.add(strings[11], gist, secondOption);
            }

            options.add("", null, otherOption);

            OptionDialog dialog = new OptionDialog(strings[4], null, strings[11], options);

            if (dialog.choice.equalsIgnoreCase(firstOption)) {

                // The window is opened with picks display and false, and nothing more is done with
                // it here.
                new DelayTimeWindow(DelayTimeView.DisplayMode.Picks, false);
            }

            if (dialog.choice.equalsIgnoreCase(secondOption)) {

                DelayTimeManager.getInstance().update();
            }
        }

        catch (Exception ex) { ExceptionMonitor.add(ex); }
        return;
    }

    /**
     * picks is inserted into the first option's text through String.format, and the same value is
     * passed on to the pick dialog.
     */
    public void updatePicks(String picks) {

        try {
            if (!RefractionMonitor.enabled) return;

            OptionDialog.Options options = new OptionDialog.Options();

            String firstOption = strings[5];
            String otherOption = strings[15];
            String firstText = String.format(strings[2], picks);

            options.add(strings[10], firstText, firstOption);
            options.add("", null, otherOption);

            OptionDialog dialog = new OptionDialog(null, null, strings[13], options);

            if (dialog.choice.equalsIgnoreCase(firstOption)) {

                PickDialog pickDialog = PickDialog.getInstance();
                pickDialog.showDialog(picks);
                // PicksChanged is broadcast only when the pick dialog reports it completed, so a
                // cancelled dialog notifies no one.
                if (pickDialog.completed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
        return;
    }
}
