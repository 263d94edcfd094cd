// Stand-in: Bukkit API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.yaml.snakeyaml.*;

public class FileConfiguration {
    private Map<String, Object> values = new LinkedHashMap<>();

    public boolean getBoolean(String path, boolean def) {
        // Keys are flat here; Bukkit also resolves dotted paths through sections.
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }

    public void load(File file) {
        try {
            Map<String, Object> loaded = new Yaml().load(Files.readString(file.toPath()));
            values = loaded == null ? new LinkedHashMap<>() : loaded;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void save(File file) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try {
            Files.writeString(file.toPath(), new Yaml(options).dump(values));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
