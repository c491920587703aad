package com.welvelix.android.data.driver

/**
 * One installed driver under `files/drivers/<id>/`. [id] is the folder name (the `gpu_driver`
 * value); [library] the library file named by driver.lib; [valid] when that library exists.
 */
data class DriverEntry(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val library: String,
    val valid: Boolean,
)
