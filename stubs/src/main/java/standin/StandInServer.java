// Stand-in for a Minecraft server: loads one plug-in through its plugin.yml, ticks its scheduler, fires its events
// and lets a person play it from commands typed one a line (see the README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    private final Server server;
    private final World world;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { server.print("console", message); }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public String getName() { return "CONSOLE"; }
    };

    /** Loads the plug-in (a jar or a classes folder) with its data folder plugins/NAME/ under directory, and enables it. */
    public StandInServer(File pluginPath, File directory, PrintStream out) throws Exception {
        server = new Server(out);
        world = server.getWorld();
        Bukkit.setServer(server);
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toURI().toURL()}, StandInServer.class.getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
        }
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(directory, "plugins/" + name), loader, commands);
        server.print("server", "Enabling " + name + " " + description.get("version"));
        plugin.onEnable();
    }

    public JavaPlugin getPlugin() { return plugin; }
    public Server getServer() { return server; }

    /** Runs one typed command; returns false after stop. */
    public boolean type(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return true;
        if (words[0].startsWith("/")) {
            dispatch(console, line.trim().substring(1));
            return true;
        }
        switch (words[0]) {
            case "stop":
                plugin.onDisable();
                server.print("server", "Stopped");
                return false;
            case "tick":
                server.tick(Long.parseLong(words[1]));
                return true;
            case "join":
                Player joined = server.join(words[1]);
                server.print("server", words[1] + " joined the game");
                server.getPluginManager().callEvent(new PlayerJoinEvent(joined));
                return true;
            default:
                if (words.length < 2) {
                    server.print("server", "Unknown command: " + line.trim());
                    return true;
                }
                // "NAME /command ..." is typed by that player; the other commands name the player second.
                playerCommand(player(words[1].startsWith("/") ? words[0] : words[1]), words, line);
                return true;
        }
    }

    private void playerCommand(Player player, String[] words, String line) {
        if (words[1].startsWith("/")) {
            dispatch(player, line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (words[0]) {
            case "op":
                player.setOp(true);
                server.print("server", player.getName() + " is now an operator");
                break;
            case "click":
                click(player, Integer.parseInt(words[2]));
                break;
            case "view":
                view(player, false, 0);
                break;
            case "lore":
                view(player, true, Integer.parseInt(words[2]));
                break;
            case "break":
                BlockBreakEvent breakEvent = new BlockBreakEvent(new Block(Material.valueOf(words[2].toUpperCase()), player.getLocation()), player);
                server.getPluginManager().callEvent(breakEvent);
                if (!breakEvent.isCancelled()) {
                    // One item of the block's own material drops, where the game uses the block's
                    // loot (stone gives cobblestone).
                    world.dropItemNaturally(breakEvent.getBlock().getLocation(), new ItemStack(breakEvent.getBlock().getType()));
                }
                break;
            case "kill":
                // The mob is spawned and its death fired at once, with no drops or experience as
                // the game's death event carries.
                LivingEntity mob = (LivingEntity) world.spawnEntity(player.getLocation(), EntityType.valueOf(words[2].toUpperCase()));
                mob.setKiller(player);
                server.getPluginManager().callEvent(new EntityDeathEvent(mob));
                break;
            case "fish":
                // Only the catch is fired; in the game a FISHING event comes first, when the line
                // is cast.
                server.getPluginManager().callEvent(new PlayerFishEvent(player, PlayerFishEvent.State.CAUGHT_FISH));
                break;
            case "hit":
                Player target = server.getPlayer(words[2]);
                damage(player, target != null ? target : (LivingEntity) world.spawnEntity(player.getLocation(),
                        EntityType.valueOf(words[2].toUpperCase())), Double.parseDouble(words[3]));
                break;
            case "hurt":
                damage(world.spawnEntity(player.getLocation(), EntityType.ZOMBIE), player, Double.parseDouble(words[2]));
                break;
            case "interact":
                List<Entity> entities = world.getEntities();
                for (int i = entities.size() - 1; i >= 0; i--) {
                    if (entities.get(i) instanceof Villager) {
                        server.print(player.getName(), "right-clicks " + entities.get(i));
                        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, entities.get(i)));
                        return;
                    }
                }
                server.print("server", "No villager to interact with");
                break;
            case "look":
                server.print(player.getName(), "health " + player.getHealth() + "/"
                        + player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()
                        + ", walk speed " + player.getWalkSpeed() + ", effects " + player.getActivePotionEffects()
                        + ", experience " + player.getTotalExperience());
                break;
            default:
                server.print("server", "Unknown command: " + line.trim());
        }
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private void dispatch(CommandSender sender, String text) {
        String[] parts = text.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The command's boolean result is dropped; Bukkit sends the command's usage lines to the
        // sender when it is false.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A click that no handler cancels takes the item out of the slot. */
    private void click(Player player, int slot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.print("server", player.getName() + " has no window open");
            return;
        }
        ItemStack item = view.getTopInventory().getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(view, slot);
        server.getPluginManager().callEvent(event);
        // An uncancelled click only empties the slot; nothing goes to the cursor or the player's
        // inventory, unlike the game.
        if (!event.isCancelled() && item != null) {
            view.getTopInventory().setItem(slot, null);
            server.print(player.getName(), "took " + name(item) + " out of slot " + slot);
        }
    }

    private void view(Player player, boolean lore, int onlySlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            server.print("server", player.getName() + " has no window open");
            return;
        }
        server.print(player.getName(), "window: " + view.getTitle());
        for (int slot = 0; slot < view.getTopInventory().getSize(); slot++) {
            ItemStack item = view.getTopInventory().getItem(slot);
            if (item == null || (lore && slot != onlySlot)) continue;
            server.print(player.getName(), "  " + slot + ": " + name(item));
            if (lore && item.getItemMeta().getLore() != null) {
                for (String text : item.getItemMeta().getLore()) server.print(player.getName(), "    " + text);
            }
        }
    }

    private String name(ItemStack item) {
        String name = item.hasItemMeta() ? item.getItemMeta().getDisplayName() : null;
        boolean glow = item.hasItemMeta() && !item.getItemMeta().getEnchants().isEmpty();
        return (name != null ? name + " " : "") + "(" + item.getType() + (glow ? ", glowing" : "") + ")";
    }

    /** A hit that no handler cancels lowers the victim's health by its final damage. */
    private void damage(Entity damager, LivingEntity victim, double amount) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, amount);
        server.getPluginManager().callEvent(event);
        String by = damager instanceof Player ? ((Player) damager).getName() : damager.toString();
        String who = victim instanceof Player ? ((Player) victim).getName() : victim.toString();
        if (event.isCancelled()) {
            server.print(who, "the hit by " + by + " was cancelled");
            return;
        }
        // Health falls by the final damage but stops at 0, and a victim at 0 neither dies nor
        // fires a death event, unlike the game.
        victim.setHealth(Math.max(0, victim.getHealth() - event.getFinalDamage()));
        server.print(who, "took " + event.getFinalDamage() + " damage from " + by + ", health " + victim.getHealth());
    }

    /** java -jar bukkit-stand-in.jar PLUGIN.jar [DIRECTORY]: the data folder goes under DIRECTORY, the current one by default. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-stand-in.jar PLUGIN.jar [DIRECTORY]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StandInServer standIn = new StandInServer(new File(args[0]), new File(args.length > 1 ? args[1] : "."), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!standIn.type(line)) return;
            } catch (RuntimeException e) {
                out.println("[server] Error: " + e);
            }
        }
        standIn.type("stop");
    }
}
