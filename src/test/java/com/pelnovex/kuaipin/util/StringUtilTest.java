/*
 * Pins down StringUtil. getMD5 gives 32 lowercase hex characters. secToTime turns negatives into
 * 00:00:00 and lets hours pass two digits (360000 s gives 100:00:00). getDate formats unix seconds
 * in the default time zone and gives an empty string for non-numeric or null input.
 */
package com.pelnovex.kuaipin.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class StringUtilTest {

	// 环信密码的MD5, 倒计时文字(负数、超过一天), unix秒数转日期(无效输入)
	@Test
	public void md5CountdownAndDate() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", StringUtil.getMD5("123456"));
		assertEquals("00:00:00", StringUtil.secToTime(-30));
		assertEquals("00:00:59", StringUtil.secToTime(59));
		assertEquals("01:01:01", StringUtil.secToTime(3661));
		assertEquals("100:00:00", StringUtil.secToTime(360000));
		TimeZone tz = TimeZone.getDefault();
		// The zone is fixed to Asia/Shanghai so the expected text holds on any machine, and the
		// finally restores it for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			assertEquals("2015-01-01 08:00", StringUtil.getDate("1420070400"));
			assertEquals("", StringUtil.getDate("abc"));
			assertEquals("", StringUtil.getDate(null));
		} finally {
			TimeZone.setDefault(tz);
		}
	}
}
