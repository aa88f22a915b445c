// Stand-in for Tencent GDT's com.qq.e.comm.util.AdError: why an ad did not load. The GDT stand-ins
// never fill an ad, so they hand this to onNoAD with a "no ad" message.
package com.qq.e.comm.util;

public class AdError {
    private final String errorMsg;

    public AdError(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
