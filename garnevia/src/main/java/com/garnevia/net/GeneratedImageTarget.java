package com.garnevia.net;

/** What the Supercomputer writes its generation onto. */
public enum GeneratedImageTarget {
    /**
     * Ids are ordinal positions: PAINTING 0, MAP 1, TEXTURE_BLOCK 2, VIDEO 3, BUILD_3D 4. The
     * screen sends the ordinal, so reordering changes what the server reads. MAP and
     * TEXTURE_BLOCK are never offered by the screen and the server treats them as PAINTING.
     */
    PAINTING,
    MAP,
    TEXTURE_BLOCK,
    VIDEO,
    BUILD_3D;

    private static final GeneratedImageTarget[] VALUES = values();

    /** An unknown id resolves to {@link #PAINTING}, the screen's default target. */
    public static GeneratedImageTarget byId(int id) {
        if (id >= 0 && id < VALUES.length) {
            return VALUES[id];
        }
        return PAINTING;
    }
}
