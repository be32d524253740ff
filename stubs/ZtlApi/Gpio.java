// Stand-in for the board vendor's SDK (ZtlApi), which is not served: each pin's direction and
// level are kept in memory by pin name, shared by every Gpio opened on that name.
package ZtlApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Gpio {
    private static final Map<String, String> directions = new ConcurrentHashMap<>();
    private static final Map<String, Integer> values = new ConcurrentHashMap<>();
    private String name;

    public void open(String name) {
        this.name = name;
        directions.putIfAbsent(name, "in");
        values.putIfAbsent(name, 0);
    }

    public String getDirection() {
        return directions.get(name);
    }

    public int getValue() {
        return values.get(name);
    }

    public void setValue(String direction, int value) {
        directions.put(name, direction);
        values.put(name, value);
    }
}
