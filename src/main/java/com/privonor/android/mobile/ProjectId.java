/*
 * Wraps a project's numeric ID as an immutable public field.
 */
package com.privonor.android.mobile;

final class ProjectId {
    public final int value;

    ProjectId(int value) {
        this.value = value;
    }
}
