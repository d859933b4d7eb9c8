package app.venue;

import codec.BinaryCodec;
import app.relay.RelayTask;
import app.fennolix.SettingsStore;

import java.util.List;

/**
 * Timer and settings callbacks selected by kind. c() forwards a received list to RelayTask kind 3
 * on the server's queue.
 */
public final class SessionAction implements B.a_2, B.l_2 {
    public final int kind;
    public final VenueSession server;

    public SessionAction(VenueSession server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public Object a() {
        switch (this.kind) {
            case 0:
                // The timer that just fired is forgotten before reconnecting.
                this.server.pinTimer = null;
                this.server.connectToDesk();
                break;
            case 1:
                this.server.reset();
                this.server.broadcastState();
                break;
            case 2: {
                SettingsStore settings = this.server.settings;
                String role = settings.getSettingString("net.role");
                String name = settings.getSettingString("net.deskName");
                if (name == null) {
                    name = "";
                }
                if (java.util.Objects.equals(role, "desk")) {
                    // A missing or empty desk name falls back to "Control desk".
                    this.server.hostDesk(name.length() == 0 ? "Control desk" : name);
                } else if (java.util.Objects.equals(role, "tatami")) {
                    // Any role other than "desk" or "tatami" starts nothing.
                    Integer parse = BinaryCodec.parseInt(settings.getSetting("net.tatami"));
                    // A missing or unparseable tatami setting joins tatami 1.
                    this.server.joinTatami(parse != null ? parse.intValue() : 1, name, this.server.joinCode);
                }
                return r.p_2.b;
            }
            case 3: {
                // The idle timer is cleared first. The live board is sent only while linked and
                // after a status has been recorded.
                this.server.idleTimer = null;
                String board = this.server.lastStatus;
                if (this.server.linked && board != null) {
                    Session connection = this.server.connection;
                    if (connection != null) {
                        connection.send(new O.t_2(s.o_2.V0(new r.d_2[]{
                                new r.d_2("type", O.j_2.c("live")),
                                new r.d_2("tatami", O.j_2.b(this.server.tatamiNumber)),
                                new r.d_2("board", O.j_2.c(board))})));
                    }
                }
                return r.p_2.b;
            }
            default:
                this.server.onTimer();
                break;
        }
        return r.p_2.b;
    }

    @Override
    public Object c(Object message) {
        List list = (List) message;
        VenueSession server = this.server;
        server.post(new RelayTask(3, server, list));
        return r.p_2.b;
    }
}
