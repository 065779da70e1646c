package fr.obdelor.webservices.model;

import org.json.JSONObject;

/**
 * This class is used by objects to be parsable with a JSONParser.
 */
public interface JSONParsable {

    /**
     * Parses a JSONObject.
     * @param object the JSONObject to parse.
     */
    void parse(JSONObject object);
}
