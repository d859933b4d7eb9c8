package app.venue;

/**
 * Kind 0 handles status updates for the "tatami" role, and every other kind handles events for the
 * "desk" role. With the wrong role nothing happens, and every path returns r.p_2.b.
 */
public final class ViewUpdateTask implements B.a_2 {
    public final VenueSession session;
    public final String argument;
    public final int kind;

    public ViewUpdateTask(VenueSession venueSession, String argument, int kind) {
        this.kind = kind;
        this.session = venueSession;
        this.argument = argument;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0: {
                VenueSession venueSession = this.session;
                if (C.e_2.a(venueSession.role, "tatami")) {
                    String status = this.argument;
                    venueSession.lastStatus = status;
                    // Schedule one delayed action unless one is already pending.
                    if (venueSession.idleTimer == null) {
                        venueSession.idleTimer = venueSession.scheduleDelayed(500L, new SessionAction(venueSession, 3));
                    }
                }
                return r.p_2.b;
            }
            default: {
                VenueSession venueSession = this.session;
                if (C.e_2.a(venueSession.role, "desk")) {
                    String event = this.argument;
                    venueSession.lastEvent = event;
                    try {
                        // Failures writing the event file are swallowed, so the tatami update and
                        // the broadcast below still run.
                        venueSession.directory.mkdirs();
                        t.a_2.i(venueSession.eventFile, event, G.a_2.a);
                    } catch (Exception ignored) {
                    }
                    // Events may carry a "tatami" number; adopt it when it changes.
                    O.t_2 payload = X0.a_2.y0(event);
                    Integer tatami = payload != null ? X0.a_2.f0(payload, "tatami") : null;
                    // Only a changed number triggers saving and re-advertising; a missing field
                    // leaves tatamiCount as it is.
                    if (tatami != null && tatami.intValue() != venueSession.tatamiCount) {
                        venueSession.tatamiCount = tatami;
                        venueSession.saveRole();
                        venueSession.advertise();
                    }
                    // Every connected peer receives the event as {"type":"event","text":event}.
                    for (Object element : venueSession.connectedPeers()) {
                        Session peer = (Session) element;
                        peer.send(new O.t_2(s.o_2.V0(new r.d_2[]{new r.d_2("type", O.j_2.c("event")), new r.d_2("text", O.j_2.c(event))})));
                    }
                }
                return r.p_2.b;
            }
        }
    }
}
