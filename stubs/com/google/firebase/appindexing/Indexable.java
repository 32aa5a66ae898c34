// Stand-in for Firebase App Indexing's Indexable: one piece of indexed content, as a type and a
// map of its properties.
package com.google.firebase.appindexing;

import java.util.Map;

public final class Indexable {

    private final String type;
    private final Map<String, Object> properties;

    public Indexable(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties;
    }

    @Override
    public String toString() {
        return type + properties;
    }
}
