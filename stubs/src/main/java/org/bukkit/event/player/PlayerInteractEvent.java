/*
 * Stand-in for the Bukkit API's PlayerInteractEvent: a player clicks, maybe on a block. Using the
 * clicked block is allowed unless a listener denies it; cancelling denies it. Simplified: the
 * clicked face is left out, and the item in hand is taken but not kept.
 */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private Result useBlock = Result.ALLOW;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked) {
        super(player);
        this.action = action;
        this.clicked = clicked;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result use) { useBlock = use; }
    @Override public boolean isCancelled() { return useBlock == Result.DENY; }
    @Override public void setCancelled(boolean cancel) { useBlock = cancel ? Result.DENY : Result.ALLOW; }
}
