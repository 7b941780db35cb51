/*
 * Drives the DirtTrades plugin end to end through commands, window clicks, drags, ticks, moves and
 * quits, then checks chat lines, action bars, window slots, inventories and dropped items. Each
 * test starts with a fresh plugins folder and server with alice and bob online. trade() opens one
 * trade window for both, offer() and press() act in it, and told() and count() read back the
 * results. Button presses need a server tick because the listener runs them on the next tick, and
 * config edits are applied with /trade reload.
 */
package com.yourname.dirttrades;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.kyori.adventure.text.TextComponent;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;
import standin.Slots;
import standin.StandInPlayer;

/** Loads DirtTrades from its plugin.yml into the server stand-in and plays it as alice and bob. */
class DirtTradesTest {
    /**
     * A new folder for each test, so the plugin writes its default config.yml every time and one
     * test's config edits never reach another.
     */
    @TempDir
    File plugins;
    Server server;
    StandInPlayer alice;
    StandInPlayer bob;

    @BeforeEach
    void start() throws Exception {
        server = new Server(plugins);
        // The plugin is read from the build output, so it has to be compiled before these tests
        // run.
        server.load(Path.of("target/classes"));
        alice = server.join("alice");
        bob = server.join("bob");
    }

    static void told(StandInPlayer player, String message) {
        // Checks only the newest chat line, which carries the [DirtTrades] prefix.
        assertEquals("[DirtTrades] " + message, player.messages.get(player.messages.size() - 1));
    }

    /**
     * Leaves alice and bob in one trade and returns alice's top inventory, which
     * acceptOpensOneWindowForBoth shows is the same window bob sees.
     */
    Inventory trade() {
        alice.performCommand("/trade bob");
        bob.performCommand("trade accept");
        return alice.getOpenInventory().getTopInventory();
    }

    /**
     * Treats a titled top inventory as the trade window, since the tests open no other titled
     * window.
     */
    static boolean inTrade(StandInPlayer player) {
        return ((Slots) player.getOpenInventory().getTopInventory()).getTitle() != null;
    }

    /** Picks up the stack put in the player's first slot (raw slot 54) and clicks rawSlot with it. */
    static void offer(StandInPlayer player, Material type, int amount, int rawSlot) {
        player.getInventory().setItem(0, new ItemStack(type, amount));
        player.click(54, false);
        player.click(rawSlot, false);
    }

    /**
     * The listener runs button clicks on the next tick through the scheduler, so without tick(1)
     * the press would have no effect yet.
     */
    void press(StandInPlayer player, int slot) {
        player.click(slot, false);
        server.tick(1);
    }

    static int count(StandInPlayer player, Material type) {
        // Sums all 36 storage slots, so a type split over several stacks counts as one total.
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            total += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return total;
    }

    /**
     * A plain text replace on the written file: from must match exactly, and the tests apply the
     * change with /trade reload.
     */
    void setInConfig(String from, String to) throws Exception {
        Path config = plugins.toPath().resolve("DirtTrades/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    @Test
    void enablingWritesConfigAndDisablingHandsOffersBack() {
        assertTrue(new File(plugins, "DirtTrades/config.yml").isFile());
        alice.performCommand("trade");
        told(alice, "Usage: /trade <player|accept|deny|reload>");
        trade();
        offer(alice, DIAMOND, 3, 0);
        // The 3 diamonds are still in the open window when the server disables, so the count of 3
        // proves disabling hands them back to alice.
        server.disable();
        assertEquals(3, count(alice, DIAMOND));
    }

    @Test
    void requestIsSentAndExpires() {
        alice.performCommand("trade bob");
        told(alice, "Trade request sent to bob.");
        assertEquals("[DirtTrades] alice wants to trade with you.", bob.messages.get(0));
        // 599 ticks is one short of 30 seconds at 20 ticks a second, so bob's last line is still
        // the request hint; the tick at 600 brings the expiry messages to both.
        server.tick(30 * 20 - 1);
        told(bob, "Type /trade accept or /trade deny.");
        server.tick(1);
        told(alice, "Your trade request to bob expired.");
        told(bob, "The trade request from alice expired.");
        // The expired request is gone, so accepting afterwards finds none.
        bob.performCommand("trade accept");
        told(bob, "You have no pending trade request.");
    }

    @Test
    void requestRefusals() {
        alice.performCommand("trade alice");
        told(alice, "You can't trade with yourself.");
        alice.performCommand("trade nobody");
        told(alice, "That player is not online.");
        // Without dirttrades.use bob is refused both as target and as sender.
        bob.setPermission("dirttrades.use", false);
        alice.performCommand("trade bob");
        told(alice, "That player can't trade.");
        bob.performCommand("trade alice");
        told(bob, "You don't have permission to do that.");
        // dirttrades.use stays false for bob from here on, so his later commands get through on
        // dirttrades.admin.
        bob.setPermission("dirttrades.admin", true);
        bob.setGameMode(GameMode.CREATIVE);
        alice.performCommand("trade bob");
        told(alice, "No trading in creative mode.");

        bob.setGameMode(GameMode.SURVIVAL);
        alice.performCommand("trade bob");
        // A pending request already counts as trading, so bob's counter-request is refused; after
        // bob accepts, carol is refused because alice is in an open trade.
        bob.performCommand("trade alice");
        told(bob, "One of you is already trading.");
        bob.performCommand("trade accept");
        StandInPlayer carol = server.join("carol");
        carol.performCommand("trade alice");
        told(carol, "One of you is already trading.");
    }

    @Test
    void acceptOpensOneWindowForBoth() {
        Inventory window = trade();
        // Bob's second-to-last line is the accept confirmation, followed by the trading line for
        // both.
        assertEquals("[DirtTrades] You accepted the trade request from alice.", bob.messages.get(bob.messages.size() - 2));
        told(bob, "Trading with alice.");
        told(alice, "Trading with bob.");
        assertEquals(window, bob.getOpenInventory().getTopInventory());
        assertEquals("§8Trade: alice §7<-> §fbob", ((TextComponent) ((Slots) window).getTitle()).content());
        // The middle column, slot 4 + 9n for rows 0 to 5, holds the buttons: lime at 22 accepts
        // and red at 31 declines, as the other tests press them, with gray panes around them.
        assertEquals(List.of(GRAY_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
                RED_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE),
                Stream.of(4, 13, 22, 31, 40, 49).map(slot -> window.getItem(slot).getType()).toList());
    }

    @Test
    void denyTellsBothSides() {
        bob.performCommand("trade deny");
        told(bob, "You have no pending trade request.");
        alice.performCommand("trade bob");
        bob.performCommand("trade deny");
        told(bob, "You denied the trade request from alice.");
        told(alice, "bob denied your trade request.");
    }

    @Test
    void offersGoOnlyIntoOwnSlots() {
        Inventory window = trade();
        // Slot 5 is on bob's side, so the click is cancelled and alice's 4 dirt stay on her
        // cursor.
        offer(alice, DIRT, 4, 5);
        // A click on a gray pane in the button column is cancelled and leaves the pane in place.
        alice.click(4, false);
        assertNull(window.getItem(5));
        assertEquals(GRAY_STAINED_GLASS_PANE, window.getItem(4).getType());
        // One slot outside alice's side cancels the whole drag, so slot 1 stays empty too.
        alice.drag(List.of(1, 5));
        assertNull(window.getItem(1));
        // Bob accepts first so the next, allowed drag can show that it resets accepts: slot 22
        // goes from green back to lime.
        press(bob, 22);
        // The 4 dirt on the cursor are spread over slots 1 and 2, 2 in each.
        alice.drag(List.of(1, 2));
        assertEquals(2, window.getItem(2).getAmount());
        assertEquals(LIME_STAINED_GLASS_PANE, window.getItem(22).getType());
        offer(bob, DIRT, 7, 8);
        // Alice takes back her 2 dirt from slot 1 so the double-click has a like stack to gather
        // with; because it is cancelled, bob's 7 dirt stay in slot 8.
        alice.click(1, false);
        alice.doubleClick(1);
        assertEquals(7, window.getItem(8).getAmount());
        alice.getInventory().setItem(1, new ItemStack(DIAMOND));
        // A shift-click in alice's own inventory is cancelled, so the diamond is not moved into
        // the trade window.
        alice.click(55, true);
        assertEquals(DIAMOND, alice.getInventory().getItem(1).getType());
    }

    @Test
    void bothAcceptsExchangeOffersAndAChangeResetsAccepts() {
        Inventory window = trade();
        // One accept turns slot 22 green and tells the other side in its action bar.
        press(bob, 22);
        assertEquals(GREEN_STAINED_GLASS_PANE, window.getItem(22).getType());
        assertEquals("The other player accepted.", alice.actionBars.get(alice.actionBars.size() - 1));
        // A change to alice's offer clears bob's accept, so slot 22 is lime again.
        offer(alice, DIRT, 64, 0);
        assertEquals(LIME_STAINED_GLASS_PANE, window.getItem(22).getType());
        offer(alice, DIAMOND, 3, 1);
        offer(bob, COBBLESTONE, 10, 5);
        // ENDER_PEARL stacks to 16, so each of bob's 36 slots is full and alice's dirt and
        // diamonds cannot fit.
        for (int slot = 0; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(ENDER_PEARL, 16));
        }
        press(alice, 22);
        assertEquals("Accepted. Waiting for the other player...", alice.actionBars.get(alice.actionBars.size() - 1));
        // The second accept completes the trade: alice gets bob's 10 cobblestone, and alice's
        // offer drops at bob's feet in slot order, dirt then diamonds, with the full-inventory
        // note just before the completion line.
        press(bob, 22);
        assertEquals(10, count(alice, COBBLESTONE));
        assertEquals(List.of(DIRT, DIAMOND), server.drops.stream().map(ItemStack::getType).toList());
        told(alice, "Trade completed.");
        told(bob, "Trade completed.");
        assertEquals("[DirtTrades] Inventory full: items dropped at your feet.",
                bob.messages.get(bob.messages.size() - 2));
        assertFalse(inTrade(bob));
    }

    /**
     * Opens a trade with offers on both sides, runs cancel, then checks that both offers came back
     * and both windows closed; by is the player who gets the own-cancel line, or null when both
     * get the other-side line.
     */
    void cancelled(Runnable cancel, StandInPlayer by) {
        trade();
        offer(alice, DIAMOND, 3, 0);
        offer(bob, DIRT, 9, 5);
        cancel.run();
        assertEquals(List.of(3, 9), List.of(count(alice, DIAMOND), count(bob, DIRT)));
        told(alice, by == alice ? "You cancelled the trade." : "The trade was cancelled.");
        told(bob, "The trade was cancelled.");
        assertFalse(inTrade(alice) || inTrade(bob));
    }

    @Test
    void declineClosingQuittingAndWalkingAwayHandItemsBack() throws Exception {
        // Alice presses the red decline button at slot 31.
        cancelled(() -> press(alice, 31), alice);
        cancelled(alice::closeInventory, alice);
        // Turns the distance check on and reloads before the walking case.
        setInConfig("out-of-range: false", "out-of-range: true");
        server.dispatch(server.console, "trade reload");
        cancelled(() -> {
            // The first move keeps the trade; the second, 0.1 further along x, passes the limit
            // and cancels with no initiator.
            alice.move(10, 64, 0);
            assertTrue(inTrade(bob));
            alice.move(10.1, 64, 0);
        }, null);
        // Quitting counts as alice's own cancel.
        cancelled(() -> server.quit(alice), alice);
    }

    @Test
    void reloadReadsConfigAndEndsTrades() throws Exception {
        // Changed before the trade so that the reload shows the new message text.
        setInConfig("Config reloaded.", "Reloaded!");
        trade();
        offer(alice, DIAMOND, 3, 0);
        // Alice lacks dirttrades.reload at first and is refused.
        alice.performCommand("trade reload");
        told(alice, "You don't have permission to do that.");
        alice.setPermission("dirttrades.reload", true);
        // The reload also ends the open trade, returning alice's 3 diamonds and closing bob's
        // window.
        alice.performCommand("trade reload");
        told(alice, "Reloaded!");
        assertEquals(3, count(alice, DIAMOND));
        assertFalse(inTrade(bob));
        // dirttrades.admin alone is enough to reload.
        bob.setPermission("dirttrades.admin", true);
        bob.performCommand("trade reload");
        told(bob, "Reloaded!");
        // The console may reload but not start a trade, and these two lines are all it receives.
        server.dispatch(server.console, "trade reload");
        server.dispatch(server.console, "trade bob");
        assertEquals(List.of("[DirtTrades] Reloaded!", "[DirtTrades] Only players can do that."), server.consoleMessages);
    }

    @Test
    void tabCompletesSubcommandsAndNames() {
        // With no extra permissions alice gets the subcommands and the online names, alice
        // included and reload left out, in alphabetical order.
        assertEquals(List.of("accept", "alice", "bob", "deny"), server.complete(alice, "trade "));
        server.join("Bert");
        // The prefix is matched ignoring case, and each name keeps its own case.
        assertEquals(List.of("Bert", "bob"), server.complete(alice, "trade B"));
        // As operator alice is also offered reload.
        alice.setOp(true);
        assertEquals(List.of("reload"), server.complete(alice, "trade re"));
        // Nothing is offered for a second argument.
        assertEquals(List.of(), server.complete(alice, "trade bob "));
    }
}
