// Stand-in for an ELM327 OBD-II adapter: answers each command ending in CR, followed by its
// "\r\r>" prompt. AT commands get OK (ATZ and ATI the version line), mode 01 PID requests
// "41 <pid> <bytes>" from the values in [pids], anything else "?".
package app.dortetia.scan.standin

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class Elm327StandIn : LinePeer('\r') {
    /** Mode 01 PID in hex ("0C") to the data bytes the vehicle reports ("1A F8"). */
    val pids = ConcurrentHashMap<String, String>()

    /**
     * A real ELM327 echoes each command back until ATE0; this class never echoes.
     */
    override fun answer(line: String) {
        val command = line.uppercase(Locale.US).replace(" ", "")
        val text = when {
            command == "ATZ" || command == "ATI" -> VERSION
            command.startsWith("AT") -> "OK"
            command.length == 4 && command.startsWith("01") -> {
                val pid = command.substring(2)
                pids[pid]?.let { "41 $pid $it" } ?: "NO DATA"
            }
            else -> "?"
        }
        reply("$text\r\r>")
    }

    companion object {
        const val VERSION = "ELM327 v1.5"
    }
}
