// Stand-in for the Paper 1.20.4 API: called members only.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, ENTITY_PLAYER_LEVELUP
}
