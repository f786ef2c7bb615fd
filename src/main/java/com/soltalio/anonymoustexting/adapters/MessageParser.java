/*
 * Turns a server JSON array of messages into Message objects, gives each a display name and marks
 * received ones as delivered. Entries that are not JSON objects are skipped after their error is
 * printed.
 */
package com.soltalio.anonymoustexting.adapters;

import com.soltalio.anonymoustexting.Helpers.DisplayNames;
import com.soltalio.anonymoustexting.Helpers.NumberFormatter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
    public static ArrayList<Message> parseMessages(
        JSONArray json,
        boolean lookupNumber
    ) {
        // An empty array returns null rather than an empty list, so callers must check for null. A
        // non-empty array whose entries all fail still returns an empty list.
        if(json.length() == 0) {
            return null;
        }

        ArrayList<Message> ret = new ArrayList<Message>();

        for(int i = 0; i < json.length(); i++) {
            JSONObject jsonMsg = null;

            try {
                jsonMsg = json.getJSONObject(i);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }


            if(jsonMsg != null) {
                Message message = new Message(jsonMsg);

                //Add the display name to this message
                String displayName = null, address = message.getAddress();

                //Get the display name from the number
                if(lookupNumber) {
                    // With lookupNumber set, the formatted number is preferred. If formatting
                    // yields null, or lookupNumber is false, DisplayNames supplies the name.
                    displayName = NumberFormatter.formatNumber(address);
                }

                //Fall back to another display name if null
                if(displayName == null) {
                    displayName = DisplayNames.getDisplayName(address);
                    message.setDisplayName(displayName);
                }
                else {
                    message.setDisplayName(displayName);
                }

                if (message.isReceived()) {
                    // Received messages always get the state "delivered" whatever the server sent;
                    // MessageAdapter hides the status for them anyway.
                    message.setState("delivered");
                }

                ret.add(message);
            }
        }

        return ret;
    }
}
