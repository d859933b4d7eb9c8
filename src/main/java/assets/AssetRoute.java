package assets;

import common.Handler;

/** One route of the asset loader: https://appassets.androidplatform.net/ paths go to handler. */
public final class AssetRoute {
    public final String authority = "appassets.androidplatform.net";
    public final String pathPrefix = "/";
    public final Handler handler;

    public AssetRoute(Handler handler) {
        this.handler = handler;
    }
}
