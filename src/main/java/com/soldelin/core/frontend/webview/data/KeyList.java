/*
 * The caller's list is stored and returned as is, so later changes to it show through.
 */
package com.soldelin.core.frontend.webview.data;

import java.util.List;

/**
 * Keywords that close the overlay when a page's URL holds one of them.
 */
public class KeyList {
    private final List<String> keys;

    public KeyList(List<String> keys) {
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }
}
