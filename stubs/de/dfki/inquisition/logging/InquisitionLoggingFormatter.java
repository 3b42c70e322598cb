// Stand-in for the maker's logging formatter of the same name, which is not to be had: one line
// per record with time, level, logger and message, then the stack trace if there is one.
package de.dfki.inquisition.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class InquisitionLoggingFormatter extends Formatter
{
   @Override
   public String format(LogRecord record)
   {
      StringBuilder strbLine = new StringBuilder();
      strbLine.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))).append(' ');
      strbLine.append(record.getLevel()).append(' ').append(record.getLoggerName()).append(": ").append(formatMessage(record)).append('\n');

      if (record.getThrown() != null)
      {
         StringWriter stackTrace = new StringWriter();
         record.getThrown().printStackTrace(new PrintWriter(stackTrace));
         strbLine.append(stackTrace);
      }

      return strbLine.toString();
   }
}
