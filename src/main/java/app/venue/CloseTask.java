package app.venue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// close a connection on the hub's thread
public final class CloseTask implements Function0
{
    public final int kind;
    public final Connection connection;

    public CloseTask(final Connection connection, final int kind)
    {
        this.kind = kind;
        this.connection = connection;
    }

    public final Object invoke()
    {
        // All three kinds close the same way; kind only records the cause. Submitted through the
        // hub, so the map update happens on its thread.
        switch (this.kind)
        {
            case 0:
                // The read loop ended.
                connection.close();
                break;
            case 1:
                // A write failed.
                connection.close();
                break;
            default:
                // A write that ends the connection has finished.
                connection.close();
        }
        return Unit.INSTANCE;
    }
}
