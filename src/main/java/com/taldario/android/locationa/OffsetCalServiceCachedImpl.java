/*
 * Applies per-grid-cell coordinate offsets that are read from files. A serialized index maps a
 * two-decimal longitude string to a line range and a minimum latitude in a per-longitude CSV file.
 * cal truncates the coordinates to a cell key, finds that cell's offset pair in the cache or loads
 * the longitude's line range into the cache, and adds the pair to the input. Both the index and
 * the cache are static, so every instance shares them.
 */
package com.taldario.android.locationa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class OffsetCalServiceCachedImpl {
	
	/**
	 * Keys are truncated longitude strings such as "121.47". Each inner map holds "column.start",
	 * "column.end" and "lat.min".
	 */
	private static Map<String, Map<String,String>> offsetIndexMap;  	//只需加载一次
	/**
	 * Keys look like "121.47,31.23" and each value is {longitudeOffset, latitudeOffset}. Entries
	 * are added and never evicted.
	 */
	private static Map<String,double[]> cacheMap=new ConcurrentHashMap<String,double[]>();
	Logger log = Logger.getLogger("OFFSET");
	
	
	
	
	public final String FILE_PREFIX="offset_";
	public final String FILE_SUFFIX=".csv";
	private String indexFilePath="";
	private String dataFilePathName="";
	
	public OffsetCalServiceCachedImpl(String indexFilePath,String dataFilePathName){
		this.indexFilePath=indexFilePath;
		this.dataFilePathName=dataFilePathName;
		
		// Only a construction that finds the index unloaded reads it. Later instances ignore their
		// indexFilePath, and if loading fails the map stays null, so the next construction tries
		// again.
		if(offsetIndexMap==null)
		{
			try {  //读取索引文件到内存
				ObjectInputStream objIn = new ObjectInputStream(new FileInputStream(indexFilePath));
				
				offsetIndexMap=(Map)objIn.readObject();
				objIn.close();
				
				log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\u0279\ufffd!");
				
			} catch (IOException e) { //文件IO异常
				e.printStackTrace();
				log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd!");
			} catch (ClassNotFoundException e) { //类转换异常
				e.printStackTrace();
				log.info("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd!");
			}
			
		}
	}
	
	
	/**
	 * Adds the offsets as BigDecimals built from Double.toString, so 121.47 + 0.0045 gives exactly
	 * 121.4745 before it is converted back to a double. When no offset is found, the input comes
	 * back unchanged. RuntimeExceptions from the lookup propagate to the caller.
	 */
	double[] cal( double longitude,double latitude) {
		double[] offsetData=findAndOffsetData(String.valueOf(longitude), String.valueOf(latitude));
		
		
		if(offsetData!=null){
			
			BigDecimal b1 = new BigDecimal(Double.toString(longitude));
			BigDecimal b2 = new BigDecimal(Double.toString(latitude));
			BigDecimal offsetb1 = new BigDecimal(Double.toString(offsetData[0]));
			BigDecimal offsetb2 = new BigDecimal(Double.toString(offsetData[1]));
			
			return new double[]{b1.add(offsetb1).doubleValue(),b2.add(offsetb2).doubleValue()};
		}else{
			return new double[]{longitude,latitude};
		}
	}
	
	
	
	
	double[] findAndOffsetData( String longitude,String latitude) {
		// Truncates rather than rounds, so "121.4789" becomes "121.47"; one fractional digit is
		// padded, so "121.5" becomes "121.50".
		longitude=(longitude+"00").substring(0,longitude.indexOf(".")+3);
		latitude=(latitude+"00").substring(0,latitude.indexOf(".")+3);
		
		// For example, 121.4789 and 31.2345 give the key "121.47,31.23".
		String key=longitude+","+latitude;
		/**
		 * 缓存读写不加同步锁。
		 */
		
		double[] result=null;
		FileReader in=null;
		LineNumberReader reader=null;
		
		try {
			if(cacheMap.containsKey(key)){
				log.info("find cached key!");
				result=cacheMap.get(key);
			}else if(offsetIndexMap.containsKey(longitude)){
				Integer startIndex=Integer.valueOf(offsetIndexMap.get(longitude).get("column.start"));
				Integer endIndex=Integer.valueOf(offsetIndexMap.get(longitude).get("column.end"));
				
				String minLatiude=offsetIndexMap.get(longitude).get("lat.min");
				// If the cell at this longitude's minimum latitude is cached, this longitude's
				// line range has already been loaded. The result is then just the cache entry for
				// the key, which is null if the key was not in that range.
				if(cacheMap.containsKey(longitude+","+minLatiude)){
					result=cacheMap.get(key);
				}
				else {
				log.info("begin at: "+ startIndex);
				
				log.info("total is: "+(endIndex-startIndex+1));
				
				
				/*-------------------------读完索引，开始读数据-----------------------------*/
				File dataFile=new File(getDataFilePath(longitude));
				in=new FileReader(dataFile);
				
				reader=new LineNumberReader(in);
				
				String line=""; 
				int totalCol=0;
				while ((line= reader.readLine())!=null&&totalCol<=endIndex-startIndex) {
					if(startIndex<=reader.getLineNumber()&&(endIndex>=reader.getLineNumber())){
						
						String[] data=line.split(",");
						
							// Each field is wrapped in one character on either side, which
							// substring strips, so a field "\"121.47\"" yields 121.47. Columns 0
							// and 1 hold the cell coordinates and columns 4 and 5 hold the
							// offsets.
							String longitudeString=data[0].substring(1, data[0].length()-1);
							String latitudeString=data[1].substring(1, data[1].length()-1);
							double[] valueArr=new double[2];
							valueArr[0]=Double.valueOf(data[4].substring(1, data[4].length()-1));
							valueArr[1]=Double.valueOf(data[5].substring(1, data[5].length()-1));
							
							String keyCached=longitudeString+","+latitudeString;
							
							// Cells that are already cached are not overwritten and are not
							// counted.
							if(cacheMap.get(keyCached)==null){
								cacheMap.put(keyCached, valueArr);
								if(key.equals(longitudeString+","+latitudeString)){
									result= valueArr;
								}
								totalCol++;
							}
						
						
						
					}
				}
				
				in.close();
				reader.close();
				}
			}else{
				log.info("can not find index");
				// A longitude that is missing from the index is an error, not a zero offset. An
				// IOException is likewise turned into a RuntimeException below.
				throw new RuntimeException("indexNotFound");
			}
			
			
			
		} catch (IOException e) {
			log.info(e.getMessage());
			throw new RuntimeException("IOException");
		}finally{
			// The readers may already have been closed above; closing a Reader again has no
			// further effect.
			try {
				if(in!=null)
					in.close();
				if(reader!=null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		return result;
	}
	
	
	/**
	 * @param longitude
	 * @return 数据文件路径，该路径包括路径名+文件名+FILE_SUFFIX
	 */
	private String getDataFilePath(String longitude) {
		
		if(longitude==null||longitude.equals("")) {
			log.info("\ufffd\u013c\ufffd\ufffd\ufffd\u03aa\ufffd\u0563\ufffd\ufffd\u07b7\ufffd\ufffd\ufffd\ufffd!");
			throw new RuntimeException("error longitude");
		}
		// The longitude must contain a "." because the integer part is cut at it.
		String lgi=longitude.substring(0,longitude.indexOf("."));
		// Only integer parts from 73 to 134 are accepted. For example, "121.47" maps to
		// dataFilePathName + "offset_121.csv"; no separator is added, so dataFilePathName must end
		// with one.
		if(Integer.valueOf(lgi)<73||Integer.valueOf(lgi)>134){
			log.info("\ufffd\ufffd\uacbb\ufffd\ufffd\u01ab\ufffd\ufffd\ufffd\ufffd\u0777\ufffd\u03a7\ufffd\ufffd!");
			throw new RuntimeException("error longitude");
		}
		
		return dataFilePathName+FILE_PREFIX+lgi+FILE_SUFFIX;
	}
}
