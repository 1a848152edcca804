// Stand-in for FML's FMLLoader: the running game's version info. The Minecraft version is the
// system property "stubhost.mcVersion" (set by the launcher), else "26.1"; setVersionInfo
// replaces it all.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static volatile VersionInfo versionInfo;

    private FMLLoader() {
    }

    public static VersionInfo versionInfo() {
        VersionInfo info = versionInfo;
        if (info != null) {
            return info;
        }
        String mcVersion = System.getProperty("stubhost.mcVersion", "26.1");
        return new VersionInfo(mcVersion + ".0", "10.0.0", mcVersion, mcVersion);
    }

    public static void setVersionInfo(VersionInfo info) {
        versionInfo = info;
    }
}
