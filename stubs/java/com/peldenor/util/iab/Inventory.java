/*
 * Stand-in for the Play in-app billing inventory (the store is not part of this build): it never
 * holds a purchase.
 */
package com.peldenor.util.iab;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
