// Stand-in for the host platform's HTTP helper, over Apache HttpClient 4.
package kd.bos.devportal.common.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

public class HttpClientUtils {

    public static HttpGet wrapperHttpGet(String url) {
        return new HttpGet(url);
    }

    /** A default client; the request needs no client-side setup. */
    public static HttpClient wrapperHttpClient(HttpGet get) {
        return HttpClients.createDefault();
    }
}
