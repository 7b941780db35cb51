/*
 * Runs one two-player trade in a single inventory that both players have open. Each player puts
 * items in their own configured offer slots and uses the accept and decline buttons. The accept
 * flags drive the button icons, the manager's action bars and tryComplete, which marks the session
 * closing and hands it to the manager once both flags are set. Slot lists and settings are read
 * from the plugin config on every call, never cached. returnItemsToOwners and
 * shouldCancelForDistance give callers the undo path and the range check.
 */
package com.yourname.dirttrades;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TradeSession {
    private final DirtTradesPlugin plugin;
    private final TradeManager manager;
    private final UUID player1;
    private final UUID player2;
    /**
     * One inventory instance is opened for both players, so an item placed by either side is seen
     * by the other at once.
     */
    private final Inventory inventory;

    private boolean player1Accepted = false;
    private boolean player2Accepted = false;
    /**
     * Set only in tryComplete, just before completeTrade, and exposed through isClosing.
     */
    private boolean closing = false;

    public TradeSession(DirtTradesPlugin plugin, TradeManager manager, UUID player1, UUID player2) {
        this.plugin = plugin;
        this.manager = manager;
        this.player1 = player1;
        this.player2 = player2;

        String p1Name = Bukkit.getOfflinePlayer(player1).getName();
        String p2Name = Bukkit.getOfflinePlayer(player2).getName();
        // Placeholders are replaced after colouring; a UUID with no known name falls back to
        // Player1 or Player2.
        String title = manager.color(plugin.getConfig().getString("gui.title", "&8Trade: %player1% &7<-> &f%player2%"))
                .replace("%player1%", p1Name == null ? "Player1" : p1Name)
                .replace("%player2%", p2Name == null ? "Player2" : p2Name);

        // Bukkit chest inventories need a size that is a multiple of 9, so the configured value
        // must keep to that.
        int size = plugin.getConfig().getInt("gui.size", 54);

        inventory = Bukkit.createInventory(null, size, Component.text(title));
        refreshButtons();
    }

    public void open() {
        Player p1 = Bukkit.getPlayer(player1);
        Player p2 = Bukkit.getPlayer(player2);

        // If either player is offline the trade cannot be shown, so it is cancelled with no
        // cancelling player given.
        if (p1 == null || p2 == null) {
            manager.cancelTrade(this, null, true);
            return;
        }

        // Buttons are redrawn before opening so the view reflects the current accept state.
        refreshButtons();
        p1.openInventory(inventory);
        p2.openInventory(inventory);
        manager.clearActionBar(p1);
        manager.clearActionBar(p2);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public UUID getPlayer1() {
        return player1;
    }

    public UUID getPlayer2() {
        return player2;
    }

    public boolean isClosing() {
        return closing;
    }

    public boolean isPlayer1(Player player) {
        return player.getUniqueId().equals(player1);
    }

    public boolean isPlayer2(Player player) {
        return player.getUniqueId().equals(player2);
    }

    /**
     * The click is checked against the list that belongs to the clicking player. If slot 10 is in
     * player1-slots, player1 may use it and player2 may not. A player in neither role gets false.
     */
    public boolean isOfferSlot(Player player, int slot) {
        if (isPlayer1(player)) {
            return plugin.getConfig().getIntegerList("gui.player1-slots").contains(slot);
        }
        if (isPlayer2(player)) {
            return plugin.getConfig().getIntegerList("gui.player2-slots").contains(slot);
        }
        return false;
    }

    public boolean isAnyButtonSlot(int slot) {
        return slot == plugin.getConfig().getInt("gui.accept-slot", 22)
                || slot == plugin.getConfig().getInt("gui.decline-slot", 31);
    }

    public void handleButtonClick(Player player, int slot) {
        int acceptSlot = plugin.getConfig().getInt("gui.accept-slot", 22);
        int declineSlot = plugin.getConfig().getInt("gui.decline-slot", 31);

        // Accepting only sets a flag and never toggles it off, so a second click leaves it true;
        // resetAccepts is the only way to clear it.
        if (slot == acceptSlot) {
            if (isPlayer1(player)) {
                player1Accepted = true;
            } else if (isPlayer2(player)) {
                player2Accepted = true;
            }

            manager.playSound(player, Sound.UI_BUTTON_CLICK);
            refreshButtons();
            manager.sendWaitingActionBars(this, player1Accepted, player2Accepted);
            // Runs last so the button refresh and action bars happen before the trade may
            // complete.
            tryComplete();
            return;
        }

        if (slot == declineSlot) {
            // The decliner's UUID is passed so the manager knows who cancelled.
            manager.cancelTrade(this, player.getUniqueId(), false);
        }
    }

    public void resetAccepts() {
        // Returns early when nothing was accepted, which skips a needless redraw and action bar
        // update.
        if (!player1Accepted && !player2Accepted) {
            return;
        }

        player1Accepted = false;
        player2Accepted = false;
        refreshButtons();
        manager.sendWaitingActionBars(this, player1Accepted, player2Accepted);
    }

    private void tryComplete() {
        if (player1Accepted && player2Accepted) {
            closing = true;
            manager.completeTrade(this);
        }
    }

    public void refreshButtons() {
        for (int slot : plugin.getConfig().getIntegerList("gui.divider-slots")) {
            inventory.setItem(slot, manager.createConfiguredItem("divider"));
        }

        int acceptSlot = plugin.getConfig().getInt("gui.accept-slot", 22);
        int declineSlot = plugin.getConfig().getInt("gui.decline-slot", 31);

        // The accept button switches to the accepted icon as soon as either side accepts, not only
        // when both have.
        if (!player1Accepted && !player2Accepted) {
            inventory.setItem(acceptSlot, manager.createConfiguredItem("accept"));
        } else {
            inventory.setItem(acceptSlot, manager.createConfiguredItem("accepted"));
        }

        inventory.setItem(declineSlot, manager.createConfiguredItem("decline"));
    }

    public void returnItemsToOwners() {
        // Offers are collected as clones first, so the lists stay valid after clearOfferSlots
        // empties the slots.
        List<ItemStack> p1Items = collectPlayer1Items();
        List<ItemStack> p2Items = collectPlayer2Items();

        Player p1 = Bukkit.getPlayer(player1);
        Player p2 = Bukkit.getPlayer(player2);

        if (p1 != null && p1.isOnline()) {
            giveBack(p1, p1Items);
        }
        if (p2 != null && p2.isOnline()) {
            giveBack(p2, p2Items);
        }

        // Slots are emptied whether or not each owner was online to receive the items.
        clearOfferSlots();
    }

    private void giveBack(Player player, List<ItemStack> items) {
        boolean droppedAny = false;

        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            // Items that don't fit are dropped at the player's feet if enabled
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            // addItem returns whatever could not fit, keyed by argument index. An empty map means
            // the whole stack was stored.
            if (!leftover.isEmpty()) {
                for (ItemStack left : leftover.values()) {
                    if (plugin.getConfig().getBoolean("settings.drop-items-if-inventory-full", true)) {
                        player.getWorld().dropItemNaturally(player.getLocation(), left);
                        droppedAny = true;
                    }
                }
            }
        }

        // The notice is sent at most once per call, and only when something was actually dropped.
        if (droppedAny) {
            player.sendMessage(manager.msg("inventory-full-drop"));
        }
    }

    public List<ItemStack> collectPlayer1Items() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : plugin.getConfig().getIntegerList("gui.player1-slots")) {
            ItemStack item = inventory.getItem(slot);
            // Empty and air slots are skipped, so an untouched offer area gives an empty list.
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
            }
        }
        return items;
    }

    public List<ItemStack> collectPlayer2Items() {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : plugin.getConfig().getIntegerList("gui.player2-slots")) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                items.add(item.clone());
            }
        }
        return items;
    }

    public void clearOfferSlots() {
        for (int slot : plugin.getConfig().getIntegerList("gui.player1-slots")) {
            // Slots are overwritten with air stacks, which Bukkit treats as an empty slot.
            inventory.setItem(slot, new ItemStack(Material.AIR));
        }
        for (int slot : plugin.getConfig().getIntegerList("gui.player2-slots")) {
            inventory.setItem(slot, new ItemStack(Material.AIR));
        }
    }

    public boolean shouldCancelForDistance() {
        // Off by default, in which case distance never cancels a trade.
        if (!plugin.getConfig().getBoolean("settings.close-on-move-out-of-range", false)) {
            return false;
        }

        Player p1 = Bukkit.getPlayer(player1);
        Player p2 = Bukkit.getPlayer(player2);
        if (p1 == null || p2 == null) {
            return true;
        }

        // Locations in different worlds cannot be measured against each other, so a world change
        // counts as out of range.
        if (!p1.getWorld().equals(p2.getWorld())) {
            return true;
        }

        Location l1 = p1.getLocation();
        Location l2 = p2.getLocation();
        double max = plugin.getConfig().getDouble("settings.max-trade-distance", 10.0);
        // Squared values are compared to avoid a square root. With max 10 the limit is 100;
        // players 8 blocks apart on x and 7 on z give 64 + 49 = 113, which cancels.
        return l1.distanceSquared(l2) > (max * max);
    }
}
