// Stand-in for FML's VersionInfo: the versions of the loader and the game it runs.
package net.neoforged.fml.loading;

public record VersionInfo(String neoForgeVersion, String fmlVersion, String mcVersion, String neoFormVersion) {
}
