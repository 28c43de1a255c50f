/*
 * Keeps a fixed list of named coordinates and turns each one into an answer choice on a Sentence.
 * Each choice's trigger is an UPDATE_LOCATION trigger carrying a "latitude,longitude" string. The
 * list is filled once, in the static initializer.
 */
package cc.zalroria.utils;

import cc.zalroria.prophet.types.AnswerChoice;
import cc.zalroria.types.Sentence;
import cc.zalroria.types.Trigger;

import java.util.ArrayList;
import java.util.List;

public class FakeLocations {
	private static final List<loc> locs = new ArrayList<loc>();
	/**
	 * loc is an inner class and needs an enclosing instance. Static initializers run in source
	 * order, so locs and fl already exist when the static block calls add.
	 */
	static FakeLocations fl = new FakeLocations(); 
	
	static {
		add("Ljubljana", 46.047343, 14.5092205);
		add("Ljubljana - cafetino", 46.048092, 14.506789);
		add("San Francisco", 37.7666, -122.4333);
		add("Barton Springs, Austin", 30.262365, -97.761794);
		add("Columbus Circle, NYC", 40.768065, -73.982019);
		add("Hayes Valley, SF", 37.776903, -122.422956);
		add("New York", 40.730825, -74.000840);
		add("Mount Olympus, SF", 37.763469, -122.445337);
		add("Ferry Plaza, SF", 37.795364, -122.392535);
		add("Moscone Ctr, SOMA, SF", 37.783331, -122.401010);
		add("Downtown Palo Alto", 37.445664, -122.161191);
		add("Lamb & Lion Inn - York", 53.962434, -1.084337);
        add("Railway muesum, York", 53.961167, -1.097222);
	}
	
	
	
	/**
	 * Adds one choice per entry in insertion order. Calling it twice on the same Sentence adds
	 * every entry again.
	 */
	public static void addFakeLocationsTo(Sentence s) {
		for(loc l: locs)
			s.addChoice(new AnswerChoice(l.getName(), new Trigger(Trigger.UPDATE_LOCATION, l.getLatLongString())));
	}
	
	static void add(String name, double latitude, double longitude){
		locs.add(fl.new loc(name, latitude, longitude));	
	}
	
	/**
	 * Prints each entry's name and coordinate string to standard output.
	 */
	void Main(){
		for(loc l: locs)
			System.out.println ( l.getName() + " --- " + l.getLatLongString() );
	}
	
	
	class loc{
		private double longitude;
	    private double latitude;
	    private String name;
		
	    loc(String n, double lati, double longi){
			setName(n);
			latitude = lati;
			longitude = longi;
		}
	    
	    double getLongitude(){
			return longitude;
		}
		void setLongitude(double longitude){
			this.longitude = longitude;
		}
		double getLatitude(){
			return latitude;
		}
		void setLatitude(double latitude){
			this.latitude = latitude;
		}
		String getName(){
			return name;
		}
		String getLatLongString(){
			// Joins the doubles' default string forms, so 46.047343 and 14.5092205 give
			// "46.047343,14.5092205".
			return ""+getLatitude()+","+getLongitude();
		}
		void setName(String name){
			this.name = name;
		}	
		
	}
	
}
