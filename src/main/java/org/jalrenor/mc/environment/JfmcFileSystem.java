/*
 * Resolves the server's folders step by step: home, then home/var, then home/var/backup. Each call
 * builds a new value object and touches no disk.
 */
package org.jalrenor.mc.environment;

import java.nio.file.Path;

import lombok.Value;

/**
 * The folders under the server's home.
 */
@Value
public class JfmcFileSystem {
    Path home;

    public Layout getLayout() {
        return new Layout(home);
    }

    @Value
    public static class Layout {
        Path home;

        public Var var() {
            return new Var(home.resolve("var"));
        }
    }

    @Value
    public static class Var {
        Path dir;

        public Path backup() {
            return dir.resolve("backup");
        }
    }
}
