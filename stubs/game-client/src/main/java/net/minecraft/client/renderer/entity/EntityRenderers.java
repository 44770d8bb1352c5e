/*
 * Stand-in for the game client's EntityRenderers, in the stand-in client jar (stubs/game-client):
 * the entity renderers by entity type, which the plug-in's client dump creates one by one. The
 * stand-in game has no entity renderers; the renderer draws its players from the player model
 * layers alone.
 */
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;

/**
 * The entity renderers.
 */
public final class EntityRenderers {

    public static final Map<EntityType, EntityRendererProvider> PROVIDERS = Map.of();

    private EntityRenderers() {
    }
}
