/*
 * Removes particles from players' invisibility effects and, through FootstepPacketFilter, clears
 * the sprint flag in metadata for invisible players, following Settings. Effect changes, joins and
 * respawns schedule syncPlayer for the next tick. That method swaps the effect for a particle-free
 * copy and marks the player's persistent data, or restores particles when that mark is present.
 * Invisible players are tracked by entity id in a concurrent set that the packet listener reads,
 * kept in step with a UUID map so that changed ids are dropped. The /trueinvis command shows
 * status and changes or reloads both options, saving them and reapplying them to online players.
 */
package dev.pritero.trueinvis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class TrueInvisPlugin extends JavaPlugin implements Listener, TabCompleter {
    private static final String ADMIN_PERMISSION = "trueinvis.admin";
    private static final String PREFIX = ChatColor.GRAY + "[" + ChatColor.AQUA
        + "TrueInvis" + ChatColor.GRAY + "] ";
    private static final String PROTOCOL_WARNING =
        "Footstep hiding is enabled, but compatible ProtocolLib is unavailable. "
        + "Potion particle hiding still works.";

    /**
     * Players whose effect replaceEffect is swapping right now, so onPotionEffectChange ignores
     * the event fired by that swap instead of clearing the mark and scheduling another sync.
     */
    private final Set<UUID> effectChangeGuard = new HashSet<>();
    /**
     * Admins who have already seen the ProtocolLib warning; nothing here clears it, so each admin
     * is warned at most once while this instance lives.
     */
    private final Set<UUID> warnedAdmins = new HashSet<>();
    /**
     * Read by the packet listener through the invisibleEntity predicate, hence a concurrent set
     * rather than a plain HashSet.
     */
    private final Set<Integer> invisibleEntityIds = ConcurrentHashMap.newKeySet();
    /**
     * Last entity id recorded for each player, so a stale id can be removed from
     * invisibleEntityIds when the id changes or the player is untracked.
     */
    private final Map<UUID, Integer> playerEntityIds = new HashMap<>();

    private NamespacedKey changedParticlesKey;
    /**
     * volatile because the filter's enabled supplier reads it from packet handling while commands
     * replace it.
     */
    private volatile Settings settings;
    private FootstepPacketFilter footstepFilter;
    /**
     * True only after a filter was created and before it reports a failure.
     */
    private boolean footstepAvailable;
    private boolean warnAdminsOnJoin;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        changedParticlesKey = new NamespacedKey(this, "changed-invisibility-particles");
        settings = Settings.load(getConfig());
        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand command = getCommand("trueinvis");
        if (command == null) {
            throw new IllegalStateException("Command trueinvis is missing from plugin.yml");
        }
        command.setExecutor(this);
        command.setTabCompleter(this);

        // Must run before warnAdminsOnJoin is computed, since that value depends on
        // footstepAvailable.
        installFootstepFilter();
        warnAdminsOnJoin = settings.hideFootstepParticles() && !footstepAvailable;
        if (warnAdminsOnJoin) {
            getLogger().warning(PROTOCOL_WARNING);
        }
        // Covers players who are already online and so get no join event.
        for (Player player : Bukkit.getOnlinePlayers()) {
            syncPlayer(player);
        }
    }

    @Override
    public void onDisable() {
        // Gives particles back to every player this plugin changed, before the filter is closed
        // and tracking is cleared.
        for (Player player : Bukkit.getOnlinePlayers()) {
            restorePotionParticles(player);
        }
        if (footstepFilter != null) {
            footstepFilter.close();
            footstepFilter = null;
        }
        invisibleEntityIds.clear();
        playerEntityIds.clear();
    }

    private void installFootstepFilter() {
        Plugin protocolLib = getServer().getPluginManager().getPlugin("ProtocolLib");
        if (protocolLib == null || !protocolLib.isEnabled()) {
            footstepAvailable = false;
            return;
        }

        // Creating the filter registers its listener. An incompatible ProtocolLib shows up here as
        // a LinkageError or runtime exception and leaves footstep hiding off.
        try {
            footstepFilter = new FootstepPacketFilter(
                this,
                () -> settings.hideFootstepParticles(),
                invisibleEntityIds::contains,
                failure -> runSafelyNextTick("ProtocolLib failure handling",
                    () -> handleFootstepFailure(failure))
            );
            footstepAvailable = true;
        } catch (LinkageError | RuntimeException exception) {
            footstepAvailable = false;
            getLogger().log(Level.SEVERE, "Could not start ProtocolLib footstep filtering", exception);
        }
    }

    private void handleFootstepFailure(Throwable exception) {
        // Lets only the first reported failure take effect. The filter stays registered but no
        // longer filters after its own failure.
        if (!footstepAvailable) {
            return;
        }
        footstepAvailable = false;
        getLogger().log(Level.SEVERE, "ProtocolLib footstep filtering failed and was disabled", exception);
        if (!settings.hideFootstepParticles()) {
            return;
        }

        // Admins online now are warned directly, and warnedAdmins stops the warning from repeating
        // when they rejoin.
        warnAdminsOnJoin = true;
        getLogger().warning(PROTOCOL_WARNING);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(ADMIN_PERMISSION) && warnedAdmins.add(player.getUniqueId())) {
                sendWarning(player);
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled runs after the other handlers and skips cancelled changes, so
     * it reacts only to changes that go through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffectChange(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (event.getModifiedType() != PotionEffectType.INVISIBILITY
            || effectChangeGuard.contains(player.getUniqueId())) {
            return;
        }

        // The effect was changed from outside, so the stored particle change no longer applies.
        player.getPersistentDataContainer().remove(changedParticlesKey);
        // A new effect is tracked at once so footstep filtering starts before the deferred sync.
        // On removal, the sync finds no effect and untracks the player.
        if (event.getNewEffect() != null) {
            trackInvisiblePlayer(player);
        }
        // Deferred because the event fires before the change is applied, so the player's real
        // effect can only be read afterwards.
        runSafelyNextTick("invisibility effect update for " + player.getName(),
            () -> syncPlayer(player));
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The warning check runs inside the same deferred task, after the sync.
        runSafelyNextTick("join update for " + player.getName(), () -> {
            syncPlayer(player);
            if (warnAdminsOnJoin && player.hasPermission(ADMIN_PERMISSION)
                && warnedAdmins.add(player.getUniqueId())) {
                sendWarning(player);
            }
        });
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Untracked now; the next-tick sync reads the effect and entity id again and tracks the
        // player if still invisible.
        untrackPlayer(player);
        runSafelyNextTick("respawn update for " + player.getName(), () -> syncPlayer(player));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        untrackPlayer(event.getPlayer());
    }

    /**
     * Runs the action on the main thread one tick later, logging any runtime exception with the
     * operation name so it does not escape into the scheduler.
     */
    private void runSafelyNextTick(String operation, Runnable action) {
        getServer().getScheduler().runTask(this, () -> {
            try {
                action.run();
            } catch (RuntimeException exception) {
                getLogger().log(Level.SEVERE, "Failed " + operation, exception);
            }
        });
    }

    /**
     * Reconciles one player. Offline players are untracked. Players without invisibility lose the
     * mark and tracking. Invisible players are tracked and have particles hidden or restored
     * according to the settings.
     */
    private void syncPlayer(Player player) {
        if (!player.isOnline()) {
            untrackPlayer(player);
            return;
        }

        PotionEffect effect = player.getPotionEffect(PotionEffectType.INVISIBILITY);
        if (effect == null) {
            // Drops a mark left by an expired or removed effect, so a later effect is not treated
            // as one this plugin changed.
            player.getPersistentDataContainer().remove(changedParticlesKey);
            untrackPlayer(player);
            return;
        }

        trackInvisiblePlayer(player);
        if (settings.hideInvisibilityParticles()) {
            hidePotionParticles(player, effect);
        } else {
            restorePotionParticles(player);
        }
    }

    private void hidePotionParticles(Player player, PotionEffect effect) {
        // An effect that already has no particles is left unmarked, so restoring never adds
        // particles the effect did not have before.
        if (!effect.hasParticles()) {
            return;
        }
        // The persistent mark records that this plugin removed the particles, so
        // restorePotionParticles can put them back even after a restart.
        player.getPersistentDataContainer().set(changedParticlesKey, PersistentDataType.BYTE, (byte) 1);
        replaceEffect(player, effect, false);
    }

    private void restorePotionParticles(Player player) {
        if (!player.getPersistentDataContainer().has(changedParticlesKey, PersistentDataType.BYTE)) {
            return;
        }
        PotionEffect effect = player.getPotionEffect(PotionEffectType.INVISIBILITY);
        // Only a particle-free effect is swapped back. The mark is removed whenever it was
        // present, even if there was nothing to restore.
        if (effect != null && !effect.hasParticles()) {
            replaceEffect(player, effect, true);
        }
        player.getPersistentDataContainer().remove(changedParticlesKey);
    }

    /**
     * Copies type, duration, amplifier, ambient and icon, changing only particles. The guard
     * covers the potion event that addPotionEffect fires, and finally removes it even if the call
     * throws.
     */
    private void replaceEffect(Player player, PotionEffect effect, boolean particles) {
        UUID playerId = player.getUniqueId();
        effectChangeGuard.add(playerId);
        try {
            PotionEffect replacement = new PotionEffect(
                effect.getType(),
                effect.getDuration(),
                effect.getAmplifier(),
                effect.isAmbient(),
                particles,
                effect.hasIcon()
            );
            if (!player.addPotionEffect(replacement)) {
                getLogger().warning("Could not update invisibility particle visibility for "
                    + player.getName());
            }
        } finally {
            effectChangeGuard.remove(playerId);
        }
    }

    private void trackInvisiblePlayer(Player player) {
        int entityId = player.getEntityId();
        Integer previous = playerEntityIds.put(player.getUniqueId(), entityId);
        // Compares the unboxed values. For example, an old id of 41 and a new id of 57 removes 41
        // before 57 is added, while an unchanged id removes nothing.
        if (previous != null && previous != entityId) {
            invisibleEntityIds.remove(previous);
        }
        invisibleEntityIds.add(entityId);
    }

    private void untrackPlayer(Player player) {
        Integer entityId = playerEntityIds.remove(player.getUniqueId());
        if (entityId != null) {
            invisibleEntityIds.remove(entityId);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any runtime failure is reported to the sender and logged. Returning true on every path
        // stops Bukkit from printing the plugin.yml usage.
        try {
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sender.sendMessage(PREFIX + ChatColor.RED + "You do not have permission.");
                return true;
            }

            // No arguments means status; any extra arguments after status are ignored.
            if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
                sendStatus(sender);
                return true;
            }
            if (args[0].equalsIgnoreCase("reload") && args.length == 1) {
                // Reload reapplies both options: syncAllPlayers for potion particles and
                // refreshSprintMetadata for footsteps.
                reloadConfig();
                settings = Settings.load(getConfig());
                // As with the footsteps command, turning them off ends join warnings.
                if (!settings.hideFootstepParticles()) {
                    warnAdminsOnJoin = false;
                }
                syncAllPlayers();
                refreshSprintMetadata();
                sender.sendMessage(PREFIX + ChatColor.GREEN + "Configuration reloaded.");
                warnCommandSenderIfNeeded(sender);
                return true;
            }
            // effects and footsteps need exactly one value; any other shape falls through to the
            // usage message.
            if (args.length == 2 && args[0].equalsIgnoreCase("effects")) {
                return setOption(sender, "hide-invisibility-particles", args[1], false);
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("footsteps")) {
                return setOption(sender, "hide-footstep-particles", args[1], true);
            }

            sendUsage(sender);
            return true;
        } catch (RuntimeException exception) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Command failed. Check server console.");
            getLogger().log(Level.SEVERE, "Failed /" + label + " command", exception);
            return true;
        }
    }

    /**
     * Writes and saves the option, reloads Settings from the same config, then reapplies only the
     * feature that changed. It returns true even for a bad value, because it reports errors
     * itself.
     */
    private boolean setOption(CommandSender sender, String path, String value, boolean footsteps) {
        Boolean enabled = parseOnOff(value);
        if (enabled == null) {
            sender.sendMessage(PREFIX + ChatColor.RED + "Value must be on or off.");
            return true;
        }
        getConfig().set(path, enabled);
        saveConfig();
        settings = Settings.load(getConfig());
        if (footsteps) {
            // Turning footsteps off stops future join warnings, but turning them on does not start
            // them again.
            if (!enabled) {
                warnAdminsOnJoin = false;
            }
            refreshSprintMetadata();
        } else {
            syncAllPlayers();
        }
        sender.sendMessage(PREFIX + ChatColor.GREEN
            + (footsteps ? "Footstep" : "Effect") + " particle hiding "
            + (enabled ? "enabled" : "disabled") + ".");
        if (footsteps) {
            warnCommandSenderIfNeeded(sender);
        }
        return true;
    }

    /**
     * Case-insensitive: "ON" gives true, and anything other than on or off gives null, which
     * setOption rejects.
     */
    static Boolean parseOnOff(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on" -> true;
            case "off" -> false;
            default -> null;
        };
    }

    private void syncAllPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            syncPlayer(player);
        }
    }

    /**
     * Toggling sprint off and on changes the flags twice, so updated metadata is sent and the
     * current footstep setting applies to invisible players who are already sprinting.
     */
    private void refreshSprintMetadata() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPotionEffect(PotionEffectType.INVISIBILITY) && player.isSprinting()) {
                player.setSprinting(false);
                player.setSprinting(true);
            }
        }
    }

    private void warnCommandSenderIfNeeded(CommandSender sender) {
        if (settings.hideFootstepParticles() && !footstepAvailable) {
            sendWarning(sender);
        }
    }

    private void sendWarning(CommandSender sender) {
        sender.sendMessage(PREFIX + ChatColor.YELLOW + PROTOCOL_WARNING);
    }

    /**
     * The ProtocolLib note shows whether the configured footstep setting can actually take effect.
     */
    private void sendStatus(CommandSender sender) {
        sender.sendMessage(PREFIX + ChatColor.WHITE
            + "Potion particles: " + state(settings.hideInvisibilityParticles()));
        sender.sendMessage(PREFIX + ChatColor.WHITE
            + "Footstep particles: " + state(settings.hideFootstepParticles())
            + ChatColor.GRAY + " (ProtocolLib: " + (footstepAvailable ? "ready" : "unavailable") + ")");
    }

    private String state(boolean enabled) {
        return enabled ? ChatColor.GREEN + "hidden" : ChatColor.RED + "visible";
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(PREFIX + ChatColor.YELLOW
            + "Usage: /trueinvis <status|effects <on|off>|footsteps <on|off>|reload>");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get no suggestions, matching the permission check in onCommand.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }
        if (args.length == 1) {
            return matching(args[0], List.of("status", "effects", "footsteps", "reload"));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("effects") || args[0].equalsIgnoreCase("footsteps"))) {
            return matching(args[1], List.of("on", "off"));
        }
        return List.of();
    }

    /**
     * Only the typed prefix is lowercased, since the candidates are already lowercase; for
     * example, "Fo" matches footsteps and "" matches every candidate.
     */
    private List<String> matching(String prefix, List<String> values) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String value : values) {
            if (value.startsWith(lower)) {
                matches.add(value);
            }
        }
        return matches;
    }
}
