/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a player's skin.
 */
package org.bukkit.profile;

import java.net.URL;

/**
 * A profile's textures.
 */
public interface PlayerTextures {

    /** The skin's address on textures.minecraft.net, or null. */
    URL getSkin();

    SkinModel getSkinModel();

    /**
     * The arm widths of a skin.
     */
    enum SkinModel {
        CLASSIC,
        SLIM
    }
}
