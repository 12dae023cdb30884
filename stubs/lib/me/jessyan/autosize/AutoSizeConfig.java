// Stand-in for AndroidAutoSize's AutoSizeConfig: keeps which screen side layouts are scaled by.
package me.jessyan.autosize;

public class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    private volatile boolean isBaseOnWidth = true;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The value is only stored, while the library also adapts screen density to it.
     */
    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) {
        isBaseOnWidth = baseOnWidth;
        return this;
    }

    public boolean isBaseOnWidth() {
        return isBaseOnWidth;
    }
}
