/*
 * Orders activity-log header parsers by start time, earliest first.
 */
package com.dradania.casiolib.ble.client;

import java.util.Calendar;
import java.util.Comparator;

class WatchDataForQW3475LogReceiver$8
  implements Comparator<WatchDataForQW3475LogReceiver$ActLogHeaderParser>
{
  final WatchDataForQW3475LogReceiver receiver;
  
  WatchDataForQW3475LogReceiver$8(WatchDataForQW3475LogReceiver receiver)
  {
    this.receiver = receiver;
  }
  
  @Override
  public int compare(WatchDataForQW3475LogReceiver$ActLogHeaderParser parser1, WatchDataForQW3475LogReceiver$ActLogHeaderParser parser2)
  {
    Calendar startCalendar1 = parser1.getStartCalendar();
    Calendar startCalendar2 = parser2.getStartCalendar();
    // If either start time is missing, the two parsers compare as equal.
    if ((startCalendar1 == null) || (startCalendar2 == null)) {
      return 0;
    }
    return startCalendar1.compareTo(startCalendar2);
  }
}
