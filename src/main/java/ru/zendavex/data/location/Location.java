/*
 * Holds a country, a region and a city and renders them as one display line. A Location is built
 * in one of three ways: as the whole-country default, from a server JSON object whose shape
 * depends on which codes it contains, or from three objects the user picked. toString also feeds
 * isFiltered, which matches a typed prefix against the rendered line.
 */
package ru.zendavex.data.location;

import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;

public class Location {
	private Country country;
	private Region region;
	private City city;

	/**
	 * When true, toString ignores the three parts and shows the localized "location not set" text.
	 */
	private boolean isDefaultRegion = false;

	// всю страну
	public Location() {
		country = new Country(0);
		region = new Region(0);
		city = new City(0);

		isDefaultRegion = true;
	}
 
	/**
	 * A nonzero code_country means the object is a region or a city given with its country.
	 * Otherwise the object's own code and name describe a country, and region and city stay null.
	 */
	public Location(JSONObject aJsonObject) {
		// Страна
		if (aJsonObject.optInt("code_country", 0) != 0){

			// образование, регион и город
			if (aJsonObject.optInt("code_region", 0) != 0) {
				// When code_region is set as well, the object's own code and name belong to the
				// city. In the else branch they belong to the region, and the city stays null.
				country = new Country(aJsonObject.optInt("code_country", 0));
				region = new Region(aJsonObject.optInt("code_region", 0));
				city = new City(aJsonObject.optInt("code", 0));

				country.setName(aJsonObject.optString("name_country", ""));
				region.setName(aJsonObject.optString("name_region", ""));
				city.setName(aJsonObject.optString("name", ""));
			} else {    // образование и регион
				country = new Country(aJsonObject.optInt("code_country", 0));
				region = new Region(aJsonObject.optInt("code", 0));

				country.setName(aJsonObject.optString("name_country", ""));
				region.setName(aJsonObject.optString("name", ""));
			}
		} else {	// только страна
			country = new Country(aJsonObject.optInt("code", 0));
			country.setName(aJsonObject.optString("name", ""));
		}
	}
	
	/**
	 * Пользователь из одного объекта выбрал страну, регион, город.</br>
	 * Не забудем их подцепить, а также воспользоваться их методами
	 * 
	 * @param aCountry	Страна
	 * @param aRegion	Регион
	 * @param aCity		Город
	 */
	public Location(Country aCountry, Region aRegion, City aCity){
		country = aCountry;
		region = aRegion;
		city = aCity;
		
		// Counts as the default only when all three are null, or when all three are present with
		// id 0. A mix, such as a real country with a null region, is not the default.
		if (aCountry == null && aRegion == null && aCity == null ||
			(aCountry != null && aCountry.id == 0 && aRegion != null && aRegion.id == 0 && aCity != null && aCity.id == 0)) {
			isDefaultRegion = true;
		}

	}

	public boolean isFiltered(String aLocationSubString) {
		// Case-insensitive prefix match on the rendered line. A filter longer than the line never
		// matches, and an empty filter always matches.
		if (toString().length() < aLocationSubString.length()) return false;

		return toString().substring(0, aLocationSubString.length()).compareToIgnoreCase(aLocationSubString) == 0;
	}

	public Country getCountry() {
		return country;
	}
	public void setCountry(Country country) {
		this.country = country;
	}
	public Region getRegion() {
		return region;
	}
	public void setRegion(Region region) {
		this.region = region;
	}
	public City getCity() {
		return city;
	}
	public void setCity(City city) {
		this.city = city;
	}

	@Override
	public String toString() {
		StringBuilder loc = new StringBuilder(50);

		if (isDefaultRegion) {
			loc.append(LPApplication.getInstance().getString(R.string.str_location_not_set));
		} else {
			if (city != null && city.id != 0)
				loc.append(city.getName());
			// The region is shown only when no city is shown, so a city line reads "City, Country"
			// and a region line reads "Region, Country".
			if ((city == null || city.id == 0) && region != null && region.id != 0)
				loc.append(region.getName());
			if (country != null && country.id != 0)
				loc.append(loc.length() > 0 ? ", " : "").append(country.getName());
		}

		return loc.toString();
	}
}
