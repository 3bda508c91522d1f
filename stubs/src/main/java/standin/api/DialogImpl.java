// Stand-in of the Paper API for building and running the plug-in without a server.
package standin.api;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

/** A dialog and its own builder: Dialog.create hands this out as the empty builder and returns it. */
public final class DialogImpl implements Dialog, DialogRegistryEntry.Builder {
    private DialogBase base;
    private DialogType type;

    @Override
    public DialogBase base() { return base; }

    @Override
    public DialogType type() { return type; }

    @Override
    public DialogImpl base(DialogBase base) {
        this.base = base;
        return this;
    }

    @Override
    public DialogImpl type(DialogType type) {
        this.type = type;
        return this;
    }
}
