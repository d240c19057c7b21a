/*
 * Immutable snapshot of one parsed profile, built by VpnProfileParser and read back only through
 * getters; toString gives its one-line label.
 */
package com.obvimex.vpn;

final class VpnProfileRecord {
    private final String displayName;
    private final String country;
    private final String path;
    private final String endpoint;
    private final String address;
    private final String dns;
    /**
     * True only when the parser found all required values and no placeholders.
     */
    private final boolean ready;
    /**
     * Empty when ready is true, as the parser only sets it for profiles that fail its checks.
     */
    private final String issue;

    VpnProfileRecord(
            String displayName,
            String country,
            String path,
            String endpoint,
            String address,
            String dns,
            boolean ready,
            String issue
    ) {
        this.displayName = displayName;
        this.country = country;
        this.path = path;
        this.endpoint = endpoint;
        this.address = address;
        this.dns = dns;
        this.ready = ready;
        this.issue = issue;
    }

    String getDisplayName() {
        return displayName;
    }

    String getCountry() {
        return country;
    }

    String getPath() {
        return path;
    }

    String getEndpoint() {
        return endpoint;
    }

    String getAddress() {
        return address;
    }

    String getDns() {
        return dns;
    }

    boolean isReady() {
        return ready;
    }

    String getIssue() {
        return issue;
    }

    @Override
    public String toString() {
        // Example: "Us east 1 • United States", or the same with " • setup needed" appended when
        // the profile is not ready.
        if (ready) {
            return displayName + " \u2022 " + country;
        }
        return displayName + " \u2022 " + country + " \u2022 setup needed";
    }
}
