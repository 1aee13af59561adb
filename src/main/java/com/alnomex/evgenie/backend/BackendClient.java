/*
 * Wraps the backend REST API behind a lazily created singleton. Each network operation builds a
 * fresh Retrofit RestAdapter over a new OkHttp client, creates a BackendRestService proxy and
 * makes one synchronous call. The only shared state is the instance and a Gson that encodes every
 * Date as epoch milliseconds. Most operations call out only while AccountFacade.isLoggedIn() is
 * true, and otherwise return null, false or a default. Failures are logged and mostly swallowed,
 * except that chosen HTTP statuses are turned into BackendException, CodedException or
 * ApiException, or trigger one retry after AccountFacade.refreshLogin().
 */
package com.alnomex.evgenie.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.backend.exception.ApiException;
import com.alnomex.evgenie.backend.exception.BackendException;
import com.alnomex.evgenie.backend.exception.CodedException;
import com.alnomex.evgenie.backend.model.AvatarResponse;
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
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.model.CouchbaseDocument;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.notification.NotificationFacade;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.sync.ServerTimeFacade;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.NetworkUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class BackendClient {
    /**
     * Set on the first getInstance() call and reused after that; the constructor is protected, so
     * other code normally goes through getInstance().
     */
    private static BackendClient instance = null;

    final static Logger logger = LoggerFactory.getLogger(BackendClient.class);

    /**
     * Every adapter built in this class uses this Gson, so request and response bodies share the
     * same Date encoding.
     */
    private final Gson gson;

    protected BackendClient() {
        // Writes a Date as a JSON number of milliseconds since the epoch, so a Date 1500 ms after
        // the epoch becomes 1500, and a null Date becomes null.
        JsonSerializer<Date> dateJsonSerializer = new JsonSerializer<Date>() {
            @Override
            public final JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
                return date == null ? null : new JsonPrimitive(date.getTime());
            }
        };

        // Reads the element back with getAsLong(), so a JSON number 1500 becomes a Date 1500 ms
        // after the epoch; an element that is not numeric makes getAsLong() throw.
        JsonDeserializer<Date> dateJsonDeserializer = new JsonDeserializer<Date>() {
            @Override
            public final Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext
                    jsonDeserializationContext) throws JsonParseException {
                return jsonElement == null ? null : new Date(jsonElement.getAsLong());
            }
        };

        gson = new GsonBuilder().
                registerTypeAdapter(Date.class, dateJsonSerializer).
                registerTypeAdapter(Date.class, dateJsonDeserializer).
                create();
    }

    public static BackendClient getInstance() {
        if (instance == null) {
            instance = new BackendClient();
        }
        return instance;
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * The backend URL is read from ResourceFacade on every call, so a changed URL applies to the
     * next adapter. A null errorHandler keeps Retrofit's default, under which HTTP and network
     * failures surface as RetrofitError.
     */
    private RestAdapter createAdapter(ErrorHandler errorHandler) {
        OkHttpClient client = createHttpClient();
        String endpoint = ResourceFacade.getBackendUrl();

        GsonConverter gsonConverter = new GsonConverter(gson);

        RestAdapter.Builder restBuilder = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(endpoint)
                .setConverter(gsonConverter)
                .setClient(new OkClient(client));

        if (errorHandler != null)
            restBuilder.setErrorHandler(errorHandler);

        return restBuilder.build();
    }

    /**
     * Read and connect timeouts are both 60 seconds. The interceptor copies the request and adds
     * an EVGENIE_VERSION header holding ResourceFacade.getVersionName().
     */
    private OkHttpClient createHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(60L, TimeUnit.SECONDS);
        client.setConnectTimeout(60L, TimeUnit.SECONDS);

        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                Request newRequest = request.newBuilder()
                        .addHeader("EVGENIE_VERSION", ResourceFacade.getVersionName())
                        .build();

                return chain.proceed(newRequest);
            }
        };
        // Registered as a network interceptor, so the header is added to each request that
        // actually goes over the network.
        client.networkInterceptors().add(interceptor);

        return client;
    }

    /**
     * Posts the credentials to the backend. A 401 shows the login-fail notification when
     * showNotifications is true, then throws BackendException FIRST. Any other failure is logged
     * and returns null, as does being logged out.
     */
    public final LoginBackendResponse login(final String login, final String pass, boolean showNotifications) throws BackendException {
        RestAdapter restAdapter;

        LoginBackendResponse response = null;
        try {
            if (AccountFacade.isLoggedIn()) {
                restAdapter = createAdapter(null);
                BackendRestService restService = restAdapter.create(BackendRestService.class);
                EmailNamePasswordMessage emailNamePassword = new EmailNamePasswordMessage(login, pass);
                response = restService.login2Backend(emailNamePassword);

                // Reached only when the call did not throw, so a successful login clears an
                // earlier failure notification.
                NotificationFacade.cancelLoginFailNotification();
            }
        } catch (RetrofitError e) {
            logger.error(e.getMessage(), e);
            // Other statuses, and network errors with no response, fall through to the final
            // return with response still null.
            if (e.getResponse() != null && e.getResponse().getStatus() == 401) {
                if (showNotifications) {
                    NotificationFacade.showLoginFailNotification();
                }

                throw new BackendException(e, BackendException.ErrorType.FIRST);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return response;
    }

    /**
     * Logs in to the sync gateway with the access token, or the device UUID when there is no
     * token. The adapter is built inline rather than with createAdapter so that a second
     * interceptor can record server time from the response.
     */
    public final LoginSyncGatewayResponse loginSyncGateway(String login, String pass) throws BackendException {
        RestAdapter restAdapter;

        LoginSyncGatewayResponse response = null;
        try {
            if (AccountFacade.isLoggedIn()) {
                String accessToken = AccountFacade.getAccessToken();
                // If AccountFacade.getAccessToken() returns null, the device UUID is sent in its
                // place.
                accessToken = accessToken != null ? accessToken : DeviceManager.getDeviceUuid();

                GsonConverter gsonConverter = new GsonConverter(gson);

                OkHttpClient client = createHttpClient();

                // Runs after the response arrives and stores the server clock taken from the HTTP
                // Date header, leaving the response unchanged.
                Interceptor interceptor = new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());

                        try {
                            String dateapi = response.header("Date");
                            if (dateapi != null) {
                                // Drops the weekday prefix, so "Mon, 31 Jan 2011 20:20:23 GMT"
                                // becomes "31 Jan 2011 20:20:23 GMT". Locale.US lets the English
                                // month names parse whatever the device locale is.
                                dateapi = dateapi.substring(5);
                                // 31 Jan 2011 20:20:23 GMT -> dd MMM yyyy HH:mm:ss z
                                SimpleDateFormat sDF = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz", Locale.US);
                                final Date date = sDF.parse(dateapi);
                                // The Calendar is set from the parsed date, so getTimeInMillis()
                                // equals date.getTime(). That value is what gets saved as the
                                // server time.
                                Calendar now = Calendar.getInstance();
                                now.setTime(date);
                                ServerTimeFacade.saveServerTime(now.getTimeInMillis());
                            }
                        } catch (Exception e) {
                            // A missing or malformed Date header only gets logged here, and the
                            // response still goes back to Retrofit.
                            logger.error(e.getMessage(), e);
                        }

                        return response;
                    }
                };
                String endpoint = ResourceFacade.getBackendUrl();

                client.networkInterceptors().add(interceptor);
                RestAdapter.Builder restBuilder = new RestAdapter.Builder()
                        .setEndpoint(endpoint)
                        .setConverter(gsonConverter)
                        .setClient(new OkClient(client));

                restAdapter = restBuilder.build();

                BackendRestService restService = restAdapter.create(BackendRestService.class);
                EmailNamePasswordMessage emailNamePassword = new EmailNamePasswordMessage(login, pass);
                response = restService.login2SyncGateway(accessToken, emailNamePassword);

                // check if the device has been reported as lost.
                if (response.isDevice_lost())
                    DeviceManager.reportLost();
            }
        } catch (RetrofitError e) {
            logger.error(e.getMessage(), e);
            // 401 always shows the login-fail notification, unlike login(), and throws FIRST. 404
            // throws SECOND and 409 throws THIRD. Other statuses and network failures return null.
            if (e.getResponse() != null) {
                if (e.getResponse().getStatus() == 401) {
                    NotificationFacade.showLoginFailNotification();
                    throw new BackendException(e, BackendException.ErrorType.FIRST);
                } else if (e.getResponse().getStatus() == 404) {
                    throw new BackendException(e, BackendException.ErrorType.SECOND);
                } else if (e.getResponse().getStatus() == 409) {
                    throw new BackendException(e, BackendException.ErrorType.THIRD);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return response;
    }

    /**
     * Returns null when logged out or when the call fails for any reason; the failure is only
     * logged.
     */
    public final UserMessage getUser(String accessToken, String id) {
        RestAdapter restAdapter;

        UserMessage userMessage = null;
        try {
            if (AccountFacade.isLoggedIn()) {
                restAdapter = createAdapter(null);
                BackendRestService restService = restAdapter.create(BackendRestService.class);

                userMessage = restService.getUser(accessToken, id);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return userMessage;
    }

    /**
     * Pairs the device document returned by the backend with the HTTP status that createDevice's
     * interceptor recorded for that call.
     */
    public final class DeviceCreationResult {
        private CouchbaseDocument device;
        private int status;

        public DeviceCreationResult(CouchbaseDocument device, int status) {
            this.device = device;
            this.status = status;
        }

        public final int getStatus() {
            return status;
        }
    }

    /**
     * Creates the device on the backend. A 409 throws CodedException FIRST; other failures are
     * wrapped as THIRD. When logged out it returns null.
     */
    public final DeviceCreationResult createDevice(final EvgenieDevice evgenieDevice, final String access_token) throws CodedException {
        RestAdapter restAdapter;
        // A one-element array lets the anonymous interceptor write the status code, because a
        // local captured by an inner class must be effectively final.
        final int[] code = new int[1];

        try {
            DeviceCreationResult result = null;
            if (AccountFacade.isLoggedIn()) {
                Interceptor interceptor = new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        code[0] = response.code();
                        return response;
                    }
                };
                GsonConverter gsonConverter = new GsonConverter(gson);

                OkHttpClient client = createHttpClient();
                client.networkInterceptors().add(interceptor);
                String endpoint = ResourceFacade.getBackendUrl();

                // An HTTP error status comes back as an ApiException carrying that status.
                restAdapter = new RestAdapter.Builder()
                        .setEndpoint(endpoint)
                        .setConverter(gsonConverter)
                        .setLogLevel(RestAdapter.LogLevel.NONE)
                        .setClient(new OkClient(client))
                        .setErrorHandler(new ErrorHandler() {
                            @Override
                            public Throwable handleError(RetrofitError cause) {
                                retrofit.client.Response response = cause.getResponse();
                                // With an HTTP response, the error becomes an ApiException
                                // carrying its status so the catch below can check for 409. A
                                // network failure has no response, so the RetrofitError itself is
                                // thrown and reaches the generic catch.
                                return response != null ? new ApiException(response.getStatus(), cause.getMessage(), cause) : cause;
                            }
                        })
                        .build();

                if (access_token == null)
                    throw new CodedException(CodedException.ErrorCodes.SECOND);

                BackendRestService restService = restAdapter.create(BackendRestService.class);
                EvgenieDevice device = restService.createDevice(access_token, new DeviceMessage(evgenieDevice));
                // The call is synchronous, so the interceptor has already stored the response
                // status in code[0] by the time this line runs.
                result = new DeviceCreationResult(device, code[0]);
            }
            return result;
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);

            // Only a duplicate (409) is told apart; every other status gives THIRD.
            if (e.getCode() == 409) {
                throw new CodedException(e, CodedException.ErrorCodes.FIRST);
            } else {
                throw new CodedException(e, CodedException.ErrorCodes.THIRD);
            }
        } catch (Exception e) {
            throw new CodedException(e, CodedException.ErrorCodes.THIRD);
        }
    }

    /**
     * Registers the account together with the current device. The custom error handler maps
     * statuses 424, 400, 422 and 409 to ApiException with a message; the 409 message comes from a
     * string resource. Other statuses stay RetrofitError. When logged out nothing is sent.
     */
    public final void registerUser(UserAccount userAccount) throws ApiException {
        RestAdapter restAdapter;

        try {
            if (AccountFacade.isLoggedIn()) {
                ErrorHandler errorHandler = new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        Throwable exception = cause;
                        retrofit.client.Response response = cause.getResponse();

                        if (response != null && response.getStatus() == 424) {
                            exception = new ApiException(response.getStatus(), "Something goes wrong.", cause);
                        } else if (response != null && response.getStatus() == 400) {
                            exception = new ApiException(response.getStatus(), "The data you sent was incomplete or using an incorrect format.", cause);
                        } else if (response != null && response.getStatus() == 422) {
                            exception = new ApiException(response.getStatus(), "Required attribute missing.", cause);
                        } else if (response != null && response.getStatus() == 409) {
                            exception = new ApiException(response.getStatus(), ResourceFacade.getString("account_creation_error_duplicate_key"), cause);
                        }

                        return exception;
                    }
                };

                restAdapter = createAdapter(errorHandler);
                BackendRestService restService = restAdapter.create(BackendRestService.class);
                try {
                    EvgenieDevice evgenieDevice = DeviceManager.getCurrentDevice();
                    // The current device is given the manager's device UUID before it is placed in
                    // the registration message.
                    evgenieDevice.setUuid(DeviceManager.getDeviceUuid());

                    // set password to Couchbase userDoc
                    userAccount.put("password", userAccount.getPassword());
                    // The password is written into the account document only so that it is
                    // serialized into this message. The finally below removes it whether the call
                    // succeeds or throws.
                    UserAndDeviceMessage userAndDeviceMessage = new UserAndDeviceMessage(userAccount, evgenieDevice);
                    restService.registerUser(userAndDeviceMessage);
                } catch (ApiException apiException) {
                    logger.error(apiException.getMessage(), apiException);
                    throw apiException;
                } finally {
                    // remove plain text password
                    userAccount.remove("password");
                }
            }
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Rethrowing a variable of type Exception compiles here because of Java's precise
            // rethrow. The try body can throw only ApiException or unchecked exceptions.
            throw e;
        } finally {
            // Removes the password again. This also covers failures before the inner try is
            // reached, and the logged-out path.
            userAccount.remove("password");
        }
    }

    /**
     * Reports a found device, sending its UUID and token together with this account's access
     * token. It returns true when the call succeeds or when logged out, since nothing is sent
     * then. It returns false only when an exception is thrown.
     */
    public final boolean notifyDeviceFound(String deviceUuid, String access_token) {
        RestAdapter restAdapter;

        boolean result = false;
        try {
            if (AccountFacade.isLoggedIn()) {
                restAdapter = createAdapter(null);
                BackendRestService restService = restAdapter.create(BackendRestService.class);
                DeviceFoundMessage deviceFoundMessage = new DeviceFoundMessage(deviceUuid, access_token, AccountFacade.getAccessToken());
                restService.deviceFound(deviceFoundMessage);
            }
            result = true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    public final boolean changePassword(String newPassword) {
        return changePasswordWithRetry(newPassword, true);
    }

    /**
     * Sends the value from getPinOrDefault() as the current password, using the PIN as the token.
     * It returns false without a call if any of the three values is null, and true when logged
     * out. A 401 triggers one refreshLogin() and a second attempt with retry false, so there are
     * at most two calls.
     */
    private boolean changePasswordWithRetry(String newPassword, boolean retry) {
        boolean result = false;

        try {
            if (AccountFacade.isLoggedIn()) {
                RestAdapter restAdapter = createAdapter(null);
                BackendRestService restService = restAdapter.create(BackendRestService.class);
                String accessToken = AccountFacade.getPin();
                String deviceUuid = AccountFacade.getDeviceUuid();
                String currentPassword = AccountFacade.getPinOrDefault();

                if (accessToken != null && deviceUuid != null && currentPassword != null) {
                    PasswordMessage passwordMessage = new PasswordMessage(currentPassword, newPassword);

                    restService.changePassword(accessToken, passwordMessage);

                    result = true;
                }
            } else {
                result = true;
            }
        } catch (RetrofitError e) {
            logger.error(e.getMessage(), e);
            if (retry && e.getResponse() != null && e.getResponse().getStatus() == 401) {
                AccountFacade.refreshLogin();
                // Clearing retry makes the recursive call unable to retry again, which bounds the
                // recursion at one level.
                retry = false;

                result = changePasswordWithRetry(newPassword, retry);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return result;
    }

    //region Check backend features
    public final CheckNameResponse checkName(String name) {
        // When logged out it reports the name as available without asking the backend. When the
        // call fails it returns null.
        RestAdapter restAdapter;

        CheckNameResponse checkNameResponse = null;
        try {
            if (AccountFacade.isLoggedIn()) {
                restAdapter = createAdapter(null);
                BackendRestService restService = restAdapter.create(BackendRestService.class);

                CheckNameMessage message = new CheckNameMessage(name);
                checkNameResponse = restService.checkName(message);
            } else {
                checkNameResponse = new CheckNameResponse();
                checkNameResponse.setAvailable(true);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return checkNameResponse;
    }
    //endregion

    public static void warmUp() {
        // intentionally does nothing
    }

    /**
     * Called by the delete-event job, which passes no event id: there is nothing to send.
     */
    public static void deleteEvent() {
        // intentionally does nothing
    }

    public final AvatarResponse getAvatar(String avatarId) {
        return getAvatarWithRetry(avatarId, true);
    }

    /**
     * Fetches avatar bytes only while logged in and while NetworkUtils.isSupported() is true;
     * otherwise it returns null. A successful response body is read in full into an AvatarResponse
     * built from bytes.
     */
    private AvatarResponse getAvatarWithRetry(String avatarId, boolean retry) {
        AvatarResponse result = null;
        try {
            if (AccountFacade.isLoggedIn()) {
                if (NetworkUtils.isSupported()) {
                    String accessToken = AccountFacade.getPin();
                    RestAdapter restAdapter = createAdapter(null);
                    BackendRestService restService = restAdapter.create(BackendRestService.class);

                    retrofit.client.Response response = restService.getAvatar(accessToken, avatarId);
                    byte[] bytes = GeneralUtils.readAllBytes(response.getBody().in());
                    result = new AvatarResponse(bytes);
                }
            }
        } catch (RetrofitError e) {
            try {
                // A 303 that reaches this point as a RetrofitError carries the new location as
                // UTF-8 text in its body. That text is returned as a URL-based AvatarResponse
                // instead of image bytes.
                if (e.getResponse() != null && e.getResponse().getStatus() == 303) {
                    byte[] bytes = GeneralUtils.readAllBytes(e.getResponse().getBody().in());
                    String newUrl = new String(bytes, "utf-8");
                    return new AvatarResponse(avatarId, newUrl);
                } else {
                    logger.error(e.getMessage(), e);
                }
            } catch (Exception e1) {
                // Logs the original error's message with the exception hit while reading the 303
                // body.
                logger.error(e.getMessage(), e1);
            }

            // Not reached after a 303 has been handled. For a 401, it refreshes the login and
            // tries once more with retry false, so the result of the second attempt is returned.
            if (retry && e.getResponse() != null && e.getResponse().getStatus() == 401) {
                AccountFacade.refreshLogin();
                retry = false;

                result = getAvatarWithRetry(avatarId, retry);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return result;
    }

}
