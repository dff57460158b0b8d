// Host stand-in for map colours: a small palette of its own (not Minecraft's values), each in
// four brightness shades, packed as colour id * 4 + shade.
package net.minecraft.world.level.material;

public final class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor COLOR_BLACK = new MapColor(1, 0x191919);
    public static final MapColor COLOR_GRAY = new MapColor(2, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(3, 0x999999);
    public static final MapColor SNOW = new MapColor(4, 0xFFFFFF);
    public static final MapColor COLOR_RED = new MapColor(5, 0x993333);
    public static final MapColor COLOR_ORANGE = new MapColor(6, 0xD87F33);
    public static final MapColor COLOR_YELLOW = new MapColor(7, 0xE5E533);
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor(8, 0x7FCC19);
    public static final MapColor COLOR_GREEN = new MapColor(9, 0x667F33);
    public static final MapColor COLOR_CYAN = new MapColor(10, 0x4C7F99);
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor(11, 0x6699D8);
    public static final MapColor COLOR_BLUE = new MapColor(12, 0x334CB2);
    public static final MapColor COLOR_PURPLE = new MapColor(13, 0x7F3FB2);
    public static final MapColor COLOR_MAGENTA = new MapColor(14, 0xB24CD8);
    public static final MapColor COLOR_PINK = new MapColor(15, 0xF27FA5);
    public static final MapColor COLOR_BROWN = new MapColor(16, 0x664C33);
    public static final MapColor WOOD = new MapColor(17, 0x8F7748);
    public static final MapColor STONE = new MapColor(18, 0x707070);
    public static final MapColor SAND = new MapColor(19, 0xF7E9A3);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        BY_ID[id] = this;
    }

    /** Ids without a colour read as NONE. */
    public static MapColor byId(int id) {
        MapColor color = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
        return color == null ? NONE : color;
    }

    /** The shaded colour as 0xAABBGGRR. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int r = (col >> 16 & 0xFF) * brightness.modifier / 255;
        int g = (col >> 8 & 0xFF) * brightness.modifier / 255;
        int b = (col & 0xFF) * brightness.modifier / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id);
    }

    public enum Brightness {
        /**
         * These modifiers differ from Minecraft's 180, 220, 255 and 135, so the low, normal and
         * lowest shades come out brighter here.
         */
        LOW(0, 190), NORMAL(1, 225), HIGH(2, 255), LOWEST(3, 140);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }
    }
}
