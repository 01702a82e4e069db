/*
 * Formats and parses date-time strings in "yyyy-MM-dd HH:mm:ss" form in the device's default time
 * zone. Each formatting call builds its own SimpleDateFormat, so no formatter is shared between
 * threads. The relative-time methods take the milliseconds elapsed since a parsed timestamp and
 * pick the largest whole unit among days, hours, minutes and seconds; anything older than seven
 * days is shown as a date instead. String inputs that are null, "null" or unparseable yield a
 * fixed fallback text, -1 or 0 rather than an exception.
 */
package com.peldenor.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateConverter 
{
	/**
	 * 현재 시간을 Y-m-d H:M:S 형태로 반환
	 * 
	 * @return
	 */
	public static String getTimestamp()
	{
		Date date = new Date();
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		return fm.format(date);
	}
	
	public static String getFormat(String format)
	{
		// The literal text "null", in any case, is treated like a null reference, so it yields the
		// fallback text instead of the current time.
		if( format == null || format.equalsIgnoreCase("null"))
		{
			return "알 수 없음";
		}else{
			Date date = new Date();
			// The pattern comes from the caller; SimpleDateFormat throws IllegalArgumentException
			// for an invalid pattern, and this method does not catch it.
			SimpleDateFormat fm = new SimpleDateFormat(format, Locale.KOREA);
			return fm.format(date);
		}
	}
	
	/**
	 * 타임스탬프를 지정한 형태로 반환
	 * 
	 * @param timestamp
	 * @param format
	 * @return
	 */
	public static String timestampToFormat(int timestamp, String format)
	{
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		// An int timestamp is in seconds since the epoch; Date(long) reads milliseconds.
		Date date = new Date(timestamp * 1000L);
		
		return new SimpleDateFormat(format, Locale.KOREA).format(date);
	}
	
	/**
	 * 타임스탬프를 지정한 형태로 반환
	 * 
	 * @param timestamp
	 * @param format
	 * @return
	 */
	public static String timestampToFormat(String timestamp, String format)
	{
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		Date date;
		
		// Null, "null" in any case and the empty string skip parsing and give the fallback text. A
		// ParseException prints its trace and falls through to that same text.
		if( timestamp != null && !timestamp.equalsIgnoreCase("null") && !timestamp.isEmpty() )
		{
			try {
				date = fm.parse(timestamp);
				return new SimpleDateFormat(format, Locale.KOREA).format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}return "알 수 없음";
		
	}
	
	/**
	 * 타임스탬프를 글자로 반환
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String timestampToRelativeString(String timestamp)
	{
		
		
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		Date date;
		
		if( timestamp != null && !timestamp.equalsIgnoreCase("null") )
		{
			try {
				date = fm.parse(timestamp);
				
				Calendar oldtime = Calendar.getInstance();
				oldtime.setTime(date);
				Calendar nowtime = Calendar.getInstance();
				
				long ut = oldtime.getTimeInMillis();
				long nt = nowtime.getTimeInMillis();
				
				// All factors are int, but the product 604,800,000 fits in an int, so it is exact
				// before being widened to long.
				long ltime = 1000 * 60 * 60 * 24 * 7;	// 1000ms * 60s * 60m * 24h * 7 days
				// For a timestamp in the future this is negative. Every division below then gives
				// a value below 1, so the result is the just-now text.
				long etime = nt - ut;
				
				
				
				// The seven-day limit is inclusive, so an age of exactly 7 days still reads "7 일
				// 전". For example, 90,000,000 ms (25 h) gives r = 1 at the day step and returns "1
				// 일 전".
				if( etime <= ltime )
				{
					
					
					long r;
					
					// Integer division truncates toward zero, so 47 hours counts as 1 day.
					r = (etime / (1000 * 60 * 60 * 24) );
					if( r >= 1) return r + " 일 전";
					
					r = (etime / (1000 * 60 * 60 ) );
					if( r >= 1) return r + " 시간 전";
					
					r = (etime / (1000 * 60) );
					if( r >= 1) return r + " 분 전";
					
					r = (etime / (1000) );
					if( r >= 1) return r + " 초 전";
					
					return "방금";
					
				}else{	// 일주일이 지났으면 날짜로 표시
					
				
					SimpleDateFormat result =  new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
					
					return result.format(oldtime.getTime());
				}
				
				
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
		}

		return "알 수 없음";
	}
	
	/**
	 * 타임스탬프를 글자로 반환
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String timestampToRelativeString(Context context, String timestamp)
	{
		return timestampToRelativeString(context, timestamp, false);
	}
	
	/**
	 * 타임스탬프를 글자로 반환
	 * 
	 * @param timestamp
	 * @param force true면 항상 날짜로 표시
	 * @return
	 */
	public static String timestampToRelativeString(Context context, String timestamp, boolean force)
	{
		Locale current = null;
		
		// current starts as null, so this always sets it to Locale.getDefault().
		if( current == null ) current = Locale.getDefault();
			
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		Date date;
		
		if( timestamp != null && !timestamp.equalsIgnoreCase("null") )
		{
			try {
				date = fm.parse(timestamp);
				
				Date oldtime = date;
				Date nowtime = new Date();
				
				long ut = oldtime.getTime();
				long nt = nowtime.getTime();
				
				long ltime = 1000 * 60 * 60 * 24 * 7;	// 1000ms * 60s * 60m * 24h * 7 days
				long etime = nt - ut;
				
				
				
				// When force is true, relative text is skipped and the date form is returned even
				// for recent times.
				if( etime <= ltime && !force )
				{
					
					
					long r;
					
					r = (etime / (1000 * 60 * 60 * 24) );
					if( r >= 1){
						// Locale.equals is exact, so only a default locale of ko_KR or plain ko
						// selects Korean text. Every other locale gets English.
						if(  current.equals(Locale.KOREA) ||  current.equals(Locale.KOREAN)  ) return r + " 일 전";
						else {
							// The singular English word is used only when r is exactly 1; for
							// example, 2 gives "2 days ago".
							if( r == 1 ) return r + " day ago";
							return r + " days ago"; 
						}

					};
					
					r = (etime / (1000 * 60 * 60 ) );
					if( r >= 1){
						if(  current.equals(Locale.KOREA) ||  current.equals(Locale.KOREAN)  ) return r + " 시간 전";
						else{ 
							if( r == 1 ) return r + " hour ago";
							return r + " hours ago"; 
						}
					}
					
					r = (etime / (1000 * 60) );
					if( r >= 1){
						if(  current.equals(Locale.KOREA) ||  current.equals(Locale.KOREAN)  ) return r + " 분 전";
						else{ 
							if( r == 1 ) return r + " minute ago";
							return r + " minutes ago"; 
						}
					}
					
					r = (etime / (1000) );
					if( r >= 1){
						if(  current.equals(Locale.KOREA) ||  current.equals(Locale.KOREAN)  ) return r + " 초 전";
						else{ 
							if( r == 1 ) return r + " second ago";
							return r + " seconds ago"; 
						}
					}
					
					if(  current.equals(Locale.KOREA) ||  current.equals(Locale.KOREAN) ) return "방금";
					else return "Now";
					
				}else{	// 일주일이 지났거나 강제 지정 시 날짜로 표시
					
					if(  current.equals(Locale.KOREA) ||  current.equals(Locale.KOREAN)  ) 
					{
						SimpleDateFormat result =  new SimpleDateFormat("yyyy년 MM월 dd일 ", Locale.KOREA);
						return result.format(oldtime);
					
					}else{
						// The pattern has digits only, so the KOREA locale has no effect on this
						// month/day/year output.
						SimpleDateFormat result =  new SimpleDateFormat("MM/dd/yyyy", Locale.KOREA);
						return result.format(oldtime);
					}
				}
				
				
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
		}

		return "알 수 없음";
	}
	
	/**
	 * 타임스탬프를 시간 차이로 반환
	 * 
	 * @param timestamp
	 * @return
	 */
	public static long timestampToDistance(String timestamp)
	{
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		Date date;
		
		if( timestamp != null && !timestamp.equalsIgnoreCase("null") )
		{
			try {
				date = fm.parse(timestamp);
				
				Date oldtime = date;
				Date nowtime = new Date();
				
				long ut = oldtime.getTime();
				long nt = nowtime.getTime();
				
				
				// The result is positive for past timestamps and negative for future ones, in
				// milliseconds.
				return nt - ut;
				
		
				
				
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
		}

		// Returned for null, "null" or unparseable input.
		return -1;
	}
	
	/**
	 * 날짜를 나이로 반환
	 * 
	 * @param date
	 * @return
	 */
	public static int dateToAge(String date)
	{
		SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
		
		if( date != null && !date.equalsIgnoreCase("null") )
		{
			try {

				Calendar setupDate = new GregorianCalendar(); 
				Calendar today = new GregorianCalendar(); 
				setupDate.setTime(fm.parse(date)); 

				today.setTime(new Date()); 
				// Starts from the difference in calendar years, then subtracts one if this year's
				// day-of-year has not yet reached the birth date's. For example, a birth date on
				// day 200 checked on day 150 gives the year difference minus 1.
				int age = today.get(Calendar.YEAR) - setupDate.get(Calendar.YEAR); 

				if(today.get(Calendar.DAY_OF_YEAR) < setupDate.get(Calendar.DAY_OF_YEAR)){ 
				age--; 
				} 

				return age;

			} catch (ParseException e) {
				e.printStackTrace();
			}
		
		}

		// A null, "null" or unparseable date gives 0.
		return 0;
	}
	/**
	 * 해당시각-현재시각
	 */
	public static String getRemainingTime(long endTime)
	{
		// Adds the default zone's current offset to UTC milliseconds, so now is local wall-clock
		// time in seconds. For a zone at UTC+9 this adds 32,400 s. endTime must therefore be in
		// the same local-seconds scale.
		long now = (int) ((Calendar.getInstance().getTimeInMillis() + Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTimeInMillis())) / 1000);
		int remain = (int) (endTime - now);
		
		long sec = remain, min, hour, day;
		
		if( sec > 0 )
		{
			day = sec / 60 / 60 / 24;
			sec -= day * 60 * 60 * 24;
			hour = sec / 60 / 60;
			sec -= hour * 60 * 60;
			min = sec / 60;
			sec -= min * 60;
			
			// Whole days are counted into the hours. 90,061 s (1 day 1 h 1 min 1 s) shows as
			// "25:01:01".
			return String.format("%02d:%02d:%02d", day * 24 + hour, min, sec);
			
		}
		
		// The result is null once the end time has been reached or passed, meaning remain is 0 or
		// less.
		return null;
	}
	
	
	
}
