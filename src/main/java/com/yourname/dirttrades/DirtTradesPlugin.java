/*
 * Bootstraps the trading plugin. On enable it writes the default config if absent and builds one
 * TradeManager, which it shares with the /trade command handler and the event listener. On disable
 * it hands the manager to shutdown so open trades end.
 */
package com.yourname.dirttrades;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DirtTradesPlugin extends JavaPlugin {
    private TradeManager tradeManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        this.tradeManager = new TradeManager(this);

        TradeCommand tradeCommand = new TradeCommand(this, tradeManager);
        getCommand("trade").setExecutor(tradeCommand);
        getCommand("trade").setTabCompleter(tradeCommand);

        Bukkit.getPluginManager().registerEvents(new TradeListener(this, tradeManager), this);

        getLogger().info("DirtTrades enabled.");
    }

    @Override
    public void onDisable() {
        // tradeManager stays null if onEnable never reached its construction, so this guard avoids
        // a null call.
        if (tradeManager != null) {
            tradeManager.shutdown();
        }

        getLogger().info("DirtTrades disabled.");
    }

    public TradeManager getTradeManager() {
        return tradeManager;
    }

    public void reloadPlugin() {
        reloadConfig();
        if (tradeManager != null) {
            tradeManager.reload();
        }
    }
}
