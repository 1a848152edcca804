// Stand-in for the host (game options): the accessibility options the mod's UI follows.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> highContrast = new OptionInstance<>("highContrast", false);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("textBackgroundOpacity", 0.5);

    public OptionInstance<Boolean> highContrast() {
        return highContrast;
    }

    public OptionInstance<Double> textBackgroundOpacity() {
        return textBackgroundOpacity;
    }
}
