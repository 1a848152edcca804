/*
 * Implements the version adapter for one game version: callers pass plain strings and get back
 * game objects, with identifiers built directly from a namespace and path, and link text built as
 * a styled component. Display block saving and loading take untyped arguments and leave them
 * untouched here.
 */
package com.dorlalix.compat.v1_20_1;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;

/**
 * Bridges DorlaLix to this game version's intermediary-named classes; each method maps one
 * version-neutral call onto the matching game API.
 */
public class VersionAdapterImpl implements DorlaLixVersionAdapter {

    @Override
    public class_2960 createId(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    @Override
    public class_2561 createUrlComponent(String text, String url) {
        // The component shows the given text. Its style, chained from the base style constant,
        // adds a click action that carries the url and a hover tooltip, so for a url u the tooltip
        // reads "Open u".
        return class_2561.method_43470(text)
            .method_27696(
                class_2583.field_24360
                    .method_10977(class_124.field_1075) // 青色
                    .method_30938(true) // 下划线
                    .method_10958(new class_2558(class_2558.class_2559.field_11749, url))
                    .method_10949(new class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43470("Open " + url)
                    ))
            );
    }

    @Override
    public void saveDisplayBlockData(DisplayBlockEntity be, Object output) {
        // 此版本不做处理
    }

    @Override
    public void loadDisplayBlockData(DisplayBlockEntity be, Object input) {
        // 此版本不做处理
    }
}
