/* Stand-in for the Bukkit API's PlayerDeathEvent: a player died. The drops and experience are
 * taken as the real constructor takes them but not kept, as nothing reads them. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityEvent {
    private final String deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player);
        this.deathMessage = deathMessage;
    }

    @Override public Player getEntity() { return (Player) entity; }

    /** What the server announces. */
    public String getDeathMessage() { return deathMessage; }
}
