/* Stand-in for the Bukkit API's LightningStrikeEvent: lightning strikes in a world. The event
 * carries no cause, which is why the plug-in looks for tridents nearby. The world is
 * taken as the real constructor takes it but not kept. */
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class LightningStrikeEvent extends Event implements Cancellable {
    private final LightningStrike bolt;
    private boolean cancelled;

    public LightningStrikeEvent(World world, LightningStrike bolt) { this.bolt = bolt; }
    public LightningStrike getLightning() { return bolt; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
