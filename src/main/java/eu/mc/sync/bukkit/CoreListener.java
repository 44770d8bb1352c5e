/*
 * Turns Bukkit's player events into the plug-in's own model events and hands them to
 * McSyncCommon: joins, quits, deaths and advancements. Chat is left to the listener BukkitCompat
 * picks for the server. Each handler runs at MONITOR priority, after other plug-ins had their say,
 * and reads only what the event and the player carry at that moment; a death's place is read here
 * because the respawn moves the player before the interaction is built.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.player.DeathDetails;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Forwards joins, quits, deaths and advancements.
 */
public class CoreListener implements Listener {
    private final McSyncCommon common;

    public CoreListener(McSyncCommon common) {
        this.common = common;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // No context is passed: the interaction service reads it from the platform, on the
        // player's own thread where needed.
        common.onJoin(new eu.mc.sync.logic.model.player.PlayerJoinEvent(event.getPlayer().getName(), null));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        common.onQuit(new eu.mc.sync.logic.model.player.PlayerQuitEvent(event.getPlayer().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        common.onDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(player.getName(),
                event.getDeathMessage(), detailsOf(player)));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        Advancement advancement = event.getAdvancement();
        AdvancementDisplay display = advancement.getDisplay();
        // Advancements without a display (recipes, hidden roots) still go out by key; the
        // interaction service drops the recipe unlocks.
        String title = display == null ? null : display.getTitle();
        String description = display == null ? null : display.getDescription();
        ItemStack icon = display == null ? null : display.getIcon();
        String frame = display == null || display.getType() == null ? null
                : display.getType().name().toLowerCase(Locale.ROOT);
        // Bukkit hands out the display texts already translated, so no translation keys are known.
        common.onAdvancement(new eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent(
                event.getPlayer().getName(), advancement.getKey().toString(), title, null, description, null,
                icon == null ? null : icon.getType().getKey().toString(), frame));
    }

    /** Where and how the player died, read before the respawn. */
    static DeathDetails detailsOf(Player player) {
        EntityDamageEvent damage = player.getLastDamageCause();
        String cause = damage == null || damage.getCause() == null ? null : damage.getCause().name();
        Player killer = player.getKiller();
        Location at = player.getLocation();
        if (at == null || at.getWorld() == null) {
            return new DeathDetails(cause, killer == null ? null : killer.getName(), null, null, null, null);
        }
        return new DeathDetails(cause, killer == null ? null : killer.getName(), at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ());
    }
}
