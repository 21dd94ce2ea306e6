/*
 * The stand-in server's plugin manager: loads a plug-in from its plugin.yml (main class, name,
 * version, commands, permissions, depend and softdepend), enables the plug-ins so that those they
 * depend on come first, disables them in reverse order, and passes events to the @EventHandler
 * methods of registered listeners, from LOWEST to MONITOR.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

final class Plugins implements PluginManager {
    private record Hook(Plugin plugin, Listener listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, List<String>> after = new HashMap<>();
    private final List<Plugin> enabled = new ArrayList<>();
    private final List<Hook> hooks = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** Makes the main class that plugin.yml names, through the given loader, and sets it up. */
    JavaPlugin load(ClassLoader loader, URL pluginYml) {
        Map<?, ?> yml;
        try (InputStream in = pluginYml.openStream()) {
            // Read as plain maps: permission names hold dots, which sections would take for paths.
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("plugin.yml cannot be read: " + e.getMessage(), e);
        }
        String name = String.valueOf(yml.get("name"));
        String main = String.valueOf(yml.get("main"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("The main class " + main + " of " + name + " cannot be made", e);
        }
        Map<String, PluginCommand> commands = new HashMap<>();
        map(yml.get("commands")).forEach((label, v) -> {
            Map<?, ?> c = map(v);
            PluginCommand command = new PluginCommand(String.valueOf(label), plugin);
            commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            String usage = c.get("usage") == null ? "" : String.valueOf(c.get("usage"));
            String permission = c.get("permission") == null ? null : String.valueOf(c.get("permission"));
            server.command(command.getName(), command, usage, permission);
            for (String alias : list(c.get("aliases"))) {
                server.command(alias, command, usage, permission);
            }
        });
        map(yml.get("permissions")).forEach((perm, v) ->
                server.permission(String.valueOf(perm), String.valueOf(map(v).get("default"))));
        // Bukkit refuses to load a plug-in whose hard depend is missing. Here depend and
        // softdepend are treated alike: a name that is not loaded is simply left out of the
        // ordering.
        List<String> first = new ArrayList<>(list(yml.get("depend")));
        first.addAll(list(yml.get("softdepend")));
        after.put(plugin, first);
        File folder = new File(server.folder, "plugins/" + name);
        plugin.init(new PluginDescriptionFile(name, String.valueOf(yml.get("version")), main), folder,
                server.logger(name), commands);
        add(plugin);
        return plugin;
    }

    private static Map<?, ?> map(Object o) { return o instanceof Map ? (Map<?, ?>) o : Map.of(); }

    private static List<String> list(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            ((List<?>) o).forEach(e -> out.add(String.valueOf(e)));
        } else if (o != null) {
            out.add(String.valueOf(o));
        }
        return out;
    }

    /** Enables those not yet enabled, each after the loaded plug-ins it (soft)depends on. */
    void enableAll() {
        List<Plugin> waiting = new ArrayList<>(plugins.values());
        waiting.removeAll(enabled);
        while (!waiting.isEmpty()) {
            Plugin next = waiting.get(0); // a dependency loop: take them in load order
            for (Plugin p : waiting) {
                if (after.getOrDefault(p, List.of()).stream().noneMatch(d -> waiting.contains(plugins.get(d)))) {
                    next = p;
                    break;
                }
            }
            waiting.remove(next);
            enable(next);
        }
    }

    private static void turn(Plugin p, boolean on) {
        if (p instanceof JavaPlugin j) {
            j.setEnabled(on);
        } else {
            ((Present) p).setEnabled(on);
        }
    }

    private void enable(Plugin p) {
        enabled.add(p);
        p.getLogger().info("Enabling " + p.getName()
                + (p instanceof JavaPlugin j ? " v" + j.getDescription().getVersion() : " (present, stand-in)"));
        try {
            turn(p, true);
        } catch (Throwable e) {
            server.log(Level.SEVERE, "Error while enabling " + p.getName(), e);
            disable(p);
        }
    }

    void disableAll() {
        List<Plugin> order = new ArrayList<>(enabled);
        Collections.reverse(order);
        order.forEach(this::disable);
    }

    /** Also calls off the plug-in's tasks and drops its listeners. */
    private void disable(Plugin p) {
        if (p.isEnabled()) {
            p.getLogger().info("Disabling " + p.getName());
            try {
                turn(p, false);
            } catch (Throwable e) {
                server.log(Level.SEVERE, "Error while disabling " + p.getName(), e);
            }
        }
        server.scheduler.cancel(p);
        hooks.removeIf(h -> h.plugin == p);
    }

    /**
     * Bukkit throws IllegalPluginAccessException when a plug-in that is not enabled registers a
     * listener; this stub registers it anyway.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.isBridge() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                m.setAccessible(true); // listener classes are often not public
                hooks.add(new Hook(plugin, listener, m, h.priority(), h.ignoreCancelled()));
            }
        }
    }

    /**
     * Bukkit matches handlers through each event class's static handler list and throws when an
     * event is fired on the wrong thread for its kind (synchronous or asynchronous). This stub
     * does neither: it matches by parameter type and runs the handlers on the calling thread.
     */
    @Override
    public void callEvent(Event event) {
        List<Hook> due = new ArrayList<>();
        for (Hook h : hooks) {
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                due.add(h);
            }
        }
        due.sort(Comparator.comparing(Hook::priority)); // stable: registration order within a priority
        for (Hook h : due) {
            if (h.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }
}
