/*
 * Date and time helper that formats and parses dates in fixed patterns and does calendar
 * arithmetic such as period, quarter, half-year and week boundaries, day differences and age. Each
 * thread gets its own instance from instance(), which holds SimpleDateFormat objects cached by
 * pattern string and a pool of Calendar objects keyed by time zone ID. The static helpers borrow a
 * calendar from the current thread's instance with getCalendar, set its time, read or shift
 * fields, and hand it back with freeCalendar, mostly in a finally block. Because the cached
 * formats and pooled calendars are mutable, an instance and anything borrowed from it are meant to
 * be used only by the thread that obtained it.
 */
package ru.fenrebex.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class DateUtilities {
   public static final String DEFAULT_USER_DATE_FORMAT = "dd.MM.yyyy";
   /**
    * Fixed-width pattern of 24 characters (10 for the date, 2 for ", ", 12 for the time);
    * parseUserTimestamp picks this pattern when the input has exactly that length.
    */
   public static final String DEFAULT_USER_TIMESTAMP_FORMAT = "dd.MM.yyyy, HH:mm:ss.SSS";
   /**
    * Fixed-width pattern of 23 characters; parseUserTimestamp matches input to it by that length.
    */
   public static final String TIMESTAMP_STRING_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
   public static final String DATE_STRING_FORMAT = "yyyy-MM-dd";
   public static final String XML_DATE_FORMAT = "yyyy-MM-dd";
   public static final String XML_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
   
   /**
    * Parsed once at class load in the JVM default time zone, so the instant behind these fixed
    * bounds depends on the zone in effect then.
    */
   public static final Timestamp imaginaryInfinityDate = Timestamp.valueOf("4000-01-01 00:00:00.000000000");
   public static final Timestamp imaginaryOldestDate = Timestamp.valueOf("1900-01-01 00:00:00.000000000");
   
   public static final String DEFAULT_USER_TIME_DELIMITER = " ";
   /**
    * Read once when the class is initialised; a later change of the JVM default zone does not
    * change this ID or the zone of calendars from getCalendar().
    */
   public static final String DEFAULT_TIMEZONE_ID = TimeZone.getDefault().getID();
   
   /**
    * Per-instance cache from pattern string to formatter, filled by getDateFormat and by the lazy
    * formats below; a pattern string always maps to one shared formatter within an instance.
    */
   private HashMap<String, SimpleDateFormat> dateFormats = new HashMap<String, SimpleDateFormat>(); 
   
   /**
    * 24 h × 60 min × 60 s × 1000 ms = 86400000; unlike ONE_DAY this field is not final and can be
    * reassigned.
    */
   public static long MILLIS_IN_DAY = 86400000; 
   
   public static final long ONE_DAY    = 86400000;
   /**
    * 60 min × 60 s × 1000 ms.
    */
   public static final long ONE_HOUR =     3600000;
   
   /**
    * Each lazy format builds its SimpleDateFormat in calculateValue and also registers it in
    * dateFormats under its pattern string, so a later getDateFormat call with the identical string
    * gets the same object.
    */
   private LazyValue<DateFormat> userDateFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         String formatString = DEFAULT_USER_DATE_FORMAT;
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };

   private LazyValue<DateFormat> userTimeFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         // Hours and minutes only; formatDate never drops this time part as midnight because it
         // can't yield the string "00:00:00.000".
         String formatString = "HH:mm";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };

   private LazyValue<DateFormat> dateFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         String formatString = DATE_STRING_FORMAT;
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };
   
   private LazyValue<DateFormat> timeFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         // Twelve characters; parseDateTime(String) chooses this format for 12-character input,
         // and formatDate drops time text equal to "00:00:00.000" produced by it.
         String formatString = "HH:mm:ss.SSS";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };
   private LazyValue<DateFormat> datetimeFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         // Twenty-three characters with a literal T; parseDateTime(String) uses it for
         // 23-character input containing T, so formatExportDateTime output parses back through
         // that branch.
         String formatString = "yyyy-MM-dd'T'HH:mm:ss.SSS";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };
   private LazyValue<DateFormat> timestampFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         String formatString = "yyyy-MM-dd' 'HH:mm:ss.SSS";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };
   private LazyValue<DateFormat> xmlDatetimeFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         // Nineteen characters, no milliseconds and no zone; parseDateTime(String) uses it for
         // 19-character input containing T, including what remains after a "+" offset is cut off.
         String formatString = "yyyy-MM-dd'T'HH:mm:ss";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };
   private LazyValue<DateFormat> yearFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         String formatString = "yyyy";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };
   
   private LazyValue<DateFormat> monthDateFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         // Full month name in the JVM default locale; getMonthNameInCase builds its inflected form
         // from this text.
         String formatString = "MMMM";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };

   private LazyValue<DateFormat> weekDateFormat = new LazyValue<DateFormat>() {
      @Override
      protected DateFormat calculateValue() {
         String formatString = "EEEE";
         SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
         return dateFormat;
      }
   };

   /**
    * One instance per thread; the WeakHashMap lets an entry go once its Thread object is no longer
    * strongly reachable, and all access is synchronized on the map itself.
    */
   private static final Map<Thread, DateUtilities> _cache = new WeakHashMap<Thread, DateUtilities>();
   
   /**
    * Pool of released calendars per time zone ID; getCalendar takes from it and freeCalendar adds
    * to it.
    */
   private Map<String, List<Calendar>> calendars = new HashMap<String, List<Calendar>>();
   public Calendar getCalendar() {
      return getCalendar(DEFAULT_TIMEZONE_ID);
   }
   /**
    * Reuses a pooled calendar for the zone when one is free, otherwise creates one; a reused
    * calendar keeps the time and settings its last user left, so callers set the time before
    * reading fields.
    */
   public Calendar getCalendar(String timeZoneID) {
      List<Calendar> list = calendars.get(timeZoneID);
      if(list != null && !list.isEmpty()) 
         return list.remove(0);
      
      // New calendars start the week on Monday, which lastDayOfWeek and the week-number helpers
      // rely on.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneID));
      cal.setFirstDayOfWeek(Calendar.MONDAY);
      return cal;
   }
   public Calendar getCalendar(TimeZone tz) {
      return getCalendar(tz.getID());
   }
   /**
    * Files the calendar under its current zone ID, creating the list on first use; freeing the
    * same calendar twice puts it in the pool twice, and two later borrowers would then share one
    * object.
    */
   public void freeCalendar(Calendar c) {
      String timeZoneID = c.getTimeZone().getID();
      List<Calendar> list = calendars.get(timeZoneID);
      if(list == null) {
         list = new ArrayList<Calendar>();
         calendars.put(timeZoneID, list);
      }
      list.add(c);
   }
   
   /**
    * Mutable start and end pair; getPeriod fills endDate after building the object, and either
    * field may be null.
    */
   public static class Period {
      public Date startDate;
      public Date endDate;
      
      public Period(Date startDate, Date endDate) {
         this.startDate = startDate;
         this.endDate = endDate;
      }
      
      @Override
      public String toString() {
         return startDate + " - " + endDate;
      }
   }

   /**
    * Returns null for null input; other input goes to parseDateTime, so a mismatch raises
    * ParseException.
    */
   public Date parseUserDate(String value) throws ParseException {
      if(value == null)
         return null;

      // A dash marks the ISO form, e.g. "2024-03-05" uses yyyy-MM-dd while "05.03.2024" uses
      // dd.MM.yyyy.
      if(value.contains("-"))
         return parseDateTime(value, DATE_STRING_FORMAT);
      else
         return parseDateTime(value, DEFAULT_USER_DATE_FORMAT);
   }
   
   /**
    * Chooses the pattern purely by input length: 10 → dd.MM.yyyy, 24 → user timestamp, 23 →
    * yyyy-MM-dd HH:mm:ss.SSS; any other length throws ParseException with error offset -1.
    */
   public Date parseUserTimestamp(String value) throws ParseException {
      if(value == null)
         return null;
      
      if(value.length() == DEFAULT_USER_DATE_FORMAT.length())
         return parseDateTime(value, DEFAULT_USER_DATE_FORMAT);
      
      if(value.length() == DEFAULT_USER_TIMESTAMP_FORMAT.length())
         return parseDateTime(value, DEFAULT_USER_TIMESTAMP_FORMAT);
      
      if(value.length() == TIMESTAMP_STRING_FORMAT.length())
         return parseDateTime(value, TIMESTAMP_STRING_FORMAT);
      
      throw new ParseException("Unknown date format for string " + value, -1);
   }
   
   /**
    * Formats with the thread's instance; null yields the literal "NONE_SPECIFIED" instead of an
    * empty string.
    */
   public static String formatUserTimestamp(Date value) {
      if(value != null)
         return instance().formatDateTime(value, DEFAULT_USER_TIMESTAMP_FORMAT);
      else
         return "NONE_SPECIFIED";

   }
   
   /**
    * Zero or negative millisecond values yield "NONE_SPECIFIED"; a positive value is formatted as
    * a user timestamp.
    */
   public static String formatUserTimestamp(Long time) {
      if(time > 0)
         return instance().formatDateTime(new Date(time), DEFAULT_USER_TIMESTAMP_FORMAT);
      else
         return "NONE_SPECIFIED";
   }
   
   /**
    * Same as formatDateTime(d, false): ISO date plus "T" and the millisecond time, or the date
    * alone when the time is exactly midnight.
    */
   public String formatDateTime(Date d) {
      return formatDateTime(d, false);
   }
   
   /** Формирует строку из даты с заданным форматом. 
    *  @param date - дата
    *  @param formatString - формат
    *  @return строку, представляющую дату 
    */
   public String formatDateTime(Date date, String formatString) {
      // Null gives an empty string; the formatter comes from this instance's cache for the given
      // pattern.
      return date == null ? "" : getDateFormat(formatString).format(date);
   }
   
   /** Парсит дату из строки по заданному формату. 
    *  @param date - дата
    *  @param formatString - формат
    *  @return дату
    */
   public Date parseDateTime(String date, String formatString) throws ParseException {
      // No null check here; the cached formatter for the pattern does the parsing and raises
      // ParseException on a mismatch.
      return getDateFormat(formatString).parse(date);
   }
   
   /**
    * Five characters means "HH:mm", anything else is parsed as "HH:mm:ss.SSS"; the result lies on
    * 1970-01-01 in the default zone since the patterns carry no date.
    */
   public Time parseTime(String time) throws ParseException {
      if (time.length() == 5)
         return new Time(getDateFormat("HH:mm").parse(time).getTime());
      else
         return new Time(getDateFormat("HH:mm:ss.SSS").parse(time).getTime());
   }
   
   /**
    * Builds and caches a formatter on first request for a pattern; later calls on the same
    * instance return that same mutable object.
    */
   private SimpleDateFormat getDateFormat(String formatString) {
      SimpleDateFormat dateFormat = dateFormats.get(formatString);
      if (dateFormat == null) {
         dateFormat = new SimpleDateFormat(formatString);
         dateFormats.put(formatString, dateFormat);
      }
      return dateFormat;
   }
   
   /**
    * Uses the lazy yyyy-MM-dd'T'HH:mm:ss.SSS format; null gives an empty string.
    */
   public String formatExportDateTime(Date d) {
      if (d == null)
         return "";
      else
         return datetimeFormat != null ? datetimeFormat.getValue().format(d) : "";
   }

   /**
    * With truncateTime true only the ISO date is returned; otherwise the result is the date plus
    * "T" and the time, e.g. 2024-03-05 10:15 → "2024-03-05T10:15:00.000", and exact midnight →
    * "2024-03-05".
    */
   public String formatDateTime(Date d, boolean truncateTime) {
      return formatDate(d, dateFormat, timeFormat, truncateTime, "T");
   }
   
   /**
    * A null date format and empty delimiter leave only the "HH:mm" text, e.g. "10:15".
    */
   public String formatUserTime(Date d) {
      return formatDate(d, null, userTimeFormat, false, "");
   }

   public String formatUserDate(Date d) {
      return formatUserDateTime(d, true);
   }

   /**
    * Date as dd.MM.yyyy and, unless truncated, a space and HH:mm, e.g. "05.03.2024 10:15".
    */
   public String formatUserDateTime(Date d, boolean truncateTime) {
      return formatDate(d, userDateFormat, userTimeFormat, truncateTime, DEFAULT_USER_TIME_DELIMITER);
   }
   
   public String formatUserDateTime(Date d, boolean truncateTime, String dateTimeDelimiter) {
      return formatDate(d, userDateFormat, userTimeFormat, truncateTime, dateTimeDelimiter);
   }
      
   public String formatXMLDate(Date d) {
      return formatDateTime(d, XML_DATE_FORMAT);
   }
   
   public String formatXMLDateTime(Date d) {
      return formatDateTime(d, XML_DATETIME_FORMAT);
   }
      
   /**
    * Shared builder for the format* helpers: null date gives "", a null date format gives an empty
    * date part, and the time part is skipped when truncateTime is true.
    */
   private String formatDate(Date d, LazyValue<DateFormat> dateFormat, LazyValue<DateFormat> timeFormat, boolean truncateTime,
      String dateTimeDelimiter) 
   {
      if (d == null)
         return "";
      String date = dateFormat != null ? dateFormat.getValue().format(d) : "";
      if (truncateTime)
         return date;
      // The time format must be non-null here whenever truncateTime is false, since getValue is
      // called on it.
      String time = timeFormat.getValue().format(d);
      if(dateTimeDelimiter == null)
         dateTimeDelimiter = "T";
      // Only the exact text "00:00:00.000" is dropped, so midnight is written as the date alone;
      // for "HH:mm" the check never matches and the time is always appended.
      return time.equals("00:00:00.000") ? date : date + dateTimeDelimiter + time;
   }
   
   /**
    * Empty input, as judged by StringUtils.isEmpty, gives null; otherwise the yyyy-MM-dd pattern
    * applies.
    */
   public Date parseXMLDate(String s) throws ParseException {
      if (StringUtils.isEmpty(s))
         return null;
      else
         return parseDateTime(s, XML_DATE_FORMAT);
   }

   /**
    * Parses yyyy-MM-dd'T'HH:mm:ss with no milliseconds or zone, then wraps the instant in a
    * Timestamp.
    */
   public Timestamp parseXMLDateTime(String s) throws ParseException {
      if (StringUtils.isEmpty(s))
         return null;
      else
         return new Timestamp(parseDateTime(s, XML_DATETIME_FORMAT).getTime());
   }
   
   /**
    * Picks a format from the shape of the input: null or empty → null, 10 characters → yyyy-MM-dd,
    * 12 → HH:mm:ss.SSS, otherwise the T branch below, and anything left falls through to
    * yyyy-MM-dd HH:mm:ss.SSS.
    */
   public Timestamp parseDateTime(String s) throws ParseException {
      if ((s == null) || (s.length() == 0))
         return null;
      else if (s.length() == 10)
         return new Timestamp(dateFormat.getValue().parse(s).getTime());
      else if (s.length() == 12)
         return new Timestamp(timeFormat.getValue().parse(s).getTime());
      else if (s.indexOf("T") > 0){
         // T must appear after the first character; 23 characters means milliseconds are present,
         // 19 means seconds only.
         if (s.length() == 23)
            return new Timestamp(datetimeFormat.getValue().parse(s).getTime());
         else if (s.length() == 19)
            return new Timestamp(xmlDatetimeFormat.getValue().parse(s).getTime());
         else if (s.indexOf("+") > 0){
            // Cuts the text at the first "+" and parses the rest again, so an offset is dropped
            // and the time is read in the default zone, e.g. "2024-03-05T10:15:00+03:00" →
            // "2024-03-05T10:15:00", the 19-character branch.
            String truncDate = s.substring(0, s.indexOf("+")); 
            return parseDateTime(truncDate);
         }
      }
      return new Timestamp(timestampFormat.getValue().parse(s).getTime());
   }

   /**
    * Full weekday name in the JVM default locale.
    */
   public String getDayOfWeekName(Date date) {
      return weekDateFormat.getValue().format(date);
   }

   /**
    * Orders periods by ascending start date; startDate must be non-null in the first period
    * compared.
    */
   public static class PeriodStartDateComparator implements Comparator<Period> {
      @Override
      public int compare(Period period1, Period period2) {
         return period1.startDate.compareTo(period2.startDate);
      }
   }
   
   /**
    * Splits the year into blocks of period months counted from January and returns the block
    * holding the date (null means now), with end one millisecond before the next block starts;
    * period <= 0 throws.
    */
   public static Period getPeriod(Date date, int period) {
      if(period <= 0)
         throw new RuntimeException("Invalid period: " + period);
      
      Calendar calendar = DateUtilities.instance().getCalendar();
      try {
         if (date != null) {
            calendar.setTime(date);
         } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
         }
         truncateTime(calendar);
         calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
         // Integer division finds the block index, e.g. August (month 7) with period 3 gives 7/3 =
         // 2, so the start month is 6 and the start is July 1 at midnight.
         int periods = calendar.get(Calendar.MONTH) / period;
         calendar.set(Calendar.MONTH, period * periods);
         Period res = new Period(calendar.getTime(), null);
         // If the block would reach past December the end is taken from January 1 of the next
         // year; e.g. period 5 in November: start month 10, 10+5 > 11, so the end is Dec 31
         // 23:59:59.999.
         if ((calendar.get(Calendar.MONTH) + period) > calendar.getActualMaximum(Calendar.MONTH)) {
            calendar.add(Calendar.YEAR, 1);
            calendar.set(Calendar.MONTH, calendar.getActualMinimum(Calendar.MONTH));
         } else {
            calendar.add(Calendar.MONTH, period);
         }
         // Stepping back one millisecond from the next block's start gives an inclusive end, e.g.
         // October 1 00:00 → September 30 23:59:59.999.
         calendar.add(Calendar.MILLISECOND, -1);
         res.endDate = calendar.getTime();
         return res;
      } finally {
         DateUtilities.instance().freeCalendar(calendar);
      }
   }
   
  /** Возвращает дату, увеличенную на n дней.
    *  @param date - дата
    *  @param days - количество дней
    */
   public static Timestamp addDays(Date date, int days) {
     // Calendar.add carries over into following or preceding years, so adding 2 days to Dec 31
     // gives Jan 2 of the next year; a null date fails at setTime.
     Calendar cal = DateUtilities.instance().getCalendar();
     try {
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_YEAR, days);
        return new Timestamp(cal.getTime().getTime());
     } finally {
        DateUtilities.instance().freeCalendar(cal);
     }
   }
	
   /**
    * Uses a fresh default-zone Calendar, not the pooled one, so nothing is freed afterwards.
    */
   public static Timestamp addHours(Date date, int hours) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      cal.add(Calendar.HOUR, hours);
      return new Timestamp(cal.getTime().getTime());
   }
	
   public static Timestamp addMillis(Date date, int millis) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      cal.add(Calendar.MILLISECOND, millis);
      return new Timestamp(cal.getTime().getTime());
   }

   /** Увеличивает месяц в указанной дате. */
   public static Timestamp addMonths(Date date, int month) {
     // Month addition clamps the day to the target month's length, e.g. Jan 31 + 1 month → Feb 28
     // or 29.
     Calendar cal = DateUtilities.instance().getCalendar();
     try {
        cal.setTime(date);
        cal.add(Calendar.MONTH, month);
        return new Timestamp(cal.getTime().getTime());
     } finally {
        DateUtilities.instance().freeCalendar(cal);
     }
   }
   /** Увеличивает год в указанной дате. */
   public static Timestamp addYears(Date date, int year) {
     Calendar cal = DateUtilities.instance().getCalendar();
     try {
        cal.setTime(date);
        cal.add(Calendar.YEAR, year);
        return new Timestamp(cal.getTime().getTime());
     } finally {
        DateUtilities.instance().freeCalendar(cal);
     }
   }
    
   /** Показывает разницу дат в днях. */
   public static int dateDiff(Date date1, Date date2) {
      if(date1 == null || date2 == null)
         throw new IllegalArgumentException("Date can't be null");

      // Swapping puts the earlier date first so the result is never negative.
      if(date1.after(date2)) {
         Date d = date2;
         date2 = date1;
         date1 = d;
      }
            
      Calendar cal1 = DateUtilities.instance().getCalendar();
      Calendar cal2 = DateUtilities.instance().getCalendar();

      cal1.setTime(date1);
      cal2.setTime(date2);

      int year1 = cal1.get(Calendar.YEAR);
      int year2 = cal2.get(Calendar.YEAR);

      // Within one year the answer is the difference of day-of-year numbers; these are calendar
      // days in the default zone, not 24-hour spans.
      if(year1 == year2) {
         return cal2.get(Calendar.DAY_OF_YEAR) - cal1.get(Calendar.DAY_OF_YEAR);
      }

      // Otherwise: days left in the first year, plus the day number in the last year, plus the
      // full length of each year between; e.g. 2020-12-30 to 2022-01-02 gives (366-365) + 2 + 365
      // = 368.
      int yearsApart = year2 - year1;
      int days = cal1.get(Calendar.DAY_OF_YEAR);
      cal1.setTime(date1);
      days = cal1.getActualMaximum(Calendar.DAY_OF_YEAR) - days;
      days += cal2.get(Calendar.DAY_OF_YEAR);
      cal2.setTime(date2);

      // Each step moves cal2 back one year and adds that year's length, covering every year
      // strictly between the two.
      for(; yearsApart > 1; yearsApart--) {
         cal2.add(Calendar.YEAR, -1);
         days += cal2.getActualMaximum(Calendar.DAY_OF_YEAR);
      }

      DateUtilities.instance().freeCalendar(cal1);
      DateUtilities.instance().freeCalendar(cal2);
      return days;
   }

   /**
    * Null means now; the result is midnight of that day in the default zone.
    */
   public static Date truncateTime(Date date) {
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         if (date != null) {
            cal.setTime(date);
         } else {
            cal.setTimeInMillis(System.currentTimeMillis());
         }
         truncateTime(cal);
         return cal.getTime();
      } finally {
         instance().freeCalendar(cal);
      }
   }
	
   /**
    * Timestamp overload with the same null rule; it returns a Timestamp so callers such as
    * currentDate keep that type.
    */
   public static Timestamp truncateTime(Timestamp date) {
	  Calendar cal = instance().getCalendar();
	  try {
	     if (date != null) {
	        cal.setTime(date);
	     } else {
	        cal.setTimeInMillis(System.currentTimeMillis());
	     }
         truncateTime(cal);
         return new Timestamp(cal.getTime().getTime());
	  } finally {
	     instance().freeCalendar(cal);
	  }	
   }

   /**
    * Clears the time fields on the given calendar in place; HOUR_OF_DAY is used so both AM and PM
    * times go to midnight.
    */
   public static void truncateTime(Calendar cal) {
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
   }

   /** Возвращает год даты. */
   public String formatYear(Date date) {
      return yearFormat.getValue().format(date);
   }

   /**
    * Looks up or creates the instance for the calling thread under the map lock; the lock covers
    * only the lookup, not use of the returned instance.
    */
   public static DateUtilities instance() {
      Thread thread = Thread.currentThread();
      synchronized (_cache) {
         DateUtilities instance = _cache.get(thread);
         if (instance == null) {
            instance = new DateUtilities();
            _cache.put(thread, instance);
         }
         return instance;
      }
   }
   
   /** Первый день года */
   public static Timestamp firstDayOfYear(Date date) {
      // Only month and day change, so the time of day of the input is kept.
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         cal.set(Calendar.MONTH, Calendar.JANUARY);
         cal.set(Calendar.DATE, 1);
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }  
   }

   /** Последний день года */
   public static Timestamp lastDayOfYear(Date date) {
      // Sets December 31 and keeps the input's time of day.
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         cal.set(Calendar.MONTH, Calendar.DECEMBER);
         cal.set(Calendar.DATE, 31);
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }
   
   /** Последний день года */
   public static Timestamp lastDayOfYear(int year) {
      // Only year, month and day are set; the remaining fields are whatever the borrowed calendar
      // already holds.
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.set(Calendar.YEAR, year);
         cal.set(Calendar.MONTH, Calendar.DECEMBER);
         cal.set(Calendar.DATE, 31);
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }

   /** Первый день месяца */
   public static Timestamp firstDayOfMonth(Date date) {
      // Only the day changes, so the time of day is kept.
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         cal.set(Calendar.DATE, 1);
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }
   /** Последний день месяца */
   public static Timestamp lastDayOfMonth(Date date) {
      // The real month length is used, e.g. February 2024 → 29, April → 30.
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }
   
   /** Первый день квартала */
   public static Timestamp firstDayOfQuarter(Timestamp date) {
      // Months are zero-based here, so cases 0–2 are January to March; the month is set before the
      // day, and both are resolved together at getTime, so May 31 still yields April 1.
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         switch(cal.get(Calendar.MONTH)) {
         case 0: case 1: case 2:{
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            break;
         }
         case 3: case 4: case 5:{
            cal.set(Calendar.MONTH, Calendar.APRIL);
            break;
         }
         case 6: case 7: case 8:{
            cal.set(Calendar.MONTH, Calendar.JULY);
            break;
         }
         case 9: case 10: case 11:{
            cal.set(Calendar.MONTH, Calendar.OCTOBER);
            break;
         }
         }
         cal.set(Calendar.DATE, 1);
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }

   /** Последний день квартала */
   public static Timestamp lastDayOfQuarter(Timestamp date) {
      // Maps the month to the quarter's last month and then takes that month's real length, e.g.
      // May 15 → June 30, with the input's time of day kept.
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         // The day goes to 1 first, so that a 31st does not overflow the shorter quarter-end month.
         cal.set(Calendar.DATE, 1);
         switch(cal.get(Calendar.MONTH)) {
         case 0: case 1: case 2:{
            cal.set(Calendar.MONTH, Calendar.MARCH);
            break;
         }
         case 3: case 4: case 5:{
            cal.set(Calendar.MONTH, Calendar.JUNE);
            break;
         }
         case 6: case 7: case 8:{
            cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
            break;
         }
         case 9: case 10: case 11:{
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            break;
         }
         }
         cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }

	/** Первый день полугодия */
	public static Timestamp firstDayOfHalfYear(Timestamp date) {
		// Builds the text "yyyy-01-01 00:00:00.0" or "yyyy-07-01 00:00:00.0", so unlike most
		// helpers here the result is always midnight.
		return getHalfYear(date) == 1 ? Timestamp.valueOf(DateUtilities.getYear(date) + "-01-01 00:00:00.0") : Timestamp.valueOf(DateUtilities.getYear(date) + "-07-01 00:00:00.0");
	}

	/** Последний день полугодия */
	public static Timestamp lastDayOfHalfYear(Timestamp date) {
		// First half ends on June 30, second on December 31, both at midnight.
		return getHalfYear(date) == 1 ? Timestamp.valueOf(DateUtilities.getYear(date) + "-06-30 00:00:00.0") : Timestamp.valueOf(DateUtilities.getYear(date) + "-12-31 00:00:00.0");
	}

   /** Последний день недели */
   public static Date lastDayOfWeek(Date date) {
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         // With Monday as the first weekday, setting Sunday moves to the end of the same week,
         // e.g. Wednesday 2024-05-15 → Sunday 2024-05-19, time kept.
         cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
         return cal.getTime();
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }

   /** Первый день недели  
    * @param isThroughYears - если false, то будет возвращать 1 янв. для первой недели
    */
   public static Timestamp firstDayOfWeek(int year, int weekNumber, boolean isThroughYears) {
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.clear();
         // At least four days of a week must fall in the new year for it to be week 1, which with
         // Monday starts gives ISO-style numbering; clear() beforehand makes the result midnight.
         cal.setMinimalDaysInFirstWeek(4);
         cal.set(Calendar.YEAR, year);
         // Week 1 without isThroughYears is clamped to January 1, e.g. 2020 gives 2020-01-01
         // instead of Monday 2019-12-30.
         if (weekNumber == 1 && !isThroughYears) {
            cal.set(Calendar.MONTH, Calendar.JANUARY);
            cal.set(Calendar.DAY_OF_MONTH, 1);
         } else {
            // Goes to the Monday of the given week, which for week 1 may fall in the previous
            // December, e.g. firstDayOfWeek(2020, 1, true) → 2019-12-30.
            cal.set(Calendar.WEEK_OF_YEAR, weekNumber);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
         }
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }
   public static Timestamp firstDayOfWeek(int year, int weekNumber) {
      return firstDayOfWeek(year, weekNumber, false);
   }

   /** Возвращает дату, сдвинутую на count месяцев назад */
   public static Timestamp getPreviousMonth(Date date, int count) {
      Calendar cal = DateUtilities.instance().getCalendar();
      try {
         cal.setTimeInMillis(date.getTime());
         // Subtracts count months with day clamping, e.g. March 31 minus 1 → end of February.
         cal.add(Calendar.MONTH, -count);
         return new Timestamp(cal.getTime().getTime());
      } finally {
         DateUtilities.instance().freeCalendar(cal);
      }
   }
   
   /** Последний день предыдущего месяца */
   public static Timestamp lastDayOfPreviousMonth(Date date) {
      // Steps back one month, then takes that month's last day.
      return lastDayOfMonth(getPreviousMonth(date, 1));
   }
   
   /** Последний день предыдущего квартала */
   public static Timestamp lastDayOfPreviousQuarter(Date date) {
      // Moves three months back and takes the last day of that quarter, e.g. May 10 → Feb 10 →
      // March 31.
      return lastDayOfQuarter(getPreviousMonth(date, 3));
   }
      
   /** Последний день предыдущего года */
   public static Timestamp lastDayOfPreviousYear(Date date) {
      // Twelve months back lands in the previous year, whose December 31 is returned.
      return lastDayOfYear(getPreviousMonth(date, 12));
   }

   /**
    * Subtracts one calendar day, keeping the time of day.
    */
   public static Timestamp getYesterday(Timestamp date) {
     Calendar cal = DateUtilities.instance().getCalendar();
     try {
        cal.setTimeInMillis(date.getTime());
        cal.add(Calendar.DATE, -1);
        return new Timestamp(cal.getTime().getTime());
     } finally {
        DateUtilities.instance().freeCalendar(cal);
     }
   }
   
   // date - входные данные, typeInfo - поле календаря (например: Calendar.DAY_OF_WEEK)
   private static int getDateInfo(Date date, int typeInfo) {
      Calendar calendar = DateUtilities.instance().getCalendar();
      // Week numbers use the four-day rule for week 1, matching firstDayOfWeek; the setting stays
      // on the calendar when it goes back to the pool.
      if (typeInfo == Calendar.WEEK_OF_YEAR)
         calendar.setMinimalDaysInFirstWeek(4);
      try {
         if (date != null) {
            calendar.setTime(date);
         } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
         }
         // A null date reads the field for the current moment.
         return calendar.get(typeInfo);
      } finally {
         DateUtilities.instance().freeCalendar(calendar);
      }
   }
   
   public static Timestamp currentTime() {
	   Calendar c = instance().getCalendar();
	   try {
	      c.setTimeInMillis(System.currentTimeMillis());
         return new Timestamp(c.getTime().getTime());
	   } finally {
	      instance().freeCalendar(c);
	   }
   }
   /** Возвращает текущее время и дату  без часов, минут и секунд.
    */
   public static Timestamp currentDate() {
      // The cast selects the Timestamp overload, whose null handling yields today at midnight.
      return truncateTime((Timestamp)null);
   }
   /** Возвращает дату
    * @param isMinus - если true, то будет вычитать days  от date 
    */
   public static Timestamp shiftDays(Timestamp date, int days, boolean isMinus) {
      // With isMinus true the day count is negated, so shiftDays(d, 3, true) equals shiftDays(d,
      // -3, false).
      Calendar calendar = instance().getCalendar();
      
      try {
         calendar.setTime(date);
      calendar.add(Calendar.DAY_OF_MONTH, isMinus ? -1 * days : days);  
      return new Timestamp(calendar.getTime().getTime());
      } finally {
         instance().freeCalendar(calendar);
      }  
   }
   
   /** Сравнивает даты с учётом null.
    */
   public static boolean equals(Date date1, Date date2) {
       if (date1 == null)
           return date2 == null;
       // Both null count as equal; otherwise millisecond values are compared, so two Timestamps
       // differing only below one millisecond are equal.
       return date2 != null && date1.getTime() == date2.getTime();
   }

      /** Возвращает дату из формата Timestamp
       * @param date - строковой формат даты
       */
      public Timestamp getTimestamp(String date) throws ParseException {
         // Same as parseDateTime(String) except that null returns null directly.
         return date == null ? null : parseDateTime(date);
      }
      
   /** Возвращает дату из формата Timestamp
     * @param date - формат даты
     */
    public static Timestamp getTimestamp(Date date) {
       return date == null ? null : new Timestamp(date.getTime());
    }
	
    /** Возвращает дату из формата Timestamp
     * @param year - год, day - день, month - месяц
     */
   public Timestamp getTimestamp(int year, int month, int day) throws ParseException {
        // Builds "year-month-day" text with month and day passed through
        // StringUtils.alignStringLeft to width 2 with '0', then parses it; month here is 1-based
        // as written in the text.
        return getTimestamp(String.valueOf(year) + '-' + StringUtils.alignStringLeft(String.valueOf(month), 2, '0') + '-' + StringUtils.alignStringLeft(String.valueOf(day), 2, '0'));
    }
	
    public static int getWeek(Date date) {
       return getDateInfo(date, Calendar.WEEK_OF_YEAR);
    }

    public static int getMonth(Date date) {
       // Calendar months run 0–11, so one is added to give 1–12.
       return getDateInfo(date, Calendar.MONTH) + 1;
    }

    public static int getQuart(Date date) {
       // Quarter number from the 1-based month, e.g. August (8): (8-1)/3 + 1 = 3.
       return (getMonth(date) - 1) / 3 + 1;
    }
	 
    public static int getHalfYear(Date date) {
       // Months 1–6 give 1 and 7–12 give 2, e.g. July: 6/6 + 1 = 2.
       return (getMonth(date) - 1)/6 +1;
	}

    public static int getYear(Date date) {
       return getDateInfo(date, Calendar.YEAR);
    }

    public static int getDay(Date date) {
       return getDateInfo(date, Calendar.DATE);
    }
    
    public static int getDayNumber(Date date){
      return getDateInfo(date, Calendar.DAY_OF_YEAR);
    }
    
    public static int getDayOfWeek(Date date) {
       return getDateInfo(date, Calendar.DAY_OF_WEEK);
    }

    public static int getIsoDayOfWeek(Date date) {
       int day = getDayOfWeek(date);
       // Converts Calendar's Sunday=1…Saturday=7 to Monday=1…Sunday=7, e.g. Monday 2 → 1 and
       // Sunday 1 → 7.
       return day == Calendar.SUNDAY ? 7 : day - 1;
    }
    
    public static int getDayOfMonth(Date date) {
       return getDateInfo(date, Calendar.DATE);
    }

   public static int getHour(Date date) {
      return getDateInfo(date, Calendar.HOUR_OF_DAY);
   }
    
   // Длинный формат месяца:
   // 0 - Январь, 1 - Февраль,...
   public String getMonthName(int month) {
      // month is zero-based; the day goes to 1 first so that borrowing a calendar left on the 31st
      // can't roll into the next month.
      Calendar c = getCalendar();
      try {
         c.set(Calendar.DATE, 1);
         c.set(Calendar.MONTH, month);
         return getMonthName(c.getTime());
      } finally {
         freeCalendar(c);
      }
   }
    
   // Длинный формат месяца: Январь, Февраль, ...
   public String getMonthName(Date date) {
      return monthDateFormat.getValue().format(date);
   }
    
   public String getMonthNameInCase(Date date) {
      // Takes the zero-based month and its full name, then derives the inflected form from that
      // text.
      int month = getDateInfo(date, Calendar.MONTH);
      String monthName = getMonthName(month);
      // For March and August "а" is appended; every other name has its last letter replaced by
      // "я", e.g. "Январь" → "Января" and "Март" → "Марта".
      return month == Calendar.MARCH || month == Calendar.AUGUST ? monthName + 'а' : monthName.substring(0, monthName.length() - 1) + 'я';
   }
   
   /** Возвращает количество полных лет (на дату)
    * на основании даты рождения.
    */
   public static int getAge(Date birthDate) throws ParseException {
      if(birthDate == null)
         return 0;
      // Age is measured against today's date at midnight in the default zone.
      Date curDate = DateUtilities.currentDate();
      int yearDiff = getYear(curDate) - getYear(birthDate);
      int monthDiff = getMonth(curDate) - getMonth(birthDate);
      int dayDiff = getDay(curDate) - getDay(birthDate);
      if (yearDiff < 0)
         throw new ParseException("Некорректная дата рождения", -1);
      int birthdayCorrection = 0;
      // One year is taken off when this year's birthday is still ahead, e.g. born 2000-06-15,
      // today 2024-06-14: 24 - 1 = 23.
      if (monthDiff < 0)
         birthdayCorrection = -1;
      else if (monthDiff == 0 && dayDiff < 0)
         birthdayCorrection = -1;
      int result = yearDiff + birthdayCorrection;
      // A birth date later than today, by year or within the current year, gives a negative result
      // and is rejected with ParseException.
      if (result < 0)
         throw new ParseException("Некорректная дата рождения", -1);
      return result;
   }
   
   /** Возвращает дату вида 'день месяц год постфикс', разделённую неразрывными пробелами,
    * с месяцем в родительном падеже.
    * @param dt - дата.
    * @param postfix - постфикс.
    * @return дата вида 'день месяц год постфикс'
    */
   public String formatDateRP(Date dt, String postfix) {      
      StringBuilder sb = new StringBuilder();
      // Day without padding, inflected month in lower case and year, joined by non-breaking
      // spaces, e.g. "5 марта 2024"; the postfix follows after one more such space when not null.
      sb.append(getDay(dt)).append("\u00a0").append(getMonthNameInCase(dt).toLowerCase()).append("\u00a0").
         append(getYear(dt));
      if (postfix != null)
            sb.append("\u00a0").append(postfix);
      return sb.toString();      
   }
   
}
