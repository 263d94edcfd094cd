// Stand-in: Bukkit API.
package org.bukkit.potion;

public abstract class PotionEffectType {
    /**
     * Only two effect types exist here.
     */
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility") {
    };
    public static final PotionEffectType SPEED = new PotionEffectType("speed") {
    };

    private final String name;

    PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
