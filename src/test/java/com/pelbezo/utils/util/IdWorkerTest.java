/*
 * Checks the format of the three IdWorker IDs and that main's threads print each start and end
 * marker exactly 1000 times to stdout.
 */
package com.pelbezo.utils.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class IdWorkerTest {

  @Test
  void idsArePrefixDateAndTwoDigits() {
    // Each ID is its prefix, then 14 digits, then a two-digit number from 10 to 99.
    assertTrue(IdWorker.gethouseId().matches("FY-\\d{14}[1-9]\\d"));
    assertTrue(IdWorker.getCustomersId().matches("KY-\\d{14}[1-9]\\d"));
    assertTrue(IdWorker.getFormId().matches("FORM-\\d{14}[1-9]\\d"));
  }

  @Test
  void mainRunsTheGeneratorsOnEveryThread() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true, "UTF-8"));
    try {
      IdWorker.main(new String[0]);
      // main returns before its threads finish, so the test polls for up to 20 seconds until 1000
      // getFormId end markers appear.
      long end = System.currentTimeMillis() + 20000;
      while (count(captured.toString("UTF-8"), "getFormId结束") < 1000 && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
    } finally {
      System.setOut(out);
    }
    String text = captured.toString("UTF-8");
    for (String line : new String[] {"gethouseId开始", "gethouseId结束", "getCustomersId开始", "getCustomersId结束", "getFormId开始", "getFormId结束"}) {
      assertEquals(1000, count(text, line), line);
    }
  }

  private static int count(String text, String line) {
    // The limit -1 keeps trailing empty pieces, so "aXbX" split on "X" gives 3 pieces, which means
    // 2 matches.
    return text.split(line, -1).length - 1;
  }
}
