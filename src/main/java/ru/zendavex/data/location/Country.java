/*
 * Holds a country id and its display name; toString returns the name, so adapters that show
 * objects through toString display it directly.
 */
package ru.zendavex.data.location;

/**
 * Страна: id of the server's location directory and its name
 */
public class Country {
    public int id;
    /**
     * Starts as "", so an object made with only an id shows as empty text rather than null.
     */
    private String name = "";

    public Country(int id) {
        this.id = id;
    }

    public Country(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
