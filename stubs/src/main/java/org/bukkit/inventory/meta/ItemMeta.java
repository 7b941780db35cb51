// Stand-in for the Paper 1.20.4 API: called members only.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    Component displayName();

    void displayName(Component displayName);

    void lore(List<Component> lore);

    void addItemFlags(ItemFlag... flags);

    ItemMeta clone();
}
