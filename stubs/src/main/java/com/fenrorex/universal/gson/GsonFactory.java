/* Stand-in for the host app's framework (com.fenrorex.universal), which loads the engine: only what the engine calls. */
package com.fenrorex.universal.gson;

import com.google.gson.Gson;

public class GsonFactory {

    public static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
