// Stand-in for FML's FMLPaths: the game directory and the folders under it. The game directory
// is the system property "stubhost.gameDir" (set by the launcher), else the working directory;
// loadAbsolutePaths fixes it explicitly.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static volatile Path fixedGameDir;

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Points every path at {@code gameDir} and the folders under it. */
    public static void loadAbsolutePaths(Path gameDir) {
        fixedGameDir = gameDir.toAbsolutePath().normalize();
    }

    public Path get() {
        Path root = fixedGameDir;
        if (root == null) {
            root = Path.of(System.getProperty("stubhost.gameDir", ".")).toAbsolutePath().normalize();
        }
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
