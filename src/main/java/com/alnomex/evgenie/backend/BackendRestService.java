/*
 * A Retrofit interface whose calls are synchronous: each method blocks until the backend answers
 * and returns the JSON body mapped to its return type, or the raw Response where the body is not
 * parsed. The two login calls send no token header, while getUser, createDevice, changePassword
 * and getAvatar each need the backend token, and LoginTask reads a token from the sync login's
 * answer for its getUser call.
 */
package com.alnomex.evgenie.backend;

import com.alnomex.evgenie.backend.exception.ApiException;
import com.alnomex.evgenie.backend.model.CheckNameMessage;
import com.alnomex.evgenie.backend.model.CheckNameResponse;
import com.alnomex.evgenie.backend.model.DeviceFoundMessage;
import com.alnomex.evgenie.backend.model.DeviceMessage;
import com.alnomex.evgenie.backend.model.EmailNamePasswordMessage;
import com.alnomex.evgenie.backend.model.LoginBackendResponse;
import com.alnomex.evgenie.backend.model.LoginSyncGatewayResponse;
import com.alnomex.evgenie.backend.model.PasswordMessage;
import com.alnomex.evgenie.backend.model.UserAndDeviceMessage;
import com.alnomex.evgenie.backend.model.UserMessage;
import com.alnomex.evgenie.model.EvgenieDevice;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * The backend's REST calls, relative to the base URL ResourceFacade.getBackendUrl(). Bodies are JSON
 * (Gson); the backend token goes in the EVGENIE_TOKEN header, the device UUID of a sync login in
 * EVGENIE_DEVICE.
 */
public interface BackendRestService {

    @POST("/login")
    LoginBackendResponse login2Backend(@Body EmailNamePasswordMessage message);

    /**
     * The login task calls this through BackendClient, and calls it again after registering the
     * device when the first attempt reports the device as not registered.
     */
    @POST("/sync/login")
    LoginSyncGatewayResponse login2SyncGateway(@Header("EVGENIE_DEVICE") String token, @Body EmailNamePasswordMessage message);

    @GET("/users/{id}")
    UserMessage getUser(@Header("EVGENIE_TOKEN") String token, @Path("id") String id);

    @POST("/devices")
    EvgenieDevice createDevice(@Header("EVGENIE_TOKEN") String token, @Body DeviceMessage message) throws ApiException;

    @POST("/users")
    Response registerUser(@Body UserAndDeviceMessage message) throws ApiException;

    @POST("/devices/found")
    Response deviceFound(@Body DeviceFoundMessage message);

    @PUT("/password")
    Response changePassword(@Header("EVGENIE_TOKEN") String token, @Body PasswordMessage message);

    @POST("/names/check")
    CheckNameResponse checkName(@Body CheckNameMessage message);

    /**
     * Returns the raw Response, so the avatar bytes can be read from its body without JSON
     * conversion.
     */
    @GET("/avatars/{id}")
    Response getAvatar(@Header("EVGENIE_TOKEN") String token, @Path("id") String id);
}
