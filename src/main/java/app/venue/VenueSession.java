/*
 * Runs one device's part in a venue network, either as a desk that listens for Tatamis or as a
 * Tatami that finds a named desk and connects to it. The constructor restores state from a
 * SettingsStore under "net.*" keys and from desk-event.json. host() and startTatami() both call
 * stopAll() first and then build their role: the desk binds a server socket and advertises itself
 * through Nsd registration tasks, while the Tatami starts Nsd discovery and connects on a daemon
 * thread. Changes reach the UI as JSON strings through sink.dispatch, mostly through
 * publishState(). Delayed and posted work runs on one single-thread scheduler.
 */
package app.venue;

import kotlinx.serialization.json.JsonPrimitive;
import codec.BinaryCodec;
import app.garrenia.web.ActivityBridge;
import app.garrenia.web.NsdDiscoveryListener;
import app.garrenia.web.NsdDiscoveryTask;
import app.garrenia.web.NsdRegisterTask;
import app.garrenia.web.NsdRegistrationListener;
import app.garrenia.web.NsdServiceLostTask;
import app.fennolix.SettingsStore;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import runtime.ResolveState;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class VenueSession {
    public static final SecureRandom random = new SecureRandom();
    public final File directory;
    public final String deviceName;
    public final SettingsStore store;
    /**
     * Receives every JSON message meant for the UI, as a string.
     */
    public final ActivityBridge sink;
    /**
     * The one thread that schedule() and post() hand their work to.
     */
    public final ScheduledExecutorService scheduler;
    /**
     * A second SettingsStore built on the directory, separate from the passed-in store; all
     * "net.*" keys live here, while store is only used for the Nsd tasks and its extra executor.
     */
    public final SettingsStore settings;
    /**
     * Only "none", "desk" or "tatami" are ever assigned here.
     */
    public String role;
    public String deskName;
    public int tatamiNumber;
    public int tatamiCount;
    /**
     * Empty until host() generates a code; it is persisted under net.code and kept across later
     * host() calls until reset().
     */
    public String deskCode;
    public ServerSocket listenSocket;
    public boolean hosting;
    /**
     * Handle on the current Nsd registration; null means the desk is not advertised, and publish()
     * replaces it whenever the summary changes.
     */
    public AcceptTask2 publisher;
    public final AtomicInteger counter;
    /**
     * Every session connected to the desk, approved or pending; a session's reading flag marks it
     * as approved.
     */
    public final LinkedHashSet<Session> peers;
    public AcceptTask2 connectLoop;
    /**
     * The Tatami's single outgoing session, or null.
     */
    public Session connection;
    /**
     * Holds only upper-case letters and digits; startTatami() strips everything else.
     */
    public String joinCode;
    public List found;
    /**
     * Hosts seen by discovery; connectToDesk() picks the first whose name equals deskName.
     */
    public List<DiscoveredHost> known;
    /**
     * Together with waiting, this drives the Tatami view: connected is linked and not waiting, and
     * waiting is linked and waiting.
     */
    public boolean linked;
    public boolean waiting;
    public String pin;
    public String note;
    /**
     * Holds the retry timer set by scheduleRetry(); stopAll() and scheduleRetry() cancel it
     * without interrupting it.
     */
    public ScheduledFuture pinTimer;
    public String error;
    public ArrayList<JsonObject> outbox;
    public ArrayList<JsonObject> inbox;
    public Set<String> approvedTokens;
    public volatile ActivityBridge relay;
    public final String deviceId;
    /**
     * Maps a Tatami number to its board text; insertion order is the order in which liveChanged()
     * reports them.
     */
    public LinkedHashMap liveBoards;
    public int attempts;
    public ScheduledFuture idleTimer;
    public final File eventFile;
    public String lastEvent;
    /**
     * Attribute summary last advertised; an empty string, as set by stopAll(), never matches a
     * real summary.
     */
    public String lastSummary;
    // The Tatami's latest board, sent to the desk as a live board when the idle timer fires.
    public String lastStatus;

    public VenueSession(File directory, String deviceName, SettingsStore store, ActivityBridge sink) {
        this.directory = directory;
        this.deviceName = deviceName;
        this.store = store;
        this.sink = sink;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
            new DaemonThreadFactory(2));
        // Must be assigned before loadItems() runs below, since loadItems() reads from this store.
        this.settings = new SettingsStore(directory);
        this.role = "none";
        this.deskName = "";
        this.counter = new AtomicInteger(0);
        this.peers = new LinkedHashSet<Session>();
        this.inbox = loadItems("net.inbox");
        // Tokens of Tatamis approved earlier; anything that is not a string is skipped.
        JsonElement _stored = settings.get("net.approvedTokens");
        // Keeps only the string entries, in stored order; duplicates collapse in the set, so ["a",
        // 3, "a"] becomes {"a"}.
        JsonArray _ta = _stored instanceof JsonArray ? (JsonArray) _stored : null;
        List _empty = CollectionsKt.emptyList();
        Collection<String> _tokens;
        if (_ta != null) {
            ArrayList<String> _tl = new ArrayList<String>();
            _tokens = _tl;
            for (JsonElement _tv : (List<JsonElement>) _ta) {
                JsonPrimitive _tp = _tv instanceof JsonPrimitive ? (JsonPrimitive) _tv : null;
                String _ts = null;
                if (_tp != null && _tp.isString()) { _ts = _tp.getContent(); }
                if (_ts != null) { _tl.add(_ts); }
            }
        } else {
            _tokens = _empty;
        }
        this.approvedTokens = new LinkedHashSet<String>(_tokens);
        Integer _count = BinaryCodec.parseInt(settings.get("net.tatamiCount"));
        // A count that parseInt cannot produce falls back to 0, which publish() leaves out of the
        // advertised attributes.
        this.tatamiCount = _count != null ? _count : 0;
        String _code = settings.getString("net.code");
        this.deskCode = _code == null ? "" : _code;
        this.found = _empty;
        this.known = _empty;
        this.outbox = loadItems("net.outbox");
        this.pin = "";
        String _join = settings.getString("net.joinCode");
        this.joinCode = _join == null ? "" : _join;
        this.liveBoards = new LinkedHashMap<Integer, String>();
        this.eventFile = new File(directory, "desk-event.json");
        String _le = null;
        // A missing or unreadable file leaves lastEvent null, so approve() sends no event and
        // publishState() reports hasEvent as false.
        try { _le = FilesKt.readText(eventFile, Charsets.UTF_8); } catch (Exception _ie) {}
        this.lastEvent = _le;
        String _did = settings.getString("net.deviceId");
        // The id is generated only once, as an upper-cased random UUID, and is persisted so every
        // later run reuses it.
        if (_did == null) {
            String _u = UUID.randomUUID().toString();
            Locale _loc = Locale.ROOT;
            _did = _u.toUpperCase(_loc);
            settings.put("net.deviceId", JsonElementKt.JsonPrimitive(_did));
        }
        this.deviceId = _did;
        this.lastSummary = "";
    }

    // Accept a Tatami at the desk: approved and trusted from then on.
    public final void approve(Session session, String token) {
        // approvedPeers() selects on this flag, so it must be set before publish() and publishState()
        // for the new Tatami to count as approved.
        session.reading = true;
        // Records the token in the session's hello object, next to the tatami number and device
        // that publishState() reads from it.
        session.hello = BinaryCodec.withPairs(session.hello, new Pair[] { new Pair("token", JsonElementKt.JsonPrimitive(token)) });
        session.send(new JsonObject(MapsKt.mapOf(
            new Pair[] { new Pair("type", JsonElementKt.JsonPrimitive("approved")), new Pair("token", JsonElementKt.JsonPrimitive(token)) })));
        String _ev = lastEvent;
        // A newly approved Tatami receives the stored event right away, without waiting for the
        // next one.
        if (_ev != null) { session.send(new JsonObject(MapsKt.mapOf(new Pair[] { new Pair("type", JsonElementKt.JsonPrimitive("event")), new Pair("text", JsonElementKt.JsonPrimitive(_ev)) }))); }
        // publish() re-registers only if the set of taken numbers changed the summary.
        publish();
        publishState();
    }

    // Start quiet discovery for the current role's desk.
    public final void startDiscovery() {
        AcceptTask2 _cl = connectLoop;
        // Any earlier discovery loop is closed before the new one replaces it in connectLoop.
        if (_cl != null) { _cl.close(); }
        SessionAction callback = new SessionAction(this, 5);
        // The same two maps, stopped flag and callback are shared by the discovery listener, the
        // pruning task and the TaskRunner, and connectLoop keeps the flag, the pruning future and
        // the listener.
        ConcurrentHashMap services = new ConcurrentHashMap<>();
        ConcurrentHashMap resolvedServices = new ConcurrentHashMap<>();
        AtomicBoolean stopped = new AtomicBoolean(false);
        ResolveState ref = new ResolveState();
        SettingsStore store = this.store;
        NsdDiscoveryListener listener = new NsdDiscoveryListener(ref, store, resolvedServices, services, stopped, callback);
        // store.extra must hold a ScheduledExecutorService, or this cast throws a
        // ClassCastException.
        Executor executor = (ScheduledExecutorService) store.extra;
        executor.execute(new NsdDiscoveryTask(store, listener, 0));
        // Every five seconds, services that went away are pruned.
        ScheduledFuture future = ((ScheduledExecutorService) store.extra)
            .scheduleWithFixedDelay(new NsdServiceLostTask(ref, store, services, resolvedServices, stopped, callback), 5L, 5L, TimeUnit.SECONDS);
        executor.execute(new TaskRunner(stopped, callback, services, 2));
        connectLoop = new AcceptTask2(stopped, future, store, listener, 1);
    }

    // Tatami: connect (or reconnect) to the paired desk, securely.
    public final void connectToDesk() {
        // Only a Tatami with a named desk connects; any other case does nothing.
        if (!Objects.equals(role, "tatami")) { return; }
        if (deskName.length() == 0) { return; }
        Session _prev = connection;
        // onClose is cleared before the old session is closed, which detaches its close handler
        // first.
        if (_prev != null) { connection = null; _prev.onClose = null; _prev.close(); }
        DiscoveredHost host = null;
        // Names must match exactly, including case.
        for (DiscoveredHost h : known) {
            if (h.name.equals(deskName)) { host = h; break; }
        }
        DiscoveredHost target = host;
        // No matching host, or a host without an address, counts as not found: linked becomes
        // false and another attempt is scheduled.
        if ((target != null ? target.address : null) == null) {
            linked = false;
            scheduleRetry(); // keeps trying quietly until the desk is found again
            return;
        }
        byte[] tls = TlsSockets.protocolLabel;
        // The desk derives its key from deskCode in the same call, so the normalised joinCode has
        // to equal that code.
        byte[] key = TlsSockets.deriveKey(joinCode);
        Session session = new Session(this, new Socket(), false);
        session.handler = new MessageHandler(this, session, 2);
        session.listener = new MessageHandler(this, session, 3);
        session.onClose = new MessageHandler(this, session, 4);
        // Stored before the thread starts, so a later connectToDesk() or stopAll() can find this
        // session and close it.
        connection = session;
        String tcpHost = target.address;
        int port = target.port;
        // The socket connect runs off the calling thread, on a daemon thread that will not keep
        // the process alive.
        Thread thread = new Thread(new ConnectTask(session, tcpHost, port, key, this), "venue-connect");
        thread.setDaemon(true);
        thread.start();
    }

    // Wipe everything: a clean desk, ready for the next venue.
    public final void reset() {
        // leave() tears down every connection first; the rest clears the stored venue data, while
        // net.deviceId and net.joinCode are kept.
        leave();
        outbox = new ArrayList<JsonObject>();
        inbox = new ArrayList<JsonObject>();
        lastEvent = null;
        approvedTokens = new LinkedHashSet<String>();
        // Writes an empty array, so a later restart also trusts no earlier Tatami.
        saveApprovedTokens();
        deskCode = "";
        settings.remove("net.code");
        settings.remove("net.token");
        settings.remove("net.outbox");
        settings.remove("net.inbox");
        // The result of delete is ignored, so a missing file is fine.
        eventFile.delete();
    }

    // Hand the desk's inbox to the UI.
    public final void sendInbox() {
        // Dispatches nothing unless this is a desk with at least one item; publishState() sends
        // only the inbox count.
        if (Objects.equals(role, "desk") && !inbox.isEmpty()) {
            JsonObject _entry = new JsonObject(MapsKt.mapOf(new Pair[] { new Pair("type", JsonElementKt.JsonPrimitive("inbox")), new Pair("items", new JsonArray(inbox)) }));
            sink.dispatch(_entry.toString());
        }
    }

    // Become the desk Tatamis come to: listen, present a code, publish.
    public final void host(String desk) {
        // The role is saved before binding, and saved again as "none" if the bind fails, so the
        // stored role always ends up matching the outcome.
        stopAll();
        role = "desk";
        deskName = desk;
        saveState();
        // The code is generated only when none is stored, so Tatamis holding the old code can
        // still join after the desk is hosted again.
        if (deskCode.length() == 0) {
            deskCode = BinaryCodec.randomCode();
            settings.put("net.code", JsonElementKt.JsonPrimitive(deskCode));
        }
        byte[] tls = TlsSockets.protocolLabel;
        byte[] key = TlsSockets.deriveKey(deskCode);
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            // Port 0 lets the system pick a free port; publish() reads it back through
            // getLocalPort to advertise it.
            server.bind(new InetSocketAddress(0));
        } catch (IOException _ie) {
            hosting = false;
            role = "none";
            saveState();
            publishState();
            return;
        }
        listenSocket = server;
        hosting = true;
        // The accept loop gets the server socket and the key derived from deskCode, and runs on a
        // daemon thread.
        Thread thread = new Thread(new TaskRunner(server, this, key, 0), "venue-desk");
        thread.setDaemon(true);
        thread.start();
        // publish() needs listenSocket and hosting set, as they are just above.
        publish();
        publishState();
    }

    // Become a Tatami of the named desk, joining with the given code.
    public final void startTatami(int number, String desk, String rawCode) {
        stopAll();
        role = "tatami";
        deskName = desk;
        String _rc = rawCode != null ? rawCode : "";
        Locale _loc2 = Locale.ROOT;
        String _code = _rc.toUpperCase(_loc2);
        Pattern _re = Pattern.compile("[^A-Z0-9]");
        // Upper-cases the code and removes everything that is not a letter or digit: "ab-12 cd"
        // becomes "AB12CD", so a dashed code as shown on the desk still matches.
        joinCode = _re.matcher(_code).replaceAll("");
        settings.put("net.joinCode", JsonElementKt.JsonPrimitive(joinCode));
        attempts = 0;
        // Discovery starts before connectToDesk(); if the desk is not in known yet, that call
        // falls through to scheduleRetry(), which tries again in 3 seconds.
        startDiscovery();
        // Numbers below 1 become 1; for example 0 or -5 both give 1.
        tatamiNumber = Math.max(1, number);
        saveState();
        connectToDesk();
    }

    // Schedule a task; a dropped schedule (torn-down service) is simply ignored.
    public final ScheduledFuture schedule(long delayMs, Function0 action) {
        // Returns null when the scheduler rejects the task, for example after shutdown, so a
        // caller storing the result, such as pinTimer, may hold null.
        try {
            return scheduler.schedule(new QuietTask(action, 1), delayMs, TimeUnit.MILLISECONDS);
        } catch (Exception _e) {
            return null;
        }
    }

    /**
     * Reads a stored JSON array and keeps only its object entries; a missing key or any other kind
     * of value gives an empty list, and the list is always a new, mutable one.
     */
    public final ArrayList<JsonObject> loadItems(String key) {
        JsonElement _stored = settings.get(key);
        JsonArray _a = _stored instanceof JsonArray ? (JsonArray) _stored : null;
        if (_a != null) {
            ArrayList<JsonObject> _objs = new ArrayList<JsonObject>();
            for (JsonElement _v : (List<JsonElement>) _a) {
                JsonObject _o = _v instanceof JsonObject ? (JsonObject) _v : null;
                if (_o != null) { _objs.add(_o); }
            }
            return new ArrayList<JsonObject>(_objs);
        }
        return new ArrayList<JsonObject>();
    }

    /**
     * Keeps the insertion order of peers, with only those whose reading flag is set.
     */
    public final ArrayList<Session> approvedPeers() {
        ArrayList<Session> _result = new ArrayList<Session>();
        for (Session _peer : peers) {
            if (_peer.reading) { _result.add(_peer); }
        }
        return _result;
    }

    // Run on the service thread, forgiving a shut-down executor.
    public final void post(Function0 block) {
        try {
            // Exceptions from execute, such as a rejection after shutdown, are swallowed, so the
            // block silently does not run.
            scheduler.execute(new QuietTask(block, 2));
        } catch (Exception _e) {
        }
    }

    // (Re)publish the desk's presence when its summary has changed.
    public final void publish() {
        ServerSocket server = listenSocket;
        // Only a desk that is hosting with an open socket advertises itself.
        if (Objects.equals(role, "desk") && server != null && hosting) {
            LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
            int _tc = tatamiCount;
            if (_tc > 0) { attrs.put("tatami", String.valueOf(_tc)); }
            ArrayList<Session> _pr = approvedPeers();
            ArrayList<Integer> _nums = new ArrayList<Integer>();
            for (Session _peer : _pr) {
                Integer _n2 = BinaryCodec.getInt(_peer.hello, "tatami");
                if (_n2 != null) { _nums.add(_n2); }
            }
            // The TreeSet sorts the numbers and removes duplicates: peers on 3, 1 and 3 give
            // "1,3", and the limit of -1 means the list is never cut short.
            TreeSet<Integer> _taken = new TreeSet<Integer>();
            CollectionsKt.toCollection(_nums, _taken);
            if (!_taken.isEmpty()) { attrs.put("taken", CollectionsKt.joinToString(_taken, ",", "", "", -1, "...", null)); }
            // The map's string form, such as "{tatami=4, taken=1,3}", serves as the change check.
            String summary = attrs.toString();
            // Registers again only when nothing is registered yet or the attributes changed,
            // closing the old registration first.
            if (publisher == null || !Objects.equals(summary, lastSummary)) {
                AcceptTask2 old = publisher;
                if (old != null) { old.close(); }
                lastSummary = summary;
                String name = deskName;
                int port = server.getLocalPort();
                // The latch is shared by the registration listener and the AcceptTask2 that
                // becomes publisher.
                CountDownLatch latch = new CountDownLatch(1);
                NsdRegistrationListener listener = new NsdRegistrationListener(latch);
                ResolveState ref = new ResolveState();
                SettingsStore store = this.store;
                ((ScheduledExecutorService) store.extra).execute(new NsdRegisterTask(store, listener, ref, name, port, attrs));
                publisher = new AcceptTask2(store, ref, listener, latch, 2);
            }
        }
    }

    public final void publishState() {
        LinkedHashMap _payload = new LinkedHashMap<String, JsonElement>();
        _payload.put("type", JsonElementKt.JsonPrimitive("state"));
        _payload.put("role", JsonElementKt.JsonPrimitive(role));
        _payload.put("desk", JsonElementKt.JsonPrimitive(deskName));
        _payload.put("tatami", JsonElementKt.JsonPrimitive(tatamiNumber));
        _payload.put("found", new JsonArray(found));
        _payload.put("outbox", new JsonArray(outbox));
        String _errMsg = error;
        // An error is reported once and then cleared, so the next state message does not repeat
        // it.
        if (_errMsg != null) { _payload.put("error", JsonElementKt.JsonPrimitive(_errMsg)); error = null; }
        // The flag is sent whenever the key exists, whatever its value.
        if (settings.get("net.resetPending") != null) { _payload.put("resetPending", JsonElementKt.JsonPrimitive(Boolean.TRUE)); }
        if (Objects.equals(role, "desk")) {
            _payload.put("hosting", JsonElementKt.JsonPrimitive(hosting));
            String _deskCode = deskCode;
            // Dashed for people.
            String _shownCode = deskCode;
            // An 8-character code is split in half for reading: "ABCD1234" is shown as
            // "ABCD-1234", and any other length is shown unchanged.
            if (_deskCode.length() == 8) { _shownCode = _deskCode.substring(0, 4) + "-" + _deskCode.substring(4); }
            _payload.put("code", JsonElementKt.JsonPrimitive(_shownCode));
            ArrayList<Session> _allSess = approvedPeers();
            ArrayList<JsonObject> _allList = new ArrayList<JsonObject>();
            for (Session _pr : _allSess) {
                Integer _n = BinaryCodec.getInt(_pr.hello, "tatami");
                int _tatami = _n != null ? _n : 0;
                String _dev = BinaryCodec.getString(_pr.hello, "device");
                if (_dev == null) { _dev = ""; }
                _allList.add(new JsonObject(MapsKt.mapOf(new Pair[] { new Pair("tatami", JsonElementKt.JsonPrimitive(_tatami)), new Pair("device", JsonElementKt.JsonPrimitive(_dev)) })));
            }
            _payload.put("peers", new JsonArray(_allList));
            ArrayList<Session> _pendSess = new ArrayList<Session>();
            // Pending means not yet approved and carrying a deviceId in its hello object, so a
            // peer without a deviceId shows up in neither list.
            for (Session _p : peers) {
                if (!_p.reading && BinaryCodec.getString(_p.hello, "deviceId") != null) { _pendSess.add(_p); }
            }
            ArrayList<JsonObject> _pendList = new ArrayList<JsonObject>();
            for (Session _pr : _pendSess) {
                String _devId = BinaryCodec.getString(_pr.hello, "deviceId");
                JsonPrimitive _devIdVal = _devId == null ? JsonNull.INSTANCE : JsonElementKt.JsonPrimitive(_devId);
                Integer _pn = BinaryCodec.getInt(_pr.hello, "tatami");
                int _ptatami = _pn != null ? _pn : 0;
                String _pdev = BinaryCodec.getString(_pr.hello, "device");
                if (_pdev == null) { _pdev = ""; }
                // Device names are cut to their first 40 characters.
                if (_pdev.length() > 40) { _pdev = _pdev.substring(0, 40); }
                String _ppin = BinaryCodec.getString(_pr.hello, "pin");
                if (_ppin == null) { _ppin = ""; }
                _pendList.add(new JsonObject(MapsKt.mapOf(new Pair[] { new Pair("deviceId", _devIdVal), new Pair("tatami", JsonElementKt.JsonPrimitive(_ptatami)), new Pair("device", JsonElementKt.JsonPrimitive(_pdev)), new Pair("pin", JsonElementKt.JsonPrimitive(_ppin)) })));
            }
            _payload.put("pending", new JsonArray(_pendList));
            _payload.put("inbox", JsonElementKt.JsonPrimitive(inbox.size()));
        } else if (Objects.equals(role, "tatami")) {
            _payload.put("connected", JsonElementKt.JsonPrimitive(linked && !waiting));
            _payload.put("waiting", JsonElementKt.JsonPrimitive(linked && waiting));
            // The pin is shown only while linked, waiting and not empty.
            if (linked && waiting && pin.length() > 0) { _payload.put("pin", JsonElementKt.JsonPrimitive(pin)); }
            _payload.put("hasEvent", JsonElementKt.JsonPrimitive(lastEvent != null));
        }
        JsonObject state = new JsonObject(_payload);
        this.sink.dispatch(state.toString());
    }

    /**
     * Role and desk name are written together with both numbers; the codes are stored separately,
     * where they change.
     */
    public final void saveState() {
        settings.put("net.role", JsonElementKt.JsonPrimitive(role));
        settings.put("net.deskName", JsonElementKt.JsonPrimitive(deskName));
        settings.put("net.tatami", JsonElementKt.JsonPrimitive(tatamiNumber));
        settings.put("net.tatamiCount", JsonElementKt.JsonPrimitive(tatamiCount));
    }

    public final void saveApprovedTokens() {
        ArrayList<JsonPrimitive> _jp = new ArrayList<JsonPrimitive>();
        for (String _token : approvedTokens) { _jp.add(JsonElementKt.JsonPrimitive(_token)); }
        // Overwrites the whole stored array with the set's current order.
        settings.put("net.approvedTokens", new JsonArray(_jp));
    }

    // While a Tatami's desk is undiscovered, try again shortly.
    public final void scheduleRetry() {
        // Any pending retry is cancelled first, so at most one is outstanding, and checking the
        // role after that means a non-Tatami ends up with none.
        ScheduledFuture _pt = pinTimer;
        if (_pt != null) { _pt.cancel(false); }
        pinTimer = null;
        if (!Objects.equals(role, "tatami")) { return; }
        pinTimer = schedule(3000L, new SessionAction(this, 0));
    }

    // Leave the current venue role: a clean slate (a fresh desk is made with reset()).
    public final void leave() {
        stopAll();
        role = "none";
        deskName = "";
        saveState();
    }

    /**
     * Stops every role resource but leaves role and deskName as they are; host(), startTatami()
     * and leave() set those afterwards.
     */
    public final void stopAll() {
        ScheduledFuture _pt = pinTimer;
        if (_pt != null) { _pt.cancel(false); }
        pinTimer = null;
        AcceptTask2 _pub = publisher;
        if (_pub != null) { _pub.close(); }
        publisher = null;
        lastSummary = "";
        ServerSocket _ls = listenSocket;
        if (_ls != null) { try { _ls.close(); } catch (Exception _e) {} }
        listenSocket = null;
        hosting = false;
        LinkedHashSet<Session> _peers = peers;
        // Each peer's onClose is cleared before close, and the loop runs over a toList copy; the
        // set is emptied afterwards.
        for (Session _peer : CollectionsKt.toList(_peers)) { _peer.onClose = null; _peer.close(); }
        _peers.clear();
        AcceptTask2 _cl = connectLoop;
        if (_cl != null) { _cl.close(); }
        connectLoop = null;
        Session _conn = connection;
        if (_conn != null) { connection = null; _conn.onClose = null; _conn.close(); }
        linked = false;
        waiting = false;
    }

    // The message this session earns from a Tatami claiming that number, or null
    // when it is free (another device's record is in the way, by number, not
    // identity).
    public final String tatamiConflict(Integer number, Session session) {
        // A null number never conflicts.
        if (number != null) {
            ArrayList<Session> _sessions = approvedPeers();
            Session _taken = null;
            for (Session _other : _sessions) {
                // The asking session is skipped, so it may claim its own number again.
                if (_other == session) { continue; }
                Integer _n = BinaryCodec.getInt(_other.hello, "tatami");
                // Numbers are compared as int values, not as Integer objects. For example, if an
                // approved peer on "Tablet" holds 2, a claim for 2 returns "Tatami 2 is already in
                // use on Tablet. …".
                if (_n != null && _n == (int) number) { _taken = _other; break; }
            }
            if (_taken == null) { return null; }
            String _dev = BinaryCodec.getString(_taken.hello, "device");
            if (_dev == null) { _dev = "another device"; }
            return "Tatami " + number + " is already in use on " + _dev + ". Pick another Tatami, or disconnect it on the desk first.";
        }
        return null;
    }

    // A live board was dropped or all were cleared: the page gets the boards that are left.
    public final void liveChanged() {
        // Sends every remaining board, in insertion order; an empty map sends an empty boards
        // array.
        ArrayList<JsonObject> _boards = new ArrayList<JsonObject>();
        for (Object _o : liveBoards.entrySet()) {
            Map.Entry _e = (Map.Entry) _o;
            _boards.add(new JsonObject(MapsKt.mapOf(new Pair[] { new Pair("tatami", JsonElementKt.JsonPrimitive((Integer) _e.getKey())), new Pair("board", JsonElementKt.JsonPrimitive((String) _e.getValue())) })));
        }
        sink.dispatch(new JsonObject(MapsKt.mapOf(new Pair[] { new Pair("type", JsonElementKt.JsonPrimitive("liveBoards")), new Pair("boards", new JsonArray(_boards)) })).toString());
    }

    // A timer with no task of its own fired: the page is brought up to date.
    public final void onTimer() {
        publishState();
    }

}
