/*
 * Date arithmetic for display. getSurplusDay counts whole days from one date to another.
 * getCompareTime describes how long ago a date was, in minutes, hours, days or months, or gives
 * its yyyy/MM/dd date. The single-argument forms measure against the current time.
 */
package com.taldario.ddsignup.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeAlgo {

	private static Calendar cdar;
	static DateFormat day= new SimpleDateFormat("dd");
	static DateFormat hour= new SimpleDateFormat("HH");
	static DateFormat minute= new SimpleDateFormat("mm");
	static SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
    
	  
	public  static int getSurplusDay(Date d2){
		
		return TimeAlgo.getSurplusDay(new Date(), d2);
	}
	public  static int getSurplusDay(Date d1,Date d2){
		int Days =0;
		try {
			           
            // Integer division truncates toward zero, so a date 36 hours later gives 1 and a past
            // date gives a negative count.
            Long days= (d2.getTime()-d1.getTime())/(1000*60*60*24);  
            Days = days.intValue();
            
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		        
		 return Days;
	}
	public static String getTime(Date d2){
		return getCompareTime(new Date(), d2);
		
	} 
	
	public static String getCompareTime(Date d1,Date d2){
		String retStr="";
		try {
			int h1=Integer.parseInt(hour.format(d1));
			int m1=Integer.parseInt(minute.format(d1));
			
			int h2=Integer.parseInt( hour.format(d2));
			int m2=Integer.parseInt(minute.format(d2));
			
			Long days= (d1.getTime()-d2.getTime())/(1000*60*60*24);
			// A d2 in the future makes days zero or negative and also lands in this branch, where
			// the minute difference is taken as absolute; for example, 150 minutes gives 2 hours.
			if(days<1)
			{
				//小于一天
				
				Long min=Math.abs((d1.getTime()-d2.getTime())/(1000*60));
				if(min<60)
				{
					//小于1小时
					retStr=min.toString()+" 分钟前";
				}
				else{
					//大于1小时
					retStr=(min/60)+" 小时前";
					
				}
				
				
				
			}else if(days<30)
			{
				//小于30天
			
				retStr=days+"天前";
				
			}else if(days<=365)
			{
			
				
					//一年以内
				retStr=days/30+"月前";
			}else if(days>365)
			{
				retStr=formatter.format(d2);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retStr;
		
	} 
	/**
	 * Prints the days left until a fixed parsed timestamp.
	 */
	public static void main(String[] args) throws ParseException {
		
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  Date nowDdate = new Date();   
       Date d2=sdf.parse("2011-6-15 10:20:00");
       System.out.println(getSurplusDay(d2));
		
		
		
	}
}
