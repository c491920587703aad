package com.welvelix.android.data.driver

/** One entry of `driver_sources.json`: a GitHub releases API URL offering driver ZIPs. */
data class DriverSource(
    val id: String,
    val name: String,
    val description: String,
    val apiUrl: String,
    val repoUrl: String,
    val gpuVendor: String,
)
