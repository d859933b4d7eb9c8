package routing;

import common.Handler;

/** A path handler contributed to the asset loader. */
public final class RouteHolder {
    public final Handler handler;

    public RouteHolder(Handler handler) {
        this.handler = handler;
    }
}
