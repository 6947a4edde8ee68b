/*
 * With one shot, 8 receivers and a fold of 10, the receivers found for 1000 are 1000 to 1007, each
 * once; they are sorted because their order is not checked.
 */
package com.SoldeBex.Data.Synthetic;

import static org.junit.jupiter.api.Assertions.*;

import com.SoldeBex.Data.ParameterTree;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The synthetic layout picks the receivers of each shot from the receiver grid. */
class SyntheticCreatorTest {

	@Test
	void foldAboveTheReceiverCountTakesEveryReceiverOnce() throws Exception {
		ParameterTree pt = new ParameterTree();
		pt.int_put("ShotCount", 1);
		pt.int_put("ReceiverCount", 8);
		pt.int_put("ShotFold", 10);
		SyntheticCreator sc = new SyntheticCreator();
		sc.createGeometry(pt);
		int[] receivers = sc.findReceivers(1000);
		Arrays.sort(receivers);
		assertArrayEquals(new int[] {1000, 1001, 1002, 1003, 1004, 1005, 1006, 1007}, receivers);
	}
}
