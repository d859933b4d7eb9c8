package app.venue;

import java.util.concurrent.ThreadFactory;

/*
Names each executor's thread by its role and makes it a daemon:

- `"judge-server" (0)`  : the judge server's task thread.
- `"judge-write" (1)`   : a judge connection's outbound writer.
- `"venue-hub" (2)`
- `"garrenia-io" (3)`
- `"nsd" (4)`
- `"public-backup"` for any other kind.
*/
public final class DaemonThreadFactory implements ThreadFactory
{
    public final int kind;

    public DaemonThreadFactory(final int kind)
    {
        this.kind = kind;
    }

    public final Thread newThread(final Runnable r)
    {
        final Thread t;

        switch (this.kind)
        {
            case 0: t = new Thread(r, "judge-server");
                break;
            case 1: t = new Thread(r, "judge-write");
                break;
            case 2: t = new Thread(r, "venue-hub");
                break;
            case 3: t = new Thread(r, "garrenia-io");
                break;
            case 4: t = new Thread(r, "nsd");
                break;
            // Any kind outside 0 to 4, negative ones included, gets this name.
            default: t = new Thread(r, "public-backup");
        }
        // Daemon threads do not keep the JVM alive, so an executor that is never shut down does
        // not block exit.
        t.setDaemon(true);
        return t;
    }
}
