package com.org.dmod.common;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue. When the system property dmod.service.url is set,
 * requests to the app's web service go to that base URL instead.
 */
public class RestfulServiceController {
    private static final String SERVICE_URL = "https://appservice.example";
    private static RestfulServiceController instance;
    /**
     * Kept so that getInstance can tell when the application has been replaced.
     */
    private final DmodApplication application = DmodApplication.getInstance();
    private final RequestQueue requestQueue;

    private RestfulServiceController() {
        requestQueue = Volley.newRequestQueue(application,
                new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String url) {
                        // Read on every request, so the property applies to requests made after it
                        // is set.
                        String serviceUrl = System.getProperty("dmod.service.url");
                        // Only URLs that start with SERVICE_URL are rewritten. The prefix is
                        // swapped and the path after it is kept.
                        if (serviceUrl != null && url.startsWith(SERVICE_URL)) {
                            return serviceUrl + url.substring(SERVICE_URL.length());
                        }
                        return url;
                    }
                }));
    }

    public static synchronized RestfulServiceController getInstance() {
        // One queue for each application, as a host such as Robolectric may create several.
        if (instance == null || instance.application != DmodApplication.getInstance()) {
            instance = new RestfulServiceController();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
