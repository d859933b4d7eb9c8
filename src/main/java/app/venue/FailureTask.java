/*
 * Records an exception on a Session as a Function0. Kind 0 overwrites session.error and closes the
 * session. Any other kind stores e only when no error is recorded yet, keeping the first one, and
 * leaves the session open; MessageHandler reads that error to decide whether a closed desk
 * connection was refused.
 */
package app.venue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FailureTask implements Function0 {
    public final int kind;
    public final Exception e;
    public final Session session;

    public FailureTask(Session session, Exception e, int kind) {
        this.kind = kind;
        this.session = session;
        this.e = e;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                Exception e = this.e;
                Session session = this.session;
                session.error = e;
                session.close();
                return Unit.INSTANCE;
            }
            default: {
                Session session = this.session;
                if (session.error == null) {
                    session.error = this.e;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
