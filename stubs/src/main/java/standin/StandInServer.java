// Stand-in for a Paper/Spigot server, ProtocolLib's packet stage and the server console (stubs/).
package standin;

import com.comphenix.protocol.*;
import com.comphenix.protocol.events.*;
import com.comphenix.protocol.wrappers.*;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.player.*;
import org.bukkit.persistence.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.*;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, ProtocolManager {
    private record EventListener(EventHandler handler, Listener listener, Method method) {
    }

    private final File folder;
    private final PrintStream out;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<EventListener> eventListeners = new ArrayList<>();
    private final List<PacketListener> packetListeners = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private int nextEntityId = 1;

    // Data goes to plugins/ in the folder; messages, effect changes and delivered packets to out.
    public StandInServer(File folder, boolean withProtocolLib, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        ProtocolLibrary.init(withProtocolLib ? this : null);
        if (withProtocolLib) {
            enable(new JavaPlugin() {
            }, "ProtocolLib", List.of());
        }
    }

    // java -jar stand-in.jar [--without-protocollib] PLUGIN.jar... then one line a tick from standard input.
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), !List.of(args).contains("--without-protocollib"), System.out);
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                server.load(new File(arg));
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.line(line);
        }
        server.stop();
    }

    // Runs one console line, then a tick.
    public void line(String line) {
        try {
            runLine(line);
        } catch (RuntimeException exception) {
            out.println("Error: " + exception);
        }
        tick();
    }

    private void runLine(String line) {
        String[] words = line.trim().split(" +", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> { // A returning player keeps UUID, effects and data, with a fresh entity id.
                StandInPlayer player = players.computeIfAbsent(words[1], name -> new StandInPlayer(this, name));
                player.op = rest.equals("op");
                player.online = true;
                player.entityId = nextEntityId++;
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                callEvent(new PlayerQuitEvent(player(words[1])));
                player(words[1]).online = false;
            }
            case "respawn" -> {
                player(words[1]).entityId = nextEntityId++;
                callEvent(new PlayerRespawnEvent(player(words[1])));
            }
            case "sprint" -> player(words[1]).setSprinting(rest.equals("on"));
            case "as" -> command(player(words[1]), rest, false);
            case "tab" -> command(player(words[1]), line.stripLeading().split(" +", 3)[2], true);
            case "effect" -> {
                String[] effect = rest.split(" +");
                StandInPlayer player = player(effect[0]);
                if (words[1].equals("clear")) {
                    List.copyOf(player.effects.keySet()).forEach(player::removePotionEffect);
                } else {
                    PotionEffectType type = effect[1].equals("speed") ? PotionEffectType.SPEED : PotionEffectType.INVISIBILITY;
                    int seconds = effect.length > 2 ? Integer.parseInt(effect[2]) : 30;
                    player.addPotionEffect(new PotionEffect(type, seconds * 20, 0, false, true, true));
                }
            }
            default -> command(new StandInPlayer(this, "CONSOLE"), line.trim(), false);
        }
    }

    // Runs "label args..." as the sender, or prints its completions, the last argument being the one typed so far.
    private void command(CommandSender sender, String line, boolean tab) {
        String[] words = line.split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugins.stream().map(plugin -> plugin.getCommand(words[0])).filter(Objects::nonNull)
            .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown command " + words[0]));
        if (tab) {
            out.println(command.tabComplete(sender, words[0], args));
        } else {
            // A false result is ignored; Bukkit would then send the command's usage from
            // plugin.yml.
            command.execute(sender, words[0], args);
        }
    }

    // Loads a plugin from a jar or classes folder through its plugin.yml, and enables it.
    public void load(File location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Object main = loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<?, ?> commands = (Map<?, ?>) description.getOrDefault("commands", Map.of());
        enable((JavaPlugin) main, (String) description.get("name"), commands.keySet().stream().map(String::valueOf).toList());
    }

    private void enable(JavaPlugin plugin, String name, List<String> commands) {
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).setEnabled(false);
        }
    }

    // Runs the tasks queued before this tick.
    private void tick() {
        List<Runnable> due = List.copyOf(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
    }

    public StandInPlayer player(String name) {
        return Optional.ofNullable(players.get(name)).filter(StandInPlayer::isOnline)
            .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    // Passes the packet through the listeners of its type.
    public void sendServerPacket(StandInPlayer receiver, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
        for (PacketListener listener : List.copyOf(packetListeners)) {
            if (listener.getSendingWhitelist().getTypes().contains(packet.getType())) {
                listener.onPacketSending(event);
            }
        }
        // The receiver shows the flags it got; a packet without data values shows nothing.
        int about = packet.getIntegers().read(0);
        byte flags;
        try {
            flags = (Byte) packet.getDataValueCollectionModifier().read(0).get(0).getRawValue();
        } catch (IllegalArgumentException noDataValues) {
            return;
        }
        String aboutName = getOnlinePlayers().stream().filter(player -> player.entityId == about)
            .map(StandInPlayer::getName).findFirst().orElse("#" + about);
        out.printf("%s sees %s flags 0x%02x%n", receiver.name, aboutName, flags);
    }

    @Override
    public List<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and the plugin is not recorded; Bukkit also registers
        // non-public handlers and drops a plugin's handlers when it is disabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) {
                eventListeners.add(new EventListener(handler, listener, method));
            }
        }
        eventListeners.sort(Comparator.comparing(eventListener -> eventListener.handler().priority()));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    // In priority order; an ignoreCancelled handler is skipped once the event is cancelled.
    @Override
    public void callEvent(Event event) {
        for (EventListener eventListener : List.copyOf(eventListeners)) {
            boolean skipped = eventListener.handler().ignoreCancelled() && event instanceof Cancellable cancellable
                && cancellable.isCancelled();
            if (!skipped && eventListener.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    eventListener.method().invoke(eventListener.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    // One failing handler stops the whole call here; Bukkit logs the failure and
                    // goes on to the next handler.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin is ignored: a disabled plugin can still queue tasks and stop leaves them
        // queued, while Bukkit refuses such tasks and cancels a disabled plugin's own.
        tasks.add(task);
        return new BukkitTask() {
        };
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        packetListeners.add(listener);
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        packetListeners.remove(listener);
    }

    // A player, or the console (an operator that is never online): effects, persistent data, sprint, packets.
    public static class StandInPlayer implements Player, PersistentDataContainer {
        private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        private final Map<NamespacedKey, Object> data = new HashMap<>();
        private final StandInServer server;
        private final String name;
        private boolean op = true;
        private boolean online;
        private boolean sprinting;
        private int entityId;

        StandInPlayer(StandInServer server, String name) {
            this.server = server;
            this.name = name;
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            return changeEffect(effect.getType(), effect);
        }

        @Override
        public void removePotionEffect(PotionEffectType type) {
            if (effects.containsKey(type)) {
                changeEffect(type, null);
            }
        }

        // The event fires before the change, which happens only if no listener cancels it.
        private boolean changeEffect(PotionEffectType type, PotionEffect effect) {
            EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, effects.get(type), effect);
            server.callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
            if (effect == null) {
                effects.remove(type);
            } else {
                effects.put(type, effect);
            }
            server.out.println(name + ": " + type.getName() + (effect == null ? " removed"
                : " " + effect.getDuration() / 20 + "s, particles " + (effect.hasParticles() ? "on" : "off")));
            return true;
        }

        @Override
        public PotionEffect getPotionEffect(PotionEffectType type) {
            return effects.get(type);
        }

        @Override
        public boolean hasPotionEffect(PotionEffectType type) {
            return effects.containsKey(type);
        }

        @Override
        public boolean isSprinting() {
            return sprinting;
        }

        // A change sends flags (0x08 sprinting, 0x20 invisible) as ENTITY_METADATA to every other online player.
        @Override
        public void setSprinting(boolean sprinting) {
            if (this.sprinting == sprinting) {
                return;
            }
            this.sprinting = sprinting;
            byte flags = (byte) ((sprinting ? 0x08 : 0) | (hasPotionEffect(PotionEffectType.INVISIBILITY) ? 0x20 : 0));
            WrappedDataWatcher.Serializer serializer = new WrappedDataWatcher.Serializer(Byte.class, null, false);
            for (StandInPlayer receiver : server.getOnlinePlayers()) {
                if (receiver != this) {
                    PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
                    packet.getIntegers().write(0, entityId);
                    packet.getDataValueCollectionModifier().write(0, List.of(new WrappedDataValue(0, serializer, flags)));
                    server.sendServerPacket(receiver, packet);
                }
            }
        }

        @Override
        public void sendMessage(String message) {
            server.out.println((online ? "[" + name + "] " : "") + message.replaceAll("\u00a7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public int getEntityId() {
            return entityId;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return this;
        }

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            data.put(key, value);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            // The type is ignored; Bukkit's check also requires the stored value to be of that
            // type.
            return data.containsKey(key);
        }

        @Override
        public void remove(NamespacedKey key) {
            data.remove(key);
        }
    }
}
