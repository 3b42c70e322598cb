/*
 * Sets up process-wide logging and the application working directory once, when the class is first
 * initialised. The static block replaces every root-logger handler with one console handler,
 * points the file base directory at a folder under the user's home, stores that folder with a
 * trailing slash in strAppBasePath, and copies bundled resources into it. Calling the empty
 * globalInit, or reading strAppBasePath, is enough to trigger that setup.
 */
package dfki.km.tweekreco.ner;

import de.dfki.inquisition.file.FileUtils;
import de.dfki.inquisition.logging.InquisitionLoggingFormatter;
import de.dfki.inquisition.resources.ResourceUtilz;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalConstants
{
   protected static boolean bGlobalInitDone = false;
   public static String strAppBasePath;
   public static String strLoggingConfigPath;

   public static void globalInit()
   {
   }

   static
   {
      try
      {
         if(!bGlobalInitDone)
         {
            // The flag is set before the work starts, so even a failed run below is not repeated.
            bGlobalInitDone = true;
            
            // remove default handlers
            for (Handler handler : Logger.getLogger("").getHandlers())
               Logger.getLogger("").removeHandler(handler);

            Handler handler = new ConsoleHandler();
            handler.setFormatter(new InquisitionLoggingFormatter());
            Logger.getLogger("").addHandler(handler);

            FileUtils.setBaseDirectory(FileUtils.getUserHomeDirectory() + "/.tweekreco/tweekreco-ner/");
            
            strAppBasePath = FileUtils.addBaseDir(".") + '/';
            Logger.getLogger(GlobalConstants.class.getName()).info("Application working directory: '" + strAppBasePath + "' Writable: " + new File(strAppBasePath).canWrite());
            
            ResourceUtilz.copyResources2Disk("/tweekRecoWorkingDirContent", strAppBasePath, false);
         }
      }
      catch(Exception e)
      {
         // Any exception is logged and swallowed, so class initialisation still completes; fields
         // not yet assigned keep their defaults.
         Logger.getLogger(GlobalConstants.class.getName()).log(Level.SEVERE, "Error", e);
      }
   }

}
