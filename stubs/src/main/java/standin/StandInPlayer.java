/*
 * A player of the stand-in server. What the player is sent is printed as "[NAME] text" with the
 * colour codes stripped; sounds and items received are printed the same way, in brackets. Equal
 * to any player with the same UUID. Tests move players and set what the game would set through
 * the public setters here.
 */
package standin;

import java.util.HashMap;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Bag inventory = new Bag();
    private volatile Location at;
    private volatile float fallDistance;
    private volatile EntityDamageEvent lastDamage;
    private volatile Player killer;
    private volatile String listName;
    volatile String header = "";
    volatile String footer = "";

    StandInPlayer(StandInServer server, String name, Location at) {
        this.server = server;
        this.name = name;
        this.id = StandInServer.offlineId(name);
        this.at = at;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.player(name) == this; }
    @Override public boolean isOp() { return server.ops.contains(id); }
    /**
     * Only the permission name and op status reach the check. Unlike Bukkit, per-player permission
     * attachments are never consulted.
     */
    @Override public boolean hasPermission(String permission) { return server.permitted(permission, isOp()); }

    @Override
    public boolean hasMetadata(String key) {
        return false; // no plug-in here marks players
    }

    @Override
    public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n", -1)) {
            server.print("[" + name + "] " + line);
        }
    }

    @Override public World getWorld() { return at.getWorld(); }
    @Override public Location getLocation() { return at.clone(); }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
    @Override public Player getKiller() { return killer; }
    /**
     * Always 0 here, whereas Bukkit reports the player's measured latency.
     */
    @Override public int getPing() { return 0; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public String getPlayerListName() { return listName == null ? name : listName; }
    @Override public void setPlayerListName(String name) { listName = name; }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        this.header = header == null ? "" : header;
        this.footer = footer == null ? "" : footer;
    }

    @Override
    public void playSound(Location where, String sound, SoundCategory category, float volume, float pitch) {
        server.print("[" + name + "] (sound " + sound + " at volume " + volume + ", pitch " + pitch + ")");
    }

    @Override
    public void stopSound(String sound, SoundCategory category) {
        server.print("[" + name + "] (sound " + sound + " stopped)");
    }

    // --- what the game would set, for tests

    public void teleport(Location to) { at = to.clone(); }
    public void setFallDistance(float blocks) { fallDistance = blocks; }
    public void setLastDamageCause(EntityDamageEvent cause) { lastDamage = cause; }
    public void setKiller(Player player) { killer = player; }
    public void setItemInMainHand(ItemStack item) { inventory.slots[0] = item; }

    @Override
    public boolean equals(Object o) { return o instanceof Player && id.equals(((Player) o).getUniqueId()); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return name; }

    /** Thirty-six slots of at most 64 each; slot 0 is the hand. */
    private final class Bag implements PlayerInventory {
        final ItemStack[] slots = new ItemStack[36];

        @Override
        public ItemStack getItemInMainHand() {
            return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0];
        }

        @Override
        public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                Material m = items[i].getType();
                int rest = items[i].getAmount();
                // Topping up stacks of the same kind comes before taking empty slots.
                for (int pass = 0; pass < 2; pass++) {
                    for (int s = 0; s < slots.length && rest > 0; s++) {
                        ItemStack have = slots[s];
                        // Every material stacks to 64 here. Bukkit uses each material's own
                        // maximum stack size, such as 16 or 1.
                        int in = pass == 0 ? (have != null && have.getType() == m ? have.getAmount() : 64)
                                : (have == null ? 0 : 64);
                        int take = Math.min(rest, 64 - in);
                        if (take > 0) {
                            slots[s] = new ItemStack(m, in + take);
                            rest -= take;
                        }
                    }
                }
                if (rest < items[i].getAmount()) {
                    server.print("[" + name + "] (received " + (items[i].getAmount() - rest) + " " + m + ")");
                }
                if (rest > 0) {
                    left.put(i, new ItemStack(m, rest));
                }
            }
            return left;
        }
    }
}
