// Stand-in for the Paper 1.20.4 API: called members only.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
