/*
 * Drives the Facebook SDK for login, extra permissions, link sharing, game requests and plain
 * Graph GET calls, and hands each outcome to native callbacks as a token, a permission list, a
 * body or one of three status strings. Each dialog flow first registers this object for an
 * activity result under a fixed request code, then registers a callback on the shared
 * m_callbackManager, then launches the SDK UI. onActivityResult later drops that registration and
 * feeds the result into m_callbackManager, which fires the matching callback. The constructor
 * initializes the SDK through the current activity, so ActivityManager must already hold one.
 */
package com.lorbeza.framework.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.lorbeza.engine.application.ActivityManager;
import com.lorbeza.engine.application.Application;
import com.lorbeza.engine.application.IActivityResultCallback;
import com.lorbeza.engine.application.IActivityStateListener;
import com.lorbeza.framework.network.RestCallback;
import com.lorbeza.framework.network.RestRequest;
import com.lorbeza.framework.network.RestResult;

import java.net.HttpURLConnection;
import java.util.Arrays;

public class FacebookWrapper implements IActivityResultCallback, IActivityStateListener
{
	/**
	 * Shared by every registerCallback call in this class; SDK callbacks fire only when
	 * onActivityResult forwards a result into it.
	 */
	private CallbackManager m_callbackManager;
	private final String m_appId;

	/**
	 * Request codes under which this object asks the activity for results; the login flow,
	 * newPermissions and the attach flow all share FACEBOOK_REQUEST_LOGIN_ID.
	 */
	private final static int FACEBOOK_REQUEST_LOGIN_ID = 64206;
	private final static int FACEBOOK_SHARE_APP_ID     = 64207;
    private final static int FACEBOOK_REQUEST_APP_ID = 64210;

    /**
     * Status strings sent to native code: the dialog flows send them as the whole response, while
     * the auth flows pair them with a token that is empty on cancel or error.
     */
    private final static String SUCCESS_STRING = "success_callback";
    private final static String CANCEL_STRING  = "cancel_callback";
    private final static String ERROR_STRING   = "error_callback";

    private static final int REQUEST_TIMEOUT = 30000; // Request timeout in milliseconds

	/**
	 * Initializes the SDK through onRecreate before asking for an asynchronous token refresh, so
	 * the SDK is ready when the refresh starts; m_appId is read only later, by login and the
	 * attach flow.
	 */
	public FacebookWrapper(String appId)
	{
		Application.trace("FacebookWrapper ctr.");
		ActivityManager.addActivityStateListener(this);
        onRecreate();
        AccessToken.refreshCurrentAccessTokenAsync();
		m_appId = appId;
		m_callbackManager = CallbackManager.Factory.create();
	}

    /**
     * Reuses an existing token only after the Graph API accepts it. With no token it goes straight
     * to the login dialog; otherwise it requests "me" with the token and, on any status other than
     * 200, logs out and falls back to the dialog. Every path ends in onFacebookAuthorizeComplete.
     */
    public void login(final String[] permissions)
    {
        Application.trace("FacebookWrapper login. Application id = " + m_appId);

        // Logs app activation against the given app id before either login path runs.
        AppEventsLogger.activateApp(ActivityManager.getActivity(), m_appId);
        if (AccessToken.getCurrentAccessToken() == null)
        {
            facebookLogin(permissions);
        }
        else
        {
            // The native version string is placed directly between the host and "me", so it must
            // carry its own path separators.
            RestRequest.httpGet("https://graph.facebook.com" + getFacebookVersion() + "me?access_token=" + AccessToken.getCurrentAccessToken().getToken(), new RestCallback() {
                @Override
                public void onFinished(RestResult result) {
                    if (result.httpStatus != HttpURLConnection.HTTP_OK) {
                        // invalid Token
                        logout();
                        facebookLogin(permissions);
                    } else {
                        // The token is read again inside the callback, so it is the current token
                        // when the response arrives.
                        onFacebookAuthorizeComplete(AccessToken.getCurrentAccessToken().getToken(), SUCCESS_STRING);
                    }
                }
            });
        }
	}

	/**
	 * Launches the read-permission login dialog. The activity-result registration and the SDK
	 * callback must both be in place before logInWithReadPermissions, because the result comes
	 * back through onActivityResult into m_callbackManager.
	 */
	private void facebookLogin(final String[] permissions)
	{
		Application.trace("facebookLogin");
		ActivityManager.getActivity().addActivityResultCallback( FACEBOOK_REQUEST_LOGIN_ID, this );
        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Application.trace( "FacebookWrapper: login OK" );
                onFacebookAuthorizeComplete(AccessToken.getCurrentAccessToken().getToken(), SUCCESS_STRING);
            }

            @Override
            public void onCancel()
            {
                Application.trace( "FacebookWrapper: login CANCELED" );
                // Cancel and error both report an empty token; error also logs out first, so the
                // next login starts without the failed token.
                onFacebookAuthorizeComplete( "", CANCEL_STRING );
            }

            @Override
            public void onError(FacebookException e)
            {
                Application.trace( "FacebookWrapper: login ERROR = " + e.toString() +
                        Arrays.toString( e.getStackTrace() ) + e.getMessage() );
                logout();
                onFacebookAuthorizeComplete( "", ERROR_STRING );
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(ActivityManager.getActivity(), Arrays.asList(permissions));
	}

    /**
     * Asks for extra read or publish permissions through a login dialog, using the login request
     * code. Success, cancel and error all report the current granted permission list, tagged with
     * requestId, so the native side gets the granted set whatever the outcome.
     */
    public void newPermissions(final int requestId, final String[] permissions, boolean isPermissionRead) {
        Application.trace( "FacebookWrapper : newPermissions with id =" + requestId);
        ActivityManager.getActivity().addActivityResultCallback( FACEBOOK_REQUEST_LOGIN_ID, this );

        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                onFacebookNewPermissionComplete(requestId, getCurrentPermissionsArray());
            }

            @Override
            public void onCancel()
            {
                Application.trace( "FacebookWrapper: newPermissions cancel" );
                onFacebookNewPermissionComplete(requestId, getCurrentPermissionsArray());
            }

            @Override
            public void onError(FacebookException e)
            {
                Application.trace( "FacebookWrapper: newPermissions error = " + e.toString() +
                        Arrays.toString( e.getStackTrace() ) + e.getMessage() );
                onFacebookNewPermissionComplete(requestId, getCurrentPermissionsArray());
            }
        });
        // Read and publish permissions go through separate SDK calls, so isPermissionRead picks
        // which one runs.
        if(isPermissionRead){
            LoginManager.getInstance().logInWithReadPermissions(ActivityManager.getActivity(), Arrays.asList(permissions));
        }else{
            LoginManager.getInstance().logInWithPublishPermissions(ActivityManager.getActivity(), Arrays.asList(permissions));
        }

    }
	/**
	 * Plain GET of a URL built by the caller. A 200 passes the body through unchanged; any other
	 * status sends the one-character string "{" instead. Both results are tagged with requestId.
	 */
	public void executeRequest(final int requestId, final String request)
	{
		RestRequest.httpGet(request, new RestCallback()
		{
			@Override
			public void onFinished( RestResult restResult )
			{
				if(restResult.httpStatus == HttpURLConnection.HTTP_OK)
				{
					onFacebookRequestComplete(requestId, restResult.content);
				}
				else
				{
					onFacebookRequestComplete(requestId, "{");
				}
			}
		});
	}

	/**
	 * Shows a link share dialog only when a token exists and the dialog can show link content; if
	 * either check fails it reports ERROR_STRING at once and opens no dialog.
	 */
	public void publishStreamDialog( final int requestId, Bundle params)
	{
		Application.trace("FacebookWrapper: publishStreamDialogRequest params = " + params.toString());
			if(isSessionOpened())
			{
                ShareDialog shareDialog = new ShareDialog(ActivityManager.getActivity());
                if(ShareDialog.canShow(ShareLinkContent.class))
                {
                    // Only link, description and picture go into the share content; caption and
                    // name are traced but not used.
                    Application.trace("FacebookWrapper : caption: " + params.getString("caption") + " - description: " + params.getString("description") + " - name " + params.getString("name") + " - picture: " + params.getString("picture"));

                    ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(params.getString("link")))
                                                                          .setContentDescription(params.getString("description"))
                                                                          .setImageUrl(Uri.parse(params.getString("picture")))
                                                                          .build();
                    // Registered before show, so the dialog's activity result is routed back to
                    // m_callbackManager.
                    ActivityManager.getActivity().addActivityResultCallback(FACEBOOK_SHARE_APP_ID, this);
                    shareDialog.registerCallback(m_callbackManager, new FacebookCallback<Sharer.Result>()
                    {
                        @Override
                        public void onSuccess(Sharer.Result result)
                        {
                            // A success with no post id counts as cancel only below Android M (API
                            // 23); from M on the same result is reported as success. Example: API
                            // 21 with a null post id gives CANCEL_STRING, while API 24 with a null
                            // post id gives SUCCESS_STRING.
                            if (result.getPostId() == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                            {
                                Application.trace( "FacebookWrapper: publishStreamDialog cancel" );
                                onFacebookRequestComplete(requestId, CANCEL_STRING);
                            }
                            else
                            {
                                Application.trace("FacebookWrapper: publishStreamDialog success");
                                onFacebookRequestComplete(requestId, SUCCESS_STRING);
                            }
                        }

                        @Override
                        public void onCancel()
                        {
                            Application.trace( "FacebookWrapper: publishStreamDialog cancel" );
                            onFacebookRequestComplete(requestId, CANCEL_STRING);
                        }

                        @Override
                        public void onError(FacebookException e)
                        {
                            Application.trace( "FacebookWrapper: publishStreamDialog error = " + e.toString() + Arrays.toString(e.getStackTrace()) + e.getMessage());
                            onFacebookRequestComplete(requestId, ERROR_STRING);
                        }
                    });
                    shareDialog.show(content);
				}
				else
				{
					onFacebookRequestComplete(requestId, ERROR_STRING);
				}
			}
			else
			{
				Application.trace( "FacebookWrapper: Session isn't opened!" );
                onFacebookRequestComplete(requestId, ERROR_STRING);
			}

	}

    /**
     * Sends a game request carrying the message from params to the ids in arrayIds, and reports
     * through onFacebookRequestComplete in the same way as the share dialog. Without a token it
     * reports ERROR_STRING at once.
     */
    public void appRequests(final int requestId, final Bundle params, final String[] arrayIds)
    {
        Application.trace("FacebookWrapper: appRequests params : " + params.toString());
        if(isSessionOpened())
        {
            GameRequestDialog requestDialog = new GameRequestDialog(ActivityManager.getActivity());
            GameRequestContent content = new GameRequestContent.Builder()
                                                                .setMessage(params.getString("message"))
                                                                .setRecipients(Arrays.asList(arrayIds))
                                                                .build();

            // Must be registered before show, so the request dialog's result reaches
            // m_callbackManager.
            ActivityManager.getActivity().addActivityResultCallback(FACEBOOK_REQUEST_APP_ID, this);
            requestDialog.registerCallback(m_callbackManager, new FacebookCallback<GameRequestDialog.Result>()
            {
                @Override
                public void onSuccess(GameRequestDialog.Result result)
                {
                    onFacebookRequestComplete(requestId, SUCCESS_STRING);
                }

                @Override
                public void onCancel()
                {
                    Application.trace("FacebookWrapper: appRequests cancel");
                    onFacebookRequestComplete(requestId, CANCEL_STRING);
                }

                @Override
                public void onError(FacebookException e)
                {
                    Application.trace( "FacebookWrapper: appRequests error = " + e.toString() + Arrays.toString(e.getStackTrace()) + e.getMessage());
                    onFacebookRequestComplete(requestId, ERROR_STRING);
                }
            });
            requestDialog.show(content);
        }
        else
        {
            Application.trace( "FacebookWrapper: Session isn't opened!" );
            onFacebookRequestComplete(requestId, ERROR_STRING);
        }
    }

	public void logout()
	{
        LoginManager.getInstance().logOut();
	}

    /**
     * Removes the registration for this request code before forwarding, so each launched flow is
     * routed here once and the next flow must register again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Application.trace( " FacebookWrapper : onActivityResult requestCode: " + requestCode + " resultCode:" + resultCode );
        ActivityManager.getActivity().removeActivityResultCallback(requestCode);
        m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRecreate()
	{
        // Initializes the SDK with the application context; the constructor also calls this.
        FacebookSdk.sdkInitialize(ActivityManager.getActivity().getApplicationContext());
	}

    @Override
    public void onResume() {
        // Paired with deactivateApp in onPause to mark the app active and inactive for app-event
        // logging.
        AppEventsLogger.activateApp(ActivityManager.getActivity());
    }

	@Override
	public void onDestroy()
	{

	}

    @Override
    public void onStart()
    {

    }

	@Override
	public void onRestart()
	{

	}

	@Override
	public void onStop()
	{

	}


    @Override
    public void onPause()
    {
        AppEventsLogger.deactivateApp(ActivityManager.getActivity());
    }

    /**
     * A non-null current token is the only test of an open session; unlike login, this does not
     * check the token with the Graph API.
     */
    private boolean isSessionOpened()
    {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Copies the current token's granted permissions into an array sized to match; a current token
     * must exist.
     */
    private String[] getCurrentPermissionsArray()
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        String[] arrayAllow = new String[token.getPermissions().size()];
        return token.getPermissions().toArray(arrayAllow);
    }

    // Natives
	public native String getFacebookVersion();

    /**
     * Implemented in native code; status is one of the three status strings, and accessToken is
     * empty unless status is SUCCESS_STRING.
     */
    public native void onFacebookAuthorizeComplete(String accessToken, String status);

    /**
     * Receives a Graph response body, the "{" placeholder or a status string, depending on which
     * method calls it.
     */
    public native void onFacebookRequestComplete(int requestId, String response);

    /**
     * Receives the full granted permission set after a permission request, whether it succeeded,
     * was canceled or failed.
     */
    public native void onFacebookNewPermissionComplete(int requestId, String[] permissions);

    // Facebook attach
    // param: Facebook permission
    public void attachCredentialsToLuna( final String[] permissions) {
        // Same token-check-then-dialog flow as login, but every outcome goes to
        // onFacebookAuthorizeAttachComplete instead of onFacebookAuthorizeComplete.
        Application.trace("FacebookWrapper attachCredentialsToLuna. Application id = " + m_appId);
        AppEventsLogger.activateApp(ActivityManager.getActivity(), m_appId);
        if (AccessToken.getCurrentAccessToken() == null)
        {
            doAttachCredentialsToLuna(permissions);
        } else
        {
            RestRequest.httpGet("https://graph.facebook.com" + getFacebookVersion() + "me?access_token=" + AccessToken.getCurrentAccessToken().getToken(), new RestCallback() {
                @Override
                public void onFinished(RestResult result) {
                    if (result.httpStatus != HttpURLConnection.HTTP_OK)
                    {
                        // invalid Token
                        logout();
                        doAttachCredentialsToLuna(permissions);
                    }
                    else
                    {
                        onFacebookAuthorizeAttachComplete(AccessToken.getCurrentAccessToken().getToken(), SUCCESS_STRING);
                    }
                }
            });
        }
    }

    /**
     * Mirrors facebookLogin step for step, including the logout on error and the shared login
     * request code; only the native callback differs.
     */
    private void doAttachCredentialsToLuna(String[] permissions)
    {
        Application.trace("doAttachCredentialsToLuna");
        ActivityManager.getActivity().addActivityResultCallback( FACEBOOK_REQUEST_LOGIN_ID, this );
        LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Application.trace( "FacebookWrapper: doAttachCredentialsToLuna OK" );
                onFacebookAuthorizeAttachComplete(AccessToken.getCurrentAccessToken().getToken(), SUCCESS_STRING);
            }

            @Override
            public void onCancel()
            {
                Application.trace( "FacebookWrapper: doAttachCredentialsToLuna CANCELED" );
                onFacebookAuthorizeAttachComplete( "", CANCEL_STRING );
            }

            @Override
            public void onError(FacebookException e)
            {
                Application.trace( "FacebookWrapper: doAttachCredentialsToLuna ERROR = " + e.toString() +
                                   Arrays.toString( e.getStackTrace() ) + e.getMessage() );
                logout();
                onFacebookAuthorizeAttachComplete( "", ERROR_STRING );
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(ActivityManager.getActivity(), Arrays.asList(permissions));
    }

    // Callback when the attach succeeds, is canceled or fails
    public native void onFacebookAuthorizeAttachComplete(String accessToken, String status);
}
