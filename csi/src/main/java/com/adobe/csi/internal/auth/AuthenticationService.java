/*
 * Maps each extension id to a provider id through the service registry and keys all state by that
 * provider id. Tokens go in tokenMap, login and password pairs in transientCredentialsMap, and
 * persisted pairs in the keychain service. authenticate either calls the provider with the
 * credentials it is given, or reuses a shared token or remembered credentials, re-entering itself
 * with the latter. Providers arrive as OSGi service references. They are located eagerly while the
 * component is active, or lazily on first lookup.
 */
package com.adobe.csi.internal.auth;

import com.adobe.csi.auth.AuthenticationException;
import com.adobe.csi.auth.AuthenticationRequest;
import com.adobe.csi.auth.AuthenticationResponse;
import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.DeleteCredentialsRequest;
import com.adobe.csi.auth.DeleteCredentialsResponse;
import com.adobe.csi.auth.IAuthenticationProvider;
import com.adobe.csi.auth.IAuthenticationService;
import com.adobe.csi.auth.IKeychainService;
import com.adobe.csi.auth.LogoutRequest;
import com.adobe.csi.auth.LogoutResponse;
import com.adobe.csi.auth.RetrieveCredentialsRequest;
import com.adobe.csi.auth.RetrieveCredentialsResponse;
import com.adobe.csi.auth.StatusCode;
import com.adobe.csi.auth.StoreCredentialsRequest;
import com.adobe.csi.auth.StoreCredentialsResponse;
import com.adobe.csi.core.IServiceRegistry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class AuthenticationService implements IAuthenticationService {
	
	private static final String PROVIDER_REF = "AUTHENTICATION_PROVIDER";
	private static final String PROP_PROVIDER_ID = "providerId";

	/**
	 * Latest token per provider id. Written by storeCredentials and by successful logins, read by
	 * retrieveCredentials and shared-session authenticate, removed by logout.
	 */
	private final Map<String, AuthenticationToken> tokenMap = new HashMap<>();
	
	private IServiceRegistry serviceRegistry;

	/**
	 * References recorded by their providerId property, so a provider can be located later if it
	 * was not loaded when it arrived.
	 */
	private final Map<String, ServiceReference> providerRefMap = new HashMap<>();
	/**
	 * Provider instances already located or registered directly by id.
	 */
	private final Map<String, IAuthenticationProvider> providerMap = new HashMap<>();

	private IKeychainService keychainService;

	private ComponentContext context;
	
	/**
	 * In-memory {login, password} pairs, the fallback when the keychain has none. Cleared per
	 * provider by deleteCredentials and logout.
	 */
	private Map<String, String[]> transientCredentialsMap = new HashMap<>();

	@Override
	public StoreCredentialsResponse storeCredentials(
			StoreCredentialsRequest request) {
		StoreCredentialsResponse response = new StoreCredentialsResponse();

		final String serviceName = request.getExtensionId();
		String providerId = serviceRegistry
				.getAuthenticationProvider(serviceName);

		// A null provider id means the registry maps no provider to this extension.
		if (providerId == null) {
			response.setStatus(StatusCode.ERROR_NO_SUCH_PROVIDER);
		} else {
			final AuthenticationToken authToken = request
					.getAuthenticationToken();
			// A null token keeps any earlier token for the provider.
			if (authToken != null) {
				tokenMap.put(providerId, authToken);
			}

			final String uid = request.getUserId();
			final String password = request.getPassword();
			if (uid != null) {
				// With store false, any earlier keychain entry is removed. Example: storing
				// ("u","p") with store true, then ("u","q") with store false, leaves no keychain
				// entry and the transient pair ("u","q").
				if (request.isStore()) {
					keychainService.storeCredentials(providerId, uid, password);
				} else {
					keychainService.removeCredentials(providerId);
				}
				// The in-memory copy is updated in both cases, so retrieval still finds
				// credentials that were not persisted.
				transientCredentialsMap.put(providerId, new String[] { uid, password });
			}

			response.setStatus(StatusCode.OK);
		}

		return response;
	}

	@Override
	public RetrieveCredentialsResponse retrieveCredentials(
			RetrieveCredentialsRequest request) {
		RetrieveCredentialsResponse response = new RetrieveCredentialsResponse();

		final String serviceName = request.getExtensionId();
		final String providerId = serviceRegistry
				.getAuthenticationProvider(serviceName);

		if (providerId == null) {
			response.setStatus(StatusCode.ERROR_NO_SUCH_PROVIDER);
		} else {
			// The keychain takes precedence. The store flag tells the caller which source
			// answered.
			String[] credentials = keychainService.lookupCredentials(providerId);
			if (credentials != null) {
				response.setUserId(credentials[0]);
				response.setPassword(credentials[1]);
				response.setStore(true);
			} else {
				credentials = transientCredentialsMap.get(providerId);
				if (credentials != null) {
					response.setUserId(credentials[0]);
					response.setPassword(credentials[1]);
					response.setStore(false);
				}
			}
			
			final AuthenticationToken authToken = tokenMap.get(providerId);
			if (authToken != null) {
				response.setAuthenticationToken(authToken);
			}
		}

		return response;
	}

	@Override
	public DeleteCredentialsResponse deleteCredentials(
			DeleteCredentialsRequest request) {
		DeleteCredentialsResponse response = new DeleteCredentialsResponse();

		final String serviceName = request.getExtensionId();
		final String providerId = serviceRegistry
				.getAuthenticationProvider(serviceName);

		if (providerId == null) {
			response.setStatus(StatusCode.ERROR_NO_SUCH_PROVIDER);
		} else {
			if (request.isStore()) {
				// Removes the keychain entry and the in-memory pair for the provider; the token in
				// tokenMap is kept.
				this.keychainService.removeCredentials(providerId);
				transientCredentialsMap.remove(providerId);
			} else {
				this.keychainService.removeCredentials(providerId);
				transientCredentialsMap.remove(providerId);
			}
			response.setStatus(StatusCode.OK);
		}

		return response;
	}

	/**
	 * Without credentials, it answers from a shared token, or retries with credentials from the
	 * keychain or memory, or returns ERROR_UNAUTHORIZED. With credentials, it calls the provider
	 * and remembers the token and the credentials on success.
	 */
	public AuthenticationResponse authenticate(
			final AuthenticationRequest request) {
		AuthenticationResponse result = new AuthenticationResponse();
		
		final String serviceName = request.getExtensionId();
		String providerId = serviceRegistry.getAuthenticationProvider( serviceName );

		if( !request.hasCredentials() ) {
			// A stored token is reused only when the request asks for a shared session.
			AuthenticationToken token = request.isSharedSession() ? tokenMap.get( providerId ) : null;

			if( token == null ) {
				String[] credentials = keychainService.lookupCredentials(providerId);
				
				if( credentials != null ) {
					// Marking the request to store means the provider branch rewrites the keychain
					// entry after success. Without it, that branch would delete the entry it was
					// loaded from.
					request.setStoreCredentials( true );
				} else {
					credentials = this.transientCredentialsMap.get(providerId); 
				} 
				
				if( credentials != null ) {
					// Retry with the remembered credentials
					request.setUserId(credentials[ 0 ]);
					request.setPassword(credentials[ 1 ]);
					// Re-enters authenticate with the userId and password now set on the request.
					return authenticate( request );
				}
				else {
					result.setStatusCode( StatusCode.ERROR_UNAUTHORIZED );
				}
			}
			else {
				// A token is reused here, so the response only reports which credentials are
				// remembered and where. Store is true for the keychain and false otherwise.
				String[] credentials = keychainService.lookupCredentials(providerId);
				if (credentials != null) {
					result.setStore(true);
				} else {
					credentials = this.transientCredentialsMap.get(providerId);
					result.setStore(false);
				}
				result.setStatusCode( StatusCode.OK );
				result.setAuthenticationToken( token );
				if (credentials != null) {
					result.setUserId(credentials[0]);
					result.setPassword(credentials[1]);
				}
			}
		}
		else {
			IAuthenticationProvider providerService = lookupAuthenticationProvider( providerId );
			if( providerService == null ) {
				result.setStatusCode( StatusCode.ERROR_NO_SUCH_PROVIDER );
			}
			else {
				try {
					AuthenticationToken token = providerService.authenticate(request.getUserId(), request.getPassword());
					// Checked only when assertions are enabled; otherwise a null token is stored
					// and returned as is.
					assert( token != null );
					
					result.setStatusCode(StatusCode.OK);
					result.setAuthenticationToken(token);
					// Replaces any earlier token for this provider.
					tokenMap.put(providerId, token);
					
					// Removing first means a login without storeCredentials leaves no keychain
					// entry, while one with it writes a fresh entry.
					keychainService.removeCredentials(providerId);
					if (request.isStoreCredentials()) {
						keychainService.storeCredentials(providerId, request.getUserId(), request.getPassword());
						result.setStore(true);
					}
					transientCredentialsMap.put(providerId, new String[] { request.getUserId(), request.getPassword() } );
					result.setUserId(request.getUserId());
					result.setPassword(request.getPassword());
				} catch (AuthenticationException e) {
					result.setStatusCode(StatusCode.ERROR_UNAUTHORIZED);
					result.setErrorDetails(e.getMessage());
				} catch (IOException e) {
					result.setStatusCode(StatusCode.ERROR);
					result.setErrorDetails(e.getMessage());
				}
			}
		}
		
		return result;
	}

	@Override
	public LogoutResponse logout(final LogoutRequest request) {
		LogoutResponse result = new LogoutResponse();
		
		final String serviceName = request.getExtensionId();
		String providerId = serviceRegistry.getAuthenticationProvider( serviceName );
		
		IAuthenticationProvider providerService = lookupAuthenticationProvider( providerId );
		if( providerService == null ) {
			result.setStatusCode( StatusCode.ERROR_NO_SUCH_PROVIDER );
		}
		else {
			result.setStatusCode( StatusCode.OK );
			
			// The token is removed before the provider is called, so it is gone even if logout
			// throws. It may be null when no token was held.
			AuthenticationToken token = tokenMap.remove( providerId );
			try {
				providerService.logout( token );
			} catch (AuthenticationException e) {
				result.setStatusCode( StatusCode.ERROR_UNAUTHORIZED );
			}
			catch( IOException e ) {
				result.setStatusCode(StatusCode.ERROR);
			}
			
			// In-memory credentials are dropped whatever the provider's outcome; the keychain
			// entry stays.
			this.transientCredentialsMap.remove(providerId);
		}
		
		return result;
	}

	/**
	 * The first bound keychain service is kept. Later binds are ignored until that one is unbound.
	 */
	public void bindKeychainService(final IKeychainService keychainService) {
		if (this.keychainService == null) {
			this.keychainService = keychainService;
		}
	}

	/**
	 * Clears the field only when the service being unbound is the one held.
	 */
	public void unbindKeychainService(final IKeychainService keychainService) {
		if (this.keychainService == keychainService) {
			this.keychainService = null;
		}
	}

	public void bindServiceRegistry(final IServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}

	public void unbindServiceRegistry(final IServiceRegistry serviceRegistry) {
		this.serviceRegistry = null;
	}

	/**
	 * Registers a provider instance directly, replacing any instance under the same id.
	 */
	public void addAuthenticationProvider(final String providerId,
			final IAuthenticationProvider provider) {
		providerMap.put( providerId, provider );
	}
	
	public void removeAuthenticationProvider(final String providerId) {
		providerMap.remove( providerId );
	}

	protected void activate(ComponentContext componentContext) {
		this.context = componentContext;
	}
	
	/**
	 * Drops the provider caches; tokens and remembered credentials survive.
	 */
	protected void deactivate(ComponentContext componentContext) {
		this.context = null;
		
		providerMap.clear();
		providerRefMap.clear();
	}

	/**
	 * References without a providerId property are ignored. When the component is not yet active,
	 * only the reference is kept and the provider is located on first lookup.
	 */
	protected void addAuthenticationProvider( final ServiceReference reference )
	{
		String providerId = (String) reference.getProperty( PROP_PROVIDER_ID );
		if( providerId != null )
		{
			providerRefMap.put( providerId, reference );

			// Eagerly load the provider while the component is active.
			if( context != null ) {
				IAuthenticationProvider provider = (IAuthenticationProvider) context.locateService( PROVIDER_REF, reference );
				addAuthenticationProvider( providerId, provider );
			}
		}
	}
	
	protected void removeAuthenticationProvider( final ServiceReference reference )
	{
		String providerId = (String) reference.getProperty( PROP_PROVIDER_ID );
		if( providerId != null )
		{
			providerRefMap.remove( providerId );
			removeAuthenticationProvider( providerId );
		}
	}

	/**
	 * Checks the instance cache first, then locates the provider from its recorded reference and
	 * caches it. Returns null when the id is unknown. Throws IllegalStateException if a reference
	 * exists but the component is not active.
	 */
	private IAuthenticationProvider lookupAuthenticationProvider( final String providerId )
	{
		IAuthenticationProvider result = providerMap.get( providerId );
		if( result == null )
		{
			ServiceReference providerRef = providerRefMap.get( providerId );
			if( providerRef != null ) {
				if( context == null ) {
					throw new IllegalStateException();
				}
				
				result = (IAuthenticationProvider) context.locateService( PROVIDER_REF, providerRef );
				providerMap.put( providerId, result );
			}
		}
		return result;
	}
}
