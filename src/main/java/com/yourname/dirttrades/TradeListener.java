package com.yourname.dirttrades;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands Paper's events to the player's trade session: each side may only touch its own offer slots and
 * the buttons, and closing the window, quitting or walking out of range cancels the trade.
 */
public class TradeListener implements Listener {
    private final DirtTradesPlugin plugin;
    private final TradeManager tradeManager;

    public TradeListener(DirtTradesPlugin plugin, TradeManager tradeManager) {
        this.plugin = plugin;
        this.tradeManager = tradeManager;
    }

    /**
     * Only the trader's own window is guarded; clicks in any other window pass through untouched.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        TradeSession session = tradeManager.getSession(player);

        if (session == null || !event.getInventory().equals(session.getInventory())) {
            return;
        }

        // A double-click gathers like stacks from the whole window, the other side's offer too.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
            return;
        }

        int slot = event.getRawSlot();

        // Past the window is the player's own inventory, where a shift-click would move the stack into a
        // trade slot the player did not pick.
        if (slot >= session.getInventory().getSize()) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
            }
            return;
        }

        if (session.isAnyButtonSlot(slot)) {
            event.setCancelled(true);
            // The buttons can close both windows, which Paper allows only from the next tick. A second click
            // in the same tick then finds the session gone.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (tradeManager.getSession(player) == session) {
                    session.handleButtonClick(player, slot);
                }
            });
            return;
        }

        // Changing one's own offer clears both accepts, so nobody stays accepted on an offer that
        // changed afterwards.
        if (session.isOfferSlot(player, slot)) {
            session.resetAccepts();
            return;
        }

        // Every other window slot, the other side's offer included, stays locked.
        event.setCancelled(true);
    }

    /**
     * A drag is all or nothing: one window slot outside the player's offer cancels the whole drag.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        TradeSession session = tradeManager.getSession(player);

        if (session == null || !event.getInventory().equals(session.getInventory())) {
            return;
        }

        boolean intoWindow = false;

        for (int slot : event.getRawSlots()) {
            if (slot < session.getInventory().getSize()) {
                if (!session.isOfferSlot(player, slot)) {
                    event.setCancelled(true);
                    return;
                }
                intoWindow = true;
            }
        }

        // A drag that stays in the player's own inventory leaves the accepts standing.
        if (intoWindow) {
            session.resetAccepts();
        }
    }

    /**
     * Closing the window counts as this player's cancel.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        TradeSession session = tradeManager.getSession(player);

        // While a completed trade closes its windows, isClosing tells those closes apart.
        if (session != null && !session.isClosing() && event.getInventory().equals(session.getInventory())) {
            tradeManager.cancelTrade(session, player.getUniqueId(), false);
        }
    }

    /**
     * Quitting counts as the leaving player's cancel; the other side is told the trade was
     * cancelled.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        TradeSession session = tradeManager.getSession(event.getPlayer());

        if (session != null) {
            tradeManager.cancelTrade(session, event.getPlayer().getUniqueId(), false);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        TradeSession session = tradeManager.getSession(event.getPlayer());

        // No initiator: both players get the other-side message.
        if (session != null && session.shouldCancelForDistance()) {
            tradeManager.cancelTrade(session, null, false);
        }
    }
}
