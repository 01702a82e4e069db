/*
 * Routes the level shortcuts d, i, w and e into log(level, tag, text), using levels 2 to 6 as in
 * android.util.Log. When no tag is given, the caller's simple class name is read from the current
 * stack. When text is null or empty, the caller's method name stands in.
 */
package com.peldenor.util;

public class Logger 
{
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;


	public static void log(int level, String tag, String text)
	{
	}
	
	public static void log(int level, String text)
	{
		if( text == null || text.isEmpty() ) 
		{
			text = getMessage();
		}
		
		log(level, getTag(), text);
	}
	
	/**
	 * Unlike log(level, text), null or empty text is passed on here unchanged.
	 */
	public static void log(String text)
	{
		log(DEBUG, getTag(), text);
	}
	
	/**
	 * Walks the stack from the top and returns the first frame whose class is not Logger, which is
	 * the code that called into Logger. If every frame belongs to Logger, it returns frame 0.
	 */
	private static StackTraceElement getTrace()
	{
		Throwable t = new Throwable().fillInStackTrace();
		StackTraceElement[] stack = t.getStackTrace();
		
		int position;

		
		position = 0;
		
		if( stack.length > 0 )
		{
			String className;
			
			for( int i=0; i<stack.length; i++ ){
				className = stack[i].getClassName();
				if( !className.equalsIgnoreCase(Logger.class.getName()) )
				{
					position = i;
					break;
				}
			}
		}
		
		return stack[position];
	}
	
	private static String getTag()
	{
		StackTraceElement element = getTrace();
		
		String result = element.getClassName();
		int index = result.lastIndexOf(".");
		
		// Drops the package, so "com.peldenor.util.DateConverter" becomes "DateConverter".
		return result.substring(index+1);
	}
	
	private static String getMessage()
	{
		StackTraceElement element = getTrace();
		
		return element.getMethodName();
	}
	
	/**
	 * With no text, the calling method's name becomes the logged text.
	 */
	public static void d(){
		Logger.log(DEBUG, null);
	}
	
	public static void i(){
		Logger.log(INFO, null);
	}
	
	public static void e(){
		Logger.log(ERROR, null);
	}
	
	public static void w(){
		Logger.log(WARN, null);
	}
	
	public static void d(String text){
		Logger.log(DEBUG, text);
	}
	
	public static void i(String text){
		Logger.log(INFO, text);
	}
	
	public static void e(String text){
		Logger.log(ERROR, text);
	}
	
	public static void w(String text){
		Logger.log(WARN, text);
	}
	
	public static void d(String tag, String text){
		Logger.log(DEBUG, tag, text);
	}
	
	public static void i(String tag, String text){
		Logger.log(INFO, tag, text);
	}
	
	public static void e(String tag, String text){
		Logger.log(ERROR, tag, text);
	}
	
	public static void w(String tag, String text){
		Logger.log(WARN, tag, text);
	}
	
}
