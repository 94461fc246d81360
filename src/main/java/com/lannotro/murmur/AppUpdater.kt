package com.lannotro.murmur

import com.lannotro.murmur.updates.InstallResult
import com.lannotro.murmur.updates.ReleaseFile
import com.lannotro.murmur.updates.UpdateChecker
import com.lannotro.murmur.updates.UpdateException
import com.lannotro.murmur.updates.UpdateInstaller
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Downloads, verifies, and installs a release on macOS.
 *
 * The swap runs in a helper script that waits for this process to exit first, and moves
 * the bundle aside rather than deleting it, so a failed swap puts the previous version back.
 * Everything the helper needs is written to the updates directory before this process exits.
 *
 * Checks, in order, before the update is staged:
 * - size and sha256 of the download against the release;
 * - the image mounts and contains a bundle with the offered version and the running app's
 *   bundle identifier;
 * - that bundle's code signature verifies, it is signed by the same Team ID as the
 *   running app, and `spctl` accepts it.
 *
 * Seams: [run] runs a system tool, [quit] stops this process, and [pid] reports the pid
 * the helper waits on.
 */
class AppUpdater(
    private val bundle: File,
    private val dir: File,
    private val currentVersion: String,
    private val userAgent: String,
    private val run: (List<String>, timeoutSeconds: Long) -> Pair<Int, String> = ::runTool,
    private val quit: () -> Unit,
    private val pid: () -> Long = { ProcessHandle.current().pid() },
) : UpdateInstaller {

    /** Null when this copy can install; otherwise a sentence fit for the tray tooltip. */
    override fun checkUpdatable(): String? {
        val path = bundle.absolutePath
        val parent = bundle.parentFile
        if (!bundle.name.endsWith(".app") || !bundle.isDirectory || parent == null) {
            return "Murmur isn't running from an app."
        }
        when {
            // Gatekeeper runs quarantined apps from a randomized translocated path, so replacing
            // that path would not update the copy the user launches.
            path.contains("/AppTranslocation/") ->
                return "Murmur is running from where it was downloaded. Move it to Applications to update it from here."
            path.startsWith("/Volumes/") ->
                return "Murmur is running from its disk image or another disk. Drag it to Applications to update it from here."
            !Files.isWritable(parent.toPath()) ->
                return "Murmur can't replace itself in ${parent.path} (no permission)."
        }
        if (teamId == null) {
            return "This copy of Murmur isn't signed, so it can't check an update's signature."
        }
        return null
    }

    /**
     * Downloads [release] (or reuses a verified download from an earlier attempt) and
     * extracts a verified copy of the bundle into the updates directory.
     */
    override suspend fun downloadRelease(version: String, release: ReleaseFile, onProgress: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            checkUpdatable()?.let { throw UpdateException(it) }
            // Checked before the version is used in file names and as a helper argument. "1.4.2"
            // passes, "1.4-beta" doesn't.
            if (!version.matches(VERSION_RE) || !UpdateChecker.isNewer(version, currentVersion)) {
                throw UpdateException("The offered version ($version) isn't newer than this one.")
            }
            dir.mkdirs()
            // Drop any ready marker for this version before its files change.
            File(dir, "ready-$version").delete()

            val dmg = File(dir, "Murmur-$version.dmg")
            // A file left by an earlier attempt is reused only when both its size and sha256 match
            // the release.
            if (dmg.length() != release.size || sha256(dmg) != release.sha256.lowercase()) {
                fetchAndVerify(release, dmg, onProgress)
            }
            // Also reports completion when a verified earlier download was reused.
            onProgress(1f)
            // Stops here if the job was cancelled during or right after the download, before
            // anything is mounted.
            ensureActive()

            val app = stagedApp(version)
            // Clears any earlier staged copy so ditto doesn't merge new files into an old bundle.
            deleteInside(app.parentFile)
            val mountpoint = File(dir, "mount-$version")
            // A mount left by an interrupted attempt is detached first; otherwise attaching to the
            // same mountpoint would fail.
            detachImage(mountpoint)
            mountpoint.mkdirs()
            try {
                val attach = run(
                    listOf(
                        "/usr/bin/hdiutil", "attach", "-nobrowse", "-readonly", "-noautoopen",
                        "-mountpoint", mountpoint.path, dmg.path,
                    ),
                    180,
                )
                if (attach.first != 0) {
                    throw UpdateException("The downloaded disk image couldn't be opened. Nothing was installed.")
                }
                val source = File(mountpoint, "Murmur.app")
                if (!source.isDirectory) {
                    throw UpdateException("The download doesn't contain Murmur. Nothing was installed.")
                }
                verifyBundle(source, version)
                app.parentFile.mkdirs()
                val copy = run(listOf("/usr/bin/ditto", source.path, app.path), 300)
                if (copy.first != 0) {
                    throw UpdateException("The update couldn't be copied (is the disk full?). Nothing was installed.")
                }
            } finally {
                // Runs even when verification throws, so a failed check never leaves the image
                // mounted.
                detachImage(mountpoint)
            }

            // The extracted copy's signature is checked again.
            val post = run(listOf("/usr/bin/codesign", "--verify", "--deep", "--strict", app.path), 120)
            if (post.first != 0) {
                // Removes the copy that failed, so its folder can't be picked up later.
                deleteInside(app.parentFile)
                throw UpdateException("The copied update failed its signature check. Nothing was installed.")
            }
            // The ready marker is written last, only after the second signature check, and isReady
            // needs it plus Info.plist, so an interrupted extraction never counts as ready.
            File(dir, "ready-$version").writeText(release.sha256)
            dmg.delete() // the extracted copy is all an install needs
        }
    }

    fun isReady(version: String): Boolean =
        version.matches(VERSION_RE) &&
            File(dir, "ready-$version").isFile &&
            File(stagedApp(version), "Contents/Info.plist").isFile

    /**
     * Spawns the detached swap script and quits this process.
     */
    override fun install(version: String, reopen: Boolean) {
        // Checked again because the app's location or the folder's permissions may have changed
        // since the download.
        checkUpdatable()?.let { throw UpdateException(it) }
        if (!isReady(version)) {
            throw UpdateException("The downloaded update is gone. Download it again.")
        }
        val script = File(dir, "install.sh")
        script.writeText(INSTALL_SCRIPT)
        val result = File(dir, "result.json")
        // A stale outcome is removed first, so the next readResult reports only this attempt.
        result.delete()
        // The argument order must match the script's positional parameters $1 to $7.
        val command = listOf(
            "/usr/bin/nohup", "/bin/sh", script.path,
            pid().toString(), bundle.path, stagedApp(version).path, previousApp().path,
            result.path, version, if (reopen) "1" else "0",
        )
        try {
            ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(File(dir, "install.log"))
                .start() // nohup keeps it running after this process quits
        } catch (e: IOException) {
            throw UpdateException("The installer couldn't start. Nothing was changed.")
        }
        // The script polls this pid every 0.1 s for up to 600 rounds (about 60 s) and gives up if
        // this process is still running.
        quit()
    }

    /** Reads and clears the helper's outcome, if an install was attempted. Best-effort. */
    override fun readResult(): InstallResult? {
        val file = File(dir, "result.json")
        val result = if (file.isFile) {
            // A missing or malformed result gives null rather than an exception; the file is
            // deleted either way.
            runCatching { json.decodeFromString<InstallResult>(file.readText()) }.getOrNull()
        } else null
        file.delete()
        cleanup()
        return result
    }

    /** Best-effort removal of what this build no longer needs: downloads for the running
     * version or older, and the previous bundle. */
    fun cleanup() {
        if (!dir.isDirectory) return
        runCatching { deleteInside(previousApp().parentFile) }
        val entries = dir.listFiles().orEmpty()
        for (entry in entries) {
            runCatching {
                // Either group carries the version, depending on the name. For
                // "Murmur-1.4.dmg.part", group 1 is empty and group 2 is "1.4".
                val match = Regex("^(?:staged|ready|mount)-(.+)$|^Murmur-(.+)\\.dmg(?:\\.part)?$")
                    .find(entry.name) ?: return@runCatching
                val version = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: return@runCatching
                // Entries for versions newer than the running one are kept as a possible pending
                // update. With 1.3 running, staged-1.4 stays and staged-1.3 goes.
                if (UpdateChecker.isNewer(version, currentVersion)) return@runCatching
                // A mountpoint is detached before removal; deleting through a live mount would
                // reach into the image.
                if (entry.name.startsWith("mount-")) {
                    detachImage(entry)
                    entry.delete()
                } else {
                    deleteInside(entry)
                }
            }
        }
    }

    /** Checks the bundle's version, identifier, signature, Team ID and notarization. */
    private fun verifyBundle(source: File, version: String) {
        val plist = File(source, "Contents/Info.plist").path
        val seen = run(listOf("/usr/libexec/PlistBuddy", "-c", "Print :CFBundleShortVersionString", plist), 30)
            .second.trim()
        // The match must be exact, so "1.4.0" doesn't stand in for "1.4".
        if (seen != version) {
            throw UpdateException("The download is Murmur $seen, not $version. Nothing was installed.")
        }
        val id = run(listOf("/usr/libexec/PlistBuddy", "-c", "Print :CFBundleIdentifier", plist), 30)
            .second.trim()
        val expected = run(
            listOf("/usr/libexec/PlistBuddy", "-c", "Print :CFBundleIdentifier", File(bundle, "Contents/Info.plist").path),
            30,
        ).second.trim()
        if (id != expected) {
            throw UpdateException("The download isn't Murmur. Nothing was installed.")
        }
        val verify = run(listOf("/usr/bin/codesign", "--verify", "--deep", "--strict", source.path), 120)
        if (verify.first != 0) {
            throw UpdateException("The update's signature doesn't check out. Nothing was installed.")
        }
        // teamId is non-null here, since checkUpdatable passed; a download with no Team ID yields
        // null and fails.
        if (readTeamId(source) != teamId) {
            throw UpdateException("The update isn't signed by Bluefield Software. Nothing was installed.")
        }
        val assess = run(listOf("/usr/sbin/spctl", "--assess", "--type", "execute", source.path), 120)
        if (assess.first != 0) {
            throw UpdateException("macOS doesn't accept the update as notarized. Nothing was installed.")
        }
    }

    private suspend fun fetchAndVerify(release: ReleaseFile, dmg: File, onProgress: (Float) -> Unit) {
        withContext(Dispatchers.IO) {
            val part = File(dir, dmg.name + ".part")
            var mismatch = false
            // URLs that aren't allowed are skipped silently; if none remain, the connection error
            // is reported.
            for (url in release.urls.filter(::isAllowedUrl)) {
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var bytes = 0L
                    val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000
                        readTimeout = 30_000
                        setRequestProperty("User-Agent", userAgent)
                    }
                    try {
                        // The finally block still disconnects on continue. A non-200 answer counts
                        // as a failed connection, not a mismatch.
                        if (connection.responseCode != 200) continue
                        connection.inputStream.use { input ->
                            part.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    bytes += read
                                    // Reading stops as soon as more than release.size bytes have
                                    // arrived, so an oversized body is never written in full;
                                    // bytes then exceeds the size and the check below fails.
                                    if (bytes > release.size) break
                                    output.write(buffer, 0, read)
                                    digest.update(buffer, 0, read)
                                    onProgress(bytes.toFloat() / release.size)
                                }
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                    // Both the byte count and the digest must match before the file takes its
                    // final name, so a truncated or altered body never becomes
                    // Murmur-<version>.dmg.
                    if (bytes == release.size && digest.digest().toHex() == release.sha256.lowercase()) {
                        // Files.move with ATOMIC_MOVE in the same directory means the .dmg appears
                        // only when it is complete and verified; a crash leaves at most the .part
                        // file.
                        Files.move(
                            part.toPath(),
                            dmg.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                        return@withContext
                    }
                    // Wrong size or wrong digest; another URL may still hold the right file.
                    mismatch = true
                } catch (e: CancellationException) {
                    // Cancellation removes the partial file and is rethrown so the coroutine still
                    // ends; the IOException branch below doesn't catch it.
                    part.delete()
                    throw e
                } catch (e: IOException) {
                    // Try the next URL.
                }
                part.delete()
            }
            part.delete()
            throw UpdateException(
                if (mismatch) {
                    "The download didn't match the release, so nothing was installed. Try again later."
                } else {
                    "Couldn't download the update. Check your connection and try again."
                },
            )
        }
    }

    // HTTPS only, except for loopback addresses.
    private fun isAllowedUrl(url: String): Boolean =
        url.startsWith("https://") || url.startsWith("http://127.0.0.1:") || url.startsWith("http://localhost:")

    // Team Identifier of [target]'s signature; null when codesign fails or reports "not".
    private fun readTeamId(target: File): String? {
        val (code, output) = run(listOf("/usr/bin/codesign", "-dv", "--verbose=2", target.path), 30)
        if (code != 0) return null
        // With \S+, "TeamIdentifier=not set" captures "not", which is treated as unsigned.
        val id = Regex("TeamIdentifier=(\\S+)").find(output)?.groupValues?.get(1)
        return if (id == null || id == "not") null else id
    }

    // The running bundle's Team ID, resolved once.
    private val teamId: String? by lazy { readTeamId(bundle) }

    private fun detachImage(mountpoint: File) {
        if (!mountpoint.exists()) return
        // A plain detach is tried first; -force is used only if it fails, for example when the
        // volume is busy.
        val code = run(listOf("/usr/bin/hdiutil", "detach", mountpoint.path), 60).first
        if (code != 0) {
            run(listOf("/usr/bin/hdiutil", "detach", "-force", mountpoint.path), 60)
        }
        // File.delete only removes the mountpoint once it is an empty directory.
        mountpoint.delete()
    }

    private fun stagedApp(version: String) =
        File(File(dir, "staged-$version"), "Murmur.app")

    private fun previousApp() = File(File(dir, "previous"), "Murmur.app")

    // Refuses to delete anything outside the updates directory, or the directory itself.
    private fun deleteInside(target: File) {
        val base = dir.toPath().toAbsolutePath().normalize()
        val path = target.toPath().toAbsolutePath().normalize()
        // Example with dir /u: target /u/../x normalizes to /x and is rejected, and /u itself is
        // rejected too.
        require(path.startsWith(base) && path != base) { "refusing to delete $target outside $dir" }
        deleteRecursively(path)
    }

    companion object {
        /**
         * Extra fields in result.json don't fail decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        // Accepted version strings; they become file names and the helper's arguments.
        private val VERSION_RE = Regex("\\d+(\\.\\d+){0,3}")

        /**
         * The detached install helper. Arguments: pid to wait for, bundle path, staged
         * bundle path, previous-copy path, result path, version, reopen flag ("1"/"0").
         *
         * The bundle is moved aside rather than overwritten in place, and moved back if
         * the new version can't be put in place.
         */
        private val INSTALL_SCRIPT = """
            |#!/bin/sh
            |pid="$1"; app="$2"; staged="$3"; backup="$4"; result="$5"; version="$6"; reopen="$7"
            |say() { printf '{"version":"%s","ok":%s,"reason":"%s"}\n' "${'$'}version" "${'$'}1" "${'$'}2" > "${'$'}result"; }
            |reopen() { if [ "${'$'}reopen" = 1 ]; then open "${'$'}app"; fi; }
            |case "${'$'}app" in /*.app) ;; *) say false "unexpected app path"; exit 1 ;; esac
            |case "${'$'}staged" in */staged-*/Murmur.app) ;; *) say false "unexpected update path"; exit 1 ;; esac
            |case "${'$'}backup" in */previous/Murmur.app) ;; *) say false "unexpected backup path"; exit 1 ;; esac
            |i=0
            |while kill -0 "${'$'}pid" 2>/dev/null; do
            |  i=${'$'}((i + 1))
            |  if [ "${'$'}i" -gt 600 ]; then say false "Murmur did not quit"; exit 1; fi
            |  sleep 0.1
            |done
            |if [ ! -d "${'$'}staged" ]; then say false "the downloaded version is missing"; reopen; exit 1; fi
            |rm -rf "${'$'}backup"
            |mkdir -p "${'$'}(dirname "${'$'}backup")"
            |if ! mv "${'$'}app" "${'$'}backup"; then say false "could not move the current version aside"; reopen; exit 1; fi
            |if ! mv "${'$'}staged" "${'$'}app"; then
            |  mv "${'$'}backup" "${'$'}app"
            |  say false "could not put the new version in place"; reopen; exit 1
            |fi
            |say true ""
            |reopen
            |exit 0
            """.trimMargin() + "\n"

        /** Lowercase hex sha256 of [file]. */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().toHex()
        }

        /** Deletes [target] and, for a directory, everything under it. */
        fun deleteRecursively(target: Path) {
            // NOFOLLOW_LINKS lets a dangling symlink still count as existing and be removed.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return
            // A symlink is deleted as a link, never followed.
            if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(target)
                return
            }
            Files.walkFileTree(
                target,
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        Files.delete(file)
                        return FileVisitResult.CONTINUE
                    }

                    override fun postVisitDirectory(dir: Path, exception: IOException?): FileVisitResult {
                        // Rethrown so that a directory whose entries couldn't all be visited is
                        // not deleted.
                        if (exception != null) throw exception
                        Files.delete(dir)
                        return FileVisitResult.CONTINUE
                    }
                },
            )
        }

        /**
         * Negative bytes format as two digits, e.g. -1 becomes "ff".
         */
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
    }
}
