package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitWidget;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Arrow keys step the slider; Shift or Ctrl (SDL modifier masks) step ten times as far. */
class KitSliderTest {

    @Test
    void shiftOrControlStepsTenTimesAsFar() {
        KitSlider slider = new KitSlider(Component.literal("Gain"), 100, -30, 30, 1, 0,
            v -> Component.literal(v + " dB"), v -> { });
        slider.keyPressed(new KeyEvent(KitWidget.KEY_RIGHT, 0, 0));
        assertEquals(1, slider.value());
        slider.keyPressed(new KeyEvent(KitWidget.KEY_RIGHT, 0, KitWidget.MOD_CONTROL));
        assertEquals(11, slider.value());
        slider.keyPressed(new KeyEvent(KitWidget.KEY_LEFT, 0, KitWidget.MOD_SHIFT));
        assertEquals(1, slider.value());
    }
}
