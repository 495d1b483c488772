/*
 * Checks that StringUtils handles null: isEmpty counts null and "" as empty, and equals matches
 * two nulls but not null with a string.
 */
package org.tortetec.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void checksAndComparesStrings() {
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		assertFalse(StringUtils.isEmpty("wifi"));
		assertTrue(StringUtils.equals(null, null));
		assertFalse(StringUtils.equals(null, "wifi"));
		assertFalse(StringUtils.equals("wifi", null));
		// A distinct String instance shows that equals compares content, not identity.
		assertTrue(StringUtils.equals("wifi", new String("wifi")));
		assertFalse(StringUtils.equals("wifi", "lan"));
	}
}
