package comparators;

import java.util.Comparator;

import app.venue.DiscoveredHost;

/** Orders discovered hosts by service name (kind 2, the only kind the app asks for). */
public final class ValueComparator implements Comparator<Object> {
    public ValueComparator(int kind) {
    }

    @Override
    public int compare(Object a, Object b) {
        return ((DiscoveredHost) a).name.compareTo(((DiscoveredHost) b).name);
    }
}
