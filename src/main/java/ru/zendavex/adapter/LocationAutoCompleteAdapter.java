/*
 * Supplies an AutoCompleteTextView-style dropdown of locations, starting from a fixed list of
 * default cities built in the constructor. The Filter from getFilter picks a source list on each
 * keystroke: the defaults, a cached server result, or a fresh LocationManager query. It then keeps
 * the entries whose isFiltered accepts the query. publishResults swaps that match list into
 * currentLocationList, which getCount, getItem and getView read. The cache (searchedLocations) and
 * prevSearchString live on the adapter, so they persist between keystrokes.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dom2.app.R;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.manager.location.LocationManager;

public class LocationAutoCompleteAdapter extends BaseAdapter implements Filterable{
	/**
	 * Built once in the constructor and never changed afterwards; used when no server result is
	 * cached or the query is shorter than three characters.
	 */
	private ArrayList<Location>defaultLocationList=new ArrayList<>();
	/**
	 * Last trimmed, lowercased query of three or more characters; a new three-character query that
	 * is not its prefix triggers a fresh fetch.
	 */
	private String prevSearchString="";
	LocationManager manager;
	private final Context mContext;
	/**
	 * What the dropdown shows; publishResults replaces it only when filtering finds at least one
	 * match.
	 */
	private List<Location>currentLocationList;
	/**
	 * Server result for the current three-character prefix, reused while the user keeps typing;
	 * null means it must be fetched again.
	 */
	private List<Location>searchedLocations;
	/**
	 * Each row holds country, region and city ids in that order, paired by index with the
	 * defaultCitiesNames row of country and city names, so both arrays must keep the same length
	 * and order.
	 */
	private static final int[][] defaultCitiesIds={{3159,4312,4400},{3159,4925,4962},{3159,5080,5106},
			{3159,4528,4549},{3159,3563,3612},{3159,5246,5269},{3159,4891,4917},{3159,5507,5539},
			{3159,4561,4580},{3159,4800,4848},{3159,3296,3345},{3159,4105,4149},{3159,4689,4720},
			{3159,3468,3472},{3159,3529,3538}};
	private static final String[][] defaultCitiesNames={{"Россия","Москва"},{"Россия","Санкт-Петербург"},{"Россия","Екатеринбург"},
			{"Россия","Новосибирск"},{"Россия","Нижний Новгород"},{"Россия","Казань"},{"Россия","Самара"},{"Россия","Челябинск"},
			{"Россия","Омск"},{"Россия","Ростов-на-Дону"},{"Россия","Уфа"},{"Россия","Красноярск"},{"Россия","Пермь"},
			{"Россия","Волгоград"},{"Россия","Воронеж"}};

	public LocationAutoCompleteAdapter(Context context, int managerType ) {
	    mContext = context;
		currentLocationList=new ArrayList<>();
	    manager=new LocationManager(managerType);
	      for(int i=0;i<defaultCitiesIds.length;i++){
	    	  Country c=new Country(defaultCitiesIds[i][0]);
	    	  c.setName(defaultCitiesNames[i][0]);
	      	Region r=new Region(defaultCitiesIds[i][1]);
	      	r.setName(defaultCitiesNames[i][0]);
	      	City ct=new City(defaultCitiesIds[i][2]);
	      	ct.setName(defaultCitiesNames[i][1]);
	    	  defaultLocationList.add(new Location(c,r,ct));
	      }
	  }

	  @Override
	  public int getCount() {
	    return currentLocationList.size();
	  }

	  @Override
	  public Location getItem(int position) {
	    return currentLocationList.get(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    return position;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    // Reuses the recycled row when the list passes one, inflating only when none is available.
	    if (convertView == null) {
	      convertView = LayoutInflater.from(mContext).inflate(R.layout.view_autocompletion,
	          parent,false);
	    }
	    Location item = getItem(position);
	    TextView tvLocationname = (TextView) convertView.findViewById(R.id.text1);
	    tvLocationname.setText(item.toString());
	    return convertView;
	  }

	@Override
	public Filter getFilter() {
		// Filter runs performFiltering on a worker thread and publishResults on the UI thread;
		// both read and write adapter fields, so filters from separate getFilter calls share one
		// cache.
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				List<Location> filteredNames=new ArrayList<>();
				Log.v("TEST","constraint:"+constraint+" prevSearchString:"+prevSearchString+(searchedLocations!=null?"searchedLocations:"+searchedLocations.size():"searchedLocations null!"));
				if (constraint != null) {
					String str=constraint.toString().trim().toLowerCase();
					// Example: typing "мос" with prevSearchString "" fetches; "моск" then takes
					// the next branch and reuses the cache; a later "мор" differs from
					// prevSearchString "моск" and fetches again.
					if((str.length() == 3 && (prevSearchString.startsWith(str.toString())==false)) || str.length() > 2 && searchedLocations==null){
						// The request uses the first three characters of the raw constraint, not
						// of the trimmed str.
						manager.setNameSuggestion(constraint.toString().substring(0,3));
						searchedLocations=manager.getLocationList(null);
						filteredNames=searchedLocations;
					} else if(searchedLocations!=null && constraint.length()>1 && searchedLocations.size()>0){
						filteredNames=searchedLocations;
					}else if(searchedLocations==null || constraint.length()<3){
						filteredNames=defaultLocationList;
						}

					// Emptying the field drops the cache, so the next three-character query always
					// fetches.
					if(str.length() == 0){
						searchedLocations=null;
					}
					if(str.length()>2){
						prevSearchString=str;
			    	}

					List<Location> matchedLocations=new ArrayList<>();
					for (Location location : filteredNames) {
						if (location.isFiltered(str)){
							matchedLocations.add(location);
							}
						}
					filterResults.values = matchedLocations;
					filterResults.count = matchedLocations.size();
				}else{
					// With a null constraint the cache is dropped and the results stay empty with
					// count 0.
					searchedLocations=null;
				}
				return filterResults;
					}

					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						// With no matches the previous list is kept, but observers are told the
						// data is invalid.
						if (results != null && results.count > 0) {
							currentLocationList = (List<Location>) results.values;
							notifyDataSetChanged();
	        		}else{
							notifyDataSetInvalidated();
	        		}
					}
			};
		return filter;
		}
		
	 }
