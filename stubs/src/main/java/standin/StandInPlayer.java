// Stand-in for a player on the Paper 1.20.4 server: acts as a client would and keeps what it was shown.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    /** Chat lines, action bar texts and sounds, colour codes stripped. */
    public final List<String> messages = new ArrayList<>();
    public final List<String> actionBars = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final Map<String, Boolean> permissions = new HashMap<>();
    /**
     * The inventory here holds only the 36 storage slots, whereas Paper's player inventory also
     * has armour and off-hand slots.
     */
    private final Slots inventory = new Slots(36, null);
    private final Slots crafting = new Slots(5, null);
    private Slots top = crafting;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;
    private boolean op;

    StandInPlayer(Server server, String name) {
        this.server = server;
        this.name = name;
        // This is the offline-mode UUID, whereas an online-mode Paper server uses the account's
        // own UUID.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.location = new Location(server.world, 0, 64, 0);
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uniqueId) == this;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        // Unlike Paper, no PlayerGameModeChangeEvent is called here.
        this.gameMode = gameMode;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, server.byDefault(permission, op));
    }

    @Override
    public void sendMessage(String message) {
        messages.add(server.show(name, message));
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(server.show(name + " action bar", Server.plain(message)));
    }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        sounds.add(sound);
        server.show(name + " hears", sound.name());
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public InventoryView getOpenInventory() {
        return new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }
        };
    }

    @Override
    public InventoryView openInventory(Inventory window) {
        closeInventory();
        // No InventoryOpenEvent is called here, whereas Paper calls one, and a cancelled one keeps
        // the window from opening.
        top = (Slots) window;
        return getOpenInventory();
    }

    /** Closes the window, if one is open; the stack on the cursor goes back to the inventory. */
    @Override
    public void closeInventory() {
        if (top == crafting) {
            return;
        }
        Slots closed = top;
        top = crafting;
        server.call(new InventoryCloseEvent(this, closed));
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(location, rest));
            cursor = null;
        }
    }

    public boolean performCommand(String line) {
        return server.dispatch(this, line);
    }

    public void move(double x, double y, double z) {
        // The location changes before the event and stays even if a handler cancels it, whereas
        // Paper calls PlayerMoveEvent first with both locations and a cancelled move sends the
        // player back.
        location = new Location(getWorld(), x, y, z);
        server.call(new PlayerMoveEvent(this));
    }

    /**
     * Raw slots count the window's slots first, then the player's 36. A click picks up, puts down, merges or
     * swaps with the cursor; a shift-click moves the stack to the other side. Nothing moves if cancelled.
     */
    public void click(int rawSlot, boolean shift) {
        Slots window = top;
        Slots slots = rawSlot < window.getSize() ? window : inventory;
        int slot = slots == window ? rawSlot : rawSlot - window.getSize();
        ItemStack item = slots.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(this, window, rawSlot, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT);
        server.call(event);
        if (event.isCancelled()) {
            return;
        }
        if (shift) {
            if (item != null) {
                slots.setItem(slot, null);
                (slots == window ? inventory : window).addItem(item).values().forEach(rest -> slots.setItem(slot, rest));
            }
        } else if (cursor != null && cursor.isSimilar(item)) {
            merge(cursor, item);
            cursor = cursor.getAmount() > 0 ? cursor : null;
        } else {
            slots.setItem(slot, cursor);
            cursor = item;
        }
    }

    /** Gathers stacks like the cursor's from the window, then the inventory, until the cursor is full. */
    public void doubleClick(int rawSlot) {
        InventoryClickEvent event = new InventoryClickEvent(this, top, rawSlot, ClickType.DOUBLE_CLICK);
        server.call(event);
        if (event.isCancelled()) {
            return;
        }
        for (Slots slots : List.of(top, inventory)) {
            for (int slot = 0; slot < slots.getSize() && cursor != null; slot++) {
                ItemStack item = slots.getItem(slot);
                if (cursor.isSimilar(item)) {
                    merge(item, cursor);
                    slots.setItem(slot, item.getAmount() > 0 ? item : null);
                }
            }
        }
    }

    /** Moves as much of one stack onto a similar one as its stack size lets. */
    private static void merge(ItemStack from, ItemStack to) {
        int moved = Math.min(from.getAmount(), to.getType().getMaxStackSize() - to.getAmount());
        to.setAmount(to.getAmount() + moved);
        from.setAmount(from.getAmount() - moved);
    }

    /** Spreads the cursor evenly over the empty slots dragged across; the rest stays on the cursor. */
    public void drag(List<Integer> rawSlots) {
        if (cursor == null) {
            return;
        }
        InventoryDragEvent event = new InventoryDragEvent(this, top, new HashSet<>(rawSlots));
        server.call(event);
        if (event.isCancelled()) {
            return;
        }
        int each = cursor.getAmount() / rawSlots.size();
        for (int rawSlot : rawSlots) {
            Slots slots = rawSlot < top.getSize() ? top : inventory;
            int slot = slots == top ? rawSlot : rawSlot - top.getSize();
            // Only empty slots take a share here, whereas in the game a left drag also tops up
            // slots that hold a similar stack.
            if (each > 0 && slots.getItem(slot) == null) {
                ItemStack part = cursor.clone();
                part.setAmount(each);
                slots.setItem(slot, part);
                cursor.setAmount(cursor.getAmount() - each);
            }
        }
        cursor = cursor.getAmount() > 0 ? cursor : null;
    }
}
