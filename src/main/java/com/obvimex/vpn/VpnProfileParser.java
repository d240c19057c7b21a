/*
 * Turns a key=value text profile into a VpnProfileRecord that says whether the profile can be
 * used. Name and country come from the file name unless non-empty "# Name:" or "# Country:"
 * headers replace them. The record is ready only when PrivateKey, PublicKey, Endpoint and Address
 * are all present and none looks like a placeholder or a loopback host; otherwise an issue message
 * explains why.
 */
package com.obvimex.vpn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class VpnProfileParser {

    /**
     * Lowercase file-name tokens mapped to country names; "uk" and "gb" both give United Kingdom.
     */
    private static final Map<String, String> COUNTRY_MAP = new HashMap<>();

    static {
        COUNTRY_MAP.put("us", "United States");
        COUNTRY_MAP.put("uk", "United Kingdom");
        COUNTRY_MAP.put("gb", "United Kingdom");
        COUNTRY_MAP.put("in", "India");
        COUNTRY_MAP.put("ae", "United Arab Emirates");
        COUNTRY_MAP.put("sg", "Singapore");
        COUNTRY_MAP.put("nl", "Netherlands");
        COUNTRY_MAP.put("de", "Germany");
        COUNTRY_MAP.put("fr", "France");
        COUNTRY_MAP.put("jp", "Japan");
        COUNTRY_MAP.put("au", "Australia");
        COUNTRY_MAP.put("ca", "Canada");
    }

    VpnProfileRecord parse(File file) throws IOException {
        String displayName = cleanupDisplayName(file.getName());
        String country = guessCountry(file.getName());
        String headerName = "";
        String headerCountry = "";
        String endpoint = "";
        String address = "";
        String dns = "";
        String privateKey = "";
        String publicKey = "";
        String issue = "";

        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Header matching ignores case but needs exactly one space after the hash; comment
                // lines never reach key=value parsing.
                if (trimmed.startsWith("#")) {
                    String lower = trimmed.toLowerCase(Locale.US);
                    if (lower.startsWith("# name:")) {
                        // Slicing the original line by the length of the mixed-case prefix keeps
                        // the value's own casing, since both prefixes have equal length.
                        headerName = trimmed.substring("# Name:".length()).trim();
                    } else if (lower.startsWith("# country:")) {
                        headerCountry = trimmed.substring("# Country:".length()).trim();
                    }
                    continue;
                }
                int separator = trimmed.indexOf('=');
                // Skips lines without '=' or starting with it, such as "[Interface]". Splitting at
                // the first '=' keeps padding: "PublicKey = abc=" yields "abc=".
                if (separator <= 0) {
                    continue;
                }
                String key = trimmed.substring(0, separator).trim();
                String value = trimmed.substring(separator + 1).trim();
                // Keys match ignoring case; a repeated key overwrites the earlier value, so the
                // last one wins.
                if ("PrivateKey".equalsIgnoreCase(key)) {
                    privateKey = value;
                } else if ("PublicKey".equalsIgnoreCase(key)) {
                    publicKey = value;
                } else if ("Endpoint".equalsIgnoreCase(key)) {
                    endpoint = value;
                } else if ("Address".equalsIgnoreCase(key)) {
                    address = value;
                } else if ("DNS".equalsIgnoreCase(key)) {
                    dns = value;
                }
            }
        } finally {
            reader.close();
        }

        // Non-empty header comments override the values derived from the file name
        if (!headerName.isEmpty()) {
            displayName = headerName;
        }
        if (!headerCountry.isEmpty()) {
            country = headerCountry;
        }

        boolean placeholderValues = containsPlaceholder(privateKey)
                || containsPlaceholder(publicKey)
                || containsPlaceholder(endpoint)
                || endpoint.contains("127.0.0.1")
                || endpoint.contains("localhost");

        // DNS is optional; the private key is checked here but not kept in the record.
        boolean ready = !privateKey.isEmpty()
                && !publicKey.isEmpty()
                && !endpoint.isEmpty()
                && !address.isEmpty()
                && !placeholderValues;

        if (!ready) {
            // If a placeholder and a missing value both occur, the placeholder message wins; ready
            // profiles keep an empty issue.
            issue = placeholderValues
                    ? "This profile still has placeholder or localhost values."
                    : "Profile is missing PrivateKey, PublicKey, Endpoint, or Address.";
        }

        return new VpnProfileRecord(
                displayName,
                country,
                file.getAbsolutePath(),
                endpoint,
                address,
                dns,
                ready,
                issue
        );
    }

    /**
     * Null counts as empty and returns false.
     */
    private boolean containsPlaceholder(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.US);
        return lower.contains("replace-with")
                || lower.contains("generated_")
                || lower.contains("generated-by")
                || lower.contains("required");
    }

    private String cleanupDisplayName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        // Example: "us_east-1.conf" becomes "Us east 1"; a dot at index 0 is not taken as an
        // extension.
        base = base.replace('_', ' ').replace('-', ' ').trim();
        if (base.isEmpty()) {
            return "Imported Profile";
        }
        return Character.toUpperCase(base.charAt(0)) + base.substring(1);
    }

    /**
     * Example: "us_east-1.conf" returns "United States"; "frankfurt-01.conf" matches no code and
     * returns "Frankfurt".
     */
    private String guessCountry(String fileName) {
        // Every ".conf" occurrence is removed before splitting on underscores, hyphens and
        // whitespace.
        String lower = fileName.toLowerCase(Locale.US).replace(".conf", "");
        String[] parts = lower.split("[_\\-\\s]+");
        for (String part : parts) {
            if (COUNTRY_MAP.containsKey(part)) {
                return COUNTRY_MAP.get(part);
            }
        }
        // Unmatched first tokens of two characters or fewer, or an empty one left by a leading
        // separator, yield "Global".
        if (parts.length > 0 && parts[0].length() > 2) {
            return Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1);
        }
        return "Global";
    }
}
