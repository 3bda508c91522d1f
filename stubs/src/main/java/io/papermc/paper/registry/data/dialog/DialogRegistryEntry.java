// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    DialogBase base();

    DialogType type();

    interface Builder {
        Builder base(DialogBase base);

        Builder type(DialogType type);
    }
}
