package discovery;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Receives the resolved services of an NSD discovery, sorted. */
public interface DiscoveryCallback extends Function1<Object, Object> {
    default void onServices(List services) {
        invoke(services);
    }
}
