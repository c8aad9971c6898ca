/*
 * Sends a parameter map to a server path with Retrofit as a GET, POST or PUT request and hands the
 * response text to one listener. Before each request, parseParameters fills in the access token,
 * device id, device data and customer id when the caller has not set them, reading stored values
 * through AndroidHelper. The instance is itself the Retrofit callback: onResponse stores the body,
 * re-serialized to JSON, or the raw error body in response_data, and onFailure leaves it as it is.
 * Both then call the listener, so setOnResponseDataListener has to be called before any execute
 * method.
 */
package com.config;

import static com.config.helper.AndroidKeys.CUSTOMER_KEY;

import android.content.Context;

import com.config.helper.AndroidHelper;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class APIService implements Callback<Object> {

    private final Context context;
    private final HashMap<String, String> parameters;
    private OnResponseDataListener listener;
    /**
     * Starts empty, so a first call that fails or has no body delivers "" to the listener; a
     * reused instance delivers the previous response's text after a failure.
     */
    private String response_data = "";

    /**
     * The given map is used and changed in place: parseParameters adds any missing keys to it.
     * With a null map the execute methods do nothing and the listener is never called.
     */
    public APIService(Context context, HashMap<String, String> parameters) {
        this.context = context;
        this.parameters = parameters;
    }

    public APIService(Context context) {
        this.context = context;
        this.parameters = new HashMap<>();
    }

    /**
     * Prefers access_token from the stored customer JSON; when the parser returns null for that
     * text (retrieveValue gives "" if nothing is stored), it falls back to the token saved by
     * AndroidHelper.setToken, or "".
     */
    private String getAccessToken() {
        JsonObject customer = JsonParser.jsonObject(AndroidHelper.retrieveValue(CUSTOMER_KEY));
        if (customer == null) {
            return AndroidHelper.getToken();
        } else {
            return customer.get("access_token").getAsString();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void parseParameters() {
        // Keys already in the map are kept, so a caller can override any of these four values.
        if (!parameters.containsKey("access_token")) {
            String token = getAccessToken();
            parameters.put("access_token", token);
        }

        if (!parameters.containsKey("device_id")) {
            String device_id = Utils.getDeviceIMEI(context);
            parameters.put("device_id", device_id);
        }

        if (!parameters.containsKey("device_data")) {
            String device_data = Utils.getDeviceData();
            parameters.put("device_data", device_data);
        }

        if (!parameters.containsKey("customer_id")) {
            // Decodes the stored int, which is 0 when none was saved, so "0" is sent in that case.
            int customer_id = AndroidHelper.getUserId();
            parameters.put("customer_id", String.valueOf(customer_id));
        }
    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call; the logging interceptor is
     * set to NONE and so logs nothing.
     */
    public static ApiInterface getApiClient() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();
        // The type argument is resolved against this base URL through @Url, so the base URL must
        // end in a slash. The setting api.base.url points it at another server.
        Retrofit.Builder builder = new Retrofit.Builder().client(httpClient).baseUrl(System.getProperty("api.base.url", "https://bitbin.it/cRcXSnjt/")).addConverterFactory(GsonConverterFactory.create());
        Retrofit retrofit = builder.build();
        return retrofit.create(ApiInterface.class);
    }

    /**
     * The type is a path resolved against the base URL, and the call runs asynchronously. An
     * exception while building or enqueuing goes straight to the listener with the current
     * response_data.
     */
    public void execute(String type) {
        if (parameters != null) {
            parseParameters();
            try {
                ApiInterface apiInterface = getApiClient();
                Call<Object> call = apiInterface.post(type, parameters);
                call.enqueue(this);
            } catch (Exception e) {
                parse_response();
            }
        }
    }

    /**
     * Unlike POST and PUT, GET sends the parameters as a query string instead of a JSON body.
     */
    public void executeGet(String type) {
        if (parameters != null) {
            parseParameters();
            try {
                ApiInterface apiInterface = getApiClient();
                Call<Object> call = apiInterface.get(type, parameters);
                call.enqueue(this);
            } catch (Exception e) {
                e.printStackTrace();
                parse_response();
            }
        }
    }

    public void executePut(String type) {
        if (parameters != null) {
            parseParameters();
            try {
                ApiInterface apiInterface = getApiClient();
                Call<Object> call = apiInterface.put(type, parameters);
                call.enqueue(this);
            } catch (Exception e) {
                parse_response();
            }
        }
    }

    @Override
    public void onResponse(Call<Object> call, Response<Object> response) {
        // Gson decodes the body into generic maps, lists and doubles, so re-serializing it can
        // change numbers: a server value 5 reaches the listener as 5.0.
        if (response.body() != null) {
            response_data = new Gson().toJson(response.body());
        } else {
            try {
                // For HTTP error statuses the server's error text is passed on unparsed; if
                // reading it fails, response_data keeps its earlier value.
                if (response.errorBody() != null) {
                    response_data = response.errorBody().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        parse_response();
    }

    @Override
    public void onFailure(Call<Object> call, Throwable t) {
        parse_response();
    }

    private void parse_response() {
        listener.onDataListener(response_data);
    }

    public void setOnResponseDataListener(OnResponseDataListener listener) {
        this.listener = listener;
    }

    public interface ApiInterface {
        @GET
        Call<Object> get(@Url String url, @QueryMap HashMap<String, String> jsonReq);

        @POST
        Call<Object> post(@Url String url, @Body HashMap<String, String> jsonReq);

        @PUT
        Call<Object> put(@Url String url, @Body HashMap<String, String> jsonReq);
    }

    /**
     * Receives JSON text, raw error text, or "" (or the previous text) after a failure.
     */
    public interface OnResponseDataListener {
        void onDataListener(String data);
    }
}
