// Stand-in of the Paper API for building and running the plug-in without a server.
package com.destroystokyo.paper.profile;

import java.util.Objects;

public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    /**
     * A null name or value passes here, unlike Paper, whose constructor rejects either.
     */
    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    /** null when unsigned. */
    public String getSignature() { return signature; }

    public boolean isSigned() { return signature != null; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && name.equals(p.name) && value.equals(p.value)
                && Objects.equals(signature, p.signature);
    }

    @Override
    public int hashCode() { return Objects.hash(name, value, signature); }
}
