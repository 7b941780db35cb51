/*
 * Tracks each trade from request to finish. A request is stored in pendingRequests under its
 * target's UUID until an expiry task, accept or deny removes it. After acceptance, one
 * TradeSession is stored in activeTrades under both players' UUIDs until it is completed or
 * cancelled. A player counts as busy while named in either map, which blocks new requests and
 * acceptance. The class also turns config messages into prefixed, colour-coded text, builds item
 * stacks from the items section, and plays sounds and action-bar hints.
 */
package com.yourname.dirttrades;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public class TradeManager {
    private final DirtTradesPlugin plugin;
    /**
     * Keyed by the target's UUID, so a player holds at most one incoming request at a time.
     */
    private final Map<UUID, TradeRequest> pendingRequests = new HashMap<>();
    /**
     * Each session is stored twice, once per participant, so either player's UUID finds it.
     */
    private final Map<UUID, TradeSession> activeTrades = new HashMap<>();

    public TradeManager(DirtTradesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every expiry task is cancelled before the map is cleared so none fires later; one that did
     * fire would find no entry and do nothing.
     */
    public void reload() {
        for (TradeRequest request : new ArrayList<>(pendingRequests.values())) {
            if (request.expireTask != null) {
                request.expireTask.cancel();
            }
        }

        pendingRequests.clear();

        // Copying into a HashSet deduplicates sessions stored under two keys. It also avoids
        // changing activeTrades while iterating, because cancelTrade removes entries through
        // removeSession.
        for (TradeSession session : new HashSet<>(activeTrades.values())) {
            cancelTrade(session, null, true);
        }

        activeTrades.clear();
    }

    public void shutdown() {
        reload();
    }

    /**
     * Checks run in this order: self-trade (if enabled), target permission, creative mode (if
     * enabled), an existing request between the pair in either direction, then whether either
     * player is busy. The first failing check messages the sender and stops.
     */
    public void sendTradeRequest(Player sender, Player target) {
        FileConfiguration config = plugin.getConfig();

        if (config.getBoolean("settings.prevent-self-trade", true) && sender.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(msg("cannot-trade-self"));
            return;
        }

        if (!target.hasPermission("dirttrades.use") && !target.hasPermission("dirttrades.admin")) {
            sender.sendMessage(msg("target-no-permission"));
            return;
        }

        if (config.getBoolean("settings.block-creative-mode-trading", true)) {
            if (sender.getGameMode() == GameMode.CREATIVE || target.getGameMode() == GameMode.CREATIVE) {
                sender.sendMessage(msg("creative-blocked"));
                return;
            }
        }

        if (hasPendingRequestBetween(sender.getUniqueId(), target.getUniqueId())) {
            sender.sendMessage(msg("already-in-trade"));
            return;
        }

        if (isBusy(sender.getUniqueId()) || isBusy(target.getUniqueId())) {
            sender.sendMessage(msg("already-in-trade"));
            return;
        }

        TradeRequest oldRequest = pendingRequests.remove(target.getUniqueId());

        if (oldRequest != null && oldRequest.expireTask != null) {
            oldRequest.expireTask.cancel();
        }

        // Delay is in server ticks at 20 per second, so the default 30 seconds becomes 600 ticks.
        int expireSeconds = config.getInt("settings.request-expire-seconds", 30);

        TradeRequest request = new TradeRequest(sender.getUniqueId(), target.getUniqueId());
        request.expireTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The sender check keeps this task from removing a newer request that replaced this
            // one under the same target key.
            TradeRequest current = pendingRequests.get(target.getUniqueId());

            if (current != null && current.sender.equals(sender.getUniqueId())) {
                pendingRequests.remove(target.getUniqueId());

                Player expiredSender = Bukkit.getPlayer(sender.getUniqueId());
                Player expiredTarget = Bukkit.getPlayer(target.getUniqueId());

                if (expiredSender != null && expiredSender.isOnline()) {
                    expiredSender.sendMessage(msg("request-expired-sender").replace("%target%", target.getName()));
                }

                if (expiredTarget != null && expiredTarget.isOnline()) {
                    expiredTarget.sendMessage(msg("request-expired-target").replace("%sender%", sender.getName()));
                }
            }
        }, expireSeconds * 20L);

        // Stored only once the task exists, so accept, deny and reload can always cancel its
        // expiry through the request.
        pendingRequests.put(target.getUniqueId(), request);

        sender.sendMessage(msg("request-sent").replace("%target%", target.getName()));
        target.sendMessage(msg("request-received").replace("%sender%", sender.getName()));
        target.sendMessage(msg("request-received-hover"));

        playSound(sender, Sound.UI_BUTTON_CLICK);
        playSound(target, Sound.UI_BUTTON_CLICK);
    }

    /**
     * The request is removed before the busy check; otherwise it would still count as pending and
     * isBusy would reject the very players it names. If a later check fails, no request is left
     * behind, so the sender must ask again.
     */
    public void acceptRequest(Player target) {
        TradeRequest request = pendingRequests.remove(target.getUniqueId());

        if (request == null) {
            target.sendMessage(msg("no-pending-request"));
            return;
        }

        if (request.expireTask != null) {
            request.expireTask.cancel();
        }

        Player sender = Bukkit.getPlayer(request.sender);

        if (sender == null || !sender.isOnline()) {
            target.sendMessage(msg("player-not-found"));
            return;
        }

        // Creative mode is checked again because either player may have switched modes since the
        // request was sent.
        if (plugin.getConfig().getBoolean("settings.block-creative-mode-trading", true)) {
            if (sender.getGameMode() == GameMode.CREATIVE || target.getGameMode() == GameMode.CREATIVE) {
                target.sendMessage(msg("creative-blocked"));
                return;
            }
        }

        if (isBusy(sender.getUniqueId()) || isBusy(target.getUniqueId())) {
            target.sendMessage(msg("already-in-trade"));
            return;
        }

        target.sendMessage(msg("request-accepted").replace("%sender%", sender.getName()));
        sender.sendMessage(msg("trade-started").replace("%player%", target.getName()));
        target.sendMessage(msg("trade-started").replace("%player%", sender.getName()));

        startTrade(sender, target);
    }

    public void denyRequest(Player target) {
        TradeRequest request = pendingRequests.remove(target.getUniqueId());

        if (request == null) {
            target.sendMessage(msg("no-pending-request"));
            return;
        }

        if (request.expireTask != null) {
            request.expireTask.cancel();
        }

        Player sender = Bukkit.getPlayer(request.sender);

        // Bukkit.getPlayer gives null for an offline sender, so the name falls back to "Unknown".
        target.sendMessage(msg("request-denied").replace("%sender%", sender != null ? sender.getName() : "Unknown"));

        if (sender != null && sender.isOnline()) {
            sender.sendMessage(msg("request-denied-sender").replace("%target%", target.getName()));
        }
    }

    /**
     * Both UUIDs map to the same session before it opens, so busy checks and getSession see it at
     * once.
     */
    public void startTrade(Player player1, Player player2) {
        TradeSession session = new TradeSession(plugin, this, player1.getUniqueId(), player2.getUniqueId());

        activeTrades.put(player1.getUniqueId(), session);
        activeTrades.put(player2.getUniqueId(), session);

        session.open();
    }

    /**
     * A player is busy while in an open trade or named as sender or target in any pending request.
     */
    public boolean isBusy(UUID player) {
        if (activeTrades.containsKey(player)) {
            return true;
        }

        for (TradeRequest request : pendingRequests.values()) {
            if (request.sender.equals(player) || request.target.equals(player)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Direction does not matter: a request from A to B and one from B to A both count.
     */
    private boolean hasPendingRequestBetween(UUID first, UUID second) {
        for (TradeRequest request : pendingRequests.values()) {
            if ((request.sender.equals(first) && request.target.equals(second))
                    || (request.sender.equals(second) && request.target.equals(first))) {
                return true;
            }
        }

        return false;
    }

    public TradeSession getSession(Player player) {
        return activeTrades.get(player.getUniqueId());
    }

    public void removeSession(TradeSession session) {
        activeTrades.remove(session.getPlayer1());
        activeTrades.remove(session.getPlayer2());
    }

    /**
     * Items are returned first, then the session is removed under both keys, so any getSession
     * lookup during the inventory closes below finds nothing. cancelledBy decides who reads
     * trade-cancelled and who reads trade-cancelled-other; null sends the other-message to both.
     * silent skips all messages.
     */
    public void cancelTrade(TradeSession session, UUID cancelledBy, boolean silent) {
        session.returnItemsToOwners();

        removeSession(session);

        Player player1 = Bukkit.getPlayer(session.getPlayer1());
        Player player2 = Bukkit.getPlayer(session.getPlayer2());

        clearActionBar(player1);
        clearActionBar(player2);

        // Closes the view only if it still shows this session's inventory, leaving any other open
        // inventory alone.
        if (player1 != null && player1.isOnline() && player1.getOpenInventory().getTopInventory().equals(session.getInventory())) {
            player1.closeInventory();
        }

        if (player2 != null && player2.isOnline() && player2.getOpenInventory().getTopInventory().equals(session.getInventory())) {
            player2.closeInventory();
        }

        if (!silent) {
            if (player1 != null && player1.isOnline()) {
                if (cancelledBy != null && cancelledBy.equals(player1.getUniqueId())) {
                    player1.sendMessage(msg("trade-cancelled"));
                } else {
                    player1.sendMessage(msg("trade-cancelled-other"));
                }
            }

            if (player2 != null && player2.isOnline()) {
                if (cancelledBy != null && cancelledBy.equals(player2.getUniqueId())) {
                    player2.sendMessage(msg("trade-cancelled"));
                } else {
                    player2.sendMessage(msg("trade-cancelled-other"));
                }
            }
        }
    }

    /**
     * If either player is offline the trade is cancelled silently, which returns items instead of
     * swapping them. Otherwise each player receives what the other collected, then the session is
     * removed and both views closed.
     */
    public void completeTrade(TradeSession session) {
        Player player1 = Bukkit.getPlayer(session.getPlayer1());
        Player player2 = Bukkit.getPlayer(session.getPlayer2());

        if (player1 == null || player2 == null) {
            cancelTrade(session, null, true);
            return;
        }

        List<ItemStack> player1Items = session.collectPlayer1Items();
        List<ItemStack> player2Items = session.collectPlayer2Items();

        // Crossed: player1 receives player2's items and player2 receives player1's.
        giveItems(player1, player2Items);
        giveItems(player2, player1Items);

        removeSession(session);

        clearActionBar(player1);
        clearActionBar(player2);

        if (player1.getOpenInventory().getTopInventory().equals(session.getInventory())) {
            player1.closeInventory();
        }

        if (player2.getOpenInventory().getTopInventory().equals(session.getInventory())) {
            player2.closeInventory();
        }

        player1.sendMessage(msg("trade-completed"));
        player2.sendMessage(msg("trade-completed"));

        playSound(player1, Sound.ENTITY_PLAYER_LEVELUP);
        playSound(player2, Sound.ENTITY_PLAYER_LEVELUP);
    }

    /**
     * Null and air entries are skipped. addItem returns the stacks that did not fit; with dropping
     * enabled, each is dropped at the player's location. Only one inventory-full message is sent,
     * after the loop, however many stacks dropped.
     */
    private void giveItems(Player player, List<ItemStack> items) {
        boolean dropped = false;

        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item);

            if (!leftovers.isEmpty()) {
                for (ItemStack leftover : leftovers.values()) {
                    if (plugin.getConfig().getBoolean("settings.drop-items-if-inventory-full", true)) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                        dropped = true;
                    }
                }
            }
        }

        if (dropped) {
            player.sendMessage(msg("inventory-full-drop"));
        }
    }

    /**
     * Hints show only when exactly one side has accepted: the player who accepted sees
     * waiting-self, the other sees waiting-other. Both or neither accepted clears both bars.
     * Disabled action bars or an offline player leave the bars unchanged.
     */
    public void sendWaitingActionBars(TradeSession session, boolean p1Accepted, boolean p2Accepted) {
        if (!plugin.getConfig().getBoolean("settings.actionbar-enabled", true)) {
            return;
        }

        Player player1 = Bukkit.getPlayer(session.getPlayer1());
        Player player2 = Bukkit.getPlayer(session.getPlayer2());

        if (player1 == null || player2 == null) {
            return;
        }

        if (p1Accepted && !p2Accepted) {
            sendActionBar(player1, rawMessage("actionbar-waiting-self"));
            sendActionBar(player2, rawMessage("actionbar-waiting-other"));
            return;
        }

        if (!p1Accepted && p2Accepted) {
            sendActionBar(player2, rawMessage("actionbar-waiting-self"));
            sendActionBar(player1, rawMessage("actionbar-waiting-other"));
            return;
        }

        clearActionBar(player1);
        clearActionBar(player2);
    }

    public void clearActionBar(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }

        // Clearing sends the configured actionbar-cleared text, which is an empty bar by default.
        player.sendActionBar(Component.text(color(plugin.getConfig().getString("messages.actionbar-cleared", ""))));
    }

    public void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline()) {
            return;
        }

        player.sendActionBar(Component.text(color(message)));
    }

    /**
     * Returns the text with no prefix and no colour, defaulting to empty; sendActionBar colours it
     * later.
     */
    public String rawMessage(String path) {
        return plugin.getConfig().getString("messages." + path, "");
    }

    /**
     * Every chat message is the prefix plus the body, both coloured. A missing key shows its path:
     * msg("usage") with no entry yields the prefix followed by a red "Missing message: usage".
     */
    public String msg(String path) {
        String prefix = color(plugin.getConfig().getString("messages.prefix", "&6[DirtTrades] &r"));
        String message = color(plugin.getConfig().getString("messages." + path, "&cMissing message: " + path));

        return prefix + message;
    }

    /**
     * Replaces every ampersand with a section sign, so "&6Gold" becomes "§6Gold", even where no
     * colour code follows; null becomes "".
     */
    public String color(String input) {
        return input == null ? "" : input.replace("&", "§");
    }

    /**
     * Falls back to a barrier item when the section is missing or the material name matches
     * nothing. The display name defaults to the path, lore is set only when listed, and attribute
     * lines are hidden.
     */
    public ItemStack createConfiguredItem(String path) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("items." + path);

        if (section == null) {
            return new ItemStack(Material.BARRIER);
        }

        Material material = Material.matchMaterial(section.getString("material", "BARRIER"));

        if (material == null) {
            material = Material.BARRIER;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(Component.text(color(section.getString("name", path))));

            List<String> loreLines = section.getStringList("lore");

            if (!loreLines.isEmpty()) {
                List<Component> lore = new ArrayList<>();

                for (String line : loreLines) {
                    lore.add(Component.text(color(line)));
                }

                meta.lore(lore);
            }

            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Plays at full volume and normal pitch, gated by sound-enabled.
     */
    public void playSound(Player player, Sound sound) {
        if (plugin.getConfig().getBoolean("settings.sound-enabled", true)) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    /**
     * Holds only UUIDs; callers resolve live players with Bukkit.getPlayer when acting on a
     * request. expireTask is set just after construction, and each use guards against null.
     */
    private static class TradeRequest {
        private final UUID sender;
        private final UUID target;
        private BukkitTask expireTask;

        private TradeRequest(UUID sender, UUID target) {
            this.sender = sender;
            this.target = target;
        }
    }
}
