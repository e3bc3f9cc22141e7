// Stand-in for the Bukkit API: a plug-in, run by a server and executing its commands.
package org.bukkit.plugin;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    Server getServer();
}
