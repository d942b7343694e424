/*
 * Gives tests one call that loads the sample data file into the store.
 */
package host;

/**
 * Loads the sample data file into the store, as the runner does.
 */
public final class SampleData {

    private SampleData() {
    }

    public static Store load() {
        return Store.load("stubs/data/sample.json");
    }
}
