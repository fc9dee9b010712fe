// Stand-in for Fabric API's FabricDataGenerator: keeps the packs a mod creates (a pack with no providers writes nothing).
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

public final class FabricDataGenerator {
    private final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    /** Stand-in server only: the packs created so far. */
    public List<Pack> packs() {
        return packs;
    }

    public static final class Pack {
    }
}
