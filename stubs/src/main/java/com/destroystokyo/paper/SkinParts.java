// Stand-in of the Paper API for building and running the plug-in without a server.
package com.destroystokyo.paper;

import standin.api.SkinPartsImpl;

public interface SkinParts {
    /** Bits: 0 cape, 1 jacket, 2 left sleeve, 3 right sleeve, 4 left pants, 5 right pants, 6 hat. */
    int getRaw();

    static Mutable allParts() { return new SkinPartsImpl(0x7F); }

    interface Mutable extends SkinParts {
        void setCapeEnabled(boolean enabled);

        void setJacketEnabled(boolean enabled);

        void setLeftSleeveEnabled(boolean enabled);

        void setRightSleeveEnabled(boolean enabled);

        void setLeftPantsEnabled(boolean enabled);

        void setRightPantsEnabled(boolean enabled);

        void setHatsEnabled(boolean enabled);
    }
}
