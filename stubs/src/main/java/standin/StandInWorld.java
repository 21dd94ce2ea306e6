/*
 * A world of the stand-in server: its blocks (a map from position to block data, air where
 * nothing is set) and the entities spawned in it besides the players. Tests set blocks, let a
 * block start to fall, strike lightning and throw tridents through the public methods here.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public final class StandInWorld implements World {
    private static final Data AIR = data(Material.AIR);

    private final StandInServer server;
    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Data> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    StandInWorld(StandInServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    /** Where players appear. */
    Location spawn() { return new Location(this, 0.5, 64, 0.5); }
    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return environment; }
    @Override public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    @Override public Block getBlockAt(int x, int y, int z) { return new Spot(this, x, y, z); }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Only each entity's own position is tested against the half-sizes on each axis, unlike
     * Bukkit, which compares against the entities' bounding boxes, so an entity whose centre lies
     * just outside the box is not found here.
     */
    @Override
    public Collection<Entity> getNearbyEntities(Location c, double x, double y, double z) {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        all.removeIf(e -> {
            Location at = e.getLocation();
            return Math.abs(at.getX() - c.getX()) > x || Math.abs(at.getY() - c.getY()) > y
                    || Math.abs(at.getZ() - c.getZ()) > z;
        });
        return all;
    }

    /**
     * This stub only prints the effect and returns a bolt that is never added to the world's
     * entities, so getNearbyEntities cannot find it, whereas Bukkit spawns an effect-only
     * lightning entity in the world.
     */
    @Override
    public LightningStrike strikeLightningEffect(Location at) {
        server.print("[" + name + "] lightning effect at " + at.getX() + " " + at.getY() + " " + at.getZ());
        return new Bolt(at);
    }

    /**
     * Only prints the drop; no item entity appears in the world, unlike Bukkit, which spawns the
     * dropped item there.
     */
    @Override
    public void dropItemNaturally(Location at, ItemStack item) {
        server.print("[" + name + "] dropped " + item.getAmount() + " " + item.getType() + " at "
                + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    // --- for tests

    public void set(int x, int y, int z, Material material) { put(x, y, z, data(material)); }

    /** Sets a block with its state, for example "respawn_anchor[charges=2]". */
    public void set(int x, int y, int z, String blockData) {
        String text = blockData.trim().toLowerCase(Locale.ROOT);
        int state = text.indexOf('[');
        Material m = Material.matchMaterial(state < 0 ? text : text.substring(0, state));
        if (m == null) {
            throw new IllegalArgumentException("No such material in " + blockData);
        }
        put(x, y, z, new Data(m, text.startsWith("minecraft:") ? text : "minecraft:" + text));
    }

    /** The block there starts to fall: a falling block appears and its spot turns to air, unless a
     * listener cancels the change. */
    public FallingBlock fall(int x, int y, int z) {
        Block spot = getBlockAt(x, y, z);
        Falling f = new Falling(new Location(this, x + 0.5, y, z + 0.5), (Data) spot.getBlockData());
        EntityChangeBlockEvent e = new EntityChangeBlockEvent(f, spot, AIR);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) {
            put(x, y, z, AIR);
            entities.add(f);
        }
        return f;
    }

    /** A real bolt (not just its effect): the strike event is called first, and it stays here. */
    public LightningStrike strikeLightning(Location at) {
        Bolt b = new Bolt(at);
        LightningStrikeEvent e = new LightningStrikeEvent(this, b);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) {
            server.print("[" + name + "] lightning at " + at.getX() + " " + at.getY() + " " + at.getZ());
            entities.add(b);
        }
        return b;
    }

    public Trident spawnTrident(Location at, Player shooter) {
        Thrown t = new Thrown(at, shooter);
        entities.add(t);
        return t;
    }

    private void put(int x, int y, int z, Data d) {
        if (d.material == Material.AIR) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), d);
        }
    }

    private static Data data(Material m) {
        return new Data(m, "minecraft:" + m.name().toLowerCase(Locale.ROOT));
    }

    private record Data(Material material, String text) implements BlockData {
        @Override public Material getMaterial() { return material; }
        @Override public String getAsString() { return text; }
    }

    private record Spot(StandInWorld world, int x, int y, int z) implements Block {
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Material getType() { return getBlockData().getMaterial(); }
        @Override public BlockData getBlockData() { return world.blocks.getOrDefault(List.of(x, y, z), AIR); }
        @Override public Block getRelative(int dx, int dy, int dz) { return new Spot(world, x + dx, y + dy, z + dz); }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
    }

    /** What every spawned entity has: an id and a spot; they never fall or get hurt. */
    private abstract static class Thing implements Entity {
        private final UUID id = UUID.randomUUID();
        private final Location at;

        Thing(Location at) {
            this.at = at.clone();
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public World getWorld() { return at.getWorld(); }
        @Override public Location getLocation() { return at.clone(); }
        @Override public float getFallDistance() { return 0; }
        @Override public EntityDamageEvent getLastDamageCause() { return null; }
    }

    private static final class Falling extends Thing implements FallingBlock {
        private final Data data;

        Falling(Location at, Data data) {
            super(at);
            this.data = data;
        }

        @Override public BlockData getBlockData() { return data; }
    }

    private static final class Bolt extends Thing implements LightningStrike {
        Bolt(Location at) { super(at); }
    }

    private static final class Thrown extends Thing implements Trident {
        private final ProjectileSource shooter;

        Thrown(Location at, ProjectileSource shooter) {
            super(at);
            this.shooter = shooter;
        }

        @Override public ProjectileSource getShooter() { return shooter; }
    }
}
