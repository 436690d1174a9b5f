package com.gardedor.api;

/**
 * Kind of a symbol record, the byte after its data id.
 */
public enum SymbolType {
    CLASS(0),
    METHOD(1),
    THREAD(2),
    KEY(3);

    private final byte id;

    SymbolType(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }

    public static SymbolType from(byte id) {
        for (SymbolType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }
}
