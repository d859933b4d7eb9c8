// A stand-in for the host's network service discovery (android.net.nsd.NsdManager) under
// Robolectric: registered services are small files in one folder that every JVM on this machine
// sees, and discovery polls that folder.
package app.stubs;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** NsdManager backed by a folder of service files (system property garrenia.nsd.dir, default <tmpdir>/garrenia-nsd). */
@Implements(NsdManager.class)
public class ShadowNsdRegistry {
    static final File DIR = new File(System.getProperty("garrenia.nsd.dir",
            new File(System.getProperty("java.io.tmpdir"), "garrenia-nsd").getPath()));
    static final AtomicInteger COUNT = new AtomicInteger();
    // One daemon thread delivers every callback, as Android's NSD handler thread does.
    static final ScheduledExecutorService THREAD = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nsd-registry");
        t.setDaemon(true);
        return t;
    });
    static final Map<NsdManager.RegistrationListener, File> registered = new ConcurrentHashMap<>();
    static final Map<NsdManager.DiscoveryListener, ScheduledFuture<?>> polls = new ConcurrentHashMap<>();
    static final Map<NsdManager.DiscoveryListener, String> types = new ConcurrentHashMap<>();

    @Implementation
    protected void registerService(NsdServiceInfo info, int protocolType, NsdManager.RegistrationListener listener) {
        // protocolType is ignored here and in discoverServices, while NsdManager throws
        // IllegalArgumentException for anything other than PROTOCOL_DNS_SD.
        Properties p = new Properties();
        p.setProperty("name", info.getServiceName());
        p.setProperty("type", info.getServiceType());
        p.setProperty("port", String.valueOf(info.getPort()));
        for (Map.Entry<String, byte[]> e : info.getAttributes().entrySet()) {
            p.setProperty("txt." + e.getKey(), e.getValue() == null ? "" : new String(e.getValue(), StandardCharsets.UTF_8));
        }
        // The owner's pid starts the file name, so files of a JVM that died are skipped.
        File file = new File(DIR, ProcessHandle.current().pid() + "-" + COUNT.incrementAndGet() + ".service");
        File tmp = new File(DIR, file.getName() + ".tmp");
        try {
            DIR.mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                p.store(out, null);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            file.deleteOnExit();
            // A listener that is already in use is not refused here or in discoverServices, while
            // NsdManager throws IllegalArgumentException for it.
            registered.put(listener, file);
            THREAD.execute(() -> listener.onServiceRegistered(info));
        } catch (IOException e) {
            THREAD.execute(() -> listener.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR));
        }
    }

    @Implementation
    protected void unregisterService(NsdManager.RegistrationListener listener) {
        File file = registered.remove(listener);
        if (file == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        NsdServiceInfo info = read(file);
        file.delete();
        THREAD.execute(() -> listener.onServiceUnregistered(info));
    }

    @Implementation
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        Map<String, NsdServiceInfo> seen = new HashMap<>();
        types.put(listener, serviceType);
        THREAD.execute(() -> listener.onDiscoveryStarted(serviceType));
        // Found and lost services carry only name and type; port, host and TXT come from resolveService.
        polls.put(listener, THREAD.scheduleWithFixedDelay(() -> {
            Map<String, NsdServiceInfo> now = scan(serviceType);
            // Losses first, so a service registered again under the same name ends up found.
            for (Map.Entry<String, NsdServiceInfo> e : seen.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    listener.onServiceLost(new NsdServiceInfo(e.getValue().getServiceName(), serviceType));
                }
            }
            for (Map.Entry<String, NsdServiceInfo> e : now.entrySet()) {
                if (!seen.containsKey(e.getKey())) {
                    listener.onServiceFound(new NsdServiceInfo(e.getValue().getServiceName(), serviceType));
                }
            }
            seen.clear();
            seen.putAll(now);
        }, 0, 500, TimeUnit.MILLISECONDS));
    }

    @Implementation
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        ScheduledFuture<?> poll = polls.remove(listener);
        if (poll == null) {
            throw new IllegalArgumentException("listener not registered");
        }
        poll.cancel(false);
        String serviceType = types.remove(listener);
        THREAD.execute(() -> listener.onDiscoveryStopped(serviceType));
    }

    @Implementation
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        THREAD.execute(() -> {
            for (NsdServiceInfo info : scan(serviceInfo.getServiceType()).values()) {
                if (info.getServiceName().equals(serviceInfo.getServiceName())) {
                    // Every resolved service gets the loopback address as its host, whereas
                    // NsdManager gives the address where the service was found.
                    info.setHost(InetAddress.getLoopbackAddress());
                    listener.onServiceResolved(info);
                    return;
                }
            }
            listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
        });
    }

    /** The live services of the given type, keyed by file name. */
    static Map<String, NsdServiceInfo> scan(String serviceType) {
        Map<String, NsdServiceInfo> found = new TreeMap<>();
        File[] files = DIR.listFiles((dir, name) -> name.endsWith(".service"));
        if (files == null) {
            return found;
        }
        for (File file : files) {
            long pid = Long.parseLong(file.getName().substring(0, file.getName().indexOf('-')));
            NsdServiceInfo info = read(file);
            if (info != null && info.getServiceType().equals(serviceType) && ProcessHandle.of(pid).isPresent()) {
                found.put(file.getName(), info);
            }
        }
        return found;
    }

    /** The service a file describes, or null once the file is gone. */
    static NsdServiceInfo read(File file) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            return null;
        }
        NsdServiceInfo info = new NsdServiceInfo(p.getProperty("name"), p.getProperty("type"));
        info.setPort(Integer.parseInt(p.getProperty("port")));
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("txt.")) {
                info.setAttribute(key.substring(4), p.getProperty(key));
            }
        }
        return info;
    }
}
