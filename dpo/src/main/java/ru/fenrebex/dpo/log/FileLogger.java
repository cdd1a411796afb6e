/*
 * Appends lines to one log file chosen by newLog, which must run first since getWriter opens
 * whatever logFile holds. The stream and writer open lazily in append mode on the first log call
 * and stay open, and each line is flushed at once. A write error or close shuts both and sets them
 * to null, so the next log call reopens the same file and appends.
 */
package ru.fenrebex.dpo.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.dpo.utils.FileUtils;
import ru.fenrebex.dpo.utils.ToolsConsts;

public class FileLogger implements ILogger{

	  private static final Logger LOGGER = LoggerFactory.getLogger(FileLogger.class);
	  
	  private FileOutputStream stream= null;
	  private OutputStreamWriter writer=null;
	  private File logFile=null;

	  private Writer getWriter() throws FileNotFoundException {
		    if (writer == null) {
		        if (stream == null){
		            stream = new FileOutputStream(logFile,true);
		        }
		        writer = new OutputStreamWriter(stream, ToolsConsts.DEFAULT_CHARSET);
		    }
		    return writer;
	  }

	  @Override
	  public void log(String description) {
		    try {
		      final Writer w = getWriter();
		      w.write(description);
		      w.write(System.lineSeparator());
		      w.flush();
		    } catch (IOException e) {
		      LOGGER.error("Error write FileLog", e);
		      closeWriter();
		    }
	  }
	  
	  @Override
	  public void close() {
		    closeWriter();
	  }

	  private void closeWriter (){
		    try {
		      if (writer != null) {
		        writer.close();
		        writer = null;
		      }
		      if (stream != null) {
		        stream.close();
		        stream = null;
		      }
		    } catch (IOException e) {
		      LOGGER.error("Error closing FileLog writer ", e);
		    }
		  }
	  
	  /**
	   * An existing directory gets a file named es_ followed by year, month and day joined by
	   * underscores; an existing file is used as given; any other path throws. The name is fixed
	   * here, so logging keeps using it after the day changes.
	   */
	  public boolean newLog(String dir) throws IOException{
		    File  dirFile = new File (dir);
		    if (dirFile.exists()){
		      String logPath = dir;
		         if (dirFile.isDirectory()){
		           logPath = FileUtils.constructPath(logPath, String.format("es_%1$tY_%1$tm_%1$td.log", new Date()));
		         }

		         logFile = new File(logPath);        	 
		         if(!logFile.exists()) {
		        	 logFile.createNewFile();
		         }
		         return true;
		    }
		    throw new FileNotFoundException("Log file not found :" + dir);
	  }
	  
}
