// Stand-in for the host: where a block entity reads its saved fields back. A missing key, or a
// value of another kind, reads as empty (or as the given default).
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    Optional<String> getString(String key);

    Optional<Integer> getInt(String key);

    Optional<Long> getLong(String key);

    String getStringOr(String key, String defaultValue);

    int getIntOr(String key, int defaultValue);

    long getLongOr(String key, long defaultValue);

    float getFloatOr(String key, float defaultValue);

    double getDoubleOr(String key, double defaultValue);

    boolean getBooleanOr(String key, boolean defaultValue);
}
