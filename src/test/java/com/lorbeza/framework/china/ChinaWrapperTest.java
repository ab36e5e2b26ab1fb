/*
 * Checks that ChinaWrapper reports itself as not implemented, and that its login, purchase and
 * logout calls send the engine nothing beyond Application.isDebug queries, which the loop allows
 * any number of times, including none.
 */
package com.lorbeza.framework.china;

import com.lorbeza.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ChinaWrapperTest {
	@Test
	public void wrapperIsNotImplementedAndItsCallsOnlyTrace() {
		GameHarness.start();
		standin.Engine.clear();
		ChinaWrapper china = new ChinaWrapper();
		assertFalse(china.isImplemented());
		assertEquals("ChinaWrapper not implemented", china.getName());
		china.login();
		china.buyProduct("gems", "luna.gems", 199, 42);
		china.logout();
		for (String call : GameHarness.calls()) {
			assertEquals("Application.isDebug", call);
		}
	}
}
