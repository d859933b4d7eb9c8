package app.venue;

import java.io.OutputStream;

// write bytes on the connection's writer thread, and when asked, shut down
// the output and close the connection afterwards
public final class WriteTask implements Runnable
{
    public final Connection connection;
    public final byte[] payload;
    public final JudgeServer server;
    public final boolean closeAfter;

    public WriteTask(final Connection connection, final byte[] payload,
            final JudgeServer server, final boolean closeAfter)
    {
        this.connection = connection;
        this.payload = payload;
        this.server = server;
        this.closeAfter = closeAfter;
    }

    public final void run()
    {
        final Connection connection = this.connection;
        final OutputStream output = connection.output;
        final byte[] payload = this.payload;
        final JudgeServer hub = this.server;

        try
        {
            // Runs on the connection's single writer thread, so payloads go out in the order they
            // were sent.
            output.write(payload);
            output.flush();
        }
        catch (final Exception exception)
        {
            // A closeAfter request still half-closes and queues a second close after this one;
            // close() tolerates repeats.
            hub.submit(new CloseTask(connection, 1));
        }
        if (this.closeAfter)
        {
            try
            {
                // Half-closes first so the peer reads end of stream right after the last written
                // bytes.
                connection.socket.shutdownOutput();
            }
            catch (final Exception exception)
            {
                // The close task below closes the socket anyway.
            }
            hub.submit(new CloseTask(connection, 2));
        }
    }
}
