// Stand-in for Firebase App Indexing's IndexableBuilder: collects the properties of an Indexable.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class IndexableBuilder<T extends IndexableBuilder<?>> {

    private final String type;
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    IndexableBuilder(String type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T put(String key, String... values) {
        properties.put(key, Arrays.asList(values));
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T put(String key, long... values) {
        // Longs are kept here as one text such as "[1, 2]", not as numbers as in Firebase.
        properties.put(key, Arrays.toString(values));
        return (T) this;
    }

    public T setName(String name) {
        return put("name", name);
    }

    public T setUrl(String url) {
        return put("url", url);
    }

    public T setImage(String url) {
        return put("image", url);
    }

    public T setDescription(String description) {
        return put("description", description);
    }

    public Indexable build() {
        return new Indexable(type, new LinkedHashMap<String, Object>(properties));
    }
}
