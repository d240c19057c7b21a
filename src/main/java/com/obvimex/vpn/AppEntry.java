/*
 * Immutable pair of a display label and a package name, read back through two package-private
 * getters.
 */
package com.obvimex.vpn;

final class AppEntry {
    private final String label;
    private final String packageName;

    AppEntry(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }

    String getLabel() {
        return label;
    }

    String getPackageName() {
        return packageName;
    }
}
