// Stand-in for the Paper 1.20.4 API: called members only.
package org.bukkit.event;

public interface Listener {
}
