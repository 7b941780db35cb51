/*
 * Handles the /trade command and its tab completion, turning arguments into calls on the shared
 * TradeManager. Console senders may only run reload. Players need use or admin permission; the
 * first argument then picks accept, deny or reload, and anything else is taken as a target player
 * name for a new trade request. Every branch returns true, so the server never prints the
 * command's usage line itself.
 */
package com.yourname.dirttrades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TradeCommand implements CommandExecutor, TabCompleter {
    private final DirtTradesPlugin plugin;
    private final TradeManager tradeManager;

    public TradeCommand(DirtTradesPlugin plugin, TradeManager tradeManager) {
        this.plugin = plugin;
        this.tradeManager = tradeManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders only get the reload subcommand; any other input, including no
        // arguments, answers with the player-only message.
        if (!(sender instanceof Player player)) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if (sender.hasPermission("dirttrades.reload") || sender.hasPermission("dirttrades.admin")) {
                    plugin.reloadPlugin();
                    sender.sendMessage(tradeManager.msg("config-reloaded"));
                } else {
                    sender.sendMessage(tradeManager.msg("no-permission"));
                }
                return true;
            }
            sender.sendMessage(tradeManager.msg("player-only"));
            return true;
        }

        // Admin permission stands in for use permission here, and for reload permission below.
        if (!player.hasPermission("dirttrades.use") && !player.hasPermission("dirttrades.admin")) {
            player.sendMessage(tradeManager.msg("no-permission"));
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(tradeManager.msg("usage"));
            return true;
        }

        // Subcommand words are matched ignoring case, so "ACCEPT" behaves like "accept".
        String sub = args[0];

        if (sub.equalsIgnoreCase("accept")) {
            tradeManager.acceptRequest(player);
            return true;
        }

        if (sub.equalsIgnoreCase("deny")) {
            tradeManager.denyRequest(player);
            return true;
        }

        if (sub.equalsIgnoreCase("reload")) {
            if (!player.hasPermission("dirttrades.reload") && !player.hasPermission("dirttrades.admin")) {
                player.sendMessage(tradeManager.msg("no-permission"));
                return true;
            }

            plugin.reloadPlugin();
            player.sendMessage(tradeManager.msg("config-reloaded"));
            return true;
        }

        // Exact name match, ignoring case; partial names do not resolve.
        Player target = Bukkit.getPlayerExact(sub);

        // An unknown or offline name stops here with player-not-found; self-trade and the other
        // rules are checked inside sendTradeRequest.
        if (target == null || !target.isOnline()) {
            player.sendMessage(tradeManager.msg("player-not-found"));
            return true;
        }

        tradeManager.sendTradeRequest(player, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; later positions get an empty list.
        if (args.length != 1) {
            return Collections.emptyList();
        }

        List<String> options = new ArrayList<>();
        options.add("accept");
        options.add("deny");

        if (sender.hasPermission("dirttrades.reload") || sender.hasPermission("dirttrades.admin")) {
            options.add("reload");
        }

        for (Player online : Bukkit.getOnlinePlayers()) {
            options.add(online.getName());
        }

        // Filtering is a case-insensitive prefix match on the typed text: "re" keeps "reload" only
        // for senders with reload or admin permission, plus any online name starting with those
        // letters in any case.
        String input = args[0].toLowerCase();
        List<String> matches = new ArrayList<>();

        for (String option : options) {
            if (option.toLowerCase().startsWith(input)) {
                matches.add(option);
            }
        }

        // String natural order is case-sensitive, so names starting with a capital letter sort
        // before the lowercase subcommands.
        Collections.sort(matches);
        return matches;
    }
}
