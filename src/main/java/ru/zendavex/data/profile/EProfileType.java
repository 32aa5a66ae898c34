/*
 * Lists the kinds of questionnaire field and maps each kind to its wire name. An entity's type
 * string is matched against that name, and toString prints it back.
 */
package ru.zendavex.data.profile;

/**
 * Тип поля анкеты.<br/>
 * The wire name is the "type" of an entity in the profile structure (server reply and asset
 * blocks_&lt;lang&gt;).
 */
public enum EProfileType {
    INT("int"),
    STRING("string"),
    DATE("date"),
    OPTION_SINGLE("option_single"),
    OPTION_SINGLE_GENDER("option_single_gender"),
    OPTION_MULTI("option_multi");

    private final String wireName;

    EProfileType(String aWireName) {
        wireName = aWireName;
    }

    /**
     * Whether the wire name of an entity's type is this type.
     */
    public boolean equal(String aType) {
        // The match is case-sensitive and tolerates null. equal(null) is false, and only "int"
        // matches INT, not "INT".
        return wireName.equals(aType);
    }

    @Override
    public String toString() {
        return wireName;
    }
}
