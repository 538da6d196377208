/*
 * Describes one request header: its name, the class its value is read as, and its description, all
 * set once. The constructor is package-private, so only code in this package creates entries.
 */
package info.quavilor.rest.service;

/**
 * A request header a method reads.
 */
public class HeaderElement {

    private final String name;
    private final Class<?> type;
    private final String description;

    HeaderElement(String name, Class<?> type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
