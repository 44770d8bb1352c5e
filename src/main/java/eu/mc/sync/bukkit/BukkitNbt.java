/*
 * Copies chunk contents and items out of the running server by reflection for the timelapse. Block
 * entities and entities within a height range go into a ChunkDetails.Copy, and items become
 * server-side copies or serialized tag bytes. Every reflective handle is resolved once into a
 * single Calls instance when the class loads. If any handle is missing, Calls is null and every
 * entry point returns an empty copy or null. Inside Calls, a failure on one object yields null or
 * ends the copy early, keeping what was gathered so far, rather than throwing to the caller.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.timelapse.ChunkDetails;
import eu.mc.sync.logic.services.timelapse.region.RenderNbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Reads a chunk's block entities and entities, and item copies, through the server's
 * Minecraft 26 classes by reflection. Where those classes are missing, the capture stays
 * empty rather than throwing.
 *
 * <p>Entities are saved with their own {@code Entity#save} into a discarding output.
 */
final class BukkitNbt {
    private static final Logger LOG = Logger.getLogger(BukkitNbt.class.getName());
    /**
     * Resolved once at class initialisation from the Bukkit server present then; null if no server
     * exists yet or any lookup fails.
     */
    private static final Calls CALLS = Calls.find();

    private BukkitNbt() {}

    /** A copy of the chunk's block entities and entities between the given heights; empty when unreadable here. */
    static ChunkDetails.Copy<Object, Object> copy(World world, Chunk chunk, int minY, int maxY) {
        // The heights are compared below as block Y values and shifted here to section indices.
        // For -64 and 320 the copy covers sections -4 to 19, since 319 >> 4 is 19.
        var into = new ChunkDetails.Copy<Object, Object>(minY >> 4, (maxY - 1) >> 4);
        if (CALLS != null) {
            // Block entities are filled in before entities, both into the same copy.
            CALLS.blockEntities(world, chunk, minY, maxY, into);
            CALLS.entities(world, chunk, minY, maxY, into);
        }
        return into;
    }

    /**
     * The server's own copy of the item; {@code null} for empty items or on any failure.
     */
    static Object itemCopy(ItemStack stack) {
        // Air and null stacks return null without reaching the server.
        return CALLS != null && stack != null && !stack.getType().isAir() ? CALLS.itemCopy(stack) : null;
    }

    /**
     * One tag holding {@code key: ItemStack} entries from {@code items}, as bytes;
     * {@code null} when the server can't answer.
     */
    static byte[] equipment(World world, Map<String, Object> items) {
        // items must not be null; an empty map returns null without touching the server.
        return CALLS == null || items.isEmpty() ? null : CALLS.equipment(world, items);
    }

    /** A tag written exactly as the game writes one. */
    static byte[] bytes(Object tag) {
        // A null tag returns null without calling the server.
        return CALLS != null && tag != null ? CALLS.bytes(tag) : null;
    }

    /**
     * Holds every method, field and registry value the copies need. The constructor either
     * resolves all of them or throws, so a Calls instance never exists with any handle missing.
     */
    private static final class Calls {
        private final Method worldHandle;
        private final Method chunkSource;
        private final Method chunkNow;
        private final Method blockEntityMap;
        private final Method blockPos;
        private final Method posX;
        private final Method posY;
        private final Method posZ;
        private final Method blockEntityType;
        private final Object blockEntityTypes;
        private final Method typeKey;
        private final Method saveBlockEntity;
        private final Method registries;
        private final Method entityHandle;
        private final Method createOutput;
        private final Object discarding;
        private final Method saveEntity;
        private final Method buildResult;
        private final Method store;
        private final Object itemCodec;
        private final Method asNmsCopy;
        private final Method write;

        private Calls(Server server) throws ReflectiveOperationException {
            var loader = server.getClass().getClassLoader();
            // The package of the running server class locates CraftWorld, CraftEntity and
            // CraftItemStack, and its class loader finds the game classes.
            var craft = server.getClass().getPackage().getName();

            worldHandle = type(craft + ".CraftWorld", loader).getMethod("getHandle");
            var level = type("net.minecraft.server.level.ServerLevel", loader);
            var provider = type("net.minecraft.core.HolderLookup$Provider", loader);
            var valueOutput = type("net.minecraft.world.level.storage.ValueOutput", loader);
            var tagOutput = type("net.minecraft.world.level.storage.TagValueOutput", loader);
            var reporter = type("net.minecraft.util.ProblemReporter", loader);
            var codec = type("com.mojang.serialization.Codec", loader);

            chunkSource = level.getMethod("getChunkSource");
            // getChunkNow is looked up on the declared return type of getChunkSource, so it
            // follows whatever type that method returns.
            chunkNow = chunkSource.getReturnType().getMethod("getChunkNow", int.class, int.class);
            blockEntityMap = type("net.minecraft.world.level.chunk.LevelChunk", loader)
                .getMethod("getBlockEntities");
            var blockEntity = type("net.minecraft.world.level.block.entity.BlockEntity", loader);
            blockPos = blockEntity.getMethod("getBlockPos");
            posX = blockPos.getReturnType().getMethod("getX");
            posY = blockPos.getReturnType().getMethod("getY");
            posZ = blockPos.getReturnType().getMethod("getZ");
            blockEntityType = blockEntity.getMethod("getType");
            // Static fields are read with a null receiver; type() loads each class with
            // initialisation, so these values are ready when read.
            blockEntityTypes = type("net.minecraft.core.registries.BuiltInRegistries", loader)
                .getField("BLOCK_ENTITY_TYPE").get(null);
            typeKey = type("net.minecraft.core.Registry", loader).getMethod("getKey", Object.class);
            saveBlockEntity = blockEntity.getMethod("saveWithFullMetadata", provider);

            registries = level.getMethod("registryAccess");
            entityHandle = type(craft + ".entity.CraftEntity", loader).getMethod("getHandle");
            createOutput = tagOutput.getMethod("createWithContext", reporter, provider);
            discarding = reporter.getField("DISCARDING").get(null);
            saveEntity = type("net.minecraft.world.entity.Entity", loader).getMethod("save", valueOutput);
            buildResult = tagOutput.getMethod("buildResult");
            store = tagOutput.getMethod("store", String.class, codec, Object.class);
            itemCodec = type("net.minecraft.world.item.ItemStack", loader).getField("CODEC").get(null);
            asNmsCopy = type(craft + ".inventory.CraftItemStack", loader)
                .getMethod("asNMSCopy", ItemStack.class);
            var compound = type("net.minecraft.nbt.CompoundTag", loader);
            write = type("net.minecraft.nbt.NbtIo", loader).getMethod("write", compound, DataOutput.class);
        }

        static Calls find() {
            var server = Bukkit.getServer();
            try {
                // A missing server returns null without a log; a lookup failure is logged once,
                // since this runs only at class initialisation.
                return server != null ? new Calls(server) : null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError refused) {
                LOG.warning("The timelapse captures no block entities and no entities on this server: "
                    + "its classes are not where Minecraft 26 has them (" + refused + ").");
                return null;
            }
        }

        private static Class<?> type(String name, ClassLoader loader) throws ClassNotFoundException {
            return Class.forName(name, true, loader);
        }

        void blockEntities(World world, Chunk chunk, int minY, int maxY,
                           ChunkDetails.Copy<Object, Object> into) {
            try {
                var level = worldHandle.invoke(world);
                var loaded = chunkNow.invoke(chunkSource.invoke(level), chunk.getX(), chunk.getZ());
                if (loaded == null) return;                                                                      // not loaded here — nothing to copy
                var provider = registries.invoke(level);
                // Block entity positions are absolute block coordinates, and the Y range is
                // half-open: with heights -64 and 320, a block entity at 319 is kept and one at
                // 320 is skipped.
                for (var entity : ((Map<?, ?>) blockEntityMap.invoke(loaded)).values()) {
                    var at = blockPos.invoke(entity);
                    int y = (Integer) posY.invoke(at);
                    var type = typeKey.invoke(blockEntityTypes, blockEntityType.invoke(entity));
                    // A block entity whose type has no registry key is skipped as well.
                    if (type == null || y < minY || y >= maxY) continue;
                    // A failed full save reaches the copy as null rather than skipping the entity;
                    // a false answer from either copy call ends the whole scan.
                    var id = type.toString();
                    // Types that need their data are saved whole; the rest only by id and position.
                    // Stop once the copy has no more room.
                    if (RenderNbt.needsData(id)
                        ? !into.blockEntity(saved(saveBlockEntity, entity, provider)) :
                        !into.bareBlockEntity(id, (Integer) posX.invoke(at), y, (Integer) posZ.invoke(at))) return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Unreadable here: keep what was copied so far.
            }
        }

        void entities(World world, Chunk chunk, int minY, int maxY,
                      ChunkDetails.Copy<Object, Object> into) {
            // Entities not loaded yet: nothing to read.
            if (!chunk.isEntitiesLoaded()) return;
            // The registry provider is read once for all entities; if it cannot be read, no entity
            // is copied.
            Object provider;
            try {
                provider = registries.invoke(worldHandle.invoke(world));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return;
            }

            // Players and passengers are skipped, as are hidden types and entities outside the heights.
            var candidates = new ArrayList<Entity>();
            for (var entity : chunk.getEntities()) {
                if (entity instanceof Player || entity.isInsideVehicle()) continue;
                if (!RenderNbt.entityShown(typeOf(entity))) continue;
                int y = entity.getLocation().getBlockY();
                if (y < minY || y >= maxY) continue;
                candidates.add(entity);
            }
            // Only entities that passed the filters are ordered, using the type and unique id
            // ENTITY_KEY supplies, before any of them is saved.
            var ordered = ChunkDetails.copyOrder(candidates, ENTITY_KEY);
            for (var entity : ordered) {
                // Room is checked before each save, so once the copy is full no further entity is
                // serialised.
                if (!into.roomForEntity()) return;
                into.entity(savedEntity(entity, provider));                                       // a failed save is passed on as null
            }
        }

        /** The key the sort needs from an entity: its type and id. */
        private static final ChunkDetails.EntityKey<Entity> ENTITY_KEY = new ChunkDetails.EntityKey<>() {
            @Override
            public String type(Entity entity) {
                return typeOf(entity);
            }

            @Override
            public UUID id(Entity entity) {
                return entity.getUniqueId();
            }
        };

        /**
         * Null when the type has no key or asking for it throws.
         */
        private static String typeOf(Entity entity) {
            try {
                NamespacedKey key = entity.getType().getKey();
                return key != null ? key.toString() : null;
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        /**
         * The entity's tag, or null when it could not be read.
         */
        private Object savedEntity(Entity entity, Object provider) {
            try {
                // Each entity gets a fresh output built with the discarding reporter and the
                // registry provider. Only a save that returns true produces a tag; false or any
                // failure gives null.
                var output = createOutput.invoke(null, discarding, provider);
                // The save method returns a primitive boolean, which reflection boxes, so
                // Boolean.TRUE.equals tests it.
                return Boolean.TRUE.equals(saveEntity.invoke(entityHandle.invoke(entity), output))
                    ? buildResult.invoke(output) : null;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Used by the block-entity path: it invokes the save method with the registry provider and
         * turns any failure into null.
         */
        private static Object saved(Method save, Object target, Object provider) {
            try {
                return save.invoke(target, provider);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        Object itemCopy(ItemStack stack) {
            try {
                // asNMSCopy is static, so it is invoked without a receiver.
                return asNmsCopy.invoke(null, stack);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        byte[] equipment(World world, Map<String, Object> items) {
            try {
                // All entries are stored into one output under their map keys with the item codec;
                // a failure on any entry discards the whole result.
                var output = createOutput.invoke(null, discarding, registries.invoke(worldHandle.invoke(world)));
                for (var item : items.entrySet())
                    store.invoke(output, item.getKey(), itemCodec, item.getValue());
                return bytes(buildResult.invoke(output));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return null;
            }
        }

        /**
         * The tag is written into an in-memory buffer, and the array is taken only after the
         * stream is closed. Any write failure returns null rather than partial bytes.
         */
        byte[] bytes(Object tag) {
            var bytes = new ByteArrayOutputStream();
            try (var out = new DataOutputStream(bytes)) {
                write.invoke(null, tag, out);
            } catch (ReflectiveOperationException | IOException | RuntimeException ignored) {
                return null;
            }
            return bytes.toByteArray();
        }
    }
}
