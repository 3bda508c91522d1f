// Stand-in of the Paper API for building and running the plug-in without a server.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {
    /** null when unknown. */
    String getName();

    /** null when unknown. */
    UUID getId();

    Set<ProfileProperty> getProperties();

    /** Replaces the property with the same name. */
    void setProperty(ProfileProperty property);

    boolean hasProperty(String property);

    boolean removeProperty(String property);

    boolean isComplete();

    /** Completes the profile (the stand-in looks nothing up) and returns it in a future. */
    CompletableFuture<PlayerProfile> update();
}
