package com.lannotro.murmur

import java.io.File

/**
 * Single place that decides where Murmur keeps its on-disk state.
 *
 * macOS:   ~/Library/Application Support/Murmur
 * Windows: %LOCALAPPDATA%/Murmur
 * Linux:   $XDG_DATA_HOME/murmur  (default: ~/.local/share/murmur)
 */
object AppDirs {

    /**
     * Resolved once per process, so later changes to the property or variable have no effect. The
     * directory is created on first access.
     */
    val dataDir: File by lazy {
        // A system property or environment variable overrides the default.
        val override = System.getProperty("murmur.dataDir") ?: System.getenv("MURMUR_DATA_DIR")
        val resolved = if (override != null) File(override) else defaultDataDir()
        resolved.apply { mkdirs() }
    }

    /**
     * Only dataDir is created. These subdirectories are not created here.
     */
    val modelsDir: File get() = File(dataDir, "models")
    val meetingsDir: File get() = File(dataDir, "meetings")
    val licenseFile: File get() = File(dataDir, "license.txt")

    private fun defaultDataDir(): File {
        // A missing os.name falls through to the Linux branch.
        val os = System.getProperty("os.name") ?: ""
        val home = System.getProperty("user.home")
        return resolveDataDir(os, home, System::getenv)
    }

    /**
     * Pure lookup: given an OS name, user home, and env-var reader, returns the
     * data dir the app should use.
     */
    fun resolveDataDir(os: String, home: String, env: (String) -> String?): File = when {
        os.startsWith("Mac") -> File(home, "Library/Application Support/Murmur")
        os.startsWith("Windows") -> {
            val local = env("LOCALAPPDATA") ?: File(home, "AppData/Local").path
            File(local, "Murmur")
        }
        else -> {
            val xdg = env("XDG_DATA_HOME") ?: "$home/.local/share"
            File(xdg, "murmur")
        }
    }
}
