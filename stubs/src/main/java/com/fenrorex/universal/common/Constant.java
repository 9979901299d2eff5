/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.common;

import java.io.File;

public class Constant {

    public static final String PATH_SYNTHESIS_AUDIO =
            new File(System.getProperty("java.io.tmpdir"), "fenrorex/synthesis.pcm").getPath();
}
