/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.gson;

import com.google.gson.Gson;

public class GsonFactory {

    public static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
