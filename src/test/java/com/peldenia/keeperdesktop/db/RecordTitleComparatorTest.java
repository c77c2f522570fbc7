/*
 * Builds records that carry only a title and sorts three of them, mixed in case, with
 * RecordUtil.sort in both title orders. It then compares two single records with isGreater in each
 * order.
 */
package com.peldenia.keeperdesktop.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldenia.keeperdesktop.controller.RecordUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RecordTitleComparatorTest {

	private static Record record(String title) {
		return new Record(new JSONObject().put("title", title));
	}

	private static List<String> sortedTitles(RecordUtil.SortOrder order) {
		// Banana is capitalised, so a case-sensitive comparison would put it first; the expected
		// order apple, Banana, cherry holds only if case is ignored.
		List<Record> records = new ArrayList<Record>(Arrays.asList(record("Banana"), record("cherry"), record("apple")));
		RecordUtil.sort(records, order);
		List<String> titles = new ArrayList<String>();
		for (Record r : records) {
			titles.add(r.getTitle());
		}
		return titles;
	}

	/**
	 * The record list sorts with RecordUtil.sort and places single records with Record.isGreater;
	 * both go through the title comparator and must agree, ignoring case.
	 */
	@Test
	void titleOrderIgnoresCaseInBothDirections() {
		assertEquals(Arrays.asList("apple", "Banana", "cherry"), sortedTitles(RecordUtil.SortOrder.ORDER_BY_TITLE_ASC));
		assertEquals(Arrays.asList("cherry", "Banana", "apple"), sortedTitles(RecordUtil.SortOrder.ORDER_BY_TITLE_DESC));

		assertTrue(record("Banana").isGreater(RecordUtil.SortOrder.ORDER_BY_TITLE_ASC, record("apple")));
		// In descending order Banana is not greater than apple, so isGreater follows the chosen
		// direction.
		assertFalse(record("Banana").isGreater(RecordUtil.SortOrder.ORDER_BY_TITLE_DESC, record("apple")));
	}
}
