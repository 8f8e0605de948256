/*
 * Sort modes for the pilgrim list, each pairing a menu label with a numeric menu id, and found
 * from either by a linear scan of values().
 */
package com.dalvetix.hajj.constant;

import android.support.annotation.NonNull;

public enum PilgrimListSortType {

    REG_ID("Pilgrim RegID", 0),
    DISTANCE("Estimated Distance", 1),
    NAME("Full Name", 2);

    private String menuName;
    private int menuId;

    PilgrimListSortType(String menuName, int menuId) {
        this.menuName = menuName;
        this.menuId = menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public int getMenuId() {
        return menuId;
    }

    /**
     * Exact, case-sensitive label match; returns null when no mode has this label.
     */
    public static PilgrimListSortType getEnumByMenuName(@NonNull String menuName) {
        for (PilgrimListSortType s : values()) {
            if (s.getMenuName().equals(menuName)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns null for an id outside 0 to 2.
     */
    public static PilgrimListSortType getEnumByMenuId(@NonNull int menuId) {
        for (PilgrimListSortType s : values()) {
            if (s.getMenuId() == menuId) {
                return s;
            }
        }
        return null;
    }
}
