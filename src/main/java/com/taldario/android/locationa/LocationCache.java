/*
 * Groups located results by task id and returns a recent one from the highest task id seen.
 * isFirstLocation and cacheLocation both append the location to its task's list, raise maxTaskId
 * when needed and stamp the store time. getLastestLocation reads only the list for maxTaskId, and
 * only while that stamp is fresh enough.
 */
package com.taldario.android.locationa;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationCache {
    private Integer currentMaxTaskId = 0;
    private Integer keepTask = 5;
    private Integer maxTaskId = 0;
    /**
     * Time of the latest store for any task, not only the highest, so storing under a lower task
     * id still keeps the highest task's entries fresh.
     */
    private Date lastLocationDate = null;
    /**
     * Nothing here removes a task or an entry once added.
     */
    private Map<Integer, List<MyLocation>> taskLocation = new HashMap<Integer, List<MyLocation>>();

    /**
     * Returns true only when this task id has no entry yet. Later locations for the same task are
     * added to its list too.
     */
    public boolean isFirstLocation(MyLocation location) {
        List<MyLocation> locationList = taskLocation.get(location.getTaskId());
        boolean isSaved = false;
        if (locationList == null) {
            locationList = new ArrayList<MyLocation>();
            locationList.add(location);
            taskLocation.put(location.getTaskId(), locationList);
            isSaved = true;
        } else {
            locationList.add(location);
            taskLocation.put(location.getTaskId(), locationList);
        }

        synchronized (this) {
            if (maxTaskId < location.getTaskId()) {
                maxTaskId = location.getTaskId();
            }
        }

        lastLocationDate = new Date();
        return isSaved;
    }

    public void cacheLocation(MyLocation location) {
        List<MyLocation> locationList = taskLocation.get(location.getTaskId());
        if (locationList == null) {
            locationList = new ArrayList<MyLocation>();
            locationList.add(location);
            taskLocation.put(location.getTaskId(), locationList);
        } else {
            locationList.add(location);
            taskLocation.put(location.getTaskId(), locationList);
        }

        synchronized (this) {
            if (maxTaskId < location.getTaskId()) {
                maxTaskId = location.getTaskId();
            }
        }
        lastLocationDate = new Date();
    }

    /**
     * Returns null when nothing was stored, the last store is too old, or the highest task has no
     * entries. Otherwise the first entry from the "gps" device wins, and the first stored entry is
     * the fallback; every entry scanned needs a non-null device name.
     */
    public MyLocation getLastestLocation(int second) {
        if (lastLocationDate == null) {
            return null;
        } else {
            Date d = new Date();
            long dd = d.getTime() - lastLocationDate.getTime();
            System.out.println(dd);
            // Whole seconds only: with second 2, a store 2999 ms ago passes because 2999 / 1000 is
            // 2, while one 3000 ms ago fails.
            if ((d.getTime() - lastLocationDate.getTime()) / 1000 <= second) {
                List<MyLocation> locationList = taskLocation.get(maxTaskId);
                if (locationList != null && locationList.size() > 0) {
                    for (int i = 0; i < locationList.size(); i++) {
                        if (locationList.get(i).getDeviceName().equals("gps")) {
                            return locationList.get(i);
                        }
                    }
                    return locationList.get(0);
                }else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }
}
