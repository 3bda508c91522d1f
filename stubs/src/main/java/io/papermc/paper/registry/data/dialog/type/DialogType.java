// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public interface DialogType {
    static NoticeType notice(ActionButton action) { return new NoticeType(action); }

    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new ConfirmationType(yesButton, noButton);
    }

    static MultiActionType.Builder multiAction(List<ActionButton> actions) { return new MultiActionType.Builder(actions); }
}
