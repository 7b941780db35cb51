// Stand-in for a Paper 1.20.4 server: loads one plug-in from its plugin.yml, runs its commands, events and
// scheduled tasks, and lets players typed at the console act on it. Not a game server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager, BukkitScheduler {
    private static final String VERBS = """
            verbs: join|quit|op|close|inv|window NAME, cmd|tab NAME /trade ..., perm NAME PERMISSION true|false,
              mode NAME survival|creative, give NAME MATERIAL [AMOUNT], click|shift|double NAME SLOT, drag NAME SLOT...,
              move NAME X Y Z, wait SECONDS, console /trade reload, stop. Slots: the window's, then the player's 36""";

    public final List<ItemStack> drops = new ArrayList<>();
    final World world = (location, item) -> {
        show("world", "dropped " + describe(item));
        drops.add(item);
        return new Item() { };
    };
    public final List<String> consoleMessages = new ArrayList<>();
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleMessages.add(show("console", message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private final File pluginsFolder;
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in jar (or classes folder) as Paper does: plugin.yml, its main class, then onEnable. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = Objects.requireNonNull(loader.findResource("plugin.yml"), "no plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((name, entry) -> permissionDefaults.put(name, String.valueOf(entry.get("default"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.init(name, new File(pluginsFolder, name));
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
        handlers.clear();
        tasks.clear();
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name);
        online.put(name.toLowerCase(Locale.ROOT), player);
        known.put(player.getUniqueId(), player);
        return player;
    }

    /** PlayerQuitEvent comes while the player is still online; the window closes as they go. */
    public void quit(StandInPlayer player) {
        call(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && getPlayerExact(player.getName()) == player ? player : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer player = known.get(id);
        return player != null ? player : () -> null;
    }

    public List<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The owner is dropped and the size is not checked here, whereas Paper keeps the holder
        // and rejects a size that is not a multiple of 9 from 9 to 54.
        return new Slots(size, title);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** plugin.yml's default for a permission that a player was not given: true, false, op, not op, else op. */
    boolean byDefault(String permission, boolean op) {
        // Only the spellings true, false and not op are read here, whereas Bukkit also takes forms
        // such as notop or !op for not op, which this stub treats as op.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Runs a typed command line, with or without its slash; false when the command is unknown or fails. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Unlike Paper, the owner is not checked and EventHandler priority and ignoreCancelled are
        // not read here, so handlers run in the order found, cancelled event or not.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** Hands the event to each handler that takes its type. */
    public void call(Object event) {
        for (Map.Entry<Listener, Method> handler : List.copyOf(handlers)) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    // A handler's exception stops the event here and reaches the caller, whereas
                    // Paper logs it and goes on to the other handlers.
                    throw new IllegalStateException(handler.getValue() + " failed",
                            e instanceof InvocationTargetException failure ? failure.getCause() : e);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return runTaskLater(owner, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        // The owner is not checked here, whereas Paper refuses to schedule a task for a plug-in
        // that is not enabled.
        Task scheduled = new Task(currentTick + Math.max(1, delay), task);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Lets ticks pass (20 a second), running the tasks that fall due, in the order they were scheduled. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due <= currentTick && tasks.remove(task)) {
                    task.run.run();
                }
            }
        }
    }

    private final class Task implements BukkitTask {
        private final long due;
        private final Runnable run;

        private Task(long due, Runnable run) {
            this.due = due;
            this.run = run;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    static String plain(Component text) {
        return (text instanceof TextComponent part ? part.content() : String.valueOf(text)).replaceAll("§.", "");
    }

    static String describe(ItemStack item) {
        if (item == null) {
            return "empty";
        }
        Component name = item.getItemMeta() == null ? null : item.getItemMeta().displayName();
        return item.getType() + " x" + item.getAmount() + (name == null ? "" : " \"" + plain(name) + "\"");
    }

    /** Prints what someone is shown, colour codes stripped, and returns the stripped text. */
    String show(String who, String text) {
        String stripped = text.replaceAll("§.", "");
        System.out.println("[" + who + "] " + stripped);
        return stripped;
    }

    private static void showSlots(String title, Inventory slots) {
        System.out.println(title);
        for (int slot = 0; slot < slots.getSize(); slot++) {
            if (slots.getItem(slot) != null) {
                System.out.println("  " + slot + ": " + describe(slots.getItem(slot)));
            }
        }
    }

    void type(String line) {
        String[] words = line.stripLeading().split(" +", 3);
        String rest = words.length > 2 ? words[2] : "";
        String[] args = rest.isBlank() ? new String[0] : rest.strip().split(" +");
        StandInPlayer player = words.length > 1 ? online.get(words[1].toLowerCase(Locale.ROOT)) : null;
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "wait" -> tick(Math.round(Double.parseDouble(words[1]) * 20));
            case "console" -> dispatch(console, line.strip().substring("console".length()));
            default -> {
                if (player == null) {
                    System.out.println(VERBS);
                } else {
                    act(player, words[0], rest, args);
                }
            }
        }
    }

    private void act(StandInPlayer player, String verb, String rest, String[] args) {
        switch (verb) {
            case "quit" -> quit(player);
            case "cmd" -> player.performCommand(rest);
            case "tab" -> show(player.getName() + " completions", complete(player, rest).toString());
            case "op" -> player.setOp(true);
            case "perm" -> player.setPermission(args[0], Boolean.parseBoolean(args[1]));
            case "mode" -> player.setGameMode(GameMode.valueOf(args[0].toUpperCase(Locale.ROOT)));
            case "give" -> player.getInventory().addItem(new ItemStack(Objects.requireNonNull(
                    Material.matchMaterial(args[0]), "unknown material"), args.length > 1 ? Integer.parseInt(args[1]) : 1));
            case "click", "shift" -> player.click(Integer.parseInt(args[0]), verb.equals("shift"));
            case "double" -> player.doubleClick(Integer.parseInt(args[0]));
            case "drag" -> player.drag(Arrays.stream(args).map(Integer::valueOf).toList());
            case "close" -> player.closeInventory();
            case "move" -> player.move(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
            case "inv" -> showSlots("cursor: " + describe(player.getCursor()), player.getInventory());
            case "window" -> {
                Slots window = (Slots) player.getOpenInventory().getTopInventory();
                showSlots(window.getTitle() == null ? "no window" : plain(window.getTitle()), window);
            }
            default -> System.out.println(VERBS);
        }
    }

    /** The start: loads the plug-in jar named first and reads typed lines; one tick passes after each. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        server.load(Path.of(args[0]));
        System.out.println(VERBS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            try {
                server.type(line);
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            server.tick(1);
        }
        server.disable();
    }
}
