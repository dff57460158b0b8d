package com.garnevia.net;

/** Kind of prompt screen to open. */
public enum PromptType {
    /**
     * Ids are ordinal positions, IMAGE_MAP 0 and HOUSE 1. Reordering changes them.
     */
    IMAGE_MAP,
    HOUSE;

    private static final PromptType[] VALUES = values();

    /** An unknown id resolves to {@link #IMAGE_MAP}. */
    public static PromptType byId(int id) {
        if (id >= 0 && id < VALUES.length) {
            return VALUES[id];
        }
        return IMAGE_MAP;
    }
}
