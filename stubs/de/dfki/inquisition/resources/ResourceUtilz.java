// Stand-in for the maker's resource utility class of the same name, which is not to be had: copies
// a folder from the class path to disk.
package de.dfki.inquisition.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceUtilz
{
   /**
    * Copies the files below the class path folder strClasspathFolder (e.g. "/myFolder") into
    * strTargetDir, keeping their relative paths. Existing files are only replaced with bOverwrite.
    * The target directory exists afterwards, also when the class path has no such folder.
    */
   public static void copyResources2Disk(String strClasspathFolder, String strTargetDir, boolean bOverwrite) throws IOException, URISyntaxException
   {
      File fTargetDir = new File(strTargetDir);
      fTargetDir.mkdirs();

      URL folderUrl = ResourceUtilz.class.getResource(strClasspathFolder);
      if (folderUrl == null)
         return;

      if ("jar".equals(folderUrl.getProtocol()))
      {
         JarURLConnection connection = (JarURLConnection) folderUrl.openConnection();
         String strPrefix = connection.getEntryName() + "/";
         JarFile jarFile = connection.getJarFile();
         Enumeration<JarEntry> entries = jarFile.entries();
         while (entries.hasMoreElements())
         {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory() || !entry.getName().startsWith(strPrefix))
               continue;
            InputStream in = jarFile.getInputStream(entry);
            copy(in, new File(fTargetDir, entry.getName().substring(strPrefix.length())), bOverwrite);
            in.close();
         }
      }
      else
         copyDir(new File(folderUrl.toURI()), fTargetDir, bOverwrite);
   }

   protected static void copyDir(File fSourceDir, File fTargetDir, boolean bOverwrite) throws IOException
   {
      for (File fSource : fSourceDir.listFiles())
      {
         if (fSource.isDirectory())
            copyDir(fSource, new File(fTargetDir, fSource.getName()), bOverwrite);
         else
         {
            InputStream in = Files.newInputStream(fSource.toPath());
            copy(in, new File(fTargetDir, fSource.getName()), bOverwrite);
            in.close();
         }
      }
   }

   protected static void copy(InputStream in, File fTarget, boolean bOverwrite) throws IOException
   {
      if (fTarget.exists() && !bOverwrite)
         return;
      fTarget.getParentFile().mkdirs();
      Files.copy(in, fTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }
}
