// Stand-in for Mojang brigadier (the host's command library): a message carried by a syntax error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
