package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The route names a display-mode WebView exposes: none, as display views get no native listener. */
public final class DevRoutes {
    public static final List<String> ROUTES = CollectionsKt.emptyList();

    private DevRoutes() {}
}
