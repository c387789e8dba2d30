package com.belsatec.holiscope;

import com.akexorcist.googledirection.util.DirectionConverter;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to parse a google directions JSON response and return lat lng lists
 */
public class DirectionsJSONParser {
	/**
	 * Receives a JSONObject and returns a list of lists containing latitude and longitude
	 */
	public List<List<HashMap<String,String>>> parse(JSONObject jObject){
		
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String,String>>>() ;
		JSONArray jRoutes = null;
		JSONArray jLegs = null;
		JSONArray jSteps = null;
		
		try {			 		 		 
			jRoutes = jObject.getJSONArray("routes");
			/** Traversing all routes */
			for(int i=0;i<jRoutes.length();i++){
				jLegs = ( (JSONObject)jRoutes.get(i)).getJSONArray("legs");				
				// Every leg and step of one route is flattened into this single list of lat/lng
				// maps.
				List path = new ArrayList<HashMap<String, String>>();
				/** Traversing all legs */
				for(int j=0;j<jLegs.length();j++){
					jSteps = ( (JSONObject)jLegs.get(j)).getJSONArray("steps");					
					/** Traversing all steps */
					for(int k=0;k<jSteps.length();k++){			
						// steps[].polyline.points is an encoded polyline, decoded here into LatLng
						// points.
						String polyline = (String)((JSONObject)((JSONObject)jSteps.get(k)).get("polyline")).get("points");
						List<LatLng> list = DirectionConverter.decodePoly(polyline);
					    /** Traversing all points */
						for(int l=0;l<list.size();l++){
							HashMap<String, String> hm = new HashMap<String, String>();
							// Coordinates are stored as Strings, so callers must parse them back
							// to double.
							hm.put("lat", Double.toString(list.get(l).latitude) );
							hm.put("lng", Double.toString(list.get(l).longitude) );
							path.add(hm);
						}						
					}
				}
				routes.add(path);
			}			 			 		
		} catch (JSONException e) {
		    e.printStackTrace();
		}catch (Exception e){
		}
		return routes;
	}
	
	
}
