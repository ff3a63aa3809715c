/*
 * Three settings tile groups, each pairing a background color resource with an icon color
 * resource.
 */
package app.settings2;

import io.github.selsalin.sponsorskipper.R;

public enum TileCategory {
    GENERAL(R.color.tile_general_background, R.color.tile_general_icon),
    PAGE(R.color.tile_page_background, R.color.tile_page_icon),
    ADVANCED(R.color.tile_advanced_background, R.color.tile_advanced_icon)

    ;

    /**
     * These are Android resource ids, not color values, so they need resolving through the app's
     * resources before use.
     */
    public final int backgroundRes;
    public final int iconRes;

    TileCategory(int backgroundRes, int iconRes) {
        this.backgroundRes = backgroundRes;
        this.iconRes = iconRes;
    }

}
