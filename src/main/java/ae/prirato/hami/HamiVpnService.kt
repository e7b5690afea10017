package ae.prirato.hami

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Local-only DNS firewall. Points the device's DNS at a fake address on a TUN, so an
 * app's lookups arrive at us as ordinary IP packets. We parse just enough of IPv4 + UDP to pull
 * out the DNS query, ask: is the name a known threat? If so we answer NXDOMAIN ourselves and the
 * connection never happens; otherwise we forward the query to the real resolver and hand back the
 * actual answer. Forwarding sockets are protect()-ed so they never loop through the tunnel.
 */
class HamiVpnService : VpnService() {

    companion object {
        const val ACTION_STOP = "ae.prirato.hami.STOP_VPN"
        /**
         * TUN_ADDR is the interface's own address; DNS_ADDR is only advertised as the resolver and
         * routed into the tunnel.
         */
        private const val TUN_ADDR = "10.111.222.1"
        private const val DNS_ADDR = "10.111.222.2"

        /**
         * Volatile because the reader thread polls it while stop() clears it from the main thread.
         */
        @Volatile
        var running = false
    }

    private var tun: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    /**
     * Forwarding can block up to 5 s per upstream, so it runs here, not on the reader; at most
     * four forwards run at once and the rest queue.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    private var upstream: List<InetAddress> = emptyList()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stop()
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeat start while the tunnel is up keeps the existing tunnel and reader.
        if (tun != null) return START_STICKY
        // Read once per tunnel, so later network changes take effect only after a restart.
        upstream = networkDns()

        val fd = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(TUN_ADDR, 32)
            .addDnsServer(DNS_ADDR)
            .addRoute(DNS_ADDR, 32) // only our fake resolver's queries enter the tunnel
            .setBlocking(true)
            .establish() ?: return START_NOT_STICKY
        tun = fd
        running = true
        reader = thread(name = "hami-dns") { loop(fd) }
        return START_STICKY
    }

    override fun onDestroy() {
        stop()
        pool.shutdownNow()
        super.onDestroy()
    }

    override fun onRevoke() {
        stop()
        super.onRevoke()
    }

    /**
     * Closing the descriptor is what ends a reader blocked in read(); the flag and interrupt only
     * stop it between packets.
     */
    private fun stop() {
        running = false
        reader?.interrupt()
        reader = null
        try {
            tun?.close()
        } catch (_: Exception) {
        }
        tun = null
    }

    private fun networkDns(): List<InetAddress> {
        val cm = getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork
        val lp = if (net != null) cm.getLinkProperties(net) else null
        // IPv4 only, since forwarding and replies are IPv4-only; DNS_ADDR is dropped so queries
        // never loop back to us.
        val found = lp?.dnsServers?.filter { it is Inet4Address && it.hostAddress != DNS_ADDR }
        // Fallback public resolver when the network reports no usable server.
        return found.orEmpty().ifEmpty { listOf(InetAddress.getByName("9.9.9.9")) }
    }

    // ---- packet loop ----
    private fun loop(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        val output = FileOutputStream(fd.fileDescriptor)
        // Each read returns at most one whole packet from the TUN.
        val buf = ByteArray(32767)
        while (running && !Thread.currentThread().isInterrupted) {
            val n = try {
                input.read(buf)
            } catch (_: Exception) {
                break
            }
            // 28 = minimal 20-byte IPv4 header + 8-byte UDP header; no more than that means no DNS
            // payload.
            if (n <= 28) continue
            val pkt = buf.copyOf(n)
            // Version nibble must be 4.
            if ((pkt[0].toInt() ushr 4) != 4) continue
            if ((pkt[9].toInt() and 0xFF) != 17) continue // UDP only
            // IHL counts 32-bit words: 0x45 gives 5 * 4 = 20 bytes.
            val ihl = (pkt[0].toInt() and 0x0F) * 4
            // IP header, UDP header and the 12-byte DNS header must all be present.
            if (n < ihl + 8 + 12) continue
            // Destination port, the second field of the UDP header.
            if (readUint16(pkt, ihl + 2) != 53) continue
            val dns = pkt.copyOfRange(ihl + 8, n)
            val name = qname(dns) ?: continue
            // Blocked names are answered inline on the reader; only forwards go to the pool.
            if (blocked(name)) {
                val deny = nxdomain(dns) ?: continue
                write(output, reply(pkt, ihl, deny))
            } else {
                // Answers from pool threads may return out of order; the DNS id in each payload
                // pairs them with queries.
                pool.execute {
                    val ans = forward(pkt, ihl, dns)
                    if (ans != null) write(output, ans)
                }
            }
        }
    }

    private fun blocked(host: String): Boolean =
        try {
            Hami.classifier(this).isBlockedHost(host)
        } catch (_: Exception) {
            false
        }

    private fun forward(pkt: ByteArray, ihl: Int, dns: ByteArray): ByteArray? {
        for (server in upstream) {
            try {
                DatagramSocket().use { s ->
                    protect(s)
                    // Without a timeout a silent upstream would hold a pool thread forever.
                    s.soTimeout = 5000
                    s.send(DatagramPacket(dns, dns.size, server, 53))
                    val rb = ByteArray(4096)
                    val rp = DatagramPacket(rb, rb.size)
                    // Only the DNS payload is kept; reply() builds fresh IP and UDP headers around
                    // it.
                    s.receive(rp)
                    return reply(pkt, ihl, rb.copyOf(rp.length))
                }
            } catch (_: Exception) {
                // try next upstream
            }
        }
        // Every upstream failed or timed out: no reply is written.
        return null
    }

    /**
     * Reader and pool threads share one output stream; serialising keeps each packet in a single
     * write.
     */
    @Synchronized
    private fun write(out: FileOutputStream, p: ByteArray) {
        try {
            out.write(p)
        } catch (_: Exception) {
        }
    }

    // ---- raw IPv4/UDP/DNS helpers (no dependencies) ----
    private fun readUint16(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    private fun qname(d: ByteArray): String? {
        if (d.size < 12) return null
        // QR bit set means a response, not a query.
        if (d[2].toInt() and 0x80 != 0) return null // response
        if (readUint16(d, 4) < 1) return null // no question
        val sb = StringBuilder()
        var i = 12
        while (i < d.size) {
            val len = d[i].toInt() and 0xFF
            if (len == 0) return sb.toString().lowercase()
            // Over 63 covers compression pointers (top bits 11), which this parser does not
            // follow; they and overruns give null.
            if (len > 63 || i + 1 + len > d.size) return null
            if (sb.isNotEmpty()) sb.append('.')
            sb.append(String(d, i + 1, len, Charsets.US_ASCII))
            i += len + 1
        }
        return null
    }

    private fun nxdomain(q: ByteArray): ByteArray? {
        var i = 12
        // Skips the question name; the end check below covers any overrun.
        while (i < q.size && q[i].toInt() != 0) i += (q[i].toInt() and 0xFF) + 1
        // Terminator + QTYPE(2) + QCLASS(2); any additional records after the question are cut
        // off.
        val end = i + 1 + 4
        if (end > q.size) return null
        val r = q.copyOf(end)
        // Keeps only the query's RD bit and sets QR; opcode bits are cleared.
        r[2] = ((q[2].toInt() and 0x01) or 0x80).toByte() // response + RD
        r[3] = 0x83.toByte() // RA + RCODE 3 (NXDOMAIN)
        r[4] = 0; r[5] = 1 // qdcount 1
        r[6] = 0; r[7] = 0 // ancount 0
        r[8] = 0; r[9] = 0
        r[10] = 0; r[11] = 0
        return r
    }

    /** Wrap a DNS payload as an IPv4+UDP reply to the request [pkt]. */
    private fun reply(pkt: ByteArray, ihl: Int, dns: ByteArray): ByteArray {
        // Always a 20-byte header with no options, whatever ihl the request had.
        val total = 20 + 8 + dns.size
        val r = ByteArray(total)
        // IPv4 header
        r[0] = 0x45
        r[1] = 0
        r[2] = (total ushr 8).toByte(); r[3] = total.toByte()
        r[4] = 0; r[5] = 0
        r[6] = 0x40; r[7] = 0 // DF
        r[8] = 64; r[9] = 17 // TTL, UDP
        r[10] = 0; r[11] = 0 // checksum placeholder
        System.arraycopy(pkt, 16, r, 12, 4) // src = original dst
        System.arraycopy(pkt, 12, r, 16, 4) // dst = original src
        var sum = 0
        // Sum of the ten header words with the checksum field zero, carries folded: 0x1A2B3 folds
        // to 0xA2B3 + 1 = 0xA2B4, giving checksum 0x5D4B.
        for (k in 0 until 20 step 2) sum += readUint16(r, k)
        while (sum ushr 16 != 0) sum = (sum and 0xFFFF) + (sum ushr 16)
        val ck = sum.inv() and 0xFFFF
        r[10] = (ck ushr 8).toByte(); r[11] = ck.toByte()
        // UDP header: swap ports
        r[20] = pkt[ihl + 2]; r[21] = pkt[ihl + 3]
        r[22] = pkt[ihl]; r[23] = pkt[ihl + 1]
        val ulen = 8 + dns.size
        r[24] = (ulen ushr 8).toByte(); r[25] = ulen.toByte()
        // A zero UDP checksum means none was computed, which IPv4 allows.
        r[26] = 0; r[27] = 0
        System.arraycopy(dns, 0, r, 28, dns.size)
        return r
    }
}
