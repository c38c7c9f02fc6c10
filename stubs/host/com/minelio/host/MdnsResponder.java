// Stand-in for a Chromecast's mDNS responder on the LAN, which no machine here has. It listens on 224.0.0.251:5353
// and answers each _googlecast._tcp.local PTR query, as mDNS answers a querier that is not on port 5353 (a unicast
// reply to its port, with its ID and the question repeated), with PTR, SRV, TXT (id, fn) and A records for one
// Chromecast, later names compressed into earlier ones as real responders do. The Cast SDK stand-in
// (stubs/cast-framework) then plays the device it names. announce() multicasts the same records to 224.0.0.251:5353,
// as a device does when it joins the network.
package com.minelio.host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class MdnsResponder implements AutoCloseable {
    private final MulticastSocket socket;
    private final byte[] answer;

    /** Answers for the Chromecast with id (its instance "Chromecast-id" and host "id.local"), fn name, at ip:port. */
    public MdnsResponder(String id, String name, String ip, int port) throws IOException {
        answer = answer(id, name, ip, port);
        socket = new MulticastSocket(5353);
        socket.joinGroup(InetAddress.getByName("224.0.0.251"));
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1500];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    // A query (QR clear) whose first question is ours: _googlecast._tcp.local PTR IN.
                    if ((buf[2] & 0x80) != 0 || p.getLength() < 40 || !Arrays.equals(buf, 12, 40, answer, 12, 40)) continue;
                    byte[] reply = answer.clone();
                    reply[0] = buf[0];
                    reply[1] = buf[1];
                    socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException closed) {
                // stopped
            }
        }, "mdns");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends the records unasked to the mDNS group. */
    public void announce() throws IOException {
        socket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("224.0.0.251"), 5353));
    }

    /** The response: header, the question at 12 (its "local" at 29), then PTR, SRV, TXT and A. */
    public static byte[] answer(String id, String name, String ip, int port) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (int field : new int[] {0, 0x8400, 1, 1, 0, 3}) d.writeShort(field);
        d.write(labels("_googlecast", "_tcp", "local", ""));
        d.writeShort(12);
        d.writeShort(1);
        int instance = d.size() + 12;
        record(d, 12, 12, labels("Chromecast-" + id), pointer(12));
        int target = d.size() + 12 + 6;
        record(d, instance, 33, new byte[] {0, 0, 0, 0, (byte) (port >> 8), (byte) port}, labels(id), pointer(29));
        record(d, instance, 16, labels("id=" + id, "fn=" + name));
        record(d, target, 1, InetAddress.getByName(ip).getAddress());
        return bytes.toByteArray();
    }

    private static byte[] labels(String... labels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : labels) {
            byte[] b = label.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static byte[] pointer(int offset) {
        return new byte[] {(byte) 0xc0, (byte) offset};
    }

    /** One record named by a pointer to owner, with class IN and TTL 120, its data made of parts. */
    private static void record(DataOutputStream d, int owner, int type, byte[]... parts) throws IOException {
        d.write(pointer(owner));
        d.writeShort(type);
        d.writeShort(1);
        d.writeInt(120);
        d.writeShort(Arrays.stream(parts).mapToInt(part -> part.length).sum());
        for (byte[] part : parts) d.write(part);
    }

    @Override
    public void close() {
        socket.close();
    }
}
