/*
 * Tracks taken IDs in a boolean array where slot i stands for ID i + 1. Each alloc scans from the
 * start.
 */
package com.privonor.android.mobile;

/**
 * Hands out IDs from 1 to capacity, the smallest free one first.
 */
final class FreeIdList {
    private final boolean[] used;

    FreeIdList(int capacity) {
        this.used = new boolean[capacity];
    }

    /**
     * @return a free ID, or 0 when all are taken
     */
    public int alloc() {
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return i + 1;
            }
        }
        return 0;
    }

    public void free(int id) {
        // An id of 0, or one above capacity, indexes outside the array and throws.
        used[id - 1] = false;
    }
}
