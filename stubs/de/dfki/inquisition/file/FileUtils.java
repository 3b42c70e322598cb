// Stand-in for the maker's file utility class of the same name, which is not to be had: the
// members the project calls, written from their callers.
package de.dfki.inquisition.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils
{
   protected static String m_strBaseDirectory = System.getProperty("user.dir");

   public static void setBaseDirectory(String strBaseDirectory)
   {
      m_strBaseDirectory = strBaseDirectory;
   }

   public static String getUserHomeDirectory()
   {
      return System.getProperty("user.home");
   }

   /**
    * The directory the application was started in.
    */
   public static String getAppDirectory()
   {
      return System.getProperty("user.dir");
   }

   /**
    * A relative path is resolved against the base directory, an absolute one stays. The result is
    * normalized and has no trailing slash.
    */
   public static String addBaseDir(String strPath)
   {
      File fPath = new File(strPath);
      if (!fPath.isAbsolute())
         fPath = new File(m_strBaseDirectory, strPath);

      return fPath.toPath().normalize().toString();
   }

   public static void string2File(String strText, String strPath) throws IOException
   {
      bytes2File(strText.getBytes(StandardCharsets.UTF_8), strPath);
   }

   public static void bytes2File(byte[] baContent, String strPath) throws IOException
   {
      Files.write(Paths.get(strPath), baContent);
   }

   public static String file2String(String strPath) throws IOException
   {
      return new String(Files.readAllBytes(Paths.get(strPath)), StandardCharsets.UTF_8);
   }

   public static byte[] getBytesFromFile(File file) throws IOException
   {
      return Files.readAllBytes(file.toPath());
   }
}
