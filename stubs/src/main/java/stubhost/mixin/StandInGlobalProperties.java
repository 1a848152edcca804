// Stand-in host: Mixin's global property store (IGlobalPropertyService). Mixin keeps its
// JVM-wide state here (whether it was initialised, the platform manager, the active configs); the
// real launchers keep it on their blackboard, the stand-in host in a plain map. Found by Mixin
// through META-INF/services/org.spongepowered.asm.service.IGlobalPropertyService (the two
// services Mixin ships need LaunchWrapper or ModLauncher and fail to load here).
package stubhost.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public final class StandInGlobalProperties implements IGlobalPropertyService {
    /** A property name; Mixin only compares keys it resolved itself. */
    private record Key(String name) implements IPropertyKey {
        @Override
        public String toString() {
            return name;
        }
    }

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public StandInGlobalProperties() {
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) properties.get(key.toString());
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        // ConcurrentHashMap takes no null values; Mixin setting null means "unset".
        if (value == null) {
            properties.remove(key.toString());
        } else {
            properties.put(key.toString(), value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        Object value = properties.get(key.toString());
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = properties.get(key.toString());
        return value != null ? value.toString() : defaultValue;
    }
}
