// Stand-in of the Paper API for building and running the plug-in without a server.
package standin.api;

import java.util.Map;
import java.util.Objects;
import org.bukkit.inventory.meta.SkullMeta;

/** Meta of a PLAYER_HEAD: also an owner name. */
public final class SkullMetaImpl extends MetaImpl implements SkullMeta {
    private String owner;

    @Override
    public String getOwner() { return owner; }

    @Override
    public boolean setOwner(String owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public SkullMetaImpl clone() { return (SkullMetaImpl) super.clone(); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (owner != null) map.put("skull-owner", owner);
        return map;
    }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(owner, ((SkullMetaImpl) o).owner); }

    @Override
    public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(owner); }
}
