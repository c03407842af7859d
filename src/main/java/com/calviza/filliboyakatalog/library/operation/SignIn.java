/*
 * Operation that asks the injected AuthenticationProvider to check the user name and password
 * given at construction, and turns a refused check into a failure of the operation.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementException;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import javax.inject.Inject;

/**
 * Signs the user in with a user name and password through the AuthenticationProvider. A state
 * changing operation of the LibraryModel; it completes only if the user is signed in afterwards,
 * and fails otherwise (with the provider's exception, or an EntitlementException UNAUTHORIZED when
 * the credentials were refused).
 */
public class SignIn extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;
	@Inject
	LibraryModel _libraryModel;

	private final String _username;
	private final String _password;

	/**
	 * The credentials are kept only for doWork; the constructor is protected, so instances are
	 * made from this package or from subclasses.
	 */
	protected SignIn(String username, String password) {
		super(true);
		_username = username;
		_password = password;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		// Relies on _libraryModel having been injected before postConstruct runs.
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		// An exception from the provider propagates from doWork as it is; only a false result is
		// logged with the user name and turned into the UNAUTHORIZED EntitlementException.
		if (!_authenticationProvider.authenticate(_username, _password)) {
			DpsLog.i(DpsLogCategory.AUTHENTICATION, "Sign in refused for %s", _username);
			throw new EntitlementException(EntitlementException.UNAUTHORIZED, "Sign in refused", false);
		}
	}
}
