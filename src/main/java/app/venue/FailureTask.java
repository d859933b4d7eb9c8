package app.venue;

/**
 * Kind 0 records the error and closes the session. Other kinds record it only if no error is set
 * yet, so the first failure is kept.
 */
public final class FailureTask implements B.a_2 {
    public final int kind;
    public final Exception e;
    public final Session session;

    public FailureTask(Session session, Exception e, int kind) {
        this.kind = kind;
        this.session = session;
        this.e = e;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0: {
                Exception e = this.e;
                Session session = this.session;
                session.error = e;
                session.close();
                return r.p_2.b;
            }
            default: {
                Session session = this.session;
                if (session.error == null) {
                    session.error = this.e;
                }
                return r.p_2.b;
            }
        }
    }
}
