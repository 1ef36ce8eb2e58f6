// Stand-in for the Raspberry Pi CAN bridge that the app pairs with over Bluetooth: answers
// newline-ended lines. PING gets PONG; "SEND <id> <hex bytes>" gets one "RX <id> <hex bytes>"
// line from each ECU it simulates, the second a little later than the first; any other command
// gets OK, and a line it cannot parse "ERR ...".
package app.dortetia.scan.standin

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class CanBridgeStandIn : LinePeer('\n') {
    /** Mode 01 PID to the data bytes that the ECUs report for it. */
    val pids = ConcurrentHashMap<Int, List<Int>>()

    override fun answer(line: String) {
        val words = line.uppercase(Locale.US).split(Regex("\\s+"))
        when {
            words[0] == "PING" -> reply("PONG\n")
            words[0] == "SEND" -> send(words.drop(1))
            words[0].matches(Regex("[A-Z]+")) -> reply("OK\n")
            else -> reply("ERR unknown command\n")
        }
    }

    private fun send(args: List<String>) {
        val id = args.firstOrNull()?.toIntOrNull(16)
        val frame = args.drop(1).map { it.toIntOrNull(16) ?: -1 }
        if (id == null || frame.size < 2 || frame.any { it !in 0..0xFF }) return reply("ERR bad frame\n")
        // A single ISO-TP frame: length, mode, PID. Unknown requests get a negative response.
        val mode = frame[1]
        val pid = frame.getOrNull(2)
        val values = if (mode == 0x01) pids[pid] else null
        val payload = values?.let { listOf(mode + 0x40, pid!!) + it } ?: listOf(0x7F, mode, 0x12)
        val bytes = (listOf(payload.size) + payload).joinToString(" ") { "%02X".format(it) }
        val ecus = if (id == FUNCTIONAL_ID) listOf(0x7E8, 0x7E9) else listOf(id + 8)
        ecus.forEachIndexed { index, ecu ->
            if (index > 0) Thread.sleep(SECOND_ECU_DELAY_MS)
            reply("RX %03X %s\n".format(ecu, bytes))
        }
    }

    private companion object {
        const val FUNCTIONAL_ID = 0x7DF
        const val SECOND_ECU_DELAY_MS = 60L
    }
}
