// Stand-in for the host (one game option value).
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String key;
    private volatile T value;

    public OptionInstance(String key, T initialValue) {
        this.key = key;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public String key() {
        return key;
    }
}
