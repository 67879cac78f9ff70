package io.swagger.client.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import io.swagger.client.JsonUtil;
import io.swagger.client.model.PromotionData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Calls of the promotion server. The server's address is the system property
 * iwawa.promotion.basePath. Listeners are called on the main thread.
 */
public class DefaultApi {

    private static final String DEFAULT_BASE_PATH = "http://promotion.example/api/v1";

    private static RequestQueue sRequestQueue;

    private String basePath;

    public DefaultApi() {
        basePath = System.getProperty("iwawa.promotion.basePath", DEFAULT_BASE_PATH);
    }

    private static synchronized RequestQueue getRequestQueue() {
        // One queue without a Context for all instances; nothing is cached on disk.
        if (sRequestQueue == null) {
            sRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sRequestQueue.start();
        }
        return sRequestQueue;
    }

    /**
     * GET /moregame?lang=. A non-2xx status, a network failure or a body that is not
     * PromotionData goes to the error listener.
     */
    public void moregameGet(String lang, final Response.Listener<PromotionData> responseListener,
                            Response.ErrorListener errorListener) {
        String url;
        try {
            url = basePath + "/moregame?lang=" + URLEncoder.encode(lang, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        Request<PromotionData> request = new Request<PromotionData>(Request.Method.GET, url, errorListener) {
            @Override
            protected Response<PromotionData> parseNetworkResponse(NetworkResponse response) {
                try {
                    String body = new String(response.data, "UTF-8");
                    PromotionData data = (PromotionData) JsonUtil.deserializeToObject(body, PromotionData.class);
                    if (data == null) {
                        return Response.error(new ParseError(response));
                    }
                    // Nothing is cached, so no cache entry.
                    return Response.success(data, null);
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(PromotionData response) {
                responseListener.onResponse(response);
            }
        };
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }
}
