/*
 * Checks StringUtils: a UUID is converted to base32 one dash-separated hex group at a time with
 * the pieces joined without separators. It also checks the UTF-8 case helpers and the
 * null-or-empty test.
 */
package com.lorbeza.engine.application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
	@Test
	public void uuidGroupsAreWrittenInBase32OneAfterTheOther() {
		// 123e4567 -> 93shb7, e89b -> 1q4r, 12d3 -> 4mj, a456 -> 192m, 426614174000 -> 22coa1eg00 (5 bits a digit, 0-9 a-v)
		assertEquals("93shb71q4r4mj192m22coa1eg00", StringUtils.uuidToBase32("123e4567-e89b-12d3-a456-426614174000"));
	}

	@Test
	public void caseHelpersAndNullOrEmpty() {
		// Upper-casing turns "ß" into "SS", so the result is one character longer than the input.
		assertEquals("ÉCOLE STRASSE", StringUtils.toUpperUTF8("école straße"));
		assertEquals("élan", StringUtils.toLowerUTF8("ÉLAN"));
		assertTrue(StringUtils.isNullOrEmpty(null));
		assertTrue(StringUtils.isNullOrEmpty(""));
		// A single space counts as not empty; no trimming takes place.
		assertFalse(StringUtils.isNullOrEmpty(" "));
	}
}
