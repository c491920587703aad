/*
 * Builds DriverSource entries from a JSON registry whose root object holds a sources array. load
 * reads the registry through a caller-supplied opener and hands the text to parse, and either step
 * turns failure into null.
 */
package com.welvelix.android.data.driver

import java.io.InputStream
import org.json.JSONObject

/**
 * Loads the driver source registry from the bundled `driver_sources.json` asset.
 */
class DriverSourceCatalog(val sources: List<DriverSource>) {

    companion object {
        const val ASSET_NAME = "driver_sources.json"

        /**
         * Parse the registry. Returns null on an empty / malformed / wrong-schema
         * payload.
         */
        fun parse(json: String): DriverSourceCatalog? {
            val root = try { JSONObject(json) } catch (_: Exception) { return null }
            // A root without a sources array gives null, but an empty array gives a catalog with
            // no sources.
            val array = try { root.optJSONArray("sources") } catch (_: Exception) { return null }
                ?: return null
            val out = buildList {
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    // Entries missing a non-blank id or apiUrl are skipped rather than failing the
                    // whole parse.
                    val id = obj.optString("id").takeIf(String::isNotBlank) ?: continue
                    val apiUrl = obj.optString("apiUrl").takeIf(String::isNotBlank) ?: continue
                    add(
                        DriverSource(
                            id = id,
                            name = obj.optString("name").takeIf(String::isNotBlank) ?: id,
                            description = obj.optString("description").orEmpty(),
                            apiUrl = apiUrl,
                            repoUrl = obj.optString("repoUrl").orEmpty(),
                            gpuVendor = obj.optString("gpuVendor").orEmpty(),
                        ),
                    )
                }
            }
            return DriverSourceCatalog(out)
        }

        /** Load from the bundled asset, returning null if it is missing or invalid. */
        fun load(open: (String) -> InputStream): DriverSourceCatalog? = try {
            // use closes the stream even if reading throws, and a null from parse passes straight
            // through.
            open(ASSET_NAME).use { parse(it.bufferedReader().readText()) }
        } catch (_: Exception) {
            null
        }
    }
}
