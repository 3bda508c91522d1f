// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;
import standin.api.DialogImpl;

/** A built dialog keeps its base and type (DialogRegistryEntry) so a console can show it and press its buttons. */
public interface Dialog extends DialogLike, DialogRegistryEntry {
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogImpl dialog = new DialogImpl();
        value.accept(() -> dialog);
        return dialog;
    }
}
