/*
 * Rewrites outgoing entity-metadata packets through a ProtocolLib listener. While the supplied
 * switch is on, it clears bit 0x08 in the index-0 flags byte of each entity that the predicate
 * accepts. The constructor registers the listener at once, and close removes it, so each instance
 * owns one registration. An exception inside the listener sets a shared flag. The first such
 * exception goes to the failure handler, and every later packet passes through unchanged.
 */
package dev.pritero.trueinvis;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedDataValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import org.bukkit.plugin.Plugin;

final class FootstepPacketFilter implements AutoCloseable {
    private static final int ENTITY_FLAGS_INDEX = 0;
    private static final int SPRINTING_FLAG = 0x08;

    private final PacketAdapter listener;

    FootstepPacketFilter(
        Plugin plugin,
        BooleanSupplier enabled,
        IntPredicate invisibleEntity,
        Consumer<Throwable> failureHandler
    ) {
        // Shared by every call of the listener and never reset, so once a failure is seen this
        // instance stops filtering for good.
        AtomicBoolean failed = new AtomicBoolean();
        listener = new PacketAdapter(plugin, PacketType.Play.Server.ENTITY_METADATA) {
            @Override
            public void onPacketSending(PacketEvent event) {
                try {
                    if (!failed.get()) {
                        filterPacket(event, enabled, invisibleEntity);
                    }
                } catch (LinkageError | RuntimeException exception) {
                    // compareAndSet lets only one failing thread reach the handler, even when
                    // several packets fail at the same moment.
                    if (failed.compareAndSet(false, true)) {
                        failureHandler.accept(exception);
                    }
                }
            }
        };
        ProtocolLibrary.getProtocolManager().addPacketListener(listener);
    }

    private static void filterPacket(
        PacketEvent event,
        BooleanSupplier enabled,
        IntPredicate invisibleEntity
    ) {
        if (!enabled.getAsBoolean()) {
            return;
        }
        int entityId = event.getPacket().getIntegers().read(0);
        if (!invisibleEntity.test(entityId)) {
            return;
        }

        List<WrappedDataValue> values = event.getPacket().getDataValueCollectionModifier().read(0);
        if (values == null || values.isEmpty()) {
            return;
        }

        // A new list is built instead of editing the original in place. It is written back only if
        // some flag byte really changed; for example, flags 0x01 produce no write.
        List<WrappedDataValue> changed = new ArrayList<>(values.size());
        boolean modified = false;
        for (WrappedDataValue value : values) {
            if (value.getIndex() == ENTITY_FLAGS_INDEX && value.getRawValue() instanceof Byte flags) {
                byte filtered = clearSprintingFlag(flags);
                // Reuses the original serializer so the rebuilt entry keeps its index and type and
                // only the byte differs.
                changed.add(new WrappedDataValue(value.getIndex(), value.getSerializer(), filtered));
                modified |= filtered != flags;
            } else {
                changed.add(value);
            }
        }
        if (modified) {
            event.getPacket().getDataValueCollectionModifier().write(0, changed);
        }
    }

    /**
     * Clears only bit 0x08; for example, 0x09 becomes 0x01 and 0x01 stays 0x01.
     */
    static byte clearSprintingFlag(byte flags) {
        return (byte) (flags & ~SPRINTING_FLAG);
    }

    @Override
    public void close() {
        ProtocolLibrary.getProtocolManager().removePacketListener(listener);
    }
}
