/*
 * Reads an online player's inventory for the bot: the main slots (hotbar first), the armour, the
 * off hand and, with the extras, the ender chest, each filled slot as the game's item JSON
 * {id, count, components}. The components are only to be had from the game's own item codec,
 * reached by reflection (CraftItemStack.asNMSCopy, ItemStack.CODEC with the server's registries);
 * where that is missing or fails for a stack, the stack is written as id and count alone. Must run
 * on the thread that owns the player.
 */
package eu.mc.sync.bukkit;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.inventory.PlayerInventory;

import java.lang.reflect.Method;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A player's inventory as the bot reads it.
 */
final class BukkitInventory {
    /** The item codec, or null where this server does not offer it; looked up once. */
    private static final ItemJson ITEM_JSON = ItemJson.find();

    private BukkitInventory() {}

    /** Whether inventories can be read here: the API must know the off hand, the air check and item keys. */
    static boolean available() {
        try {
            org.bukkit.inventory.PlayerInventory.class.getMethod("getItemInOffHand");
            org.bukkit.Material.class.getMethod("isAir");
            org.bukkit.Material.class.getMethod("getKey");
            return true;
        } catch (NoSuchMethodException | LinkageError old) {
            return false;
        }
    }

    /**
     * The player's inventory.
     *
     * @param stacks whether item pictures are drawn when the answer is written
     * @param extras whether the ender chest and the stacks' components are included
     */
    static PlayerInventory of(Player player, boolean stacks, boolean extras) {
        org.bukkit.inventory.PlayerInventory inventory = player.getInventory();
        PlayerInventory.Builder answer = PlayerInventory.builder(player.getName(), stacks)
                .selected(inventory.getHeldItemSlot());
        add(answer, "main", inventory.getStorageContents(), extras);
        add(answer, "armor", inventory.getArmorContents(), extras);
        add(answer, "offhand", new ItemStack[] { inventory.getItemInOffHand() }, extras);
        if (extras) add(answer, "ender", player.getEnderChest().getContents(), true);
        return answer.build();
    }

    private static void add(PlayerInventory.Builder answer, String section, ItemStack[] items, boolean components) {
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = items[slot];
            if (item == null || item.getType().isAir() || item.getAmount() <= 0) continue;
            answer.slot(section, slot, json(item, components));
        }
    }

    /** The stack as item JSON; with components where the game's codec answers. */
    static String json(ItemStack item, boolean components) {
        String full = components && ITEM_JSON != null ? ITEM_JSON.encode(item) : null;
        if (full != null) return full;
        JsonObject plain = new JsonObject();
        plain.addProperty("id", item.getType().getKey().toString());
        plain.addProperty("count", item.getAmount());
        return plain.toString();
    }

    /** The game's item codec, encoding to JSON with the server's registries. */
    private static final class ItemJson {
        private final Method asNmsCopy;
        private final Object codec;
        private final Method encodeStart;
        private final Object ops;

        private ItemJson(Server server) throws ReflectiveOperationException {
            ClassLoader loader = server.getClass().getClassLoader();
            String craft = server.getClass().getPackage().getName();
            asNmsCopy = Class.forName(craft + ".inventory.CraftItemStack", true, loader)
                    .getMethod("asNMSCopy", ItemStack.class);
            codec = Class.forName("net.minecraft.world.item.ItemStack", true, loader).getField("CODEC").get(null);
            Class<?> dynamicOps = Class.forName("com.mojang.serialization.DynamicOps", true, loader);
            encodeStart = Class.forName("com.mojang.serialization.Encoder", true, loader)
                    .getMethod("encodeStart", dynamicOps, Object.class);
            Object json = Class.forName("com.mojang.serialization.JsonOps", true, loader).getField("INSTANCE").get(null);
            // Registry-bound parts of a stack (enchantments, for one) need the server's registries.
            Object game = BukkitReflection.publicMethod(server.getClass(), "getServer").invoke(server);
            Object registries = BukkitReflection.publicMethod(game.getClass(), "registryAccess").invoke(game);
            ops = BukkitReflection.publicMethod(registries.getClass(), "createSerializationContext", dynamicOps)
                    .invoke(registries, json);
        }

        static ItemJson find() {
            Server server = Bukkit.getServer();
            try {
                return server == null ? null : new ItemJson(server);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
                return null;
            }
        }

        String encode(ItemStack item) {
            try {
                Object result = encodeStart.invoke(codec, ops, asNmsCopy.invoke(null, item));
                Object encoded = BukkitReflection.publicMethod(result.getClass(), "result").invoke(result);
                return encoded instanceof Optional<?> present && present.isPresent() ? present.get().toString() : null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
                return null;
            }
        }
    }
}
