package com.adobe.csi.auth.keystore;

import com.adobe.csi.auth.IKeychainService;

public final class SystemKeychainService implements IKeychainService {
   private static final String PREFIX = "AdobeCSI-";
   
   /**
    * Loads the native keychain support library.
    */
   public SystemKeychainService() {
      // Runs on every construction.
      System.loadLibrary("KeychainSupport");
   }
   
   /**
    * {@inheritDoc}
    */
   public void storeCredentials(String identifier, String username, String password){
      // Every public entry point applies the same prefix, so items stored here can only be found
      // again through this class.
      identifier = this.decorateIdentifier(identifier);
      
      this.store(identifier, username, password);
   }
   
   /**
    * {@inheritDoc}
    */
   public String[] lookupCredentials(String identifier) {
      identifier = this.decorateIdentifier(identifier);
      
      String[] result = new String[2];
      int err = this.lookup(identifier, result);
      
      // A non-zero native status discards the array, so callers get null for any failure, not a
      // partly filled pair; on success the array was sized for two entries.
      return err == 0 ? result : null;
   }
   
   /**
    * {@inheritDoc}
    */
   public boolean removeCredentials(String identifier) {
      identifier = this.decorateIdentifier(identifier);
      
      // Only a native status of 0 counts as removed; any other code becomes false.
      return this.remove(identifier) == 0;
   }
   
   /**
    * Prefix all identifier supplied to the keychain service.
    */
   private String decorateIdentifier(String identifier) {
      return PREFIX + identifier;
   }
   
   /**
    * Store credentials in the system vault.
    * 
    * @return 0 on success
    */
   private native int store(String identifier, String username, String password);
   
   /**
    * Retrieve credentials from the system vault
    * 
    * @return 0 on success
    */
   private native int lookup(String identifier, String[] result);
   
   /**
    * Remove credentials from the system vault
    * 
    * @return 0 on success
    */
   private native int remove(String identifier);
}
