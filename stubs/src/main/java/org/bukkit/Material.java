/*
 * Stand-in for the Bukkit API's Material: the block and item kinds the plug-in names, by constant
 * or by text, plus a few plain blocks and items for tests and rewards.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, ANVIL, CHIPPED_ANVIL, DAMAGED_ANVIL, POINTED_DRIPSTONE,
    RESPAWN_ANCHOR, RED_BED, WHITE_BED, MACE, TRIDENT, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT,
    GOLDEN_APPLE, EXPERIENCE_BOTTLE;

    public boolean isItem() { return this != AIR; }

    /** By name in any case, with or without the "minecraft:" namespace; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
