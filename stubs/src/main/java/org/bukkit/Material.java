// Stand-in for the Paper 1.20.4 API: called members only.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, BARRIER, DIRT, COBBLESTONE, DIAMOND, ENDER_PEARL(16), GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE;

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Accepts any case, spaces for underscores and a minecraft: prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").trim().replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
