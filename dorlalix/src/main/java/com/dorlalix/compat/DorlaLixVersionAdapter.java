/*
 * Declares a version-specific adapter for building identifiers and saving or loading display block
 * data. A single implementation is found through ServiceLoader when the interface is first
 * initialised.
 */
package com.dorlalix.compat;

import com.dorlalix.block.DisplayBlockEntity;

import java.util.ServiceLoader;

import net.minecraft.resources.Identifier;

public interface DorlaLixVersionAdapter {
    /**
     * Uses the first provider visible to this interface's class loader. If there is none,
     * initialising the interface fails with a RuntimeException.
     */
    DorlaLixVersionAdapter INSTANCE = 
        java.util.ServiceLoader.load(DorlaLixVersionAdapter.class, DorlaLixVersionAdapter.class.getClassLoader())
            .findFirst()
            .orElseThrow(() -> new RuntimeException("No DorlaLixVersionAdapter found"));

    Identifier createId(String namespace, String path);

    void saveDisplayBlockData(DisplayBlockEntity be, Object valueOutput);

    void loadDisplayBlockData(DisplayBlockEntity be, Object valueInput);
}
