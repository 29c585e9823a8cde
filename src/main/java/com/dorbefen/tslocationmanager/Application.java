package com.dorbefen.tslocationmanager;

/**
 * The helper that the library calls on its hidden strings, under three names.
 * It decodes nothing here: each name returns its argument unchanged.
 */
public class Application {
    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String utCfdoBej(String s) {
        return s;
    }
}
