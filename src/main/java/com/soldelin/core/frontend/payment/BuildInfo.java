/*
 * Loads key/value pairs from the PackageBuildInfo.txt asset once, at construction, and exposes the
 * build version from them. A missing asset, a null AssetManager or an exception while reading
 * leaves the map empty or holding only the lines read so far. In those cases getBuildVersion falls
 * back to a fixed placeholder string.
 */
package com.soldelin.core.frontend.payment;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class BuildInfo {
    final Map<String, String> values;

    public BuildInfo(Context context) {
        values = readFromFile(context);
    }

    public String getBuildVersion() {
        String buildVersion = this.values.get("BuildVersion");
        // The fallback is used whenever the asset lacked a BuildVersion key or could not be read.
        return buildVersion == null ? "unknown (PA-9753-update-google-billing-library-in-mpl)" : buildVersion;
    }

    // Reads "key: value" lines from the asset; lines starting with '#' are skipped.
    private static Map<String, String> readFromFile(Context context) {
        Map<String, String> result = new HashMap<>();
        AssetManager assets = context.getAssets();

        if (assets != null) {
            try (InputStream stream = assets.open("PackageBuildInfo.txt");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (!line.startsWith("#")) {
                        // A limit of 2 splits only at the first colon, so "BuildVersion: 1:2"
                        // gives key BuildVersion and value "1:2"; lines without a colon are
                        // skipped.
                        String[] parts = line.split(":", 2);
                        if (parts.length == 2) {
                            String key = parts[0].trim();
                            String value = parts[1].trim();
                            // A repeated key keeps its last value.
                            result.put(key, value);
                        }
                    }
                }
            } catch (Exception e) {
                // Read errors are printed rather than rethrown, so a missing or malformed asset
                // does not fail construction.
                e.printStackTrace();
            }
        }
        return result;
    }
}
