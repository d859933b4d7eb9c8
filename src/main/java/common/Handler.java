package common;

/** A path handler of the asset loader; kind 6 serves assets through target, the assets path Holder. */
public final class Handler {
    public final int kind;
    public final Object target;

    public Handler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
