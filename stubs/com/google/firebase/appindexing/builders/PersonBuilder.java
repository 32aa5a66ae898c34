// Stand-in for Firebase App Indexing's PersonBuilder.
package com.google.firebase.appindexing.builders;

public final class PersonBuilder extends IndexableBuilder<PersonBuilder> {

    PersonBuilder() {
        super("Person");
    }

    public PersonBuilder setIsSelf(boolean isSelf) {
        // Kept as text, not boolean.
        return put("isSelf", String.valueOf(isSelf));
    }
}
