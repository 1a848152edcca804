// Stand-in for FML's ModContainer: one loaded mod (its id and mod bus) and the extension points
// it registers (e.g. its config screen factory), which the host looks up by type.
package net.neoforged.fml;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ModContainer {
    private final String modId;
    private final String version;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();

    public ModContainer(String modId) {
        this(modId, BusBuilder.builder().build());
    }

    public ModContainer(String modId, IEventBus eventBus) {
        this(modId, "0.0.0", eventBus);
    }

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        this.version = version;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }

    /** The mod's own event bus (the one its constructor receives). */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    /** The extension registered for this type, if any. */
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        Supplier<?> supplier = extensionPoints.get(point);
        return supplier == null ? Optional.empty() : Optional.of(point.cast(supplier.get()));
    }
}
