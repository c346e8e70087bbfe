package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Stand-in for the platform: the extension plug-ins of an extension point, found by
 * java.util.ServiceLoader. None are shipped.
 */
public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extensionPoint) {
        return new PluginProxy<>(type);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        return plugins;
    }
}
