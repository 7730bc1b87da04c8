package app.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retries only gateway errors (502, 503, 504); other failures are returned unchanged.
 */
public class RetryInterceptor implements Interceptor {

    public int maxRetries = 1;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Counted per call; the client shares one interceptor across all its requests.
        int retryCount = 0;
        Response response = chain.proceed(request);
        // A 2xx response is returned without entering the retry loop.
        if(response.isSuccessful()){
            return response;
        }
        while (response.code() == 502 || response.code() == 503 || response.code() == 504){
            if(retryCount >= maxRetries){
                return response;
            }
            // OkHttp refuses a new request while the previous response is still open.
            response.close();
            response = chain.proceed(request);
            retryCount++;
        }
        return response;
    }

}
