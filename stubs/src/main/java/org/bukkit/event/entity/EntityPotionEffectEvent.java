// Stand-in: Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends Event implements Cancellable {
    private final Entity entity;
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private boolean cancelled;

    public EntityPotionEffectEvent(Entity entity, PotionEffect oldEffect, PotionEffect newEffect) {
        this.entity = entity;
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
    }

    public Entity getEntity() {
        return entity;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public PotionEffectType getModifiedType() {
        // Derived from the effects, so two nulls throw; Bukkit's event stores the type it is
        // given.
        return (newEffect == null ? oldEffect : newEffect).getType();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
