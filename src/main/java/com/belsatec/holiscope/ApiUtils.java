package com.belsatec.holiscope;

public class ApiUtils {

    public String getBaseUrl() {
        return "portal.example";
    }

    public static final String RAZORPAY_URL = " https://api.razorpay.com/v1/";
    public static final String BASE_URL = "https://portal.example/api/v5/";
    public static final String ASSEMBLER_URL = "https://portal.example/api/v2/";

    /**
     * With the holiscope.server system property set (e.g. http://127.0.0.1:8080), a fixed URL goes
     * to that server instead, keeping its path and query; unset, the URL is used as written.
     */
    public static String url(String url) {
        String server = System.getProperty("holiscope.server");
        return server == null ? url : url.trim().replaceFirst("^[a-z]+://[^/]+", server);
    }

    public static HoliscopeAPI getSOService() {

        return RetrofitClient.getClient(BASE_URL).create(HoliscopeAPI.class);
    }

    /**
     * Same HoliscopeAPI interface as getSOService, but resolved against the v2 path; acceptOrder
     * in the pending-jobs adapter goes through here.
     */
    public static HoliscopeAPI getSOServiceAssembler() {

        return RetrofitClient.getClient(ASSEMBLER_URL).create(HoliscopeAPI.class);
    }

    public static HoliscopeAPI getRazorpayService() {

        return RetrofitClient.getClient(RAZORPAY_URL).create(HoliscopeAPI.class);
    }
}
