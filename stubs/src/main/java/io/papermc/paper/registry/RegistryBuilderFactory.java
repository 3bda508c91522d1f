// Stand-in of the Paper API for building and running the plug-in without a server.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {
    /** A builder with nothing set. */
    B empty();
}
