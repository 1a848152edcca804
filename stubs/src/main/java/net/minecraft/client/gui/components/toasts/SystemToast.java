// Stand-in for the host (system toast): a titled message in the corner; showing one also prints it,
// so a headless run shows what the player would have seen.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    private SystemToast() {}

    /** A toast kind; one toast per kind is shown at a time. */
    public static final class SystemToastId {
        public static final SystemToastId NARRATOR_TOGGLE = new SystemToastId("narrator_toggle", 5000L);
        public static final SystemToastId WORLD_BACKUP = new SystemToastId("world_backup", 5000L);
        public static final SystemToastId PACK_LOAD_FAILURE = new SystemToastId("pack_load_failure", 5000L);
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId("periodic_notification", 10000L);

        private final String name;
        private final long displayTimeMs;

        public SystemToastId(String name, long displayTimeMs) {
            this.name = name;
            this.displayTimeMs = displayTimeMs;
        }

        public long displayTimeMs() {
            return displayTimeMs;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        System.out.println("[toast] " + title.getString() + (message == null ? "" : ": " + message.getString()));
        manager.addOrUpdate(id, title, message);
    }
}
