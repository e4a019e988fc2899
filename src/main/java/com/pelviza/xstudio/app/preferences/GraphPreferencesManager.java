package com.pelviza.xstudio.app.preferences;

import com.pelviza.xstudio.app.addon.XStudioAddon;
import com.pelviza.xstudio.app.models.ConnectionQuality;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * Class used to manage the preferences stored for Cellular 
 * Connection Quality Graph Window.
 *
 */
public class GraphPreferencesManager {

	/**
	 * These are the JSON field names in the stored strings. Renaming one makes previously stored
	 * ranges that use the old name be skipped on read.
	 */
	private static final String CON_QUALITY = "quality";
	private static final String CON_MAX = "maximum";
	private static final String CON_MIN = "minimum";
	private static final String CON_UNITS = "units";
	private static final String CON_COLOR = "color";
	
	/**
	 * Returns the list of defined connection quality ranges for the provided 
	 * network technology.
	 * @param networkTech The name of the network technology.
	 * @return List of the connection quality ranges.
	 */
	public static List<ConnectionQuality> getConnectionQualities(String networkTech) {
		// The technology name is appended with no separator, so each technology has its own
		// preference key and its own list.
		return parseConnectionQualities(XStudioAddon.getPreferenceStore()
				.getString("connectionQualities"+networkTech));
	}
	
	/**
	 * Returns the default list of defined connection quality ranges for the provided 
	 * network technology.
	 * @param networkTech The name of the network technology.
	 * @return List of the default connection quality ranges.
	 */
	public static List<ConnectionQuality> getDefaultConnectionQualities(String networkTech) {
		return parseConnectionQualities(XStudioAddon.getPreferenceStore()
				.getDefaultString("connectionQualities"+networkTech));
	}
	
	/**
	 * Sets the new connection quality ranges for the provided network technology.
	 * @param networkTech The name of the network technology.
	 * @param qualities List of new ranges of connection quality.
	 */
	public static void setConnectionQualities(String networkTech, List<ConnectionQuality> qualities) {
		// Overwrites the whole list for that technology. An empty list stores "[]", which reads
		// back as an empty list.
		XStudioAddon.getPreferenceStore()
				.setString("connectionQualities"+networkTech, 
						serializeConnectionQualities(qualities));
	}
	
	/**
	 * Converts an string to the {@link ConnectionQuality} List format.
	 * @param qualities String with the connection quality ranges.
	 * @return List of {@link ConnectionQuality}
	 */
	private static List<ConnectionQuality> parseConnectionQualities(String qualities) {
		
		List<ConnectionQuality> conList = new ArrayList<>();
		
		// Deserialize the string into JSON array.
		JsonParser parser = new JsonParser();
		// The input must be a JSON array of objects. Other shapes throw when converted below.
		JsonElement elem = parser.parse(qualities);
		
		if (elem != null && !elem.isJsonNull()) {
			// Iterate over the defined connection quality ranges.
			for (JsonElement connectionElem : elem.getAsJsonArray()) {
				
				// Check that the elements are not null.
				if (connectionElem != null 
						&& connectionElem.getAsJsonObject().get(CON_QUALITY) != null
						&& connectionElem.getAsJsonObject().get(CON_UNITS) != null
						&& connectionElem.getAsJsonObject().get(CON_MAX) != null
						&& connectionElem.getAsJsonObject().get(CON_MIN) != null
						&& connectionElem.getAsJsonObject().get(CON_COLOR) != null) {
					
					// Parse the values.
					conList.add(new ConnectionQuality(connectionElem.getAsJsonObject().get(CON_QUALITY).getAsString(),
							connectionElem.getAsJsonObject().get(CON_UNITS).getAsString(),
							connectionElem.getAsJsonObject().get(CON_MAX).getAsInt(),
							connectionElem.getAsJsonObject().get(CON_MIN).getAsInt(),
							Color.valueOf(connectionElem.getAsJsonObject().get(CON_COLOR).getAsString())));
				}
			}
		}
		return conList;
	}
	
	/**
	 * Serializes the new connection quality ranges into an string.
	 * 
	 * @return String with the defined connection quality ranges.
	 */
	public static String serializeConnectionQualities(List<ConnectionQuality> qualities) {
		// Create a JSON array.
		JsonArray array = new JsonArray();
		// Iterate over the connection quality ranges and add them to the array.
		for (ConnectionQuality con : qualities) {
			// Writes every field that parseConnectionQualities requires. Omitting one would make
			// the entry be skipped on the next read.
			JsonObject obj = new JsonObject();
			obj.addProperty(CON_QUALITY, con.getName());
			obj.addProperty(CON_UNITS, con.getUnits());
			obj.addProperty(CON_MAX, con.getMaximum());
			obj.addProperty(CON_MIN, con.getMinimum());
			// JavaFX Color.toString gives a hex form such as 0xff0000ff, which Color.valueOf
			// accepts, so colors round-trip.
			obj.addProperty(CON_COLOR, con.getColor().toString());
			array.add(obj);
		}
		
		return array.toString();
	}
}
