// Stand-in for the maker's stop watch class of the same name, which is not to be had.
package de.dfki.inquisition.processes;

import java.util.logging.Level;
import java.util.logging.Logger;

public class StopWatch
{
   /**
    * Logs the time passed since lStartMillis.
    */
   public static void stopAndLogDistance(long lStartMillis, Level level)
   {
      long lDistance = System.currentTimeMillis() - lStartMillis;
      Logger.getLogger(StopWatch.class.getName()).log(level, "time needed: " + lDistance + " ms (" + (lDistance / 1000) + " s)");
   }
}
