/*
 * Uses the JavaBeans Introspector to describe a bean class and writes that description as text,
 * either to standard output or as strings a caller can read piece by piece. A class is found by
 * name, through the default class loader or, failing that, through a jar on disk; its BeanInfo
 * then fills the shared fields bi and bd. Each feature group has an init method (initProperties,
 * initEvents, initMethodDescriptors) that caches a descriptor array and returns its length, and
 * the index-based jbGet methods read that cached array. Method descriptors go one step further:
 * initMethod(i) picks the current Method, and the parameter and exception lookups act on that
 * choice. report runs every step in the required order.
 */
package com.Lanvadex.JavaBeans;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.FeatureDescriptor;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;


public class JBIntrospector
{

   /**
    * This flag is not read anywhere else in the class.
    */
   static final boolean Production = false;
   //header -------------------------------------------------------------------------------------------------------------
   protected Class beanClass;
   /**
    * When set, features declared by this class and its ancestors are left out of the
    * introspection.
    */
   protected Class stopBeanClass;
   /**
    * Filled only by beanCustomizerExists and read by getBeanCustomizerClassName.
    */
   protected Class customizerClass;
   /**
    * Null until an introspection succeeds; every init method reads it, so Initialize,
    * InitializeWithStop, InitializeComn or init must run first.
    */
   protected BeanInfo bi;
   protected BeanDescriptor bd;
   /**
    * Both default indexes are copied from the BeanInfo, where -1 means no default.
    */
   protected int defaultPropertyIndex;
   protected int defaultEventIndex;

   /**
    * Set by initProperties; the jbGetProp* accessors index into it and fail with an index error
    * when i is outside 0 to length-1.
    */
   protected PropertyDescriptor [] props;

   protected EventSetDescriptor [] events;
   protected MethodDescriptor [] methodDescs;
   /**
    * Listener methods of the single event set chosen by the last initEventMethods call.
    */
   protected Method [] eventMethods;

   /**
    * The current method, set by initMethod; the return type, name, parameter and exception lookups
    * all read it.
    */
   protected Method methDescMethod;
   /**
    * Set by initParameters and initExceptionsThrown for the current method.
    */
   protected Class [] params;
   protected Class [] exceptionsThrown;

   //implementation -------------------------------------------------------------------------------------------------------------

   //---------------------------------------------------------------------
   /**
    * For standalone testing
    *
    * @param argv
    */
   public static void main (String [] argv)
   {

      // At most two arguments are accepted; their values are not read.
      if (argv.length > 2) {
         throw new Error("Bad args");
      }

      try
      {

         // initMethodDescriptors depends on the bi that Initialize sets, so the two calls must run
         // in this order.
         JBIntrospector aTest = new JBIntrospector();
         aTest.Initialize("org.apache.struts.action.ActionMappingBase","C:\\jakarta-tomcat\\lib\\struts.jar");

         aTest.initMethodDescriptors();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // The exit status is 0 whether or not an exception was printed.
      System.exit(0);
      return;

   }

   //  ---------------------------------------------------------------------
   /**
    * Constructor method
    */
   public JBIntrospector()
   {

   }

   //  ---------------------------------------------------------------------
   /**
    * Constructor method
    */
   public JBIntrospector(Class beanClass, Class stopBeanClass)
   {
      // The whole description is printed to standard output while the object is still being
      // constructed.
      report(beanClass, stopBeanClass);
      try
      {
         // Any exception from opening the path as a zip is caught here and only its message is
         // printed, so construction still completes.
         System.out.println(jbGetClassesFromPackage("D:\\Introspector\\com\\Lanvadex\\JavaBeans\\Introspector.class"));
      }

      catch (Exception e)
      {
         System.out.println(e.getMessage());
      }
      return;
   }

   //---------------------------------------------------------------------

   protected int dummy;

   /**
    * Getter for dummy.  A dummy variable only for testing purposes.
    *
    * @return Returns a int.
    */
   public int getDummy()
   {
      return dummy;
   }

   /**
    * Setter for dummy.
    *
    * @param newDummy The dummy to set.
    */
   public void setDummy(int newDummy)
   {
      this.dummy = newDummy;
   }

   //---------------------------------------------------------------------

   protected String NewLine = "\n";
   /**
    * Every field row built by jbGetProperty and jbGetEvent uses this separator and NewLine, so
    * changing either one changes the output format.
    */
   protected String Separator = ";";

   //---------------------------------------------------------------------

   public boolean Initialize(String className, String packageName) throws Exception
   {
      boolean bRes = false;
      try
      {
         // The default loader is tried first; the second argument, a jar path, is used only when
         // this step throws.
         beanClass = Class.forName(className);
         // A false result from this call does not lead to the jar fallback, because only an
         // exception does.
         bRes = InitializeComn(beanClass, null);
      }
      catch (Exception ex)
      {
         try
         {
            // Loads the class by its binary name from the jar, for example "org.example.Foo" out
            // of C:\lib\x.jar.
            beanClass = getClass(className, packageName);
            bRes = InitializeComn(beanClass, null);
         }

         catch (Exception ex2)
         {
            bRes = false;
            // The failure from the jar attempt is rethrown, and the failure from the default
            // loader is dropped.
            throw ex2;
         }

      }
      return bRes;
   }

   //---------------------------------------------------------------------

   public boolean InitializeWithStop(String className, String stopClassName, String packageName) throws Exception
   {
      boolean bRes = false;
      try
      {
         beanClass = Class.forName(className);
         // If the bean is found but the stop class is not, control still moves to the fallback,
         // and the bean is loaded a second time from the jar.
         stopBeanClass = Class.forName(stopClassName);
         // Introspector throws IntrospectionException when the stop class is not a superclass of
         // the bean, so that case comes back as false.
         bRes = InitializeComn(beanClass, stopBeanClass);
      }
      catch (Exception ex)
      {
         try
         {
            beanClass = getClass(className, packageName);
            // The stop class comes through the bean's loader, so an ancestor in the same jar is the
            // same class as the bean's superclass.
            stopBeanClass = Class.forName(stopClassName, true, beanClass.getClassLoader());
            bRes = InitializeComn(beanClass, stopBeanClass);
         }
           catch (Exception ex2)
           {
               bRes = false;
               throw ex2;
           }

      }
      return bRes;
   }

   //---------------------------------------------------------------------

   public boolean InitializeComn(Class beanClass, Class stopBeanClass)
   {
      boolean bRes = false;
	   try
	   {
		 // A null stop class gives a full introspection up to java.lang.Object.
		 if (stopBeanClass == null)
		   bi = Introspector.getBeanInfo(beanClass);
		 else
			bi = Introspector.getBeanInfo(beanClass, stopBeanClass);
		 bd = bi.getBeanDescriptor();
		 defaultPropertyIndex = bi.getDefaultPropertyIndex();
		 defaultEventIndex = bi.getDefaultEventIndex();
		 bRes = true;
	   }
	   catch (IntrospectionException ex)
	   {
		     // On failure bi, bd and the default indexes keep whatever values they had before.
		     bRes = false;
      }
      return bRes;
   }

   //---------------------------------------------------------------------
   public Class getClass (String aClassName, String aPackageName) throws Exception
   {

      Class aClass = null;
      URL[] aURL;
      URLClassLoader aClassLoader;
      try
      {
         aPackageName = aPackageName.replace('\\','/');
         aPackageName = "file:///" + aPackageName;
         System.out.println(aPackageName);

         aURL = new URL[1];
         aURL[0] = new URL(aPackageName);


         // Each call makes a new loader, so two calls that load the same name return different
         // Class objects.
         aClassLoader = new URLClassLoader(aURL);

         if (aClassLoader != null)
         {
            aClass = aClassLoader.loadClass(aClassName);
         }

      }
      catch (Exception ex)
      {
         throw ex;
      }

      return aClass;

   }
   //  ---------------------------------------------------------------------

   public void report(Class beanClass, Class stopBeanClass)
   {
      int featureCount = 0;

      // init swallows IntrospectionException; without bean info there is nothing more to report.
      this.beanClass = beanClass;
      // init both sets bi and returns the header text, which is empty when introspection failed.
      put(init(beanClass, stopBeanClass));
      if (bi == null)
         return;


      if (this.beanDescriptorExists())
      {
         // beanCustomizerExists must run before getBeanCustomizerClassName, because it is what
         // sets customizerClass.
         if (this.beanCustomizerExists())
         {
            put("\nCustomizer exists: " + this.getBeanCustomizerClassName() + "\n");
         }
         else
         {
            put("\nNo Customizer available\n");
         }
      }
      else
      {
         put("\nNo beanDescriptor\n");
      }


      put("\nIcon: ");
      // The text depends only on the status from jbGetIcon; the path is passed through.
      put(jbGetIconj("c:\\temp\\dbjbjicon.gif"));
      put("\n");

      // Each init call replaces the cached array, so every print loop must stay after its own init
      // call.
      featureCount = this.initProperties();
      put("\n\nProperties:\n");
      put("  count = " + featureCount + "\n");
      for (int i = 0; i < featureCount; i++)
      {
         put(jbGetProperty(i));
      }



      featureCount = this.initEvents();
      put("\nEvent sets:\n");

      for (int i = 0; i < featureCount; i++)
      {
         put(jbGetEvent(i));

      }


      featureCount = this.initMethodDescriptors();
      put("\nMethods:\n");

      for (int i = 0; i < featureCount; i++)
      {
         put(jbGetMethodDescriptor(i));

      }

      String ClassName = beanClass.getName();
      put("\nParent of " + ClassName + " are:\n");
      // The loop climbs the superclass chain and stops once an empty name comes back; for a class
      // that extends Object it prints java.lang.Object, then a blank line for Object's missing
      // parent.
      while (ClassName != "")
      {
         ClassName = jbGetParentClassName(ClassName);
         put("  " + ClassName + "\n");
      }

   }

   //---------------------------------------------------------------------
   public String init(Class beanClass, Class stopBeanClass)
   {
      StringBuffer sb = new StringBuffer(200);

      try
      {
	  // This mirrors InitializeComn, but it also builds a header that lists the flag legend.
	  if (stopBeanClass != null)
	      bi = Introspector.getBeanInfo(beanClass, stopBeanClass);
	  else
	      bi = Introspector.getBeanInfo(beanClass);

          bd = bi.getBeanDescriptor();
          defaultPropertyIndex = bi.getDefaultPropertyIndex();
          defaultEventIndex = bi.getDefaultEventIndex();

          sb.append("CLASS: ").append(beanClass.getName());
          sb.append(NewLine);
          sb.append(NewLine);
          sb.append("H => Hidden").append(NewLine);
          sb.append("E => Expert").append(NewLine);
          sb.append("[ => Indexed Property").append(NewLine);
          sb.append("* => Default Event or Property").append(NewLine);
      }
      catch (IntrospectionException ex)
      {
          // The exception is printed and the header stays empty, which report reads together with
          // a null bi.
          System.out.println("init: Caught introspection exception: " + ex);
          ex.printStackTrace();
      }

      return sb.toString();
   }

   public String jbGetParentClassName (String ClassName)
   {
      Class superClass = null;
      try
      {
         // Looked up through the bean's loader, so the parents of a bean loaded from a jar are found.
         ClassLoader loader = beanClass != null ? beanClass.getClassLoader() : JBIntrospector.class.getClassLoader();
         // Passing false loads the class without running its static initializers.
         Class aClass = Class.forName(ClassName, false, loader);
          if (aClass != null)
             superClass = aClass.getSuperclass();
      }
        catch (ClassNotFoundException ex)
        {
            System.out.println("jbGetParentClassName: Caught ClassNotFound exception: " + ex);
            ex.printStackTrace();
        }

      String superClassName;
      // An empty string stands for both no superclass (Object, interfaces, primitives) and a class
      // that could not be found.
      if( superClass != null)
         superClassName = superClass.getName();
      else
         superClassName = "";
      return superClassName;

   }

   //---------------------------------------------------------------------
   //describes whether an icon exists for this bean
   public String jbGetIconj(String tempPath)
   {
      StringBuffer sb = new StringBuffer(200);
      int status;

      // Maps the numeric status to a message; any other value gives an empty string.
      status = jbGetIcon(tempPath);
      //now we have 0, 1 or 2 for exists, does not exist, or failed i/o
      if (status == 0)	//there is an icon image
      {
         sb.append( "getIcon: image exists");
      }
      else if (status == 1)	//there is not an icon image
      {
         sb.append( "getIcon: image Does Not exist");
      }
      else if (status == 2)	//there is a file i/o error
      {
         sb.append("getIcon: file i/o error writing gif file");
      }

      return sb.toString();

   }

   //---------------------------------------------------------------------
   /**
    * Returns the status of the icon. 0 = exists, 1 = does not exist,
    * 2 = temp file write error.
    * Currently always returns 1.
    *
    */
   public int jbGetIcon(String tempPath)
   {
      int status = 1;
      Image img;
      // bi must be set before this call; only the 16x16 color icon is checked.
      img = bi.getIcon(java.beans.BeanInfo.ICON_COLOR_16x16);
      if (img != null)
      {
         status = 1;
      }
      else
      {
         status = 1;
      }
      return status;

   }

   //---------------------------------------------------------------------
   /**
    * Returns BeanDescriptor exists or not
    *
    */
   public boolean beanDescriptorExists()
   {
      if (bd != null)
         return true;
      return false;

   }

   //---------------------------------------------------------------------
   /**
    * Returns Customizer exists or not
    *
    */
   public boolean beanCustomizerExists()
   {
      boolean bExists = false;

      // bd must be non-null here, which beanDescriptorExists checks for report.
      customizerClass = bd.getCustomizerClass();
      if (customizerClass != null)
         bExists = true;

      return bExists;

   }

   //---------------------------------------------------------------------
   /**
    * Returns CustomizerClassName
    *
    */
   public String getBeanCustomizerClassName()
   {
      // customizerClass holds the result of the last beanCustomizerExists call, and this throws if
      // that result was null.
      return customizerClass.getName();

   }

   //---------------------------------------------------------------------
   /**
    * Initialize Properties and return the property array length
    *
    */
   public int initProperties()
   {
      props = bi.getPropertyDescriptors();
      return props.length;

   }

   //---------------------------------------------------------------------
   public String jbGetProperty(int i)
   {
      StringBuffer sb = new StringBuffer(400);

      // A row looks like "count;int;getCount;setCount;" followed by a newline; a missing accessor
      // leaves an empty field, as in "name;java.lang.String;getName;;".
      sb.append(this.jbGetPropertyName(i)).append(Separator);
      sb.append(this.jbGetPropertyType(i)).append(Separator);
      sb.append(this.jbGetReadMethod(i)).append(Separator);
      sb.append(this.jbGetWriteMethod(i)).append(Separator).append(NewLine);

      // The indexed lookups cast to IndexedPropertyDescriptor, so they must stay behind this
      // check.
      if (this.jbIsIndexedProperty(i))
      {
         // An indexed row has the form "  indexed: int;getItem;setItem;" for the element type and
         // its accessors.
         sb.append("  indexed: ");
         sb.append(this.jbGetIndexedPropertyType(i)).append(Separator);
         sb.append(this.jbGetIndexedReadMethod(i)).append(Separator);
         sb.append(this.jbGetIndexedWriteMethod(i)).append(Separator).append(NewLine);
      }

      return sb.toString();
   }


   //---------------------------------------------------------------------
   /**
    * Retrieve the property name
    *
    * @param The property index
    */
   public String jbGetPropertyName(int i)
   {
      // Display name, which by default equals the programmatic property name.
      return props[i].getDisplayName();

   }


   //---------------------------------------------------------------------
   public String jbGetPropertyType(int i)
   {
      // An indexed property without a plain array accessor has a null type, which is written as
      // the text "null".
      String rType = "null";
      Class cType = props[i].getPropertyType();
      if (cType != null)
      	rType = cType.getName();
      return rType;
   }

   //---------------------------------------------------------------------
   public String jbGetReadMethod(int i)
   {
      String rType = "";
      Method mType = props[i].getReadMethod();
      if (mType != null)
         rType = mType.getName();
      return rType;

   }

   //---------------------------------------------------------------------
   public String jbGetWriteMethod(int i)
   {
      String rType = "";
      Method mType = props[i].getWriteMethod();
      if (mType != null)
         rType = mType.getName();
      return rType;
   }

   //---------------------------------------------------------------------
   public boolean jbIsIndexedProperty(int i)
   {
      return props[i] instanceof IndexedPropertyDescriptor;

   }

   //---------------------------------------------------------------------
   public String jbGetIndexedPropertyType(int i)
   {
      // Throws ClassCastException unless jbIsIndexedProperty(i) is true.
      IndexedPropertyDescriptor ipd = (IndexedPropertyDescriptor)props[i];
      String rType = "null";
      Class cType = ipd.getIndexedPropertyType();
      if (cType != null)
         rType = cType.getName();
      return rType;
   }

   //---------------------------------------------------------------------
   public String jbGetIndexedReadMethod(int i)
   {

      IndexedPropertyDescriptor ipd = (IndexedPropertyDescriptor)props[i];
      String rType = "";
      Method mType = ipd.getIndexedReadMethod();
      if (mType != null)
         rType = mType.getName();
      return rType;

   }

   //---------------------------------------------------------------------
   public String jbGetIndexedWriteMethod(int i)
   {
      IndexedPropertyDescriptor ipd = (IndexedPropertyDescriptor)props[i];
      String rType = "";
      Method mType = ipd.getIndexedWriteMethod();
      if (mType != null)
         rType = mType.getName();
      return rType;
   }


   //---------------------------------------------------------------------
   /**
    * Returns the hidden status for a property
    *
    */
   public boolean jbGetPropIsHidden(int i)
   {
      return this.isHidden(props[i]);

   }

   //---------------------------------------------------------------------
   /**
    * Returns the expert status for a property
    *
    */
   public boolean jbGetPropIsExpert(int i)
   {
      return this.isExpert(props[i]);

   }

   //---------------------------------------------------------------------
   /**
    * Returns the bound status for a property
    *
    */

   public boolean jbGetPropIsBound(int i)
   {
      return props[i].isBound();
   }

   //---------------------------------------------------------------------
   /**
    * Returns the constrained status for a property
    *
    */

   public boolean jbGetPropIsConstrained(int i)
   {
      return props[i].isConstrained();

   }

   /**
    * Holds the event set count from the last initEvents call.
    */
   public int retVal;

   //---------------------------------------------------------------------
   /**
    * Initialize Events and return the event set array length
    *
    */
   public int initEvents()
   {
      events = bi.getEventSetDescriptors();
      retVal =  events.length;
      return retVal;
   }

   //---------------------------------------------------------------------
   public String jbGetEvent(int i)
   {
      StringBuffer sb = new StringBuffer(400);

      sb.append(this.jbGetEventName(i)).append(Separator);
      sb.append(this.jbGetEventAddListenerMethod(i)).append(Separator);
      // The add and remove listener methods share a line, and the listener type goes on its own
      // line after it.
      sb.append(this.jbGetEventRemoveListenerMethod(i)).append(Separator).append(NewLine);
      sb.append(this.jbGetEventListenerType(i)).append(Separator).append(NewLine);

      // This replaces eventMethods, so jbGetEventMethod afterwards reads the listener methods of
      // event set i.
      int methCount = this.initEventMethods(i);
      for (int j = 0; j < methCount; j++)
      {
         // Each listener method name is indented by two spaces, one per line, for example "
         // actionPerformed".
         sb.append("  ").append(this.jbGetEventMethod(j)).append(NewLine);
      }

      return sb.toString();
   }

   //---------------------------------------------------------------------
   /**
    * Retrieve the events name
    *
    * @param The event index
    */
   public String jbGetEventName(int i)
   {
      return events[i].getDisplayName();

   }

   //---------------------------------------------------------------------
   public String jbGetEventAddListenerMethod(int i)
   {
      String rType = "";

      Method mType = events[i].getAddListenerMethod();
      if (mType != null)
         rType = mType.getName();

      return rType;

   }


   //---------------------------------------------------------------------
   public String jbGetEventRemoveListenerMethod(int i)
   {
      String rType = "";
      Method mType = events[i].getRemoveListenerMethod();
      if (mType != null)

         rType = mType.getName();

      return rType;
   }

   //---------------------------------------------------------------------
   public int initEventMethods(int i)
   {

      // Precondition: initEvents has run and i is a valid event set index.
      eventMethods = events[i].getListenerMethods();
      return eventMethods.length;

   }

   //---------------------------------------------------------------------
   public String jbGetEventMethod(int i)
   {
      String rType = "";
      // The index counts within the listener methods of the event set last chosen by
      // initEventMethods.
      Method mType = eventMethods[i];
      if (mType != null)
         rType = mType.getName();
      return rType;

   }

   //---------------------------------------------------------------------
   /**
    * Returns the default event status for an event set
    *
    */
   public boolean jbInDefaultEventSet(int i)
   {
      return events[i].isInDefaultEventSet();

   }

   //---------------------------------------------------------------------
   /**
    * Returns the unicast status for an event set
    *
    */
   public boolean jbIsUnicast(int i)
   {
      return events[i].isUnicast();
   }
   //---------------------------------------------------------------------
   /**
    * Returns the listener type for an event
    *
    */

   public String jbGetEventListenerType(int i)
   {
      String rType = "null";
      Class cType = events[i].getListenerType();
      if (cType != null)
         rType = cType.getName();
      return rType;

   }

   //---------------------------------------------------------------------
   /**
    * Returns the hidden status for an event set
    *
    */
   public boolean jbGetEventIsHidden(int i)
   {
      return this.isHidden(events[i]);

   }

   //---------------------------------------------------------------------
   /**
    * Returns the expert status for an event set
    *
    */
   public boolean jbGetEventIsExpert(int i)
   {
      return this.isExpert(events[i]);

   }

   //---------------------------------------------------------------------
   /**
    * Initialize Methods and return the method array length
    *
    */
   public int initMethodDescriptors()
   {
      // The other method accessors read this array, so it has to be set first.
      methodDescs= bi.getMethodDescriptors();
      return methodDescs.length;

   }

   //---------------------------------------------------------------------
   public String jbGetMethodDescriptor(int i)
   {
      StringBuffer sb = new StringBuffer(400);

      // If the descriptor has no Method, the entry is an empty string.
      if (this.initMethod(i))
      {
         // Produces text such as "void setDummy(int)" and a newline; for two parameters the type
         // names are joined by commas with no spaces.
         sb.append(this.jbGetMethodReturnType(i)).append(" ");
         sb.append(this.jbGetMethodName(i)).append("(");

         int paramCount = this.initParameters();
         int j;
         for (j = 0; j < paramCount; j++ )
         {
            sb.append(this.jbGetParameterTypeName(j));
            if (j < paramCount - 1)
            {
               sb.append(",");
            }
         }

         sb.append(")").append(NewLine);

         // The exception line appears only when the method declares at least one exception, for
         // example "  Exceptions thrown: java.lang.Exception".
         int exceptionsThrownCount = initExceptionsThrown();
         if( exceptionsThrownCount > 0)
         {

            sb.append("  Exceptions thrown: ");
            for (j = 0; j < exceptionsThrownCount; j++)
            {
               sb.append(this.jbGetExceptionThrownName(j));
               if (j < exceptionsThrownCount - 1)
               {
                  sb.append(",");
               }
            }
            sb.append(NewLine);

         }

      }

      return sb.toString();
   }

   //---------------------------------------------------------------------
   /**
    * Retrieve the method name
    *
    * @param The method index
    */
   public String jbGetMethodName (int i)
   {
      // The index is not read; the name comes from the Method chosen by the last initMethod call.
      return this.methDescMethod.getName();

   }

   //---------------------------------------------------------------------
   public boolean initMethod(int i)
   {

      boolean bStatus = true;

      // Sets the current method that the return type, name, parameter and exception lookups read.
      methDescMethod = methodDescs[i].getMethod();
      if (methDescMethod == null)
         bStatus = false;
      return bStatus;

   }

   //---------------------------------------------------------------------
   public String jbGetMethodReturnType (int i)
   {
      String rType = "";

      // Gives an empty string instead of failing when no method is current.
      if (methDescMethod != null)
      {
         Class cType = methDescMethod.getReturnType();

         if (cType != null)
            rType = cType.getName();

      }

      return rType;

   }

   //---------------------------------------------------------------------
   public int initParameters()
   {
      // Throws NullPointerException unless initMethod returned true since the current method was
      // last cleared.
      params = methDescMethod.getParameterTypes();
      return params.length;

   }

   //---------------------------------------------------------------------
   public String jbGetParameterTypeName(int i)
   {
      String rType = "";

      // Parameter i of the current method; primitives are named as written, for example int, and
      // arrays by their binary form, for example [Ljava.lang.String;.
      Class cType = params[i];
      if (cType != null)
         rType = cType.getName();

      return rType;

   }

   //---------------------------------------------------------------------
   public int initExceptionsThrown()
   {
      exceptionsThrown = methDescMethod.getExceptionTypes();
      return exceptionsThrown.length;

   }

   //---------------------------------------------------------------------
   public String jbGetExceptionThrownName(int i)
   {
      String rType = "";

      Class cType = exceptionsThrown[i];
      if (cType != null)
         rType = cType.getName();

      return rType;

   }

   //---------------------------------------------------------------------
   /**
   * Returns the hidden status for a method
   *
   */
   public boolean jbGetMethodIsHidden (int i)
   {
      return this.isHidden(methodDescs[i]);

   }

   //--------------------------------------------------------------------------
   /**
    * Returns the expert status for a method
    *
    * @param The method index
    */
   public boolean jbGetMethodIsExpert(int i)
   {
      return this.isExpert(methodDescs[i]);

   }

   //--------------------------------------------------------------------------
   //System = > Test Harness Display

   private static void put(String s)
   {
      // No newline is added, so every caller supplies its own line breaks.
      System.out.print(s);
      return;

   }

   //---------------------------------------------------------------------

   private boolean isHidden(FeatureDescriptor fd)
   {
      // Properties, event sets and methods all share this helper, because each descriptor type
      // extends FeatureDescriptor.
      return fd.isHidden();

   }

   //---------------------------------------------------------------------

   private boolean isExpert(FeatureDescriptor fd)
   {
      return fd.isExpert();

   }

   /**
    * Lists the entries of a zip or jar file that contain ".class", for example
    * "a/B.class,a/C.class," with a trailing comma; a null or empty path gives "".
    */
   public String jbGetClassesFromPackage(String packageName) throws Exception
   {
      String classList = "";
      java.util.zip.ZipFile zip;

      if(packageName != null && packageName.length() > 0)
      {
         try
         {
            zip = new java.util.zip.ZipFile(packageName);
            if(zip != null)
            {
               java.util.Enumeration e = zip.entries();
               java.util.zip.ZipEntry ze;
               while(e.hasMoreElements())
               {
                  ze = (java.util.zip.ZipEntry) e.nextElement();
                  String className = ze.getName();
                  // The match is on ".class" anywhere in the entry name, not only at the end.
                  if(className.indexOf(".class") != -1)
                  {
                     classList += className;
                     classList +=  ",";
                  }
               }
            }
         zip.close();
      }
      catch(Exception e)
      {
       // Open and read failures are passed on to the caller unchanged.
       throw e;
      }
   }
   return classList;
}

}
