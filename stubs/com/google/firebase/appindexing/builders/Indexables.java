// Stand-in for Firebase App Indexing's Indexables: the builders the app uses.
package com.google.firebase.appindexing.builders;

public final class Indexables {

    private Indexables() { }

    public static PersonBuilder personBuilder() {
        return new PersonBuilder();
    }

    public static NoteDigitalDocumentBuilder noteDigitalDocumentBuilder() {
        return new NoteDigitalDocumentBuilder();
    }
}
