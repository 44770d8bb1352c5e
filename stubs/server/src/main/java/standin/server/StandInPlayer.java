/*
 * Stand-in for an online player: a name with its offline-mode UUID, a place in a world, a game
 * mode, health and level, an inventory filled by the give command and no metadata. What the server or a plug-in sends
 * the player is printed on the console as "[to <name>] <text>" (colour codes removed) and kept, so
 * a test can read it; plug-in messages are printed with their channel and size. Operators (the
 * server keeps them by name) hold every permission; others hold those plugin.yml grants everyone by
 * default.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * An online player of the stand-in server.
 */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private volatile Location location;
    private volatile boolean online = true;
    private volatile EntityDamageEvent lastDamage;
    private volatile Player killer;
    /** Everything the player was sent, as plain text. */
    final List<String> received = new CopyOnWriteArrayList<>();
    private final Items items = new Items();

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = offlineId(name);
        this.location = location;
    }

    /** The UUID an offline-mode server gives the name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void moveTo(Location to) {
        location = to;
    }

    void leave() {
        online = false;
    }

    /** Adds the items to matching stacks, then to empty main slots; answers how many found no room. */
    int give(Material type, int count) {
        return items.add(type, count);
    }

    void damaged(EntityDamageEvent.DamageCause cause, Player by) {
        lastDamage = new EntityDamageEvent(this, cause, 20.0);
        killer = by;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public double getHealth() {
        return 20.0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }

    @Override
    public Pose getPose() {
        return Pose.STANDING;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamage;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public EntityEquipment getEquipment() {
        return items;
    }

    @Override
    public PlayerInventory getInventory() {
        return items;
    }

    @Override
    public Inventory getEnderChest() {
        return () -> new ItemStack[27];
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        // An offline-mode player has no skin.
        return () -> new PlayerTextures() {
            @Override
            public java.net.URL getSkin() {
                return null;
            }

            @Override
            public SkinModel getSkinModel() {
                return SkinModel.CLASSIC;
            }
        };
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return Collections.emptyList();
    }

    @Override
    public boolean hasMetadata(String key) {
        return false;
    }

    @Override
    public void sendMessage(String message) {
        String plain = StandInServer.plain(message);
        received.add(plain);
        server.print("[to " + name + "] " + plain);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.isOp(name) || server.plugins().byDefault(permission, false);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.plugins().isOutgoing(channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered for sending");
        }
        server.print("[plugin message to " + name + " on " + channel + ", " + message.length + " bytes] "
                + new String(message, StandardCharsets.UTF_8));
    }

    /** The inventory: the main slots hold what was given; armour and off hand stay empty. */
    private static final class Items implements PlayerInventory, EntityEquipment {
        /** A full stack; the stand-in stacks every item type alike. */
        private static final int STACK = 64;
        private final ItemStack air = new ItemStack(Material.AIR, 0);
        private final ItemStack[] main = new ItemStack[36];

        synchronized int add(Material type, int count) {
            int left = count;
            for (boolean empty : new boolean[] {false, true}) {
                for (int slot = 0; slot < main.length && left > 0; slot++) {
                    int held = main[slot] == null ? 0 : main[slot].getAmount();
                    if (empty ? main[slot] == null : main[slot] != null && main[slot].getType() == type && held < STACK) {
                        int put = Math.min(left, STACK - held);
                        main[slot] = new ItemStack(type, held + put);
                        left -= put;
                    }
                }
            }
            return left;
        }

        @Override
        public ItemStack[] getContents() {
            List<ItemStack> all = new ArrayList<>();
            Collections.addAll(all, getStorageContents());
            Collections.addAll(all, getArmorContents());
            all.add(getItemInOffHand());
            return all.toArray(new ItemStack[0]);
        }

        @Override
        public synchronized ItemStack[] getStorageContents() {
            return main.clone();
        }

        @Override
        public ItemStack[] getArmorContents() {
            return new ItemStack[4];
        }

        @Override
        public ItemStack getItemInOffHand() {
            return air;
        }

        @Override
        public int getHeldItemSlot() {
            return 0;
        }

        @Override
        public synchronized ItemStack getItemInMainHand() {
            return main[0] == null ? air : main[0];
        }

        @Override
        public ItemStack getHelmet() {
            return air;
        }

        @Override
        public ItemStack getChestplate() {
            return air;
        }

        @Override
        public ItemStack getLeggings() {
            return air;
        }

        @Override
        public ItemStack getBoots() {
            return air;
        }
    }
}
