// Stand-in: Bukkit API.
package org.bukkit.potion;

// Components named as the API's getters.
public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient,
    boolean hasParticles, boolean hasIcon) {
}
