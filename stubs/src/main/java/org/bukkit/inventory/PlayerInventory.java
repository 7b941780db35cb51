// Stand-in for the Paper 1.20.4 API: called members only.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
