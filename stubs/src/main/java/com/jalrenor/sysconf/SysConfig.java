package com.jalrenor.sysconf;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

/**
 * Stand-in for the maker's system configuration library, which no registry serves: reads the
 * plain key=value lines of etc/system.properties under a home folder.
 */
public class SysConfig {
    private static final String HOME_PROPERTY = "jalrenor.home";
    private static final String HOME_ENV = "JALRENOR_HOME";

    private final Properties properties;

    private SysConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * The home folder named by the system property jalrenor.home, else the environment variable
     * JALRENOR_HOME.
     */
    public static File detectAbsoluteHomeDir() {
        String home = System.getProperty(HOME_PROPERTY, System.getenv(HOME_ENV));
        if (home == null || home.isBlank()) {
            throw new IllegalStateException("Neither " + HOME_PROPERTY + " nor " + HOME_ENV + " names the home folder");
        }
        return new File(home).getAbsoluteFile();
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(properties.getProperty(key));
    }

    public String getOrFail(String key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing system configuration key: " + key));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key).map(value -> Boolean.parseBoolean(value.trim())).orElse(defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key).map(value -> Integer.parseInt(value.trim())).orElse(defaultValue);
    }

    public static class Builder {
        private String home;

        public Builder withHome(String home) {
            this.home = home;
            return this;
        }

        public SysConfig build() {
            Path file = Path.of(home, "etc", "system.properties");
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            return new SysConfig(properties);
        }
    }
}
