// Stand-in of the Paper API for building and running the plug-in without a server.
package standin.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Item meta: display name, lore and persistent data; saved to YAML with texts as MiniMessage. */
public class MetaImpl implements ItemMeta {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Component displayName;
    private List<Component> lore;
    private PdcImpl pdc = new PdcImpl();

    /**
     * Only PLAYER_HEAD gets its own meta class in this stub; on Paper many other materials, such
     * as written books, banners and leather armour, get their own ItemMeta subtypes.
     */
    public static MetaImpl forType(Material type) {
        return type == Material.PLAYER_HEAD ? new SkullMetaImpl() : new MetaImpl();
    }

    @Override
    public boolean hasDisplayName() { return displayName != null; }

    @Override
    public Component displayName() { return displayName; }

    @Override
    public void displayName(Component displayName) { this.displayName = displayName; }

    @Override
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public MetaImpl clone() {
        try {
            MetaImpl copy = (MetaImpl) super.clone();
            copy.lore(lore);
            copy.pdc = new PdcImpl(pdc);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", MM.serialize(displayName));
        if (lore != null) map.put("lore", lore.stream().map(MM::serialize).toList());
        if (!pdc.isEmpty()) map.put("pdc", pdc.serialize());
        return map;
    }

    public static MetaImpl deserialize(Material type, Map<?, ?> map) {
        MetaImpl meta = forType(type);
        if (map.get("display-name") instanceof String s) meta.displayName = MM.deserialize(s);
        if (map.get("lore") instanceof List<?> l) meta.lore = l.stream().map(o -> MM.deserialize(String.valueOf(o))).toList();
        if (map.get("pdc") instanceof Map<?, ?> p) meta.pdc = PdcImpl.deserialize(p);
        if (meta instanceof SkullMetaImpl skull && map.get("skull-owner") instanceof String owner) skull.setOwner(owner);
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetaImpl m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && pdc.equals(m.pdc);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, pdc); }

    @Override
    public String toString() { return serialize().toString(); }
}
