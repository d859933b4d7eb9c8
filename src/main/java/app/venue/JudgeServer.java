/*
 * Hub of the judge page server: the command and event bridges, a single-threaded executor that
 * runs the accept, read and close tasks, the id counter, the map of live connections, and the
 * current listener. Tasks from the socket threads reach the shared state only through submit. stop
 * closes the listener and each tracked connection, then reports the server as stopped.
 */
package app.venue;

import app.garrenia.web.ActivityBridge;
import app.tasks.StatusTask;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class JudgeServer
{
    // request paths and the file each one serves
    public static final Object ROUTES = MapsKt.mapOf(
        new Pair("/judge", "judge.html"),
        new Pair("/judge.html", "judge.html"),
        new Pair("/nacl.js", "nacl.js"),
        new Pair("/judges.js", "judges.js"));

    public final ActivityBridge commands, events;
    public final Function0 status;

    public final ExecutorService executor;

    /**
     * Starts at 1 and is advanced by each accepted connection.
     */
    public int nextId;
    public final LinkedHashMap<Integer, Connection> connections;

    public ServerSocket listener; // null while stopped
    public volatile boolean running;

    public JudgeServer(final ActivityBridge commands, final ActivityBridge events)
    {
        // Invoked in reportRunning to get the host for the URL; a null result leaves the url out.
        final Function0 status = new StatusTask(15);

        this.commands = commands;
        this.events = events;
        this.status = status;
        this.executor = Executors.newSingleThreadExecutor(
            new DaemonThreadFactory(0));
        this.nextId = 1;
        this.connections = new LinkedHashMap<>();
    }

    public final void submit(final Function0 task)
    {
        try
        {
            // Wrapped so a task's exception stops there. Once the executor is shut down, execute
            // throws and the task is dropped.
            this.executor.execute(new QuietTask(task, 0));
        }
        catch (final Exception exception)
        {
            // The executor has been shut down.
        }
    }

    // Reports whether the server runs, and its URL while it does.
    public final void reportRunning(final boolean locallyStopped)
    {
        final Map<String, JsonElement> entries = new LinkedHashMap<>();

        entries.put("type", JsonElementKt.JsonPrimitive("server"));
        entries.put("running", JsonElementKt.JsonPrimitive(locallyStopped));

        final String host = locallyStopped ? (String) this.status.invoke() : null;

        if (locallyStopped && host != null)
        {
            entries.put("url", JsonElementKt.JsonPrimitive("http://" + host + ":8770"));
        }
        this.events.dispatch(new JsonObject(entries).toString());
    }

    public final void stop()
    {
        try
        {
            final var serverSocket = this.listener;
            if (serverSocket != null)
            {
                serverSocket.close();
            }
        }
        catch (final Exception exception)
        {
            // Closing is best-effort.
        }
        // Cleared so that sockets still arriving from the old listener fail the listener check in
        // AcceptTask and are closed.
        this.listener = null;
        this.running = false;
        // Iterate over a copy: close() removes the connection from the map.
        for (final Connection connection : CollectionsKt.toList(this.connections.values()))
        {
            connection.close();
        }
        // Also drops any entries that close left in place, such as connections already marked
        // closed.
        this.connections.clear();
        this.reportRunning(false);
    }
}
