// Stand-in for the Paper 1.20.4 API: called members only.
package org.bukkit.configuration;

import java.util.List;

public interface ConfigurationSection {
    String getString(String path, String def);

    List<String> getStringList(String path);
}
