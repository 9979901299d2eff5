/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.logger;

import com.fenrorex.logger.Logger;
import com.fenrorex.universal.entity.logger.ExceptionBody;

public class ExceptionManage {

    public static void putException(ExceptionBody body) {
        Logger.e("exception, modules " + body.getModules() + ", " + body.getDetail());
    }
}
