// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.dialog;

/** What the player entered: the text input values by key. */
public interface DialogResponseView {
    /** null when there is no text input with the key. */
    String getText(String key);
}
