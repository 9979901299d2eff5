/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.entity.logger;

public class ExceptionBody {

    private int modules;
    private String detail;

    public int getModules() {
        return modules;
    }

    public void setModules(int modules) {
        this.modules = modules;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
