package com.adobe.csi.preference;

/**
 * Provide client access to store and to retrieve preferences.
 * 
 *
 */
public interface IPreferenceService {

	/**
	 * The scope of Preferences has to be set to one of the Implementation 
	 * defined constants:
	 * <ul>
	 * <li>PREF_ONLINE_SYSTEM - system specific preferences</li>
	 * <li>PREF_ONLINE_USER   - user specific preferences</li>
	 * </ul>
	 */

	/** Store/Retrieve preferences independent from the adobe online user */
	public final static String PREF_ONLINE_SYSTEM = "AdobeOnlineDefault";
	/** Store/Retrieve preferences with regards to the adobe online user */
	public final static String PREF_ONLINE_USER   = "AdobeOnlineUser";
	
	/**
	 * Store an application preference.
	 * 
	 * @param scope must be PREF_ONLINE_SYSTEM or PREF_ONLINE_USER
	 * @param key
	 * @param value
	 * @param type
	 * 
	 * @throws PreferenceServiceException
	 */
	public void storePreference(String scope, String key, String value, PreferenceType type) throws PreferenceServiceException;
	/**
	 * Store an application default preference.
	 * 
	 * @param scope must be PREF_ONLINE_SYSTEM or PREF_ONLINE_USER
	 * @param key
	 * @param value
	 * @param type
	 * 
	 * @throws PreferenceServiceException
	 */
	public void storeDefaultPreference(String scope, String key, String value, PreferenceType type) throws PreferenceServiceException;
	/**
	 * Retrieve the value of a preference.
	 * 
	 * @param scope must be PREF_ONLINE_SYSTEM or PREF_ONLINE_USER
	 * @param key 
	 * 
	 * @return Value corresponding to the given key. 
	 * If no preference value is stored with the same key, a null is returned; 
	 * if no value for the given key is found, a null value is returned.
	 * 
	 * @throws PreferenceServiceException
	 */
	public String retrievePreference(String scope, String key) throws PreferenceServiceException;
	/**
	 * Retrieve the type of the preference. 
	 * 
	 * @param scope must be PREF_ONLINE_SYSTEM or PREF_ONLINE_USER
	 * @param key
	 * 
	 * @return  Type corresponding to the given key. 
	 * If no preference type is stored with the same key,
	 * a null is returned; if no type for the given key is found, a null value is returned.
	 * 
	 * @throws PreferenceServiceException
	 */
	public String retrievePreferenceType(String scope, String key) throws PreferenceServiceException;
	/**
	 * Delete a preference
	 * 
	 * @param scope must be PREF_ONLINE_SYSTEM or PREF_ONLINE_USER
	 * @param key
	 * 
	 * @return true - when the preference was successfully removed by parameter key <BR/>
	 * false - when no preference could be deleted with the given key. 
	 * <p>
	 * Note: If we try to delete a no longer existing preference. 
	 * This will still result in a return value of true.
	 * 
	 * @throws PreferenceServiceException
	 */
	public boolean deletePreference(String scope, String key) throws PreferenceServiceException;

}
