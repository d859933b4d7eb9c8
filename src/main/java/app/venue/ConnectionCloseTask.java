/*
 * Defers closing a Session as a Function0 that can be passed to VenueSession.schedule;
 * MessageHandler uses kinds 2 and 3 to close a refused peer 500 ms after the refusal. Every kind,
 * including unlisted ones, closes the session the same way.
 */
package app.venue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ConnectionCloseTask implements Function0 {
    public final int kind;
    public final Session session;

    public ConnectionCloseTask(Session session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object invoke() {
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
        return Unit.INSTANCE;
    }
}
