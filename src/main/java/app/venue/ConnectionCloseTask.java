package app.venue;

/**
 * Every kind closes the session. The kind only tells callers apart, e.g. 2 and 3 for the delayed
 * closes after a refusal.
 */
public final class ConnectionCloseTask implements B.a_2 {
    public final int kind;
    public final Session session;

    public ConnectionCloseTask(Session session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                this.session.close();
                break;
            case 1:
                this.session.close();
                break;
            case 2:
                this.session.close();
                break;
            case 3:
                this.session.close();
                break;
            case 4:
                this.session.close();
                break;
            default:
                this.session.close();
                break;
        }
        return r.p_2.b;
    }
}
