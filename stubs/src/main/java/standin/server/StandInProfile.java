// Stand-in server: an offline player profile; update() completes at once and looks nothing up.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Only update() changes the id, filling a missing one from the name's offline id. Setting a
 * property first drops any others with that name.
 */
public final class StandInProfile implements PlayerProfile {
    private final String name;
    private UUID id;
    private final Set<ProfileProperty> properties = new LinkedHashSet<>();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getId() { return id; }

    @Override
    public Set<ProfileProperty> getProperties() { return properties; }

    @Override
    public void setProperty(ProfileProperty property) {
        removeProperty(property.getName());
        properties.add(property);
    }

    @Override
    public boolean hasProperty(String property) { return properties.stream().anyMatch(p -> p.getName().equals(property)); }

    @Override
    public boolean removeProperty(String property) { return properties.removeIf(p -> p.getName().equals(property)); }

    @Override
    public boolean isComplete() { return name != null && id != null; }

    @Override
    public CompletableFuture<PlayerProfile> update() {
        if (id == null && name != null) id = offlineId(name);
        return CompletableFuture.completedFuture(this);
    }
}
