// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {
    static DialogBody plainMessage(Component contents) { return plainMessage(contents, 200); }

    static DialogBody plainMessage(Component contents, int width) {
        return new PlainMessageDialogBody(contents, width);
    }
}
