package app.http;

public interface Interceptor {
    HttpResponse intercept(Chain chain);

    /**
     * The chain exposes the current request and passes a request onward through proceed.
     */
    interface Chain {
        Request request();

        HttpResponse proceed(Request request);

        AsyncCall call();
    }
}
