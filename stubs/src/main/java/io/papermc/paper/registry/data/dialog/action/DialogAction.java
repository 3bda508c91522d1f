// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private final ClickCallback.Options options;
        private int used;

        CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = callback;
            this.options = options;
        }

        public DialogActionCallback callback() { return callback; }

        public ClickCallback.Options options() { return options; }

        /** Stand-in entry point for a button press: runs the callback unless its uses are spent; false then. */
        public synchronized boolean run(DialogResponseView response, Audience audience) {
            if (options.uses() != ClickCallback.UNLIMITED_USES && used >= options.uses()) return false;
            used++;
            callback.accept(response, audience);
            return true;
        }
    }
}
