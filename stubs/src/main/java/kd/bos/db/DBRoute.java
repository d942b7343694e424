// Stand-in for the host platform: the name of a database route.
package kd.bos.db;

public class DBRoute {

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
