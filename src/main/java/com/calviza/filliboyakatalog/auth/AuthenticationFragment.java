/*
 * Reads the id and password, checks them and the network first, and then hands them to a new
 * AuthenticationHandler built by the factory. The handler calls back onAuthenticationSucceeded or
 * onAuthenticationFailed, and both dismiss the wait dialog before anything else. The services come
 * in through init, not the constructor. onCreateView reads the settings service and signIn uses
 * the other services, so init must run before the view is built.
 */
package com.calviza.filliboyakatalog.auth;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.parser.OverlayType;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.utils.ExternalIntentHandler;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.UriUtils;

/**
 * The sign-in dialog: user id, password and a sign-in button, with links to create an account or
 * to recover a password when the settings SignInUi/CreateAccountUrl and SignInUi/ForgotPasswordUrl
 * hold valid URLs. A failed sign-in shows its message in the error view above the form; a
 * successful one closes the dialog. init must be called before the dialog is shown.
 */
public class AuthenticationFragment extends DialogFragment implements AuthenticationHandler.Listener {

    private LibraryModel _libraryModel;
    private AuthenticationHandlerFactory _authenticationHandlerFactory;
    private AuthProgressDialogFactory _authProgressDialogFactory;
    private NetworkUtils _networkUtils;
    private SettingsService _settingsService;
    private ExternalIntentHandler _externalIntentHandler;

    private EditText _idEdit;
    private EditText _passwordEdit;
    private View _errorView;
    private TextView _errorText;
    private ProgressDialog _progressDialog;

    /**
     * A fragment needs a public empty constructor to be recreated; a recreated instance has null
     * services until init is called again.
     */
    public AuthenticationFragment() {
    }

    public void init(LibraryModel libraryModel,
                     AuthenticationHandlerFactory authenticationHandlerFactory,
                     AuthProgressDialogFactory authProgressDialogFactory,
                     NetworkUtils networkUtils,
                     SettingsService settingsService,
                     ExternalIntentHandler externalIntentHandler) {
        _libraryModel = libraryModel;
        _authenticationHandlerFactory = authenticationHandlerFactory;
        _authProgressDialogFactory = authProgressDialogFactory;
        _networkUtils = networkUtils;
        _settingsService = settingsService;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title goes on the dialog window that this DialogFragment wraps.
        getDialog().setTitle(R.string.authenticationDialogTitle);

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_authentication, container, false);

        // The error view stands above the form and stays hidden until a sign-in fails.
        _errorView = inflater.inflate(R.layout.view_authentication_error, view, false);
        _errorText = (TextView) _errorView.findViewById(R.id.auth_error_text);
        _errorView.setVisibility(View.GONE);
        view.addView(_errorView, 0);

        _idEdit = (EditText) view.findViewById(R.id.auth_edit_id);
        _passwordEdit = (EditText) view.findViewById(R.id.auth_edit_password);

        view.findViewById(R.id.auth_button_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        // Each link reads its setting when the view is built, so a changed URL shows only in a
        // dialog built afterwards.
        initLink(view.findViewById(R.id.auth_create_account), SettingsService.CREATE_ACCOUNT_URL);
        initLink(view.findViewById(R.id.auth_forgot_password), SettingsService.FORGOT_PASSWORD_URL);

        return view;
    }

    /**
     * A link whose setting is not a valid URL is hidden.
     */
    private void initLink(View linkView, String settingKey) {
        final String url = _settingsService.getString(settingKey);
        if (UriUtils.isUriValid(url)) {
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is trimmed before parsing, so spaces around the setting's value
                    // don't end up in the Uri.
                    _externalIntentHandler.handleUriWithAnalytics(Uri.parse(url.trim()), null, OverlayType.APPLICATION);
                }
            });
        } else {
            linkView.setVisibility(View.GONE);
        }
    }

    private void signIn() {
        // The id is trimmed, so an id of only spaces counts as empty; the password is taken as
        // typed, spaces included.
        final String username = _idEdit.getText().toString().trim();
        final String password = _passwordEdit.getText().toString();

        // Checks run in order and stop at the first failure: empty id, empty password, no network.
        // Example: with both fields empty, only the bad-id message shows.
        if (Strings.isNullOrEmpty(username)) {
            showError(R.string.authenticationBadUsername);
        } else if (Strings.isNullOrEmpty(password)) {
            showError(R.string.authenticationNoPassword);
        } else if (!_networkUtils.isOnline()) {
            showError(R.string.authenticationNoNetwork);
        } else {
            // A message left from an earlier failure is hidden before the new attempt.
            _errorView.setVisibility(View.GONE);

            // A new dialog for each attempt; the reference is kept so that a callback can dismiss
            // it.
            _progressDialog = _authProgressDialogFactory.create(getActivity());
            _progressDialog.show();

            // A fresh handler for each attempt, with this fragment as its listener, so the outcome
            // comes back through the two callbacks below.
            _authenticationHandlerFactory.create(_libraryModel, this).authenticate(username, password);
        }
    }

    private void showError(int messageId) {
        _errorText.setText(messageId);
        _errorView.setVisibility(View.VISIBLE);
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog is open, and clears the reference so a second call does
        // nothing either.
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded() {
        DpsLog.i(DpsLogCategory.AUTH_VIEW, "Signed in");
        // Dismissed before the fragment closes, so the wait dialog never stays behind on its own.
        dismissProgressDialog();
        // The result may arrive after the activity saved its state, or after it went away.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onAuthenticationFailed(int messageId) {
        DpsLog.i(DpsLogCategory.AUTH_VIEW, "Sign-in failed");
        dismissProgressDialog();
        // The form stays open, so the user can change the input and try again.
        showError(messageId);
    }
}
