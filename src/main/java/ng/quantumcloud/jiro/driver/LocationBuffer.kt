package ng.quantumcloud.jiro.driver

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File

/**
 * Offline-first location persistence with a hard ring-buffer cap.
 *
 * Location points are appended to a file rather than dropped; callers
 * read the oldest points with [peek] and remove them with [drainOldest]
 * once they've been shipped.
 *
 * Capped at 5000 lines; beyond that the oldest lines are dropped.
 *
 * Format: line-delimited JSON, one location point per line.
 */
class LocationBuffer(context: Context) {

    private val file = File(context.filesDir, FILE_NAME)
    /**
     * All file access goes through this lock, so appends and rewrites never interleave within this
     * instance.
     */
    private val lock = Any()
    /** Oldest lines that trimming dropped since the last [peek]; they are no longer in the file. */
    private var trimmedSincePeek = 0

    fun add(point: JSONObject) {
        synchronized(lock) {
            try {
                // One JSON object per line; JSONObject.toString() escapes newlines, so a point
                // never spans two lines.
                file.appendText("$point\n")
            } catch (t: Throwable) {
                Log.w(TAG, "append failed: ${t.message}")
            }
            // Trim runs even after a failed append, re-reading the whole file on every add.
            trimIfNeeded()
        }
    }

    /** Oldest `max` non-blank lines (oldest-first). */
    fun peek(max: Int): List<String> = synchronized(lock) {
        trimmedSincePeek = 0
        if (!file.exists()) return emptyList()
        return try {
            // Blank lines are skipped, so the counts here match drainOldest, which filters the
            // same way.
            file.readLines().filter { it.isNotBlank() }.take(max)
        } catch (t: Throwable) { emptyList() }
    }

    /** Remove the oldest `count` lines after they've been shipped. */
    fun drainOldest(count: Int) {
        synchronized(lock) {
            if (!file.exists()) return
            // A failed read leaves the file as it is.
            val lines = try { file.readLines().filter { it.isNotBlank() } } catch (t: Throwable) { return }
            // Passing the size of the list peek returned removes exactly those points, because
            // both count only non-blank lines in file order; those that trimming already dropped
            // are not counted twice.
            val rest = lines.drop((count - trimmedSincePeek).coerceAtLeast(0))
            try {
                file.writeText(rest.joinToString("") { "$it\n" })
            } catch (t: Throwable) {
                Log.w(TAG, "drain rewrite failed: ${t.message}")
            }
        }
    }

    fun size(): Int = synchronized(lock) {
        if (!file.exists()) return 0
        return try { file.readLines().count { it.isNotBlank() } } catch (t: Throwable) { 0 }
    }

    private fun trimIfNeeded() {
        val lines = try { file.readLines().filter { it.isNotBlank() } } catch (t: Throwable) { return }
        // The file may hold up to 5000 points before anything is dropped.
        if (lines.size <= MAX_LINES) return

        // Drop the oldest lines to bound disk use.
        val trimmed = lines.takeLast(MAX_LINES)
        // For example, 5003 lines keeps the newest 5000 and drops 3.
        val dropped = lines.size - trimmed.size
        Log.w(TAG, "buffer over $MAX_LINES — dropping $dropped oldest fixes")
        try {
            file.writeText(trimmed.joinToString("") { "$it\n" })
            trimmedSincePeek += dropped
        } catch (t: Throwable) { /* non-fatal */ }
    }

    companion object {
        private const val TAG = "JiroBuffer"
        private const val FILE_NAME = "location_buffer.jsonl"
        private const val MAX_LINES = 5000
    }
}
