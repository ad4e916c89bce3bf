/*
 * Stand-in for Fragmentation (fragmentationx, me.yokeyword.fragmentation) written for this project:
 * the global settings builder. The settings are stored; the stack-view debug tool is not provided.
 */
package me.yokeyword.fragmentation;

public class Fragmentation {
    public static final int NONE = 0;
    public static final int SHAKE = 1;
    public static final int BUBBLE = 2;

    private static volatile Fragmentation sInstance = new Fragmentation(new FragmentationBuilder());

    private final int mode;
    private final boolean debug;

    Fragmentation(FragmentationBuilder builder) {
        // The mode is kept even when debug is off; the library's Fragmentation uses NONE unless
        // debug is on.
        this.mode = builder.mode;
        this.debug = builder.debug;
    }

    public static Fragmentation getDefault() { return sInstance; }

    public static FragmentationBuilder builder() { return new FragmentationBuilder(); }

    public int getMode() { return mode; }

    public boolean isDebug() { return debug; }

    public static class FragmentationBuilder {
        private int mode = BUBBLE;
        private boolean debug;

        public FragmentationBuilder stackViewMode(int mode) {
            this.mode = mode;
            return this;
        }

        public FragmentationBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Fragmentation install() {
            sInstance = new Fragmentation(this);
            return sInstance;
        }
    }
}
