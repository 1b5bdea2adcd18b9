// Stand-in for the afinal library (net.tsz.afinal): callbacks of an asynchronous FinalHttp request,
// called on the main thread; override the ones needed.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /** count = total bytes (-1 when unknown), current = bytes received so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /** errorNo = HTTP status code, or 0 when no response came. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
