/*
 * Exercises the app's entry points outside the main screen: shared text, opened links, incoming
 * SMS, call screening, the site-blocking switch and the VPN's DNS filtering. Posted notifications
 * are read back through the NotificationManager shadow in notes(). Two shadows stand in for
 * VpnService.Builder and protect so the service can run on the host JVM. The DNS test gives the
 * service one end of a Unix socket pair as its tunnel and plays both the device, writing IPv4/UDP
 * queries, and the upstream resolver, a DatagramSocket set as the network's DNS server. Packets
 * and the expected replies are built byte by byte by the helpers.
 */
package ae.prirato.hami

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION
import android.telecom.Call
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.shadows.ShadowVpnService
import java.io.FileDescriptor
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import sun.misc.Unsafe

/** The VPN builder: its address parsing is Android-only and Robolectric has no tunnel, so it hands out the test's. */
@Implements(VpnService.Builder::class)
class TunShadow {
    /**
     * Returning the real builder lets the service keep chaining calls.
     */
    @RealObject lateinit var b: VpnService.Builder
    @Implementation fun addAddress(a: String, n: Int) = b
    @Implementation fun addDnsServer(a: String) = b
    @Implementation fun addRoute(a: String, n: Int) = b
    /**
     * Gives back whatever the test stored in tun, null if nothing was stored.
     */
    @Implementation fun establish(): ParcelFileDescriptor? = tun
    /**
     * Kept in a companion because Robolectric makes the shadow instance itself; the test sets it
     * before starting the service.
     */
    companion object { var tun: ParcelFileDescriptor? = null }
}

/** The host's DatagramSocket has no Android file descriptor to protect. */
@Implements(VpnService::class)
class VpnShadow : ShadowVpnService() {
    /**
     * Reports success without touching the socket.
     */
    @Implementation fun protect(s: DatagramSocket) = true
}

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scam = "Your parcel is on hold, track it at https://parcel-example.xyz/track"
    private val plain = "See you at dinner tonight at 8"
    private fun s(id: Int) = app.getString(id)
    /**
     * Yields each notification's EXTRA_TEXT, or null where it has none.
     */
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
    private fun screen(a: Activity) = a.window.decorView.texts()

    @Test fun sharedTextShowsItsVerdict() {
        fun share(t: String) = screen(Robolectric.buildActivity(ShareActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t)).setup().get())
        val v = share(scam)
        assertTrue(v.contains("● " + s(R.string.verdict_scam)))
        assertTrue(v.contains("• the link parcel-example.xyz is on the confirmed scam list"))
        assertTrue(share(plain).contains("● " + s(R.string.verdict_no_signs)))
    }

    @Test fun listedLinkIsStoppedOtherGoesToChooser() {
        fun open(u: String) = Robolectric.buildActivity(LinkCheckActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(u))).setup().get()
        val a = open("https://parcel-example.xyz/track")
        assertTrue(screen(a).containsAll(listOf(s(R.string.link_stopped), "● " + s(R.string.verdict_scam))))
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
        // For an unlisted link a chooser is started around the original VIEW intent, with
        // LinkCheckActivity excluded, and this activity finishes.
        val b = open("https://example.org")
        val c = shadowOf(b).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, c.action)
        val view = c.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.org"), view.action to view.data)
        assertEquals(listOf(ComponentName(app, LinkCheckActivity::class.java)),
            c.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ComponentName::class.java)!!.toList())
        assertTrue(b.isFinishing)
    }

    // A 3GPP SMS-DELIVER PDU from +971501234567 with a UCS-2 body.
    private fun pdu(t: String): ByteArray {
        // UTF-16BE gives two bytes for each character used here.
        val ud = t.toByteArray(Charsets.UTF_16BE)
        // The user-data length is appended as two hex digits, so it fits only up to 255 bytes; the
        // plain message has 30 characters, giving 60 bytes, written "3C".
        val h = "00040C91795110325476000862101021430000" + "%02X".format(ud.size)
        // Each pair of hex digits becomes one byte, and the body bytes follow.
        return h.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + ud
    }

    @Test fun scamSmsIsNotifiedPlainIsNot() {
        // idle() lets the broadcast reach its receiver before the notifications are read.
        fun sms(t: String) { app.sendBroadcast(Intent(SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu(t))).putExtra("format", "3gpp")); idle() }
        sms(plain)
        assertEquals(emptyList<String>(), notes())
        sms(scam)
        assertEquals(listOf(s(R.string.sms_scam) + " (+971501234567): the link parcel-example.xyz is on the confirmed scam list"), notes())
    }

    @Test fun listedCallerIsRejectedOthersGoToFamily() {
        val svc = Robolectric.buildService(HamiScreeningService::class.java).create().get()
        // The shadow records the response the service gave to the call.
        val sh = Shadow.extract<ShadowCallScreeningService>(svc)
        fun call(n: String) = svc.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:$n"))
            .setCallDirection(Call.Details.DIRECTION_INCOMING).build())
        call("+971600000099")
        var r = sh.lastRespondToCallInput.get().callResponse
        assertTrue(r.disallowCall && r.rejectCall)
        assertEquals(listOf(s(R.string.call_blocked) + " +971600000099"), notes())
        // With family mode consented and enabled, an unlisted caller is let through, no
        // notification is added, and FamilyWatchService is started.
        FamilyMode.prefs(app).edit().putBoolean("consented", true).putBoolean("enabled", true).commit()
        call("+971501234567")
        r = sh.lastRespondToCallInput.get().callResponse
        assertFalse(r.disallowCall || r.rejectCall)
        assertEquals(1, notes().size)
        assertEquals(FamilyWatchService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    @Test fun siteBlockingSwitchStartsAndStopsTheVpn() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.window.decorView
        root.click(s(R.string.tab_settings))
        val sw = root.byText(s(R.string.enable_site_blocking)) as Switch
        sw.performClick(); idle()
        // Turning the switch on asks for VPN consent through an activity started for a result; the
        // test answers RESULT_OK for it.
        val consent = shadowOf(a).peekNextStartedActivityForResult()
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null); idle()
        assertEquals(HamiVpnService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        sw.performClick(); idle()
        // Turning it off sends the service an ACTION_STOP intent.
        assertEquals(HamiVpnService.ACTION_STOP, shadowOf(app).nextStartedService?.action)
    }

    // An IPv4/UDP DNS query (id 0x1234, 10.111.222.1:40000 -> 10.111.222.2:53) for [host].
    private fun query(host: String): ByteArray {
        // Each label is written as its length byte, then its characters: example.org gives 7,
        // "example", 3, "org", and 5 fixed bytes follow.
        val q = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
            host.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
        // 20 header bytes and 8 UDP header bytes come before q; for example.org q has 12+12+5 = 29
        // bytes, so byte 3 holds 57 and byte 25 holds 37, each in a single byte.
        return byteArrayOf(0x45, 0, 0, (28 + q.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0, 10, 111, -34, 1,
            10, 111, -34, 2, -100, 0x40, 0, 53, 0, (8 + q.size).toByte(), 0, 0) + q
    }

    // The query's DNS payload as a response with flags 0x81, [f].
    private fun dns(q: ByteArray, f: Int) = q.copyOfRange(28, q.size).also { it[2] = -127; it[3] = f.toByte() }

    // What the tunnel must send back from byte 12 on: addresses and ports swapped, then [d].
    private fun back(q: ByteArray, d: ByteArray) = (q.copyOfRange(16, 20) + q.copyOfRange(12, 16) +
        byteArrayOf(0, 53, -100, 0x40, 0, (8 + d.size).toByte(), 0, 0) + d).toList()

    // One packet from the tunnel, polled for up to 5 s.
    private fun read(ch: SocketChannel): List<Byte> {
        val b = ByteBuffer.allocate(512)
        val end = System.nanoTime() + 5_000_000_000
        // Reads until 4 bytes have arrived, so the length at offset 2 is readable, and then until
        // that many bytes are in, or 5 s pass; the channel is non-blocking, so read returns 0
        // while nothing waits.
        while ((b.position() < 4 || b.position() < b.getShort(2)) && System.nanoTime() < end)
            if (ch.read(b) == 0) Thread.sleep(5)
        // The first 12 bytes are dropped, so only the part that back() builds is compared.
        return b.array().copyOf(b.position()).drop(12)
    }

    /**
     * Both shadows are installed for this test only.
     */
    @Config(shadows = [TunShadow::class, VpnShadow::class])
    @Test fun dnsBlocksListedHostsAndForwardsOthers() {
        // The upstream resolver is ours, on 127.83.0.1:53 (a loopback address no local resolver uses), and is checked before the service reads it.
        val up = DatagramSocket(53, InetAddress.getByName("127.83.0.1")).apply { soTimeout = 5000 }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addDnsServer(up.localAddress) })
        assertEquals(listOf(up.localAddress), cm.getLinkProperties(cm.activeNetwork)!!.dnsServers)
        val path = UnixDomainSocketAddress.of(Files.createTempDirectory("tun").resolve("s"))
        val srv = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(path)
        val me = SocketChannel.open(path).apply { configureBlocking(false) }
        // The accepted end t becomes the service's tunnel, and me is the device side.
        val t = srv.accept()
        val u = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        // The channel's private fd field is read reflectively and wrapped, then stored for
        // TunShadow.establish to return.
        TunShadow.tun = ParcelFileDescriptor(u.getObject(t, u.objectFieldOffset(t.javaClass.getDeclaredField("fd"))) as FileDescriptor)
        // startCommand(0, 1) passes flags 0 and start id 1.
        val svc = Robolectric.buildService(HamiVpnService::class.java).create().startCommand(0, 1).get()
        assertTrue(HamiVpnService.running)
        val q = query("parcel-example.xyz")
        me.write(ByteBuffer.wrap(q))
        // A listed host is answered from the tunnel itself with the query's payload and flags
        // 0x81, 0x83, and nothing reaches the upstream socket first.
        assertEquals(back(q, dns(q, 0x83)), read(me))
        val q2 = query("example.org")
        me.write(ByteBuffer.wrap(q2))
        val p = DatagramPacket(ByteArray(512), 512)
        up.receive(p)
        // For an unlisted host the upstream receives exactly the DNS payload, the query minus its
        // 28 header bytes.
        assertEquals(q2.drop(28), p.data.copyOf(p.length).toList())
        val ans = dns(q2, 0x80)
        // The answer goes back to the address the query came from, and the service wraps it for
        // the tunnel.
        up.send(DatagramPacket(ans, ans.size, p.socketAddress))
        assertEquals(back(q2, ans), read(me))
        // The stop intent is delivered straight to onStartCommand, after which running is false.
        svc.onStartCommand(Intent(app, HamiVpnService::class.java).setAction(HamiVpnService.ACTION_STOP), 0, 2)
        assertFalse(HamiVpnService.running)
        me.close(); t.close(); srv.close(); up.close()
    }
}
