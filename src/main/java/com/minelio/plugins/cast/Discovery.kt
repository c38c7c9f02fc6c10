/*
 * Finds media renderers on the local network by sending SSDP M-SEARCH requests and an mDNS PTR
 * query for the cast service type, then turns the UDP replies into NativeDevice values. scan runs
 * both searches on two worker threads, each listening until a shared deadline, and merges their
 * lists by id. The SSDP path reads HTTP-style headers with regexes, while the mDNS path builds and
 * parses DNS wire-format packets through buildMdnsQuery, readDnsName and parseMdnsAnswers. A
 * reference-counted multicast lock is held while scan or the passive listener is receiving, so the
 * two can overlap. startPassive keeps one listener on a single daemon thread until stopPassive or
 * destroy closes its socket.
 */
package com.minelio.plugins.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SSDP + mDNS discovery.
 *
 * Finds AVTransport / MediaRenderer devices and Chromecasts on the LAN and
 * returns them as NativeDevice values.
 *
 * Strategies:
 *  1. SSDP M-SEARCH (UDP multicast 239.255.255.250:1900)
 *     ST filters: MediaRenderer:1, AVTransport:1, RenderingControl:1
 *  2. mDNS _googlecast._tcp.local (Chromecast)
 *
 * Also provides:
 *  - resolveLocation(host, timeout): find the location URL for a host
 *  - startPassive(listener): optional background mDNS listener
 */
class Discovery(private val context: Context) {

  /**
   * A single thread runs the passive listener, and the startPassive guard allows one listener at a
   * time; being a daemon, it never holds the process open on its own.
   */
  private val executor = Executors.newSingleThreadExecutor { r ->
    Thread(r, "nimbly-discovery").apply { isDaemon = true }
  }

  /**
   * Created once on first use and then reused; each acquireMulticastLock must be matched by one
   * releaseMulticastLock, because the lock counts acquisitions.
   */
  private var multicastLock: WifiManager.MulticastLock? = null
  /**
   * True from the first startPassive until stopPassive; the getAndSet in startPassive uses it to
   * refuse a second listener.
   */
  private val passiveRunning = AtomicBoolean(false)
  /**
   * Kept so that stopPassive, running on another thread, can close the socket and unblock the
   * listener's receive.
   */
  private var passiveSocket: MulticastSocket? = null

  /**
   * Failures such as a missing service or permission are only logged, so scanning still goes ahead
   * without the lock.
   */
  private fun acquireMulticastLock() {
    try {
      val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      if (multicastLock == null) {
        multicastLock = wifi.createMulticastLock("NimblyDiscovery").apply {
          // Reference counted, so a scan finishing while the passive listener runs keeps the lock
          // held for the listener.
          setReferenceCounted(true)
        }
      }
      multicastLock?.acquire()
    } catch (t: Throwable) {
      Log.w(TAG, "Multicast lock unavailable: ${t.message}")
    }
  }

  /**
   * Releases one count only while the lock is held, so an extra call when no count is left does
   * nothing.
   */
  private fun releaseMulticastLock() {
    try {
      val lock = multicastLock
      if (lock != null && lock.isHeld) lock.release()
    } catch (_: Throwable) {}
  }

  companion object {
    private const val TAG = "NimblyDiscovery"
    private const val SSDP_ADDR = "239.255.255.250"
    private const val SSDP_PORT = 1900
    private const val MDNS_ADDR = "224.0.0.251"
    private const val MDNS_PORT = 5353
    private const val GOOGLECAST_MDNS_TYPE = "_googlecast._tcp.local"

    private val ST_FILTERS = listOf(
      "urn:schemas-upnp-org:device:MediaRenderer:1",
      "urn:schemas-upnp-org:service:AVTransport:1",
      "urn:schemas-upnp-org:service:RenderingControl:1"
    )
  }

  // ── SSDP M-SEARCH ────────────────────────────────────────────────────────

  private fun buildMSearch(st: String): ByteArray =
    ("M-SEARCH * HTTP/1.1\r\n" +
     "HOST: $SSDP_ADDR:$SSDP_PORT\r\n" +
     "MAN: \"ssdp:discover\"\r\n" +
     "MX: 2\r\n" +
     "ST: $st\r\n" +
     "\r\n").toByteArray(Charsets.US_ASCII)

  /**
   * Each device answers once per search target, so replies are keyed by id and only the first
   * reply per device is kept; the map also keeps devices in arrival order.
   */
  private fun scanSsdp(timeoutMs: Long): List<NativeDevice> {
    val found = LinkedHashMap<String, NativeDevice>()
    val socket = MulticastSocket()

    try {
      socket.broadcast = true
      // Joining the group is optional: the M-SEARCH replies are unicast back to this socket's
      // ephemeral port either way.
      try { socket.joinGroup(InetAddress.getByName(SSDP_ADDR)) } catch (_: Throwable) {}

      for (st in ST_FILTERS) {
        val msg = buildMSearch(st)
        // Every search target goes to both the multicast group and the limited broadcast address,
        // giving 3 × 2 = 6 request packets.
        for (host in listOf(SSDP_ADDR, "255.255.255.255")) {
          try {
            socket.send(DatagramPacket(msg, msg.size, InetAddress.getByName(host), SSDP_PORT))
          } catch (_: Throwable) {}
        }
      }

      val buf = ByteArray(4096)
      val deadline = System.currentTimeMillis() + timeoutMs
      while (System.currentTimeMillis() < deadline) {
        try {
          val pkt = DatagramPacket(buf, buf.size)
          // Each receive waits only until the deadline, so a late reply can't keep the scan past it.
          socket.soTimeout = (deadline - System.currentTimeMillis()).coerceAtLeast(1).toInt()
          socket.receive(pkt)
          val raw = String(pkt.data, 0, pkt.length, Charsets.US_ASCII)
          // Skips replies that mention none of the three searched device or service words.
          if (!raw.contains("MediaRenderer") && !raw.contains("AVTransport") && !raw.contains("RenderingControl")) continue

          val senderAddr = pkt.address.hostAddress ?: continue
          val id = extractId(raw, senderAddr)
          // Checked before parsing, so later replies from a device already found are dropped.
          if (found.containsKey(id)) continue

          val (host, port, location) = parseLocationHost(raw, senderAddr)
          val kind = if (isSonos(raw, senderAddr)) "sonos" else "dlna"
          val name = parseFriendlyName(raw, senderAddr)

          found[id] = NativeDevice(
            id = id,
            type = kind,
            name = name,
            host = host,
            port = port,
            locationUrl = location,
            online = true
          )
        } catch (_: SocketTimeoutException) {
          // Fires once the deadline passes with no reply, which ends the scan with what has been
          // collected.
          break
        }
      }
    } catch (_: Throwable) {
    }

    try { socket.close() } catch (_: Throwable) {}
    return found.values.toList()
  }

  /**
   * Example: "USN: uuid:ab12::urn:...:MediaRenderer:1" yields "uuid:ab12". Without a uuid the text
   * before "::" is used, and with no USN header the id is "ip-" plus the sender address.
   */
  private fun extractId(raw: String, addr: String): String {
    val usn = Regex("USN:\\s*([^\r\n]+)", RegexOption.IGNORE_CASE).find(raw)?.groupValues?.get(1)
    if (usn != null) {
      val uuidMatch = Regex("(uuid:[^\\s:]+)", RegexOption.IGNORE_CASE).find(usn)
      return uuidMatch?.groupValues?.get(1) ?: usn.substringBefore("::").trim()
    }
    return "ip-$addr"
  }

  private fun parseLocationHost(raw: String, fallbackAddr: String): Triple<String, Int, String?> {
    val locMatch = Regex("LOCATION:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(raw)
    if (locMatch != null) {
      try {
        val uri = URI(locMatch.groupValues[1])
        val port = if (uri.port > 0) uri.port else 80
        return Triple(fallbackAddr, port,
          "http://$fallbackAddr:${port}${uri.path}" + if (uri.query != null) "?${uri.query}" else "")
      } catch (_: Throwable) {}
    }
    // Used when there is no LOCATION header or it fails to parse as a URI: the port falls back to
    // the SSDP port and no location URL is returned.
    return Triple(fallbackAddr, SSDP_PORT, null)
  }

  private fun parseFriendlyName(raw: String, fallback: String): String {
    // Takes whichever of the two headers comes first in the reply; if neither is present, the
    // sender address becomes the name.
    val nm = Regex("(?:FRIENDLYNAME|SERVER):\\s*([^\r\n]+)", RegexOption.IGNORE_CASE).find(raw)
    return nm?.groupValues?.get(1)?.trim() ?: fallback
  }

  /**
   * True when the reply text or the address contains the checked word in any case, or when a uuid
   * starts with one of the two listed prefixes.
   */
  private fun isSonos(raw: String, addr: String) =
    raw.contains("sonos", ignoreCase = true) || addr.contains("sonos", ignoreCase = true)
      || Regex("uuid:(?:RINCON_|Sonos_)", RegexOption.IGNORE_CASE).containsMatchIn(raw)

  // ── mDNS ─────────────────────────────────────────────────────────────────

  private fun buildMdnsQuery(): ByteArray {
    // Counts one length byte per label plus a closing zero byte. For "_googlecast._tcp.local" that
    // is 12 + 5 + 6 + 1 = 24, so the whole packet is a 12-byte header plus 24 name bytes plus 4
    // bytes of type and class, 40 in all.
    val labels = GOOGLECAST_MDNS_TYPE.split(".")
    var nameLen = 0; for (l in labels) nameLen += 1 + l.length
    nameLen += 1
    val buf = ByteBuffer.allocate(12 + nameLen + 4)
    // Header fields are ID 0, the flags value as given, one question, and zero answer, authority
    // and additional records.
    buf.putShort(0); buf.putShort(0x0120.toShort()); buf.putShort(1)
    buf.putShort(0); buf.putShort(0); buf.putShort(0)
    for (label in labels) { buf.put(label.length.toByte()); buf.put(label.toByteArray(Charsets.US_ASCII)) }
    // Closes the name with a zero byte, then asks for QTYPE 12 (PTR) in QCLASS 1 (IN).
    buf.put(0); buf.putShort(12); buf.putShort(1)
    return buf.array()
  }

  /**
   * Returns the lowercased dotted name and the offset just past it in the record. When a
   * compression pointer is followed, that offset is the byte after the first pointer, not where
   * reading stopped.
   */
  private fun readDnsName(buf: ByteArray, startOffset: Int): Pair<String, Int> {
    val parts = mutableListOf<String>()
    var off = startOffset; var followed = false; var returnOff = -1; val visited = HashSet<Int>()
    for (depth in 0 until 64) {
      if (off >= buf.size) break
      val len = buf[off].toInt() and 0xff
      // The top two bits set mark a compression pointer whose 14-bit target is an offset from the
      // start of the packet; for example, bytes C0 0C point to offset 12.
      if ((len and 0xc0) == 0xc0) {
        if (off + 1 >= buf.size) break
        val ptr = ((len and 0x3f) shl 8) or (buf[off + 1].toInt() and 0xff)
        if (!followed) { returnOff = off + 2; followed = true }
        // A pointer target seen before ends the name, and together with the 64-step cap this stops
        // looping pointers.
        if (!visited.add(ptr)) break; off = ptr
      } else {
        if (len == 0) { off++; break }
        // A label that runs past the end of a truncated packet ends the name at the end of the packet.
        if (off + 1 + len > buf.size) { off = buf.size; break }
        parts.add(String(buf, off + 1, len, Charsets.US_ASCII)); off += 1 + len
      }
    }
    return if (followed && returnOff >= 0) Pair(parts.joinToString(".").lowercase(), returnOff)
           else Pair(parts.joinToString(".").lowercase(), off)
  }

  private data class DnsAnswer(val name: String, val type: Int, val data: Any?)

  private fun parseMdnsAnswers(buf: ByteArray): List<DnsAnswer> {
    if (buf.size < 12) return emptyList()
    /**
     * The four header counts are big-endian 16-bit values at bytes 4 to 11.
     */
    val qdCount = ((buf[4].toInt() and 0xff) shl 8) or (buf[5].toInt() and 0xff)
    val anCount = ((buf[6].toInt() and 0xff) shl 8) or (buf[7].toInt() and 0xff)
    val nsCount = ((buf[8].toInt() and 0xff) shl 8) or (buf[9].toInt() and 0xff)
    val arCount = ((buf[10].toInt() and 0xff) shl 8) or (buf[11].toInt() and 0xff)
    var off = 12
    /**
     * Each question is a name followed by 4 bytes of type and class; a packet that ends inside its
     * questions gives no answers at all.
     */
    for (i in 0 until qdCount) { val (_, next) = readDnsName(buf, off); off = next + 4; if (off >= buf.size) return emptyList() }
    val answers = mutableListOf<DnsAnswer>()
    /**
     * Answer, authority and additional records are all read the same way, so records sent in any
     * section are used.
     */
    for (i in 0 until anCount + nsCount + arCount) {
      if (off >= buf.size) break
      val (name, afterName) = readDnsName(buf, off); off = afterName
      if (off + 10 > buf.size) break
      // After the name come type (2 bytes), class (2), TTL (4) and data length (2), which is why
      // type sits at off and the length at off + 8.
      val type = ((buf[off].toInt() and 0xff) shl 8) or (buf[off + 1].toInt() and 0xff)
      val rdLen = ((buf[off + 8].toInt() and 0xff) shl 8) or (buf[off + 9].toInt() and 0xff)
      off += 10; val rdStart = off; val rdEnd = off + rdLen; off = rdEnd
      // Stops on a record whose stated data length runs past the end of the packet.
      if (off > buf.size) break
      val data: Any? = when (type) {
        // PTR data is a name, which may itself use compression pointers into the packet.
        12 -> { val (ptr, _) = readDnsName(buf, rdStart); ptr }
        33 -> {
          if (rdStart + 6 > rdEnd) null else {
            // SRV data starts with 2 bytes of priority and 2 of weight, then the 2-byte port, then
            // the target host name.
            val port = ((buf[rdStart + 4].toInt() and 0xff) shl 8) or (buf[rdStart + 5].toInt() and 0xff)
            val (target, _) = readDnsName(buf, rdStart + 6); Pair(port, target)
          }
        }
        1 -> {
          if (rdStart + 4 > rdEnd) null
          else "${buf[rdStart].toInt() and 0xff}.${buf[rdStart+1].toInt() and 0xff}.${buf[rdStart+2].toInt() and 0xff}.${buf[rdStart+3].toInt() and 0xff}"
        }
        16 -> {
          val txt = mutableMapOf<String, String>(); var s = rdStart
          // TXT data is a run of length-prefixed strings. Only key=value entries with a non-empty
          // key are kept, and a later duplicate key overwrites the earlier one.
          while (s < rdEnd) {
            val len = buf[s].toInt() and 0xff; s++
            if (s + len > rdEnd) break
            val line = String(buf, s, len, Charsets.UTF_8); s += len
            val eq = line.indexOf('='); if (eq > 0) txt[line.substring(0, eq)] = line.substring(eq + 1)
          }
          txt
        }
        else -> null
      }
      answers += DnsAnswer(name, type, data)
    }
    return answers
  }

  /**
   * services maps each PTR instance name to the host, port and name collected so far.
   * targetToService maps an SRV target host back to its instance, so that A records naming the
   * host can be matched to the instance.
   */
  private fun scanChromecasts(timeoutMs: Long): List<NativeDevice> {
    val services = LinkedHashMap<String, MutableMap<String, Any?>>()
    val targetToService = HashMap<String, String>()
    val found = LinkedHashMap<String, NativeDevice>()
    val socket = MulticastSocket()
    // Set once the receive loop has ended, so a re-query thread that wakes later skips sending.
    val shouldRequery = AtomicBoolean(false)

    try {
      socket.broadcast = true
      try { socket.timeToLive = 255 } catch (_: Throwable) {}
      try { socket.joinGroup(InetAddress.getByName(MDNS_ADDR)) } catch (_: Throwable) {}

      val query = buildMdnsQuery()
      val deadline = System.currentTimeMillis() + timeoutMs

      val sendQuery = {
        try { socket.send(DatagramPacket(query, query.size, InetAddress.getByName(MDNS_ADDR), MDNS_PORT)) } catch (_: Throwable) {}
      }
      sendQuery()
      // Re-query once at 1/3 of the timeout
      Thread {
        Thread.sleep(timeoutMs / 3)
        if (!shouldRequery.get()) sendQuery()
      }.start()

      val buf = ByteArray(4096)
      while (System.currentTimeMillis() < deadline) {
        try {
          val pkt = DatagramPacket(buf, buf.size)
          socket.soTimeout = (deadline - System.currentTimeMillis()).coerceAtLeast(1).toInt()
          socket.receive(pkt)
          val answers = parseMdnsAnswers(buf.copyOf(pkt.length))
          for (rec in answers) {
            when {
              // Only PTR answers for the cast service type create service entries; A, SRV and TXT
              // records for unknown names are ignored.
              rec.type == 12 && rec.name == GOOGLECAST_MDNS_TYPE && rec.data is String -> {
                val svc = rec.data
                if (!services.containsKey(svc)) services[svc] = mutableMapOf()
              }
              rec.type == 1 -> {
                val svc = targetToService[rec.name] ?: rec.name
                // An A record overwrites the host, replacing any target name an earlier SRV record
                // stored there.
                services[svc]?.let { info -> info["host"] = rec.data as String }
              }
              rec.type == 33 -> {
                val svc = targetToService[rec.name] ?: rec.name
                val info = services[svc] ?: continue
                val (port, target) = rec.data as Pair<Int, String>
                info["port"] = port
                // Until an A record arrives, the SRV target host name stands in as the host.
                if (!info.containsKey("host")) info["host"] = target
                targetToService[target] = rec.name
              }
              rec.type == 16 -> {
                val txt = rec.data as Map<String, String>
                val svc = targetToService[rec.name] ?: rec.name
                // The fn TXT key is preferred over n. The first TXT record seen fixes the name,
                // and a service with neither key gets an empty name.
                services[svc]?.let { info -> if (!info.containsKey("name")) info["name"] = txt["fn"] ?: txt["n"] ?: "" }
              }
            }
          }

          // A device is added once both host and name are known. It is not updated later, so later
          // records in the same scan don't change it.
          for ((service, info) in services) {
            val host = info["host"] as? String ?: continue
            val name = info["name"] as? String ?: continue
            if (!found.containsKey("cast:$service")) {
              // Services whose SRV record has not arrived use 8009.
              val port = (info["port"] as? Int) ?: 8009
              found["cast:$service"] = NativeDevice(
                id = "cast:$service",
                type = "chromecast",
                name = name,
                host = host,
                port = port,
                online = true
              )
            }
          }
        } catch (_: Throwable) { break }
      }
    } catch (_: Throwable) {
    }

    shouldRequery.set(true)
    try { socket.close() } catch (_: Throwable) {}
    return found.values.toList()
  }

  // ── Public API ───────────────────────────────────────────────────────────

  /**
   * Scan for DLNA and Chromecast devices.
   * - Holds a WifiManager.MulticastLock during the scan
   * - Runs SSDP (UDP multicast) and mDNS (Chromecast) concurrently
   * - Returns de-duplicated list: SSDP results first, mDNS results replace entries with the same id
   * - Blocks the calling thread while scanning
   */
  fun scan(timeoutMs: Long = 3500L): List<NativeDevice> {
    acquireMulticastLock()
    try {
      val all = LinkedHashMap<String, NativeDevice>()
      // The two searches run at the same time on their own pool, so the whole scan takes about one
      // timeout rather than two.
      val pool = Executors.newFixedThreadPool(2)
      val ssdpFuture: Future<List<NativeDevice>> = pool.submit(Callable { scanSsdp(timeoutMs) })
      val mdnsFuture: Future<List<NativeDevice>> = pool.submit(Callable { scanChromecasts(timeoutMs) })

      // The extra 500 ms covers the work each search does after its own deadline; a search still
      // running after that counts as failed and gives an empty list.
      val waitMs = timeoutMs + 500L
      val ssdpResults = try { ssdpFuture.get(waitMs, TimeUnit.MILLISECONDS) } catch (t: Throwable) {
        Log.w(TAG, "SSDP discovery failed: ${t.message}")
        emptyList()
      }
      val mdnsResults = try { mdnsFuture.get(waitMs, TimeUnit.MILLISECONDS) } catch (t: Throwable) {
        Log.w(TAG, "mDNS discovery failed: ${t.message}")
        emptyList()
      }
      // Interrupts any search still running once both results are taken.
      pool.shutdownNow()

      for (d in ssdpResults) all[d.id] = d
      // Re-putting an existing key in a LinkedHashMap keeps its original position, so a replaced
      // entry stays in SSDP order.
      for (d in mdnsResults) all[d.id] = d

      Log.i(TAG, "Discovery found ${all.size} devices (ssdp=${ssdpResults.size}, mdns=${mdnsResults.size})")
      return all.values.toList()
    } finally {
      releaseMulticastLock()
    }
  }

  /**
   * Resolve the UPnP DeviceDescription location URL for a given host IP.
   * Sends SSDP M-SEARCH requests and returns the LOCATION header of the first
   * matching reply from that host, or null.
   */
  fun resolveLocation(host: String, timeoutMs: Long = 1500L): String? {
    val socket = MulticastSocket()
    var result: String? = null

    try {
      socket.broadcast = true
      try { socket.joinGroup(InetAddress.getByName(SSDP_ADDR)) } catch (_: Throwable) {}

      for (st in ST_FILTERS) {
        val msg = buildMSearch(st)
        // Unlike scanSsdp, requests go only to the multicast group, not to the broadcast address.
        try { socket.send(DatagramPacket(msg, msg.size, InetAddress.getByName(SSDP_ADDR), SSDP_PORT)) } catch (_: Throwable) {}
      }

      val buf = ByteArray(4096)
      val deadline = System.currentTimeMillis() + timeoutMs
      while (System.currentTimeMillis() < deadline) {
        try {
          val pkt = DatagramPacket(buf, buf.size)
          socket.soTimeout = (deadline - System.currentTimeMillis()).coerceAtLeast(1).toInt()
          socket.receive(pkt)
          // Matches the reply's sender address to host as an exact string.
          if (pkt.address.hostAddress != host) continue
          val raw = String(pkt.data, 0, pkt.length, Charsets.US_ASCII)
          // RenderingControl-only replies are not accepted here, unlike in scanSsdp.
          if (!raw.contains("MediaRenderer") && !raw.contains("AVTransport")) continue
          val loc = Regex("LOCATION:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(raw)?.groupValues?.get(1)
          // Returns the LOCATION value as sent, without the host rewrite that parseLocationHost
          // applies.
          if (loc != null) { result = loc; break }
        } catch (_: SocketTimeoutException) { break }
      }
    } catch (_: Throwable) {}

    try { socket.close() } catch (_: Throwable) {}
    return result
  }

  /**
   * Start a passive background mDNS listener.
   * Devices broadcasting mDNS records arrive asynchronously via the callback.
   * Call stopPassive() to shut down.
   */
  fun startPassive(listener: (List<NativeDevice>) -> Unit) {
    // A second call while a listener is running returns without starting another.
    if (passiveRunning.getAndSet(true)) return
    executor.execute {
      acquireMulticastLock()
      // Bound to the mDNS port, where devices multicast their announcements.
      val socket = MulticastSocket(MDNS_PORT)
      try {
        socket.broadcast = true
        try { socket.joinGroup(InetAddress.getByName(MDNS_ADDR)) } catch (_: Throwable) {}
        // Set only after the socket is set up; stopPassive closes the socket through this field.
        passiveSocket = socket
        val buf = ByteArray(4096)
        while (passiveRunning.get()) {
          try {
            val pkt = DatagramPacket(buf, buf.size)
            // Blocks with no timeout; stopPassive closing the socket is what makes it throw and
            // end the loop.
            socket.receive(pkt)
            val answers = parseMdnsAnswers(buf.copyOf(pkt.length))
            val newDevices = LinkedHashMap<String, NativeDevice>()
            for (rec in answers) {
              if (rec.type == 12 && rec.name == GOOGLECAST_MDNS_TYPE && rec.data is String) {
                val svc = rec.data
                // Only PTR answers are used here, so each entry has an empty name and host and the
                // default port 8009.
                newDevices["cast:$svc"] = NativeDevice(
                  id = "cast:$svc", type = "chromecast", name = "", host = "", port = 8009
                )
              }
            }
            // Runs on the executor thread once per packet that has such answers, with no
            // de-duplication across packets.
            if (newDevices.isNotEmpty()) listener(newDevices.values.toList())
          } catch (_: Throwable) { if (!passiveRunning.get() || socket.isClosed) break }
        }
      } catch (_: Throwable) {}
      // Cleanup runs on the listener thread after the loop ends, which also releases the count
      // this listener acquired.
      try { socket.close() } catch (_: Throwable) {}
      passiveSocket = null
      releaseMulticastLock()
    }
  }

  /**
   * Clearing the flag before closing the socket makes the receive failure read as a shutdown, so
   * the loop exits instead of retrying.
   */
  fun stopPassive() {
    passiveRunning.set(false)
    try { passiveSocket?.close() } catch (_: Throwable) {}
  }

  /**
   * Stops the listener and interrupts the executor thread, then releases one more lock count if
   * one is still held.
   */
  fun destroy() {
    stopPassive()
    executor.shutdownNow()
    releaseMulticastLock()
  }
}
