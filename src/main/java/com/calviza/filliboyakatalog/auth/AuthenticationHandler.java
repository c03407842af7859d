/*
 * Drives the sign-in through the library model and watches the model instead of a return value.
 * authenticate subscribes to the model's change signal and calls LibraryModel.signIn. The first
 * change that makes a SignIn the current state-changing operation makes the handler unsubscribe
 * and wait, once, for that operation's removal. The operation's final state and the model's
 * signed-in flag then choose between success and a failure message. Every listener call is posted
 * through ThreadUtils.runOnUiThread.
 */
package com.calviza.filliboyakatalog.auth;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.ViewerException;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.LibraryUpdate;
import com.calviza.filliboyakatalog.library.operation.SignIn;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

/**
 * Runs one sign-in through LibraryModel.signIn and reports its outcome to a listener on the UI
 * thread: success, or the id of the message string that tells why it failed.
 */
public class AuthenticationHandler {

    public interface Listener {
        void onAuthenticationSucceeded();

        void onAuthenticationFailed(int messageId);
    }

    /**
     * Set by injection, not by the constructor, and used by every report, so it must be filled
     * before authenticate is called.
     */
    @Inject
    ThreadUtils _threadUtils;

    private final LibraryModel _libraryModel;
    private final Listener _listener;

    /**
     * Package-private: only code in this package can build a handler.
     */
    AuthenticationHandler(LibraryModel libraryModel, Listener listener) {
        _libraryModel = libraryModel;
        _listener = listener;
    }

    /**
     * Starts the sign-in. The SignIn operation is found through the model's
     * currentStateChangingOperation change, and its removal gives the outcome.
     */
    public void authenticate(String username, String password) {
        // LibraryModel.signIn gives way only to a running update; with any other state-changing
        // operation running it drops the sign-in, so it is reported as a temporary failure here.
        final Operation<?> currentOperation = _libraryModel.getCurrentStateChangingOperation();
        // Example: while a LibraryUpdate runs, the check passes and the sign-in goes ahead; while
        // another SignIn runs, the attempt fails at once.
        if (currentOperation != null && !(currentOperation instanceof LibraryUpdate)) {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign-in not started while %s is running", currentOperation.getClass().getSimpleName());
            reportFailure(R.string.authenticationFailedTemporary);
            return;
        }

        // Subscribed before signIn, so the change that makes the SignIn current is caught even if
        // it fires during the call.
        _libraryModel.getChangedSignal().add(_libraryChangeHandler);
        _libraryModel.signIn(username, password);
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                // Any other property or operation type is ignored, so a LibraryUpdate that is
                // current first leaves the handler subscribed until the SignIn follows.
                if (LibraryModel.CURRENT_STATE_CHANGING_OPERATION.equals(change.getPropertyName())
                        && change.getNewValue() instanceof SignIn) {
                    // Here this is the change handler itself; removing it means only the first
                    // SignIn seen gets the done handler, which fires a single time.
                    _libraryModel.getChangedSignal().remove(this);
                    ((SignIn) change.getNewValue()).getRemovedSignal().addOnce(_signInDoneHandler);
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // Completion alone is not success; the model must also report signed in, or the
            // outcome is a failure.
            if (operation.getState() == OperationState.COMPLETED && _libraryModel.isSignedIn()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _listener.onAuthenticationSucceeded();
                    }
                });
            } else {
                reportFailure(getFailureMessageId(operation.getThrowable()));
            }
        }
    };

    /**
     * A failure that may pass on a retry (a network error, or a ViewerException marked temporary)
     * gets the temporary message; a refused sign-in gets the other one.
     */
    private static int getFailureMessageId(Throwable throwable) {
        // A null throwable fails both instanceof tests, so a SignIn that ends without an error but
        // leaves the user signed out gets the non-temporary message.
        if (throwable instanceof IOException
                || (throwable instanceof ViewerException && ((ViewerException) throwable).temporary)) {
            return R.string.authenticationFailedTemporary;
        }
        return R.string.authenticationFailedNotTemporary;
    }

    private void reportFailure(final int messageId) {
        // Posted even when authenticate fails straight away on the caller's thread, so the
        // listener is called through the UI thread in every case.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onAuthenticationFailed(messageId);
            }
        });
    }
}
