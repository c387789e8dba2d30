/*
 * Declares the app's HTTP calls: user authentication and logout, fetching orders and reason codes,
 * pushing order status, call logs, location and scan data, a version check, virtual account and
 * invoice requests, assembly order handling and a reason-check fetch. Each method returns an
 * unexecuted Retrofit Call, which the caller runs with execute or enqueue and then reads as a
 * JsonObject.
 */
package com.belsatec.holiscope;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * Retrofit endpoints whose paths resolve against the base URL of the Retrofit instance that
 * creates this interface; getGoogleMap is given its full URL instead. Bodies and responses are
 * raw Gson JsonObjects, so field names are not checked at compile time and must match the server.
 */
public interface HoliscopeAPI {
    @Headers({"Content-Type: application/json"})
    @POST("user_authentication")
    Call<JsonObject> getUserDetails
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("fetch_order_details")
    Call<JsonObject> getFrwdOrdersFromApi
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("fetch_reverse_order")
    Call<JsonObject> getRvpOrdersFromApi
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("fetch_reasoncode")
    Call<JsonObject> getReason
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("checkversion")
    Call<JsonObject> checkVersion
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("list_scandata")
    Call<JsonObject> getQrCodeToApi
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("push_scandata")
    Call<JsonObject> sendQrCodeToApi
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("order_status")
    Call<JsonObject> pushOrders
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("call_log")
    Call<JsonObject> pushCalls
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("user_logout")
    Call<JsonObject> makeLogout
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("user_navigate")
    Call<JsonObject> postLocationToServer
            (@Body JsonObject body);

    /**
     * These calls take the Authorization header value per call and send the string exactly as
     * passed, so any scheme prefix must already be in it.
     */
    @Headers({"Content-Type: application/json"})
    @POST("virtual_accounts")
    Call<JsonObject> getQrcode
            (@Header("Authorization") String Authtoken,@Body JsonObject obj);

    /**
     * Retrofit URL-encodes the path value before inserting it, so "ab 1" becomes
     * virtual_accounts/ab%201.
     */
    @GET("virtual_accounts/{input}")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> checkTransactionStatus
            (@Header("Authorization") String Authtoken,@Path("input") String virtual_account);

    @Headers({"Content-Type: application/json"})
    @POST("invoices")
    Call<JsonObject> sendCardRequest
            (@Header("Authorization") String Authtoken,@Body JsonObject obj);

    @GET("invoices/{input}")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> checkCardTransactionStatus
            (@Header("Authorization") String Authtoken,@Path("input") String virtual_account);

    /**
     * A POST without a body: the path id and the Authorization header make up the whole request.
     */
    @Headers({"Content-Type: application/json"})
    @POST("invoices/{input}/cancel")
    Call<JsonObject> cancelCardTransactionStatus
            (@Header("Authorization") String Authtoken,@Path("input") String virtual_account);

    @Headers({"Content-Type: application/json"})
    @POST("assign_assembly_order")
    Call<JsonObject> acceptOrder
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("pending_assembly_order")
    Call<JsonObject> getAssemblerPendingOrder
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("assigned_assembly_order")
    Call<JsonObject> getAssemblerAssignedOrder
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("assembly_dashboard")
    Call<JsonObject> getDashboardDetails
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("ongoing_assembly_order")
    Call<JsonObject> getAssemblerOngoingOrder
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("completed_assembly_order")
    Call<JsonObject> getAssemblerCompletedOrder
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("assembly_order_end")
    Call<JsonObject> assemblerOrderDone
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("cancelled_assembly_order")
    Call<JsonObject> getAssemblerCancelledOrder
            (@Body JsonObject body);

    @Headers({"Content-Type: application/json"})
    @POST("assembly_order_start")
    Call<JsonObject> startAssemblerOrder
            (@Body JsonObject body);

    @GET
    Call<JsonObject> getGoogleMap(@Url String url);

    /**
     * A GET with no parameters, so it sends only the fixed Content-Type header.
     */
    @GET("reasoncheck")
    @Headers({"Content-Type: application/json"})
    Call<JsonObject> getReasonCheck();
}
