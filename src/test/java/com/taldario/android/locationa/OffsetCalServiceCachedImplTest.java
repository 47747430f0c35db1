/*
 * Builds a small offset index and one CSV data file in a temporary directory and checks the cached
 * offset service. The index maps a two-decimal longitude to a line range and a minimum latitude. A
 * point is moved by the offsets on its row. After the file is deleted, the range already read must
 * still answer.
 */
package com.taldario.android.locationa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OffsetCalServiceCachedImplTest {
	@Test
	public void offsetOfTheTwoDecimalCellIsAddedThenServedFromTheCache() throws Exception {
		File dir = Files.createTempDirectory("offset").toFile();
		Map<String, String> range = new HashMap<String, String>();
		range.put("column.start", "2");
		range.put("column.end", "3");
		range.put("lat.min", "31.23");
		Map<String, Map<String, String>> index = new HashMap<String, Map<String, String>>();
		index.put("121.47", range);
		Map<String, String> row4 = new HashMap<String, String>();
		row4.put("column.start", "4");
		row4.put("column.end", "4");
		row4.put("lat.min", "31.20");
		index.put("121.50", row4);
		File indexFile = new File(dir, "offset.idx");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(indexFile))) {
			out.writeObject(index);
		}
		File data = new File(dir, "offset_121.csv");
		Files.write(data.toPath(), ("\"121.46\",\"31.23\",\"\",\"\",\"0.0044\",\"-0.0019\"\n"
				+ "\"121.47\",\"31.23\",\"\",\"\",\"0.0045\",\"-0.0020\"\n"
				+ "\"121.47\",\"31.24\",\"\",\"\",\"0.0046\",\"-0.0021\"\n"
				+ "\"121.50\",\"31.20\",\"\",\"\",\"0.0047\",\"-0.0022\"\n").getBytes("UTF-8"));
		OffsetCalServiceCachedImpl service = new OffsetCalServiceCachedImpl(indexFile.getPath(), dir.getPath() + File.separator);

		// 121.4789, 31.2399 cut to two decimals is the cell 121.47, 31.23, whose offsets 0.0045
		// and -0.0020 give 121.4834 and 31.2379. Rounding would have picked the 31.24 row and
		// given 121.4835.
		assertArrayEquals(new double[] {121.4834, 31.2379}, service.cal(121.4789, 31.2399), 0);
		// one fractional digit, as 121.5 prints
		assertArrayEquals(new double[] {121.5047, 31.1978}, service.cal(121.5, 31.2), 0);
		data.delete();
		// With the file gone, 121.47, 31.23 must still give +0.0045 and -0.0020, from the lines
		// read by the first call.
		assertArrayEquals(new double[] {121.4745, 31.2280}, service.cal(121.47, 31.23), 0);
		// in the loaded range but without a row: unchanged
		assertArrayEquals(new double[] {121.475, 31.25}, service.cal(121.475, 31.25), 0);
		// 120.5 has neither an index entry nor a data file, and the call throws.
		assertThrows(RuntimeException.class, () -> service.cal(120.5, 31.2));
	}
}
