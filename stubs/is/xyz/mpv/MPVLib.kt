// Stand-in for mpv's native player engine (is.xyz.mpv.MPVLib, the JNI binding of libmpv), which
// no registry serves and which cannot run here; only the members MpvBackend, MpvLogger and
// WakoPlayerView call. It keeps the options and properties it is given, answers reads from them
// and sends its observers the events an mpv core sends for the commands it gets: loadfile ends the
// current file, then starts and loads the new one, stop ends it, seek moves time-pos. It opens,
// decodes and draws nothing, so nothing is known of a file's duration or tracks and time-pos only
// moves by seek.
package `is`.xyz.mpv

import android.content.Context
import android.view.Surface
import java.util.concurrent.CopyOnWriteArrayList

object MPVLib {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)
    }

    interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    // mpv's event ids and property formats.
    private const val EVENT_START_FILE = 6
    private const val EVENT_END_FILE = 7
    private const val EVENT_FILE_LOADED = 8
    private const val EVENT_PLAYBACK_RESTART = 21
    private const val FORMAT_STRING = 1
    private const val FORMAT_FLAG = 3
    private const val FORMAT_INT64 = 4
    private const val FORMAT_DOUBLE = 5
    private const val LOG_ERROR = 20

    private val properties = HashMap<String, Any>()
    private val observed = HashMap<String, Int>()
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = CopyOnWriteArrayList<LogObserver>()
    private var created = false
    private var surface: Surface? = null

    /** True: the stand-in is part of the build, so there is no native library that could be missing. */
    @JvmStatic
    fun isAvailable(): Boolean = true

    @JvmStatic
    @Synchronized
    fun create(context: Context) {
        check(!created) { "mpv core already created" }
        created = true
    }

    @JvmStatic
    @Synchronized
    fun init() {
        check(created) { "mpv core not created" }
        properties["pause"] = false
        properties["idle-active"] = true
        properties["track-list/count"] = 0L
    }

    @JvmStatic
    @Synchronized
    fun destroy() {
        created = false
        properties.clear()
        observed.clear()
        observers.clear()
        logObservers.clear()
        surface = null
    }

    @JvmStatic
    @Synchronized
    fun attachSurface(surface: Surface?) {
        this.surface = surface
    }

    @JvmStatic
    @Synchronized
    fun detachSurface() {
        surface = null
    }

    @JvmStatic
    @Synchronized
    fun setOptionString(name: String, value: String): Int {
        properties[name] = value
        return 0
    }

    @JvmStatic
    fun command(cmd: Array<out String>) {
        when (cmd.firstOrNull()) {
            "loadfile" -> {
                val url = cmd.getOrNull(1) ?: return
                // A file still current ends first (its END_FILE), as loadfile replaces it.
                if (getPropertyString("path") != null) endFile()
                synchronized(this) {
                    properties["path"] = url
                    properties["idle-active"] = false
                    properties["eof-reached"] = false
                }
                send(EVENT_START_FILE)
                // The start option: "+12.5" seconds in; a percent needs the duration, unknown here.
                val start = getPropertyString("start")?.takeIf { it.startsWith("+") }?.drop(1)?.toDoubleOrNull()
                setPropertyDouble("time-pos", start ?: 0.0)
                send(EVENT_FILE_LOADED)
                send(EVENT_PLAYBACK_RESTART)
            }
            "stop" -> endFile()
            "seek" -> {
                val target = cmd.getOrNull(1)?.toDoubleOrNull() ?: return
                val relative = cmd.getOrNull(2) != "absolute"
                setPropertyDouble("time-pos", (if (relative) (getPropertyDouble("time-pos") ?: 0.0) + target else target).coerceAtLeast(0.0))
                send(EVENT_PLAYBACK_RESTART)
            }
            "set" -> if (cmd.size >= 3) setPropertyString(cmd[1], cmd[2])
            "sub-add" -> {
                // sub-add URL [flags [title [lang]]]: a new external subtitle track, selected with "select".
                val url = cmd.getOrNull(1) ?: return
                val index = getPropertyInt("track-list/count") ?: 0
                val id = (0 until index).filter { getPropertyString("track-list/$it/type") == "sub" }
                    .mapNotNull { getPropertyInt("track-list/$it/id") }.maxOrNull()?.plus(1) ?: 1
                synchronized(this) {
                    properties["track-list/$index/type"] = "sub"
                    properties["track-list/$index/id"] = id.toLong()
                    properties["track-list/$index/external"] = true
                    properties["track-list/$index/external-filename"] = url
                    cmd.getOrNull(3)?.let { properties["track-list/$index/title"] = it }
                    cmd.getOrNull(4)?.let { properties["track-list/$index/lang"] = it }
                }
                if (cmd.getOrNull(2) == "select") setPropertyString("sid", id.toString())
                setPropertyInt("track-list/count", index + 1)
            }
            "sub-remove" -> {
                val id = cmd.getOrNull(1)?.toIntOrNull() ?: return
                val count = getPropertyInt("track-list/count") ?: 0
                val index = (0 until count).firstOrNull {
                    getPropertyString("track-list/$it/type") == "sub" && getPropertyInt("track-list/$it/id") == id
                } ?: return
                synchronized(this) {
                    // Later tracks move up one place, as in mpv's track-list.
                    for (i in index until count) {
                        properties.keys.filter { it.startsWith("track-list/$i/") }.forEach { properties.remove(it) }
                        properties.keys.filter { it.startsWith("track-list/${i + 1}/") }.forEach { key ->
                            properties["track-list/$i/" + key.removePrefix("track-list/${i + 1}/")] = properties.remove(key)!!
                        }
                    }
                }
                setPropertyInt("track-list/count", count - 1)
            }
            else -> log(LOG_ERROR, "Command '${cmd.firstOrNull()}' is not known to this stand-in")
        }
    }

    // Ends the current file: its END_FILE event, and the core goes idle.
    private fun endFile() {
        synchronized(this) {
            properties.remove("path")
            properties["idle-active"] = true
        }
        send(EVENT_END_FILE)
    }

    @JvmStatic
    fun getPropertyInt(name: String): Int? = when (val v = get(name)) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull()
        else -> null
    }

    @JvmStatic
    fun getPropertyDouble(name: String): Double? = when (val v = get(name)) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    @JvmStatic
    fun getPropertyBoolean(name: String): Boolean? = when (val v = get(name)) {
        is Boolean -> v
        "yes" -> true
        "no" -> false
        else -> null
    }

    @JvmStatic
    fun getPropertyString(name: String): String? = when (val v = get(name)) {
        is Boolean -> if (v) "yes" else "no"
        null -> null
        else -> v.toString()
    }

    @JvmStatic
    fun setPropertyInt(name: String, value: Int) = set(name, value.toLong())

    @JvmStatic
    fun setPropertyDouble(name: String, value: Double) = set(name, value)

    @JvmStatic
    fun setPropertyBoolean(name: String, value: Boolean) = set(name, value)

    @JvmStatic
    fun setPropertyString(name: String, value: String) = set(name, value)

    @JvmStatic
    @Synchronized
    fun observeProperty(name: String, format: Int) {
        observed[name] = format
    }

    @JvmStatic
    fun addObserver(observer: EventObserver) {
        observers.add(observer)
    }

    @JvmStatic
    fun removeObserver(observer: EventObserver) {
        observers.remove(observer)
    }

    @JvmStatic
    fun addLogObserver(observer: LogObserver) {
        logObservers.add(observer)
    }

    @Synchronized
    private fun get(name: String): Any? = properties[name]

    // Stores the value and tells observers of the property in the format they asked for.
    private fun set(name: String, value: Any) {
        val format = synchronized(this) {
            properties[name] = value
            observed[name]
        } ?: return
        observers.forEach { o ->
            when (format) {
                FORMAT_FLAG -> getPropertyBoolean(name)?.let { o.eventProperty(name, it) }
                FORMAT_INT64 -> getPropertyInt(name)?.let { o.eventProperty(name, it.toLong()) }
                FORMAT_DOUBLE -> getPropertyDouble(name)?.let { o.eventProperty(name, it) }
                FORMAT_STRING -> getPropertyString(name)?.let { o.eventProperty(name, it) }
                else -> o.eventProperty(name)
            }
        }
    }

    private fun send(eventId: Int) = observers.forEach { it.event(eventId) }

    private fun log(level: Int, text: String) = logObservers.forEach { it.logMessage("cplayer", level, text) }
}
