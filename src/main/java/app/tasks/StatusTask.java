package app.tasks;

import kotlin.jvm.functions.Function0;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The device's IPv4 address on the local network (e.g. "192.168.1.20"), or null when it has none. */
public final class StatusTask implements Function0
{
    public final int kind;

    public StatusTask(final int kind)
    {
        this.kind = kind;
    }

    public final Object invoke()
    {
        try
        {
            for (final NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!network.isUp() || network.isLoopback())
                {
                    continue;
                }
                for (final InetAddress address : Collections.list(network.getInetAddresses()))
                {
                    // Only an IPv4 address phones on the LAN can reach; 169.254.x.x is left out.
                    if (address instanceof java.net.Inet4Address && !address.isLoopbackAddress()
                        && !address.isLinkLocalAddress())
                    {
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (final Exception exception)
        {
            // No interfaces could be listed.
        }
        return null;
    }
}
