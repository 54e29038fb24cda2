/*
 * Runs account, registration, sign-in, verification, service and virtual-network requests away
 * from the main thread, and reports each outcome on the main thread. Most public request methods
 * start a fresh Thread. That thread posts callback.onStart to a Handler bound to the main Looper,
 * makes one synchronous call on the HttpServiceImpl singleton, then posts callback.onResult with
 * the returned ServiceResult. A few public methods (createAccount, registerAccount, signIn,
 * signInWithNickname) do the same posting and request on the caller's own thread. Several requests
 * are handed to task objects that receive this instance. The class is a lazily created singleton
 * and also keeps the latest registration state delivered through applyRegistrationEvent.
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.AccountApi;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.RegistrationState;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.utils.sync.ContactChangeNotifier;
import com.zalrebex.zangi.core.endpoints.ApiEndpoint;
import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.util.Map;

import retrofit2.Callback;

/**
 * Every callback in this class may be null: each post is guarded by a null check, so a null
 * callback still sends the request but reports nothing back.
 */
public class HttpRegistrationServiceImpl implements AccountApi {

    /**
     * Instance field holding the canonical class name, used as the log tag in getLocation,
     * getVerify and the Retrofit failure path.
     */
    private final String TAG = HttpRegistrationServiceImpl.class.getCanonicalName();

    /**
     * Declared as long, so a comparison such as text.length() == PIN_CODE_LENGTH widens the int
     * length to long before comparing.
     */
    public static final long PIN_CODE_LENGTH = 4;
    public static final long SMS_PIN_WAITING_TIME = 90000;
    /**
     * Evaluates to 20000; divided by AUDIO_PIN_WAITING_TIME_INTERVAL of 1000 that gives 20
     * intervals.
     */
    public static final long AUDIO_PIN_WAITING_TIME = 30000 - 10000;
    public static final long AUDIO_PIN_WAITING_TIME_INTERVAL = 1000;

    public static final String PLEASE_VERIFY_USER = "Please verify user.";
    public static final String ATTEMPT_LIMIT_REACHED = "Attempt limit reached";
    /**
     * Passed as the length to StringUtils.generateRandomString in generateCharNumericPassword, so
     * each generated password is requested with 6 characters.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 6;
    /**
     * Lower case, unlike the two texts above; these are exact strings, so any equals check against
     * them is case-sensitive.
     */
    public static final String DAILY_LIMIT_REACHED = "daily limit reached";

    /**
     * Bound to the main Looper no matter which thread first touches the singleton, so every
     * Runnable posted through it runs on the main thread, in the order it was posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * The JVM initializes this holder only on the first getInstance call, and class initialization
     * runs once under the JVM's own lock, so concurrent first callers still share one instance
     * without explicit locking.
     */
    private static class InstanceHolder {
        private static final HttpRegistrationServiceImpl instance = new HttpRegistrationServiceImpl();
    }

    public static HttpRegistrationServiceImpl getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * No setup happens here; success is reported unconditionally.
     */
    @Override
    public boolean start() {
        return true;
    }

    /**
     * No teardown happens here; running worker threads are not stopped and success is reported
     * unconditionally.
     */
    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Pattern shared by the inline workers: one new, unpooled Thread per call with no
     * cancellation. Overlapping calls run in parallel, and their onResult calls arrive in
     * completion order, not call order.
     */
    @Override
    public void checkNumber(final String phone, final String countryCode, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // Synchronous call on the worker thread. The result is final so that the posted
                // anonymous Runnable can capture it.
                final ServiceResult result = HttpServiceImpl.getInstance().checkNumber(phone, countryCode, false);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same worker shape as checkNumber, but appVersion is forwarded and
     * HttpServiceImpl.checkNumberV3 takes no trailing boolean.
     */
    @Override
    public void checkNumberV3(final String phone, final String countryCode, final String appVersion, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                final ServiceResult result = HttpServiceImpl.getInstance().checkNumberV3(phone, countryCode, appVersion);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the password as given. No length check against MINIMUM_PASSWORD_LENGTH happens here.
     */
    @Override
    public void setPassword(final String password, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                final ServiceResult result = HttpServiceImpl.getInstance().setPassword(password);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void getLocation(final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // Starts as null, so an IOException (logged by message only) ends in
                // onResult(null). Callers must accept a null result.
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = HttpServiceImpl.getInstance().getLocation(false);
                } catch (IOException e1) {
                    Logger.error(TAG, e1.getMessage());
                }
                if (callback != null) {
                    // Copied into a final local because result is reassigned inside the try, and
                    // an anonymous class can only capture effectively final variables.
                    final ServiceResult<Map<String, String>> result1 = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result1);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Delegates to setVerify with an empty token, so this method shares setVerify's branching.
     * With isCheckedZangiNumber true, checkVerifyCode is sent "" as its token.
     */
    @Override
    public void checkPinCode(String countryCode, String appVersion, String language, String pin, String phoneNumber, String mobPhoneId,
                             String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion,
                             Boolean isCheckedZangiNumber, String networkMobileCountryCode, String networkMobileNetworkNode,
                             String networkCarrierCountryCode, boolean isForgetPassword, ResultCallback callback) {
        setVerify(countryCode, "", appVersion, language, pin, phoneNumber, mobPhoneId, mobResolution, mobCarrier, mobDisplay,
                countryIso, securityVersion, isCheckedZangiNumber, networkMobileCountryCode, networkMobileNetworkNode,
                networkCarrierCountryCode, isForgetPassword, callback);
    }

    /**
     * Runs on the calling thread with no callback; the result comes straight from
     * StringUtils.generateRandomString(6).
     */
    @Override
    public String generateCharNumericPassword() {
        return StringUtils.generateRandomString(MINIMUM_PASSWORD_LENGTH);
    }

    @Override
    public void setVerify(final String countryCode, final String token, final String appVersion, final String language, final String pin, final String phoneNumber,
                          final String mobPhoneId, final String mobResolution, final String mobCarrier, final String mobDisplay,
                          final String countryIso, final String securityVersion, final Boolean isCheckedZangiNumber,
                          final String networkMobileCountryCode, final String networkMobileNetworkNode,
                          final String networkCarrierCountryCode, final boolean isForgetPassword, final ResultCallback callback) {
        // setVerify returns as soon as this task's thread is started; all work and both callbacks
        // happen later.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // Auto-unboxes the Boolean. A null isCheckedZangiNumber throws
                // NullPointerException on the worker after onStart has already been posted, so no
                // onResult follows; callers must pass a non-null value.
                if (isCheckedZangiNumber) {
                    // The token comes from the caller; checkPinCode passes the empty string.
                    final ServiceResult result = HttpServiceImpl.getInstance().checkVerifyCode(countryCode, token, appVersion, false);
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(result);
                            }
                        });
                    }
                } else {
                    // Sign-in is only started when the network node is known
                    if (networkMobileNetworkNode != null) {
                        // If networkMobileNetworkNode is null, nothing is requested and the
                        // callback gets onResult(null). requestSignIn starts a second
                        // thread, so this worker finishes without waiting for the sign-in to
                        // complete.
                        requestSignIn(countryCode, appVersion, language, pin, phoneNumber, mobPhoneId, mobResolution, mobCarrier, mobDisplay, securityVersion, networkMobileNetworkNode, networkCarrierCountryCode, callback);
                    } else if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(null);
                            }
                        });
                    }
                }
            }
        };

        new Thread(task).start();
    }

    @Override
    public void getVerify(final String countryCode, final String appVersion, final String language, final String phoneNumber, final boolean verifyByAudio, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // The audio branch passes language before appVersion, sends the fixed type "audio"
                // and does not send phoneNumber. The other branch passes appVersion before
                // language plus phoneNumber. Example: verifyByAudio=true calls
                // getAudioVerify(countryCode, language, appVersion, "audio", false).
                ServiceResult<String> result = verifyByAudio ? HttpServiceImpl.getInstance().getAudioVerify(countryCode, language, appVersion, "audio", false) : HttpServiceImpl.getInstance().getVerify(countryCode, appVersion, language, phoneNumber, false);
                // Written only after the request has returned, so the line appears once the call
                // has finished.
                Logger.info(TAG, "verifyByAudio=" + verifyByAudio);
                if (callback != null) {
                    final ServiceResult<String> result1 = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result1);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * SignInNicknameTask receives this instance, the callback and every value; it runs on a new
     * thread, and this method returns at once.
     */
    @Override
    public void requestSignInByNicknamePassword(String nickname, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, String appVersion, boolean isIncludingCookie, ResultCallback callback) {
        SignInNicknameTask task = new SignInNicknameTask(this, callback, nickname, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, appVersion, isIncludingCookie);
        new Thread(task).start();
    }

    @Override
    public void registerLoginUser(final String deviceId, final String appVersion, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // The third argument is the URL that ZangiWrapper returns for
                // ApiEndpoint.ENGINE_VERSION, looked up by the enum's ordinal. Reordering the
                // ApiEndpoint constants therefore changes which URL is sent.
                final ServiceResult result = HttpServiceImpl.getInstance().registerLoginUser(deviceId, appVersion, ZangiWrapper.getUrlByType(ApiEndpoint.ENGINE_VERSION.ordinal()));
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns at once; whichever branch is chosen starts its own thread for the request.
     */
    @Override
    public void loginUserByPassword(final String nickname, final String email, final String osName, final String osVersion, final String locale, final String name, final String mobResolution, final String mobCarrier, final String mobDisplay, final String countryIso, final String securityVersion, ResultCallback callback) {
        // The worker started below posts onStart to the main thread before it posts onResult,
        // and skips both when the callback is null.
        // TextUtils.isEmpty treats null and "" alike, so a missing email falls back to the
        // nickname sign-in, and only a non-empty email takes the email path.
        if (TextUtils.isEmpty(email)) {
            signInByPassword(nickname, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, callback);
        } else {
            // The email replaces the nickname here; the device values keep the same order when
            // passed to signInByEmailPassword.
            signInByEmailPassword(email, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, callback);
        }
    }

    @Override
    public void leaveVirtualNetwork(final Long networkId, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // networkId is a boxed Long and is forwarded without a null check.
                final ServiceResult result = HttpServiceImpl.getInstance().leaveVirtualNetwork(networkId, false);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestGetVirtualNetwork(final String virtualNetwork, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // The virtualNetwork string is forwarded unchanged with the trailing false flag.
                final ServiceResult result = HttpServiceImpl.getInstance().getVirtualNetwork(virtualNetwork, false);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestChangeNikeName(String nickname, ResultCallback callback) {
        // Lambda form of the worker. postChangeNickname does both posts and the synchronous
        // request on the new thread.
        new Thread(() -> postChangeNickname(callback, nickname)).start();
    }

    @Override
    public void requestJoinVirtualNetwork(final String virtualNetwork, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // Same flow as requestGetVirtualNetwork, calling joinVirtualNetwork instead.
                final ServiceResult result = HttpServiceImpl.getInstance().joinVirtualNetwork(virtualNetwork, false);
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void requestCreditData(ResultCallback callback) {
        // fetchCreditData runs entirely on the new thread, so getCreditData never blocks the
        // caller.
        new Thread(() -> fetchCreditData(callback)).start();
    }

    @Override
    public void requestCreateNewAccount(String nickname, String emailAddress, String osType, String locale, String password, String mobResolution, String networkOperatorCountry, String networkOperator, String networkOperatorName, String appVersion, String registrationId, String attValue, boolean isForceIndia, ResultCallback callback) {
        // CreateAccountTask receives this instance, the callback and all values, including
        // isForceIndia. The request runs on a new thread.
        CreateAccountTask task = new CreateAccountTask(this, callback, nickname, emailAddress, osType, locale, password, mobResolution, networkOperatorCountry, networkOperator, networkOperatorName, appVersion, registrationId, attValue, isForceIndia);
        new Thread(task).start();
    }

    /**
     * Synchronous counterpart to requestCreateNewAccount: it makes the request on the calling
     * thread and returns only after it completes. If called on the main thread, the posted onStart
     * and onResult both run only after this returns, because the looper is busy until then.
     */
    public void createAccount(ResultCallback callback, String nickname, String emailAddress,
                      String osType, String locale, String password, String mobResolution, String networkOperatorCountry,
                      String networkOperator, String networkOperatorName, String appVersion, String registrationId,
                      String attValue, boolean isForceIndia) {
        postCreateAccount(callback, nickname, emailAddress, osType, locale, password, mobResolution, networkOperatorCountry,
                networkOperator, networkOperatorName, appVersion, registrationId, attValue, isForceIndia);
    }

    @Override
    public void joinService(final String token, final ResultCallback callback) {
        // postJoinService runs on the new thread and forwards the token unchanged.
        new Thread(() -> postJoinService(callback, token)).start();
    }

    @Override
    public void liveService(String name, String appVersion, ResultCallback callback) {
        // postLiveService runs on the new thread and calls HttpServiceImpl.leaveService with the
        // name.
        new Thread(() -> postLiveService(callback, name)).start();
    }

    @Override
    public void requestGetJoinedServiceList(ResultCallback callback) {
        // fetchJoinedServiceList does both posts and the request on the new thread.
        new Thread(() -> fetchJoinedServiceList(callback)).start();
    }

    /**
     * Runs on the caller's thread through sendRegistration, with the same blocking and callback
     * ordering as createAccount.
     */
    public void registerAccount(
            ResultCallback callback, String name,
            String emailText, String regName,
            String countryCode, String password,
            String mobPhoneId, String resolution,
            String carrier, String display,
            String countryIso, String securityVersion,
            String appVersion, String language) {

        sendRegistration(callback, name,
                emailText, regName, countryCode, password,
                mobPhoneId, resolution, carrier, display,
                countryIso, securityVersion, appVersion, language
        );

    }

    /**
     * Synchronous email sign-in on the caller's thread; signInByEmail posts onStart before the
     * request and onResult after it.
     */
    public void signIn(ResultCallback callback, String email, String password, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, String appVersion) {
        signInByEmail(callback, email, password, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, appVersion);
    }

    /**
     * Synchronous nickname sign-in on the caller's thread; isIncludingCookie is forwarded to
     * signInByNicknamePassword.
     */
    public void signInWithNickname(ResultCallback callback, String nickname, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, String appVersion, boolean isIncludingCookie) {
        signInByNickname(callback, nickname, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, appVersion, isIncludingCookie);
    }

    @Override
    public void requestGetServicesByToken(String token, ResultCallback callback) {
        // The token is forwarded as-is to fetchServicesByToken, which runs on the new thread.
        new Thread(() -> fetchServicesByToken(callback, token)).start();
    }

    @Override
    public void requestForgotPassword(String nickname, String appVersion, ResultCallback callback) {
        // nickname and appVersion both reach HttpServiceImpl.forgotPassword, called on the new
        // thread.
        new Thread(() -> postForgotPassword(callback, nickname, appVersion)).start();
    }

    @Override
    public void requestForgotPasswordSetPin(String nickname, String password, final ResultCallback callback) {
        // The value passed in as password is forwarded as the pin argument of
        // postForgotPasswordSetPin.
        new Thread(() -> postForgotPasswordSetPin(callback, nickname, password)).start();
    }

    @Override
    public void requestForgotPasswordUpdatePassword(String nickname, String password, String mobPhoneId, String mobResolution,
                                                    String mobCarrier, String mobDisplay, String countryIso,
                                                    String securityVersion, String appVersion, String language,
                                                    String networkMobileCountryCode, String networkMobileNetworkNode,
                                                    String networkCarrierCountryCode, ResultCallback callback) {
        // UpdatePasswordTask receives this instance, the callback and every value, and runs on a
        // new thread.
        UpdatePasswordTask task = new UpdatePasswordTask(this, callback, nickname, password, mobPhoneId, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, appVersion, language, networkMobileCountryCode, networkMobileNetworkNode, networkCarrierCountryCode);
        new Thread(task).start();
    }

    @Override
    public void requestPaidData(ResultCallback callback) {
        // fetchPaidData runs on the new thread and calls getPaidData with the false flag.
        new Thread(() -> fetchPaidData(callback)).start();
    }

    @Override
    public void requestSearchUser(String nickname, ResultCallback callback) {
        // searchUser runs on the new thread; its HttpServiceImpl call takes only the nickname.
        new Thread(() -> searchUser(callback, nickname)).start();
    }

    @Override
    public void requestEmailSetup(String email, String language, String country, ResultCallback callback) {
        // postEmailSetup runs on the new thread with email, language and country in that order.
        new Thread(() -> postEmailSetup(callback, email, language, country)).start();
    }

    @Override
    public void requestEmailVerify(String email, String emailToken, ResultCallback callback) {
        // The email is forwarded as the first argument of postEmailVerify, followed by the
        // emailToken.
        new Thread(() -> postEmailVerify(callback, email, emailToken)).start();
    }

    @Override
    public void requestSignInByEmail(String email, String psw, String mobOsType, final String mobOsVersion, String locale, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // All parameters are effectively final, so the anonymous class can capture them
                // even though only mobOsVersion is declared final; psw goes to signInByEmail as
                // given.
                final ServiceResult result = HttpServiceImpl.getInstance().signInByEmail(email, psw, mobOsType, mobOsVersion, locale, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, false);
                if (callback != null) {
                    handler.post(() -> callback.onResult(result));
                }
            }
        }).start();
    }

    /**
     * Shared shape of the private helpers below: each runs on whatever thread calls it, posts
     * onStart, blocks on one HttpServiceImpl call, then posts onResult. The request* methods wrap
     * them in a new Thread; the public synchronous methods call them directly.
     */
    private void sendRegistration(ResultCallback callback, String name, String emailText, String regName, String countryCode, String password, String mobPhoneId, String resolution, String carrier, String display, String countryIso, String securityVersion, String appVersion, String language) {

        if (callback != null) {
            // The null check must come first, because creating a method reference on a null
            // receiver throws NullPointerException immediately.
            handler.post(callback::onStart);
        }

        final ServiceResult result = HttpServiceImpl.getInstance().registerAccount(name, emailText, regName, countryCode, password, mobPhoneId, resolution, carrier, display, countryIso, securityVersion, appVersion, language, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void fetchJoinedServiceList(final ResultCallback callback) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // Posted as soon as the call returns, whatever the result, including a null result.
        final ServiceResult result = HttpServiceImpl.getInstance().getJoinedServiceList(false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }

    }

    /**
     * Receives the token from requestGetServicesByToken and sends it unchanged.
     */
    private void fetchServicesByToken(final ResultCallback callback, final String phoneNumber) {
        if (callback != null) {
            handler.post(callback::onStart);
        }
        final ServiceResult result  = HttpServiceImpl.getInstance().getServicesByToken(phoneNumber, false);
        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void postForgotPassword(final ResultCallback callback, final String nickname, final String appVersion) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // The appVersion from requestForgotPassword is forwarded here along with the nickname.
        final ServiceResult result = HttpServiceImpl.getInstance().forgotPassword(nickname, appVersion, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void postForgotPasswordSetPin(final ResultCallback callback, final String nickname, final String pin) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // Sends the nickname with the pin supplied by requestForgotPasswordSetPin.
        final ServiceResult result = HttpServiceImpl.getInstance().forgotPasswordSetPin(nickname, pin, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    /**
     * The first argument is the email from requestEmailVerify.
     */
    private void postEmailVerify(final ResultCallback callback, final String action, final String emailToken) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        final ServiceResult result = HttpServiceImpl.getInstance().emailVerify(action, emailToken, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void postEmailSetup(final ResultCallback callback, final String emailText, final String language, final String country) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // Language and country follow the email in the same order they were received.
        final ServiceResult result = HttpServiceImpl.getInstance().emailSetup(emailText, language, country, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }


    private void fetchPaidData(final ResultCallback callback) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        final ServiceResult result = HttpServiceImpl.getInstance().getPaidData(false);

        if(callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void postJoinService(final ResultCallback callback, final String token) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // The token goes to joinService with the trailing false flag.
        final ServiceResult result = HttpServiceImpl.getInstance().joinService(token, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void postLiveService(final ResultCallback callback, final String name) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // Only the name is sent to leaveService.
        final ServiceResult result = HttpServiceImpl.getInstance().leaveService(name, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void searchUser(final ResultCallback callback, final String nickname) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // Unlike the other helpers, this HttpServiceImpl call has no trailing boolean argument.
        final ServiceResult result = HttpServiceImpl.getInstance().searchUser(nickname);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void postChangeNickname(final ResultCallback callback, final String nickname) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // The result of changeNickname is reported whether it indicates success or failure; no
        // state in this class changes.
        final ServiceResult result = HttpServiceImpl.getInstance().changeNickname(nickname, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void signInByNickname(final ResultCallback callback, String nickname, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, String appVersion, boolean isIncludingCookie) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // isIncludingCookie is placed just before the trailing false flag.
        final ServiceResult result = HttpServiceImpl.getInstance().signInByNicknamePassword(nickname, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, appVersion, isIncludingCookie, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void signInByEmail(final ResultCallback callback, String email, String password, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion, String appVersion) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // The password travels in the second position, right after the email.
        final ServiceResult result = HttpServiceImpl.getInstance().signIn(email, password, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, appVersion, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void signInByPassword(String nickname, String devId, final String devOsVersion,
                                  String devLang, String devModel, String resolution, String carrier,
                                  String display, String countryIso, String securityVersion,
                                  final ResultCallback callback) {
        // Starts a new thread for postSignInByPassword; the device values are passed positionally
        // in the order received.
        new Thread(() -> postSignInByPassword(callback, nickname, devId, devOsVersion, devLang, devModel, resolution, carrier, display, countryIso, securityVersion)).start();
    }

    private void signInByEmailPassword(String email, String devId, final String devOsVersion,
                                  String devLang, String devModel, String resolution, String carrier,
                                  String display, String countryIso, String securityVersion,
                                  final ResultCallback callback) {
        // Same as signInByPassword, but the thread calls postSignInByEmailPassword with the email
        // first.
        new Thread(() -> postSignInByEmailPassword(callback, email, devId, devOsVersion, devLang, devModel, resolution,
                carrier, display, countryIso, securityVersion)).start();
    }

    private void postSignInByEmailPassword(final ResultCallback callback, String email, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // Note that no password parameter exists on this path; only the email and device values
        // are sent.
        final ServiceResult result = HttpServiceImpl.getInstance().signInByEmailPassword(email, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }


    private void postSignInByPassword(final ResultCallback callback, String nickname, String osName, String osVersion, String locale, String name, String mobResolution, String mobCarrier, String mobDisplay, String countryIso, String securityVersion) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // Called on the thread started by signInByPassword, so this blocking call stays off the
        // main thread.
        final ServiceResult result = HttpServiceImpl.getInstance().signInByPassword(nickname, osName, osVersion, locale, name, mobResolution, mobCarrier, mobDisplay, countryIso, securityVersion, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }


    private void postCreateAccount(final ResultCallback callback, String nickname, String emailAddress, String  osType, String locale, String password, String mobResolution, String networkOperatorCountry, String networkOperator, String networkOperatorName, String appVersion, String registrationId, String attValue, boolean isForce) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // isForce carries requestCreateNewAccount's isForceIndia and precedes the trailing false
        // flag.
        final ServiceResult result = HttpServiceImpl.getInstance().createNewAccount(nickname, emailAddress, osType, locale, password, mobResolution, networkOperatorCountry, networkOperator, networkOperatorName, appVersion, registrationId, attValue, isForce, false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }

    private void fetchCreditData(final ResultCallback callback) {

        if (callback != null) {
            handler.post(callback::onStart);
        }

        // getCreditData is called with the false flag, and its result is posted as-is.
        final ServiceResult result = HttpServiceImpl.getInstance().getCreditData(false);

        if (callback != null) {
            handler.post(() -> callback.onResult(result));
        }
    }


    private void requestSignIn(String devId, final String devOsVersion, String devLang, String devModel, String resolution, String carrier, String display, String countryIso, String sessionKey, String securityVersion, String accept, String email, final ResultCallback callback) {

        // setVerify is the only shown caller, and it passes its values positionally. devId
        // receives countryCode, devOsVersion receives appVersion, and so on, down to email
        // receiving networkCarrierCountryCode. SignInTask receives this instance and runs on a new
        // thread.
        final SignInTask task = new SignInTask(this, callback, devId, devOsVersion, devLang, devModel, resolution, carrier, display, countryIso, sessionKey, securityVersion, accept, email);
        new Thread(task).start();
    }

    // Retrofit-based variant of requestSignIn; the callback only receives successful responses
    private void reruestSignInRetrofit(String devId, final String devOsVersion, String devLang, String devModel, String resolution, String carrier, String display, String countryIso, String sessionKey, String securityVersion, String accept, String email, final ResultCallback callback) {
        // The testing-mode flag follows email as the dev argument. Where the callbacks below
        // run depends on HTTPServices, so they post to the handler to reach the main thread.
        HTTPServices.INSTANCE.requestSignIn(devId, devOsVersion, devLang, devModel, resolution, carrier, display, countryIso, sessionKey, securityVersion, accept, email, AppConstants.isTestingMode, new Callback<ServiceResult<SignInResponse>>() {
            // A transport failure reaches this branch: it logs the call's description and reports
            // onResult(null) on the main thread.
            @Override
            public void onFailure(retrofit2.Call<ServiceResult<SignInResponse>> call, Throwable t) {
                Logger.debug(TAG, "requestSignIn retrofit error = " + call.toString());
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }
            }

            @Override
            public void onResponse(retrofit2.Call<ServiceResult<SignInResponse>> call, final retrofit2.Response<ServiceResult<SignInResponse>> response) {

                // Retrofit's isSuccessful is true only for status codes 200 to 299. A 401
                // response, for example, ends here without any callback. No onStart is posted
                // anywhere on this path, and a successful body may itself be null.
                if (response.isSuccessful() && callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(response.body());
                        }
                    });
                }
            }
        });
    }

    /**
     * Written by whichever thread delivers registration events and read by isRegistered. Marking
     * it volatile makes the latest write visible on other threads. It stays null until the first
     * event arrives.
     */
    private volatile RegistrationState registrationState;

    @Override
    public void applyRegistrationEvent(RegistrationEventArgs args) {
        // Only the latest state is kept, and no transitions are checked, so any later event
        // replaces REGISTRATION_OK.
        registrationState = args.getState();
    }

    @Override
    public boolean isRegistered() {
        // Enum identity comparison; a null state before the first event simply yields false.
        return registrationState == RegistrationState.REGISTRATION_OK;
    }

    @Override
    public void register() {
        // Delegates to RegistrationService; registrationState changes only when
        // applyRegistrationEvent is called.
        RegistrationService.INSTANCE.register();
    }

    /** Sends the address book to the server again once registered. */
    @Override
    public void reloadContacts() {
        // Delegates to ContactChangeNotifier; no isRegistered check is made here.
        ContactChangeNotifier.INSTANCE.syncContacts();
    }

    @Override
    public Profile getCurrentAccount() {
        // Looks up the profile on each call through the engine singleton, so the value reflects
        // the profile service at call time; nothing is cached in this class.
        return ZangiEngine.getInstance().getProfileService().getCurrentProfile();
    }
}
