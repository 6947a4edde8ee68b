package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.DelayTime.PickController;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeMode;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeWindow;
import com.BrasaLin.Windows.Refraction.Picking.PickingDialog;
import com.BrasaLin.Windows.Shared.PickMessage;

public class PicksManager {
    protected StatusBuilder log = new StatusBuilder();

    protected PicksManager() {
        try {
            enabled = SharedApplicationData.singleton().getParameterTree().bool_get(strings[16], true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static PicksManager getInstance() {
        try {
            if (instance == null) {
                instance = new PicksManager();
            }

            return instance;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void onShutdown() {
    }

    public void refreshPicks() {
        try {
            if (!enabled) {
                return;
            }

            RefractionProject.load();
            DelayTimeSettings settings = RefractionProject.getSettings().getDelayTime();
            int pickCount = settings.getCount();
            if (pickCount < 1) {
                return;
            }

            PickMessage.PickMessageParams params = new PickMessage.PickMessageParams();
            String shutdownCommand = strings[15];
            String otherCommand = strings[0];
            String description = strings[1];
            params.add(strings[5], description, shutdownCommand);
            params.add("", null, otherCommand);
            String title = null;
            PickMessage message = new PickMessage(title, null, strings[13], params);

            if (message.command.equalsIgnoreCase(shutdownCommand)) {
                PickController controller = PickController.getInstance();
                controller.onShutdown();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public void applyPicks() {
        try {
            if (!enabled) {
                return;
            }

            RefractionProject.load();
            DelayTimeSettings settings = RefractionProject.getSettings().getDelayTime();
            int pickCount = settings.getCount();
            PickMessage.PickMessageParams params = new PickMessage.PickMessageParams();
            String openCommand = strings[6];
            String shutdownCommand = strings[7];
            String otherCommand = strings[10];
            String description = pickCount < 1 ? strings[12] : strings[14];
            params.add(strings[11], description, openCommand);
            if (pickCount >= 1) {
                description = strings[3];
                params.add(strings[13], description, shutdownCommand);
            }

            params.add("", null, otherCommand);
            String title = strings[2];
            PickMessage message = new PickMessage(title, null, strings[13], params);
            if (message.command.equalsIgnoreCase(openCommand)) {
                new DelayTimeWindow(DelayTimeMode.Kind.Picks, false);
            }

            if (message.command.equalsIgnoreCase(shutdownCommand)) {
                PickController controller = PickController.getInstance();
                controller.onShutdown();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public void addPick(String pickText) {
        try {
            if (!enabled) {
                return;
            }

            PickMessage.PickMessageParams params = new PickMessage.PickMessageParams();
            String pickCommand = strings[4];
            String otherCommand = strings[10];
            String description = String.format(strings[17], pickText);
            params.add(strings[8], description, pickCommand);
            params.add("", null, otherCommand);
            PickMessage message = new PickMessage((String)null, null, strings[9], params);
            if (message.command.equalsIgnoreCase(pickCommand)) {
                PickingDialog dialog = PickingDialog.getInstance();
                dialog.showDialog(pickText);
                if (dialog.done) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    public static boolean enabled = true;
    protected static PicksManager instance = null;
    private static final String[] strings;
    protected class StatusBuilder {
        protected String text;
        protected boolean dirty;

        private static final String[] labels;

        public void reset() {
            this.text = labels[0];
            this.dirty = false;
        }

        public String finish(){
            if(this.dirty) {
                this.reset();
            }
            this.text += labels[5];
            this.dirty = true;
            return this.text;
        }

        public String append(String line, boolean addHtml){
            try{
                if(this.dirty){
                    this.reset();
                }
                
                this.text += line+ labels[1];
                
                if(addHtml){
                    return this.finish();
                } else {
                    return labels[2];
                }
            } catch (Exception e){
                e.printStackTrace();
                return labels[3];
            }
        }

        protected StatusBuilder(){
            this.text = labels[4];
            this.dirty = true;

        }

        static {
            // Decodes the packed label table in two blocks with different keys.
            String[] decoded = new String[6];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char partLength = '\u0006';
            int position = -1;
            int key = 118;
            boolean lastBlock = false;
            while (true) {
                position++;
                char[] chars = packed.substring(position, position + partLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 108;
                            break;
                        case 1:
                            mask = 94;
                            break;
                        case 2:
                            mask = 50;
                            break;
                        case 3:
                            mask = 2;
                            break;
                        case 4:
                            mask = 68;
                            break;
                        case 5:
                            mask = 59;
                            break;
                        default:
                            mask = 120;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                decoded[count++] = new String(chars).intern();
                if ((position += partLength) < packedLength) {
                    partLength = packed.charAt(position);
                    continue;
                }
                if (lastBlock) {
                    break;
                }
                packed = "";
                packedLength = "".length();
                partLength = '\r';
                position = -1;
                key = 92;
                lastBlock = true;
            }
            labels = decoded;
        }
    }

    static {
        // Decodes the packed string table in two blocks with different keys.
        String[] decoded = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0007';
        int position = -1;
        int key = 23;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 63;
                        break;
                    case 1:
                        mask = 53;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 59;
                        break;
                    case 5:
                        mask = 37;
                        break;
                    default:
                        mask = 96;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\u000f';
            position = -1;
            key = 68;
            lastBlock = true;
        }
        strings = decoded;
    }

}
