// Stand-in of the Paper API for building and running the plug-in without a server.
package standin.api;

import com.destroystokyo.paper.SkinParts;

/** Skin parts as the bits of one int. */
public final class SkinPartsImpl implements SkinParts.Mutable {
    private int raw;

    public SkinPartsImpl(int raw) {
        this.raw = raw;
    }

    @Override
    public int getRaw() { return raw; }

    private void set(int bit, boolean enabled) { raw = enabled ? raw | 1 << bit : raw & ~(1 << bit); }

    @Override
    public void setCapeEnabled(boolean enabled) { set(0, enabled); }

    @Override
    public void setJacketEnabled(boolean enabled) { set(1, enabled); }

    @Override
    public void setLeftSleeveEnabled(boolean enabled) { set(2, enabled); }

    @Override
    public void setRightSleeveEnabled(boolean enabled) { set(3, enabled); }

    @Override
    public void setLeftPantsEnabled(boolean enabled) { set(4, enabled); }

    @Override
    public void setRightPantsEnabled(boolean enabled) { set(5, enabled); }

    @Override
    public void setHatsEnabled(boolean enabled) { set(6, enabled); }
}
