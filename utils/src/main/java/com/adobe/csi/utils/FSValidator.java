package com.adobe.csi.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for file types.
 *
 */
public final class FSValidator {

	/**
    * Files that start with this character are considered hidden.
    */
   private static final Pattern localOnlyPatterns = Pattern
         .compile("^(\\.|~).*$");
   
   /**
    * The whole name must be free of / \ : * ? " < > |; an empty name matches too and counts as
    * valid.
    */
   private static final Pattern FORBIDDEN_FILENAME_CHARS = Pattern.compile("([^/\\\\:*?\"<>|]*)");

   /**
    * Files that are files considered to be local only
    */
   private static Set<String> localOnlyNames;
   static {
      // The entries are lowercase because isLocalOnly lowercases the name before the lookup.
      localOnlyNames = new HashSet<String>();
      localOnlyNames.add(".ds_store"); //$NON-NLS-1$
      localOnlyNames.add(".vcbridgesort"); //$NON-NLS-1$
      localOnlyNames.add("thumbs.db"); //$NON-NLS-1$
      localOnlyNames.add("desktop.ini"); //$NON-NLS-1$
   }
      
   /**
    * Checks whether the file is a local only file that should not be processed.
    * 
    * @param filename the file name
    * @return true if local only otherwise false;
    */
   public static boolean isLocalOnly(String filename) {
	   // A null name counts as not local-only, unlike validateFileName, where null is invalid.
	   if (filename == null) {
		   return false;
	   }
	   
	  // create us a temp var for lowercase 
      String tmpfilename = filename.toLowerCase();
      
      // resource fork files and known system files
   	  if (tmpfilename.startsWith("._") || localOnlyNames.contains(tmpfilename)) {	  		   
   		  // A "._" prefix or a listed system file name marks the file as local-only in any case.
   		  return true;
   	  }
   	  
   	  // InDesign lock pattern
   	  if (tmpfilename.startsWith("~") && tmpfilename.endsWith(".idlk")) { //$NON-NLS-1$ //$NON-NLS-2$
   		  // Both a "~" prefix and an ".idlk" suffix are needed; a name with just one of them is
   		  // not caught here.
   		  return true;
   	  }
   	  
   	  return false;
   }

   /**
    * Validates that the filename characters are valid.
    * 
    * @param filename the file name
    * 
    * @return true if the file name is valid otherwise false. 
    */
   public static boolean validateFileName(String filename) {
      if (filename == null) {
         return false;
      } 
      
      // validate against invalid characters
      Matcher m = FORBIDDEN_FILENAME_CHARS.matcher(filename);
      if (m.matches()) {
         return true;
      } 
      
   	  return false;
   }      
}
