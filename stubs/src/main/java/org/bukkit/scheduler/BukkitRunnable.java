// Stand-in for the Bukkit API: a task queued on the server's tick clock.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        plugin.getServer().schedule(this, delay, period);
    }

    public void runTaskLater(Plugin plugin, long delay) {
        plugin.getServer().schedule(this, delay, 0);
    }
}
