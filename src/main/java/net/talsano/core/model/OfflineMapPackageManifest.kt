/*
 * Describes one downloadable offline map package by size, zoom range and SHA-256 digest; format
 * defaults to pmtiles, and downloadUrl may be null.
 */
package net.talsano.core.model

data class OfflineMapPackageManifest(
    val id: String,
    val name: String,
    val version: String,
    val format: String = "pmtiles",
    val sizeBytes: Long,
    val minZoom: Int,
    val maxZoom: Int,
    val sha256: String,
    val downloadUrl: String? = null,
)
