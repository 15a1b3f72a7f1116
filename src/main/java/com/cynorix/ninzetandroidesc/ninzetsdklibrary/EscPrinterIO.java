/*
 * Returns a fixed test string and writes a fixed error-level log line under the tag TEST JAR.
 */
package com.cynorix.ninzetandroidesc.ninzetsdklibrary;

import android.util.Log;

public class EscPrinterIO {
  public static String testJarString() {
    return "测试生成的Jar包";
  }

  public static void TestText() {
    Log.e("TEST JAR", "您好！恭喜你中10亿人民币大奖！");
  }
}
