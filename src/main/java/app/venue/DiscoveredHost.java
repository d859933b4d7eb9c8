/*
 * Holds an advertised server's name, TXT map, address and port, with value equality so the same
 * advertisement found twice compares equal.
 */
package app.venue;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;

// one venue server advertised on the LAN
public final class DiscoveredHost
{
    public final String name, address;
    public final int port;
    public final LinkedHashMap txt;

    public DiscoveredHost(String name, LinkedHashMap txt, String address, int port)
    {
        this.name = name;
        this.txt = txt;
        this.address = address;
        this.port = port;
    }

    public final boolean equals(Object o)
    {
        // The address may be null and is compared null-safely; name and txt must not be null.
        return this == o ||
            o instanceof DiscoveredHost d &&
            name.equals(d.name) && txt.equals(d.txt) && Intrinsics.areEqual(address, d.address) &&
            port == d.port;
    }

    public final int hashCode()
    {
        int r = name.hashCode() * 31;
        r = (r + txt.hashCode()) * 31;
        // A null address adds 0, which keeps this consistent with equals.
        r = (r + (address == null ? 0 : address.hashCode())) * 31;
        return r + Integer.hashCode(port);
    }

    public final String toString()
    {
        return "Found(name=" + name + ", txt=" + txt + ", address=" + address +
            ", port=" + port + ")";
    }
}
