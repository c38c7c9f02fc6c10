// Stand-in for the LAN around the phone, whose devices can't be had here: a DLNA speaker (127.0.0.2), a Sonos
// (127.0.0.3, known by its RINCON_ USN and its SERVER) and a Chromecast that mDNS names (127.0.0.4:8009), each on its
// own loopback address of the private network namespace. The start and the Cast tests run it.
package com.minelio.host;

public final class Lan {
    public static UpnpRenderer speaker, sonos;
    private static MdnsResponder chromecast;

    private Lan() {}

    public static void start() throws Exception {
        speaker = new UpnpRenderer("127.0.0.2", "uuid:4d696e65-4c69-6f00-0000-00000000d1a5", "Den Speaker",
            "Linux/6.1 UPnP/1.0 DLNADOC/1.50 Den-Speaker/2.4");
        sonos = new UpnpRenderer("127.0.0.3", "uuid:RINCON_000E58A0B1C201400", "Kitchen", "Linux UPnP/1.0 Sonos/80.1-55240 (ZPS33)");
        chromecast = new MdnsResponder("7f3a9c1e", "Living Room TV", "127.0.0.4", 8009);
    }

    public static void stop() {
        speaker.stop();
        sonos.stop();
        chromecast.close();
    }
}
