/*
 * Runs --summarise in a child JVM against one meeting JSON written straight into the data dir. The
 * llama-server from stubs/bin does the summary work, and summary models are downloaded from a
 * loopback server. The test then checks argument errors and a resources dir that has no
 * llama-server. The first run names the lite model, the second lets the engine pick one, and the
 * error runs happen after the server is stopped, so they must fail before any download.
 */
package com.lannotro.murmur

import com.lannotro.murmur.summary.SummaryModel
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SummariseTest {
    @Test
    fun `--summarise writes the AI summary with llama-server, and fails plainly`(@TempDir data: File) {
        File(data, "meetings").mkdirs()
        // Four utterances, with OTHERS named Ben in the speakers map.
        File(data, "meetings/m1.json").writeText(
            """{"id":"m1","title":"Garden","startedAt":1,"status":"READY","speakers":{"OTHERS":"Ben"},"transcript":{"utterances":[
            {"speaker":"YOU","startMs":0,"text":"Welcome. The garden budget is tight this year."},
            {"speaker":"OTHERS","startMs":5000,"text":"New benches would eat the garden budget. Paint is cheap."},
            {"speaker":"YOU","startMs":9000,"text":"Then the paint budget pays for benches."},
            {"speaker":"OTHERS","startMs":14000,"text":"I'll call the council on Monday."}]}}""",
        )
        // Every model is served, so the engine's own pick can download too.
        val (server, url) = serveFiles(SummaryModel.all().associate { "/" + it.path to "GGUF model".toByteArray() })
        val props = mapOf("murmur.resourcesDir" to File("stubs/bin").absolutePath, "murmur.summaryModelsUrl" to url)
        try {
            val run = runMurmur(data, "--summarise", "m1", "lite", props = props)
            assertEquals(0, run.exit, run.err)
            assertTrue(run.err.contains("summary model: lite (") && run.err.contains("  100%") && run.err.contains(Regex("written in \\d+ s")), run.err)
            // Keeps only the "- " lines that follow the AI summary heading under the meeting's
            // title.
            val ai = run.out.substringAfter("# Garden (m1)\n").substringAfter("## AI summary (beta)\n").lines().takeWhile { it.startsWith("- ") }
            assertEquals(
                listOf(
                    "- The garden budget is tight this year.",
                    "- New benches would eat the garden budget.",
                    "- Then the paint budget pays for benches.",
                    "- Ben: I'll call the council on Monday.",
                ),
                ai,
                run.out,
            )
            // Without a model name, the engine's pick for this computer (no tier in the settings).
            val picked = runMurmur(data, "--summarise", "m1", props = props)
            assertEquals(0, picked.exit, picked.err)
            // The backreference \1 requires the model that was used to be the same one reported as
            // picked for this computer.
            assertTrue(picked.err.contains(Regex("summary model: (\\w+) .*picked for this computer: \\1")), picked.err)
        } finally {
            server.stop(0)
        }
        // No meeting id is a usage error, and the run exits with 2.
        assertEquals(2, runMurmur(data, "--summarise").exit)
        // Unknown meeting or unknown model: each exits with 1 and states why.
        for ((args, why) in listOf(
            listOf("nope", "lite") to "failed: no meeting nope",
            listOf("m1", "huge") to "failed: no model huge",
        )) {
            val run = runMurmur(data, "--summarise", *args.toTypedArray(), props = props)
            assertTrue(run.exit == 1 && run.err.contains(why), run.err)
        }
        // The data dir is used as the resources dir, and it holds no llama-server.
        val bare = runMurmur(data, "--summarise", "m1", "lite", props = mapOf("murmur.resourcesDir" to data.path))
        assertTrue(bare.exit == 1 && bare.err.contains("failed: no llama-server in"), bare.err)
    }
}
