/*
 * Holds a name and an icon id, set by the constructor and exposed through getters only.
 */
package com.lanvivel.trackmydevice.model;

/**
 * Model class for drawer items.
 */
public class DrawerItemModel {

    String itemName;
    int itemIconId;

    public String getItemName() {
        return itemName;
    }

    public int getItemIconId() {
        return itemIconId;
    }

    public DrawerItemModel(String itemName, int itemIconId) {
        this.itemName = itemName;
        this.itemIconId = itemIconId;
    }
}
