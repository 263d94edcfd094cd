/*
 * Holds the two particle-hiding switches from the plugin config: potion particles are hidden by
 * default, footstep particles are not.
 */
package dev.pritero.trueinvis;

import org.bukkit.configuration.file.FileConfiguration;

record Settings(boolean hideInvisibilityParticles, boolean hideFootstepParticles) {
    static Settings load(FileConfiguration config) {
        return new Settings(
            config.getBoolean("hide-invisibility-particles", true),
            config.getBoolean("hide-footstep-particles", false)
        );
    }
}
