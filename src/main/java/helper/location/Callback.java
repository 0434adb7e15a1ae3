/*
 * Holds a context, a parameter and a response for a Callable whose base call does nothing and
 * returns null; subclasses override call to act, reading these values through the getters and
 * setters.
 */
package helper.location;

import android.content.Context;

import java.util.concurrent.Callable;

public class Callback<T> implements Callable<T> {
    private Context context;
    private Object param;
    private Object response;

    public Callback() { }

    public Callback(Context context) {
        setContext(context);
    }

    @Override
    public T call() throws Exception  {
        return null;
    }

    public Object getParameter() {
        return param;
    }

    public void setParameter(Object param) {
        this.param = param;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }
}
