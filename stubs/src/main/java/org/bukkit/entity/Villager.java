// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.entity;

import org.bukkit.Keyed;
import standin.api.KeyedValue;

public interface Villager extends Ageable {
    Profession getProfession();

    void setProfession(Profession profession);

    /** Backed by Registry.VILLAGER_PROFESSION. */
    interface Profession extends Keyed {
        Profession NONE = KeyedValue.of("none");
        Profession ARMORER = KeyedValue.of("armorer");
        Profession BUTCHER = KeyedValue.of("butcher");
        Profession CARTOGRAPHER = KeyedValue.of("cartographer");
        Profession CLERIC = KeyedValue.of("cleric");
        Profession FARMER = KeyedValue.of("farmer");
        Profession FISHERMAN = KeyedValue.of("fisherman");
        Profession FLETCHER = KeyedValue.of("fletcher");
        Profession LEATHERWORKER = KeyedValue.of("leatherworker");
        Profession LIBRARIAN = KeyedValue.of("librarian");
        Profession MASON = KeyedValue.of("mason");
        Profession NITWIT = KeyedValue.of("nitwit");
        Profession SHEPHERD = KeyedValue.of("shepherd");
        Profession TOOLSMITH = KeyedValue.of("toolsmith");
        Profession WEAPONSMITH = KeyedValue.of("weaponsmith");
    }
}
